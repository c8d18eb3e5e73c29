/*
 * Component that wraps a single Action, forwards every Action call to it, and exposes the wrapped
 * action as a property so it can be swapped.
 */
package com.alnoro.xjet.comp.action;

import com.alnoro.xjet.action.Action;
import com.alnoro.xjet.action.NullAction;
import com.alnoro.xjet.comp.BaseComponent;
import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;

public class BaseActionComponent extends BaseComponent implements ActionComponent {

    /**
     * Starts as the shared NullAction so the forwarding methods work before any action is set;
     * setAction replaces it without starting or cancelling the old one.
     */
    private Action action = NullAction.INSTANCE;
    
    public BaseActionComponent(String id, Component parent) {
        super(id, parent);
    }
    
    @Property
    public void setAction(Action action) {
        this.action = action;
    }
    
    @Property
    public Action getAction() {
        return this.action;
    }
    
    @Override
    public void update(float deltaT) {
        action.update(deltaT);
    }
    
    @Override
    public void start() {
        action.start();
    }

    @Override
    public boolean isFinished() {
        return action.isFinished();
    }

    @Override
    public void cancel(boolean stopCallbacks) {
        action.cancel(stopCallbacks);
    }

}
