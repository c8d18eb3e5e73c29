/*
 * Component that shows one texture part, with integer scale, wrap and format settings.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.texture.TexturePart;

public interface ImageComponent extends UIComponent {

	TexturePart getImg();

	void setImg(TexturePart img);

	void setScale(int imgScale);

	int getScale();

	void setWrap(int imgWrap);

	int getWrap();

	void setFormat(int imgFormat);

	int getFormat();
}
