// Stand-in for the simulator bridge's JXPLMObjectLoadCallback: told when an asynchronous load ends
// (null when the object could not be loaded).
package com.alnoro.jxplm.scenery;

public interface JXPLMObjectLoadCallback {
    void objectLoaded(JXPLMObjectRef ref);
}
