/*
 * Supplies the Storage that belongs to a given project ID.
 */
package com.alnoro.xjet.storage;

public interface StorageFactory {
    public Storage getStorage(String projectId);
}
