package com.alnoro.xjet.math.func;

public class CompoundFunction implements Function<Float> {

	@Override
	public Float getY(float x) {
		// Applies the functions in array order, each output feeding the next. An empty array
		// returns x unchanged.
		float p = x;
		for (Function<Float> f : functions){
			p = f.getY(p);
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
	 * TODO: Check domains and range to make sure the functions compose ok. 
	 * TODO: Implement invert. 
	 * It should coorespond to reversing the order of the functions and inverting each of them individually.
	 * 
	 * @param functions
	 */
	public CompoundFunction(Function<Float> [] functions){
		
		// Keeps the caller's array, so later changes to it alter evaluation but not the cached
		// bounds.
		this.functions = functions;
		domainMin = -Float.MAX_VALUE;
		domainMax  =  Float.MAX_VALUE;
		rangeMin = -Float.MAX_VALUE;
		rangeMax = Float.MAX_VALUE;
		
		// Domain and range are the intersection over all functions, for example domains [0,10] and
		// [5,20] give [5,10].
		for (Function<Float>f : functions){
			domainMin = Math.max(domainMin, f.getDomainMin());
			domainMax = Math.min(domainMax, f.getDomainMax());
			rangeMin = Math.max(rangeMin, f.getRangeMin());
			rangeMax = Math.min(rangeMax, f.getRangeMax());
		}
	}
	
	@Override
	public float getDomainMin() {return domainMin;		}

	@Override
	public float getDomainMax() {return domainMax;		}

	@Override
	public Float getRangeMin() {return rangeMin;		}

	@Override
	public Float getRangeMax() {return rangeMax;		}

	@Override
	public Function<Float> invert()  throws UnsupportedOperationException{
		throw new UnsupportedOperationException("Inverse function not supported.");
	}

	
}
