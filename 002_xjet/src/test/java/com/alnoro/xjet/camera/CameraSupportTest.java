/*
 * Checks how CameraSupport routes camera handlers. takeCamera passes a handler to the controller
 * registered for its control mode, and a handler that returns CAMERA_RELEASE from the dataref
 * controller is dropped after one update. StandIn.frame runs the registered flight loops once per
 * call, and each test ends with done to take the support down.
 */
package com.alnoro.xjet.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnoro.xjet.StandIn;
import com.alnoro.xjet.util.XPlaneCoordsUtil;

import java.util.List;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class CameraSupportTest {

    @Test
    void handlerReachesTheControllerOfItsMode() {
        CameraSupport support = new CameraSupport();
        // A controller for the SDK mode with an empty update, so only the handler bookkeeping is
        // observed.
        AbstractCameraController sdk = new AbstractCameraController(CameraSupport.CAMERA_CONTROL_MODE_SDK) {
            public void doUpdate() { }
        };
        support.registerCameraController(sdk);
        CameraHandler handler = new Handler(CameraSupport.CAMERA_CONTROL_MODE_SDK, 0);
        support.takeCamera(handler);
        // The controller's handler list must hold exactly the taken handler and nothing else.
        assertEquals(List.of(handler), sdk.handlers);
        support.done();
    }

    @Test
    void aircraftHandlerReturningReleaseIsReleased() {
        CameraSupport support = new CameraSupport();
        support.registerCameraController(new DataRefCameraController(XPlaneCoordsUtil.getInstance()));
        Handler handler = new Handler(CameraSupport.CAMERA_CONTROL_MODE_DATAREFS, CameraHandler.CAMERA_RELEASE);
        support.takeCamera(handler);
        // Two frames are run on purpose: a handler kept after returning CAMERA_RELEASE would be
        // updated again by the second frame, making updates 2 instead of 1.
        StandIn.frame();
        StandIn.frame();
        assertEquals(1, handler.updates);
        support.done();
    }

    /** Counts its updates and returns the given flags, in aircraft coordinates. */
    private static class Handler extends AbstractCameraHandler {
        final int flags;
        int updates;

        Handler(int controlMode, int flags) {
            super(controlMode, CameraSupport.COORDINATES_AIRCRAFT);
            this.flags = flags;
        }

        /**
         * Returns the same flags on every call, so the release request is repeated for as long as
         * the handler is kept.
         */
        public int updateCamera(Point3f pos, Vector3f rot, boolean force) {
            updates++;
            return flags;
        }
    }
}
