/*
 * Converts component property values between LuaJ and Java, choosing the conversion by the
 * declared Java Type. Two maps hold one converter per type. The constructor fills them for
 * primitives and their boxes, String, vecmath tuples and Component, and addMapping can add more.
 * luaToJava and javaToLua first recurse on the element type for arrays and List, and reduce other
 * parameterized types to their raw type. They return type-variable values unchanged, and only then
 * look up a map. The two getters return just the map entry, or null for the cases that need that
 * recursion.
 */
package com.alnoro.xjet.lua.comp;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.ComponentInitializationException;
import com.alnoro.xjet.comp.PropertyTypeException;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.resource.ResourceLoader;
import com.alnoro.xjet.util.Tuple;
import com.alnoro.xjet.util.XJetLogger;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple2f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaValue;

public class LuaComponentTypeMapper {

    private static final Logger LOG = XJetLogger.getLogger();

    /**
     * Plain types are keyed by their Class and parameterized ones by their raw Class. Lookup uses
     * Type equality, so boolean.class and Boolean.class need separate entries.
     */
    private final Map<Type, LuaToJava> luaToJava;
    private final Map<Type, JavaToLua> javaToLua;

    /**
     * Passed to each LuaComponent that luaToComponent builds from a Lua value.
     */
    private LuaSubsystem support;

    @FunctionalInterface
    public static interface LuaToJava {
        /**
         * genericArgs holds the type arguments of a parameterized target and is null for a plain
         * Class. luaToJava wraps anything thrown here in a PropertyTypeException.
         */
        Object toJava(LuaComponent component, LuaValue value, Type[] genericArgs) throws Exception;
    }

    @FunctionalInterface
    public static interface JavaToLua {
        /**
         * javaToLua does not pass exceptions thrown here on to its caller. It falls back to nil or
         * a "[ClassName]" string.
         */
        LuaValue toLua(LuaComponent component, Object o) throws Exception;
    }

    /**
     * A userdata that already holds a Component is returned unchanged. Any other value, such as a
     * Lua table, is wrapped in a new LuaComponent owned by owner, which gets init and then
     * postInit before it is returned. A failed initialization surfaces as a PropertyTypeException.
     */
    private Component luaToComponent(LuaComponent owner, LuaValue val) throws PropertyTypeException {
        if (val.isuserdata(Component.class))
            return (Component) val.touserdata(Component.class);
        try {
            LuaComponent component = new LuaComponent(null, val, owner, support);
            component.init();
            component.postInit();
            return component;
        } catch (ComponentInitializationException e) {
            throw new PropertyTypeException("Could not instantiate component.", e);
        }
    }

    /**
     * Casts to LuaComponent, so any other Component throws ClassCastException. javaToLua turns
     * that into a "[ClassName]" string.
     */
    private LuaValue componentToLua(LuaComponent owner, Object obj) throws PropertyTypeException {
        return ((LuaComponent) obj).getLuaThis();
    }

    /**
     * Pass null for either converter to leave that direction unchanged. An existing entry for the
     * same Type, including a built-in one, is replaced.
     */
    public void addMapping(Type dataType, LuaToJava luaToJava, JavaToLua javaToLua) {
        if (luaToJava != null)
            this.luaToJava.put(dataType, luaToJava);
        if (javaToLua != null)
            this.javaToLua.put(dataType, javaToLua);
    }

