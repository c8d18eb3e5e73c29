/*
 * Basic tree node whose leaf flag is fixed by the constructor used. The folded flag can change at
 * any time.
 */
package com.alnoro.xjet.util;

import java.util.List;
import java.util.Objects;

public class TreeItemImpl<T> implements TreeItem<T> {

    private T value;

    private List<TreeItem<T>> items;

    private boolean leaf = true;

    private boolean folded = false;

    /**
     * Makes a leaf whose child list stays null.
     */
    public TreeItemImpl(T value) {
        this.value = value;
    }

    /**
     * Makes a branch that keeps the given list itself, so later changes to that list show up in
     * getItems.
     */
    public TreeItemImpl(T value, List<TreeItem<T>> items) {
        this.value = value;
        this.items = items;
        this.leaf = false;
    }

    @Override
    public boolean isLeaf() {
        return leaf;
    }

    @Override
    public void setFolded(boolean value) {
        folded = value;
    }

    @Override
    public boolean isFolded() {
        return folded;
    }

    @Override
    public List<TreeItem<T>> getItems() {
        return items;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 89 * hash + Objects.hashCode(this.value);
        hash = 89 * hash + Objects.hashCode(this.items);
        hash = 89 * hash + (this.leaf ? 1 : 0);
        hash = 89 * hash + (this.folded ? 1 : 0);
        return hash;
    }
}
