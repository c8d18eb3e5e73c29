/*
 * Publishes an xjet.nav table that gives Lua the FMS entries from JXPLMNavigation and identifiers
 * for navigation-data cycles. FMS lookups return plain Lua tables built field by field, and
 * refToLua converts the optional navaid reference. The cycle functions use the nested
 * NavigraphCycle, which counts 28-day cycles forward from the fixed FIRST cycle.
 * getLatestNavigraphRelease walks forward to the current cycle, getNavigraphReleaseDate walks to a
 * named one, and getXPlaneNavigraphRelease reads the cycle written in the simulator's
 * earth_nav.dat.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.jxplm.navigation.JXPLMFmsEntryInfo;
import com.alnoro.jxplm.navigation.JXPLMNavRef;
import com.alnoro.jxplm.navigation.JXPLMNavigation;
import com.alnoro.xjet.GlobalPlugin;
import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.LuaUtils;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

public class LuaNavigation implements LuaModule {

    /**
     * Immutable value for one data cycle: its year, its number within that year and its start time
     * in milliseconds.
     */
    private static class NavigraphCycle {

        /**
         * Midnight of the given day in the default time zone; month is 1-based here and is shifted
         * because Calendar.MONTH counts from 0.
         */
        private static long dateToMillis(int year, int month, int day) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTimeInMillis();
        }

        private final int year;
        private final int cycle;
        private final long time;

        private NavigraphCycle(int year, int cycle, long time) {
            this.year = year;
            this.cycle = cycle;
            this.time = time;
        }

        /**
         * Starting point of every walk in this class; each later cycle is reached from it by
         * repeated next calls.
         */
        public static NavigraphCycle FIRST = new NavigraphCycle(2016, 1, dateToMillis(2016, 1, 7));

        public int getYear() {
            return year;
        }

        public int getCycle() {
            return cycle;
        }

        public long getTime() {
            return time;
        }

        // Cycles are 28 days apart; numbering restarts with each new year.
        public NavigraphCycle next() {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            cal.add(Calendar.DAY_OF_YEAR, 28);
            // The year of the new start date decides the result: if it is unchanged the cycle
            // number grows by one, otherwise the result is cycle 1 of the following year.
            if (cal.get(Calendar.YEAR) == year) {
                return new NavigraphCycle(year, cycle + 1, cal.getTimeInMillis());
            } else {
                return new NavigraphCycle(year + 1, 1, cal.getTimeInMillis());
            }
        }

        @Override
        public String toString() {
            // Two-digit year followed by a zero-padded two-digit cycle, so cycle 7 of a year
            // ending in 24 gives 2407; substring(2) expects a four-digit year.
            String y = String.valueOf(year).substring(2);
            String c = String.format("%02d", cycle);
            return y + c;
        }

        /**
         * Steps forward from FIRST until toString matches ref and gives up with an IOException
         * after 1000 steps, which is about 76 years of 28-day cycles. Refs before FIRST or in
         * another format therefore always fail.
         */
        public static NavigraphCycle fromString(String ref) throws IOException {
            NavigraphCycle c = NavigraphCycle.FIRST;
            int i = 0;
            while (!ref.equals(c.toString())) {
                c = c.next();
                i++;
                if (i > 1000) {
                    throw new IOException("Could not parse navigraph cycle");
                }
            }
            return c;
        }
    }

    @Override
    public void init(LuaSubsystem luaSubsys) {
        LuaValue navTable = LuaValue.tableOf();
        // Singleton captured by the FMS functions below.
        final JXPLMNavigation nav = JXPLMNavigation.getInstance();
        navTable.set("countFMSEntries", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(nav.countFMSEntries());
            }
        });

        navTable.set("getFMSEntryInfo", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue index) {
                // The Lua index is converted with toint and passed straight through; type becomes
                // its string name and ref may be nil.
                JXPLMFmsEntryInfo info = nav.getFMSEntryInfo(index.toint());
                LuaValue tbl = LuaValue.tableOf();
                tbl.set("alt", info.altitude);
                tbl.set("id", info.id);
                tbl.set("lat", info.lat);
                tbl.set("lon", info.lon);
                tbl.set("type", info.type.toString());
                tbl.set("ref", refToLua(info.ref));
                return tbl;
            }
        });

        navTable.set("getDisplayedFMSEntry", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(nav.getDisplayedFMSEntry());
            }
        });

        navTable.set("getDestinationFMSEntry", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(nav.getDestinationFMSEntry());
            }
        });

        // The table is attached to xjet here; functions added after this still appear, because the
        // global holds the same table reference.
        luaSubsys.getLuaGlobals().get("xjet").set("nav", navTable);

        navTable.set("getXPlaneNavigraphRelease", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                // Custom Data/earth_nav.dat takes precedence, Resources/default data/earth_nav.dat
                // is the fallback, and nil is returned if neither exists.
                File xPlaneHome = GlobalPlugin.getXPlaneHome();
                File customData = new File(xPlaneHome, "Custom Data");
                File file = new File(customData, "earth_nav.dat");
                if(!file.exists()) {
                    File resources = new File(xPlaneHome, "Resources");
                    File defaultData = new File(resources, "default data");
                    file = new File(defaultData, "earth_nav.dat");
                    if(!file.exists()) {
                        return LuaValue.NIL;
                    }
                }

                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    // The first line is skipped; the cycle is read from the second line.
                    br.readLine();
                    String second = br.readLine();
                    br.close();
                    // Takes four characters starting six past the start of the word cycle, which
                    // skips the word and one separator; the result has the same four-character
                    // form as NavigraphCycle.toString.
                    int i = second.indexOf("cycle");
                    String cycle = second.substring(i + 6);
                    return LuaValue.valueOf(cycle.substring(0, 4));
                } catch (IOException e) {
                    // A read failure returns nil, the same as a missing file.
                    return LuaValue.NIL;
                }
            }
        });

        navTable.set("getLatestNavigraphRelease", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                long now = System.currentTimeMillis();
                NavigraphCycle c = NavigraphCycle.FIRST;
                // Advances only while the following cycle has also started, so it stops at the
                // last cycle whose start has passed; on the day before a new cycle begins, the
                // previous cycle is returned.
                while (c.next().getTime() < now) {
                    c = c.next();
                }
                return LuaValue.valueOf(c.toString());
            }
        });

        navTable.set("getNavigraphReleaseDate", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue cycleRef) {
                // Expects the four-character form produced by NavigraphCycle.toString.
                String ref = cycleRef.tojstring();
                try {
                    NavigraphCycle c = NavigraphCycle.fromString(ref);
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(c.getTime());
                    // Returns the year, the 1-based month and the day of the cycle's start, in
                    // that order, through LuaUtils.intArrayToLua.
                    return LuaUtils.intArrayToLua(new int[]{
                            cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH) + 1,
                            cal.get(Calendar.DAY_OF_MONTH)
                    });
                } catch (Exception e) {
                    // Any failure gives nil, including a ref that fromString does not find within
                    // its step limit.
                    return LuaValue.NIL;
                }
            }
        });
    }

    /**
     * A null reference maps to nil, so getFMSEntryInfo can store the result directly; otherwise
     * each navaid field is copied under a short key, with navType as its string name.
     */
    private LuaValue refToLua(JXPLMNavRef ref) {
        if (ref == null) {
            return LuaValue.NIL;
        }
        LuaValue tbl = LuaValue.tableOf();
        tbl.set("freq", ref.frequency);
        tbl.set("hdg", ref.heading);
        tbl.set("height", ref.height);
        tbl.set("id", ref.id);
        tbl.set("lat", ref.latitude);
        tbl.set("lon", ref.longitude);
        tbl.set("name", ref.name);
        tbl.set("reg", ref.reg);
        tbl.set("type", ref.navType.toString());
        return tbl;
    }

    @Override
    public void done() {
    }

}
