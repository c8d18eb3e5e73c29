/*
 * Declares how an object library is obtained for a scenery directory, library name and addon.
 */
package com.alnoro.xjet.scenery;

import java.io.File;
import java.io.IOException;

public interface LibraryManager {

    public ObjectLibrary loadLibrary(File sceneryDir, String libName, String addonName)
            throws IOException;
}
