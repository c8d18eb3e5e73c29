package com.alnoro.xjet.math.func;

/**
 * Main interface for a mathematical function.
 * 
 * Used to look up position information, and transform between coordinate bases.
 * 
 *
 * @param <T> Morphism of function evaluates T, T must be a value-type
 */
public interface Function<T> {	
	
	public T getY(float x);
	
	public float getDomainMin();
	public float getDomainMax();
	
	public T getRangeMin();
	public T getRangeMax();

	/**
	 * May throw UnsupportedOperationException when no inverse is available.
	 */
	public Function<T> invert() throws UnsupportedOperationException;
}
