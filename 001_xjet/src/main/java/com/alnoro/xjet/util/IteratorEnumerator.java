/*
 * Lets code that takes an Enumeration walk an Iterator by forwarding each call, so elements arrive
 * in the iterator's order and with its exceptions.
 */
package com.alnoro.xjet.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over an Iterator.
 */
public class IteratorEnumerator<T> implements Enumeration<T> {

    private final Iterator<T> iterator;

    public IteratorEnumerator(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    @Override
    public T nextElement() {
        return iterator.next();
    }
}
