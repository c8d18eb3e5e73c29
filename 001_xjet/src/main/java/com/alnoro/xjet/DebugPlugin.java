/*
 * Registers two host commands for debugging: one requests a garbage collection, and the other
 * keeps a growing set of heap blocks until memory runs out, then releases them all.
 */
package com.alnoro.xjet;

import com.alnoro.jxplm.util.JXPLMCommandRef;

import java.util.ArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DebugPlugin extends AbstractXJetPlugin {

    private static final Logger LOG = LogManager.getLogger(DebugPlugin.class.getSimpleName());

    JXPLMCommandRef gcCmd;
    JXPLMCommandRef fillMemCmd;


    @Override
    public boolean start() {
        try {
            gcCmd = JXPLMCommandRef.create("xjet/debug/forceGC", "Force garbage collection");

            gcCmd.registerCommandHandler((ref, cmdPhase) -> {
                // The collection runs only in phase 0, so a single press triggers one collection
                // however many phases the handler receives.
                if (cmdPhase == 0) {
                    System.gc();
                }
                return true;
            }, true);

            fillMemCmd = JXPLMCommandRef.create("xjet/debug/fillMemory", "Fill heap memory");
            // There is no phase check here, so every phase the handler receives adds another
            // block.
            fillMemCmd.registerCommandHandler((ref, cmdPhase) -> {
                fillMemory();
                return true;
            }, true);
        } catch (Exception e) {
            LOG.log(Level.WARN, "Could not init cmd.", e);
        }

        return true;
    }

    @Override
    public void stop() {

    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void receiveMessage(int from, long message, Object param) {

    }

    ArrayList<Object> data = new ArrayList<>();

    /**
     * Each call keeps another long[102400], which is 819,200 bytes of element data, in data. On
     * OutOfMemoryError the whole list is cleared so the blocks can be collected.
     */
    private void fillMemory() {
        try {
            data.add(new long[100 * 1024]);
        } catch (OutOfMemoryError e) {
            data.clear();
            LOG.log(Level.WARN, "Out of memory detected.", e);
        }
    }
}
