/*
 * Contract for blending values of one type and choosing extremes.
 */
package com.alnoro.xjet.math;

public interface Interpolator<T> {

	public T interpolate(T start, T end, T before, T after, float fraction);

	T min(T min, T value);

	T max(T max, T value);
}
