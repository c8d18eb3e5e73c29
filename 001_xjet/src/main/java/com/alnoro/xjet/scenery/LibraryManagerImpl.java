/*
 * Creates object libraries on demand and caches each one by name.
 */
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
        // The cache key is libName alone, so a later call with another sceneryDir or addonName
        // gets the library built first.
        ObjectLibrary library = libraries.get(libName);
        if (library != null) {
            return library;
        }

        // build object library
        File libraryDir = new File(sceneryDir, "Custom Scenery");
        File objDirs = new File(libraryDir, libName);

        // If construction throws, nothing is cached and the next call tries again.
        library = new ObjectLibrary(objDirs, addonName);
        libraries.put(libName, library);
        return library;
    }
}
