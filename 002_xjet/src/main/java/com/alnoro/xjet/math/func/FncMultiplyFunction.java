package com.alnoro.xjet.math.func;

public class FncMultiplyFunction implements Function<Float> {

	@Override
	public Float getY(float x) {
		// Product of every function evaluated at the same x, unlike CompoundFunction, which chains
		// outputs. An empty array returns 1.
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
		
		this.functions = functions;
		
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
