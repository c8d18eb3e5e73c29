/*
 * Repeats an action as long as the predicate holds, testing it at start and again after each
 * completed run.
 */
package com.alnoro.xjet.action;

import java.util.function.Predicate;

public class While implements Action {
	
	private Action action;	
	private boolean finished = false;
	private float actionOffset = 0f;
	private Predicate<Void> predicate;
	
	public While(Predicate<Void> predicate, Action action) {
		this.predicate = predicate;
		this.action = action;
	}
	
	public void start() {
		finished = false;
		start(0f);
	}

	private void start(float actionTime) {
		this.actionOffset = actionTime; 
		// A false predicate ends the loop without starting the action, so a predicate that is
		// false at start runs the action zero times.
		if (!predicate.test(null)) {
			finished = true;
			return;
		}
		action.start();
	}
	
	public boolean isFinished() {		
		return finished;
	}
	
	public void update(float actionTime) {
		if (finished) return;
		
		action.update(actionTime - actionOffset);
		if (!action.isFinished()) return;
		
		start(actionTime);
	}

	@Override
	public void cancel(boolean marked) {		
		action.cancel(marked);
	}	
		
}
