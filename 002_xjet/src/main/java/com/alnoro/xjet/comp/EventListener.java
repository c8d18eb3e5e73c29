/*
 * Callback that receives each event a component fires, together with its source.
 */
package com.alnoro.xjet.comp;

public interface EventListener {

    void eventFired(Component source, Event evt);

}
