/*
 * Stand-in for the Fotoapparat camera library's frame processor (io.fotoapparat.preview.FrameProcessor):
 * receives each preview frame.
 */
package io.fotoapparat.preview;

public interface FrameProcessor {

	void process(Frame frame);
}
