/*
 * Defers additions and removals on a wrapped collection. asyncAdd and asyncRemove only queue a
 * task, and update applies the queued tasks in first-in, first-out order. Callers can iterate
 * getCollection without it changing underneath them, then call update at a point where changes are
 * allowed.
 */
package com.alnoro.xjet.util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

public class AsyncUpdatedCollection<E> {

    private Collection<E> collection;

    private enum AsyncTaskType {
        ADD, REMOVE
    };

    private class AsyncTask {

        AsyncTaskType type;
        E item;

        AsyncTask(AsyncTaskType type, E item) {
            this.type = type;
            this.item = item;
        }
    }
    private Queue<AsyncTask> taskQueue = new LinkedList<>();

    public AsyncUpdatedCollection(Collection<E> collection) {
        this.collection = collection;
    }

    public Collection<E> getCollection() {
        return this.collection;
    }

    public void asyncAdd(E item) {
        taskQueue.add(new AsyncTask(AsyncTaskType.ADD, item));
    }
    
    public void asyncRemove(E item) {
        taskQueue.add(new AsyncTask(AsyncTaskType.REMOVE, item));
    }
    
    public void update() {
        // Tasks are applied in the order they were queued, so an add followed by a remove of the
        // same item leaves it out, and the queue is empty afterwards.
        while(!taskQueue.isEmpty()) {
            AsyncTask task = taskQueue.poll();
            switch(task.type) {
                case ADD:
                    collection.add(task.item);
                    break;
                case REMOVE:
                    collection.remove(task.item);
                    break;
            }
        }
    }

    /**
     * @return true if some async events are awaiting to be executed
     */
    public boolean tasksPending() {
        return !taskQueue.isEmpty();
    }

}
