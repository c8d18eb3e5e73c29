// Stand-in for the simulator bridge's JXPLMPlugin: the base of a plugin the simulator loads. The
// plugins, their ids and files are kept by the stand-in's host (com.alnoro.jxplm.sim.Host).
package com.alnoro.jxplm;

import com.alnoro.jxplm.sim.Host;

public abstract class JXPLMPlugin {
    public abstract String getName();

    public abstract String getSignature();

    public abstract String getDescription();

    public abstract boolean start();

    public abstract void stop();

    public abstract void setEnabled(boolean enabled);

    /** Messages: 102 plane loaded, 106 plane unloaded; param the plane index as Integer. */
    public abstract void receiveMessage(int from, long message, Object param);

    public static boolean isInsideXPlane() {
        return Host.insideXPlane;
    }

    public static int getMyId() {
        return Host.myId;
    }

    public static JXPLMPluginInfo getPluginInfo(int id) {
        return Host.plugin(id) == null ? null : new JXPLMPluginInfo(Host.PLUGIN_PATHS.get(id - 1));
    }

    public static int findPluginBySignature(String signature) throws PluginNotFoundException {
        for (int i = 0; i < Host.PLUGINS.size(); i++) {
            try {
                if (signature.equals(Host.PLUGINS.get(i).getSignature())) {
                    return i + 1;
                }
            } catch (UnsupportedOperationException e) {
                // a plugin that gives no signature matches none
            }
        }
        throw new PluginNotFoundException("No plugin with signature " + signature);
    }

    /** Sends a message to a loaded plugin, or to all of them for id -1. */
    public static void sendMessage(int pluginId, int message, Object param) {
        for (int id = 1; id <= Host.PLUGINS.size(); id++) {
            if (pluginId == -1 || pluginId == id) {
                Host.plugin(id).receiveMessage(getMyId(), message, param);
            }
        }
    }
}
