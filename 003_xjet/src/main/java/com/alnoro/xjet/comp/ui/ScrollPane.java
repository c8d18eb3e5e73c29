/*
 * Scrolling container contract: one content component, separate switches for horizontal and
 * vertical scrolling, four-value insets and a two-value scroll position.
 */
package com.alnoro.xjet.comp.ui;

import javax.vecmath.Tuple2f;
import javax.vecmath.Tuple4f;

public interface ScrollPane extends UIComponent {

	public boolean isScrollHorizontally();

	public void setScrollHorizontally(boolean scrollHorizontally);

	public boolean isScrollVertically();

	public void setScrollVertically(boolean scrollVertically);

	public void setContent(UIComponent contentPane);

	public UIComponent getContent();

	public void setInsets(Tuple4f insets);

	public Tuple4f getInsets();

	public void setScrollPos(Tuple2f scrollPos);

	public Tuple2f getScrollPos();
}
