/*
 * Blends Vector3f values along a half cosine curve that eases in and out, and compares them by
 * length in min and max.
 */
package com.alnoro.xjet.math;

import javax.vecmath.Vector3f;

/**
 * this class is an Interpolator for vector3
 */
public class VectorCosineInterpolator implements Interpolator<Vector3f> {

	@Override
	public Vector3f interpolate(Vector3f start, Vector3f end, Vector3f before, Vector3f after, float fraction) {
		if (fraction == 0) {
			return start;
		}
		Vector3f result = new Vector3f(end);
		result.sub(start);
		// The weight is 0.5 at fraction 0.5 and 1 at fraction 1, so start 0 and end 4 on an axis
		// give 2 and 4.
		result.scale((float) -(Math.cos(fraction * Math.PI) / 2.0) + 0.5f);
		result.add(start);
		return result;
	}

	@Override
	public Vector3f min(Vector3f d0, Vector3f d1) {
		if (d0 == null) {
			return d1;
		}
		if (d1 == null) {
			return d0;
		}
		return d0.length() < d1.length() ? d0 : d1;
	}

	@Override
	public Vector3f max(Vector3f d0, Vector3f d1) {
		if (d0 == null) {
			return d1;
		}
		if (d1 == null) {
			return d0;
		}
		return d0.length() > d1.length() ? d0 : d1;
	}

}
