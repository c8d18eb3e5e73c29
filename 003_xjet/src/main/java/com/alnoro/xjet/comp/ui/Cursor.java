/*
 * Cursor contract: reports its Type and draws itself onto a Graphics.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.graphics.Graphics;

public interface Cursor {

	enum Type { IGNORE, DEFAULT, CUSTOM }
	
	Type getType();
	
	void draw(Graphics g);
	
}
