/*
 * Checked exception for property access failures; it is the base of NoSuchPropertyException and is
 * thrown by getters and setters.
 */
package com.alnoro.xjet.comp;

public class PropertyException extends Exception {

    public PropertyException() {
    }

    public PropertyException(String message) {
        super(message);
    }

    public PropertyException(String message, Throwable cause) {
        super(message, cause);
    }

}
