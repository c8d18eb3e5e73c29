/*
 * Fans one native flight-loop callback out to Java listeners grouped by integer priority. The
 * constructor creates the callback, which on each firing calls doUpdate, logs any exception
 * instead of letting it escape, and returns -1 every time. doUpdate walks the TreeMap in ascending
 * key order, so lower priority numbers run first, and it removes listeners that returned false
 * only after the whole pass. done() clears the listeners, unregisters the callback and resets the
 * singleton; after that, getInstance throws because the constructor checks the static done flag.
 */
package com.alnoro.xjet.processing;

import com.alnoro.jxplm.processing.JXPLMFlightLoopCallback;
import com.alnoro.xjet.util.XJetLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class FlightLoopSupport {
	
	/**
	 * Keys are kept in ascending order, and each list keeps registration order; a key is dropped
	 * once its list becomes empty.
	 */
	private SortedMap<Integer, List<FlightLoopListener>> listeners = new TreeMap<Integer, List<FlightLoopListener>>();
	private JXPLMFlightLoopCallback flightLoopCallback;
	private static FlightLoopSupport inst;
	
	private static final Logger LOG = XJetLogger.getLogger();
	
	private static boolean done = false;
	
	public static FlightLoopSupport getInstance() {
		if (inst == null) {
			inst = new FlightLoopSupport();
		}
		return inst;
	}
	
	public static void setGLC(long g) {
	}
	
	private ArrayList<FlightLoopListener> toRemove = new ArrayList<FlightLoopListener>();
	
	private FlightLoopSupport() {
		if (done) {
			LOG.warn("Done() called, could not init flightloop support.");
			throw new RuntimeException("Done() called, could not init flightloop support.");
		}
		LOG.debug("Registering flightloop support callback.");
		flightLoopCallback = new JXPLMFlightLoopCallback(-1.0f) {
			@Override
			public float callback(float elapsedSinceLast, float elapsedTotal, int callCount) {
				try {
					doUpdate(elapsedSinceLast, elapsedTotal, callCount);
					
				} catch (Exception e) {
					LOG.log(Level.ERROR, "Error during flight loopback.", e);
				}
				return -1.0f;
			}
		};
	}
	
	/**
	 * Removals are collected in toRemove so no listener list changes while it is iterated.
	 * unregisterListener uses the same list, so it only takes effect at the end of an update.
	 * Copies are walked, so a listener registered during an update runs from the next one on.
	 */
	private void doUpdate(float elapsedSinceLast, float elapsedTotal, int callCount) {
		for (List<FlightLoopListener> l : new ArrayList<List<FlightLoopListener>>(listeners.values())) {
			for (FlightLoopListener listener : new ArrayList<FlightLoopListener>(l)) {
				if (!listener.update(elapsedSinceLast, elapsedTotal, callCount)) {
					toRemove.add(listener);
				}
			}
		}
		
		for (FlightLoopListener r : toRemove) {
			unregisterListenerInt(r);
		}
		toRemove.clear();
	}
	
	public void registerListener(FlightLoopListener listener, int priority) {
		// The same listener can be added twice or under several priorities, and it then runs once
		// per entry.
		if (listeners.containsKey(priority)) {
			listeners.get(priority).add(listener);
		} else {
			List<FlightLoopListener> ll = new ArrayList<FlightLoopListener>();
			ll.add(listener);
			listeners.put(priority, ll);
		}
	}
	
	public void unregisterListener(FlightLoopListener listener) {
		toRemove.add(listener);
	}
	
	private void unregisterListenerInt(FlightLoopListener listener) {
		Iterator<Map.Entry<Integer,List<FlightLoopListener>>> it = listeners.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer,List<FlightLoopListener>> n = it.next();
			List<FlightLoopListener> flls = n.getValue();

			// Only the first priority list that holds the listener loses one occurrence, so a
			// listener registered twice needs two removals.
			if (flls.contains(listener)) {
				flls.remove(listener);
				if (flls.isEmpty()) {
					// The map is changed directly rather than through the iterator, and the break
					// that follows means the iterator is never advanced again.
					listeners.remove(n.getKey());
				}
				break;
			}
		}
	}
	
	public void done() {
		listeners.clear();
		LOG.debug("Unregistering flightloop support callback.");
		flightLoopCallback.unregister();
		inst = null;
		done = true;
	}
}
