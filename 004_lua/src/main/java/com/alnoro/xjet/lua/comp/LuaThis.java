/*
 * LuaTable subclass built from a component; it adds no members.
 */
package com.alnoro.xjet.lua.comp;

import com.alnoro.xjet.comp.Component;

import org.luaj.vm2.LuaTable;

public class LuaThis extends LuaTable {
    public LuaThis(Component comp) {
    }
}
