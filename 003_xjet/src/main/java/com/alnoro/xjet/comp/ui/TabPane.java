/*
 * Component whose tabs are held as a list of components.
 */
package com.alnoro.xjet.comp.ui;

import java.util.List;

public interface TabPane extends UIComponent {

	public List<UIComponent> getTabs();

	public void setTabs(List<UIComponent> tabs);
}
