/*
 * Repeats an action count times, restarting it and shifting its clock by the time at which each
 * run ended.
 */
package com.alnoro.xjet.action;

public class Loop implements Action {
	
	private Action action;
	private int count; // 0 == forever	
	private boolean finished = false;
	private float actionOffset = 0f;
	private int cycle = 0;
	
	public Loop(Action action, int count) {
		this.action = action;
		this.count = count;
	}
	
	public void start() {		
		cycle = 0;
		actionOffset = 0f;
		finished = false;
		action.start();
	}
	
	public boolean isFinished() {		
		return finished;
	}
	
	public void update(float actionTime) {
		if (finished) return;
		
		action.update(actionTime - actionOffset);
		if (action.isFinished()) {
			cycle++ ;
			// Example with count 2 around Delay(1): at time 1.0 the first cycle ends and the
			// offset becomes 1.0; at time 2.0 the inner action sees 1.0 and the loop finishes.
			if (count > 0 && cycle >= count)
				finished = true;
			else {
				action.start();
				actionOffset = actionTime;
			}
		}
	}

	@Override
	public void cancel(boolean marked) {		
	}	
		
}
