/*
 * Type for components that also act as an Action, driven through update with the elapsed time
 * deltaT.
 */
package com.alnoro.xjet.comp.action;

import com.alnoro.xjet.action.Action;
import com.alnoro.xjet.comp.Component;

public interface ActionComponent extends Component, Action {
    
    @Override
    public void update(float deltaT);
    
}
