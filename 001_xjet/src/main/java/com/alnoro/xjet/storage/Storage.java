/*
 * Declares file operations on a store addressed by relative paths: writing from or reading into
 * streams, opening raw streams, copying between two paths and testing existence. getSeparator
 * gives the separator those relative paths should use.
 */
package com.alnoro.xjet.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Storage {
    public void storeFile(String relativePath, InputStream is) throws IOException;
    public void readFile(String relativePath, OutputStream os) throws IOException;
    public InputStream getFileInputStream(String relativePath) throws IOException;
    public OutputStream getFileOutputStream(String relativePath) throws IOException;
    public void copyFile(String fromRelativePath, String toRelativePath) throws IOException;
    public boolean fileExists(String relativePath) throws IOException;
    public String getSeparator();
}
