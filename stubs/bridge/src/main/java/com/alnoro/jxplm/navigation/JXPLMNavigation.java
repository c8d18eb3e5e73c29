// Stand-in for the simulator bridge's JXPLMNavigation: the FMS holds the flight plan of the file the
// setting jxplm.flightPlan names, in the simulator's plain .fms layout: one entry a line,
// "<type code> <id> <altitude ft> <lat> <lon>" with codes 1 airport, 2 NDB, 3 VOR, 11 fix, 28 lat/lon;
// other lines are skipped. Without the setting the FMS is empty.
package com.alnoro.jxplm.navigation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class JXPLMNavigation {
    private static JXPLMNavigation instance;
    private final List<JXPLMFmsEntryInfo> entries = new ArrayList<>();

    private JXPLMNavigation() {
        String file = System.getProperty("jxplm.flightPlan");
        if (file == null) {
            return;
        }
        try {
            for (String line : Files.readAllLines(Paths.get(file))) {
                String[] v = line.trim().split("\\s+");
                if (v.length >= 5 && v[0].matches("\\d+")) {
                    entries.add(entry(Integer.parseInt(v[0]), v[1], Float.parseFloat(v[2]), Float.parseFloat(v[3]), Float.parseFloat(v[4])));
                }
            }
        } catch (IOException | NumberFormatException e) {
            throw new IllegalStateException("Cannot read flight plan " + file, e);
        }
    }

    private static JXPLMFmsEntryInfo entry(int code, String id, float alt, float lat, float lon) {
        JXPLMFmsEntryInfo e = new JXPLMFmsEntryInfo();
        e.type = code == 1 ? JXPLMNavRef.NavType.Airport : code == 2 ? JXPLMNavRef.NavType.NDB
                : code == 3 ? JXPLMNavRef.NavType.VOR : code == 11 ? JXPLMNavRef.NavType.Fix
                : code == 28 ? JXPLMNavRef.NavType.LatLon : JXPLMNavRef.NavType.Unknown;
        e.id = id;
        e.altitude = Math.round(alt);
        e.lat = lat;
        e.lon = lon;
        if (e.type != JXPLMNavRef.NavType.LatLon) {
            e.ref = new JXPLMNavRef();
            e.ref.navType = e.type;
            e.ref.id = id;
            e.ref.name = id;
            e.ref.reg = "";
            e.ref.latitude = lat;
            e.ref.longitude = lon;
            e.ref.height = alt * 0.3048f;
        }
        return e;
    }

    public static synchronized JXPLMNavigation getInstance() {
        if (instance == null) {
            instance = new JXPLMNavigation();
        }
        return instance;
    }

    public int countFMSEntries() {
        return entries.size();
    }

    /** The first entry is shown. */
    public int getDisplayedFMSEntry() {
        return 0;
    }

    /** The aircraft flies from the first entry to the second. */
    public int getDestinationFMSEntry() {
        return entries.size() > 1 ? 1 : 0;
    }

    public JXPLMFmsEntryInfo getFMSEntryInfo(int index) {
        return entries.get(index);
    }
}
