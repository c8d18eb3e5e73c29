/*
 * Checks that both resource loaders report a missing resource with FileNotFoundException. The
 * scenery loader, given TArchiveDetector.NULL so no archives are detected, is checked for both the
 * stream and the modified time. The classpath loader is checked when copying the resource to a
 * file.
 */
package com.alnoro.xjet.resource;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;

import net.java.truevfs.access.TArchiveDetector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceLoadersTest {

    @Test
    void aMissingResourceIsNotFound(@TempDir File dir) {
        // a scenery folder without a global xjet.dat
        SceneryResourceLoader scenery = new SceneryResourceLoader(dir, TArchiveDetector.NULL);
        assertThrows(FileNotFoundException.class, () -> scenery.getResourceInputStream("missing.obj"));
        assertThrows(FileNotFoundException.class, () -> scenery.getResourceModified("missing.obj"));
        ClasspathResourceLoader classpath = new ClasspathResourceLoader(ResourceLoadersTest.class.getClassLoader());
        assertThrows(FileNotFoundException.class, () -> classpath.loadResourceAsFile("missing.obj", dir.getPath(), "missing.obj"));
    }
}
