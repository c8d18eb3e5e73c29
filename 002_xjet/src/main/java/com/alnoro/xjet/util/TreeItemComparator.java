package com.alnoro.xjet.util;

import java.util.Comparator;

public class TreeItemComparator<T> implements Comparator<TreeItem<T>> {

    private Comparator<T> itemComparator;

    public TreeItemComparator(Comparator<T> itemComparator) {
        this.itemComparator = itemComparator;
    }

    /**
     * Items with a null value sort before items with a value and equal to each other. Otherwise
     * the wrapped comparator decides.
     */
    @Override
    public int compare(TreeItem<T> o1, TreeItem<T> o2) {
        if (o1.getValue() == null || o2.getValue() == null) {
            if (o1.getValue() == o2.getValue()) {
                return 0;
            } else if (o1.getValue() == null) {
                return -1;
            } else {
                return 1;
            }
        }

        return itemComparator.compare(o1.getValue(), o2.getValue());
    }

    /**
     * Uses natural ordering, so values must implement Comparable or a ClassCastException is
     * thrown.
     */
    public static TreeItemComparator DEFAULT_TREE_ITEM_COMPARATOR = new TreeItemComparator<>(new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return ((Comparable)o1).compareTo(o2);
        }
    });

}
