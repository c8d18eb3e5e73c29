package com.alnoro.xjet.comp.ui.layout;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.PropertyException;
import com.alnoro.xjet.comp.ui.AbstractLayout;
import com.alnoro.xjet.comp.ui.UIComponent;

import java.util.ArrayList;

import javax.vecmath.Vector2f;

/**
 * TabLayout is a layout that aligns components in a row side-by-side, a tab component
 * can be placed in between components to 'jump' to the nth tab position. A br
 * component starts a new row with the same tab structure.
 */
public class TabLayout extends AbstractLayout 
{
	public static final String PROP_IS_TAB = "layoutTab";
	public static final String PROP_IS_BR = "layoutBr";
	public static final String PROP_TAB_ALIGN = "align";
	
	public @Property Vector2f spacing = new Vector2f(5, 5);
	public @Property int valign = 0;
	
	public TabLayout(String name, Component parent)
	{
		super(name, parent);
	}

	@Override
	public void layout(UIComponent comp)
	{
		doLayout(comp, null);
	}

	@Override
	public Vector2f getPreferredSize(UIComponent comp)
	{
		Vector2f size = new Vector2f();
		// Runs the full layout, so asking for the preferred size also repositions the children.
		this.doLayout(comp, size);
		return size;
	}
	
	/**
	 * Layout children and optionally calculate preferred size.
	 * 
	 * @param comp parent component
	 * @param prefSize if not null, the preferred size is stored in there
	 */
	private void doLayout(UIComponent comp, Vector2f prefSize)
	{
		ArrayList<Float> tabSizes = new ArrayList<Float>();
		ArrayList<Float> rowHeights = new ArrayList<Float>();
		
		// determine the maximum width for each tab area,
		// and respective maximum heights for rows
		float tabAreaWidth = 0;
		float rowHeight = 0;
		int i = 0;
		for (Component c : comp.getChildren())
		{
			if (c.hasProperty(TabLayout.PROP_IS_TAB))
			{
				// The list grows on demand. tabSizes[i] becomes the widest content before tab i
				// across all rows.
				if (tabSizes.size() < i+1)
				{
					tabSizes.add(0f);
				}
				tabSizes.set(i,	Math.max(tabSizes.get(i), tabAreaWidth));
				tabAreaWidth = 0;
				i++;
			}
			else if (c.hasProperty(TabLayout.PROP_IS_BR))
			{
				tabAreaWidth = 0;
				i = 0;
				rowHeights.add(rowHeight);
				rowHeight = 0;
			}
			else
			{
				Vector2f uisize = ((UIComponent)c).getPreferredSize();
				rowHeight = Math.max(rowHeight, uisize.y);
				if (tabAreaWidth > 0)
				{
					tabAreaWidth += this.spacing.x;
				}
				tabAreaWidth += uisize.x;
			}
		}
		// The last row has no trailing Br, so its height is added here. rowHeights therefore
		// always has an entry, and get(row) with row 0 never fails.
		rowHeights.add(rowHeight);
		
		// determine horizontal 'preferredWidth' from tab areas
		float tabPosX 	= this.insets.x;
		float tabAreaX 	= this.insets.x;
		i = 0;
		float xend = 0;
		// This pass only finds xend, the furthest right edge reached at preferred widths.
		for (Component c : comp.getChildren())
		{
			// process child component
			if (c.hasProperty(TabLayout.PROP_IS_TAB))
			{
				// start new tab area
				tabPosX = tabAreaX + tabSizes.get(i) + this.spacing.x;
				tabAreaX = tabPosX;
				i++;
			}
			else if (c.hasProperty(TabLayout.PROP_IS_BR))
			{
				// start new line
				tabPosX = this.insets.x;
				tabAreaX = this.insets.x;
				i = 0;
			}
			else
			{
				Vector2f cprefsize = ((UIComponent)c).getPreferredSize();
				
				// preferred width calc
				xend = Math.max(xend, tabPosX + cprefsize.x);
				tabPosX += cprefsize.x + this.spacing.x;
			}
		}
		
		// determine last tab area width
		// (just take rest of the line)
		tabAreaX = this.insets.x;
		for (int j=0; j<tabSizes.size(); j++)
		{
			tabAreaX = tabAreaX + tabSizes.get(j) + this.spacing.x;
		}
		// The final column reaches to xend, so right and fill alignment in it line up with the
		// widest row.
		tabSizes.add(xend-tabAreaX);

		
		// setup
		Vector2f size = comp.getSize();
		int row = 0;
		int tabAlign = -1;
		// The first row is placed at the highest y, and each Br moves down. For example, height
		// 100, insets.w 5 and rows of 20 put rows at 75 and then 75-5-20 = 50.
		float posy = size.y-this.insets.w-rowHeights.get(row);
		tabPosX = this.insets.x;
		tabAreaX = this.insets.x;
		i = 0;
		for (Component c : comp.getChildren())
		{
			// process child component
			if (c.hasProperty(TabLayout.PROP_IS_TAB))
			{
				tabPosX = tabAreaX + tabSizes.get(i) + this.spacing.x;
				tabAreaX = tabPosX;
				i++;
				try
				{
					// A tab without a readable align falls back to left.
					tabAlign = (Integer) c.getProperty(TabLayout.PROP_TAB_ALIGN);
				}
				catch (PropertyException e)
				{
					tabAlign = -1;
				}
			}
			else if (c.hasProperty(TabLayout.PROP_IS_BR))
			{
				row++;
				posy = posy - this.spacing.y - rowHeights.get(row);
				tabPosX = this.insets.x;
				tabAreaX = this.insets.x;
				i = 0;
				// Each new row starts left-aligned until a Tab sets an alignment.
				tabAlign = -1;
			}
			else
			{
				UIComponent uic = (UIComponent)c;
				Vector2f uisize = uic.getPreferredSize();
				
				// vertical position/size
				float vpos = 0;
				float vsize = 0;
				// -1 puts the child's edge at posy plus the row height, 0 stretches the child to
				// the row height, and 1 keeps it at posy. Any other value leaves 0 for both
				// position and size.
				switch (this.valign)
				{
				case -1:
					vpos = posy + rowHeights.get(row) - uisize.y;
					vsize = uisize.y;
					break;
				
				case 0:
					vpos = posy;
					vsize = rowHeights.get(row);
					break;
		
				case 1:
					vpos = posy;
					vsize = uisize.y;
					break;
				}
				
				// horizontal position/size
				float hpos = 0;
				float hsize = uisize.x;
				switch (tabAlign)
				{
				// right
				case 1:
					// i never exceeds the number of tab columns, because the last column was
					// appended above.
					hpos = tabPosX + tabSizes.get(i) - uisize.x;
					break;
					
				// mid
				case 0:
					hpos = tabPosX + (tabSizes.get(i) - uisize.x)/2;
					break;
					
				// fill
				case 2:
					hpos = tabPosX;
					hsize = tabSizes.get(i);
					break;
					
				// left
				case -1:
					hpos = tabPosX;
					break;
				}
				
				// finally do layout
				uic.setPosition(hpos, vpos, hsize, vsize);
				// Positions match the previous pass, so xend does not change here.
				xend = Math.max(xend, tabPosX + uisize.x);
				tabPosX += uisize.x + this.spacing.x;
			}
		}
		
		// calc preferred size
		if (prefSize != null)
		{
			// xend already starts from insets.x, so only the right inset is added.
			prefSize.x = xend + this.insets.z;
			float yend = this.insets.y+this.insets.w;
			for (i=0; i<rowHeights.size(); i++)
			{
				yend += rowHeights.get(i);
			}
			// Rows plus gaps. For example, rows of 20 and 30 with spacing 5 and zero insets give
			// 55.
			prefSize.y = yend + this.spacing.y*(rowHeights.size()-1);
		}
	}
}
