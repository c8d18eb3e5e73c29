/*
 * Keeps the simulator's total running time in a field that is refreshed on each flight loop
 * update, so callers can read it through a static getter. The single instance is created on first
 * request and registers itself as a flight loop listener; until its first update the cached time
 * reads 0.
 */
package com.alnoro.xjet.util;

import com.alnoro.jxplm.data.DataRefNotFoundException;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.xjet.processing.FlightLoopListener;
import com.alnoro.xjet.processing.FlightLoopSupport;

import org.apache.logging.log4j.Logger;

public class TimeUtil implements FlightLoopListener {

    private JXPLMDataRef totalTime = JXPLMDataRef.find("sim/time/total_running_time_sec");

    private float simTime;

    private static TimeUtil instance;
    private static final Logger LOG = XJetLogger.getLogger();

    public static TimeUtil getInstance() {
        if (instance == null) {
            try {
                instance = new TimeUtil();
            } catch (DataRefNotFoundException ex) {
                LOG.error("Could not get simulated time.");
            }
        }
        return instance;
    }

    private TimeUtil() throws DataRefNotFoundException {
        // Registers with Integer.MIN_VALUE, the lowest possible int priority value.
        FlightLoopSupport.getInstance().registerListener(this, Integer.MIN_VALUE);
    }

    public static float getSimulatedTime() {
        return getInstance().simTime;
    }

    @Override
    public boolean update(float timeSinceLastFlightLoop, float elapsedSinceFirstFlightLoop, int counter) {
        // Stores the dataref reading on each update, so getSimulatedTime returns the value from
        // the latest update rather than a live read.
        simTime = totalTime.getFloatValue();
        return true;
    }
}
