/*
 * Checked exception declared by Component.init for failures while initialising a component, with
 * optional message and cause.
 */
package com.alnoro.xjet.comp;

public class ComponentInitializationException extends Exception {

    public ComponentInitializationException() {
    }

    public ComponentInitializationException(String msg) {
        super(msg);
    }

    public ComponentInitializationException(String message, Throwable cause) {
        super(message, cause);
    }

}
