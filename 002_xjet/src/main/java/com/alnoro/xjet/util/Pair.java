/*
 * A mutable pair whose ordering, equality and hash all depend on its current values. A pair
 * changed through setFirst or setSecond while it sits in a sorted or hashed collection is then
 * filed in the wrong place.
 */
package com.alnoro.xjet.util;

import java.util.Objects;

/**
 * Two values of one type. Equal when both values are equal; ordered by the first value, then the
 * second.
 */
public class Pair<T extends Comparable<? super T>> implements Comparable<Pair<T>> {

    private T first;
    private T second;

    public Pair(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public T getFirst() {
        return first;
    }

    public void setFirst(T first) {
        this.first = first;
    }

    public T getSecond() {
        return second;
    }

    public void setSecond(T second) {
        this.second = second;
    }

    @Override
    public int compareTo(Pair<T> o) {
        // Calls first.compareTo directly, so a null first value throws NullPointerException, while
        // equals and hashCode accept nulls through Objects. For example, (1, 5) against (1, 3)
        // gives c = 0, so the result is the sign of 5.compareTo(3), which is positive.
        int c = first.compareTo(o.first);
        return c != 0 ? c : second.compareTo(o.second);
    }

    @Override
    public boolean equals(Object o) {
        // The check is on the raw type, so a Pair of any type argument can match.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?> p = (Pair<?>) o;
        return Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
