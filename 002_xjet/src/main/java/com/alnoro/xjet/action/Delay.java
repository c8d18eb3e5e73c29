/*
 * Finishes once the time passed to update reaches the delay; start resets that time, and a delay
 * of zero or less counts as finished immediately.
 */
package com.alnoro.xjet.action;

public class Delay implements Action {
	
	private float delay;		
	private float actionTime = 0f;
	
	public Delay(float delay) {
		this.delay = delay;		
	}
	
	public void start() {				
		actionTime = 0f;
	}
	
	public boolean isFinished() {		
		return actionTime>=delay;		
	}
	
	public void update(float actionTime) {
		this.actionTime = actionTime;		
	}

	@Override
	public void cancel(boolean marked) {		
	}	
		
}
