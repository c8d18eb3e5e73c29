/*
 * Exposes a float-array dataref as one float[] value through the inherited array accessors, which
 * throw unless the dataref has the float-array type bit.
 */
package com.alnoro.xjet.data;

import com.alnoro.jxplm.data.JXPLMDataRef;

public class FloatArrayDatarefProperty extends DatarefProperty<float[]> {

    public FloatArrayDatarefProperty(JXPLMDataRef ref) {
        super(ref);
    }

    @Override
    public float[] getValue() {
        return getFloatArray();
    }

    @Override
    public void setValue(float[] value) {
        setFloatArray(value);
    }

}
