// Stand-in for the simulator bridge's JXPLMProbeInfo: the result of a terrain probe.
package com.alnoro.jxplm.scenery;

public class JXPLMProbeInfo {
    public float locationX, locationY, locationZ;
    public float normalX, normalY, normalZ;
    public float velocityX, velocityY, velocityZ;
}
