/*
 * Pairs a Runnable with a component; both are fixed by the constructor and only read back.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Component;

public class ComponentTask<T extends Component> {

	private Runnable runnable;
	private T comp;
	
	public ComponentTask(Runnable runnable, T comp) {
		this.runnable = runnable;
		this.comp = comp;
	}
	
	public Runnable getRunnable() {
		return runnable;
	}
	
	public T getComponent() {
		return comp;
	}
	
}
