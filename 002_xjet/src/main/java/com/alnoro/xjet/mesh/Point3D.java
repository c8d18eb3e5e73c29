package com.alnoro.xjet.mesh;

/**
 * A point in 3D space.
 */
public class Point3D {

	public float x, y, z;

	public Point3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
