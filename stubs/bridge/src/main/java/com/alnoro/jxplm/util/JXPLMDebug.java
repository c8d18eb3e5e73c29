// Stand-in for the simulator bridge's JXPLMDebug: the simulator's log, <X-Plane>/Log.txt.
package com.alnoro.jxplm.util;

import com.alnoro.jxplm.sim.Host;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class JXPLMDebug {
    public static synchronized void debugString(String text) {
        try (FileWriter w = new FileWriter(new File(Host.xplaneHome(), "Log.txt"), true)) {
            w.write(text);
        } catch (IOException e) {
            System.err.print(text);
        }
    }
}
