/*
 * Checks that starting GlobalPlugin with a DRM-protected user aircraft that has no activation
 * starts the add-on in global/manager. ManagerProbe is named as that add-on's plugin class and
 * records its folder in a static field, which the test compares with the manager folder.
 */
package com.alnoro.xjet;

import com.alnoro.jxplm.sim.Host;
import com.alnoro.xjet.drm.XJetDRMTest;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class GlobalPluginDRMTest {

    /** Stands for the manager add-on: records that GlobalPlugin started it. */
    public static class ManagerProbe extends DebugPlugin {
        /**
         * Static because GlobalPlugin creates the probe itself, not the test. It is null until a
         * probe starts and is never reset.
         */
        static File started;

        @Override
        public boolean start() {
            started = getPluginDirectory();
            return true;
        }
    }

    @Test
    void protectedAircraftOpensTheManager(@TempDir File xplane) throws Exception {
        File xjet = new File(xplane, "Resources/plugins/xjet");
        File manager = new File(xjet, "global/manager");
        manager.mkdirs();
        Files.writeString(new File(manager, "xjet.properties").toPath(),
                "com.alnoro.xjet.plugin.class=" + ManagerProbe.class.getName() + "\n");
        // ran just now: neither a first run nor due for an update check, so only activation opens it
        Files.writeString(new File(manager, "lastrun.txt").toPath(), System.currentTimeMillis() + "\n");
        File aircraft = new File(xplane, "Aircraft/Pub/Plane");
        // The generated pair only supplies the product's publicKey. No xjet.lic is written, so the
        // aircraft still needs activation.
        XJetDRMTest.product(aircraft, "test.protected", KeyPairGenerator.getInstance("RSA").generateKeyPair());
        // Makes this aircraft the user aircraft for Host.load. The finally block sets it back to
        // null so later tests start without one.
        Host.aircraft = new File(aircraft, "Plane.acf").getPath();
        try {
            GlobalPlugin plugin = (GlobalPlugin) Host.load(GlobalPlugin.class.getName(), new File(xjet, "64/lin.xpl"));
            assertTrue(plugin.start());
            assertEquals(manager, ManagerProbe.started);
        } finally {
            Host.aircraft = null;
        }
    }
}
