/*
 * Publishes an xjet.mesh table in the Lua globals whose functions load Mesh3D models from plugin
 * resources and edit Element3D origin, orientation and color in place. init must run first,
 * because it captures the globals and builds the table, and the xjet table must already exist in
 * the globals. Meshes and elements pass into Lua as userdata wrapping the Java objects, so Lua
 * edits change the same instances Java holds. set3Dclickable writes to the same captured globals.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.mesh.Element3D;
import com.alnoro.xjet.mesh.Mesh3D;
import com.alnoro.xjet.resource.ResourceLoader;
import com.alnoro.xjet.util.XJetLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.vecmath.Vector4f;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaMesh implements LuaModule {

    private static final Logger LOG = XJetLogger.getLogger();

    /**
     * Globals captured in init; set3Dclickable relies on this being set first.
     */
    private LuaValue luaGlobals;

    /**
     * Stores f as the Lua global clickable3d; a null argument stores NIL instead, which removes
     * the global.
     */
    public void set3Dclickable(LuaValue f) {
        if (f != null) {
            luaGlobals.set("clickable3d", f);
        } else {
            luaGlobals.set("clickable3d", LuaValue.NIL);
        }
    }

    @Override
    public void init(LuaSubsystem luaSubsys) {
        luaGlobals = luaSubsys.getLuaGlobals();
        LuaValue meshTable = LuaValue.tableOf();
        LuaValue xjet = luaGlobals.get("xjet");
        // Lua tables are references, so functions added to meshTable after this line still appear
        // under xjet.mesh.
        xjet.set("mesh", meshTable);

        // Resolved once here and captured by loadMesh, so mesh paths are looked up in this
        // plugin's resources.
        final ResourceLoader resourceLoader = luaSubsys.getPlugin().getPluginResourceLoader();

        meshTable.set("loadMesh", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                String resPath = arg.tojstring();

                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(resourceLoader.getResourceInputStream(resPath)));

                    // The reader is closed in the finally block whether Mesh3D.load returns or
                    // throws.
                    try {
                        Mesh3D m = Mesh3D.load(br);
                        LOG.debug("Mesh " + resPath + " loaded: " + m.toString());
                        // Wraps the Mesh3D as userdata, which is the form the physics shape
                        // functions cast back to Mesh3D.
                        return LuaValue.userdataOf(m);
                    } finally {
                        br.close();
                    }
                } catch (IOException e) {
                    // A failed open or parse is logged at ERROR and returned to Lua as nil rather
                    // than raised as a Lua error.
                    Logger log = LogManager.getLogger(LuaMesh.class.getName());
                    log.log(Level.ERROR, "", e);
                    return LuaValue.NIL;
                }
            }
        });


        meshTable.set("process3dClickable", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                Element3D e = (Element3D) arg2.touserdata();
                return LuaValue.NIL;
            }
        });


        meshTable.set("setElementOrigin", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Expects (element, x, y, z); the first argument must be userdata wrapping an
                // Element3D or the cast throws.
                Element3D e = (Element3D) args.arg1().touserdata();
                e.origin.x = args.arg(2).tofloat();
                e.origin.y = args.arg(3).tofloat();
                e.origin.z = args.arg(4).tofloat();
                return LuaValue.NIL;
            }
        });


        meshTable.set("setElementOrientation", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                Element3D e = (Element3D) args.arg1().touserdata();
                // Heading, pitch and roll go into hpr x, y and z in argument order.
                e.hpr.x = args.arg(2).tofloat();
                e.hpr.y = args.arg(3).tofloat();
                e.hpr.z = args.arg(4).tofloat();
                return LuaValue.NIL;
            }
        });


        meshTable.set("setElementColor", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                Element3D e = (Element3D) args.arg1().touserdata();
                // Replaces the color vector instead of editing it, with arguments 2 to 5 as its
                // four components in order.
                e.color = new Vector4f(
                        args.arg(2).tofloat(),
                        args.arg(3).tofloat(),
                        args.arg(4).tofloat(),
                        args.arg(5).tofloat());
                return LuaValue.NIL;
            }
        });
    }

    @Override
    public void done() {
    }

}
