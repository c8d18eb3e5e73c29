// Stand-in for the simulator bridge's JXPLMNavRef: a navaid. The stand-in has no navigation database;
// its navaids are the named points of the flight plan.
package com.alnoro.jxplm.navigation;

public class JXPLMNavRef {
    public enum NavType {
        Unknown, Airport, NDB, VOR, ILS, Localizer, GlideSlope, OuterMarker, MiddleMarker, InnerMarker, Fix, DME, LatLon
    }

    public NavType navType;
    public int frequency;
    public float heading, height, latitude, longitude;
    public String id, name, reg;
}
