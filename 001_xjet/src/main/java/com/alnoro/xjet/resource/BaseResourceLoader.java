/*
 * Copies a resource, read from the subclass's getResourceInputStream, into a named file, refusing
 * any target that does not resolve strictly inside the target directory. Subclasses supply only
 * the lookup methods.
 */
package com.alnoro.xjet.resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class BaseResourceLoader implements ResourceLoader {

    @Override
    public File loadResourceAsFile(String resourceName, String targetDir, String targetName)
            throws IOException, FileNotFoundException {
        InputStream stream = getResourceInputStream(resourceName);
        try {
            Path path = FileSystems.getDefault().getPath(targetDir, targetName);
            Path base = FileSystems.getDefault().getPath(targetDir).toAbsolutePath().normalize();
            Path target = path.toAbsolutePath().normalize();
            // Both paths are made absolute and normalized before they are compared. So targetDir
            // "/tmp/x" with targetName "../y" gives "/tmp/y" and is rejected, and so is an empty
            // targetName, which resolves to the directory itself.
            if (target.equals(base) || !target.startsWith(base)) {
                throw new IOException("Target " + targetName + " is outside of " + targetDir);
            }
            Files.copy(stream, path);
            return path.toFile();
        } finally {
            stream.close();
        }
    }
}
