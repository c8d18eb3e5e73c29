package com.alnoro.xjet;

import com.alnoro.jxplm.sim.Host;

import java.util.ArrayList;

/** Drives the simulator stand-in in this process. */
public class StandIn {

    /** Calls the flight loops once, as a frame of the simulator does. */
    public static void frame() {
        for (Host.Loop loop : new ArrayList<>(Host.LOOPS)) {
            loop.callback().callback(0.02f, 0.02f, 0);
        }
    }
}
