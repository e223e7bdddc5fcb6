/*
 * Stand-in for Firebase ML Vision (com.google.firebase.ml.vision.FirebaseVision), which no
 * registry serves: hands out the barcode detector, which decodes with the ZXing library.
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

public class FirebaseVision {

	private static final FirebaseVision INSTANCE = new FirebaseVision();

	public static FirebaseVision getInstance() {
		return INSTANCE;
	}

	public FirebaseVisionBarcodeDetector getVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
		return new FirebaseVisionBarcodeDetector(options);
	}
}
