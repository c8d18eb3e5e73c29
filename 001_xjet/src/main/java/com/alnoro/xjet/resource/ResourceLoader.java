/*
 * Contract shared by the loaders here: look up a named resource, open it, test for a directory,
 * copy it to a file, and read its modification time.
 */
package com.alnoro.xjet.resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface ResourceLoader {

    boolean resourceExists(String resourceName);

    InputStream getResourceInputStream(String resourceName) throws IOException,
            FileNotFoundException;

    boolean resourceDirectoryExists(String resourceName) throws IOException;

    File loadResourceAsFile(String resourceName, String targetDir, String targetName)
            throws IOException, FileNotFoundException;

    long getResourceModified(String resourceName) throws FileNotFoundException;
}
