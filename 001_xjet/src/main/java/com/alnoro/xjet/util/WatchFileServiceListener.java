/*
 * Callback that receives the canonical absolute path of a modified watched file.
 */
package com.alnoro.xjet.util;

public interface WatchFileServiceListener {
    void fileChanged(String filename);
}
