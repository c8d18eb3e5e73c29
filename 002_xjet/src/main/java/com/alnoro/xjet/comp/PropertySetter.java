/*
 * Contract for writing a value into a property of a component, reporting failure through
 * PropertyException.
 */
package com.alnoro.xjet.comp;

public interface PropertySetter {
    public void set(Component component, Object value) throws PropertyException;
}
