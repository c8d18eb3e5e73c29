/*
 * Maps x to a value by blending sorted sample points held in a TreeMap through an Interpolator,
 * which also supplies the min and max used for the cached range. addEntry widens the domain and
 * range bounds point by point, while setPoints resets them through clearPoints and rebuilds them
 * from the new map.
 */
package com.alnoro.xjet.math.func;

import com.alnoro.xjet.math.Interpolator;

import java.util.Map;
import java.util.TreeMap;

public class InterpolatedPointsFunction <T> implements Function<T>{
	
	protected TreeMap<Float,T> points;
	protected Interpolator<T> interpolator;
	
	private float domainMin ;
	private T rangeMin = null;
	
	private float domainMax;
	private T rangeMax = null;
	
	private boolean extrapolate = false;
	
	public InterpolatedPointsFunction(Interpolator<T> interpolator){
		this(new TreeMap<Float, T>(), interpolator);
	}
	
	public InterpolatedPointsFunction(TreeMap<Float, T> points, Interpolator<T> interpolator){
		// setPoints clears the currently held map before adopting the given one, so this empty
		// placeholder is what gets cleared and the caller's map keeps its entries.
		this.points = new TreeMap<Float, T>();	
		this.interpolator = interpolator;
		setPoints(points);
	}
	
	public void setExtrapolate(boolean e){
		this.extrapolate = e;
	}
	
	public T interpolate(float x){
		
		Map.Entry<Float, T> f1 = points.floorEntry(x);
		Map.Entry<Float, T> f2 = points.ceilingEntry(x);
		
		// x lies below the first key: with extrapolation the two lowest points form the pair,
		// otherwise the first value is returned unchanged.
		if (f1 == null){
			
			if (extrapolate){
				f1 = f2;
				f2 = points.higherEntry(f1.getKey());
			}else{
				return f2.getValue();
			}
		}
		if (f2 == null){
			if (extrapolate){
				f2 = f1;
				f1 = points.lowerEntry(f2.getKey());
			}else{
				return f1.getValue();
			}
		}
		
		
		// An exact hit on a key returns the stored value without calling the interpolator.
		if (x == f1.getKey()){
			return f1.getValue();
		}else if ( x == f2.getKey()){
			return f2.getValue();
		}else{

			// mu is x's fraction of the way from f1 to f2; keys 2 and 6 with x 3 give 0.25, and
			// under extrapolation mu falls outside 0 to 1.
			float mu = (x - f1.getKey()) / (f2.getKey() - f1.getKey());

			T p1 = f1.getValue();
			T p2 =  f2.getValue();

			// Neighbours beyond the pair are passed as well, repeating the end point where none
			// exists, so the interpolator always receives four values.
			Map.Entry<Float, T> f0 = points.lowerEntry (f1.getKey());
			T p0 = f0 != null ? f0.getValue() : p1;

			Map.Entry<Float, T> f3 = points.higherEntry (f2.getKey());
			T p3 = f3 != null ? f3.getValue()  : p2;

			return this.interpolator.interpolate(p1, p2, p0, p3, mu);
		}
	}
	
	/**
	 * Set  as all points in a treemap and reset the (cached) domain and range that depends on the points.
	 * 
	 * @param pts
	 */
	public void setPoints(TreeMap<Float, T> pts){
		// The previously held map is emptied, and the bounds go back to sentinels that the first
		// point replaces.
		clearPoints();
		this.points = pts;
		
		for (Map.Entry<Float,T> p : points.entrySet()){
			domainMin = Math.min(p.getKey(), domainMin);
			domainMax = Math.max(p.getKey(), domainMax);
			
			// rangeMin and rangeMax are null for the first point, and that null is passed straight
			// to the interpolator.
			rangeMin = this.interpolator.min(p.getValue(), rangeMin);
			rangeMax = this.interpolator.max(p.getValue(), rangeMax);
		}
	}
	
	public void addEntry(float x, T y){
		points.put(x,y);
		
		domainMin = Math.min(x, domainMin);
		domainMax = Math.max(x, domainMax);
		
		rangeMin = this.interpolator.min(y, rangeMin);
		rangeMax = this.interpolator.max(y, rangeMax);
	}
	
	public void clearPoints(){
		
		points.clear();
		rangeMin = null;
		rangeMax = null;
		domainMin = Float.MAX_VALUE;
		domainMax = -Float.MAX_VALUE;
	}

	@Override
	public float getDomainMin() {
		return domainMin;
	}

	@Override
	public T getRangeMin() {
		return rangeMin;
	}

	@Override
	public float getDomainMax() {
		return domainMax;
	}

	@Override
	public T getRangeMax() {
		return rangeMax;
	}

	@Override
	public T getY(float x) {
		return interpolate(x);
	}

	@Override
	public Function<T> invert() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
