/*
 * Blends rotation vectors in degrees along a half cosine curve, first wrapping each axis
 * difference by 360 so that it goes the shorter way; min and max compare lengths.
 */
package com.alnoro.xjet.math;

import javax.vecmath.Vector3f;

public class RotationVectorCosineInterpolator implements Interpolator<Vector3f> {

	@Override
	public Vector3f interpolate(Vector3f start, Vector3f end, Vector3f before, Vector3f after, float fraction) {
		Vector3f result = new Vector3f(end);
		result.sub(start);

		if (result.x > 180) {
			result.x -= 360f;
		}
		if (result.y > 180) {
			result.y -= 360f;
		}
		if (result.z > 180) {
			result.z -= 360f;
		}
		// Going from 350 to 10 gives a difference of -340, which this wraps to 20.
		if (result.x < -180) {
			result.x += 360f;
		}
		if (result.y < -180) {
			result.y += 360f;
		}
		if (result.z < -180) {
			result.z += 360f;
		}

		// At fraction 0.5 the weight is 0.5, so 350 plus 10 gives 360, and the sum is not wrapped
		// back.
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
