/*
 * Stand-in for Firebase ML Vision's barcode detector
 * (com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector), which no registry
 * serves: it decodes the image's luminance with the ZXing library (com.google.zxing:core) and
 * reads the value's type and contact details with ZXing's result parser. The task succeeds with
 * the barcodes found (an empty list when there is none) and fails when the image cannot be read.
 */
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class FirebaseVisionBarcodeDetector {

	private static final Object[][] FORMATS = {
		{FirebaseVisionBarcode.FORMAT_CODE_128, BarcodeFormat.CODE_128},
		{FirebaseVisionBarcode.FORMAT_CODE_39, BarcodeFormat.CODE_39},
		{FirebaseVisionBarcode.FORMAT_CODE_93, BarcodeFormat.CODE_93},
		{FirebaseVisionBarcode.FORMAT_CODABAR, BarcodeFormat.CODABAR},
		{FirebaseVisionBarcode.FORMAT_DATA_MATRIX, BarcodeFormat.DATA_MATRIX},
		{FirebaseVisionBarcode.FORMAT_EAN_13, BarcodeFormat.EAN_13},
		{FirebaseVisionBarcode.FORMAT_EAN_8, BarcodeFormat.EAN_8},
		{FirebaseVisionBarcode.FORMAT_ITF, BarcodeFormat.ITF},
		{FirebaseVisionBarcode.FORMAT_QR_CODE, BarcodeFormat.QR_CODE},
		{FirebaseVisionBarcode.FORMAT_UPC_A, BarcodeFormat.UPC_A},
		{FirebaseVisionBarcode.FORMAT_UPC_E, BarcodeFormat.UPC_E},
		{FirebaseVisionBarcode.FORMAT_PDF417, BarcodeFormat.PDF_417},
		{FirebaseVisionBarcode.FORMAT_AZTEC, BarcodeFormat.AZTEC},
	};

	private final FirebaseVisionBarcodeDetectorOptions options;

	public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
		this.options = options;
	}

	/**
	 * The library can find several barcodes in one image and completes its task later; here at
	 * most one is decoded, synchronously, and the returned task is already complete.
	 */
	public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
		FirebaseVisionImageMetadata metadata = image.getMetadata();
		ByteBuffer buffer = image.getByteBuffer().duplicate();
		int width = metadata.getWidth();
		int height = metadata.getHeight();
		if (width <= 0 || height <= 0 || buffer.remaining() < width * height) {
			return Tasks.forException(new IllegalArgumentException("The image is smaller than its metadata says"));
		}
		// NV21 and YV12 both begin with the full-size luminance plane, which is all ZXing reads.
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		// The metadata's rotation is never read, so a rotated frame is decoded as it lies, whereas
		// the library takes the rotation into account.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		int wanted = options != null ? options.getBarcodeFormats() : FirebaseVisionBarcode.FORMAT_ALL_FORMATS;
		if (wanted != FirebaseVisionBarcode.FORMAT_ALL_FORMATS) {
			List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
			for (Object[] format : FORMATS) {
				if ((wanted & (Integer) format[0]) != 0) {
					formats.add((BarcodeFormat) format[1]);
				}
			}
			hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		}

		List<FirebaseVisionBarcode> barcodes = new ArrayList<FirebaseVisionBarcode>();
		try {
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			barcodes.add(toBarcode(result));
		} catch (ReaderException e) {
			// No readable barcode in the image.
		}
		return Tasks.forResult(barcodes);
	}

	private static FirebaseVisionBarcode toBarcode(Result result) {
		ParsedResult parsed = ResultParser.parseResult(result);
		FirebaseVisionBarcode.ContactInfo contact = null;
		int type;
		switch (parsed.getType()) {
			case ADDRESSBOOK:
				type = FirebaseVisionBarcode.TYPE_CONTACT_INFO;
				contact = toContact((AddressBookParsedResult) parsed);
				break;
			case EMAIL_ADDRESS:
				type = FirebaseVisionBarcode.TYPE_EMAIL;
				break;
			case ISBN:
				type = FirebaseVisionBarcode.TYPE_ISBN;
				break;
			case TEL:
				type = FirebaseVisionBarcode.TYPE_PHONE;
				break;
			case PRODUCT:
				type = FirebaseVisionBarcode.TYPE_PRODUCT;
				break;
			case SMS:
				type = FirebaseVisionBarcode.TYPE_SMS;
				break;
			case URI:
				type = FirebaseVisionBarcode.TYPE_URL;
				break;
			case WIFI:
				type = FirebaseVisionBarcode.TYPE_WIFI;
				break;
			case GEO:
				type = FirebaseVisionBarcode.TYPE_GEO;
				break;
			case CALENDAR:
				type = FirebaseVisionBarcode.TYPE_CALENDAR_EVENT;
				break;
			case TEXT:
				type = FirebaseVisionBarcode.TYPE_TEXT;
				break;
			default:
				type = FirebaseVisionBarcode.TYPE_UNKNOWN;
		}
		return new FirebaseVisionBarcode(type, result.getText(), parsed.getDisplayResult(), contact);
	}

	private static FirebaseVisionBarcode.ContactInfo toContact(AddressBookParsedResult card) {
		List<FirebaseVisionBarcode.Phone> phones = new ArrayList<FirebaseVisionBarcode.Phone>();
		if (card.getPhoneNumbers() != null) {
			for (String number : card.getPhoneNumbers()) {
				phones.add(new FirebaseVisionBarcode.Phone(number));
			}
		}
		List<FirebaseVisionBarcode.Email> emails = new ArrayList<FirebaseVisionBarcode.Email>();
		if (card.getEmails() != null) {
			for (String address : card.getEmails()) {
				emails.add(new FirebaseVisionBarcode.Email(address));
			}
		}
		String name = card.getNames() != null && card.getNames().length > 0 ? card.getNames()[0] : null;
		return new FirebaseVisionBarcode.ContactInfo(new FirebaseVisionBarcode.PersonName(name), card.getOrg(), card.getTitle(), phones, emails);
	}
}
