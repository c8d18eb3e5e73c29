/*
 * Serves resources as ordinary files, each name resolved under a root directory.
 */
package com.alnoro.xjet.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PlainFileResourceLoader extends BaseResourceLoader {

    private File root;

    /**
     * Constructor
     *
     * @param f A directory on file system which contains resources.
     */
    public PlainFileResourceLoader(File f) {
        this.root = f;
    }

    @Override
    public InputStream getResourceInputStream(String resourceName) throws IOException,
            FileNotFoundException {
        // FileInputStream throws FileNotFoundException when the file is missing or is a directory,
        // so no separate existence check is made.
        return new FileInputStream(new File(root, resourceName));
    }

    @Override
    public boolean resourceExists(String resourceName) {
        return new File(root, resourceName).exists();
    }

    @Override
    public boolean resourceDirectoryExists(String resourceName) throws IOException {
        return new File(root, resourceName).isDirectory();
    }

    @Override
    public long getResourceModified(String resourceName) {
        // File.lastModified gives 0 for a missing file instead of throwing.
        return new File(root, resourceName).lastModified();
    }
}
