package com.alnoro.xjet.lua.comp.pb;

import com.alnoro.xjet.comp.PropertyException;

import org.luaj.vm2.LuaValue;

/**
 * Exposes a method of boxing up property values from java space into lua space and back.
 */
public interface PropertyBoxer {

    /**
     * getValue boxes the Java-side value for Lua. setValue unboxes it and writes it back.
     */
    LuaValue getValue() throws PropertyException;
    void setValue(LuaValue value) throws PropertyException;
}
