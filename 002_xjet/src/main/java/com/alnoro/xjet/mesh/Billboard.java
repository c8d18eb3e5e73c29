/*
 * Plain data holder for one billboard: texture id, size, position, RGBA color and the (u1,v1) to
 * (u2,v2) texture rectangle.
 */
package com.alnoro.xjet.mesh;

public class Billboard {
	public int texId;
	public float width;
	public float height;
	/** position **/
	public float x;
	public float y;
	public float z;
	/** color **/
	public float r;
	public float g;
	public float b;
	public float alpha;
	/** texture coordinates **/
	public float u1;
	public float v1;
	public float u2;
	public float v2;
}
