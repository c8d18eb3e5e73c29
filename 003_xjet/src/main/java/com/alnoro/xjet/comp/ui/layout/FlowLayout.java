/*
 * Lays a component's children out in one row or column at their preferred sizes, inside insets and
 * separated by spacing. layout derives the leftover space from the summed preferred sizes. Then
 * align places the whole run within that space or spreads it between children, and calign places
 * each child across the run. getPreferredSize sums the children along the flow axis plus the gaps,
 * and takes the largest child across it.
 */
package com.alnoro.xjet.comp.ui.layout;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.ui.AbstractLayout;
import com.alnoro.xjet.comp.ui.UIComponent;

import javax.vecmath.Vector2f;

public class FlowLayout extends AbstractLayout 
{
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	
	// alignment values: -1 left, 0 mid, 1 right, 2 fill
	public @Property int orientation = HORIZONTAL;
	/**
	 * For VERTICAL the sign is inverted in the start formula, so -1 puts the run at the high-y
	 * end, where the first child lands unless reversed.
	 */
	public @Property int align = -1;
	public @Property int calign = 2;
	public @Property float spacing = 5.0f;
	public @Property boolean reversed = false;
	
	public FlowLayout(String name, Component parent)
	{
		super(name, parent);
	}
	
	@Override
	public void layout(UIComponent comp)
	{
		// setup stuff
		Vector2f size = comp.getSize();
		Vector2f prefSize = new Vector2f();
		Vector2f rest = null;
		
		// get preferred overall size
		for (Component c : comp.getChildren())
		{
			UIComponent uic = (UIComponent)c;
			prefSize.add(uic.getPreferredSize());
		}
		
		// set rest size
		rest = new Vector2f(size);
		// Leftover space after children, insets and gaps; e.g. width 200, children 40 and 60,
		// insets 10 each side, spacing 5: 200-100-20-5 = 75.
		rest.sub(prefSize);
		rest.x = rest.x - insets.x - insets.z - spacing*(comp.getChildCount()-1);
		rest.y = rest.y - insets.y - insets.w - spacing*(comp.getChildCount()-1);
		rest.x = Math.max(rest.x, 0);
		rest.y = Math.max(rest.y, 0);
		
		// layout children
		switch (this.orientation)
		{
		case FlowLayout.HORIZONTAL:
			// set position and size for components
			float posx = (this.align == 2) ? insets.x : insets.x + rest.x*((this.align+1)/2.0f);
			int start = this.reversed ? comp.getChildCount()-1 : 0;
			int end = this.reversed ? -1 : comp.getChildCount();
			int inc = this.reversed ? -1 : 1;
			for (int i = start; i != end; i += inc)
			{
				UIComponent c = (UIComponent)comp.getChild(i);
				switch (this.calign)
				{
				// Across a row, -1 puts the child at insets.y and 1 against the far y edge; fill
				// stretches its height to the inner height.
				case -1: // left
					c.setPosition(posx, insets.y, c.getPreferredSize().x, c.getPreferredSize().y);
					break;
				
				case 0: // mid
					// f(y) = insets.y + (size.y-insets.y-insets.w)/2 - c.getPrefSize.y/2 
					c.setPosition(posx, insets.y + (size.y-insets.y-insets.w)/2 - c.getPreferredSize().y/2,
							c.getPreferredSize().x, c.getPreferredSize().y);
					break;
					
				case 1: // right
					c.setPosition(posx, size.y-insets.w-c.getPreferredSize().y, c.getPreferredSize().x, c.getPreferredSize().y);
					break;
					
				case 2: // fill
					c.setPosition(posx, insets.y, c.getPreferredSize().x, size.y-insets.y - insets.w);
				}
				posx += c.getPreferredSize().x+spacing;
				if (this.align == 2)
				{
					// Fill shares rest.x among the gaps between children; e.g. rest.x 75 with four
					// children adds 25 after each child.
					posx += rest.x / (comp.getChildCount()-1);
				}
			}
			break;
			
		case FlowLayout.VERTICAL:
			// Unlike the row, the default order runs from the last child upward in y, so the first
			// child gets the largest y; reversed swaps this.
			start = this.reversed ? 0 : comp.getChildCount()-1;
			end = this.reversed ? comp.getChildCount() : -1;
			inc = this.reversed ? 1 : -1;
			float posy = (this.align == 2) ? insets.y : insets.y + rest.y*((-this.align+1)/2.0f);
			for (int i = start; i != end; i += inc)
			{
				UIComponent c = (UIComponent)comp.getChild(i);
				switch (this.calign)
				{
				case -1: // left
					c.setPosition(insets.x, posy, c.getPreferredSize().x, c.getPreferredSize().y);
					break;
					
				case 0: // mid
					c.setPosition(insets.x + (size.x-insets.x-insets.z)/2 - c.getPreferredSize().x/2,
							posy, c.getPreferredSize().x, c.getPreferredSize().y);
					break;
					
				case 1: // right
					c.setPosition(size.x-insets.z-c.getPreferredSize().x, posy, c.getPreferredSize().x, c.getPreferredSize().y);
					break;
					
				case 2: // fill
					c.setPosition(insets.x, posy, size.x-insets.x-insets.z, c.getPreferredSize().y);
				}
				posy += c.getPreferredSize().y+spacing;
				if (this.align == 2)
				{
					posy += rest.y / (comp.getChildCount()-1);
				}
			}
			break;
		}
	}

	@Override
	public Vector2f getPreferredSize(UIComponent comp)
	{
		Vector2f res = new Vector2f(insets.x+insets.z, insets.y+insets.w);
		boolean hor = this.orientation == FlowLayout.HORIZONTAL;
		float rest = 0;
		
		for (Component c : comp.getChildren())
		{
			UIComponent uic = (UIComponent)c;
			Vector2f prefSize = uic.getPreferredSize();
			if (hor)
			{
				res.x += prefSize.x;
				rest = Math.max(rest, prefSize.y);
			}
			else
			{
				res.y += prefSize.y;
				rest = Math.max(rest, prefSize.x);
			}
		}
		
		if (hor)
		{
			// Spacing is added only between children; the max stops an empty component from
			// subtracting one gap.
			res.x = res.x + spacing * Math.max(comp.getChildCount()-1, 0);
			res.y += rest;
		}
		else
		{
			res.x += rest;
			res.y = res.y + spacing * Math.max(comp.getChildCount()-1, 0);
		}
		
		return res;
	}
}
