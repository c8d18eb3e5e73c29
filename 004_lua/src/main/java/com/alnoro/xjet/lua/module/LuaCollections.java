/*
 * Gives Lua scripts Java collections as opaque userdata through the xjet.collections table.
 * arrayList creates an ArrayList from a Lua table's values. The other handle functions take that
 * userdata back, cast it to Collection or List and call the matching Java method, so passing
 * anything other than such a collection makes the cast fail. packLuaArray works on plain tables
 * instead and turns one into a dense Lua list.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.LuaUtils;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaCollections implements LuaModule
{
    @Override
    public void init(LuaSubsystem subsystem)
    {
        LuaValue collectionsTable = LuaValue.tableOf();

        collectionsTable.set("arrayList", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue arg)
            {
                // Elements are kept as LuaValue objects, so Lua gets back exactly the values it
                // stored.
                ArrayList<LuaValue> list = new ArrayList<>();
                for (LuaValue v : LuaUtils.luaToArray(arg)) {
                    list.add(v);
                }
                return LuaValue.userdataOf(list);
            }
        });

        collectionsTable.set("add", new TwoArgFunction()
        {
            @Override
            public LuaValue call(LuaValue coll, LuaValue elem)
            {
                ((Collection) coll.touserdata()).add(elem);
                return NIL;
            }
        });

        collectionsTable.set("size", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue coll)
            {
                return valueOf(((Collection) coll.touserdata()).size());
            }
        });

        collectionsTable.set("clear", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue coll)
            {
                ((Collection) coll.touserdata()).clear();
                return NIL;
            }
        });

        collectionsTable.set("remove", new TwoArgFunction()
        {
            @Override
            public LuaValue call(LuaValue coll, LuaValue elem)
            {
                // Removal matches by LuaValue equality and removes at most one equal element; the
                // boolean tells whether one was found.
                return valueOf(((Collection) coll.touserdata()).remove(elem));
            }
        });

        collectionsTable.set("removeAt", new TwoArgFunction()
        {
            @Override
            public LuaValue call(LuaValue coll, LuaValue index)
            {
                // The index is zero-based as in java.util.List, unlike Lua arrays: removeAt(l, 0)
                // removes the first element and returns it, and an index outside the list throws.
                return ((List<LuaValue>) coll.touserdata()).remove(index.toint());
            }
        });


        collectionsTable.set("packLuaArray", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue array)
            {
                // The cast means a non-table argument fails here instead of being treated as
                // empty.
                List<Tuple<String, LuaValue>> elements = LuaUtils.pairs((LuaTable) array);

                LinkedList<LuaValue> packedElements = new LinkedList<>();

                for (Tuple<String, LuaValue> t : elements){
                    // Nil values are dropped and the keys are discarded. The remaining values are
                    // renumbered from 1 in the order pairs returned them, so {1, nil, 3} becomes a
                    // list of length 2.
                    if (!t.getSecond().isnil())
                    packedElements.add(t.getSecond());
                }

                return listOf(packedElements.toArray(new LuaValue[0]));
            }
        });

        subsystem
                .getLuaGlobals()
                .get("xjet")
                .set("collections", collectionsTable);
    }

    /**
     * Nothing to release, because the collections belong to the Lua values that hold them.
     */
    @Override
    public void done()
    {

    }
}
