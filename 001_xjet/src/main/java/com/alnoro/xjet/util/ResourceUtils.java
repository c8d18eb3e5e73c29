/*
 * Gives the last-modified time of a resource connection in milliseconds since the epoch, choosing
 * the source by connection type.
 */
package com.alnoro.xjet.util;

import com.alnoro.xjet.resource.ClasspathResourceLoader;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URLConnection;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceUtils {
    public static long getConnectionLastModified(URLConnection uc) {
        try {
            long ts;
            // Jar URLs take the entry's own timestamp, tfile URLs take the backing TFile's, and
            // anything else takes the connection's generic value.
            if (uc instanceof JarURLConnection)
                ts = ((JarURLConnection) uc).getJarEntry().getTime();
            else if (uc instanceof TFileClassLoader.TFileURLConnection)
                ts = ((TFileClassLoader.TFileURLConnection) uc).file.lastModified();
            else
                ts = uc.getLastModified();
            return ts;
        } catch (IOException e) {
            Logger logger = LogManager.getLogger(ClasspathResourceLoader.class.getName());

            logger.log(Level.ERROR, "", e);
            // An I/O failure is logged under ClasspathResourceLoader's logger and reported as 0,
            // the value URLConnection also uses for an unknown time.
            return 0;
        }
    }
}
