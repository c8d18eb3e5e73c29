/*
 * Base for layout components that stores a four-component insets vector and exposes it as a
 * property.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.BaseComponent;
import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;

import javax.vecmath.Vector4f;

public abstract class AbstractLayout extends BaseComponent implements Layout{

    public AbstractLayout(String name, Component parent) {
        super(name, parent);
    }
    
    protected Vector4f insets = new Vector4f();
    
    @Override
    @Property
    public void setInsets(Vector4f insets) {
        // Copies the values into the field's own vector, so later changes to the argument do not
        // affect it; the getter hands out that live vector.
        this.insets.set(insets);
    }
    
    @Override
    @Property
    public Vector4f getInsets() {
        return insets;
    }
     
    
}
