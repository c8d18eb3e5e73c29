/*
 * Runs all actions side by side and counts as done as soon as any one of them finishes.
 */
package com.alnoro.xjet.action;

public class Or implements Action {
	
	private final Action[] actions;		
	boolean finished=false;
	private int active=-1;
	
	public Or(Action[] actions) {
		this.actions = actions;
	}
	
	public void start() {
		for (Action a : actions) a.start();
	}
	
	/**
	 * Polling has a side effect: once any child is finished, each unfinished child is cancelled
	 * with marked true; an empty array never reports finished.
	 */
	public boolean isFinished() {		
		boolean finished = false;
		for (Action a : actions)
			if (a.isFinished())
				finished = true;
		if (finished) {
			for (Action a : actions)
				if (!a.isFinished())
					a.cancel(true);
		}
		return finished;
	}
	
	public void update(float actionTime) {
		for (Action a : actions)
			if (!a.isFinished())
				a.update(actionTime);
	}

	@Override
	public void cancel(boolean marked) {		
	}	
		
}
