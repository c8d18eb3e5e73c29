/*
 * Keeps a list of member components. In the default single mode, selecting one member clears the
 * selected property of every other member.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.PropertyException;

import java.util.ArrayList;

public class DefaultSelectionGroup implements SelectionGroup {

	public static final String PROP_SELECTED = "selected";

	enum SelectionMode {
		SINGLE,
		MULTI
	}

	private SelectionMode selectionMode = SelectionMode.SINGLE;

	private ArrayList<UIComponent> components = new ArrayList<>();

	@Override
	public void setSelected(UIComponent component, boolean selected) {
		try {
			// Deselecting, or any call in multi mode, changes nothing, and members are matched
			// with equals. The catch sits outside the loop, so one failing setProperty leaves the
			// later members untouched.
			if (selectionMode == SelectionMode.SINGLE) {
				if (selected) {
					for (UIComponent c : components) {
						if (!c.equals(component))
							c.setProperty(PROP_SELECTED, false);
					}
				}
			}
		} catch (PropertyException e) {
			// property errors are ignored
		}
	}

	@Override
	public void addComponent(UIComponent component) {
		components.add(component);
	}

	@Override
	public void removeComponent(UIComponent component) {
		components.remove(component);
	}

}
