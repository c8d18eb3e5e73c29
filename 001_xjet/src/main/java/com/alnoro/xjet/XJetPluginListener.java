package com.alnoro.xjet;

/**
 * Told when a plugin asks to be reloaded.
 */
public interface XJetPluginListener {

    void reload();
}
