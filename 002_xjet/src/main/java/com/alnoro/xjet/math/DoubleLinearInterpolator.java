/*
 * Blends two Doubles linearly and picks the smaller or larger of two, with null treated as absent.
 */
package com.alnoro.xjet.math;

public class DoubleLinearInterpolator implements Interpolator<Double> {

	@Override
	public Double interpolate(Double start, Double end, Double before, Double after, float fraction) {
		// The neighbours are ignored; 0.25 between 2 and 6 gives 3.
		return start + fraction * (end - start);
	}

	@Override
	public Double min(Double d0, Double d1) {
		if (d0 == null) {
			return d1;
		}
		if (d1 == null) {
			return d0;
		}
		return Math.min(d0, d1);
	}

	@Override
	public Double max(Double d0, Double d1) {
		if (d0 == null) {
			return d1;
		}
		if (d1 == null) {
			return d0;
		}
		return Math.max(d0, d1);
	}

}
