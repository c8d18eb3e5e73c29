/*
 * Tab container built from a header child and a content child found by name, where content's
 * children are the tabs and only the selected one is visible. Header selection events and setPage
 * both go through setPageInt, which toggles visibility and fires pageChanged. setPage also pushes
 * the index to the header. Tabs given before postInitComponents are held in tabsToSet until
 * content is known. save and load store the content under a "tabs" key.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Event;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.PropertyException;
import com.alnoro.xjet.comp.SimpleEvent;
import com.alnoro.xjet.comp.SimpleEventListener;
import com.alnoro.xjet.subsys.ui.AbstractUI;
import com.alnoro.xjet.util.XJetLogger;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point4f;
import javax.vecmath.Vector2f;

import org.apache.logging.log4j.Logger;

public class BaseTabPane extends BaseUIComponent implements TabPane {
	private static final Logger LOG=XJetLogger.getLogger();

	public static final String CONTENT="content", HEADER="header";

	private UIComponent header, content;
	/**
	 * Tabs waiting for postInitComponents; cleared once applied.
	 */
	private List<UIComponent> tabsToSet;

	public BaseTabPane(String name, UIComponent parent, AbstractUI ui) {
		super(name, parent, ui);
	}

	public void postInitComponents() {
		content=(UIComponent)getChild(CONTENT);
		header=(UIComponent)getChild(HEADER);

		header.addEventListener(new SimpleEventListener(BaseTabHeader.EVENT_SELECTION_CHANGED) {
			@Override
			public void typedEventFired(Component source, Event e) {
				setPageInt((Integer)e.getValue());
			}
		});

		// Whenever the content moves or resizes, every tab is placed at its origin with the new
		// width and height.
		content.addEventListener(new SimpleEventListener(EVENT_POSITION_CHANGED) {
				
				@Override
				public void typedEventFired(Component source, Event e) {
					Point4f pos=(Point4f)e.getValue();
					Point4f newPos=new Point4f(0, 0, pos.z, pos.w);
					for(int i=0; i<content.getChildCount(); i++) {
						UIComponent c=(UIComponent)content.getChild(i);
						c.setPosition(newPos);
					}
				}
			});

		if(tabsToSet!=null) {
			setTabsInt(tabsToSet);
		}
		tabsToSet=null;
	}

	@Override
	@Property
	public List<UIComponent> getTabs() {
		// Null until postInitComponents has resolved the content child.
		if(content==null) {
			return null;
		}

		List<UIComponent> tabs=new ArrayList<UIComponent>();
		Collection<Component> children=content.getChildren();

		for(Component c : children) {
			tabs.add((UIComponent)c);
		}

		return tabs;
	}

	@Property
	public int getPage() {
		if(header!=null) {
			try {
				return (Integer)header.getProperty(BaseTabHeader.PROP_SELECTION_INDEX);
			} catch(PropertyException e) {
				LOG.warn("Could not set header selection index.");
			}
		}
		// -1 when there is no header or the lookup fails.
		return -1;
	}

	@Property(persist=true)
	public void setPage(int i) {
		if(i==getPage()) {
			return;
		}

		// The tabs switch first, so this works without a header; the header update then keeps its
		// index in step.
		setPageInt(i);

		if(header!=null) {
			try {
				header.setProperty(BaseTabHeader.PROP_SELECTION_INDEX, i);
			} catch(PropertyException e) {
				LOG.warn("Could not set header selection index.");
			}
		}
	}

	private void setPageInt(int i) {
		if(content==null) {
			return;
		}
		for(int j=0; j<content.getChildCount(); j++) {
			UIComponent c=(UIComponent)content.getChild(j);
			// An index outside 0..count-1, such as -1, hides every tab.
			c.setVisible(j==i);
		}

		fireEvent(new SimpleEvent("pageChanged", i));
	}

	@Override
	@Property
	public void setTabs(List<UIComponent> tabs) {
		if(content!=null) {
			setTabsInt(tabs);
		}
		else {
			tabsToSet=tabs;
		}
	}

	private void setTabsInt(List<UIComponent> tabs) {
		// Removes from the front until empty.
		while(content.getChildCount()>0) {
			content.removeChild(content.getChild(0));
		}

		Vector2f size=content.getSize();

		for(UIComponent tab : tabs) {
			// Each tab gets the content's current size.
			tab.setPosition(new Point4f(0, 0, size.x, size.y));
			content.addChild(tab);
		}
	}

	@Override
	public void save(JsonGenerator g, String[] excludedProps)
			throws IOException {
		super.save(g, excludedProps);
		// The content's data is wrapped in a "tabs" object, the key load reads back; content must
		// already be resolved.
		g.writeFieldName("tabs");
		g.writeStartObject();
		content.save(g, excludedProps);
		g.writeEndObject();
	}

	@Override
	public void load(JsonNode node) throws IOException {
		super.load(node);
		content.load(node.get("tabs"));
	}
}
