/*
 * Turns a library object path into a simulator object reference, either synchronously or through
 * AsyncObjectLoad. Given a loader, it first copies the object file and every texture the object
 * names into a per-loader folder under the system temp directory, and the simulator then loads
 * that copy. Without a loader, the path goes to the simulator unchanged. AsyncObjectLoad does the
 * copying on the calling thread, starts the simulator's asynchronous load with itself as callback,
 * and wakes waiting get calls when a reference or an error arrives.
 */
package com.alnoro.xjet.scenery;

import com.alnoro.jxplm.scenery.JXPLMObjectLoadCallback;
import com.alnoro.jxplm.scenery.JXPLMObjectRef;
import com.alnoro.jxplm.scenery.ObjectRefNotFoundException;
import com.alnoro.xjet.resource.ResourceLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectUtils {

    public static class AsyncObjectLoad implements Future<JXPLMObjectRef>, JXPLMObjectLoadCallback {

        private JXPLMObjectRef ref = null;
        private boolean failed = false;
        private Throwable error;

        public AsyncObjectLoad(ResourceLoader loader, String objectPath) {
            try {
                if (loader != null) {
                    File f = new File(objectPath);
                    File folder = f.getParentFile();
                    // Below a temp folder named by the loader's identity the object keeps its path,
                    // so objects of one name in other folders or libraries get copies of their own.
                    File cachedFile = new File(tempPath,
                            System.identityHashCode(loader) + File.separator + objectPath);
                    // With identity hash 12345 and objectPath "trees/oak.obj", the copy goes to
                    // <tmp>/xjet/12345/trees/oak.obj, and temp is <tmp>/xjet/12345/trees.
                    String temp = cachedFile.getParent();
                    // Only a missing object triggers copying. When the object is already cached,
                    // its textures are not checked again.
                    if (!cachedFile.exists()) {
                        new File(temp).mkdirs();
                        File resolvedFile =
                                loader.loadResourceAsFile(objectPath, temp, f.getName());
                        // From here on, objectPath names the temp copy, which is what the
                        // simulator loads.
                        objectPath = resolvedFile.getPath();

                        // copy the textures referenced by the object into the temp directory
                        String[] textures = extractTextures(resolvedFile);

                        File[] textureFiles = new File[textures.length];
                        for (int i = 0; i < textures.length; i++) {
                            // Textures are read relative to the object's folder in the library but
                            // written relative to temp. So "TEXTURE tex/oak.png" copies
                            // "trees/tex/oak.png" to temp/tex/oak.png. A texture path leaving
                            // temp, such as "../x.png", is refused by loadResourceAsFile and fails
                            // the whole load.
                            String resourceName = new File(folder, textures[i]).getPath();
                            // A texture already present, for example one shared with another
                            // object in the same folder, is not copied again.
                            if (!(new File(temp, textures[i]).exists())) {
                                new File(temp, textures[i]).getParentFile().mkdirs();
                                textureFiles[i] =
                                        loader.loadResourceAsFile(resourceName, temp, textures[i]);
                                LOG.info("Texture loaded: " + resourceName);
                            }                        
                        }
                    } else {
                        objectPath = cachedFile.getPath();
                    }
                }
                JXPLMObjectRef.loadAsync(objectPath, this);
            } catch (Throwable t) {
                // Any failure while copying or starting the load is kept for get, which rethrows
                // it wrapped in ExecutionException. The notify wakes any thread already waiting.
                error = t;
                failed = true;
                synchronized (this) {
                    notifyAll();
                }
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            // True only once a reference has arrived, so a failed load never reports done.
            return ref != null;
        }

        @Override
        public JXPLMObjectRef get() throws InterruptedException, ExecutionException {

            synchronized (this) {
                if (ref == null && !failed) {
                    wait();
                }
            }
            if (failed) {
                throw new ExecutionException(error);
            }

            return ref;
        }

        @Override
        public JXPLMObjectRef get(long timeout, TimeUnit unit) throws InterruptedException,
                ExecutionException, TimeoutException {
            synchronized (this) {
                if (ref == null && !failed) {
                    // The timeout becomes milliseconds for Object.wait, so a timeout under 1 ms
                    // turns into wait(0), which waits with no limit. If the wait ends with no
                    // result, null is returned.
                    wait(unit.toMillis(timeout));
                }
            }
            if (failed) {
                throw new ExecutionException(error);
            }
            return ref;
        }

        @Override
        public void objectLoaded(JXPLMObjectRef ref) {
            this.ref = ref;
            // The simulator gives null for an object it could not load.
            if (ref == null) {
                error = new ObjectRefNotFoundException("Object could not be loaded.");
                failed = true;
            }
            synchronized (this) {
                notifyAll();
            }
        }
    }
    private static final Logger LOG = LogManager.getLogger(ObjectUtils.class.getSimpleName());
    /**
     * Starts as the JVM temp directory. The static block below replaces it with the absolute path
     * of its xjet subfolder, which is created when the class is initialized.
     */
    private static String tempPath = System.getProperty("java.io.tmpdir");

    static {
        File path = new File(tempPath, "xjet");
        path.mkdirs();
        tempPath = path.getAbsolutePath();
    }

    public static JXPLMObjectRef loadObject(ResourceLoader loader, String objectPath)
            throws ObjectRefNotFoundException {
        try {
            if (loader != null) {
                File f = new File(objectPath);
                File folder = f.getParentFile();
                // As in AsyncObjectLoad, the object keeps its path below the loader's temp folder.
                File cachedFile = new File(tempPath,
                        System.identityHashCode(loader) + File.separator + objectPath);
                String temp = cachedFile.getParent();
                if (!cachedFile.exists()) {
                    new File(temp).mkdirs();
                    File resolvedFile = loader.loadResourceAsFile(objectPath, temp, f.getName());
                    objectPath = resolvedFile.getPath();

                    // copy the textures referenced by the object into the temp directory
                    String[] textures = extractTextures(resolvedFile);
                    
                    File[] textureFiles = new File[textures.length];
                    for (int i = 0; i < textures.length; i++) {
                        String resourceName = new File(folder, textures[i]).getPath();
                        if (!new File(temp, textures[i]).exists()) {
                            new File(temp, textures[i]).getParentFile().mkdirs();
                            textureFiles[i] =
                                    loader.loadResourceAsFile(resourceName, temp, textures[i]);
                            LOG.info("Texture loaded: " + resourceName);
                        }                        
                    }
                } else {
                    objectPath = cachedFile.getPath();
                }
            }

            return JXPLMObjectRef.load(objectPath);
        } catch (Throwable e) {
            throw new ObjectRefNotFoundException(e.toString());
        }
    }

    public static Future<JXPLMObjectRef> loadObjectAsync(ResourceLoader loader, String objectPath)
            throws ObjectRefNotFoundException {
        // The copying happens inside this constructor, so this call blocks until the files are in
        // place even though the simulator load runs later.
        return new AsyncObjectLoad(loader, objectPath);
    }

    private static String[] extractTextures(File objFile) throws FileNotFoundException, IOException {
        List<String> textures = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(objFile))) {
            String line = reader.readLine();
            while (line != null) {

                // Only lines with TEXTURE at column 0 count, and that includes longer keywords
                // such as TEXTURE_LIT. Indented lines are skipped.
                if (line.startsWith("TEXTURE")) {
                    String[] vals = line.split("\\s+");
                    // The keyword token is cut off and the rest trimmed, so "TEXTURE_LIT  my
                    // tex.png" yields "my tex.png" with its inner space kept.
                    textures.add(line.substring(vals[0].length()).trim());
                }

                line = reader.readLine();
            }
        }

        return textures.toArray(new String[0]);
    }
}
