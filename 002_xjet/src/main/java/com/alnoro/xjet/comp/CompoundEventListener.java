/*
 * Event listener base that forwards to typedEventFired only those events whose id is in the fixed
 * set given at construction, and drops all others. Duplicate ids collapse in the set.
 */
package com.alnoro.xjet.comp;

import java.util.HashSet;
import java.util.Set;

public abstract class CompoundEventListener implements EventListener {
    private final Set<String> eventTypes = new HashSet<String>();
    
    public CompoundEventListener(String[] eventTypes) {
        for (String eventType:eventTypes) {
            this.eventTypes.add(eventType);
        }
    }

    public abstract void typedEventFired(Component source, Event evt);
    
    @Override
    public void eventFired(Component source, Event evt) {
        if (!eventTypes.contains(evt.getId())) {
            return;
        }
        typedEventFired(source, evt);
    }
        
}
