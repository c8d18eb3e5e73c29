/*
 * Starts all actions together and finishes only when every one of them has finished.
 */
package com.alnoro.xjet.action;

public class Parallel implements Action {
	
	private final Action[] actions;		
	boolean finished=false;
	private int active=-1;
	
	public Parallel(Action[] actions) {
		this.actions = actions;
	}
	
	public void start() {
		for (Action a : actions) a.start();
	}
	
	/**
	 * An empty array counts as finished at once; update skips children that are already done.
	 */
	public boolean isFinished() {		
		boolean finished = true;
		for (Action a : actions)
			if (!a.isFinished())
				finished = false;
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
