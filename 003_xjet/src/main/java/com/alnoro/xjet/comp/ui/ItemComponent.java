/*
 * Per-item component that holds its item plus selection, index, nesting level, fold, leaf and
 * height state.
 */
package com.alnoro.xjet.comp.ui;

public interface ItemComponent<T> extends UIComponent {

	void setItem(T item);

	T getItem();

	void setSelected(boolean selected);

	boolean getSelected();

	int getIndex();

	void setIndex(int index);

	int getLevel();

	void setLevel(int level);

	boolean isFolded();

	void setFolded(boolean folded);

	void setLeaf(boolean leaf);

	boolean isLeaf();

	float getHeight();

	void setHeight(float height);
}
