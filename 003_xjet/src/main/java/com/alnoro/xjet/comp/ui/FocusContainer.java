/*
 * Contract for tracking the focused component inside a container and moving focus to the first,
 * next or previous target.
 */
package com.alnoro.xjet.comp.ui;

public interface FocusContainer {

	public void setFocused(boolean focused);

	public UIComponent getContainerComponent();

	public void setContainerComponent(UIComponent component);

	public void setFocusTarget(UIComponent target);

	public UIComponent getFocusTarget();

	public UIComponent getNextTarget();

	public UIComponent getPreviousTarget();

	public UIComponent getFirstTarget();
}
