/*
 * Exposes terrain probing and coordinate conversion to Lua scripts as the xjet.scenery table. init
 * builds the table and registers four functions. createTerrainProbe records every probe it hands
 * out so that done can destroy them all when the module shuts down. probeTerrainXYZ writes its
 * results into a table the caller supplies, and the two conversion functions each return a
 * three-element list.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.jxplm.graphics.JXPLMGraphics;
import com.alnoro.jxplm.scenery.JXPLMProbeInfo;
import com.alnoro.jxplm.scenery.JXPLMProbeRef;
import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.util.XJetLogger;

import java.util.ArrayList;

import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Wrapper to the JXPLMScenery stuff. Can be used to create probes and convert coordinates.
 */
public class LuaScenery implements LuaModule {

    private static final Logger LOG;
    private JXPLMProbeInfo pInfo;
    /**
     * Every probe created from Lua is kept here so done can destroy it; entries are removed only
     * by done.
     */
    private ArrayList<JXPLMProbeRef> probes = new ArrayList();

    @Override
    public void init(LuaSubsystem luaSubsystem) {
        // This local object is captured by probeTerrainXYZ and reused by every call to it, so each
        // probe overwrites the previous results and they must be copied out before the function
        // returns.
        JXPLMProbeInfo pInfo = new JXPLMProbeInfo();
        LuaValue scenery = LuaValue.tableOf();
        // A global xjet table must already exist; functions set on scenery below stay visible
        // through it because the same table object is stored.
        luaSubsystem.getLuaGlobals().get("xjet").set("scenery", scenery);

        /**
         * [JXPLMProbeType] -> JXPLMProbeRef
         */
        scenery.set("createTerrainProbe", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue probeType) {
                // The Lua number is truncated to an int probe type, and the new probe is tracked
                // before it is returned as userdata.
                JXPLMProbeRef probeRef = JXPLMProbeRef.create(probeType.toint());
                probes.add(probeRef);
                return LuaValue.userdataOf(probeRef);
            }
        });

        scenery.set("probeTerrainXYZ", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Arguments are probe userdata, a result table, then x, y and z; the first must be
                // userdata from createTerrainProbe or the cast fails.
                JXPLMProbeRef probeRef = (JXPLMProbeRef) args.arg(1).touserdata();
                probeRef.probeTerrainXYZ(pInfo, args.arg(3).tofloat(), args.arg(4).tofloat(), args.arg(5).tofloat());
                // Results go into the table passed as the second argument, so the caller reads
                // them from there while the function itself returns nil.
                LuaValue ret = args.arg(2);

                ret.set("locationX", LuaValue.valueOf(pInfo.locationX));
                ret.set("locationY", LuaValue.valueOf(pInfo.locationY));
                ret.set("locationZ", LuaValue.valueOf(pInfo.locationZ));

                ret.set("normalX", LuaValue.valueOf(pInfo.normalX));
                ret.set("normalY", LuaValue.valueOf(pInfo.normalY));
                ret.set("normalZ", LuaValue.valueOf(pInfo.normalZ));

                ret.set("velocityX", LuaValue.valueOf(pInfo.velocityX));
                ret.set("velocityY", LuaValue.valueOf(pInfo.velocityY));
                ret.set("velocityZ", LuaValue.valueOf(pInfo.velocityZ));

                return LuaValue.NIL;
            }
        });

        scenery.set("worldToLocal", new ThreeArgFunction() {

            @Override
            public LuaValue call(LuaValue ox, LuaValue oy, LuaValue oz) {
                double[] dst = new double[3];
                // The converter fills dst with the three result coordinates, which reach Lua as a
                // list indexed 1 to 3.
                JXPLMGraphics.worldToLocal(ox.todouble(), oy.todouble(), oz.todouble(), dst);
                double oxr = dst[0];
                double oyr = dst[1];
                double ozr = dst[2];
                return LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(oxr), LuaValue.valueOf(oyr), LuaValue.valueOf(ozr)});
            }
        });

        scenery.set("localToWorld", new ThreeArgFunction() {

            @Override
            public LuaValue call(LuaValue ox, LuaValue oy, LuaValue oz) {
                double[] dst = new double[3];
                JXPLMGraphics.localToWorld(ox.todouble(), oy.todouble(), oz.todouble(), dst);
                double oxr = dst[0];
                double oyr = dst[1];
                double ozr = dst[2];
                return LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(oxr), LuaValue.valueOf(oyr), LuaValue.valueOf(ozr)});
            }
        });
    }

    @Override
    public void done() {
        // Destroys each tracked probe and logs the count before clearing the list, so a later done
        // does not destroy them again.
        for (JXPLMProbeRef probeRef : probes) {
            probeRef.destroy();
        }
        LOG.debug(probes.size() + " probes destroyed.");
        probes.clear();
    }

    static {
        LOG = XJetLogger.getLogger();
    }
}
