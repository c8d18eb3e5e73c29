// Stand-in for the writable upload storage (the CDN's origin) that ProductUploader writes through.
package com.alnoro.stubs.storage;

import com.alnoro.xjet.storage.Storage;
import com.alnoro.xjet.storage.StorageFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps each storage as a folder &lt;origin&gt;/&lt;storage name&gt;/ under the folder named by the
 * system property xjet.storage.origin, in the layout the CDN stand-in serves. Storage names are
 * normalised the way CloudFrontStorage does (lower case, no spaces or plus signs).
 */
public class FolderStorageFactory implements StorageFactory {

    @Override
    public Storage getStorage(String name) {
        File dir = new File(System.getProperty("xjet.storage.origin"), name.toLowerCase().replaceAll("[ \\+]", ""));
        return new FolderStorage(dir);
    }

    static class FolderStorage implements Storage {
        private final File dir;

        FolderStorage(File dir) {
            this.dir = dir;
        }

        @Override
        public InputStream getFileInputStream(String relativePath) throws IOException {
            return new FileInputStream(new File(dir, relativePath));
        }

        @Override
        public OutputStream getFileOutputStream(String relativePath) throws IOException {
            File file = new File(dir, relativePath);
            file.getParentFile().mkdirs();
            return new FileOutputStream(file);
        }

        @Override
        public boolean fileExists(String relativePath) {
            return new File(dir, relativePath).isFile();
        }

        @Override
        public String getSeparator() {
            return "/";
        }

        @Override
        public void storeFile(String relativePath, InputStream is) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void readFile(String relativePath, OutputStream os) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void copyFile(String fromRelativePath, String toRelativePath) {
            throw new UnsupportedOperationException();
        }
    }
}
