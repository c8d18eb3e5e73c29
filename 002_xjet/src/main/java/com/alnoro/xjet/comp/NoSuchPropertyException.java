/*
 * Property exception naming a component and a property; the component's toString, its dotted path,
 * appears in the message. BaseComponent also raises it whenever setting a property fails.
 */
package com.alnoro.xjet.comp;

public class NoSuchPropertyException extends PropertyException {
    public NoSuchPropertyException()
    {
    }

    public NoSuchPropertyException(String message)
    {
        super(message);
    }

    public NoSuchPropertyException(Component component, String propName) {
        super("Property " + propName + " for component " + component + " does not exists.");
    }
    
    public NoSuchPropertyException(Component component, String propName, Throwable t) {
        super("Property " + propName + " for component " + component + " does not exists.", t);
    }
}
