/*
 * Presents one element of an int-array dataref, at the index given to the constructor, as an
 * Integer property, with the int and float accessors overridden to act on that element alone.
 */
package com.alnoro.xjet.data;

import com.alnoro.jxplm.data.JXPLMDataRef;

public class IntArrayElementDatarefProperty extends ArrayElementDatarefProperty<Integer> {

    public IntArrayElementDatarefProperty(JXPLMDataRef ref, int idx) {
        super(ref);
        this.arrayIdx = idx;
    }

    @Override
    public Integer getValue() {
        return this.getIntArrayElement(arrayIdx);
    }

    @Override
    public void setValue(Integer value) {
        setIntArrayElement(value, arrayIdx);
    }

    @Override
    public int getInt() {
        return this.getIntArrayElement(arrayIdx);
    }

    @Override
    public void setInt(int value) {
        setIntArrayElement(value, arrayIdx);
    }

    @Override
    public float getFloat() {
        return this.getIntArrayElement(arrayIdx);
    }

    @Override
    public void setFloat(float value) {
        // Rounds to the nearest int before storing, so 1.5f is written as 2.
        setIntArrayElement(Math.round(value), arrayIdx);
    }

}
