/*
 * Exposes an int-array dataref as one int[] value through the inherited array accessors, which
 * throw unless the dataref has the int-array type bit.
 */
package com.alnoro.xjet.data;

import com.alnoro.jxplm.data.JXPLMDataRef;

public class IntArrayDatarefProperty extends DatarefProperty<int[]> {

    public IntArrayDatarefProperty(JXPLMDataRef ref) {
        super(ref);
    }

    @Override
    public int[] getValue() {
        return getIntArray();
    }

    @Override
    public void setValue(int[] value) {
        setIntArray(value);
    }

}
