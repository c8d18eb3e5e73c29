/*
 * Callbacks an updater's listener gets on state changes and download progress.
 */
package com.alnoro.xjet.manager;

public interface ProductUpdateListener {

    void stateChanged(ProductUpdater.UpdateState newState);

    void bytesDownloaded();

}
