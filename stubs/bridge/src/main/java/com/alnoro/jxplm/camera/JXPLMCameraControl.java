// Stand-in for the simulator bridge's JXPLMCameraControl: sets the camera each frame while it holds it.
package com.alnoro.jxplm.camera;

public abstract class JXPLMCameraControl {
    /** Returns 1 to keep control, 0 to give it up. */
    public abstract int controlCamera(JXPLMCameraPosition pos, boolean isLosingControl);
}
