/*
 * Resolves every name as a TrueVFS path under a root, which may itself be an archive such as
 * xjet.dat, and answers each query from that path.
 */
package com.alnoro.xjet.resource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

public class TFileResourceLoader extends BaseResourceLoader {

    private TFile root;

    public TFileResourceLoader(TFile root) {
        this.root = root;
    }

    @Override
    public InputStream getResourceInputStream(String resourceName) throws IOException,
            FileNotFoundException {
        // There is no prior existence check, so a missing entry makes TFileInputStream throw.
        return new TFileInputStream(new TFile(root, resourceName));
    }

    @Override
    public boolean resourceExists(String resourceName) {
        return new TFile(root, resourceName).exists();
    }

    @Override
    public boolean resourceDirectoryExists(String resourceName) throws IOException {
        return new TFile(root, resourceName).isDirectory();
    }

    @Override
    public long getResourceModified(String resourceName) throws FileNotFoundException {
        return new TFile(root, resourceName).lastModified();
    }
}
