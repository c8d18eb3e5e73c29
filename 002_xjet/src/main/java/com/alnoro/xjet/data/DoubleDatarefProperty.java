/*
 * Exposes a dataref as a Double through DatarefProperty's getDouble and setDouble, so code typed
 * on the property's value type can read and write it.
 */
package com.alnoro.xjet.data;

import com.alnoro.jxplm.data.JXPLMDataRef;

/*
 * A double dataref property.
 */
public class DoubleDatarefProperty extends DatarefProperty<Double> {

    public DoubleDatarefProperty(JXPLMDataRef ref) {
        super(ref);
    }

    @Override
    public Double getValue() {
        return getDouble();
    }

    @Override
    public void setValue(Double value) {
        setDouble(value);
    }

    @Override
    public String toString() {
        // A property without a ref prints a fixed marker instead of failing on ref.getName().
        if(ref == null) {
            return "DoubleRef[nil]";
        }

        StringBuilder sb = new StringBuilder("DoubleRef[");
        sb.append(ref.getName());
        sb.append(":");
        // Reads the live value from the ref directly, not through getValue.
        sb.append(ref.getDoubleValue());
        sb.append("]");

        return sb.toString();
    }
}
