package com.alnoro.xjet.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The simulator stand-in runs GlobalPlugin and LWJGLPlugin from the run layout. */
class SimulatorIT {

    @Test
    void globalPluginStartsAndStopsWithNoAddons() throws Exception {
        Path home = SimulatorRun.copyRunFolder();
        SimulatorRun.removeGlobalAddons(home);
        try (SimulatorRun sim = SimulatorRun.simulator(home)) {
            sim.await("XJet plugin enabled.", 60);
            sim.send("cmd xjet/debug/forceGC");
            sim.send("menu Plugins/Alnoro");
            sim.send("get sim/time/total_running_time_sec");
            assertEquals(0, sim.quit());
            String out = sim.output();
            assertFalse(out.contains("No menu item"), out);
            assertFalse(out.contains("CommandRefNotFoundException"), out);
            assertTrue(out.contains("XJet plugin stopped."), out);
        }
    }

    @Test
    void lwjglPluginDraws() throws Exception {
        try (SimulatorRun sim = SimulatorRun.simulator(SimulatorRun.copyRunFolder(), "com.alnoro.xjet.LWJGLPlugin")) {
            sim.send("get sim/time/total_running_time_sec");
            assertEquals(0, sim.quit());
            assertFalse(sim.output().contains("Exception"), sim.output());
        }
    }
}
