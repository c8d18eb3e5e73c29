// Stand-in for the simulator bridge's JXPLMDisplay: the screen is the host's window.
package com.alnoro.jxplm.display;

import com.alnoro.jxplm.sim.Host;

public class JXPLMDisplay {
    /** Fills left, top, right, bottom of the screen, y up. */
    public static void getScreenBoundsGlobal(int[] bounds) {
        bounds[0] = 0;
        bounds[1] = Host.height;
        bounds[2] = Host.width;
        bounds[3] = 0;
    }
}
