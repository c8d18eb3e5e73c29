/*
 * Chooses how a Lua component property is boxed from the type the Lua component declares for it.
 * Exactly LuaValue gets the pass-through boxer, and any other type, subclasses included, gets the
 * mapped boxer.
 */
package com.alnoro.xjet.lua.comp.pb;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.NoSuchPropertyException;
import com.alnoro.xjet.lua.comp.LuaComponent;
import com.alnoro.xjet.lua.comp.LuaComponentTypeMapper;

import java.lang.reflect.Type;

import org.luaj.vm2.LuaValue;

public class PropertyBoxerFactory {
    public static PropertyBoxer createBoxer(LuaComponent lc, Component delegate, String prop, LuaComponentTypeMapper mapper) throws NoSuchPropertyException {
        Type type = lc.getPropertyType(prop);

        if (LuaValue.class.equals(type)) {
            return new LuaValuePropertyBoxer(lc, prop, delegate);
        }

        return new MappedPropertyBoxer(lc, prop, delegate, mapper);
    }
}
