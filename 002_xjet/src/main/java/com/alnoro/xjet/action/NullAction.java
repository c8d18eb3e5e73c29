/*
 * Shared do-nothing action that always reports finished; the private constructor keeps INSTANCE as
 * its only object.
 */
package com.alnoro.xjet.action;

public class NullAction implements Action {
	
	public static final NullAction INSTANCE = new NullAction();
	
	private NullAction() {		
	}
	
	public void start() {				
	}
	
	public boolean isFinished() {		
		return true;		
	}
	
	public void update(float actionTime) {		
	}

	@Override
	public void cancel(boolean marked) {		
	}	
		
}
