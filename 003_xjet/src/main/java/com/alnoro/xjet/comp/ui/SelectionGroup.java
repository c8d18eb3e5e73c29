/*
 * Set of components among which selection changes are coordinated.
 */
package com.alnoro.xjet.comp.ui;

public interface SelectionGroup {

	public void setSelected(UIComponent component, boolean selected);

	public void addComponent(UIComponent component);

	public void removeComponent(UIComponent component);

}
