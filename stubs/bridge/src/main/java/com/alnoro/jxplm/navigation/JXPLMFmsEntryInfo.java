// Stand-in for the simulator bridge's JXPLMFmsEntryInfo: one entry of the flight plan.
package com.alnoro.jxplm.navigation;

public class JXPLMFmsEntryInfo {
    public JXPLMNavRef.NavType type;
    public String id;
    /** The navaid of a named entry, null for a latitude/longitude entry. */
    public JXPLMNavRef ref;
    public int altitude;
    public float lat, lon;
}
