/*
 * Blends rotation vectors in degrees linearly along each axis's shorter way, and compares vectors
 * by length in min and max; every fraction returns a new vector.
 */
package com.alnoro.xjet.math;

import javax.vecmath.Vector3f;

/**
 * linear interpolation of rotation vectors: if the difference is >180 degree on
 * an axis, then wrap it by 360 degree the other way
 */
public class RotationVectorInterpolator implements Interpolator<Vector3f> {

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

		if (result.x < -180) {
			result.x += 360f;
		}
		if (result.y < -180) {
			result.y += 360f;
		}
		if (result.z < -180) {
			result.z += 360f;
		}
		// Start 350 and end 10 differ by -340, which is wrapped to 20; fraction 0.5 then gives
		// 360, and this is not wrapped back into range.
		result.scale(fraction);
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
