/*
 * Blends two Floats along a half cosine curve that eases in and out, and picks the smaller or
 * larger of two with null treated as absent.
 */
package com.alnoro.xjet.math;

public class FloatCosineInterpolator implements Interpolator<Float> {

	@Override
	public Float interpolate(Float start, Float end, Float before, Float after, float fraction) {
		// The weight is 0, 0.5 and 1 at fractions 0, 0.5 and 1.
		float weight = (float) (1.0 - Math.cos(fraction * Math.PI)) / 2.0F;
		return start * (1.0F - weight) + end * weight;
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
