/*
 * Exposes camera control and coordinate conversion to Lua scripts as the table xjet.camera, which
 * init builds and installs on the subsystem's xjet global. There are two control paths.
 * controlCamera hands a Lua function straight to JXPLMCamera. takeCamera wraps a Lua function in
 * an AbstractCameraHandler owned by a CameraSupport, which has the DataRefCameraController
 * registered from construction until done(). On both paths the script edits a Lua table's x, y, z,
 * heading, pitch and roll fields in place. The conversion functions delegate to the
 * XPlaneCoordsUtil instance and write their results back into the table they were given.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.jxplm.camera.JXPLMCamera;
import com.alnoro.jxplm.camera.JXPLMCameraControl;
import com.alnoro.jxplm.camera.JXPLMCameraPosition;
import com.alnoro.xjet.camera.AbstractCameraHandler;
import com.alnoro.xjet.camera.CameraHandler;
import com.alnoro.xjet.camera.CameraSupport;
import com.alnoro.xjet.camera.DataRefCameraController;
import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.util.XJetLogger;
import com.alnoro.xjet.util.XPlaneCoordsUtil;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

public class LuaCamera implements LuaModule
{
    private static final Logger LOG = XJetLogger.getLogger();

    private XPlaneCoordsUtil coordsUtil = XPlaneCoordsUtil.getInstance();

    private CameraSupport cameraSupport = new CameraSupport();
    /**
     * Built on the same coordsUtil the conversion functions use; readCameraPosition reads the
     * aircraft-relative camera through it.
     */
    private DataRefCameraController cameraController = new DataRefCameraController(coordsUtil);

    public LuaCamera()
    {
        // Registration happens before any Lua code can call takeCamera, and done() undoes it.
        cameraSupport.registerCameraController(cameraController);
    }

    @Override
    public void init(LuaSubsystem subsystem)
    {
        // One position object serves every non-aircraft readCameraPosition call, so its values
        // hold only until the next such call.
        JXPLMCameraPosition pos = new JXPLMCameraPosition();

        LuaValue cameraTable = LuaValue.tableOf();
        cameraTable.set("controlCamera", new ThreeArgFunction()
        {
            @Override
            public LuaValue call(LuaValue controlTime, LuaValue luaCamera, LuaValue luaControlFunction)
            {
                JXPLMCamera.controlCamera(new JXPLMCameraControl()
                {
                    @Override
                    public int controlCamera(JXPLMCameraPosition pos, boolean isLosingControl)
                    {
                        // The Lua function receives the camera table and the losing-control flag
                        // and must leave the new pose in that same table, because the fields are
                        // read back right after; missing or non-numeric fields read as 0 through
                        // tofloat.
                        LuaValue result = luaControlFunction.call(luaCamera, LuaValue.valueOf(isLosingControl));

                        pos.setX(luaCamera.get("x").tofloat());
                        pos.setY(luaCamera.get("y").tofloat());
                        pos.setZ(luaCamera.get("z").tofloat());
                        pos.setHeading(luaCamera.get("heading").tofloat());
                        pos.setPitch(luaCamera.get("pitch").tofloat());
                        pos.setRoll(luaCamera.get("roll").tofloat());
                        pos.setZoom(luaCamera.get("zoom").tofloat());

                        // The Lua return value becomes the callback result through toint, so
                        // returning nil gives 0.
                        return result.toint();
                    }
                }, controlTime.toint());

                return NIL;
            }
        });

        cameraTable.set("dontControlCamera", new ZeroArgFunction()
        {
            @Override
            public LuaValue call()
            {
                JXPLMCamera.dontControlCamera();
                return NIL;
            }
        });

        // Scratch objects shared by readCameraPosition, aircraftToWorld and worldToAircraft. Each
        // call overwrites them, so a value from one call must be copied out before the next call.
        Point3f srcPos = new Point3f();
        Point3f dstPos = new Point3f();
        Vector3f srcHPR = new Vector3f();
        Vector3f dstHPR = new Vector3f();


        cameraTable.set("readCameraPosition", new TwoArgFunction()
        {
            @Override
            public LuaValue call(LuaValue cameraPosLuaTable, LuaValue camValue)
            {
                // Without a boolean second argument the aircraft-relative camera is read
                boolean aircraft = true;
                // readCameraPosition(t) and readCameraPosition(t, "x") both take the aircraft
                // path; only readCameraPosition(t, false) reads the simulator camera through
                // JXPLMCamera.
                if (camValue.isboolean())
                {
                    aircraft = camValue.toboolean();
                }


                // On the aircraft path, heading comes from the rotation vector's x, pitch from y
                // and roll from z. Zoom is always reported as 1 here because the controller
                // supplies only position and rotation.
                if (aircraft)
                {
                    cameraController.getCameraPosition(srcPos);
                    cameraController.getCameraRotation(srcHPR);

                    cameraPosLuaTable.set("x", srcPos.x);
                    cameraPosLuaTable.set("y", srcPos.y);
                    cameraPosLuaTable.set("z", srcPos.z);
                    cameraPosLuaTable.set("pitch", srcHPR.y);
                    cameraPosLuaTable.set("heading", srcHPR.x);
                    cameraPosLuaTable.set("roll", srcHPR.z);

                    cameraPosLuaTable.set("zoom", 1);
                }
                else
                {
                    JXPLMCamera.readCameraPosition(pos);
                    cameraPosLuaTable.set("x", pos.getX());
                    cameraPosLuaTable.set("y", pos.getY());
                    cameraPosLuaTable.set("z", pos.getZ());
                    cameraPosLuaTable.set("pitch", pos.getPitch());
                    cameraPosLuaTable.set("heading", pos.getHeading());
                    cameraPosLuaTable.set("roll", pos.getRoll());
                    cameraPosLuaTable.set("zoom", pos.getZoom());
                }

                return NIL;
            }
        });

        cameraTable.set("takeCamera", new VarArgFunction()
        {
            @Override
            public Varargs invoke(Varargs args)
            {
                LuaValue luaHandler = args.arg(1);
                LuaValue luaCamera = args.arg(2);

                // Arguments 3 and 4 go straight to the AbstractCameraHandler constructor as ints,
                // and arguments 1 and 2 are the Lua handler and its camera table.
                AbstractCameraHandler cameraHandler = new AbstractCameraHandler(args.arg(3).toint(), args.arg(4).toint())
                {
                    @Override
                    public int updateCamera(Point3f pos, Vector3f hpr, boolean isLosingControl)
                    {
                        // The current pose is written into the table before the handler runs, so
                        // the script sees it and edits it in place. Afterwards the fields are
                        // copied back into pos and hpr. Zoom is not exchanged on this path.
                        luaCamera.set("x", pos.getX());
                        luaCamera.set("y", pos.getY());
                        luaCamera.set("z", pos.getZ());
                        luaCamera.set("heading", hpr.getX());
                        luaCamera.set("pitch", hpr.getY());
                        luaCamera.set("roll", hpr.getZ());

                        LuaValue result = luaHandler.call(luaCamera, LuaValue.valueOf(isLosingControl));

                        pos.setX(luaCamera.get("x").tofloat());
                        pos.setY(luaCamera.get("y").tofloat());
                        pos.setZ(luaCamera.get("z").tofloat());
                        hpr.setX(luaCamera.get("heading").tofloat());
                        hpr.setY(luaCamera.get("pitch").tofloat());
                        hpr.setZ(luaCamera.get("roll").tofloat());

                        return result.toint();
                    }
                };
                // Storing the handler in the table is the only way releaseCamera can find it
                // later. A table that never went through takeCamera makes releaseCamera pass null
                // on.
                luaCamera.set("handlerRef", LuaValue.userdataOf(cameraHandler));

                // The release comes before the take, so the new handler is not itself released.
                cameraSupport.releaseAllCameras();
                cameraSupport.takeCamera(cameraHandler);

                return NIL;
            }
        });


        cameraTable.set("releaseCamera", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue cameraTable)
            {
                CameraHandler handler = (CameraHandler) cameraTable.get("handlerRef").touserdata();
                cameraSupport.releaseCamera(handler);
                return NIL;
            }
        });


        cameraTable.set("aircraftToWorld", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue pos)
            {
                srcPos.set(pos.get("x").tofloat(), pos.get("y").tofloat(), pos.get("z").tofloat());

                // Rotation is converted only when the table has a heading. For example, {x=1, y=2,
                // z=3} gets only x, y and z rewritten, and pitch and roll given without heading
                // are ignored.
                boolean includeHPR = !pos.get("heading").isnil();
                if (includeHPR)
                {
                    srcHPR.set(pos.get("heading").tofloat(), pos.get("pitch").tofloat(), pos.get("roll").tofloat());
                }

                coordsUtil.aircraftToWorld(srcPos, dstPos);
                if (includeHPR)
                {
                    coordsUtil.aircraftToWorldHPR(srcHPR, dstHPR);
                }

                pos.set("x", valueOf(dstPos.x));
                pos.set("y", valueOf(dstPos.y));
                pos.set("z", valueOf(dstPos.z));
                if (includeHPR)
                {
                    pos.set("heading", valueOf(dstHPR.x));
                    pos.set("pitch", valueOf(dstHPR.y));
                    pos.set("roll", valueOf(dstHPR.z));
                }

                return NIL;
            }
        });


        cameraTable.set("worldToAircraft", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue pos)
            {
                srcPos.set(pos.get("x").tofloat(), pos.get("y").tofloat(), pos.get("z").tofloat());
                // Unlike aircraftToWorld, rotation is always converted here. Missing heading,
                // pitch or roll read as 0, and all three are written back as converted values.
                srcHPR.set(pos.get("heading").tofloat(), pos.get("pitch").tofloat(), pos.get("roll").tofloat());

                coordsUtil.worldToAircraft(srcPos, dstPos);
                coordsUtil.worldToAircraftHPR(srcHPR, dstHPR);

                pos.set("x", valueOf(dstPos.x));
                pos.set("y", valueOf(dstPos.y));
                pos.set("z", valueOf(dstPos.z));
                pos.set("heading", valueOf(dstHPR.x));
                pos.set("pitch", valueOf(dstHPR.y));
                pos.set("roll", valueOf(dstHPR.z));

                return NIL;
            }
        });

        Vector3f aircraftHPR = new Vector3f();
        cameraTable.set("getAircraftHPR", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue hpr)
            {
                // The result is stored under the keys x, y and z rather than heading, pitch and
                // roll.
                coordsUtil.getAircraftHPR(aircraftHPR);

                hpr.set("x", valueOf(aircraftHPR.x));
                hpr.set("y", valueOf(aircraftHPR.y));
                hpr.set("z", valueOf(aircraftHPR.z));

                return NIL;
            }
        });


        // This expects the xjet global table to exist already; init only adds the camera field to
        // it.
        subsystem
                .getLuaGlobals()
                .get("xjet")
                .set("camera", cameraTable);
    }

    @Override
    public void done()
    {
        // Reverses the constructor's registration so the controller is no longer held by
        // cameraSupport.
        cameraSupport.unregisterCameraController(cameraController);
    }
}
