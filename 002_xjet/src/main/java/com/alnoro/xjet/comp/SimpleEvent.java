package com.alnoro.xjet.comp;

/**
 * An event that carries an id and a value.
 */
public class SimpleEvent implements Event {

    private final String id;
    private final Object value;

    public SimpleEvent(String id, Object value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
