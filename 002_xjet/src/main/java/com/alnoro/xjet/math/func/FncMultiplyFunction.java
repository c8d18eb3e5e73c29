/*
 * Multiplies the outputs of several functions at the same x, and at construction caches the domain
 * as the intersection of their domains and the range as the interval product.
 */
package com.alnoro.xjet.math.func;

public class FncMultiplyFunction implements Function<Float> {

	@Override
	public Float getY(float x) {
		// Starting from 1 makes an empty array return 1; every function receives the original x,
		// not the running product.
		float p = 1;
		for (Function<Float> f : functions){
			p *= f.getY(x);
		}
		return p;
	}	
	
	private float domainMin;
	private float domainMax;
	private float rangeMin;
	private float rangeMax;
	
	private Function<Float> [] functions;
	
	/**
	 * 
	 * TODO: Implement invert. 
	 * 
	 * @param functions
	 */
	public FncMultiplyFunction(Function<Float> [] functions){
		
		// The array reference is stored, so replacing its elements later changes getY while the
		// cached bounds stay as computed here.
		this.functions = functions;
		domainMin = -Float.MAX_VALUE;
		domainMax = Float.MAX_VALUE;
		rangeMin = 1;
		rangeMax = 1;
		
		// Domain is the intersection of the domains; range is the product of the ranges as
		// intervals, for example [-1,2] and [0,3] give [-3,6]. An empty array gives [1,1].
		for (Function<Float> f : functions){
			domainMin = Math.max(domainMin, f.getDomainMin());
			domainMax = Math.min(domainMax, f.getDomainMax());
			// All four corner products are needed because negative bounds can swap which corner is
			// smallest or largest.
			float a = rangeMin * f.getRangeMin(), b = rangeMin * f.getRangeMax();
			float c = rangeMax * f.getRangeMin(), d = rangeMax * f.getRangeMax();
			rangeMin = Math.min(Math.min(a, b), Math.min(c, d));
			rangeMax = Math.max(Math.max(a, b), Math.max(c, d));
		}
	}
	
	@Override
	public float getDomainMin() { return domainMin; }
	@Override
	public float getDomainMax() {  return domainMax;	}
	@Override
	public Float getRangeMin() {return rangeMin; }
	@Override
	public Float getRangeMax() {return rangeMax; }
	
	
	
	
	@Override
	public Function<Float> invert()  throws UnsupportedOperationException{
		throw new UnsupportedOperationException("Inverse function not supported.");
	}
}
