/*
 * Describes a tree node with a value, a child list and a folded flag.
 */
package com.alnoro.xjet.util;

import java.util.List;

public interface TreeItem<T> {
    public boolean isLeaf();
    
    public void setFolded(boolean value);
    
    public boolean isFolded();
    
    public List<TreeItem<T>> getItems();
    
    public T getValue();
}
