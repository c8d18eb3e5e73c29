/*
 * Image component that shows one texture part out of an array, chosen by a page index.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.subsys.ui.AbstractUI;
import com.alnoro.xjet.texture.TexturePart;

public class MultiImageComponent extends BaseImageComponent {

	public MultiImageComponent(String id, UIComponent parent, AbstractUI ui) {
		super(id, parent, ui);
	}

	private TexturePart[] images;
	private int page = 0;

	@Property
	public int getPage() {
		return page;
	}

	/**
	 * images must be set first and page must be a valid index, because the image is read from
	 * images[page].
	 */
	@Property
	public void setPage(int page) {
		this.page = page;
		setImg(images[page]);
	}

	@Property
	public TexturePart[] getImages() {
		return images;
	}

	@Property
	public void setImages(TexturePart[] images) {
		this.images = images;
		setImg(images[page]);
	}

}
