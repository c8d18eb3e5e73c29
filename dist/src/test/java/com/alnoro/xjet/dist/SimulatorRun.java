package com.alnoro.xjet.dist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs a java process on a copy of the run folder (dist/target/xplane) and talks to it through its
 * standard input and output: the simulator stand-in, or the launcher.
 */
public class SimulatorRun implements AutoCloseable {

    public final Path home;
    private final Process process;
    private final PrintWriter in;
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());

    /** Copies the run folder into a new temporary folder and returns the copy. */
    public static Path copyRunFolder() throws IOException {
        Path from = Paths.get(System.getProperty("xplane.dir", "target/xplane"));
        Path to = Files.createTempDirectory("xplane").resolve("xplane");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
        }
        return to;
    }

    /** Deletes the run folder's global add-ons, leaving global/ empty. */
    public static void removeGlobalAddons(Path home) throws IOException {
        Path global = home.resolve("Resources/plugins/xjet/global");
        try (Stream<Path> files = Files.walk(global)) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(global)).forEach(p -> p.toFile().delete());
        }
    }

    /** The simulator stand-in with the given arguments after the X-Plane folder. */
    public static SimulatorRun simulator(Path home, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of("-cp", "Resources/plugins/xjet/lib/common/*",
                "com.alnoro.jxplm.sim.Simulator", home.toString()));
        Collections.addAll(cmd, args);
        return new SimulatorRun(home, cmd);
    }

    /** A java process with the given arguments, run in home. */
    public SimulatorRun(Path home, List<String> javaArgs) throws IOException {
        this.home = home;
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(javaArgs);
        process = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).start();
        in = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    System.out.println("[sim] " + line);
                    out.add(line);
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Types a line on the process's standard input. */
    public void send(String line) {
        in.println(line);
    }

    /** All the process printed so far, then the simulator's log. */
    public String output() throws IOException {
        Path log = home.resolve("Log.txt");
        synchronized (out) {
            return String.join("\n", out) + "\n" + (Files.exists(log) ? Files.readString(log) : "");
        }
    }

    /** Waits until the output or the log holds the text; fails after the timeout. */
    public void await(String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!output().contains(text)) {
            if (System.currentTimeMillis() > end || !process.isAlive() && !output().contains(text)) {
                throw new AssertionError("'" + text + "' not seen; output:\n" + output());
            }
            Thread.sleep(100);
        }
    }

    /** Types quit and waits for the process to end; returns its exit code. */
    public int quit() throws Exception {
        send("quit");
        return waitFor(60);
    }

    /** Waits for the process to end; returns its exit code. */
    public int waitFor(int seconds) throws Exception {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            throw new AssertionError("process did not end; output:\n" + output());
        }
        return process.exitValue();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
