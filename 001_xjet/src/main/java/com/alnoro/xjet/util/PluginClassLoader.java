/*
 * Class loader for a plugin directory. Each .jar file, and any entry named classes, inside its lib
 * subdirectory becomes a search root for TFileClassLoader. Those roots are consulted only after
 * delegation to the loader that loaded this class.
 */
package com.alnoro.xjet.util;

import net.java.truevfs.access.TFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginClassLoader extends TFileClassLoader {
    private static final String LIB_DIR = "lib";
    private static final String CLASSES_DIR = "classes";
    private static final Logger LOG = LogManager.getLogger(PluginClassLoader.class.getSimpleName());

    public PluginClassLoader(TFile path) {
        super(new TFile[0], PluginClassLoader.class.getClassLoader());

        TFile libDir = new TFile(path, LIB_DIR);
        if (!libDir.exists()) {
            // Without a lib directory the loader has no roots, so every lookup is answered by the
            // parent or fails.
            return;
        }

        for (TFile libFile : libDir.listFiles()) {
            if (libFile.getName().endsWith(".jar") || libFile.getName().equals(CLASSES_DIR))
                super.addFile(libFile);
        }
    }
}
