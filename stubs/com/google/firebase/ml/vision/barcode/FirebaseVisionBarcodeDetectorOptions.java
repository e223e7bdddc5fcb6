/*
 * Stand-in for Firebase ML Vision's barcode detector options
 * (com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions): the barcode
 * formats to look for (FirebaseVisionBarcode.FORMAT_*).
 */
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcodeDetectorOptions {

	private final int formats;

	private FirebaseVisionBarcodeDetectorOptions(int formats) {
		this.formats = formats;
	}

	/** The formats or'ed together; FORMAT_ALL_FORMATS (0) for all. */
	public int getBarcodeFormats() {
		return formats;
	}

	public static class Builder {
		private int formats = FirebaseVisionBarcode.FORMAT_ALL_FORMATS;

		public Builder setBarcodeFormats(int format, int... moreFormats) {
			formats = format;
			if (moreFormats != null) {
				for (int more : moreFormats) {
					formats |= more;
				}
			}
			return this;
		}

		public FirebaseVisionBarcodeDetectorOptions build() {
			return new FirebaseVisionBarcodeDetectorOptions(formats);
		}
	}
}
