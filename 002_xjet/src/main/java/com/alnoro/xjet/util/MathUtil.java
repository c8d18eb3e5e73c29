/*
 * Clamps v into [min, max]; if min exceeds max, max is returned.
 */
package com.alnoro.xjet.util;

public class MathUtil {
    
    public static double clamp(double v, double min, double max) {
        return Math.min(Math.max(v, min), max);
    }

}
