/*
 * Blends four-component vectors linearly, and compares them by length in min and max with null
 * treated as absent.
 */
package com.alnoro.xjet.math;

import javax.vecmath.Vector4f;

/**
 * this class is an Interpolator for vector4
 */
public class Vector4Interpolator implements Interpolator<Vector4f> {

	@Override
	public Vector4f interpolate(Vector4f start, Vector4f end, Vector4f before, Vector4f after, float fraction) {
		// At fraction 0 the start instance itself comes back, so changing the result also changes
		// start; any other fraction builds a new vector.
		if (fraction == 0) {
			return start;
		}
		Vector4f result = new Vector4f(end);
		result.sub(start);
		result.scale(fraction);
		result.add(start);
		return result;
	}

	@Override
	public Vector4f min(Vector4f d0, Vector4f d1) {
		if (d0 == null) {
			return d1;
		}
		if (d1 == null) {
			return d0;
		}
		return d0.length() < d1.length() ? d0 : d1;
	}

	@Override
	public Vector4f max(Vector4f d0, Vector4f d1) {
		if (d0 == null) {
			return d1;
		}
		if (d1 == null) {
			return d0;
		}
		return d0.length() > d1.length() ? d0 : d1;
	}

}
