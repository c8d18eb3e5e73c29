package com.alnoro.xjet.math.func;

import com.alnoro.xjet.util.XJetLogger;

import org.apache.logging.log4j.Logger;

/**
 * This class models acceleration towards an input value.
 * 
 * Used for smoothing of noisy inputs etc , sort of like having inertia.
 *
 */
public class AccelFloatFunction extends TemporalFunction<Float>{
	
	/**
	 * Starts at 0, so the first outputs move away from 0 toward the input.
	 */
	protected float lastValue = 0;
	private float lastTime = 0;
	
	private final float maxSpeed;
	private final float accel;
	private final float dampRange;
	private final float dampLinearity;
	private final float range;
	
	protected float speed = 0;
	private static final Logger LOG = XJetLogger.getLogger();
	
	private boolean debug = false;
	
	public AccelFloatFunction (float accel, float maxSpeed, float range, float dampRange, float dampLinearity){
		this.accel = accel;
		this.maxSpeed = maxSpeed;
		this.range = range;
		this.dampRange = dampRange;	
		this.dampLinearity = dampLinearity;
	}
	
	public void setDebug(boolean debug){
		this.debug = debug;
	}
	
	/**
	 * Slow down acceleration at end points.
	 * @param input
	 * @return
	 */
	protected float damp(float input){
		
		// Distance as a fraction of range, capped at 1, divided by dampRange and raised to
		// dampLinearity. Example: range 10, distance 2.5, dampRange 0.5 and linearity 2 give (0.25
		// / 0.5)^2 = 0.25.
		return (float) Math.pow( Math.min( input / range, 1f) / dampRange, dampLinearity);
	
	}
	
	/**
	 * The elapsed time is capped at 0.1 so a long gap between calls cannot make one large jump.
	 * The first call measures from time 0.
	 */
	@Override
	public Float getY(float input, float time){

		float delta = Math.min(time - this.lastTime , .1f);
		this.lastTime = time;
		return advance(input, delta);
		
	}
	
	/**
	 * Main method for advancing the acceleration. 
	 * Moves the acceleration model to toward input within time delta.
	 * @param input
	 * @param delta
	 * @return
	 */
	public float advance(float input, float delta){
		
		/**
		 * Need to step through simulation.
		 * 
		 */
		float step = 1 / 40f;
		// Larger deltas are split into 1/40 steps by recursion, so 0.1 runs as four steps of
		// 0.025. Recursion depth grows with delta.
		if (delta > step){
			advance(input, step);
			return advance(input, delta - step);
		}else{
			
			float speed;
			float accel = this.accel;
			speed = this.speed;
			
			if (input > lastValue){
				
				// Damping applies only when stopped or already moving toward the input. Braking
				// against the current motion uses the full accel.
				if (this.speed >= 0){
					accel = this.accel * damp(input - lastValue);
				}
				
				speed = this.speed + (delta) * accel * range;
				
			}else if(input < lastValue){
				
				if (this.speed  <= 0){
					accel = this.accel * damp(lastValue - input);
				}
				
				speed = this.speed - (delta) * accel * range;
				
			}
			
			// A sign change resets speed to 0, so reversing direction always passes through a
			// stopped step.
			if ((this.speed != 0) && (Math.signum(speed) != Math.signum(this.speed))){
				speed = 0;
			}
			
			if (Math.abs(speed) > maxSpeed * range){
				speed = maxSpeed * range * (speed > 0 ? 1 : -1);
			}
			
			/*
			 * Don't take the new speed, the average of new and old speed 
			 * (as if we were accelerating linearly to new speed).
			 */
			lastValue += (this.speed + speed) * delta / 2 ;
			
			if (debug){
				LOG.info(String.format("Elapsed: %f, Accel: %f, damped: %f, speed: %f, input: %f, value: %f", delta, this.accel, accel, this.speed, input, lastValue));
			}
			// Assigned after logging, so the log shows the speed from before this step.
			this.speed = speed;
			
		}
		
		return lastValue;
		
	}

	@Override
	public float getDomainMin() {
		return -Float.MAX_VALUE;
	}

	@Override
	public float getDomainMax() {
		return  Float.MAX_VALUE;
	}

	@Override
	public Float getRangeMin() {
		return -Float.MAX_VALUE;
	}

	@Override
	public Float getRangeMax() {
		return Float.MAX_VALUE;
	}

	@Override
	public Function<Float> invert() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Inverse function not supported.");
	}

	
	
	
}
