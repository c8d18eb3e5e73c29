/*
 * Marks a row break: a UI component whose layoutBr property is always true, which TabLayout checks
 * for to start a new row.
 */
package com.alnoro.xjet.comp.ui.layout;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.ui.BaseUIComponent;
import com.alnoro.xjet.comp.ui.UIComponent;
import com.alnoro.xjet.subsys.ui.AbstractUI;

public class Br extends BaseUIComponent
{
    public @Property boolean isLayoutBr()
    {
    	return true;
    }

    public Br(String name, UIComponent parent, AbstractUI ui)
    {
        super(name, parent, ui);
    }
}
