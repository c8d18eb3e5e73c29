package com.alnoro.xjet.math.func;

/**
 * An acceleration function over a range that wraps around
 * from max back to min, taking the shorter way to the input.
 * 
 * Call each update, or at least any data that the filter downstream expects.
 * 
 *
 */
public class AccelWrappedFloatFunction extends AccelFloatFunction{
	
	protected float min = 0;
	protected float max = 1;
	/**
	 * Recomputed in the constructor from the given bounds.
	 */
	protected float wrange = max - min;

	public AccelWrappedFloatFunction(float accel, float maxSpeed, float range, float dampRange, float dampLinearity, float min, float max) {
		super(accel, maxSpeed, range, dampRange, dampLinearity);
		this.min = min;
		this.max = max;
		this.wrange = max - min;
	}
	
	/**
	 * Takes whichever is shorter, the direct route or the route across the wrap point. Ties take
	 * the direct route.
	 */
	@Override
	public Float getY(float input, float time) {
		
		/**
		 *  Assume  this range = max - min.
		 */
		if (input < this.lastValue){
			
			if (this.lastValue - input <=  (input - this.min) +  (this.max - this.lastValue)){
				/**
				 * Need to simulate acceleration from input to lastValue 
				 * by a direct route. 
				 */
				this.lastValue = super.getY(input, time);
				// Direct moves are clamped into [min, max].
				this.lastValue = Math.max(min, this.lastValue);
				this.lastValue = Math.min(max, this.lastValue);

				
			}else{
				/**
				 * Need to accelerate from input through  the maximum point
				 * ,past the range, 
				 * and then to lastValue that has to be subtracted 
				 * by the wrapping translation.
				 */
				
				this.lastValue -= this.wrange;
				// Example with min 0 and max 360: lastValue 350 and input 10 give a direct
				// distance of 340 against a wrapped 20. So lastValue is shifted to -10 and moves
				// up toward 10.
				float r = super.getY(input, time);

				// Shifts a result that ended below min back into the range.
				if (r < this.min) r += this.wrange;
				this.lastValue = r;
				
				
			}
		}else{
			
			if (input - this.lastValue <= this.lastValue - this.min + (this.max - input)){
				/**
				 * Need to accelerate from input to lastValue directly.
				 */
				
				this.lastValue = super.getY(input, time);
				this.lastValue = Math.max(min, this.lastValue);
				this.lastValue = Math.min(max, this.lastValue);
				
			}else{
				/**
				 * Need to accelerate past maximum, and then into put lastValue 
				 * which is translated by the amount of range 
				 */
				
				this.lastValue += this.wrange;
				float r = super.getY(input, time);
				
				if (r > this.max) r -= this.wrange;

				this.lastValue = r;
			}
			
		}
		
		return this.lastValue;
		
	}

	
}
