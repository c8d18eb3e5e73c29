/*
 * Blends four Float corners in two linear passes through one FloatLinearInterpolator, and picks
 * the smaller or larger of two Floats with null treated as absent.
 */
package com.alnoro.xjet.math;

public class BilinearFloatInterpolator implements Interpolator2D<Float> {

	FloatLinearInterpolator linearInterpolator = new FloatLinearInterpolator();

	@Override
	public Float interpolate(Float v00, Float v10, Float v01, Float v11, float colFraction, float rowFraction) {
		// first interpolate up
		Float v1 = linearInterpolator.interpolate(v00, v10, v00, v10, rowFraction);
		// Corners 0, 10, 20, 30 with both fractions 0.5 give 5 and 25 here, then 15 overall.
		Float v0 = linearInterpolator.interpolate(v01, v11, v01, v11, rowFraction);
		// then interpolate left
		return linearInterpolator.interpolate(v1, v0, v1, v0, colFraction);
	}

	@Override
	public Float min(Float d0, Float d1) {
		if (d0 == null) {
			return d1;
		}
		if (d1 == null) {
			return d0;
		}
		return Math.min(d0, d1);
	}

	@Override
	public Float max(Float d0, Float d1) {
		if (d0 == null) {
			return d1;
		}
		if (d1 == null) {
			return d0;
		}
		return Math.max(d0, d1);
	}

}
