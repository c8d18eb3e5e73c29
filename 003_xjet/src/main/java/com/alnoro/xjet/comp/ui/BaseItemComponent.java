/*
 * Per-row component that a list uses to draw each of its items. It stores the item plus per-row
 * state: tree level, folded and leaf flags, selection, row index and height. The setters only
 * store values. BaseListBox reuses a single instance, setting the item, index, position and
 * selection just before drawing each row.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.subsys.ui.AbstractUI;

public class BaseItemComponent<T> extends BaseUIComponent implements ItemComponent<T>{
    private T item;
    private int level = 0;
    private boolean folded = false;
    private boolean leaf = true;
    private boolean selected = false;
    private int index = 0;
    /**
     * Row height a list box reads when it has no fixed row height; left at the default 0, such
     * rows take no space.
     */
    private float height = 0;
    
    public BaseItemComponent(String name, UIComponent parent, AbstractUI subsys){
        super(name, parent, subsys);
    }
    
    @Override
    @Property
    public void setItem(T item) {
        this.item = item;
    }

    @Override
    @Property
    public T getItem() {
        return item;
    }

    @Override
    @Property
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean getSelected() {
        return selected;
    }

    @Override
    @Property
    public int getLevel() {
        return level;
    }
    
    @Override
    @Property
    public void setLevel(int level){
        this.level = level;
    }

    @Override
    @Property
    public int getIndex() {
        return index;
    }

    @Override
    @Property
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    @Property
    public boolean isFolded() {
        return folded;
    }

    @Override
    @Property
    public void setFolded(boolean folded) {
        this.folded = folded;
    }

    @Override
    @Property
    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    @Override
    @Property
    public boolean isLeaf() {
        return leaf;
    }

    @Override
    @Property
    public float getHeight() {
        return height;
    }

    @Override
    @Property
    public void setHeight(float height) {
        this.height = height;
    }
    
}
