/*
 * Shows one child at a time as a page, using 1-based page numbers where page n is child n-1, and
 * the page count is simply the child count. postInitComponents sizes every child to fill the pane
 * and hides all but the current page. setPages replaces all children and then shows the first.
 * setPage hides the old child, shows the new one and fires pageChanged with the new number.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.subsys.ui.AbstractUI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Vector2f;

public class BasePagerPane extends BaseUIComponent implements PagerPane {
	/**
	 * 1-based, so the default of 1 selects child 0.
	 */
	private int page=1;
	public static final String EVENT_PAGE_CHANGED="pageChanged";

	public BasePagerPane(String name, UIComponent parent, AbstractUI ui) {
		super(name, parent, ui);
	}

	/**
	 * Hides the child of the current page before switching, so both the old and the new number
	 * must lie between 1 and the page count; e.g. going from 2 to 3 hides child 1, shows child 2,
	 * then fires pageChanged with 3.
	 */
	@Override
	@Property
	public void setPage(int page) {
		((UIComponent)getChild(this.page-1)).setVisible(false);
		this.page=page;
		((UIComponent)getChild(this.page-1)).setVisible(true);
		fireSimpleEvent(EVENT_PAGE_CHANGED, page);
	}

	@Override
	@Property
	public int getPage() {
		return page;
	}

	@Override
	@Property
	public int getPageCount() {
		return getChildCount();
	}

	public void postInitComponents() {
		Vector2f size=getSize();
		
		for(int i=0; i<getChildCount(); i++) {
			UIComponent child=(UIComponent)getChild(i);
			// Only child page-1 stays visible; with page 1 that is child 0.
			child.setVisible(i==page-1);
			child.setPosition(0, 0, size.x, size.y);
		}
	}

	@Override
	@Property
	public List<UIComponent> getPages() {
		List<UIComponent> list=new ArrayList<UIComponent>();
		Collection<Component> children=getChildren();
		
		for(Component c : children) {
			list.add((UIComponent)c);
		}
		
		return list;
	}

	@Override
	@Property
	public void setPages(List<UIComponent> list) {
		Vector2f size=getSize();
		
		// Iterates a snapshot of the children so removals inside the loop cannot affect what the
		// loop walks over.
		Collection<Component> toRemove=new LinkedList<Component>(getChildren());
		
		for(Component c: toRemove) {
			removeChild(c);
		}
		
		for(UIComponent c : list) {
			addChild(c, false);
			c.setVisible(false);
			// Each new page is placed at the origin with the pane's current width and height, so
			// it fills the pane.
			c.setPosition(0, 0, size.x, size.y);
		}
		
		// All new pages were hidden above, so this shows only the first one, if there is one. The
		// old page number is dropped first, as it may lie past the new list.
		page=1;
		if (!list.isEmpty())
			setPage(1);
	}
}
