package com.alnoro.xjet.scenery;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LibraryManagerImpl implements LibraryManager {

    private Map<String, ObjectLibrary> libraries = new HashMap<String, ObjectLibrary>();

    @Override
    public ObjectLibrary loadLibrary(File sceneryDir, String libName, String addonName)
            throws IOException {
        ObjectLibrary l = libraries.get(libName);
        if (l != null) {
            return l;
        }

        // build object library
        File libraryDir = new File(sceneryDir, "Custom Scenery");
        File objDirs = new File(libraryDir, libName);

        l = new ObjectLibrary(objDirs, addonName);
        libraries.put(libName, l);
        return l;
    }
}
