/*
 * Vector geometry helpers on vecmath points.
 */
package com.alnoro.xjet.util;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class GeomUtils {
    
    /** Distance from a point to the line segment between segmentStart and segmentEnd. */
    public static double lineSegmentDistance(Point3d segmentStart, Point3d segmentEnd, Point3d point) {
        Vector3d v = new Vector3d(segmentEnd);
        v.sub(segmentStart);
        
        Vector3d w = new Vector3d(point);
        w.sub(segmentStart);
        
        // The point projects before the start, so the start is the nearest point; a zero-length
        // segment also returns here, which avoids dividing by zero below.
        if (w.dot(v) <= 0) return w.length();
        
        Vector3d u = new Vector3d(point);
        u.sub(segmentEnd);
        
        // The point projects past the end, so the end is nearest.
        if (u.dot(v) >= 0) return u.length();
        
        // |v×w|/|v| is the perpendicular distance: for segment (0,0,0)-(2,0,0) and point (1,1,0),
        // v×w = (0,0,2), giving 2/2 = 1.
        u.cross(v, w);
        return u.length() / v.length(); 
    }

}
