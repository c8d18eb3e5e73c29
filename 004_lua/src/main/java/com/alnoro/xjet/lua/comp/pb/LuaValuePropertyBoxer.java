/*
 * Pass-through boxer for properties declared as LuaValue: reads and writes go straight through the
 * delegate's accessor without conversion.
 */
package com.alnoro.xjet.lua.comp.pb;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.PropertyException;
import com.alnoro.xjet.lua.comp.LuaComponent;
import com.alnoro.xjet.util.XJetLogger;

import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaValue;

public class LuaValuePropertyBoxer extends AbstractBoxer {
    private static final Logger LOG = XJetLogger.getLogger();

    public LuaValuePropertyBoxer(LuaComponent lc, String prop, Component delegate) {
        super(lc, prop, delegate);
    }

    @Override
    public LuaValue getValue() {
        // A failed read is logged and shows up in Lua as nil, while a failed write propagates to
        // the caller.
        try {
            return (LuaValue)accessor.get(delegate);
        } catch (PropertyException ex) {
            LOG.error(ex);
        }

        return LuaValue.NIL;
    }

    @Override
    public void setValue(LuaValue value) throws PropertyException {
        accessor.set(delegate, value);
    }
}
