/*
 * Contract for blending four grid corners by column and row fractions.
 */
package com.alnoro.xjet.math;

public interface Interpolator2D<T> {

	public T interpolate(T v00, T v10, T v01, T v11, float colFraction, float rowFraction);

	T min(T min, T value);

	T max(T max, T value);
}
