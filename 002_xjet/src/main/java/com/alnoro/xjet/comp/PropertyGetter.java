/*
 * Strategy that reads one property value from a given component instance.
 */
package com.alnoro.xjet.comp;

public interface PropertyGetter {
    public Object get(Component component) throws PropertyException;
}
