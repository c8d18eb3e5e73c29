package com.alnoro.xjet.processing;

/**
 * Registered with FlightLoopSupport under a priority. Lower priority keys are updated first.
 */
public interface FlightLoopListener {

	/**
	 * Periodically invoked by native code
	 * @param elapsedSinceLast Elapsed since last call.
	 * @param elapsedTotal Elapsed total time.
	 * @param callCount Call count.
	 * @return false means remove listener. True will keep listener registered.
	 */
	boolean update(float elapsedSinceLast, float elapsedTotal, int callCount);
}
