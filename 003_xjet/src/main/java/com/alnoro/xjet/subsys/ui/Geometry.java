package com.alnoro.xjet.subsys.ui;

/**
 * Geometric utilities.
 */
public class Geometry {

    /**
     * X coordinate.
     */
    public final int x;
    /**
     * Y coordinate.
     */
    public final int y;
    /**
     * Width.
     */
    public final int w;
    /**
     * Height.
     */
    public final int h;

    /**
     * Creates a new instance.
     *
     * @param x
     * @param y
     * @param w
     * @param h
     */
    public Geometry(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Copy constructor.
     *
     * @param geometry
     */
    public Geometry(Geometry geometry) {
        this.x = geometry.x;
        this.y = geometry.y;
        this.w = geometry.w;
        this.h = geometry.h;
    }

    public static final Geometry EMPTY = new Geometry(0, 0, 0, 0);
    /**
     * Spans x from -1073741823 to 1073741824; intersect() checks for it by equality before any
     * arithmetic.
     */
    public static final Geometry INFINITE = new Geometry(-1073741823, -1073741823, Integer.MAX_VALUE, Integer.MAX_VALUE);

    /**
     * Creates a new instance from an XPlane rectangle.
     *
     * @param xPlaneRect [left, top, right, bottom]
     */
    public static Geometry fromXplane(int[] xPlaneRect) {

        // X-Plane gives [left, top, right, bottom]; y is taken from the bottom edge. Example: [10,
        // 50, 110, 20] gives x=10, y=20, w=100, h=30.
        int w = xPlaneRect[2] - xPlaneRect[0], h = xPlaneRect[1] - xPlaneRect[3], x = xPlaneRect[0], y = xPlaneRect[3];

        return new Geometry(x, y, w, h);

    }

    @Override
    public boolean equals(Object obj) {

        if(!(obj instanceof Geometry))
            return false;

        Geometry otherGeometry = (Geometry)obj;

        return x == otherGeometry.x &&
                y == otherGeometry.y &&
                w == otherGeometry.w &&
                h == otherGeometry.h;
    }

    /**
     * Intersect this geometry with another (optimized).
     *
     * @param geometry Geometry to intersect with.
     * @return Intersected geometry, possibly this instance.
     */
    public Geometry intersect(Geometry geometry) {

        // Equal inputs return this, so two EMPTY inputs return this before the EMPTY check.
        if(this.equals(geometry))
            return this;

        if(this.equals(Geometry.EMPTY) || geometry.equals(Geometry.EMPTY))
            return Geometry.EMPTY;

        // INFINITE acts as identity, returning the other operand itself, not a copy.
        if(this.equals(Geometry.INFINITE))
            return geometry;

        if(geometry.equals(Geometry.INFINITE))
            return this;

        int x = Math.max(this.x, geometry.x),
            y = Math.max(this.y, geometry.y),
            maxX = Math.min(this.x + this.w, geometry.x + geometry.w),
            maxY = Math.min(this.y + this.h, geometry.y + geometry.h);

        // Edges that only touch give EMPTY. Example: [0,0,10,10] with [5,5,10,10] gives [5,5,5,5];
        // with [10,0,5,5] it gives EMPTY.
        if(maxX > x && maxY > y) {
            return new Geometry(x, y, maxX - x, maxY - y);
        } else {
            return Geometry.EMPTY;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append(x);
        sb.append(",");
        sb.append(y);
        sb.append(",");
        sb.append(w);
        sb.append(",");
        sb.append(h);
        sb.append("]");
        return sb.toString();
    }
}
