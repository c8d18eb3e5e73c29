/*
 * Wraps a dataref as a String property through the inherited string conversions, so numeric
 * datarefs read as text and parse text on write.
 */
package com.alnoro.xjet.data;

import com.alnoro.jxplm.data.JXPLMDataRef;

public class StringDatarefProperty extends DatarefProperty<String> {

    public StringDatarefProperty(JXPLMDataRef ref) {
        super(ref);
    }

    @Override
    public String getValue() {
        return getString();
    }

    @Override
    public void setValue(String value) {
        setString(value);
    }
}
