/*
 * Exposes 3D vector math to Lua scripts as xjet.vect, where a vector is any Lua table with x, y
 * and z fields. Each function copies its table arguments into static Vector3d scratch objects
 * through luaToVect and computes with javax.vecmath. It then either returns a number or string, or
 * writes the result back into the first argument through vectToLua and returns nil. The scratch
 * objects are shared by every function and instance rather than allocated per call. init needs the
 * xjet table to already be set in the subsystem's globals.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

/**
 * Utilities for 3D vectors with methods like multiply, add, dot etc. not available on plain LUA tables
 */
public class LuaVector implements LuaModule {

    private static final Vector3d tmp1 = new Vector3d(), tmp2 = new Vector3d(), tmp3 = new Vector3d();
    /**
     * Rotation matrix reused by rotX, rotY and rotZ; its translation part is ignored when
     * transforming a Vector3d.
     */
    private static final Matrix4d m4d = new Matrix4d();
    private static final Matrix3d m3d = new Matrix3d();

    @Override
    public void done() {

    }

    @Override
    public void init(LuaSubsystem luaSubsystem) {
        // Built fully before being published, so scripts never see a partly filled table.
        LuaValue vect = LuaValue.tableOf();
        vect.set("dot", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                luaToVect(arg1, tmp1);
                luaToVect(arg2, tmp2);
                return LuaValue.valueOf(tmp1.dot(tmp2));
            }
        });
        vect.set("mul", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                luaToVect(arg1, tmp1);
                // Scales in place: mul({x=1,y=2,z=3}, 2) leaves the table as {x=2,y=4,z=6} and
                // returns nil.
                tmp1.scale(arg2.todouble());
                vectToLua(tmp1, arg1);
                return LuaValue.NIL;
            }
        });
        vect.set("add", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                luaToVect(arg1, tmp1);
                luaToVect(arg2, tmp2);
                // Only the first table is changed; the second is read but not written.
                tmp1.add(tmp2);
                vectToLua(tmp1, arg1);
                return LuaValue.NIL;
            }
        });
        vect.set("sub", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                luaToVect(arg1, tmp1);
                luaToVect(arg2, tmp2);
                tmp1.sub(tmp2);
                vectToLua(tmp1, arg1);
                return LuaValue.NIL;
            }
        });
        vect.set("length", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1) {
                luaToVect(arg1, tmp1);
                return LuaValue.valueOf(tmp1.length());
            }
        });
        vect.set("normalize", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1) {
                luaToVect(arg1, tmp1);
                // A zero-length vector has no direction, so its components become NaN here.
                tmp1.normalize();
                vectToLua(tmp1, arg1);
                return LuaValue.NIL;
            }
        });
        vect.set("angle", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                luaToVect(arg1, tmp1);
                luaToVect(arg2, tmp2);
                // Result is in radians, between 0 and pi, unlike the rot functions, which take
                // degrees.
                return LuaValue.valueOf(tmp1.angle(tmp2));
            }
        });
        vect.set("rotX", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                luaToVect(arg1, tmp1);
                m4d.setIdentity();
                // Lua passes degrees; 90 becomes pi/2 before the matrix is built.
                m4d.rotX(Math.toRadians(arg2.todouble()));
                m4d.transform(tmp1);
                vectToLua(tmp1, arg1);
                return LuaValue.NIL;
            }
        });
        vect.set("rotY", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                luaToVect(arg1, tmp1);
                m4d.setIdentity();
                m4d.rotY(Math.toRadians(arg2.todouble()));
                m4d.transform(tmp1);
                vectToLua(tmp1, arg1);
                return LuaValue.NIL;
            }
        });
        vect.set("rotZ", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                luaToVect(arg1, tmp1);
                m4d.setIdentity();
                // Rotation follows the right-hand rule, so rotZ({x=1,y=0,z=0}, 90) leaves roughly
                // {x=0,y=1,z=0}.
                m4d.rotZ(Math.toRadians(arg2.todouble()));
                m4d.transform(tmp1);
                vectToLua(tmp1, arg1);
                return LuaValue.NIL;
            }
        });
        vect.set("scalarProjection", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                luaToVect(arg1, tmp1);
                luaToVect(arg2, tmp2);
                // Length of the first vector along the second: a={3,4,0}, b={1,0,0} gives cos=0.6
                // and length 5, so 3.
                return LuaValue.valueOf(Math.cos(tmp1.angle(tmp2)) * tmp1.length());
            }
        });
        vect.set("toString", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1) {
                luaToVect(arg1, tmp1);
                return LuaValue.valueOf(tmp1.toString());
            }
        });
        vect.set("set", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                // Destination comes first: set(a, b) copies b's components into a.
                luaToVect(arg2, tmp1);
                vectToLua(tmp1, arg1);
                return LuaValue.NIL;
            }
        });
        // Scripts reach these functions as xjet.vect.dot, xjet.vect.add and so on.
        luaSubsystem.getLuaGlobals().get(LuaSubsystem.XJET).set("vect", vect);
    }

    public static void luaToVect(LuaValue value, Vector3d vector) {
        vector.x = value.get("x").todouble();
        vector.y = value.get("y").todouble();
        vector.z = value.get("z").todouble();
    }

    public static void vectToLua(Vector3d vector, LuaValue value) {
        // Only x, y and z are overwritten; any other fields on the table are kept.
        value.set("x", LuaValue.valueOf(vector.x));
        value.set("y", LuaValue.valueOf(vector.y));
        value.set("z", LuaValue.valueOf(vector.z));
    }

}
