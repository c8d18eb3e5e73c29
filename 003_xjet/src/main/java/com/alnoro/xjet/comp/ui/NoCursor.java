/*
 * Cursor of type IGNORE that draws nothing, shared through a single static instance.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.graphics.Graphics;

public class NoCursor implements Cursor {

	@Override
	public Type getType() {
		return Type.IGNORE;
	}

	@Override
	public void draw(Graphics g) {
		// do nothing
	}

	public static final NoCursor instance = new NoCursor();
}
