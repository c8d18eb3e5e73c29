/*
 * Two checks of the shipped layout. One starts the simulator process with GlobalPlugin and no
 * add-ons, sends it a command, a menu path and a dataref read, and scans the output for failures.
 * The other opens the host window in this JVM, loads LWJGLPlugin, and reads the first drawn frame
 * back from inside a draw callback to sample three pixels.
 */
package com.alnoro.xjet.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.jxplm.display.JXPLMDrawCallback;
import com.alnoro.jxplm.sim.Host;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** The simulator stand-in runs GlobalPlugin from the run layout; LWJGLPlugin runs as it does, read back in this process. */
class SimulatorIT {

    @Test
    void globalPluginStartsAndStopsWithNoAddons() throws Exception {
        Path home = SimulatorRun.copyRunFolder();
        SimulatorRun.removeGlobalAddons(home);
        try (SimulatorRun sim = SimulatorRun.simulator(home)) {
            sim.await("XJet plugin enabled.", 60);
            // An unknown command or menu path would show up as the CommandRefNotFoundException or
            // "No menu item" checked below.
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
    void lwjglPluginDrawsARedLine() throws Exception {
        // As the simulator stand-in runs it, in this process, so that the frame can be read back.
        Host.open(200, 200, "LWJGLPlugin");
        try {
            JXPLMPlugin plugin = Host.load("com.alnoro.xjet.LWJGLPlugin", new File("lin.xpl"));
            assertTrue(plugin.start());
            plugin.setEnabled(true);
            ByteBuffer pixels = BufferUtils.createByteBuffer(200 * 200 * 4);
            // The callback is not kept in a variable.
            new JXPLMDrawCallback(50, false) {
                @Override
                public int callback(int phase, boolean isBefore) {
                    // Reads the whole 200x200 RGBA frame, 4 bytes a pixel, 160000 in all.
                    // Host.quit then ends Host.run after this first frame.
                    GL11.glReadPixels(0, 0, 200, 200, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
                    Host.quit();
                    return 1;
                }
            };
            Host.run();
            // The line from (0,0) to (100,100) is red; beside it and past its end, the sky.
            assertEquals(List.of(255, 0, 0), rgb(pixels, 50, 50));
            assertNotEquals(List.of(255, 0, 0), rgb(pixels, 60, 40));
            assertNotEquals(List.of(255, 0, 0), rgb(pixels, 150, 150));
        } finally {
            // Closing in finally removes the window even when an assertion fails.
            Host.close();
        }
    }

    private static List<Integer> rgb(ByteBuffer pixels, int x, int y) {
        // Row-major offset, counted from the bottom-left as glReadPixels stores it. For example,
        // (50, 50) gives (50*200+50)*4 = 40200, and & 255 turns each signed byte into 0 to 255.
        int p = (y * 200 + x) * 4;
        return List.of(pixels.get(p) & 255, pixels.get(p + 1) & 255, pixels.get(p + 2) & 255);
    }
}
