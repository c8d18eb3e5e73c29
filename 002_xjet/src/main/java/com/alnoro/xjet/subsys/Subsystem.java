/*
 * Lifecycle a SubsystemManager drives: init, start, stop, and enabling.
 */
package com.alnoro.xjet.subsys;

public interface Subsystem {
    
    public void init(SubsystemManager xjet);
    
    public void start();
    
    public void stop();
    
    public void setEnabled(boolean enabled);
    
}
