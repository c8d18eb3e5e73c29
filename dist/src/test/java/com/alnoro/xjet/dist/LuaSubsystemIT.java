/*
 * Builds a fresh run folder with the luatest fixture installed as the Aircraft/LuaTest add-on,
 * then starts the simulator process with GlobalPlugin and that aircraft. The test drives the
 * add-on through a command and dataref reads, appends to main.lua to make it reload, and finally
 * checks the whole captured output for one result line per module. SimulatorRun supplies the
 * folder copy, the process, sending and output capture. Each send follows an await, so the add-on
 * is already running when it is driven.
 */
package com.alnoro.xjet.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnoro.xjet.AddonPlugin;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** GlobalPlugin runs the user aircraft's Lua add-on (test resources: luatest), whose main.lua uses every module. */
class LuaSubsystemIT {

    @Test
    void mainLuaUsesEveryModule() throws Exception {
        // Removing the global add-ons keeps their log lines out of the output that the assertions
        // search.
        Path home = SimulatorRun.copyRunFolder();
        SimulatorRun.removeGlobalAddons(home);
        Path addon = home.resolve("Aircraft/LuaTest");
        // Paths.get on a resource URI works only while the fixture is a plain directory; a
        // resource inside a jar has no default file system and would throw here.
        Path fixture = Paths.get(LuaSubsystemIT.class.getResource("/luatest").toURI());
        try (Stream<Path> files = Files.walk(fixture)) {
            // Files.walk lists the root first and parents before children, so copying the root
            // creates Aircraft/LuaTest and each directory exists before its files are copied into
            // it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, addon.resolve(fixture.relativize(p).toString()));
            }
        }
        // 002 and 004 as the add-on's lib/ holds them.
        for (Class<?> c : List.of(AddonPlugin.class, LuaSubsystem.class)) {
            // The code source location is the jar or folder that each class was loaded from, so
            // the add-on carries the same build of these modules as the test.
            Path jar = Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.copy(jar, Files.createDirectories(addon.resolve("lib")).resolve(jar.getFileName()));
        }
        // The jxplm.flightPlan option below points the simulator at this file; its MUN entry
        // reappears in the expected nav line.
        Files.writeString(home.resolve("plan.fms"), "1 EDDM 1487 48.35 11.78\n3 MUN 1500 48.18 11.81\n");

        try (SimulatorRun sim = new SimulatorRun(home, List.of("-Djxplm.flightPlan=plan.fms", "-cp",
                "Resources/plugins/xjet/lib/common/*", "com.alnoro.jxplm.sim.Simulator", home.toString(),
                "com.alnoro.xjet.GlobalPlugin", "Aircraft/LuaTest/LuaTest.acf"))) {
            sim.await("luatest main done", 60);
            sim.await("luatest 60 frames", 60);
            sim.send("cmd luatest/press");
            // This is the add-on's answer to the luatest/press command sent just above.
            sim.await("(luatest camera,5,6,-3,2,1,1024)", 30);
            sim.send("get luatest/label");
            sim.send("get luatest/values");
            // The two gets are answered in order: "flipped 2" is awaited for the label, then the
            // array for the values.
            sim.await("flipped 2", 30);
            sim.await("[1.5, 7.0]", 30);
            // Editing a script of the add-on reloads it (xjet.plugin.setDevelMode watches the .lua files).
            Files.writeString(addon.resolve("src/main.lua"), "xjet.logInfo('luatest reloaded')\n", StandardOpenOption.APPEND);
            sim.await("luatest reloaded", 60);
            // The exit code is taken before output() is read, so the output holds the whole run.
            assertEquals(0, sim.quit());
            String out = sim.output();
            // Each entry is one module's report. The last entry checks that an error logged from
            // Lua comes out at ERROR level under LuaTest/LuaLogger.
            for (String line : List.of("(luatest env,true)", "(luatest data,7,2,90,sim/flightmodel/position/psi)",
                    "(luatest comp,2,20,2,1)", "(luatest scenery,10,0,1,3)", "(luatest nav,2,MUN,VOR,MUN,2016,1,7)",
                    "(luatest menu,true,true)", "(luatest plugin,true,true,true,LuaTest.acf)",
                    "(luatest system,LINUX,2.0 KiB,[1,2],{a->1},y,lib,out,res,src,4)", "(luatest file,true,true)",
                    "(luatest math,3,3,1 d 1 h 1 m,5400,0.1,0.20000005,0.3949995,1,-1)", "(luatest vect,10,6)",
                    "(luatest string,abc,a+b)", "(luatest collections,3,1,3)", "(luatest physics,false,true,0,2)",
                    "luatest echo luatest/press", "ERROR [LuaTest/LuaLogger] luatest error line")) {
                assertTrue(out.contains(line), line + " not in:\n" + out);
            }
            // No LuaError anywhere means that no script step raised, including the reloaded
            // main.lua.
            assertFalse(out.contains("LuaError"), out);
        }
    }
}
