/*
 * Float-valued interpolated function whose inverse swaps each point's key and value and reuses the
 * same interpolator.
 */
package com.alnoro.xjet.math.func;

import com.alnoro.xjet.math.Interpolator;

import java.util.Map;
import java.util.TreeMap;

public class InterpolatedPointsFunctionFloat extends InterpolatedPointsFunction<Float>{

	public InterpolatedPointsFunctionFloat(Interpolator<Float> interpolator) {
		super(interpolator);
	}

	public InterpolatedPointsFunctionFloat(TreeMap<Float, Float> points, Interpolator<Float> interpolator) {
		super(points, interpolator);
	}

	@Override
	public Function<Float> invert(){
			
		// Construct a copy of points with the Yx -> X[Yx]
		TreeMap<Float,Float> newPoints = new TreeMap<Float, Float>();
		
		for(Map.Entry<Float, Float> p: points.entrySet()){
			
			// Equal values collapse to one key, and the later x in ascending order wins: (1,5) and
			// (2,5) leave 5 mapped to 2.
			newPoints.put(p.getValue(), p.getKey());
			
		}
		
		return new InterpolatedPointsFunctionFloat(newPoints, interpolator);
		
	}
	
	
}
