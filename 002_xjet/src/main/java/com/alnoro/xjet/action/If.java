/*
 * Chooses between two actions by testing the predicate once in start, then runs only the chosen
 * branch until that branch finishes.
 */
package com.alnoro.xjet.action;

import java.util.function.Predicate;

public class If implements Action {
	
	private Action thenAction;	
	private Action elseAction;
	private Predicate<Void> predicate;		
	private boolean predicateResult;
	boolean finished=false;

	
	public If(Predicate<Void> predicate, Action thenAction, Action elseAction) {
		this.predicate = predicate;
		this.thenAction = thenAction;
		this.elseAction = elseAction;
	}
	
	public void start() {		
		finished = false;
		predicateResult = predicate.test(null);
		if (predicateResult)
			thenAction.start();
		else
			elseAction.start();
	}
	
	public boolean isFinished() {		
		return finished;
	}
	
	public void update(float actionTime) {
		if (finished) return;

		Action action = predicateResult ? thenAction : elseAction;
		action.update(actionTime);
		// finished only becomes true inside update, so even a branch that is done at once, such as
		// NullAction, is reported finished only after the first update call.
		finished = action.isFinished();
	}

	@Override
	public void cancel(boolean marked) {
		(predicateResult ? thenAction : elseAction).cancel(marked);
	}	
		
}
