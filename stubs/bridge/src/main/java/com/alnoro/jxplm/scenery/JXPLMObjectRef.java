// Stand-in for the simulator bridge's JXPLMObjectRef: a loaded object file. A path is absolute or
// relative to the X-Plane folder; a file that exists loads.
package com.alnoro.jxplm.scenery;

import com.alnoro.jxplm.sim.Host;

import java.io.File;

public class JXPLMObjectRef {
    private final File file;

    private JXPLMObjectRef(File file) {
        this.file = file;
    }

    public static JXPLMObjectRef load(String path) throws ObjectRefNotFoundException {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(Host.xplaneHome(), path);
        }
        if (!file.isFile()) {
            throw new ObjectRefNotFoundException("Object not found: " + path);
        }
        return new JXPLMObjectRef(file);
    }

    /** Loads on a later frame and calls back there. */
    public static void loadAsync(String path, JXPLMObjectLoadCallback callback) {
        Host.invokeLater(() -> {
            JXPLMObjectRef ref;
            try {
                ref = load(path);
            } catch (ObjectRefNotFoundException e) {
                ref = null;
            }
            callback.objectLoaded(ref);
        });
    }

    @Override
    public String toString() {
        return "JXPLMObjectRef[" + file + "]";
    }
}
