/*
 * A PropertyException subtype that adds no state or behaviour and forwards each constructor to the
 * matching parent constructor.
 */
package com.alnoro.xjet.comp;

public class PropertyTypeException extends PropertyException {
    
    public PropertyTypeException() {
        super();
    }
    
    public PropertyTypeException(String message) {
        super(message);
    }
    
    public PropertyTypeException(String message, Throwable cause) {
        super(message, cause);
    }
    
    
}
