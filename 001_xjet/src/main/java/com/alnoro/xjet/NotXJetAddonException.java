package com.alnoro.xjet;

/**
 * This is thrown if a folder is not a compatible XJet addon. That case must be ignored.
 */
public class NotXJetAddonException extends Exception {

    /**
     * Thrown by loadPlugin when the folder has no xjet.properties.
     */
    public NotXJetAddonException() {
        
    }
    
    public NotXJetAddonException (String message) {
        super(message);
    }    
}
