/*
 * Base class for drawable elements. The initializer block starts each one at the origin, with zero
 * rotation and opaque black. Subclasses draw in drawElement.
 */
package com.alnoro.xjet.mesh;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public abstract class Element3D {
	public Point3D origin;
	/** heading [0], pitch [1], roll [2] **/
	public Vector3f hpr;

	private static int selectionSequence = 0;
	public int selectionName = -1;
	public boolean clickable = false;
	
	public Vector4f color;
	
	{
		color = new Vector4f(0, 0, 0, 1);
		origin = new Point3D(0, 0, 0);
		hpr = new Vector3f(0, 0, 0);
	}

	public abstract void drawElement();
	
	/**
	 * The counter is static and shared, so names run 1, 2, 3 in call order. selectionName stays -1
	 * until this is called.
	 */
	protected void genSelectionName() {
		selectionSequence++;
		selectionName = selectionSequence;
	}
}
