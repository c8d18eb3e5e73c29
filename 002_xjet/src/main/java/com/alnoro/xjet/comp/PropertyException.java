package com.alnoro.xjet.comp;

/**
 * Checked base type. Catching it also catches NoSuchPropertyException.
 */
public class PropertyException extends Exception {

    public PropertyException() {
    }

    public PropertyException(String string) {
        super(string);
    }

    public PropertyException(String string, Throwable thrwbl) {
        super(string, thrwbl);
    }

}
