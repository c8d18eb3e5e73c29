package com.alnoro.xjet.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.sim.Host;
import com.alnoro.xjet.StandIn;
import com.alnoro.xjet.data.DatarefProperty.PropertyType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatarefManagerTest {

    /** A dataref browser plugin in the simulator, as DataRefTool signs itself. */
    public static class DataRefTool extends JXPLMPlugin {
        static final List<String> ANNOUNCED = new ArrayList<>();

        public String getName() { return "DataRefTool"; }
        public String getSignature() { return "com.leecbaker.datareftool"; }
        public String getDescription() { return ""; }
        public boolean start() { return true; }
        public void stop() { }
        public void setEnabled(boolean enabled) { }

        public void receiveMessage(int from, long message, Object param) {
            if (message == DatarefManager.MSG_ADD_DATAREF) {
                ANNOUNCED.add((String) param);
            }
        }
    }

    @Test
    void ownDatarefsAreTypedAndAnnouncedToTheBrowser() throws Exception {
        Host.load(DataRefTool.class.getName(), new File("drt.xpl"));
        DatarefManager manager = DatarefManager.getInstance(new File("."));
        manager.registerDatarefs(true);
        DatarefProperty level = manager.createProperty("test/level", PropertyType.INT, 7, true);
        DatarefProperty table = manager.createProperty("test/table", PropertyType.FLOAT_ARRAY, new float[] {1, 2, 3}, true);
        StandIn.frame();
        manager.createDirectProperty("test/name", PropertyType.STRING, "abc", true);

        level.setFloat(2.9f);
        assertEquals(2, JXPLMDataRef.find("test/level").getIntValue());
        assertEquals("2", manager.findProperty("test/level", PropertyType.INT).getString());
        assertArrayEquals(new float[] {1, 2, 3}, table.getFloatArray());
        assertEquals("abc", manager.findProperty("test/name", PropertyType.STRING).getString());
        // The first frame announces the datarefs made so far; later ones announce themselves.
        assertEquals(List.of("test/level", "test/name", "test/table"), DataRefTool.ANNOUNCED.stream().sorted().toList());
    }
}
