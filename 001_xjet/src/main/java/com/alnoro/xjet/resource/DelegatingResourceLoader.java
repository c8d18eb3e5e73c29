/*
 * Chains several loaders behind one ResourceLoader. Every query walks the list in order and the
 * first loader that has the name answers, so earlier loaders shadow later ones. The list is filled
 * through the constructor, through addResourceLoader, or directly by subclasses.
 */
package com.alnoro.xjet.resource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

public class DelegatingResourceLoader extends BaseResourceLoader {

    /**
     * Protected so subclasses such as PluginResourceLoader can fill it in their constructors. List
     * order is priority, and duplicates are kept.
     */
    protected ArrayList<ResourceLoader> loaders = new ArrayList<ResourceLoader>();

    public DelegatingResourceLoader() {
    }

    public void addResourceLoader(ResourceLoader loader) {
        loaders.add(loader);
    }

    /**
     * Removes only the first entry equal to loader, as ArrayList.remove does.
     */
    public void removeResourceLoader(ResourceLoader loader) {
        loaders.remove(loader);
    }

    /**
     * Constructor
     *
     * @param loaders List of loaders ordered by priority with higher priority first.
     */
    public DelegatingResourceLoader(Collection<ResourceLoader> loaders) {
        this.loaders.addAll(loaders);
    }

    @Override
    public boolean resourceExists(String resourceName) {
        for (ResourceLoader l : this.loaders) {
            if (l.resourceExists(resourceName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public InputStream getResourceInputStream(String resourceName) throws IOException,
            FileNotFoundException {
        for (ResourceLoader l : this.loaders) {
            // The loader that confirms existence also supplies the stream, so a name present in
            // two loaders comes from the earlier one.
            if (l.resourceExists(resourceName)) {
                return l.getResourceInputStream(resourceName);
            }
        }
        throw new FileNotFoundException("Resource " + resourceName + " does not exists.");
    }

    @Override
    public boolean resourceDirectoryExists(String resourceName) throws IOException {
        for (ResourceLoader l : this.loaders) {
            // Asks each loader about directories rather than resources. With an empty list this
            // and resourceExists give false, while the stream and time lookups throw
            // FileNotFoundException.
            if (l.resourceDirectoryExists(resourceName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getResourceModified(String resourceName) throws FileNotFoundException {
        for (ResourceLoader l : this.loaders) {
            if (l.resourceExists(resourceName)) {
                return l.getResourceModified(resourceName);
            }
        }
        throw new FileNotFoundException("Resource " + resourceName + " does not exists.");
    }
}
