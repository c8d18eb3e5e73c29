/*
 * Manages the scenery objects of one library: it reads the library's object list to register
 * datarefs, then loads objects through a SceneryResourceLoader and counts how often each is held.
 * Synchronous and asynchronous requests share three maps. objects holds resolved references with
 * their counts, loading holds futures still in flight, and pending counts requests that were
 * handed an unfinished future. A path moves from loading into objects only when a later loadObject
 * or loadObjectAsync call collects the finished future, and unloadObject lowers the count.
 */
package com.alnoro.xjet.scenery;

import com.alnoro.jxplm.data.DataRefCreateException;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.scenery.JXPLMObjectRef;
import com.alnoro.jxplm.scenery.ObjectRefNotFoundException;
import com.alnoro.xjet.resource.ResourceLoader;
import com.alnoro.xjet.resource.SceneryResourceLoader;
import com.alnoro.xjet.util.ImmediateFuture;
import com.alnoro.xjet.util.Tuple;
import com.alnoro.xjet.util.XJetArchiveDetectorProvider;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectLibrary {

    public static final String FILE_OBJ_LIST = "obj-list.json";
    private File libDir;
    private static final Logger LOG = LogManager.getLogger(ObjectLibrary.class.getSimpleName());
    /**
     * Maps each object path to its hold count and its loaded reference. The count is changed in
     * place on the stored tuple.
     */
    private Map<String, Tuple<Integer, JXPLMObjectRef>> objects =
            new HashMap<String, Tuple<Integer, JXPLMObjectRef>>();
    private Map<String, Future<JXPLMObjectRef>> loading = new HashMap<String, Future<JXPLMObjectRef>>();
    /** Requests answered with the pending future; each one is counted once the object is stored. */
    private Map<String, Integer> pending = new HashMap<String, Integer>();
    private ResourceLoader loader;
    private JXPLMDataRef[] drmRefs = new JXPLMDataRef[0];

    public ObjectLibrary(File libDir, String addonName) throws IOException {
        this.libDir = libDir;
        this.loader =
                new SceneryResourceLoader(libDir, XJetArchiveDetectorProvider
                        .getAddonArchiveDetector(libDir, addonName));

        if (loader.resourceExists(FILE_OBJ_LIST)) {
            ObjectMapper mapper = new ObjectMapper();
            // The list is read as a JSON object whose values are float arrays, giving a
            // Map<String, float[]>.
            ArrayType arrayType = mapper.getTypeFactory().constructArrayType(float.class);
            JavaType keyType = mapper.getTypeFactory().constructType(String.class);
            MapType mapType =
                    mapper.getTypeFactory().constructMapType(HashMap.class, keyType, arrayType);
            Map<String, float[]> objList =
                    mapper.readValue(loader.getResourceInputStream(FILE_OBJ_LIST), mapType);

            drmRefs = new JXPLMDataRef[objList.size()];
            for (Map.Entry<String, float[]> entry : objList.entrySet()) {
                float[] val = entry.getValue();
                for (int i = 0; i < val.length; i++) {
                    // Each value is negated in place before registration, so [1.5, -2] becomes
                    // [-1.5, 2].
                    val[i] = -val[i];
                }
                // Hyphens are stripped from the key, so "a-b-c" registers as "xjet/drm/abc".
                String ref = "xjet/drm/" + entry.getKey().replaceAll("-", "");

                try {
                    JXPLMDataRef.registerDirectDataref(ref, 8, val);
                } catch (DataRefCreateException e) {
                    // A failed registration is logged, and the remaining entries are still
                    // registered.
                    LOG.log(Level.ERROR, "", e);
                }
            }
        }
    }

    /**
     * Uses the given loader as it is: no object list is read and libDir stays null.
     */
    public ObjectLibrary(ResourceLoader loader) {
        this.loader = loader;
    }

    public JXPLMObjectRef loadObject(String objectPath) throws ObjectRefNotFoundException {
        Tuple<Integer, JXPLMObjectRef> obj = objects.get(objectPath);
        if (obj != null) {
            obj.setFirst(obj.getFirst() + 1);
            return obj.getSecond();
        }

        // check if object is already loading asynchronously
        Future<JXPLMObjectRef> future = loading.get(objectPath);

        if (future != null) {
            try {
                // Blocks until the pending load ends. The stored count is this call plus every
                // request counted in pending, so with pending at 2 the count becomes 3.
                JXPLMObjectRef ref = future.get();
                loading.remove(objectPath);
                Tuple<Integer, JXPLMObjectRef> tuple =
                        new Tuple<Integer, JXPLMObjectRef>(1 + pending.getOrDefault(objectPath, 0), ref);
                pending.remove(objectPath);
                objects.put(objectPath, tuple);
                return ref;
            } catch (Exception e) {
                // Any failure, including interruption, reaches the caller as an
                // ObjectRefNotFoundException carrying the cause's text.
                throw new ObjectRefNotFoundException(e.toString());
            }
        }

        // Loads on the calling thread and starts the count at 1.
        JXPLMObjectRef ref = ObjectUtils.loadObject(loader, objectPath);
        LOG.info("Object loaded:" + objectPath);
        Tuple<Integer, JXPLMObjectRef> tuple = new Tuple<Integer, JXPLMObjectRef>(1, ref);
        objects.put(objectPath, tuple);

        return tuple.getSecond();
    }
    
    public Future<JXPLMObjectRef> loadObjectAsync(String objectPath) throws ObjectRefNotFoundException
    {
        Tuple<Integer, JXPLMObjectRef> obj = objects.get(objectPath);
        if (obj != null) {
            obj.setFirst(obj.getFirst() + 1);
            return new ImmediateFuture<JXPLMObjectRef>(obj.getSecond());
        }
    
        // check if object is already loading asynchronously
        Future<JXPLMObjectRef> future = loading.get(objectPath);
        
        if (future != null) {
            // A finished future is collected here just as in loadObject, and its get does not
            // block.
            if (future.isDone())
            {
                try {
                    JXPLMObjectRef ref = future.get();
                    loading.remove(objectPath);
                    Tuple<Integer, JXPLMObjectRef> tuple =
                            new Tuple<Integer, JXPLMObjectRef>(1 + pending.getOrDefault(objectPath, 0), ref);
                    pending.remove(objectPath);
                    objects.put(objectPath, tuple);
                    return new ImmediateFuture<JXPLMObjectRef>(ref);
                } catch (Exception e) {
                    throw new ObjectRefNotFoundException(e.toString());
                }            
            } else {
                // The load is not finished, so the caller shares the existing future and is
                // counted in pending, which goes for example from 0 to 1. AsyncObjectLoad reports
                // done only once a reference has arrived, so calls for a failed load keep landing
                // here.
                pending.merge(objectPath, 1, Integer::sum);
                return future;
            }
        }
                
        Future<JXPLMObjectRef> newFuture = ObjectUtils.loadObjectAsync(loader, objectPath);
        LOG.info("Object loading async:" + objectPath);
        // The new load is not recorded in objects until a later call collects it, so until then
        // unloadObject throws for this path.
        loading.put(objectPath, newFuture);
        return newFuture;
    }

    public void unloadObject(String objectPath) throws ObjectRefNotFoundException {
        Tuple<Integer, JXPLMObjectRef> obj = objects.get(objectPath);
        if (obj == null) {
            throw new ObjectRefNotFoundException();
        }
        int count = obj.getFirst();
        // At count 1 the entry is removed and the detached tuple drops to 0. With count 2 the
        // entry stays, now at 1.
        if (count == 1) {
            objects.remove(objectPath);
        }
        obj.setFirst(count - 1);
    }
}
