/*
 * Base class for XJet plugins. It fixes the name, signature and description reported to the host.
 * It stores the directory, properties and resource loader that GlobalPlugin.loadPlugin injects
 * before calling start, and it passes reload requests to the registered listeners, which decide
 * what reloading means.
 */
package com.alnoro.xjet;

import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.xjet.resource.ResourceLoader;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class AbstractXJetPlugin extends JXPLMPlugin implements XJetPlugin {

    @Override
    public String getName() {
        return "XJet";
    }

    @Override
    public String getSignature() {
        return "com.alnoro.xjet.XJetPlugin";
    }

    @Override
    public String getDescription() {
        return "XJet internal plugin.";
    }

    private File pluginDir;
    private Properties pluginProperties;
    private ResourceLoader pluginResourceLoader;
    /**
     * Kept in insertion order. A listener added twice is notified twice, and removePluginListener
     * drops only the first match.
     */
    private List<XJetPluginListener> listeners = new LinkedList<>();

    @Override
    public void setPluginDirectory(File pluginDir) {
        this.pluginDir = pluginDir;
    }

    @Override
    public File getPluginDirectory() {
        return pluginDir;
    }

    @Override
    public void setPluginProperties(Properties pluginProperties) {
        this.pluginProperties = pluginProperties;
    }

    @Override
    public Properties getPluginProperties() {
        return pluginProperties;
    }

    @Override
    public void setPluginResourceLoader(ResourceLoader pluginResourceLoader) {
        this.pluginResourceLoader = pluginResourceLoader;
    }

    @Override
    public ResourceLoader getPluginResourceLoader() {
        return pluginResourceLoader;
    }

    @Override
    public void addPluginListener(XJetPluginListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePluginListener(XJetPluginListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls each listener in turn on the caller's thread. GlobalPlugin's listener stops this
     * instance and loads a new one from the same folder, so the caller should not use this
     * instance after the call.
     */
    @Override
    public void requestReload() {
        for (XJetPluginListener listener : listeners) {
            listener.reload();
        }
    }
}
