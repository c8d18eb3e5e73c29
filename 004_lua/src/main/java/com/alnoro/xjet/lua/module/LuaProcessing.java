/*
 * Publishes xjet.processing so Lua functions can be registered as flight-loop listeners with
 * FlightLoopSupport and later removed. Each listener created is also kept in a local list, so done
 * can unregister whatever Lua left registered. The userdata returned by registration is the handle
 * that unregisterFlightLoopCallback expects.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.processing.FlightLoopListener;
import com.alnoro.xjet.processing.FlightLoopSupport;
import com.alnoro.xjet.util.XJetLogger;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaProcessing implements LuaModule {

    private Logger LOG = XJetLogger.getLogger();
    private List<FlightLoopListener> listeners = new LinkedList<FlightLoopListener>();

    @Override
    public void init(LuaSubsystem luaSubsys) {
        LuaValue processingTable = LuaValue.tableOf();
        processingTable.set("registerFlightLoopCallback", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                final LuaValue luaCallback = arg1;
                FlightLoopListener l = new FlightLoopListener() {
                    @Override
                    public boolean update(float elapsedSinceLastCall, float elapsedTimeSinceLastFlightLoop, int counter) {
                        // The Lua function receives the two elapsed times and the counter as three
                        // arguments, and the listener always returns true.
                        luaCallback.call(LuaValue.valueOf(elapsedSinceLastCall), LuaValue.valueOf(elapsedTimeSinceLastFlightLoop), LuaValue.valueOf(counter));
                        return true;
                    }
                };
                // Priority defaults to 1 unless the second argument is an integer, so register(f)
                // uses 1 and register(f, 5) uses 5.
                int priority = 1;
                if (arg2.isint())
                    priority = arg2.toint();
                FlightLoopSupport.getInstance().registerListener(l, priority);
                listeners.add(l);
                return LuaValue.userdataOf(l);
            }
        });

        processingTable.set("unregisterFlightLoopCallback", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                // Expects the userdata returned by registerFlightLoopCallback; the list removal
                // drops the first matching entry.
                FlightLoopListener l = (FlightLoopListener) arg.touserdata();
                FlightLoopSupport.getInstance().unregisterListener(l);
                listeners.remove(l);
                return LuaValue.NIL;
            }
        });

        luaSubsys.getLuaGlobals().get("xjet").set("processing", processingTable);
    }

    @Override
    public void done() {
        // Unregisters every listener still tracked, then empties the list so a later done has
        // nothing left to unregister.
        for (FlightLoopListener l : listeners)
            FlightLoopSupport.getInstance().unregisterListener(l);
        listeners.clear();
    }
}
