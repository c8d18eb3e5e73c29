/*
 * Strategy that lays out a given component and computes its preferred size, with insets exposed as
 * a property.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector4f;

public interface Layout extends Component {

    @Property
    public void setInsets(Vector4f insets);

    @Property
    public Vector4f getInsets();

    public void layout(UIComponent component);

    public Vector2f getPreferredSize(UIComponent component);

}
