/*
 * Estimates the rate of change of x over time from consecutive calls, keeping the previous sample
 * in lx and ltime.
 */
package com.alnoro.xjet.math.func;

public class DtFloatFunction extends TemporalFunction<Float>{

	float lx;
	float ltime;

	@Override
	public Float getY(float x, float time) {
		
		// Both differences are old minus new, so the signs cancel: x 2 at time 1, then x 5 at time
		// 4, gives -3 / -3 = 1.
		float dt = ltime - time;
		float dx = lx - x;
		
		// A repeated time gives 0 instead of dividing by zero.
		float p = dt == 0 ? 0 : dx / dt;
		
		// The sample is stored after the quotient so the next call differences against it; the
		// first call compares against x 0 at time 0.
		ltime = time;
		lx= x;
		
		return p;
		
	}

	@Override
	public float getDomainMin() { return -Float.MAX_VALUE; }
	@Override
	public float getDomainMax() {     return Float.MAX_VALUE; }
	@Override
	public Float getRangeMin() {  return -Float.MAX_VALUE; }
	@Override
	public Float getRangeMax() {   return Float.MAX_VALUE; }
	
	
	@Override
	public Function<Float> invert() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Inverse function not supported.");
	}

}
