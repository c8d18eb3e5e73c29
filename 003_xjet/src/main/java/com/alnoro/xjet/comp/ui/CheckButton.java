/*
 * Selectable UI component that can belong to a SelectionGroup.
 */
package com.alnoro.xjet.comp.ui;

public interface CheckButton extends UIComponent {

	boolean isSelected();
	
	void setSelected(boolean flag);
	
	SelectionGroup getGroup();
	
	void setGroup(SelectionGroup group);
	
}
