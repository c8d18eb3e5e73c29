/*
 * Runs its action children one after another by wrapping the collected list in a Sequence and
 * installing it as this component's action.
 */
package com.alnoro.xjet.comp.action;

import com.alnoro.xjet.action.Action;
import com.alnoro.xjet.action.Sequence;
import com.alnoro.xjet.comp.Component;

public class SequenceComponent extends CompoundActionComponent {
    
    public SequenceComponent(String id, Component parent) {
        super(id, parent);
    }
    
    @Override
    public void postInit() {
        // Must come first so actions is filled before the Sequence is built.
        super.postInit();
        
        setAction(new Sequence(actions.toArray(new Action[] {})));
    }
    
}
