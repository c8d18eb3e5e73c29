/*
 * Resolves resources for one scenery directory in three steps. It tries a plain file under the
 * directory, then an archive beside it named after the resource with ".dat" appended, then a
 * global xjet.dat archive. The existence, stream and time lookups all follow that order, and the
 * given archive detector decides which files TrueVFS opens as archives.
 */
package com.alnoro.xjet.resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

public class SceneryResourceLoader extends BaseResourceLoader {

    private File sceneryDir;
    private PlainFileResourceLoader fileLoader;
    private TFileResourceLoader datLoader;
    private TArchiveDetector detector;

    public SceneryResourceLoader(File sceneryDir, TArchiveDetector detector) {
        this.fileLoader = new PlainFileResourceLoader(sceneryDir);
        this.detector = detector;
        this.sceneryDir = sceneryDir;
        // The global archive is looked for only once, here. An xjet.dat created later is not seen,
        // and datLoader stays null when the file is absent.
        File datFile = new File(sceneryDir, "xjet.dat");
        if (datFile.exists()) {
            this.datLoader = new TFileResourceLoader(new TFile(datFile, detector));
        }
    }

    @Override
    public boolean resourceExists(String resourceName) {
        // check plain file first
        if (fileLoader.resourceExists(resourceName)) {
            return true;
        }

        // then check if resource is a dat file
        if (fileLoader.resourceExists(resourceName + ".dat")) {
            return true;
        }

        // check global dat file keeping last
        if (datLoader != null) {
            return datLoader.resourceExists(resourceName);
        }
        return false;
    }

    @Override
    public InputStream getResourceInputStream(String resourceName) throws IOException,
            FileNotFoundException {
        if (fileLoader.resourceExists(resourceName)) {
            return fileLoader.getResourceInputStream(resourceName);
        }

        if (fileLoader.resourceExists(resourceName + ".dat")) {
            File datFile = new File(sceneryDir, resourceName + ".dat");
            // The archive entry is the last path segment. With "/" as separator,
            // "objects/tree.obj" opens entry "tree.obj" inside "objects/tree.obj.dat". A name with
            // no separator gives lastIndexOf -1, so the whole name is used.
            String entryName = resourceName.substring(resourceName.lastIndexOf(File.separator)
                    + File.separator.length());
            return new TFileInputStream(new TFile(datFile, entryName, detector));
        }

        if (datLoader == null) {
            throw new FileNotFoundException("Resource " + resourceName + " does not exists.");
        }
        return datLoader.getResourceInputStream(resourceName);
    }

    @Override
    public boolean resourceDirectoryExists(String resourceName) throws IOException {
        // Archives named after single resources are not consulted here, only the plain directory
        // and the global archive.
        return fileLoader.resourceDirectoryExists(resourceName)
                || (datLoader != null && datLoader.resourceDirectoryExists(resourceName));
    }

    @Override
    public long getResourceModified(String resourceName) throws FileNotFoundException {
        if (fileLoader.resourceExists(resourceName)) {
            return fileLoader.getResourceModified(resourceName);
        }

        if (fileLoader.resourceExists(resourceName + ".dat")) {
            File datFile = new File(sceneryDir, resourceName + ".dat");
            String entryName = resourceName.substring(resourceName.lastIndexOf(File.separator)
                    + File.separator.length());
            // Reads the time of the entry inside the archive, not the time of the archive file.
            return new TFile(datFile, entryName, detector).lastModified();
        }

        if (datLoader == null) {
            throw new FileNotFoundException("Resource " + resourceName + " does not exists.");
        }
        return datLoader.getResourceModified(resourceName);
    }
}
