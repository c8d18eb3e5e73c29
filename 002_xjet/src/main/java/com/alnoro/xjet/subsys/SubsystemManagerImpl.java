/*
 * Builds subsystems from a comma-separated list of class names in the plugin's properties and
 * creates each one by reflection with its no-arg constructor. start must be called first. It
 * stores the plugin, then calls init on every subsystem before starting any of them, both in list
 * order. A class that fails to load is logged and left out, so later calls reach only the
 * subsystems that loaded. setEnabled forwards only real changes of state, and getSubsystem returns
 * the first subsystem whose class is the given type or a subtype of it.
 */
package com.alnoro.xjet.subsys;

import com.alnoro.xjet.XJetPlugin;
import com.alnoro.xjet.util.XJetLogger;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class SubsystemManagerImpl implements SubsystemManager {

    /**
     * start requires this property to be set; each comma-separated piece must be a fully qualified
     * class name.
     */
    private static final String SUBSYSTEM_LIST_PROP = "com.alnoro.xjet.subsystems";

    private static final Logger LOG = XJetLogger.getLogger();

    private List<Subsystem> subsystems = new LinkedList<>();
    private XJetPlugin plugin;
    private boolean enabled = false;

    @Override
    public void start(XJetPlugin plugin) {
        this.plugin = plugin;
        // The split pieces are used as written, so each one must exactly match a class name.
        String[] subsystemClasses = plugin.getPluginProperties().getProperty(SUBSYSTEM_LIST_PROP).split(",");
        for (String subsysClz : subsystemClasses) {
            try {
                Class subsysImplClass = Class.forName(subsysClz);
                subsystems.add((Subsystem) subsysImplClass.newInstance());
            } catch (ReflectiveOperationException e) {
                LOG.log(Level.ERROR, "Could not load module " + subsysClz, e);
            }
        }
        // Every subsystem is initialised before any is started, so each start can rely on all the
        // others having received init.
        initSubsystems();
        startSubsystems();
    }

    @Override
    public void stop() {
        // Forwards stop to each subsystem in load order; the enabled flag is left unchanged.
        subsystems.forEach(subsystem -> {
            subsystem.stop();
        });
    }

    protected void initSubsystems() {
        LOG.debug("Initializing subsystems.");
        subsystems.forEach(subsystem -> {
            LOG.debug("Initializing " + subsystem.getClass().getName());
            subsystem.init(this);
        });
        LOG.debug("Subsystems initialized.");
    }

    protected void startSubsystems() {
        LOG.debug("Starting subsystems.");
        subsystems.forEach(subsystem -> {
            LOG.debug("Starting subsystem " + subsystem.getClass().getName());
            long startTime = System.currentTimeMillis();
            subsystem.start();
            // Elapsed milliseconds are divided by 1000f, so 1250 ms is logged as "1.25 s".
            LOG.debug("Subsystem " + subsystem.getClass().getName() + " started in " 
                    + (System.currentTimeMillis() - startTime) / 1000f + " s.");
        });
        LOG.debug("Subsystems started.");
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Calls that repeat the current value return early; the flag starts false, so
        // setEnabled(false) before any enable does nothing.
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        subsystems.forEach(subsystem -> {
            LOG.debug("Enabling subsystem " + subsystem.getClass().getName());
            long startTime = System.currentTimeMillis();
            subsystem.setEnabled(enabled);
            LOG.debug("Subsystem " + subsystem.getClass().getName() + " enabled in " 
                    + (System.currentTimeMillis() - startTime) / 1000f + " s.");
        });
    }
    
    @Override
    public XJetPlugin getPlugin() {
        return this.plugin;
    }
    
    @Override
    public Subsystem getSubsystem(Class subsysType) {
        // Searches in load order and returns null when nothing matches; passing Subsystem.class
        // returns the first loaded subsystem.
        for(Subsystem subsys : subsystems) {
            if (subsysType.isAssignableFrom(subsys.getClass())) {
                return subsys;
            }
        }
        return null;
    }

}
