/*
 * Lays out a library (testlib) and a scenery add-on in Custom Scenery of a fresh run folder, with
 * the add-on's lib holding the scenery jar and the SceneryFixture classes, then starts the
 * simulator. Commands set the world matrix, read the add-on's datarefs and pick the fixture's menu
 * item. Assertions on the captured output cover the datarefs, the library, object and texture
 * loads, the matrix probe and the orderly stop. write creates any missing parent folders, so the
 * layout can be built file by file.
 */
package com.alnoro.xjet.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnoro.xjet.scenery.ScenerySubsystem;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** GlobalPlugin starts a scenery add-on (AddonPlugin with ScenerySubsystem) found in Custom Scenery. */
class ScenerySubsystemIT {

    @Test
    void sceneryAddonPublishesDatarefsImportsLibraryAndDraws() throws Exception {
        Path home = SimulatorRun.copyRunFolder();
        // Unique names: loaded objects and their textures are copied to a temporary folder that outlives the run.
        String box = "box" + System.nanoTime();
        Path lib = home.resolve("Custom Scenery/testlib");
        // Entry "0000-1111" holds [1.5, 2]; reading xjet/drm/00001111 later is expected to give
        // [-1.5, -2.0].
        write(lib.resolve("obj-list.json"), "{\"0000-1111\": [1.5, 2]}");
        // A minimal OBJ whose TEXTURE line names the png written next, so that loading the object
        // also logs a texture load.
        write(lib.resolve("objects/" + box + ".obj"), "I\n800\nOBJ\n\nTEXTURE tex/" + box + ".png\nPOINT_COUNTS 0 0 0 0\n");
        write(lib.resolve("objects/tex/" + box + ".png"), "png");

        Path addon = home.resolve("Custom Scenery/SceneryTest");
        write(addon.resolve("xjet-product.properties"), "signature=test.scenery\nname=Scenery Test\nversion=1.0.0\ntype=Scenery\n");
        // The subsystem list adds SceneryFixture after ScenerySubsystem, and test.object carries
        // the library prefix testlib that SceneryFixture passes to DSFObjects.
        write(addon.resolve("xjet.properties"), "com.alnoro.xjet.plugin.class=com.alnoro.xjet.AddonPlugin\n"
                + "com.alnoro.xjet.subsystems=com.alnoro.xjet.scenery.ScenerySubsystem,com.alnoro.xjet.dist.SceneryFixture\n"
                + "test.object=testlib/objects/" + box + ".obj\n");
        write(addon.resolve("xjet-import.json"), "{\"testlib\": \"testlib\"}");
        // One dataref of each type. Their get replies are matched below as "3", "runway 27" and
        // "[0.5, 4.0]".
        write(addon.resolve("scenery-datarefs.json"), "[{\"name\": \"test/scenery/lights\", \"type\": \"int\", \"value\": 3},"
                + " {\"name\": \"test/scenery/label\", \"type\": \"string\", \"value\": \"runway 27\"},"
                + " {\"name\": \"test/scenery/beacon\", \"type\": \"floatArray\", \"value\": [0.5, 4]}]");
        // 002 as the add-on's lib/ holds it, and the fixture's classes; no global add-ons log the same lines.
        Path jar = Paths.get(ScenerySubsystem.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(jar, Files.createDirectories(addon.resolve("lib")).resolve(jar.getFileName()));
        SimulatorRun.removeGlobalAddons(home);
        Path classes = Paths.get(SceneryFixture.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The glob also picks up nested class files named SceneryFixture$..., which the fixture
        // needs in order to load.
        try (DirectoryStream<Path> fixture = Files.newDirectoryStream(classes.resolve("com/alnoro/xjet/dist"), "SceneryFixture*.class")) {
            for (Path c : fixture) {
                Files.copy(c, Files.createDirectories(addon.resolve("lib/classes/com/alnoro/xjet/dist")).resolve(c.getFileName()));
            }
        }

        try (SimulatorRun sim = SimulatorRun.simulator(home)) {
            sim.await("SceneryTest started.", 60);
            // An identity world matrix gives SceneryFixture's modelview comparison a known value.
            sim.send("set sim/graphics/view/world_matrix 1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1");
            sim.send("get test/scenery/lights");
            sim.send("get test/scenery/label");
            sim.send("get test/scenery/beacon");
            sim.send("get xjet/drm/00001111");
            sim.send("menu Plugins/Alnoro/Scenery Test/Ping");
            // SceneryFixture logs this at its 120th draw.
            sim.await("Scenery drawn 120 frames.", 30);
            sim.await("Menu item picked: Ping", 10);
            assertEquals(0, sim.quit());
            String out = sim.output();
            // The newlines around a value make it match only a whole output line, so "3" cannot
            // match inside another number.
            assertTrue(out.contains("\n3\n") && out.contains("\nrunway 27\n") && out.contains("[-1.5, -2.0]")
                    && out.contains("\n[0.5, 4.0]\n"), out);
            assertTrue(out.contains("Library testlib loaded.") && out.contains("Object loaded:objects/" + box + ".obj"), out);
            assertTrue(out.contains("Texture loaded: objects/tex/" + box + ".png"), out);
            assertFalse(out.contains("Modelview matrix moved"), out);
            // Both stop lines show that quit shut the subsystem and the plugin down.
            assertTrue(out.contains("Scenery subsystem stopped.") && out.contains("Plugin stopped."), out);
        }
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
