package com.alnoro.xjet.math.func;

/**
 * Represents a linear function y = mult * x + add
 * 
 */
public class LinearFunction implements Function<Float> {
	private float domainMin = -Float.MAX_VALUE;
	private float domainMax = Float.MAX_VALUE;
	private float rangeMin = -Float.MAX_VALUE;
	private float rangeMax = Float.MAX_VALUE;
	private float mult = 1;
	private float add = 0;
	private boolean clip = false;
	
	public LinearFunction() {
		super();
	}
	
	/**
	 * Initialize the function so that domain [domainMin, domainMax] maps to
	 * range [rangeMin, rangeMax].
	 */
	public LinearFunction(float rangeMin, float rangeMax, float domainMin, float domainMax) {
		this.rangeMin = rangeMin;
		this.rangeMax = rangeMax;
		this.domainMin = domainMin;
		this.domainMax = domainMax;
		// Solves y = mult * x + add through (domainMin, rangeMin) and (domainMax, rangeMax);
		// domainMin and domainMax must differ. E.g. domain [2, 4] to range [0, 1] gives mult 0.5
		// and add -1, so x 3 maps to 0.5.
		add = rangeMin - domainMin * (rangeMax - rangeMin) / (domainMax - domainMin);
		mult = (rangeMax - rangeMin) / (domainMax - domainMin);
	}

	public LinearFunction(float mult, float add) {
		this.mult = mult;
		this.add = add;
	}
	
	/**
	 * Set whether the output of the function should be clip within the
	 * range mapped to the domain.
	 */
	public void setClip(boolean clip) {
		this.clip = clip;
	}
	
	public void setRange(float rangeMin, float rangeMax) {
		this.rangeMin = rangeMin;
		this.rangeMax = rangeMax;
	}

	public Float getY(float x) {
		float y = mult * x + add;
		if (clip) {
			// With the default unbounded range, clipping leaves y unchanged.
			y = Math.min(Math.max(y, rangeMin), rangeMax);
		}
		return y;
	}

	public float getDomainMin() {
		return domainMin;
	}

	public float getDomainMax() {
		return domainMax;
	}

	public Float getRangeMin() {
		return rangeMin;
	}

	public Float getRangeMax() {
		return rangeMax;
	}

	public Function<Float> invert() throws UnsupportedOperationException {
		// Solves x = (y - add) / mult, so mult must be non-zero. The domain and range bounds swap
		// roles in the inverse.
		LinearFunction fn = new LinearFunction(1 / mult, -add / mult);
		fn.domainMin = rangeMin;
		fn.domainMax = rangeMax;
		fn.rangeMin = domainMin;
		fn.rangeMax = domainMax;
		fn.clip = clip;
		return fn;
	}

}
