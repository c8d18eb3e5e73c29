/*
 * Base for components built from several actions: after initialisation it gathers the children
 * that are actions into a list, in getChildren order, for subclasses to combine.
 */
package com.alnoro.xjet.comp.action;

import com.alnoro.xjet.action.Action;
import com.alnoro.xjet.comp.Component;

import java.util.LinkedList;
import java.util.List;

public abstract class CompoundActionComponent extends BaseActionComponent {
    
    /**
     * Filled only in postInit, so subclasses must call super.postInit before reading it.
     */
    protected List<Action> actions = new LinkedList<>();
    
    public CompoundActionComponent(String id, Component parent) {
        super(id, parent);
    }
    
    @Override
    public void postInit() {
        super.postInit();
        
        for (Component child : getChildren()) {
            if (child instanceof Action) {
                actions.add((Action)child);
            } else if (child instanceof ActionComponent) {
                actions.add((ActionComponent)child);
            }
        }
    }
    
}
