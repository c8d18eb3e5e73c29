/*
 * Returns its input unchanged, optionally clamped to [min, max], and reports those bounds as both
 * domain and range.
 */
package com.alnoro.xjet.math.func;

public class IdentityFunction implements Function<Float> {

	private float min = -Float.MAX_VALUE;
	private float max = Float.MAX_VALUE;
	private boolean clip = false;
	public IdentityFunction(){}
	public IdentityFunction(float min, float max){
		this.min = min; this.max = max;
	}
	public void setClip(boolean clip){
		this.clip = clip;
	}
	
	public void setRange(float min, float max){
		this.min = min; this.max = max;
	}
	
	@Override
	public Float getY(float x) {
		
		float p = x;
		// The bounds limit output only when clip is on; by default, with [0, 1], an input of 5
		// returns 5.
		if (clip){
			p = Math.min(this.max,x);
			p = Math.max(min, p);
		}
		
		return p;
		
	}

	@Override
	public float getDomainMin() {
		return min;
	}


	@Override
	public float getDomainMax() {
		return max;
	}

	@Override
	public Float getRangeMin() {
		return min;
	}

	@Override
	public Float getRangeMax() {
		return max;
	}

	@Override
	public Function<Float> invert() throws UnsupportedOperationException {
		// Copies bounds and the clip flag, so the inverse behaves the same as this function.
		IdentityFunction inverse = new IdentityFunction(min,max);
		inverse.clip = this.clip;
		return inverse;
	}


}
