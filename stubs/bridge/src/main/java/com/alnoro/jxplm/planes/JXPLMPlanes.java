// Stand-in for the simulator bridge's JXPLMPlanes: the user aircraft the host loaded.
package com.alnoro.jxplm.planes;

import com.alnoro.jxplm.sim.Host;

import java.io.File;

public class JXPLMPlanes {
    /** [0] the .acf file name, [1] its path; empty strings when no such aircraft is loaded. */
    public static String[] getNthAircraftModel(int index) {
        String acf = Host.aircraft;
        if (index != 0 || acf == null) {
            return new String[]{"", ""};
        }
        File file = new File(acf).getAbsoluteFile();
        return new String[]{file.getName(), file.getPath()};
    }
}
