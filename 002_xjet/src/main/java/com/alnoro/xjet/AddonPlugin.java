/*
 * Plugin entry object that builds and drives the subsystem manager and exposes itself as a
 * process-wide singleton. The constructor records the instance and refuses a second one. start
 * creates and starts a SubsystemManagerImpl, setEnabled forwards state changes to it, and stop
 * tears it down before shutting down the dataref, coordinate and flight-loop singletons.
 */
package com.alnoro.xjet;

import com.alnoro.xjet.data.DatarefManager;
import com.alnoro.xjet.processing.FlightLoopSupport;
import com.alnoro.xjet.subsys.SubsystemManager;
import com.alnoro.xjet.subsys.SubsystemManagerImpl;
import com.alnoro.xjet.util.XPlaneCoordsUtil;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddonPlugin extends AbstractXJetPlugin {

	private static final Logger LOG = LogManager.getLogger(AddonPlugin.class.getSimpleName());
    
    private boolean enabled = false;
    private static AddonPlugin instance;
    private SubsystemManager subsysManager;
       
    public AddonPlugin() {
    
    	if(instance != null)
    		throw new RuntimeException("AddonPlugin allready initialized.");
    	instance = this;                
    }            
   
    /**
     * Failures while building or starting the manager are logged and reported as false instead of
     * thrown.
     */
    public boolean start() {
        try {     	                       	        	
        	subsysManager = new SubsystemManagerImpl();        	        	            
        	subsysManager.start(this);
        	return true;
        	
        } catch ( Exception e ) {
            LOG.log(Level.ERROR, "Could not start addon plugin.", e);            
            return false;
        }
    }        

    public void setEnabled(boolean enabled) {            
        // Repeated calls with the current value do nothing, so the manager only sees real
        // transitions; this relies on start having created the manager.
        if (enabled == this.enabled) return;
        this.enabled = enabled;        
               
        subsysManager.setEnabled(enabled);
     }

    public void receiveMessage(int inFromWho, long inMessage, Object inParam) {
        
    }

    public void stop() {
        try {
        	// Subsystems stop before the shared singletons are cleared; an exception in any step
        	// skips the remaining steps and is only logged.
        	subsysManager.stop();
        	        	
            DatarefManager.getInstance(getPluginDirectory()).clearProps();
            XPlaneCoordsUtil.getInstance().done();
            FlightLoopSupport.getInstance().done();
                        
            LOG.info("Plugin stopped.");
        } catch ( Exception e ) {
            LOG.log(Level.ERROR, "Error calling addon plugin stop.", e);
        } 
    }

	public SubsystemManager getSubsystemManager() {
		return subsysManager;
	}
   
	public static AddonPlugin getInstance() {
		return instance;
	}
		
}
