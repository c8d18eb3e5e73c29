/*
 * Declares a UI component holding a tree of TreeItem nodes, one selected item, and an
 * ItemComponent.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.util.TreeItem;

public interface TreeBox<T>
extends UIComponent
{
	ItemComponent<T> getItemComponent();

	void setItemComponent(ItemComponent<T> component);

	TreeItem<T> getRoot();

	void setRoot(TreeItem<T> root);

	TreeItem<T> getSelectedItem();
	
	void setSelectedItem(TreeItem<T> item);
}
