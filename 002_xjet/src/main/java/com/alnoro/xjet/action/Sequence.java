/*
 * Runs steps one after another, giving each step a clock that starts at zero when that step
 * begins.
 */
package com.alnoro.xjet.action;

public class Sequence implements Action {
	
	boolean finished=false;
	
	private int active=-1;
	private Action[] steps;
	private float actionOffset=0f;
	
	public Sequence(Action[] steps) {
		this.steps = steps;
	}
	
	public void start() {
		active = 0;
		// An empty step array is finished as soon as it starts.
		finished = steps.length==0;
		if (!finished)
			steps[0].start();
		this.actionOffset = 0f;
	}
	
	public boolean isFinished() {		
		return finished;
	}
	
	public void update(float actionTime) {
		if (finished) return;
				
		// The switch is detected on the update after a step finishes: with Delay(1) then Delay(2),
		// update(1.0) ends the first, and update(1.2) starts the second with offset 1.2 and passes
		// it 0.
		if (steps[active].isFinished()) {
			active++;
			this.actionOffset = actionTime;
			if (active == steps.length) {				
				finished = true;
				return;
			}
			steps[active].start();			
		}
		
		steps[active].update(actionTime - this.actionOffset);		
	}
	
	@Override
	public void cancel(boolean marked) {		
	}	
	
	public Action getActiveAction() {
		// Returns null before start() and once the last step has finished.
		if (active>-1 && active<steps.length)
			return steps[active];
		else
			return null;
	}
		
}
