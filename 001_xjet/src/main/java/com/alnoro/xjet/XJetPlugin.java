package com.alnoro.xjet;

import com.alnoro.xjet.resource.ResourceLoader;

import java.io.File;
import java.util.Properties;

/**
 * An XJet add-on plugin as GlobalPlugin loads it: the folder, properties and resource loader are
 * set before start().
 */
public interface XJetPlugin {

    boolean start();

    void stop();

    void setEnabled(boolean enabled);

    void setPluginDirectory(File pluginDir);

    File getPluginDirectory();

    void setPluginProperties(Properties pluginProperties);

    Properties getPluginProperties();

    void setPluginResourceLoader(ResourceLoader pluginResourceLoader);

    ResourceLoader getPluginResourceLoader();

    void addPluginListener(XJetPluginListener listener);

    void removePluginListener(XJetPluginListener listener);

    void requestReload();
}
