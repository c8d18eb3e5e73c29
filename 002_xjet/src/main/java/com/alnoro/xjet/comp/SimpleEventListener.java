/*
 * Base listener that passes on only events whose id equals the type given at construction, handing
 * them to typedEventFired.
 */
package com.alnoro.xjet.comp;

public abstract class SimpleEventListener implements EventListener {
    
    private final String eventType;
    
    @Override
    public void eventFired(Component comp, Event e) {
        if (!eventType.equals(e.getId())) return; //Filtering
        
        typedEventFired(comp, e);
    }
    
    public abstract void typedEventFired(Component comp, Event e);
    
    /**
     * eventType must not be null, since eventFired calls equals on it.
     */
    public SimpleEventListener(String eventType) {
        this.eventType = eventType;
    }
    
}
