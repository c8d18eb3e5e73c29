/*
 * Wraps the Graphics given at construction, kept in a final field, alongside a one-element int
 * array.
 */
package com.alnoro.xjet.graphics;

public class JavaGraphics {
	private final Graphics graphics;
	private final int[] ibuf = new int[1];

	public JavaGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void initPainting() {

	}

	public void startPainting() {

	}

	public void stopPainitng() {

	}

	public void finishPainting() {

	}
}
