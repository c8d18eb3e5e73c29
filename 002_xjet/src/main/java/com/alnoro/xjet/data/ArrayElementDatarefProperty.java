/*
 * Adds an array index to a dataref property so that a subclass can address one element; setIndex
 * changes it.
 */
package com.alnoro.xjet.data;

import com.alnoro.jxplm.data.JXPLMDataRef;

public abstract class ArrayElementDatarefProperty<T> extends DatarefProperty<T> {

    protected int arrayIdx;

    public ArrayElementDatarefProperty(JXPLMDataRef ref) {
        super(ref);
    }

    public void setIndex(int arrayIdx) {
        this.arrayIdx = arrayIdx;
    }

    public int getIndex() {
        return arrayIdx;
    }
}
