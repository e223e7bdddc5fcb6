/*
 * Stand-in for Firebase ML Vision's image (com.google.firebase.ml.vision.common.FirebaseVisionImage):
 * raw image bytes with the metadata that says how to read them.
 */
package com.google.firebase.ml.vision.common;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {

	private final ByteBuffer buffer;
	private final FirebaseVisionImageMetadata metadata;

	private FirebaseVisionImage(ByteBuffer buffer, FirebaseVisionImageMetadata metadata) {
		this.buffer = buffer;
		this.metadata = metadata;
	}

	public static FirebaseVisionImage fromByteBuffer(ByteBuffer buffer, FirebaseVisionImageMetadata metadata) {
		return new FirebaseVisionImage(buffer, metadata);
	}

	public ByteBuffer getByteBuffer() {
		return buffer;
	}

	public FirebaseVisionImageMetadata getMetadata() {
		return metadata;
	}
}
