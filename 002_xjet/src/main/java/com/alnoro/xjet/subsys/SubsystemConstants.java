/*
 * Event name strings for the subsystem start and stop events.
 */
package com.alnoro.xjet.subsys;

public class SubsystemConstants {
    
    public static final String EVENT_START = "start";
    public static final String EVENT_STOP = "stop";

}
