/*
 * Registers xjet.string, a Lua table with two character-level helpers: filter keeps only the
 * characters drawn from an allowed set, and replaceChar swaps one character for another throughout
 * a string.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

/**
 * Utilities related to strings.
 */
public class LuaString implements LuaModule {

    public LuaString() {
    }

    @Override
    public void init(LuaSubsystem luaSubsys) {
        LuaValue string = LuaValue.tableOf();

        /**
         * [String], [String] -> String
         * Filters a string with allowed chars.
         */
        string.set("filter", new TwoArgFunction() {

            @Override
            public LuaValue call(LuaValue str, LuaValue allowedChars) {
                String string = str.tojstring();
                String allChars = allowedChars.tojstring();

                StringBuilder sb = new StringBuilder();
                // Each character is looked up in allChars and kept if found, preserving order and
                // repeats; for example filter("a1b22", "0123456789") gives "122".
                for (int i = 0; i < string.length(); i++) {
                    char c = string.charAt(i);
                    if (allChars.indexOf(c) > -1) {
                        sb.append(c);
                    }
                }
                return LuaValue.valueOf(sb.toString());
            }
        });

        /**
         * [String], [String], [String] -> String
         * Replaces every occurrence of a char with another char.
         */
        string.set("replaceChar", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue strObj, LuaValue oldChar, LuaValue newChar) {
                String string = strObj.tojstring();
                // Only the first character of each argument is used; an empty string makes charAt
                // throw StringIndexOutOfBoundsException.
                char o = oldChar.tojstring().charAt(0);
                char n = newChar.tojstring().charAt(0);
                return LuaValue.valueOf(string.replace(o, n));
            }
        });
        // The table is stored after both functions are in place, and the xjet global table must
        // already exist.
        luaSubsys.getLuaGlobals().get("xjet").set("string", string);
    }

    @Override
    public void done() {

    }
}
