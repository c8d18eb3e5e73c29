/*
 * Runs DatarefManager inside the simulator host. A plugin class, loaded before any manager exists,
 * records every dataref name sent to it with MSG_ADD_DATAREF. The tests create typed and direct
 * properties and read them back through the simulator's lookup. They also load the simulator's
 * dataref listing and write a number into a string dataref. The announced names sit in a static
 * list, so anything announced in any test of this JVM is collected there.
 */
package com.alnoro.xjet.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.sim.Host;
import com.alnoro.xjet.GlobalPlugin;
import com.alnoro.xjet.StandIn;
import com.alnoro.xjet.data.DatarefProperty.PropertyType;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatarefManagerTest {

    /** A dataref browser plugin in the simulator, as DataRefTool signs itself. */
    public static class DataRefTool extends JXPLMPlugin {
        /**
         * Static so the test can read what the plugin received, since the host creates the plugin
         * instance itself.
         */
        static final List<String> ANNOUNCED = new ArrayList<>();

        public String getName() { return "DataRefTool"; }
        public String getSignature() { return "com.leecbaker.datareftool"; }
        public String getDescription() { return ""; }
        public boolean start() { return true; }
        public void stop() { }
        public void setEnabled(boolean enabled) { }

        /**
         * Keeps only dataref announcements, whose param holds the dataref's name as a String.
         */
        public void receiveMessage(int from, long message, Object param) {
            if (message == DatarefManager.MSG_ADD_DATAREF) {
                ANNOUNCED.add((String) param);
            }
        }
    }

    /** Before the manager is made: it looks for the browser once. */
    @BeforeAll
    static void loadBrowser() throws Exception {
        // Registers the class as a plugin in the host under a file name in the working folder, so
        // receiveMessage gets the messages the manager sends.
        Host.load(DataRefTool.class.getName(), new File("drt.xpl"));
    }

    @Test
    void ownDatarefsAreTypedAndAnnouncedToTheBrowser() throws Exception {
        DatarefManager manager = DatarefManager.getInstance(new File("."));
        manager.registerDatarefs(true);
        DatarefProperty level = manager.createProperty("test/level", PropertyType.INT, 7, true);
        DatarefProperty table = manager.createProperty("test/table", PropertyType.FLOAT_ARRAY, new float[] {1, 2, 3}, true);
        // The frame runs the manager's flight loop, which announces level and table. The name
        // property is created only after it.
        StandIn.frame();
        manager.createDirectProperty("test/name", PropertyType.STRING, "abc", true);

        // Writing 2.9 into an INT dataref truncates it to 2. Both the simulator's find and the
        // manager's own lookup read that 2.
        level.setFloat(2.9f);
        assertEquals(2, JXPLMDataRef.find("test/level").getIntValue());
        assertEquals("2", manager.findProperty("test/level", PropertyType.INT).getString());
        assertArrayEquals(new float[] {1, 2, 3}, table.getFloatArray());
        assertEquals("abc", manager.findProperty("test/name", PropertyType.STRING).getString());
        // The first frame announces the datarefs made so far; later ones announce themselves.
        assertEquals(List.of("test/level", "test/name", "test/table"), DataRefTool.ANNOUNCED.stream().sorted().toList());
    }

    @Test
    void simulatorListingLoadsPastAnUnknownType() throws Exception {
        // GlobalPlugin's start sets the simulator's folder; here it is the stand-in's.
        Field home = GlobalPlugin.class.getDeclaredField("xplaneHome");
        home.setAccessible(true);
        home.set(null, Host.xplaneHome());
        DatarefManager manager = DatarefManager.getInstance(new File("."));
        manager.initXPlaneDatarefs(); // sim/test/flag is a "byte"
        // The listing must still be loaded after the entry of an unknown type; a known dataref
        // from it has to be among the manager's refs.
        assertTrue(manager.getRefs().stream().anyMatch(p -> p.getName().equals("sim/aircraft/view/acf_tailnum")));
    }

    @Test
    void numberInAZeroPaddedStringIsRead() throws Exception {
        // Wraps the simulator's tail-number dataref, a string, in a string property.
        DatarefProperty tailnum = new StringDatarefProperty(JXPLMDataRef.find("sim/aircraft/view/acf_tailnum"));
        // setInt stores the number as text, and getInt must parse it back to 42 even when the
        // stored text is padded with zeros, as the test's name says.
        tailnum.setInt(42);
        assertEquals(42, tailnum.getInt());
    }
}
