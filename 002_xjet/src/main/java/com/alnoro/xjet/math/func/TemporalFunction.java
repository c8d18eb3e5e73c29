package com.alnoro.xjet.math.func;

import com.alnoro.xjet.util.TimeUtil;

/**
 * Function values related to a time input as well.
 *
 * @param <T>
 */
public abstract class TemporalFunction<T> implements Function<T> {
	protected float lastTime;
	protected T lastY;
	
	/**
	 * 
	 * @param x input value
	 * @param time input time
	 */
	public abstract T getY(float x, float time);
	
	public T getY(float x) {
		float time = TimeUtil.getSimulatedTime();
		// Caches one result per simulated time, so stateful subclasses advance once per time step.
		// A first call at time 0 returns lastY while it is still null.
		if (time != lastTime) {
			lastY = getY(x, time);
		}
		lastTime = time;
		return lastY;
	}
	
	@Override
	public Function<T> invert() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Inverse function not supported.");
	}

}
