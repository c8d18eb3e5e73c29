/*
 * Boxes properties whose type is not LuaValue by converting through a LuaComponentTypeMapper. The
 * constructor resolves the property type and the type-specific mappers once, and each lookup that
 * throws leaves its field null. getValue and setValue then use the specific mapper when present
 * and otherwise fall back to the mapper's generic conversion keyed by the property type.
 */
package com.alnoro.xjet.lua.comp.pb;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.PropertyException;
import com.alnoro.xjet.lua.comp.LuaComponent;
import com.alnoro.xjet.lua.comp.LuaComponentTypeMapper;
import com.alnoro.xjet.util.Tuple;

import java.lang.reflect.Type;

import org.luaj.vm2.LuaValue;

public class MappedPropertyBoxer extends AbstractBoxer {

    private LuaComponentTypeMapper.JavaToLua jtl;
    private LuaComponentTypeMapper.LuaToJava ltj;
    private Type[] typeArguments;
    private Type t;
    private LuaComponentTypeMapper mapper;

    public MappedPropertyBoxer(LuaComponent lc, String prop, Component delegate, LuaComponentTypeMapper mapper) {
        super(lc, prop, delegate);

        this.mapper = mapper;

        try {
            t = delegate.getPropertyType(prop);
        } catch (Exception ex) {
        }

        try {
            jtl = mapper.getJavaToLuaMapper(lc, t);
        } catch (Exception ex) {
        }

        try {
            // The Lua-to-Java lookup returns a pair: the converter and the type arguments passed
            // to it on each conversion.
            Tuple result = mapper.getLuaToJavaMapper(lc, t);
            ltj = (LuaComponentTypeMapper.LuaToJava) result.getFirst();
            typeArguments = (Type[]) result.getSecond();
        } catch (Exception ex) {
        }
    }

    @Override
    public LuaValue getValue() throws PropertyException {
        Object jo = accessor.get(delegate);

        // Exceptions from a specific mapper are wrapped in PropertyException, while errors from
        // the accessor and the generic path propagate as they are.
        if (jtl != null) {
            try {
                return jtl.toLua(lc, jo);
            } catch (Exception ex) {
                throw new PropertyException("Could not map property from lua.", ex);
            }
        }

        return mapper.javaToLua(lc, jo, t);
    }

    @Override
    public void setValue(LuaValue value) throws PropertyException {
        Object javaValue;

        if (ltj != null) {
            try {
                javaValue = ltj.toJava(lc, value, typeArguments);
            } catch (Exception ex) {
                throw new PropertyException("Could not map property from lua.", ex);
            }
        } else {
            javaValue = mapper.luaToJava(lc, value, t);
        }

        accessor.set(delegate, javaValue);
    }
}
