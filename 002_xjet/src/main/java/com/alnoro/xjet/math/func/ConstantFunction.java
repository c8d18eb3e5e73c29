/*
 * Returns one stored value for every input, 0 by default, over an unbounded domain; the range
 * collapses to that single value and inversion throws.
 */
package com.alnoro.xjet.math.func;

public class ConstantFunction implements Function<Float> {

	private float value = 0;

	public ConstantFunction(){}
	public ConstantFunction(float value){this.value = value;}
	
	@Override
	public Float getY(float x) {
		return value;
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
		return value;
	}

	@Override
	public Float getRangeMax() {
		return value;
	}


	@Override
	public Function<Float> invert() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
