// Stand-in for the simulator bridge's JXPLMProbeRef: terrain probes of the stand-in's flat, dry,
// still ground at local y = 0.
package com.alnoro.jxplm.scenery;

public class JXPLMProbeRef {
    private boolean destroyed;

    private JXPLMProbeRef() {
    }

    /** Only the Y probe (type 0) exists. */
    public static JXPLMProbeRef create(int probeType) {
        return new JXPLMProbeRef();
    }

    /** Returns 0 (hit terrain) and fills info with the ground below x, z; 2 (error) once destroyed. */
    public int probeTerrainXYZ(JXPLMProbeInfo info, float x, float y, float z) {
        if (destroyed) {
            return 2;
        }
        info.locationX = x;
        info.locationY = 0;
        info.locationZ = z;
        info.normalX = 0;
        info.normalY = 1;
        info.normalZ = 0;
        info.velocityX = info.velocityY = info.velocityZ = 0;
        return 0;
    }

    public void destroy() {
        destroyed = true;
    }
}
