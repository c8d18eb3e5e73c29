/*
 * Returns the absolute value of its input, so -3 gives 3, and reports the whole float line as both
 * domain and range; asking for an inverse throws.
 */
package com.alnoro.xjet.math.func;

public class AbsFloatFunction implements Function<Float>{

	@Override
	public float getDomainMin() { return - Float.MAX_VALUE; }
	@Override
	public float getDomainMax() { return Float.MAX_VALUE; }
	@Override
	public Float getRangeMin() { return - Float.MAX_VALUE; }
	@Override
	public Float getRangeMax() {   return Float.MAX_VALUE; }

	@Override
	public Float getY(float x) {
		return Math.abs(x);
	}

	@Override
	public Function<Float> invert() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Inverse function not supported.");
	}


}
