/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.alnoro.xjet.math;

public class Line2D {
}
