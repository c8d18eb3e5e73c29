/*
 * Converts between LuaJ values and Java arrays, lists and name/value pairs. It also adds Lua
 * 5.1-style setfenv and getfenv to a Globals instance. The constructor registers initUpValue,
 * setfenv and getfenv as Lua globals. setfenv and getfenv then find a function's _ENV upvalue by
 * asking debug.getupvalue for names at index 1, 2, 3 and so on. The static converters copy Lua
 * sequences at indices 1..length to and from Java arrays, keeping their order.
 */
package com.alnoro.xjet.lua;

import com.alnoro.xjet.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaClosure;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.UpValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaUtils {

    /**
     * setfenv and getfenv read debug.getupvalue from these globals when they are called, so the
     * debug table must exist there by then.
     */
    private Globals luaGlobals;

    public static final LuaValue[] EMPTY_LIST = new LuaValue[0];
    
    public LuaUtils(Globals luaGlobals) {
        this.luaGlobals = luaGlobals;
    
        // Sets the first upvalue with no name check and returns nil. A non-function arg1 makes
        // checkfunction raise a Lua error.
        luaGlobals.set("initUpValue", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                LuaFunction f = arg1.checkfunction();
                f.initupvalue1( arg2 );
                return NIL;
            }
        });
        luaGlobals.set("setfenv", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                return LuaUtils.this.setfenv(arg1, arg2);
            }
        });
        luaGlobals.set("getfenv", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1) {
                return LuaUtils.this.getfenv(arg1);
            }
        });
    }
    
    /**
     * Changes arg1 in place and returns it. When arg1 is not a closure it must be a LuaFunction,
     * or the cast fails.
     */
    public LuaValue setfenv(LuaValue arg1, LuaValue arg2) {
        if (!arg1.isclosure()) {
            LuaFunction f = (LuaFunction) arg1;
            f.initupvalue1( arg2 );
            return arg1;
        } else {
            LuaClosure f = arg1.checkclosure();
            int cnt = 1;
            boolean found = false;
            new DebugLib();
            // replace the _ENV upvalue if the closure has one, otherwise set the first upvalue
            while (true) {
                // Upvalue indices are 1-based, so index cnt matches upValues[cnt-1]. For example,
                // names foo then _ENV stop the loop at cnt 2, slot 1. A nil name ends the scan.
                LuaValue name = luaGlobals.get("debug").get("getupvalue").call(arg1, LuaValue.valueOf(cnt));
                if ("_ENV".equals(name.tojstring())) {
                    found = true;
                    // A new UpValue cell is installed rather than the old one written, so other
                    // closures that share the old cell keep their environment.
                    f.upValues[cnt-1] = new UpValue(new LuaValue[] { arg2 }, 0);
                    break;
                }
                if (name.isnil())
                    break;
                cnt++;
            }
            if (!found)
                f.initupvalue1(arg2);
            return arg1;
        }
    }
    
    /**
     * debug.getupvalue returns a name and a value. The loop returns the value of the first upvalue
     * named _ENV, or nil once a name is nil. For example, a function with no upvalues gives nil at
     * index 1.
     */
    public LuaValue getfenv(LuaValue arg) {
        int cnt = 1;
        while (true) {
            Varargs nameValue = luaGlobals.get("debug").get("getupvalue").invoke(arg, LuaValue.valueOf(cnt));
            if ("_ENV".equals(nameValue.arg(1).tojstring())) {
                return nameValue.arg(2);
            }
            else if (nameValue.isnil(1))
                return LuaValue.NIL;
            cnt++;
        }
    }

    /**
     * Walks the table with next() from a nil key until next returns a nil key, keeping the order
     * next yields. Keys pass through tojstring, so the key 1 and the key "1" both appear as "1".
     */
    public static List<Tuple<String, LuaValue>> pairs(LuaValue from) {
        List<Tuple<String, LuaValue>> pairs = new ArrayList<>();

        LuaValue key = LuaValue.NIL;
        while (true) {
            Varargs next = from.next(key);

            key = next.arg1();
            if (key.isnil()) {
                break;
            }

            LuaValue value = next.arg(2);
            pairs.add(new Tuple<>(key.tojstring(), value));
        }

        return pairs;
    }
    
    /**
     * True only for a table whose keys are exactly 1..length(), all non-nil. An empty table counts
     * as an array.
     */
    public static boolean isArray(LuaValue from) {
        if (!from.istable()) return false;

        LuaTable table = (LuaTable) from;
        // keyCount counts every key and length only the sequence. So {10, 20, x = 1} has 3 keys
        // and length 2, and is rejected.
        if (table.keyCount() != table.length()) return false;
        for (int i = 0; i < table.length(); i++)
            if (table.get(i + 1).isnil())
                return false;
        return true;
    }

    /**
     * The luaTo*Array methods cast without a check, so from must be a table. Each copies positions
     * 1..length() into indices 0..length()-1.
     */
    public static int[] luaToIntArray(LuaValue from) {
        LuaTable table = (LuaTable) from;
        int[] array = new int[table.length()];
        for (int i = 0; i < table.length(); i++)
            array[i] = table.get(i + 1).toint();
        return array;
    }

    public static LuaValue[] luaToArray(LuaValue from) {
        LuaTable table = (LuaTable) from;
        LuaValue[] array = new LuaValue[table.length()];
        for (int i = 0; i < table.length(); i++)
            array[i] = table.get(i + 1);
        return array;
    }

    public static float[] luaToFloatArray(LuaValue from) {
        LuaTable table = (LuaTable) from;
        float[] array = new float[table.length()];
        for (int i = 0; i < table.length(); i++)
            array[i] = table.get(i + 1).tofloat();
        return array;
    }

    public static String[] luaToStringArray(LuaValue from) {
        // Unlike the other converters, nil is accepted here and gives a null array.
        if (from.isnil()) return null;
        LuaTable table = (LuaTable) from;
        String[] array = new String[table.length()];
        for (int i = 0; i < table.length(); i++)
            array[i] = table.get(i + 1).tojstring();
        return array;
    }

    /**
     * A null array gives nil. Otherwise element i lands at Lua index i+1, so {4, 5} gives t[1]=4
     * and t[2]=5.
     */
    public static LuaValue intArrayToLua(int[] array) {
        if (array == null) return LuaValue.NIL;
        LuaValue[] convert = new LuaValue[array.length];
        for (int i = 0; i < array.length; i++)
            convert[i] = LuaValue.valueOf(array[i]);
        return LuaValue.listOf(convert);
    }

    public static LuaValue floatArrayToLua(float[] array) {
        if (array == null) return LuaValue.NIL;
        LuaValue[] convert = new LuaValue[array.length];
        for (int i = 0; i < array.length; i++)
            convert[i] = LuaValue.valueOf(array[i]);
        return LuaValue.listOf(convert);
    }

    public static LuaValue stringArrayToLua(String[] array) {
        if (array == null) return LuaValue.NIL;
        LuaValue[] convert = new LuaValue[array.length];
        for (int i = 0; i < array.length; i++)
            convert[i] = LuaValue.valueOf(array[i]);
        return LuaValue.listOf(convert);
    }

    /**
     * Applies mapper once per element in iterator order. size() is read on each test of the loop,
     * so the collection must not change size during the call.
     */
    public static LuaValue collectionToArray(Collection c, Function<Object, LuaValue> mapper) {
        LuaValue[] array = new LuaValue[c.size()];
        Iterator i = c.iterator();
        for (int j = 0; j < c.size(); j++)
            array[j] = mapper.apply(i.next());

        return LuaValue.listOf(array);
    }

}
