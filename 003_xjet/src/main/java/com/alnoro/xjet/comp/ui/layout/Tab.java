/*
 * Marks a tab stop: a UI component whose layoutTab property is always true, which TabLayout checks
 * for.
 */
package com.alnoro.xjet.comp.ui.layout;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.ui.BaseUIComponent;
import com.alnoro.xjet.comp.ui.UIComponent;
import com.alnoro.xjet.subsys.ui.AbstractUI;

public class Tab
extends BaseUIComponent
{
    public @Property boolean isLayoutTab()
    {
    	return true;
    }

    public @Property float tabPos = Float.NaN;
    /**
     * TabLayout reads this to place the components after this tab: -1 left, 0 mid, 1 right, 2
     * fill.
     */
    public @Property int align = -1;

    public Tab(String name, UIComponent parent, AbstractUI ui)
    {
        super(name, parent, ui);
    }
}
