/*
 * Blends four Vector3f corners in two linear passes through one VectorInterpolator, and picks the
 * shorter or longer of two vectors by length with null treated as absent.
 */
package com.alnoro.xjet.math;

import javax.vecmath.Vector3f;

public class BilinearVectorInterpolator implements Interpolator2D<Vector3f> {

	VectorInterpolator vectorInterpolator = new VectorInterpolator();

	@Override
	public Vector3f interpolate(Vector3f v00, Vector3f v10, Vector3f v01, Vector3f v11, float colFraction, float rowFraction) {
		// first interpolate up
		Vector3f v1 = vectorInterpolator.interpolate(v00, v10, v00, v10, rowFraction);
		// Each pass builds a new vector unless its fraction is 0, when VectorInterpolator hands
		// back its first argument itself.
		Vector3f v0 = vectorInterpolator.interpolate(v01, v11, v01, v11, rowFraction);
		// then interpolate left
		return vectorInterpolator.interpolate(v1, v0, v1, v0, colFraction);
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
