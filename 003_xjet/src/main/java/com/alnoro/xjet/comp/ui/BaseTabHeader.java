/*
 * Text component holding the selected tab index, firing selectionChanged with the new index only
 * when it actually changes; BaseTabPane listens to that event to show the matching tab. It starts
 * at -1 so that postInit's switch to 0 is a change and fires, selecting the first tab.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.SimpleEvent;
import com.alnoro.xjet.subsys.ui.AbstractUI;

public class BaseTabHeader extends BaseTextComponent {
	private int selectionIndex = -1;
	
	public static final String EVENT_SELECTION_CHANGED="selectionChanged",
			PROP_SELECTION_INDEX="selectionIndex";

	public BaseTabHeader(String name, UIComponent parent, AbstractUI ui) {
		super(name, parent, ui);
	}

	@Property
	public int getSelectionIndex() {
		return selectionIndex;
	}

	@Property
	public void setSelectionIndex(int selectionIndex) {
		// Skipping repeats stops the header and tab pane from re-triggering each other.
		if(this.selectionIndex==selectionIndex) {
			return;
		}
		
		this.selectionIndex=selectionIndex;
		fireEvent(new SimpleEvent(EVENT_SELECTION_CHANGED, this.selectionIndex));
	}
	
	@Override
	public void postInit() {
		super.postInit();
		setSelectionIndex(0);
	}
}
