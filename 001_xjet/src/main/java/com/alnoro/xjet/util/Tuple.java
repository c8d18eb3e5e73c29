package com.alnoro.xjet.util;

import java.util.Objects;

/**
 * Two values of any types. Equal when both values are equal, so it can be a map key.
 */
public class Tuple<A, B> {

    private A first;
    private B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> t = (Tuple<?, ?>) o;
        return Objects.equals(first, t.first) && Objects.equals(second, t.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
