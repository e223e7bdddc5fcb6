/*
 * Stand-in for the Fotoapparat camera library's builder (io.fotoapparat.FotoapparatBuilder):
 * the view that shows the preview and the processor of its frames.
 */
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

public class FotoapparatBuilder {

	private CameraView view;
	private FrameProcessor frameProcessor;

	FotoapparatBuilder(Context context) {
	}

	public FotoapparatBuilder into(CameraView view) {
		this.view = view;
		return this;
	}

	public FotoapparatBuilder frameProcessor(FrameProcessor frameProcessor) {
		this.frameProcessor = frameProcessor;
		return this;
	}

	public Fotoapparat build() {
		return new Fotoapparat(view, frameProcessor);
	}
}
