/*
 * Finds resources through a supplied ClassLoader and serves their streams and modification times,
 * while copying to a file comes from BaseResourceLoader.
 */
package com.alnoro.xjet.resource;

import com.alnoro.xjet.util.ResourceUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

public class ClasspathResourceLoader extends BaseResourceLoader {

    private ClassLoader classLoader;

    /**
     * Constructor
     *
     * @param classLoader The classloader responsible for loading resources.
     */
    public ClasspathResourceLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public boolean resourceExists(String resourceName) {
        return this.classLoader.getResource(resourceName) != null;
    }

    @Override
    public InputStream getResourceInputStream(String resourceName) throws IOException,
            FileNotFoundException {
        // Existence is checked first, so a missing name gives FileNotFoundException rather than
        // the null that getResourceAsStream returns.
        if (!resourceExists(resourceName)) {
            throw new FileNotFoundException("Resource " + resourceName + " does not exists.");
        }
        return this.classLoader.getResourceAsStream(resourceName);
    }

    @Override
    public boolean resourceDirectoryExists(String resourceName) throws IOException {
        // Any resource the class loader finds counts here, so this gives exactly the same answer
        // as resourceExists.
        return this.classLoader.getResource(resourceName) != null;
    }

    @Override
    public long getResourceModified(String resourceName) throws FileNotFoundException {
        try {
            // The FileNotFoundException thrown here is an IOException, so the catch below takes it
            // too: a missing resource, like a failed connection, ends in an error log and a result
            // of 0.
            if (!resourceExists(resourceName)) {
                throw new FileNotFoundException();
            }
            return ResourceUtils.getConnectionLastModified(this.classLoader.getResource(resourceName)
                    .openConnection());
        } catch (IOException ex) {
            LogManager.getLogger(ClasspathResourceLoader.class.getName()).log(Level.ERROR, "", ex);
            return 0;
        }
    }
}
