/*
 * Publishes an xjet.physics table that lets Lua place aircraft collision meshes and test an
 * actor's position against them, leaving all geometry to a Physics instance owned by this module.
 * setAircraftCollisionTransform and the shape functions change that instance's state.
 * isActorColliding queries it and writes results into tables supplied by the caller. done shuts
 * the Physics instance down and drops the reference, so none of the functions can be used after
 * that.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.mesh.Mesh3D;
import com.alnoro.xjet.physics.Physics;
import com.alnoro.xjet.util.XJetLogger;

import java.util.ArrayList;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.apache.logging.log4j.Logger;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaPhysics implements LuaModule {
    /**
     * One Physics per module instance, created with the module and released in done.
     */
    private Physics physics = new Physics();

    @Override
    public void init(final LuaSubsystem luaSubsys) {
        // Stored in the static field declared below so the xjet lookup at the end of init can use
        // it.
        luaGlobals = luaSubsys.getLuaGlobals();
        LuaValue physicsTable = LuaValue.tableOf();

        physicsTable.set("setAircraftCollisionTransform", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                Vector3f pos = new Vector3f();
                // Arguments 1 to 3 are the position and 4 to 6 the heading, pitch and roll, each
                // read with tofloat.
                pos.set(args.arg(1).tofloat(), args.arg(2).tofloat(), args.arg(3).tofloat());
                Vector3f hpr = new Vector3f();
                hpr.set(args.arg(4).tofloat(), args.arg(5).tofloat(), args.arg(6).tofloat());
                physics.setAircraftMeshTransform(pos, hpr);
                return LuaValue.NIL;
            }
        });

        physicsTable.set("addAircraftCollisionShape", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Expects (mesh, enabled); userdata of another type makes the cast fail, which is
                // logged and answered with nil instead of a Lua error.
                Mesh3D m = null;
                try {
                    m = (Mesh3D) args.arg(1).touserdata();
                    boolean en = args.arg(2).toboolean();
                    physics.addAircraftCollisionShape(m, en);
                } catch (ClassCastException e) {
                    LOG.error("Could not set shape, wrong type.");
                }
                return LuaValue.NIL;
            }
        });

        physicsTable.set("enableCollisionShape", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                // Unlike addAircraftCollisionShape, this function does not catch a wrong userdata
                // type, so the ClassCastException propagates.
                Mesh3D m = (Mesh3D) arg1.touserdata();
                boolean en = arg2.toboolean();
                physics.enableCollisionShape(m, en);
                return LuaValue.NIL;
            }
        });

        // Scratch objects created once and shared by every isActorColliding call, so each call
        // overwrites the results of the one before.
        Point3f ccp = new Point3f();
        ArrayList<Vector3f> collisionNormals = new ArrayList<Vector3f>();
        Point3f collisionPoint = new Point3f();
        Point3f actorFeetPos = new Point3f();

        physicsTable.set("isActorColliding", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Arguments: an actor table with x, y and z, a radius, a table to receive
                // collision normals and a table to receive the contact point.
                LuaValue actor = args.arg(1);
                float radius = args.arg(2).tofloat();
                LuaValue actorRet = args.arg(3);
                LuaValue actorFeetPosRet = args.arg(4);
                ccp.set(actor.get("x").tofloat(), actor.get("y").tofloat(), actor.get("z").tofloat());
                boolean collisionResult = physics.checkActorColliding(ccp, radius, collisionNormals, collisionPoint);
                if (collisionResult) {
                    for (int i = 0; i < collisionNormals.size(); i++) {
                        Vector3f normal = collisionNormals.get(i);
                        LuaValue reti = LuaValue.tableOf();
                        reti.set("x", LuaValue.valueOf(normal.getX()));
                        reti.set("y", LuaValue.valueOf(normal.getY()));
                        reti.set("z", LuaValue.valueOf(normal.getZ()));
                        // Normals are stored at Lua indexes starting at 1; for example, two
                        // normals fill actorRet[1] and actorRet[2].
                        actorRet.set(i + 1, reti);
                    }
                    // The output tables are written only when a collision is found; on false they
                    // keep whatever they held before.
                    actorFeetPosRet.set("x", LuaValue.valueOf(collisionPoint.getX()));
                    actorFeetPosRet.set("y", LuaValue.valueOf(collisionPoint.getY()));
                    actorFeetPosRet.set("z", LuaValue.valueOf(collisionPoint.getZ()));
                }
                return LuaValue.valueOf(collisionResult);
            }
        });

        // Registered last, after every function has been added to the table.
        luaGlobals.get("xjet").set("physics", physicsTable);
    }

    private static final Logger LOG = XJetLogger.getLogger();
    private static Globals luaGlobals;

    @Override
    public void done() {
        // Shuts down the physics engine and drops the reference; the Lua functions above must not
        // be called after this.
        physics.done();
        physics = null;
    }

}
