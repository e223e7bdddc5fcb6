/*
 * Stand-in for Firebase ML Vision's image metadata (com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata):
 * the size of a raw image; its byte layout must be one the detector reads.
 */
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {

	public static final int ROTATION_0 = 0;
	public static final int ROTATION_90 = 1;
	public static final int ROTATION_180 = 2;
	public static final int ROTATION_270 = 3;
	/** android.graphics.ImageFormat.NV21 and YV12, the layouts the detector reads. */
	public static final int IMAGE_FORMAT_NV21 = 17;
	public static final int IMAGE_FORMAT_YV12 = 842094169;

	private final int width;
	private final int height;

	private FirebaseVisionImageMetadata(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public static class Builder {
		private int width;
		private int height;

		public Builder setWidth(int width) {
			this.width = width;
			return this;
		}

		public Builder setHeight(int height) {
			this.height = height;
			return this;
		}

		public Builder setFormat(int format) {
			if (format != IMAGE_FORMAT_NV21 && format != IMAGE_FORMAT_YV12) {
				throw new IllegalArgumentException("Unsupported image format " + format);
			}
			// The format is checked but not kept, unlike Firebase ML Vision.
			return this;
		}

		/** The detector reads the image as it lies (ZXing finds a QR code at any rotation). */
		public Builder setRotation(int rotation) {
			return this;
		}

		public FirebaseVisionImageMetadata build() {
			return new FirebaseVisionImageMetadata(width, height);
		}
	}
}
