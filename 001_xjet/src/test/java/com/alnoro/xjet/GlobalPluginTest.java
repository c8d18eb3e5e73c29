/*
 * Tests GlobalPlugin end to end. Most tests run the Simulator main in a child JVM through
 * simulate(), type console commands into it and check the order of lines in its Log.txt with
 * assertOrder. The layout gives each recording add-on its own copy of RecordingPlugin's class in
 * its lib/. simulate() also removes the test classes from the child's class path, so those add-ons
 * can only be loaded from their own folders. Two tests instead load plugins in this JVM and check
 * RecordingPlugin.EVENTS or the plugin's fields.
 */
package com.alnoro.xjet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.jxplm.sim.Host;
import com.alnoro.jxplm.util.JXPLMCommandRef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GlobalPlugin in the simulator stand-in's main, on a small X-Plane folder: aircraft A (lib/*.jar),
 * scenery S (src/ root, lib/classes), global add-ons debug (DebugPlugin) and g2 (res/* root,
 * lib/*.jar), and global/manager. The simulator's log is read back from Log.txt.
 */
class GlobalPluginTest {

    /**
     * Written into each recording add-on's xjet.properties. CLASS_FILE turns it into the path of
     * the class inside a jar or a classes folder, com/alnoro/xjet/RecordingPlugin.class.
     */
    private static final String REC = RecordingPlugin.class.getName();
    private static final String CLASS_FILE = REC.replace('.', '/') + ".class";

    @TempDir
    File home;
    File xjet;

    @BeforeEach
    void layout() throws IOException {
        xjet = new File(home, "Resources/plugins/xjet");
        // Written empty. Only its location under Resources/plugins/xjet is passed on, to
        // Host.load.
        write(new File(xjet, "64/lin.xpl"), "");
        // Copies log4j2.xml from the test class path. readAllBytes would fail with a
        // NullPointerException if that resource were absent.
        try (InputStream in = GlobalPluginTest.class.getResourceAsStream("/log4j2.xml")) {
            write(new File(xjet, "log4j2.xml"), new String(in.readAllBytes()));
        }
        write(new File(xjet, "global/debug/xjet.properties"), "com.alnoro.xjet.plugin.class=" + DebugPlugin.class.getName());
        addon(new File(xjet, "global/g2"), "res/conf/", true);
        addon(new File(xjet, "global/manager"), "", false);
        // With integration on and automatic checking off, the manager is expected to start only
        // through the menu or a product needing activation. The first test asserts it does not
        // start on its own.
        write(new File(xjet, "global/manager/settings.properties"), "enableXPlaneIntegration=true\nenableAutomaticChecking=false");
        // Aircraft A is started in every simulate() run, because its .acf is the aircraft handed
        // to the simulator.
        addon(product(new File(home, "Aircraft/A"), "Aircraft", ""), "", true);
        // Scenery S keeps xjet.properties under src/, but addon puts the class in lib/classes at
        // the folder root, because the path does not start with plugins.
        addon(product(new File(home, "Custom Scenery/S"), "Scenery", ""), "src/", false);
    }

    @Test
    void startLoadsAircraftSceneryAndGlobalAddonsIntoTheSimulatorLog() throws Exception {
        String log = simulate();
        // For each recording add-on, start must come before enabled true. Each search starts past
        // the previous match.
        for (String addon : new String[]{"A", "S", "g2"}) {
            assertOrder(log, "rec " + addon + " start", "rec " + addon + " enabled true");
        }
        // The debug add-on logs no rec lines, so its load is checked through GlobalPlugin's own
        // log line.
        assertTrue(log.contains("XJet INFO  [GlobalPlugin] Global plugin loaded:debug"), log);
        assertFalse(log.contains("rec manager"), log);
    }

    @Test
    void aircraftChangeStopsTheOldPluginAndLoadsTheNewOne() throws Exception {
        // B keeps xjet.properties and lib/ under plugins/xjet/ of its folder. C gets a product
        // file but no xjet.properties.
        addon(product(new File(home, "Aircraft/B"), "Aircraft", ""), "plugins/xjet/", false);
        product(new File(home, "Aircraft/C"), "Aircraft", "");
        String log = simulate("aircraft " + acf("B"), "aircraft " + acf("C"));
        // After the starting aircraft A, each change disables and stops the current plugin before
        // the next one starts. C only logs that it is not XJet based.
        assertOrder(log, "rec A start", "rec A enabled false", "rec A stop", "rec B start", "rec B enabled true",
                "rec B enabled false", "rec B stop", "C.acf not XJet based, ignoring.");
    }

    @Test
    void anotherPlaneUnloadedLeavesTheUserAircraftPluginRunning() throws Exception {
        // EVENTS is static and may hold events from earlier tests in this JVM. Clearing it limits
        // the checks to this run.
        RecordingPlugin.EVENTS.clear();
        Host.aircraft = acf("A");
        JXPLMPlugin plugin = Host.load(GlobalPlugin.class.getName(), new File(xjet, "64/lin.xpl"));
        try {
            assertTrue(plugin.start());
            // Sends message 106 with parameter 1 directly to the plugin. A must have started and
            // must not have stopped.
            plugin.receiveMessage(0, 106, 1);
            assertTrue(RecordingPlugin.EVENTS.contains("A start"), RecordingPlugin.EVENTS.toString());
            assertFalse(RecordingPlugin.EVENTS.contains("A stop"), RecordingPlugin.EVENTS.toString());
        } finally {
            // Runs even after a failed assertion, so the in-process plugin and the static
            // Host.aircraft do not leak into later tests.
            plugin.stop();
            Host.aircraft = null;
        }
    }

    @Test
    void reloadStopsAndLoadsTheAircraftPluginAgain() throws Exception {
        // RecordingPlugin registered this command for A. Its phase 0 calls requestReload, after
        // which A is expected to be disabled, stopped, started and enabled again.
        String log = simulate("cmd test/reload/A");
        assertOrder(log, "rec A start", "rec A enabled false", "rec A stop", "rec A start", "rec A enabled true");
    }

    @Test
    void productManagerMenuLoadsTheManagerOnce() throws Exception {
        String log = simulate("menu Plugins/Alnoro/Product Manager", "menu Plugins/Alnoro/Product Manager");
        // Counts matches. One match in the middle of the log splits it into 2 pieces, and 2 - 1
        // gives 1.
        assertEquals(1, log.split("rec manager start").length - 1, log);
        assertOrder(log, "rec manager start", "rec manager enabled true", "rec manager enabled true", "rec manager enabled true");
    }

    @Test
    void productManagerMenuWithoutTheManagerAddonLogsTheError() throws Exception {
        // Without xjet.properties the manager folder holds no add-on. The check then expects a
        // logged error instead of an exception trace in out.txt.
        Files.delete(new File(xjet, "global/manager/xjet.properties").toPath());
        String log = simulate("menu Plugins/Alnoro/Product Manager");
        assertTrue(log.contains("Could not load addon manager."), log);
        String out = Files.readString(new File(home, "out.txt").toPath());
        assertFalse(out.contains("NullPointerException"), out);
    }

    @Test
    void aWrongClassNameOrAProductNeedingActivationIsLoggedAndStartGoesOn() throws Exception {
        // A global add-on naming a missing class must be logged with its ClassNotFoundException,
        // and loading must go on with the other add-ons.
        write(new File(xjet, "global/broken/xjet.properties"), "com.alnoro.xjet.plugin.class=com.example.Missing");
        // Scenery P sets usesDRM but has no activation. SceneryManager is expected to catch
        // ActivationRequiredException and, since the settings enable integration, open the
        // manager.
        addon(product(new File(home, "Custom Scenery/P"), "Scenery", "usesDRM=true"), "", false);
        String log = simulate();
        assertTrue(log.contains("Error loading global plugin: broken\njava.lang.ClassNotFoundException: com.example.Missing"), log);
        assertOrder(log, "Could not load scenery plugin, activation required.", "rec manager start", "XJet plugin enabled.");
        assertTrue(log.contains("rec g2 start"), log);
        assertFalse(log.contains("rec P") || log.contains("NullPointerException"), log);
    }

    @Test
    void stopRunsSceneryAircraftGlobalAddonsThenShutdownHooks() throws Exception {
        // Shutdown is checked in this order: plugins disabled, then scenery, aircraft and global
        // add-ons stopped. Only then do the hooks that each RecordingPlugin.start added run, here
        // in the order S, g2, A.
        assertOrder(simulate(), "XJet plugin disabled.", "rec S stop", "rec A stop", "rec g2 stop",
                "Running shutdown hooks.", "rec S hook", "rec g2 hook", "rec A hook", "XJet plugin stopped.");
    }

    @Test
    void debugPluginCommandsRun(@TempDir File dir) throws Exception {
        write(new File(dir, "xjet.properties"), "com.alnoro.xjet.plugin.class=" + DebugPlugin.class.getName());
        DebugPlugin plugin = (DebugPlugin) GlobalPlugin.loadPlugin(dir);
        // find looks commands up by name, so loading the plugin must already have created them.
        // once() triggers each command.
        JXPLMCommandRef.find("xjet/debug/forceGC").once();
        JXPLMCommandRef.find("xjet/debug/fillMemory").once();
        assertEquals(2, plugin.data.size()); // begin and end phase
    }

    /** Runs the simulator main with aircraft A, types the lines and quit; returns its log. */
    private String simulate(String... lines) throws Exception {
        // Folder of the compiled test classes. Filtering it out of java.class.path keeps the main
        // classes and libraries but hides RecordingPlugin from the child JVM.
        String testClasses = new File(RecordingPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String cp = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(p -> !new File(p).getAbsolutePath().equals(testClasses))
                .collect(Collectors.joining(File.pathSeparator));
        File out = new File(home, "out.txt");
        // The child gets the X-Plane folder, the plugin class and aircraft A. It runs in home, and
        // its stdout and stderr are merged into out.txt.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
                "com.alnoro.jxplm.sim.Simulator", home.getPath(), GlobalPlugin.class.getName(), acf("A"))
                .directory(home).redirectErrorStream(true).redirectOutput(out).start();
        try (Writer w = new OutputStreamWriter(p.getOutputStream())) {
            // Closing the writer ends the child's input after quit. With no lines the input is an
            // empty line, then quit.
            w.write(String.join("\n", lines) + "\nquit\n");
        }
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the simulator did not quit");
        // Log.txt can be missing if the simulator failed early. An empty log then still lets the
        // exit-code check report out.txt.
        String log = new File(home, "Log.txt").isFile() ? Files.readString(new File(home, "Log.txt").toPath()) : "";
        assertEquals(0, p.exitValue(), log + Files.readString(out.toPath()));
        return log;
    }

    /**
     * Creates an empty .acf named after its folder, for example Aircraft/B/B.acf, and returns its
     * path for an aircraft command.
     */
    private String acf(String aircraft) throws IOException {
        File acf = new File(home, "Aircraft/" + aircraft + "/" + aircraft + ".acf");
        write(acf, "");
        return acf.getPath();
    }

    /**
     * Each part is searched from just past the previous match, so the parts must appear in the
     * given order without overlapping. For the log "xAyB", A matches at 1, the search resumes at
     * 2, and B matches at 3.
     */
    private static void assertOrder(String log, String... parts) {
        int at = 0;
        for (String part : parts) {
            at = log.indexOf(part, at);
            assertTrue(at >= 0, "missing in order: " + part + "\n" + log);
            at += part.length();
        }
    }

    private static File product(File dir, String type, String more) throws IOException {
        // The signature becomes test. followed by the folder name. The given type and extra lines,
        // such as usesDRM=true, are appended, and dir is returned so addon can wrap the call.
        write(new File(dir, "xjet-product.properties"), "signature=test." + dir.getName() + "\nversion=1.0\ntype=" + type + "\n" + more);
        return dir;
    }

    /** An add-on of RecordingPlugin: xjet.properties in the folder's sub-path, the class in lib/ of the folder or its plugins/xjet/. */
    private static void addon(File dir, String propsPath, boolean jar) throws IOException {
        write(new File(dir, propsPath + "xjet.properties"), "com.alnoro.xjet.plugin.class=" + REC);
        // lib/ sits beside xjet.properties only for paths starting with plugins. For "", src/ and
        // res/conf/ it is at the folder root.
        File lib = new File(dir, propsPath.startsWith("plugins") ? propsPath + "lib" : "lib");
        byte[] bytes;
        try (InputStream in = GlobalPluginTest.class.getResourceAsStream("/" + CLASS_FILE)) {
            bytes = in.readAllBytes();
        }
        // The class goes either into rec.jar under its package path or, unpacked, under
        // lib/classes with the same path.
        File file = new File(lib, jar ? "rec.jar" : "classes/" + CLASS_FILE);
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (!jar) {
                fos.write(bytes);
                return;
            }
            // Closing the JarOutputStream finishes the jar before the try closes fos.
            JarOutputStream out = new JarOutputStream(fos);
            out.putNextEntry(new JarEntry(CLASS_FILE));
            out.write(bytes);
            out.close();
        }
    }

    private static void write(File file, String text) throws IOException {
        // Creating missing parent folders first lets callers write deep paths into an empty temp
        // folder.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
