// Stand-in for the simulator bridge's JXPLM: bridge set-up and the plugin helper.
package com.alnoro.jxplm;

import com.alnoro.jxplm.sim.Host;

public class JXPLM {
    public interface PluginHelper {
        boolean isInsideXPlane();
    }

    private static final PluginHelper HELPER = () -> Host.insideXPlane;

    /** The real bridge links its native side here; the in-memory stand-in has nothing to link. */
    public static void init() {
    }

    public static PluginHelper getPluginHelper() {
        return HELPER;
    }
}
