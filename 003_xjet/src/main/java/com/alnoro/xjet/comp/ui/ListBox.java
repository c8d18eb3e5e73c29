/*
 * List component contract: holds the items, an item component, the row height, the selection as an
 * index or an item, and which item is under the mouse.
 */
package com.alnoro.xjet.comp.ui;

import java.util.List;

public interface ListBox<T> extends UIComponent {

	public ItemComponent<T> getItemComponent();

	public void setItemComponent(ItemComponent<T> itemComponent);

	public List<T> getItems();

	public void setItems(List<T> items);

	public int getSelectionIndex();

	public void setSelectionIndex(int selectedRow);

	public T getSelectedItem();

	public void setSelectedItem(T selectedItem);

	public int getMouseItemIndex();

	public float getMouseItemPos();

	public float getRowHeight();

	public void setRowHeight(float rowHeight);
}
