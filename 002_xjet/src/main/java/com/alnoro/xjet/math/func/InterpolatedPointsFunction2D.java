package com.alnoro.xjet.math.func;

import com.alnoro.xjet.math.Interpolator2D;
import com.alnoro.xjet.util.Pair;

import java.util.Map;
import java.util.TreeMap;

/**
 * Interpolated function over points on a plane.
 * 
 * Interpolation is done using a 2D interpolator.
 * 
 * @param <T> A value, that can go on a grid
 */
public class InterpolatedPointsFunction2D <T> implements Function2D<T>{
	
	protected Grid2D<T> grid;
	private Interpolator2D<T> interpolator;
	
	private float domainMinX ;
	private float domainMaxX;
	
	private float domainMinY ;
	private float domainMaxY  ;
	
	private T rangeMin = null;
	private T rangeMax = null;
	
	
	public InterpolatedPointsFunction2D(Interpolator2D<T> interpolator){
		this(new TreeMap<Pair<Float>, T>(), interpolator);
	}
	
	public InterpolatedPointsFunction2D(Grid2D<T> points, Interpolator2D<T> interpolator){
		this.grid = points;	
		this.interpolator = interpolator;
	}
	
	public InterpolatedPointsFunction2D(Map<Pair<Float>,T> points, Interpolator2D<T> interpolator){
		this.grid = new Grid2D<>(points);	
		this.interpolator = interpolator;
	}
	
	public T interpolate(float x, float y){

		// The grid supplies the four surrounding values and the relative position, and the
		// interpolator alone decides how they combine. Positions outside the grid use edge values.
		Grid2D<T>.GridPoint p = grid.getPoint(x, y);
		
		return this.interpolator.interpolate(
			p.v11,
			p.v12,
			p.v21,
			p.v22,
			p.xpos,
			p.ypos
			);
	}
	
	/**
	 * Replace all points by rebuilding the grid from the given map.
	 * 
	 * @param pts
	 */
	public void setPoints(Map<Pair<Float>, T> pts){
		// Builds a new grid rather than changing the old one, so a Grid2D passed to the
		// constructor is left as it was.
		grid = new Grid2D<>(pts);
	}
	

	@Override
	public T get(float x, float y) {
		return interpolate(x,y);
	}

}
