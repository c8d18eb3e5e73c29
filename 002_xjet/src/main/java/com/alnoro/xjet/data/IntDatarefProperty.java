/*
 * Wraps a dataref as an Integer property using the inherited int conversions, so a float or string
 * dataref also yields an int.
 */
package com.alnoro.xjet.data;

import com.alnoro.jxplm.data.JXPLMDataRef;

/*
 * An int dataref property.
 */
public class IntDatarefProperty extends DatarefProperty<Integer> {

    public IntDatarefProperty(JXPLMDataRef ref) {
        super(ref);
    }

    @Override
    public Integer getValue() {
        return getInt();
    }

    @Override
    public void setValue(Integer value) {
        setInt(value);
    }

    @Override
    public String toString() {
        if(ref == null) {
            return "IntRef[nil]";
        }

        StringBuilder sb = new StringBuilder("IntRef[");
        sb.append(ref.getName());
        sb.append(":");
        // Reads the raw int value directly rather than through getInt, so this text skips the
        // type-based conversion that getValue applies.
        sb.append(ref.getIntValue());
        sb.append("]");

        return sb.toString();
    }
}
