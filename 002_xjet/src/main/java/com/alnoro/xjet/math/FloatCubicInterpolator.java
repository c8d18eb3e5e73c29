/*
 * Blends Floats with a cubic through start and end, with before and after shaping the curve; min
 * and max treat null as absent.
 */
package com.alnoro.xjet.math;

public class FloatCubicInterpolator implements Interpolator<Float> {

	@Override
	public Float interpolate(Float start, Float end, Float before, Float after, float fraction) {
		// At fraction 0 this is start, and at 1 it simplifies to end.
		return start + 0.5F * fraction * ((end - before) + fraction * ((2F * before - 5F * start + 4F * end - after) + fraction * (3F * (start - end) + after - before)));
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
