/*
 * Stand-in for the Fotoapparat camera library's preview view (io.fotoapparat.view.CameraView).
 * There is no camera: showFrame(image) shows an image as the preview, and the started camera
 * built into this view receives it as an NV21 frame (rotation 0), as if the camera had seen it.
 */
package io.fotoapparat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.Frame;

public class CameraView extends ImageView {

	private Fotoapparat camera;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Called by the camera when it starts. */
	public void setCamera(Fotoapparat camera) {
		this.camera = camera;
	}

	/** Shows the image as the camera's preview and hands it on as a frame. */
	public void showFrame(Bitmap image) {
		setImageBitmap(image);
		if (camera != null) {
			Frame frame = new Frame(new Resolution(image.getWidth(), image.getHeight()), toNv21(image), 0);
			camera.deliver(frame);
		}
	}

	/** NV21: a full-size plane of luminance, then a quarter-size plane of interleaved V and U. */
	private static byte[] toNv21(Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		// Chroma size rounds odd sides up: a 3x3 image gives 9 + 2*2*2 = 17 bytes.
		byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
		int uv = width * height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = pixels[y * width + x];
				int r = Color.red(c);
				int g = Color.green(c);
				int b = Color.blue(c);
				nv21[y * width + x] = (byte) Math.max(0, Math.min(255, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
				if (y % 2 == 0 && x % 2 == 0) {
					nv21[uv++] = (byte) Math.max(0, Math.min(255, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
					nv21[uv++] = (byte) Math.max(0, Math.min(255, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
				}
			}
		}
		return nv21;
	}
}
