/*
 * Presents one element of a float-array dataref, at the index given to the constructor, as a Float
 * property. The float and int accessors are overridden to act on that element instead of on the
 * whole dataref.
 */
package com.alnoro.xjet.data;

import com.alnoro.jxplm.data.JXPLMDataRef;

public class FloatArrayElementDatarefProperty extends ArrayElementDatarefProperty<Float> {

    public FloatArrayElementDatarefProperty(JXPLMDataRef ref, int arrayIdx) {
        super(ref);
        this.arrayIdx = arrayIdx;
    }

    @Override
    public Float getValue() {
        return getFloatArrayElement(arrayIdx);
    }

    @Override
    public void setValue(Float value) {
        setFloatArrayElement(value, arrayIdx);
    }

    @Override
    public float getFloat() {
        return getFloatArrayElement(arrayIdx);
    }

    @Override
    public void setFloat(float value) {
        setFloatArrayElement(value, arrayIdx);
    }

    @Override
    public int getInt() {
        // Rounds to the nearest int, so 2.5f gives 3 and -2.5f gives -2.
        return Math.round(getFloatArrayElement(arrayIdx));
    }

    @Override
    public void setInt(int value) {
        setFloatArrayElement(value, arrayIdx);
    }

}
