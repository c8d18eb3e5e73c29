/*
 * Wraps a dataref as a Float property whose value goes through the inherited float conversions,
 * and renders it as a readable name:value string.
 */
package com.alnoro.xjet.data;

import com.alnoro.jxplm.data.JXPLMDataRef;

import java.text.NumberFormat;

/*
 * A float dataref property.
 */
public class FloatDatarefProperty extends DatarefProperty<Float> {

    /**
     * Shared by every instance and limited to three fraction digits in the static block, so
     * toString shows 1.23456 as 1.235 in the default locale's format.
     */
    private static NumberFormat nf = NumberFormat.getInstance();

    static {
        nf.setMaximumFractionDigits(3);
    }

    public FloatDatarefProperty(JXPLMDataRef ref) {
        super(ref);
    }

    @Override
    public Float getValue() {
        return getFloat();
    }

    @Override
    public void setValue(Float value) {
        setFloat(value);
    }

    @Override
    public String toString() {
        if(ref == null) {
            return "FloatRef[nil]";
        }

        StringBuilder sb = new StringBuilder("FloatRef[");
        sb.append(ref.getName());
        sb.append(":");
        sb.append(nf.format(ref.getFloatValue()));
        sb.append("]");

        return sb.toString();
    }
}
