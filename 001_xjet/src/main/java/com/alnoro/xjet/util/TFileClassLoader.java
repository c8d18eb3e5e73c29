/*
 * Class loader that searches an ordered list of TFile roots for class files and resources.
 * findClass maps a binary class name to a relative path and defines the class from the first root
 * holding a regular file there. findResource and findResources return tfile: URLs whose stream
 * handler is bound to the matched TFile, so the URLs open without a globally registered protocol.
 * TFileURLConnection exposes that TFile to ResourceUtils for timestamps. Roots added later with
 * addFile are searched after the earlier ones.
 */
package com.alnoro.xjet.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TFileClassLoader extends ClassLoader {
    private static final Logger LOG = LogManager.getLogger(TFileClassLoader.class.getSimpleName());
    private static final String TFILE_PROTOCOL = "tfile";
    /**
     * Roots in search order; an earlier root shadows later ones for both classes and resources.
     */
    private List<TFile> files = new ArrayList<TFile>();

    public TFileClassLoader(TFile[] files) {
        super();
        for (TFile tFile : files) {
            this.files.add(tFile);
        }
    }

    public TFileClassLoader(TFile[] files, ClassLoader parent) {
        super(parent);
        for (TFile tFile : files) {
            this.files.add(tFile);
        }
    }

    public void addFile(TFile file) {
        this.files.add(file);
    }

    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
        // For example, com.a.B becomes com/a/B.class where the separator is a slash.
        String path = name.replace('.', File.separatorChar).concat(".class");
        for (final TFile root : files) {
            try {
                TFile file = new TFile(root, path);
                if (!file.isFile())
                    continue;

                final InputStream in = new TFileInputStream(file);
                try {
                    final byte[] classBytes = IOUtils.toByteArray(in);
                    return defineClass(name, classBytes, 0, classBytes.length);
                } finally {
                    in.close();
                }
            } catch (final Exception ex) {
                // A failing root is logged and skipped so later roots can still supply the class.
                // ClassNotFoundException follows only once every root has been tried.
                LOG.log(Level.INFO, "Exception while loading class.", ex);
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    protected URL findResource(String name) {
        for (TFile root : files) {
            TFile dest = new TFile(root, name);
            if (dest.isFile()) {
                try {
                    return toURL(dest);
                } catch (Exception ex) {
                    LOG.log(Level.WARN, "Could not convert resource to URL: " + name, ex);
                }
            }
        }
        return null;
    }

    /**
     * Collects matches from all roots in root order, rather than stopping at the first match.
     */
    protected Enumeration<URL> findResources(String name) {
        List<URL> out = new ArrayList<URL>();
        for (TFile root : files) {
            TFile dest = new TFile(root, name);
            if (dest.isFile()) {
                try {
                    out.add(toURL(dest));
                } catch (Exception ex) {
                    LOG.log(Level.WARN, "Could not convert resource to URL: " + name, ex);
                }
            }
        }
        return new IteratorEnumerator<URL>(out.iterator());
    }

    private URL toURL(TFile file) throws MalformedURLException {
        // The handler is passed explicitly, so the URL resolves to this TFile instead of going
        // through the JVM's protocol handler lookup.
        return new URL(null, TFILE_PROTOCOL + ":" +file.toString(), new TFileURLStreamHandler(file));
    }

    /*
     * tfile URL connection
     */
    static class TFileURLConnection extends URLConnection {
        /**
         * Package-visible so ResourceUtils can read the file's last-modified time directly.
         */
        TFile file;

        TFileURLConnection(TFile file, URL url) {
            super(url);
            this.file = file;
        }

        @Override
        public void connect() throws IOException {
            // Only checks that the file exists; the stream itself is opened in getInputStream.
            if (!file.exists()) {
                throw new IOException("File does not exists: " + super.url.getFile());
            }
        }

        public InputStream getInputStream() throws IOException {
            return new TFileInputStream(file);
        }
    }

    static class TFileURLStreamHandler extends URLStreamHandler {
        private TFile file;

        public TFileURLStreamHandler(TFile file) {
            this.file = file;
        }
        protected URLConnection openConnection(URL url) throws IOException {
            return new TFileURLConnection(file, url);
        }
    }
}
