/*
 * Runs the launcher jar as a child java process inside one shared copy of the run layout and
 * judges the remote window by polling that copy's Log.txt. copyRunLayout fills the folder once for
 * the class. Each test calls launch, which records the log's current size so that await and
 * logSinceLaunch see only lines written since that launch. kill forcibly ends the processes the
 * test started. The close test drives X11 through the Python ctypes script in CLOSE, naming the
 * window by its title.
 */
package com.alnoro.xjet.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher (005) and the remote window (006): `java -jar Resources/plugins/xjet/bin/l.jar` in a copy of the
 * run layout, hosting the example add-on. The add-on's log lines go to the copy's Log.txt.
 */
class RemoteWindowIT {

    /** Sends the window named argv[1] the window manager's close request, as its close button does. */
    private static final String CLOSE = """
            import ctypes as c, sys
            x = c.CDLL("libX11.so.6")
            x.XOpenDisplay.restype = c.c_void_p
            d = c.c_void_p(x.XOpenDisplay(None))
            W, P = c.c_ulong, c.POINTER
            x.XDefaultRootWindow.restype = x.XInternAtom.restype = W
            x.XInternAtom.argtypes = [c.c_void_p, c.c_char_p, c.c_int]
            x.XQueryTree.argtypes = [c.c_void_p, W, P(W), P(W), P(P(W)), P(c.c_uint)]
            x.XFetchName.argtypes = [c.c_void_p, W, P(c.c_char_p)]
            x.XSendEvent.argtypes = [c.c_void_p, W, c.c_int, c.c_long, c.c_void_p]
            r, ch, n = W(), P(W)(), c.c_uint()
            x.XQueryTree(d, x.XDefaultRootWindow(d), c.byref(r), c.byref(r), c.byref(ch), c.byref(n))
            for i in range(n.value):
                name = c.c_char_p()
                if x.XFetchName(d, ch[i], c.byref(name)) and name.value == sys.argv[1].encode():
                    ev = (c.c_long * 24)(33, 0, 1, 0, ch[i], x.XInternAtom(d, b"WM_PROTOCOLS", 0), 32,
                                         x.XInternAtom(d, b"WM_DELETE_WINDOW", 0))
                    x.XSendEvent(d, ch[i], 0, 0, ev)
            x.XFlush(d)
            """;

    /**
     * Static, so all tests share one folder and see each other's files, such as the extra
     * properties file and the appended main.lua.
     */
    @TempDir
    static Path dir;
    /**
     * The log may not exist until the first launch writes it, so every reader checks for it first.
     */
    static Path log;
    /**
     * JUnit creates a new instance for each test, so this list holds only the current test's
     * processes.
     */
    private final List<Process> processes = new ArrayList<>();
    /**
     * The size of Log.txt at the last launch, used as the start of that launch's part of the log.
     */
    private long from;

    @BeforeAll
    static void copyRunLayout() throws IOException {
        Path src = Path.of(System.getProperty("xplane.dir"));
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = dir.resolve(src.relativize(f).toString());
                // The walk's first entry is the source root itself, whose target is the folder
                // that already exists, so existing targets are skipped rather than copied.
                if (!Files.exists(to)) {
                    Files.copy(f, to);
                }
            }
        }
        log = dir.resolve("Log.txt");
    }

    @AfterEach
    void kill() {
        processes.forEach(Process::destroyForcibly);
    }

    /** Starts the launcher in the run folder; output goes to out.txt there. */
    private Process launch(String... javaOptions) throws IOException {
        // The offset is taken before the process starts, so lines from earlier tests in the shared
        // log are excluded.
        from = Files.exists(log) ? Files.size(log) : 0;
        List<String> cmd = new ArrayList<>(List.of("java"));
        cmd.addAll(List.of(javaOptions));
        cmd.addAll(List.of("-jar", "Resources/plugins/xjet/bin/l.jar"));
        // stderr is merged into stdout and both go to out.txt, which each launch truncates; the
        // missing-properties test reads its message there.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
        processes.add(p);
        return p;
    }

    /** The log written since the last launch. */
    private String logSinceLaunch() throws IOException {
        // With no log yet the result is empty, so await keeps polling instead of failing on a
        // missing file.
        return Files.exists(log) ? Files.readString(log).substring((int) from) : "";
    }

    /** Waits until the log since the launch holds text the given number of times. */
    private void await(String text, int times) throws Exception {
        // Polls every 200 ms. Once 60 s have passed, the assertion fails with the log seen so far.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
            String s = logSinceLaunch();
            // With limit -1 trailing empty pieces are kept, so the count is occurrences plus one;
            // for example, two occurrences give 3 pieces, which passes times = 2. Pattern.quote
            // makes the dots literal.
            if (s.split(java.util.regex.Pattern.quote(text), -1).length > times) {
                return;
            }
            assertTrue(System.currentTimeMillis() < end, "no " + text + " in the log:\n" + s);
        }
    }

    @Test
    void startCommandOpensTheWindowWithTheExampleAddonDrawn() throws Exception {
        launch();
        await("Example window opened.", 1);
        await("Example: 100 frames run on a 1024x768 screen.", 1);
        assertFalse(logSinceLaunch().contains("Exception during draw window call."));
    }

    @Test
    void launcherGeometryGivesTheWindowSize() throws Exception {
        Path props = dir.resolve("launcher-800x600.properties");
        // The launcher reads the main class, the add-on name and the window geometry from the file
        // passed in xjet.launcher.properties.
        Files.writeString(props, "mainClass=com.alnoro.xjet.remote.XJetRemoteWindow\naddon.name=example\n"
                + "xjet.remote.window.geometry=800x600\n");
        launch("-Dxjet.launcher.properties=" + props);
        await("Example: 100 frames run on a 800x600 screen.", 1);
    }

    @Test
    void editingTheScriptReloadsTheAddon() throws Exception {
        launch();
        await("Example: 100 frames run on a 1024x768 screen.", 1);
        // The appended Lua comment stays in the shared folder, which is harmless to later tests.
        Files.writeString(dir.resolve("Resources/plugins/xjet/global/example/src/main.lua"), "-- edited\n",
                StandardOpenOption.APPEND);
        // The counts of 2 work because the log since this launch also holds the first opening and
        // the first 100 frames.
        await("Plugin stopped.", 1);
        await("Example window opened.", 2);
        await("Example: 100 frames run on a 1024x768 screen.", 2);
    }

    @Test
    void closingTheWindowStopsTheAddon() throws Exception {
        Process p = launch();
        await("Example window opened.", 1);
        // The window title is passed as the script's argv[1]; waitFor makes sure the event is sent
        // before the launcher's exit is timed.
        new ProcessBuilder("python3", "-c", CLOSE, "XJet Remote Window").inheritIO().start().waitFor();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS), "the launcher did not exit");
        assertEquals(0, p.exitValue());
        await("Plugin stopped.", 1);
    }

    @Test
    void missingLauncherPropertiesExitWithTheirMessage() throws Exception {
        // The process must exit 1 within 30 s, and its message lands in out.txt through the merged
        // output.
        Process p = launch("-Dxjet.launcher.properties=missing.properties");
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(Files.readString(dir.resolve("out.txt")).contains("Launcher properties file not found"));
    }
}
