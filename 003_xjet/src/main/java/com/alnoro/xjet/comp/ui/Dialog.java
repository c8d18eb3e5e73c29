/*
 * Declares a UI component whose modal flag is set through a property setter.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Property;

public interface Dialog extends UIComponent {

    @Property
    void setModal(boolean modal);
}
