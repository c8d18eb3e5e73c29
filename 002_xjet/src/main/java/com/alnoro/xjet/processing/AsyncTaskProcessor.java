/*
 * Queues Runnables from any caller and runs them on the flight loop: the singleton registers
 * itself with FlightLoopSupport at priority 20, and each update drains the queue in insertion
 * order until it is empty.
 */
package com.alnoro.xjet.processing;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

public class AsyncTaskProcessor implements FlightLoopListener {

	private static AsyncTaskProcessor instance;
	
	private AsyncTaskProcessor() {
		FlightLoopSupport.getInstance().registerListener(this, 20);
	}
	
	public static AsyncTaskProcessor getInstance() {
		if (instance == null) {
			instance = new AsyncTaskProcessor();
		}
		return instance;
	}
	
	private Queue<Runnable> invokeLaterQueue = new ConcurrentLinkedDeque<Runnable>();
	
	public void invokeLater(Runnable r) {
		invokeLaterQueue.add(r);
	}
	
	void processInvokeLaterQueue() {
		Runnable r = invokeLaterQueue.poll();
		while (r != null) {
			// A task added while the queue is draining runs in the same pass, because polling
			// continues until the queue is empty.
			r.run();
			r = invokeLaterQueue.poll();
		}
	}

	@Override
	public boolean update(float elapsedSinceLast, float elapsedTotal, int callCount) {
		processInvokeLaterQueue();
		return true;
	}
	
}
