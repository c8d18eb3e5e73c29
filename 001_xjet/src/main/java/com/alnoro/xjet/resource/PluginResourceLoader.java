/*
 * Builds a delegating chain with baseFile first, then each entry of pluginsDir, so the base
 * shadows every plugin. If pluginsDir is not a directory, only the base is searched.
 */
package com.alnoro.xjet.resource;

import net.java.truevfs.access.TFile;

public class PluginResourceLoader extends DelegatingResourceLoader {

    public PluginResourceLoader(TFile baseFile, TFile pluginsDir) {
        this.loaders.add(new TFileResourceLoader(baseFile));
        if (pluginsDir.isDirectory()) {
            for (TFile pluginFile : pluginsDir.listFiles()) {
                this.loaders.add(new TFileResourceLoader(pluginFile));
            }
        }
    }
}
