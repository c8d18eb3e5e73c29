/*
 * Blends two Floats linearly and picks the smaller or larger of two, with null treated as absent.
 */
package com.alnoro.xjet.math;

public class FloatLinearInterpolator implements Interpolator<Float> {

	@Override
	public Float interpolate(Float start, Float end, Float before, Float after, float fraction) {
		// The neighbours are ignored; 0.5 between 4 and 8 gives 6.
		return start + fraction * (end - start);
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
