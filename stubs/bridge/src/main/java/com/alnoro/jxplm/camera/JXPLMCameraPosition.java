// Stand-in for the simulator bridge's JXPLMCameraPosition: a camera position in local coordinates.
package com.alnoro.jxplm.camera;

/**
 * Holds the camera's six position values and a zoom that starts at 1.
 */
public class JXPLMCameraPosition {
    private float x, y, z, heading, pitch, roll, zoom = 1;

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getZ() { return z; }
    public void setZ(float z) { this.z = z; }
    public float getHeading() { return heading; }
    public void setHeading(float heading) { this.heading = heading; }
    public float getPitch() { return pitch; }
    public void setPitch(float pitch) { this.pitch = pitch; }
    public float getRoll() { return roll; }
    public void setRoll(float roll) { this.roll = roll; }
    public float getZoom() { return zoom; }
    public void setZoom(float zoom) { this.zoom = zoom; }
}
