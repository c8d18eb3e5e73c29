/*
 * Custom cursor that draws a fixed texture part so the reference point sits at the drawing origin.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.texture.TexturePart;

public class ImageCursor implements Cursor {

	protected TexturePart img;

	protected float refX, refY;

	public ImageCursor(TexturePart img, float refX, float refY) {
		this.img = img;
		this.refX = refX;
		this.refY = refY;
	}

	@Override
	public Type getType() {
		return Type.CUSTOM;
	}

	@Override
	public void draw(Graphics g) {
		// Drawn at the full size of the underlying texture, offset by the negated reference point.
		g.drawTexture(img, -refX, -refY, img.getTexture().getWidth(), img.getTexture().getHeight(), 1, 1, 1, 1, false);
	}
}
