/*
 * Checked exception signalling that a component could not be created, carrying an optional message
 * and cause.
 */
package com.alnoro.xjet.comp;

public class ComponentInstantiationException extends Exception {

    public ComponentInstantiationException() {
    }

    public ComponentInstantiationException(String msg) {
        super(msg);
    }

    public ComponentInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }

}
