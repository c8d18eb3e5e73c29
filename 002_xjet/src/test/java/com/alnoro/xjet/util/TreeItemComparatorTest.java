/*
 * Checks that the default tree item comparator returns 0 for two items with null values.
 */
package com.alnoro.xjet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TreeItemComparatorTest {

    @Test
    void itemsWithoutValuesAreEqual() {
        assertEquals(0, TreeItemComparator.DEFAULT_TREE_ITEM_COMPARATOR.compare(
                new TreeItemImpl<String>(null), new TreeItemImpl<String>(null)));
    }
}
