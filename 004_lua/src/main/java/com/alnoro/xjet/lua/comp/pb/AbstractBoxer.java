/*
 * Shared base for property boxers that holds the Lua component, the property name and the delegate
 * component. The delegate's accessor for that property is looked up once at construction so
 * subclasses reuse it.
 */
package com.alnoro.xjet.lua.comp.pb;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.PropertyAccessor;
import com.alnoro.xjet.lua.comp.LuaComponent;

public abstract class AbstractBoxer implements PropertyBoxer {
    protected LuaComponent lc;
    protected String prop;
    protected Component delegate;
    protected PropertyAccessor accessor;

    public AbstractBoxer(LuaComponent lc, String prop, Component delegate) {
        this.lc = lc;
        this.prop = prop;
        this.delegate = delegate;
        this.accessor = delegate.getPropertyAccessor(prop);
    }
}
