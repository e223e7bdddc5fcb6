/*
 * Stand-in for the Fotoapparat camera library's preview frame (io.fotoapparat.preview.Frame):
 * the frame's size, its bytes in NV21 layout and its rotation in degrees.
 */
package io.fotoapparat.preview;

import io.fotoapparat.parameter.Resolution;

public class Frame {

	private final Resolution size;
	private final byte[] image;
	private final int rotation;

	public Frame(Resolution size, byte[] image, int rotation) {
		this.size = size;
		this.image = image;
		this.rotation = rotation;
	}

	public Resolution getSize() {
		return size;
	}

	public byte[] getImage() {
		return image;
	}

	public int getRotation() {
		return rotation;
	}
}
