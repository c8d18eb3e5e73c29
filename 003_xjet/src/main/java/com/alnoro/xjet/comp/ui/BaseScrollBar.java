/*
 * Holds a scroller position, a scroll range and an orientation as plain properties, with no
 * drawing or clamping here. Only a real change of scroller position fires scrollerPositionChanged,
 * which BaseScrollPane listens to in order to move its content. PROP_RANGE and PROP_POS are the
 * names other components use to read and write these values through the property interface.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.subsys.ui.AbstractUI;

public class BaseScrollBar extends BaseUIComponent implements ScrollBar {
	/**
	 * As BaseScrollPane uses them, the position is a fraction from 0 to 1 of the scrollable
	 * distance and the range is the content's full extent along the bar.
	 */
	private float scrollerPosition, scrollRange;
	private int orientation;
	
	public static final int ORIENTATION_HORIZONTAL=1, ORIENTATION_VERTIAL=2;
	
	public static final String EVENT_SCROLLER_POSITION_CHANGED="scrollerPositionChanged",
			PROP_RANGE="scrollRange", PROP_POS="scrollerPosition";
	
	public BaseScrollBar(String name, UIComponent parent, AbstractUI ui) {
		super(name, parent, ui);
	}

	@Override
	@Property
	public float getScrollerPosition() {
		return scrollerPosition;
	}

	@Override
	@Property
	public void setScrollerPosition(float scrollerPosition) {
		// Setting the same value again fires nothing, so listeners are not re-run for a no-op.
		if(scrollerPosition==this.scrollerPosition) {
			return;
		}
		
		this.scrollerPosition=scrollerPosition;

		fireSimpleEvent(EVENT_SCROLLER_POSITION_CHANGED, scrollerPosition);
	}

	@Override
	@Property
	public float getScrollRange() {
		return scrollRange;
	}

	@Override
	@Property
	public void setScrollRange(float scrollRange) {
		this.scrollRange=scrollRange;
	}

	@Override
	@Property
	public int getOrientation() {
		return orientation;
	}

	@Override
	@Property
	public void setOrientation(int orientation) {
		this.orientation=orientation;
	}
}
