/*
 * Loads scenery objects by path and caches each reference under the path the caller asked for, so
 * repeated requests return the same reference. When a resource loader is set, the object file and
 * each texture named on a line starting with TEXTURE are first copied into the temp path. The
 * object is then loaded from that copy, and the copies are deleted afterwards. parseObjects reads
 * a comma-separated scenery file, loads each object through loadObject relative to a base
 * directory, and returns one ObjectInstance per usable line.
 */
package com.alnoro.xjet.scenery.objs;

import com.alnoro.jxplm.scenery.JXPLMObjectRef;
import com.alnoro.jxplm.scenery.ObjectRefNotFoundException;
import com.alnoro.xjet.resource.ResourceLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectManager {
    
    /**
     * Keyed by the path passed to loadObject; nothing here ever removes an entry.
     */
    private Map<String, JXPLMObjectRef> objects = new HashMap<>();
    private ResourceLoader resourceLoader;
    private String tempPath;
    
    /**
     * With no resource loader, loadObject hands paths straight to JXPLMObjectRef.load and copies
     * nothing.
     */
    public ObjectManager() {
        
    }
    
    public ObjectManager(ResourceLoader resourceLoader, String tempPath) {
        this.resourceLoader = resourceLoader;
        this.tempPath = tempPath;
    }
    
    /**
     * An IOException while copying resources is rethrown as ObjectRefNotFoundException carrying
     * the exception text.
     */
    public JXPLMObjectRef loadObject(String path) throws ObjectRefNotFoundException {
        if (objects.containsKey(path)) {
            return objects.get(path);
        }
        // cache under the requested path, not the temporary copy
        String key = path;
        try {
            File objFile = null;
            File[] textureFiles = null;
            if (resourceLoader != null) {
                File f = new File(path);
                // Texture names from the object file are resolved against the directory of the
                // requested path, not against the temp copy.
                File parent = f.getParentFile();
                objFile = resourceLoader.loadResourceAsFile(path, tempPath, f.getName());
                // From here on, path points at the temp copy, which is what JXPLMObjectRef.load
                // reads.
                path = objFile.getPath();
                String[] textures = extractTextures(objFile);
                textureFiles = new File[textures.length];
                for (int i=0; i<textures.length; i++) {
                    String t = textures[i];
                    t = new File(parent, t).getPath();
                    textureFiles[i] = resourceLoader.loadResourceAsFile(t, tempPath, textures[i]);
                }
            }
            JXPLMObjectRef ref = JXPLMObjectRef.load(path);
            // temporary copies are no longer needed once the object is loaded
            if (resourceLoader != null) {
                objFile.delete();
                for(File toDelete : textureFiles) {
                    toDelete.delete();
                }
            }
            // Stored under the original path, so a later request for the same path hits the cache
            // even though the temp copy is gone.
            objects.put(key, ref);
            return ref;
        } catch (IOException e) {
            throw new ObjectRefNotFoundException(e.toString());
        }
    }
    
    /**
     * Each line is expected as "file, latitude, longitude, heading"; lines with fewer than four
     * comma-separated fields are skipped, and a non-numeric field throws NumberFormatException.
     */
    public List<ObjectInstance> parseObjects(String scenFileName, String scenBaseDir)
            throws FileNotFoundException, IOException, ObjectRefNotFoundException {
        
        List<ObjectInstance> obs = new ArrayList<>();
        File scenDir = new File(scenFileName);
        BufferedReader obsreader = new BufferedReader(new FileReader(scenFileName));
        String line = obsreader.readLine();
        while (line != null) {
            String[] params = line.split(",");
            if (params.length < 4) {
                line = obsreader.readLine();
                continue;
            }
            String objFile = params[0].trim();
            // Float.valueOf ignores the leading and trailing spaces left by splitting on commas.
            float latitude = Float.valueOf(params[1]);
            float longitude = Float.valueOf(params[2]);
            float heading = Float.valueOf(params[3]);
            
            String objPath = new File(scenBaseDir, objFile).toString();
            JXPLMObjectRef jxplmObjectRef = loadObject(objPath);
            // The constructor takes longitude before latitude, so the two values swap places
            // relative to the file's field order.
            obs.add(new ObjectInstance(jxplmObjectRef, longitude, latitude, heading));
            line = obsreader.readLine();
        }
        
        return obs;
        
    }
    
    //FIXME: Fragile, hacky. Should parse obj file properly.
    private String[] extractTextures(File objFile) throws FileNotFoundException, IOException {
        List<String> textures = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new FileReader(objFile));
        String line = reader.readLine();
        while (line != null) {
            // For a line "TEXTURE tex.png", the seven-character keyword is cut off and the rest is
            // trimmed, giving "tex.png".
            if (line.startsWith("TEXTURE")) {
                textures.add(line.substring(7).trim());
            }
            line = reader.readLine();
        }
        return textures.toArray(new String[0]);
    }

}
