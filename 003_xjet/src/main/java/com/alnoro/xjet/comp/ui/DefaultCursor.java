/*
 * Cursor of Type DEFAULT whose draw does nothing; the static instance is a shared ready-made
 * value.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.graphics.Graphics;

public class DefaultCursor implements Cursor {

	@Override
	public Type getType() {
		return Type.DEFAULT;
	}

	@Override
	public void draw(Graphics g) {
	}
	
	public static final DefaultCursor instance = new DefaultCursor();

}
