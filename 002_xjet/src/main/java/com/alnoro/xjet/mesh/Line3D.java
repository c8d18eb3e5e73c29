/*
 * Draws one GL line from the inherited origin to dest. dest starts null and must be set before
 * drawing.
 */
package com.alnoro.xjet.mesh;

import org.lwjgl.opengl.GL11;

public class Line3D extends Element3D {
	public Point3D dest;

	@Override
	public void drawElement() {
		GL11.glBegin(GL11.GL_LINES);

		GL11.glVertex3f(origin.x, origin.y, origin.z);
		GL11.glVertex3f(dest.x, dest.y, dest.z);

		GL11.glEnd();
	}

}
