/*
 * Declares a value lookup at two float coordinates.
 */
package com.alnoro.xjet.math.func;

public interface Function2D<T> {

	public T get(float x, float y);

}
