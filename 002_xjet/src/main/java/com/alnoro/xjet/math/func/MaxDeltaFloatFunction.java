/*
 * Limits how fast a value can change over time. Each getY moves the output toward x by at most
 * maxDiffPerSecInc per second upward and maxDiffPerSecDec per second downward, using the lastValue
 * and lastTime kept from the previous call.
 */
package com.alnoro.xjet.math.func;

/**
 * Limits the maximum change rate of a value.
 * 
 */
public class MaxDeltaFloatFunction extends TemporalFunction<Float> {
	boolean reset = true;
	protected float lastValue = 0;
	protected float lastTime = 0;
	protected float maxDiffPerSecInc;
	protected float maxDiffPerSecDec;

	public MaxDeltaFloatFunction(float maxDiffPerSec) {
		this.maxDiffPerSecInc = maxDiffPerSec;
		this.maxDiffPerSecDec = maxDiffPerSec;
	}

	/**
	 * 
	 * @param maxDiffPerSecInc
	 *            In units per second.
	 * @param maxDiffPerSecDec
	 *            In units per second.
	 */
	public MaxDeltaFloatFunction(float maxDiffPerSecInc, float maxDiffPerSecDec) {
		this.maxDiffPerSecInc = maxDiffPerSecInc;
		this.maxDiffPerSecDec = maxDiffPerSecDec;
	}

	@Override
	public Float getY(float x, float time) {
		// On the first call after construction or reset(), lastValue is set to x, so the output
		// equals the input.
		if (reset) {
			lastValue = x;
			reset = false;
		}
		// Example: lastValue 0, both rates 2, 0.5 s elapsed, so y stays within [-1, 1]; an input
		// of 5 gives 1.
		float minValue = lastValue - maxDiffPerSecDec * (time - lastTime);
		float y = Math.max(Math.min(x, lastValue + maxDiffPerSecInc
				* (time - lastTime)), minValue);
		lastValue = y;
		lastTime = time;
		return y;
	}

	@Override
	public float getDomainMin() {
		return -Float.MAX_VALUE;
	}

	@Override
	public float getDomainMax() {
		return Float.MAX_VALUE;
	}

	@Override
	public Float getRangeMin() {
		return -Float.MAX_VALUE;
	}

	@Override
	public Float getRangeMax() {
		return Float.MAX_VALUE;
	}

	@Override
	public Function<Float> invert() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Inverse function not supported.");
	}

	/**
	 * Only sets a flag; the next getY call does the jump to x.
	 */
	public void reset() {
		this.reset = true;
	}
}
