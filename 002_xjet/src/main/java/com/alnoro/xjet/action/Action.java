/*
 * Contract shared by timed steps that are started, updated, polled for completion and cancelled.
 */
package com.alnoro.xjet.action;

public interface Action {
	
	public void start();
	
	public boolean isFinished();
	
	public void update(float dt);
	
	public void cancel(boolean marked);
	
}