    public LuaComponentTypeMapper(ResourceLoader resourceLoader, LuaSubsystem support) {
        this.luaToJava = new HashMap<>();
        this.javaToLua = new HashMap<>();

        this.support = support;

        // Lua truthiness applies: only nil and false map to false, so 0 and the empty string map
        // to true.
        luaToJava.put(boolean.class, (owner, v, gen) -> v.toboolean());
        luaToJava.put(Boolean.class, (owner, v, gen) -> v.toboolean());
        luaToJava.put(Float.class, (owner, v, gen) -> v.tofloat());
        luaToJava.put(float.class, (owner, v, gen) -> v.tofloat());
        luaToJava.put(Double.class, (owner, v, gen) -> v.todouble());
        luaToJava.put(double.class, (owner, v, gen) -> v.todouble());
        luaToJava.put(String.class, (owner, v, gen) -> v.tojstring());

        luaToJava.put(Integer.class, (owner, v, gen) -> v.toint());
        luaToJava.put(int.class, (owner, v, gen) -> v.toint());

        // Reads tuple components from positions 1..n of a Lua list, so {3, 4} becomes Point2f(3,
        // 4). Targets of Tuple2f, Tuple3f and Tuple4f receive the Vector class of the same size.
        luaToJava.put(Point2f.class, (owner, v, gen) -> new Point2f(v.get(1).tofloat(), v.get(2).tofloat()));
        luaToJava.put(Point2d.class, (owner, v, gen) -> new Point2d(v.get(1).todouble(), v.get(2).todouble()));
        luaToJava.put(Vector2f.class, (owner, v, gen) -> new Vector2f(v.get(1).tofloat(), v.get(2).tofloat()));
        luaToJava.put(Vector2d.class, (owner, v, gen) -> new Vector2d(v.get(1).todouble(), v.get(2).todouble()));
        luaToJava.put(Tuple2f.class, (owner, v, gen) -> new Vector2f(v.get(1).tofloat(), v.get(2).tofloat()));
        luaToJava.put(Point3f.class, (owner, v, gen) -> new Point3f(v.get(1).tofloat(), v.get(2).tofloat(), v.get(3).tofloat()));
        luaToJava.put(Vector3f.class, (owner, v, gen) -> new Vector3f(v.get(1).tofloat(), v.get(2).tofloat(), v.get(3).tofloat()));
        luaToJava.put(Tuple3f.class, (owner, v, gen) -> new Vector3f(v.get(1).tofloat(), v.get(2).tofloat(), v.get(3).tofloat()));
        luaToJava.put(Point4f.class, (owner, v, gen) -> new Point4f(v.get(1).tofloat(), v.get(2).tofloat(), v.get(3).tofloat(), v.get(4).tofloat()));
        luaToJava.put(Vector4f.class, (owner, v, gen) -> new Vector4f(v.get(1).tofloat(), v.get(2).tofloat(), v.get(3).tofloat(), v.get(4).tofloat()));
        luaToJava.put(Tuple4f.class, (owner, v, gen) -> new Vector4f(v.get(1).tofloat(), v.get(2).tofloat(), v.get(3).tofloat(), v.get(4).tofloat()));

        // Only the exact Component class is keyed here. A property declared as a subclass finds no
        // entry unless one is added through addMapping.
        luaToJava.put(Component.class, (owner, v, gen) -> luaToComponent(owner, v));

        // The casts unbox the Object, so a null Boolean, Float, Double or Integer throws
        // NullPointerException. javaToLua catches it and returns nil.
        javaToLua.put(boolean.class, (owner, o) -> LuaValue.valueOf((boolean) o));
        javaToLua.put(Boolean.class, (owner, o) -> LuaValue.valueOf((boolean) o));
        javaToLua.put(Float.class, (owner, o) -> LuaValue.valueOf((float) o));
        javaToLua.put(float.class, (owner, o) -> LuaValue.valueOf((float) o));
        javaToLua.put(Double.class, (owner, o) -> LuaValue.valueOf((double) o));
        javaToLua.put(double.class, (owner, o) -> LuaValue.valueOf((double) o));
        javaToLua.put(String.class, (owner, o) -> o != null ? LuaValue.valueOf((String) o) : LuaValue.NIL);

        javaToLua.put(Integer.class, (owner, o) -> LuaValue.valueOf((int) o));
        javaToLua.put(int.class, (owner, o) -> LuaValue.valueOf((int) o));

        // A null tuple becomes nil. Otherwise the fields go into a Lua list with x at index 1, y
        // at 2 and so on, matching the Lua-to-Java direction.
        javaToLua.put(Point2f.class, (owner, o) -> o == null ? LuaValue.NIL : LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(((Tuple2f) o).x), LuaValue.valueOf(((Tuple2f) o).y)})) ;
        javaToLua.put(Point2d.class, (owner, o) -> o == null ? LuaValue.NIL : LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(((Tuple2d) o).x), LuaValue.valueOf(((Tuple2d) o).y)})) ;
        javaToLua.put(Vector2f.class, (owner, o) -> o == null ? LuaValue.NIL : LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(((Tuple2f) o).x), LuaValue.valueOf(((Tuple2f) o).y)})) ;
        javaToLua.put(Vector2d.class, (owner, o) -> o == null ? LuaValue.NIL : LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(((Tuple2d) o).x), LuaValue.valueOf(((Tuple2d) o).y)})) ;
        javaToLua.put(Tuple2f.class, (owner, o) -> o == null ? LuaValue.NIL : LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(((Tuple2f) o).x), LuaValue.valueOf(((Tuple2f) o).y)}));
        javaToLua.put(Point3f.class, (owner, o) -> o == null ? LuaValue.NIL : LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(((Tuple3f) o).x), LuaValue.valueOf(((Tuple3f) o).y), LuaValue.valueOf(((Tuple3f) o).z)}));
        javaToLua.put(Vector3f.class, (owner, o) -> o == null ? LuaValue.NIL : LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(((Tuple3f) o).x), LuaValue.valueOf(((Tuple3f) o).y), LuaValue.valueOf(((Tuple3f) o).z)}));
        javaToLua.put(Tuple3f.class, (owner, o) -> o == null ? LuaValue.NIL : LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(((Tuple3f) o).x), LuaValue.valueOf(((Tuple3f) o).y), LuaValue.valueOf(((Tuple3f) o).z)}));
        javaToLua.put(Point4f.class, (owner, o) -> o == null ? LuaValue.NIL : LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(((Tuple4f) o).x), LuaValue.valueOf(((Tuple4f) o).y), LuaValue.valueOf(((Tuple4f) o).z), LuaValue.valueOf(((Tuple4f) o).w)}));
        javaToLua.put(Vector4f.class, (owner, o) -> o == null ? LuaValue.NIL : LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(((Tuple4f) o).x), LuaValue.valueOf(((Tuple4f) o).y), LuaValue.valueOf(((Tuple4f) o).z), LuaValue.valueOf(((Tuple4f) o).w)}));
        javaToLua.put(Tuple4f.class, (owner, o) -> o == null ? LuaValue.NIL : LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(((Tuple4f) o).x), LuaValue.valueOf(((Tuple4f) o).y), LuaValue.valueOf(((Tuple4f) o).z), LuaValue.valueOf(((Tuple4f) o).w)}));

        javaToLua.put(Component.class, (owner, o) -> componentToLua(owner, o));
    }

    /**
     * The order of checks matters: arrays and List<T> must be handled before a parameterized type
     * is reduced to its raw type and looked up in the map.
     */
    public Object luaToJava(LuaComponent component, LuaValue lv, Type type) throws PropertyTypeException {
        Type[] genericArgs = null;

        if (type instanceof Class && ((Class) type).isArray()) {
            Class arrType = ((Class) type).getComponentType();
            // nil becomes null, as javaToLua turns a null array into nil.
            if (lv.isnil()) return null;
            // The element count comes from lv.length(), and element i+1 is converted with the
            // component type. Array.set then unboxes into primitive arrays such as int[].
            Object arr = Array.newInstance(arrType, lv.length());
            for (int i = 0; i < lv.length(); i++)
                Array.set(arr, i, luaToJava(component, lv.get(i + 1), arrType));
            return arr;
        }

        if (type instanceof ParameterizedType) {
            ParameterizedType ptype = (ParameterizedType) type;
            if (ptype.getRawType().equals(List.class)) {
                Type listType = ptype.getActualTypeArguments()[0];
                List list = new ArrayList();

                // Unlike the array case, nil gives an empty list, not null.
                if (lv.isnil())
                    return list;

                // Reads from index 1 up to the first nil, so {1, nil, 3} yields a list with one
                // element.
                LuaValue itr = lv.get(1);
                int offset = 1;
                while (!itr.isnil()) {
                    list.add(luaToJava(component, itr, listType));
                    itr = lv.get(++offset);
                }

                return list;
            }
            // Other parameterized types are looked up by raw type: Map<String, Integer> uses the
            // Map entry and passes String and Integer as genericArgs.
            genericArgs = ptype.getActualTypeArguments();
            type = ptype.getRawType();
        }

        // A type variable has no converter, so the LuaValue itself is returned unconverted.
        if (type instanceof TypeVariable) {
            return lv;
        }

        LuaToJava mapping = this.luaToJava.get(type);
        if (mapping == null) {
            StringBuilder builder = new StringBuilder("Could not find type mapping for " + type.toString());
            boolean isParam = type instanceof ParameterizedType;
            builder.append(", isParametrized? " + isParam);
            if (isParam) builder.append(", raw type " + ((ParameterizedType) type).getRawType());
            throw new PropertyTypeException(builder.toString());
        }

        // Any converter exception is rewrapped with the target type name, whether a cast failure
        // or a failed component initialization.
        try {
            return mapping.toJava(component, lv, genericArgs);
        } catch (Exception e) {
            throw new PropertyTypeException("Could not convert to java: " + type.getTypeName(), e);
        }
    }

    /**
     * Runs the same structural checks as luaToJava but returns the converter together with the
     * generic arguments. Arrays, List and type variables give null. An unknown type throws as
     * luaToJava does.
     */
    public Tuple<LuaToJava, Type[]> getLuaToJavaMapper(LuaComponent component, Type type) throws PropertyTypeException {
        Type[] genericArgs = null;

        if (type instanceof Class && ((Class) type).isArray()) {
            return null;
        }

        if (type instanceof ParameterizedType) {
            ParameterizedType ptype = (ParameterizedType) type;
            if (ptype.getRawType().equals(List.class)) {
                return null;
            }
            genericArgs = ptype.getActualTypeArguments();
            type = ptype.getRawType();
        }

        if (type instanceof TypeVariable) {
            return null;
        }

        LuaToJava mapping = this.luaToJava.get(type);
        if (mapping == null) {
            StringBuilder builder = new StringBuilder("Could not find type mapping for " + type.toString());
            boolean isParam = type instanceof ParameterizedType;
            builder.append(", isParametrized? " + isParam);
            if (isParam) builder.append(", raw type " + ((ParameterizedType) type).getRawType());
            throw new PropertyTypeException(builder.toString());
        }

        try {
            return new Tuple<>(mapping, genericArgs);
        } catch (Exception e) {
            throw new PropertyTypeException("Could not convert to java: " + type.getTypeName(), e);
        }
    }

    /**
     * Mirrors luaToJava, but a missing converter does not throw. A null object gives nil, and an
     * unmapped one gives "[SimpleName]", so a java.io.File becomes "[File]".
     */
    public LuaValue javaToLua(LuaComponent component, Object obj, Type type) throws PropertyTypeException {

        if (type instanceof Class && ((Class) type).isArray()) {
            Class arrType = ((Class) type).getComponentType();
            if (obj == null) return LuaValue.NIL;
            LuaValue[] convert = new LuaValue[Array.getLength(obj)];
            for (int i = 0; i < convert.length; i++)
                convert[i] = javaToLua(component, Array.get(obj, i), arrType);
            return LuaValue.listOf(convert);
        }

        if (type instanceof ParameterizedType) {
            ParameterizedType ptype = (ParameterizedType) type;
            if (ptype.getRawType().equals(List.class)) {
                Type listType = ptype.getActualTypeArguments()[0];
                // obj must be a List or null. Elements are converted by the declared type
                // argument, not by their runtime class.
                if (obj == null) return LuaValue.NIL;
                List objs = (List) obj;
                LuaValue[] arr = new LuaValue[objs.size()];
                for (int i = 0; i < objs.size(); i++)
                    arr[i] = javaToLua(component, objs.get(i), listType);
                return LuaValue.listOf(arr);
            }
            type = ptype.getRawType();
        }

        // obj must already be a LuaValue; it is cast and returned.
        if (type instanceof TypeVariable) {
            return (LuaValue) obj;
        }

        // With no declared type the runtime class is the key, so only exactly registered classes
        // match. An ArrayList passed with a null type becomes "[ArrayList]".
        if (type == null) type = obj.getClass();

        JavaToLua mapping = this.javaToLua.get(type);

        if (mapping == null) {
            if (obj == null) return LuaValue.NIL;
            return LuaValue.valueOf("[" + obj.getClass().getSimpleName() + "]");
        }

        // Example: obj null with type Float.class reaches the unboxing cast, which throws
        // NullPointerException, and the catch returns nil.
        try {
            return mapping.toLua(component, obj);
        } catch (Exception e) {
            if (obj == null) return LuaValue.NIL;
            return LuaValue.valueOf("[" + obj.getClass().getSimpleName() + "]");
        }
    }

    /**
     * Returns null for arrays, List, type variables and a null type. Any other type gives the map
     * entry, which is itself null when nothing is registered.
     */
    public JavaToLua getJavaToLuaMapper(LuaComponent component, Type type) throws PropertyTypeException {
        if (type instanceof Class && ((Class) type).isArray()) {
            return null;
        }

        if (type instanceof ParameterizedType) {
            ParameterizedType ptype = (ParameterizedType) type;
            if (ptype.getRawType().equals(List.class)) {
                return null;
            }
            type = ptype.getRawType();
        }

        if (type instanceof TypeVariable) {
            return null;
        }

        if (type == null) return null;

        return this.javaToLua.get(type);
    }

}
