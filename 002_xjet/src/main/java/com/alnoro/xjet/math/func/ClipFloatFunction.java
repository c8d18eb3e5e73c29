/*
 * Clamps its input into a fixed interval given at construction and reports that interval as both
 * domain and range; the inverse is another clip with the same bounds.
 */
package com.alnoro.xjet.math.func;

public class ClipFloatFunction implements Function<Float>{

	float min = -Float.MAX_VALUE;
	float max = Float.MAX_VALUE;
	
	public ClipFloatFunction(float min, float max){
		this.min = min; this.max = max;
	}
	
	@Override
	public Float getY(float x) {
		// min is applied last, so if min exceeds max every input returns min; with [0, 10], 12
		// gives 10 and -3 gives 0.
		return Math.max(Math.min(x,max),min);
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
		return new ClipFloatFunction(min,max);
	}

}
