/*
 * Leaves every child where it is and reports the component's own preferred size as the layout's
 * preferred size.
 */
package com.alnoro.xjet.comp.ui.layout;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.ui.AbstractLayout;
import com.alnoro.xjet.comp.ui.UIComponent;

import javax.vecmath.Vector2f;

public class NullLayout extends AbstractLayout
{
	public NullLayout(String name, Component parent)
	{
		super(name, parent);
	}

	@Override
	public void layout(UIComponent comp)
	{
		
	}

	@Override
	public Vector2f getPreferredSize(UIComponent comp)
	{
		return comp.getPreferredSize();
	}
}
