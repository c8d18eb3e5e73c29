/*
 * A Future that is complete from construction. It reports done, refuses every cancel, and both get
 * methods return the stored value at once, without blocking, waiting out the timeout or throwing.
 */
package com.alnoro.xjet.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A Future whose value is known when it is made.
 */
public class ImmediateFuture<T> implements Future<T> {

    private final T value;

    public ImmediateFuture(T value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        return value;
    }
}
