/*
 * Stand-in for the Fotoapparat camera library's resolution (io.fotoapparat.parameter.Resolution):
 * a width and a height in pixels.
 */
package io.fotoapparat.parameter;

public class Resolution {

	public final int width;
	public final int height;

	public Resolution(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
