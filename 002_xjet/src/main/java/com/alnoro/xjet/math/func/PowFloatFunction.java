package com.alnoro.xjet.math.func;

/**
 * Pow curve, for example used in gradual pitch or roll controls.
 * 
 */
public class PowFloatFunction implements Function<Float> {
	private final float range;
	private final float exp;
	
	/**
	 * 
	 * @param range Determines the vertical scaling of the function.
	 * @param exp Higher exponent gives more dampening in the center positions. 1 gives a linear function.
	 */
	public PowFloatFunction(float range, float exp) {
		this.range = range;
		this.exp = exp;
	}

	@Override
	public Float getY(float x) {
		// normalize
		x = Math.max(Math.min(x, range), -range) / range;
		// Math.pow gets a non-negative base so fractional exponents stay defined; signum restores
		// the sign. E.g. exp 2 and x -0.5 give -0.25.
		return Math.signum(x) * (float) Math.pow(Math.abs(x), exp);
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
		return -1f;
	}

	@Override
	public Float getRangeMax() {
		return 1f;
	}

	@Override
	public Function<Float> invert() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Inverse function not supported.");
	}
}
