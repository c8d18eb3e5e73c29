package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Component;

import java.util.Comparator;

public class UIComponentDepthComparator implements Comparator<Component>
{
	@Override
	public int compare(Component comp1, Component comp2)
	{
		// Equal objects compare as 0 before the casts. Any other argument that is not a
		// UIComponent fails the cast.
		if (comp1.equals(comp2)) return 0;
		
		UIComponent c1 = (UIComponent)comp1;
		UIComponent c2 = (UIComponent)comp2;
		
		// first by depth
		int result = Integer.valueOf(c1.getDepth()).compareTo(c2.getDepth());
		if (result != 0) return result;
		
		// then by focus index
		result = Integer.valueOf(c1.getFocusIndex()).compareTo(c2.getFocusIndex());
		if (result != 0) return result;
		
		// then by length of size vector
		result = Float.valueOf(c1.getSize().length()).compareTo(c2.getSize().length());
		if (result != 0) return result;
		
		// then by name; a component without one comes first
		if (comp1.getName() != null)
		{
			return comp2.getName() != null ? comp1.getName().compareTo(comp2.getName()) : 1;
		}
		
		// Reached only when comp1 has no name and every earlier key is equal.
		return -1;
	}
}
