/*
 * Scroll bar contract with an integer orientation, a scroller position and a scroll range.
 */
package com.alnoro.xjet.comp.ui;

public interface ScrollBar extends UIComponent {


	public int getOrientation();

	public void setOrientation(int orientation);

	public float getScrollerPosition();

	public void setScrollerPosition(float scrollerPosition);

	public float getScrollRange();

	public void setScrollRange(float scrollRange);
}
