/*
 * Manages a plugin's subsystems: starting, stopping, enabling, and lookup by type.
 */
package com.alnoro.xjet.subsys;

import com.alnoro.xjet.XJetPlugin;

public interface SubsystemManager {
    
    public void start(XJetPlugin plugin);
    
    public void stop();
    
    public void setEnabled(boolean enabled);

    public XJetPlugin getPlugin();

    public Subsystem getSubsystem(Class subsystemType);
    
}
