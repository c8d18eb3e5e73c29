/*
 * Starts a program whose main class is named in a launcher properties file. It walks up from the
 * jar holding this class to the nearest ancestor directory named "xjet". It copies every launcher
 * property into the system properties, then sets xplane.home and addon.home. It collects the jars
 * under lib/common, lib/remote and the addon's lib into a child class loader, then calls the named
 * class's main with the same arguments. The properties must be loaded first, because addon.name
 * and mainClass are read from them.
 */
package com.alnoro.xjet.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class Main {

    private static final Logger LOG = Logger.getLogger(Main.class.getSimpleName());

    public static final String LAUNCHER_PROPERTIES = "xjet-launcher.properties";

    public static void main(String[] args) throws Exception {
        String currentDir = System.getProperty("user.dir");
        // The resource URL has the form "jar:file:...!/entry", so dropping the first four
        // characters and cutting at "!" leaves the jar's file URL; this relies on the class being
        // loaded from a jar.
        String jarUrlString = Main.class.getClassLoader().getResource("com/alnoro/xjet/remote/Main.class").toString().substring(4);
        String jarPath = jarUrlString.substring(0, jarUrlString.indexOf("!"));
        // find the xjet directory from the jar location
        URL jarUrl = new URL(jarPath);
        File xjetDir = findXJetDir(new File(jarUrl.toURI()));
        File propertiesFile = null;
        if (System.getProperty("xjet.launcher.properties") != null) {
            propertiesFile = new File(System.getProperty("xjet.launcher.properties"));
        } else {
            File binDir = new File(xjetDir, "bin");
            propertiesFile = new File(binDir, Main.LAUNCHER_PROPERTIES);
        }
        if (!propertiesFile.exists()) {
            System.err.println("Launcher properties file not found: " + propertiesFile.getAbsolutePath());
            System.exit(1);
        }
        Properties properties = new Properties();
        properties.load(new FileInputStream(propertiesFile));
        Iterator iter = properties.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            // The launched program can read every launcher setting through System.getProperty.
            System.setProperty(entry.getKey().toString(), entry.getValue().toString());
        }
        // set the xplane home
        File xplaneHome = xjetDir.getParentFile().getParentFile().getParentFile();
        // The X-Plane home is the third ancestor of the xjet directory, so .../home/a/b/xjet gives
        // .../home.
        System.setProperty("xplane.home", xplaneHome.getAbsolutePath());
        LOG.info("XPlane home: " + xplaneHome.getAbsolutePath());
        List<URL> classPath = new LinkedList<URL>();
        File libDir = new File(xjetDir, "lib");
        addClassPath(classPath, new File(libDir, "common"));
        addClassPath(classPath, new File(libDir, "remote"));
        // set the addon home
        File global = new File(xjetDir, "global");
        // The addon folder is global/<addon.name> under xjet, with "manager" used when the
        // property is absent.
        File addonDir = new File(global, properties.getProperty("addon.name", "manager"));
        System.setProperty("addon.home", addonDir.getAbsolutePath());
        LOG.info("Addon home: " + addonDir.getAbsolutePath());
        File addonLibDir = new File(addonDir, "lib");
        if (addonLibDir.exists()) {
            addClassPath(classPath, addonLibDir);
        }
        // create and execute the launch class
        LOG.info("Listing classpath:");
        Iterator<URL> i = classPath.iterator();
        while(i.hasNext()) {
            LOG.info(i.next().toString());
        }
        // Parenting on this class's loader keeps the launcher's own classes visible to the loaded
        // code.
        URLClassLoader classLoader = new URLClassLoader(classPath.toArray(new URL[0]), Main.class.getClassLoader());
        // Libraries that look up their services through the context loader (TrueVFS) find them there.
        Thread.currentThread().setContextClassLoader(classLoader);
        Class clazz = classLoader.loadClass(properties.getProperty("mainClass"));
        Method method = clazz.getMethod("main", new Class[] {String[].class});
        // The static method needs no target, and the array is wrapped so it arrives as the single
        // String[] argument.
        method.invoke(null, new Object[] {args});
    }

    /**
     * Recurses through parents until it finds a directory named exactly "xjet", giving null past
     * the filesystem root or for a missing path.
     */
    private static File findXJetDir(File dir) {
        if (dir == null) return null;
        if (!dir.exists()) return null;
        if (dir.isDirectory()) {
            if ("xjet".equals(dir.getName())) return dir;
            return findXJetDir(dir.getParentFile());
        } else {
            return findXJetDir(dir.getParentFile());
        }
    }

    private static void addClassPath(List<URL> classPath, File dir) throws Exception {
        File[] jars = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File folder, String name) {
                return name.endsWith(".jar");
            }
        });
        // Jars are appended in the order listFiles returns them, which the JDK does not fix.
        for (File jar : jars) {
            classPath.add(jar.toURI().toURL());
        }
    }

}
