/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat.Fotoapparat), whose camera is a
 * device: no camera is opened. While started, each image shown in its CameraView
 * (CameraView.showFrame) is handed to the frame processor as a preview frame, as the camera's
 * preview frames would be.
 */
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

public class Fotoapparat {

	private final CameraView view;
	private final FrameProcessor frameProcessor;
	private boolean started;

	Fotoapparat(CameraView view, FrameProcessor frameProcessor) {
		this.view = view;
		this.frameProcessor = frameProcessor;
	}

	public static FotoapparatBuilder with(Context context) {
		return new FotoapparatBuilder(context);
	}

	public void start() {
		started = true;
		if (view != null) {
			view.setCamera(this);
		}
	}

	public void stop() {
		// Unlike the library's stop(), this closes nothing and only halts delivery.
		started = false;
	}

	/** Hands a preview frame to the frame processor while the camera is started. */
	public void deliver(Frame frame) {
		if (started && frameProcessor != null) {
			frameProcessor.process(frame);
		}
	}
}
