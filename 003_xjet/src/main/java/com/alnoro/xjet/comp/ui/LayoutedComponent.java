/*
 * Component that hands its arrangement to an optional Layout and reports each pass by firing
 * layoutChanged. With no layout set, every pass is skipped and no event fires.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Event;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.SimpleEvent;
import com.alnoro.xjet.comp.SimpleEventListener;
import com.alnoro.xjet.subsys.ui.AbstractUI;

import javax.vecmath.Point4f;
import javax.vecmath.Vector2f;

/**
 * This component will perform a layout after it has been initialized, moved or resized, or when a doLayout event is fired.
 */
public class LayoutedComponent extends BaseUIComponent {

	public static final String EVENT_LAYOUT_CHANGED = "layoutChanged";
	public static final String EVENT_DO_LAYOUT = "doLayout";

	public LayoutedComponent(String id, UIComponent parent, AbstractUI ui) {
		super(id, parent, ui);

		// Registered in the constructor, so any doLayout event reaching this component runs the
		// layout again.
		addEventListener(new SimpleEventListener(EVENT_DO_LAYOUT) {
			@Override
			public void typedEventFired(Component source, Event event) {
				performLayout();
			}
		});
	}

	private Layout layout;

	@Property
	public void setLayout(Layout layout) {
		// Setting a layout does not run it; the new layout applies on the next move, resize or
		// doLayout.
		this.layout = layout;
	}

	@Property
	public Layout getLayout() {
		return layout;
	}

	@Override
	@Property
	public void setPosition(Point4f position) {
		// The base setter runs first so the layout sees the new position.
		super.setPosition(position);
		performLayout();
	}

	@Override
	@Property
	public void setSize(Vector2f size) {
		super.setSize(size);
		performLayout();
	}

	@Override
	public void postInit() {
		super.postInit();
		performLayout();
	}

	@Property
	@Override
	public Vector2f getPreferredSize() {
		// An explicit preferred size wins. Otherwise the layout computes one, and with no layout
		// the base class answers.
		if (preferredSize != null)
			return preferredSize;
		if (layout == null)
			return super.getPreferredSize();
		return layout.getPreferredSize(this);
	}

	protected void performLayout() {
		if (layout == null)
			return;

		layout.layout(this);
		fireEvent(new SimpleEvent(EVENT_LAYOUT_CHANGED, true));
	}
}
