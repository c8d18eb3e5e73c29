// Stand-in for the simulator bridge's JXPLMCamera: the camera is the view datarefs
// (sim/graphics/view/view_x ... view_roll) the host draws from; a held control sets them each frame.
package com.alnoro.jxplm.camera;

import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.processing.JXPLMFlightLoopCallback;

/**
 * A single callback, made on the first controlCamera call and then kept, passes the held control
 * the position read from the view datarefs; a nonzero answer writes the six values and zoom back,
 * and zero drops the control. A control being replaced first gets its losing-control call.
 */
public class JXPLMCamera {
    private static final String[] VIEW = {"x", "y", "z", "heading", "pitch", "roll"};
    private static JXPLMCameraControl control;
    private static JXPLMFlightLoopCallback loop;
    private static float zoom = 1;

    /** howLong: 1 until the view changes, 2 forever; the stand-in's view changes only through controls. */
    public static void controlCamera(JXPLMCameraControl newControl, int howLong) {
        if (control != null && control != newControl) {
            control.controlCamera(new JXPLMCameraPosition(), true);
        }
        control = newControl;
        if (loop == null) {
            loop = new JXPLMFlightLoopCallback(-1) {
                @Override
                public float callback(float elapsedSinceLast, float elapsedTotal, int callCount) {
                    JXPLMCameraControl c = control;
                    if (c != null) {
                        JXPLMCameraPosition pos = new JXPLMCameraPosition();
                        readCameraPosition(pos);
                        if (c.controlCamera(pos, false) == 0) {
                            control = null;
                        } else {
                            float[] v = {pos.getX(), pos.getY(), pos.getZ(), pos.getHeading(), pos.getPitch(), pos.getRoll()};
                            for (int i = 0; i < VIEW.length; i++) {
                                view(VIEW[i]).setFloatValue(v[i]);
                            }
                            zoom = pos.getZoom();
                        }
                    }
                    return -1;
                }
            };
        }
    }

    public static void dontControlCamera() {
        control = null;
        zoom = 1;
    }

    public static void readCameraPosition(JXPLMCameraPosition pos) {
        pos.setX(view("x").getFloatValue());
        pos.setY(view("y").getFloatValue());
        pos.setZ(view("z").getFloatValue());
        pos.setHeading(view("heading").getFloatValue());
        pos.setPitch(view("pitch").getFloatValue());
        pos.setRoll(view("roll").getFloatValue());
        pos.setZoom(zoom);
    }

    private static JXPLMDataRef view(String name) {
        return JXPLMDataRef.findInternal("sim/graphics/view/view_" + name);
    }
}
