/*
 * Toggle button whose selected state can be tied to a selection group. Turning it on notifies the
 * group, and each real change of state fires a "selected" event that carries the new value.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.SimpleEvent;
import com.alnoro.xjet.subsys.ui.AbstractUI;

public class BaseCheckButton extends LayoutedComponent implements CheckButton{
    private SelectionGroup group;
    public static final String EVENT_SELECTED = "selected";
    
    public BaseCheckButton(String name, UIComponent parent, AbstractUI subsys){
        super(name, parent, subsys);
    }
    
    boolean selected = false;
    
    @Override
    @Property
    public boolean isSelected() {
        return selected;
    }

    @Override
    @Property
    public void setSelected(boolean selected) {
        // A redundant set returns here, so it neither fires the event nor calls the group.
        if (this.selected == selected){
            return;
        }
        
        // The state is stored before the group is notified, so if the group calls back into this
        // button with true, the guard above returns at once.
        this.selected = selected;
        // Only selection is reported to the group; deselecting stays local to this button.
        if (group != null && selected){
            group.setSelected(this, true);
        }
        fireEvent(new SimpleEvent(EVENT_SELECTED, selected));
    }

    @Override
    @Property
    public SelectionGroup getGroup() {
        return group;
    }

    @Override
    @Property
    public void setGroup(SelectionGroup group) {
        this.group = group;
        // Passing null only drops the reference.
        if (group != null){
            group.addComponent(this);
        }
    }
    
}
