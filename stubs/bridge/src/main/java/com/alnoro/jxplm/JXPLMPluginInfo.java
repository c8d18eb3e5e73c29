// Stand-in for the simulator bridge's JXPLMPluginInfo: what the simulator knows of a loaded plugin.
package com.alnoro.jxplm;

public class JXPLMPluginInfo {
    private final String path;

    JXPLMPluginInfo(String path) {
        this.path = path;
    }

    /** The plugin file's path. */
    public String getPath() {
        return path;
    }
}
