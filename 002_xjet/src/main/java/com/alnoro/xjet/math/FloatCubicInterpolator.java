package com.alnoro.xjet.math;

public class FloatCubicInterpolator implements Interpolator<Float> {

	@Override
	public Float interpolate(Float before, Float start, Float end, Float after, float fraction) {
		// Positionally this is Catmull-Rom over (3rd, 1st, 2nd, 4th) interface arguments. Fraction
		// 0 returns the first argument and fraction 1 returns the second.
		return before + 0.5F * fraction * ((start - end) + fraction * ((2F * end - 5F * before + 4F * start - after) + fraction * (3F * (before - start) + after - end)));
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
