/*
 * Loads and saves a whole component tree as a JSON file with Jackson. Loading parses the file into
 * a tree and hands the root node to the root component's load. Saving registers
 * ComponentSerializer for Component, so the root and every nested child are written through their
 * save methods with the given categories. Both methods log failures instead of throwing.
 */
package com.alnoro.xjet.comp;

import com.alnoro.xjet.util.XJetLogger;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.LRUMap;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class ComponentsUtil {
    private static final Logger LOG = XJetLogger.getLogger();
    
    /**
     * Shared type factory with a bounded LRU cache (16 initial, 200 maximum entries), so generic
     * types resolved by either mapper are reused across calls.
     */
    public static final TypeFactory jsonTypeFactory = TypeFactory.defaultInstance().withCache(new LRUMap(16, 200));

    public static void loadComponentTreeState(Component rootComponent, File stateFile) {
        // A missing file leaves every component at its current state.
        if (!stateFile.exists()) {
            return; //If no state file, don't even try to load it. First time, the program is simply launched.
        }
        ObjectMapper mapper = new ObjectMapper();
        mapper.setTypeFactory(jsonTypeFactory); //enable caching for generics
        
        try {
            rootComponent.load(mapper.readTree(stateFile));
        } catch (Exception e) {
            LOG.log(Level.ERROR, "Could not read component state.", e);
        }
    }
    
    public static void saveComponentTreeState(Component rootComponent, File stateFile, String[] categories) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setTypeFactory(jsonTypeFactory); //enable caching for generics
        
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        
        SimpleModule module = new SimpleModule();
        module.addSerializer(Component.class, new ComponentSerializer(categories));
        
        mapper.registerModule(module);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        try {
            // The serializer is registered for the Component type, so nested children written by
            // save through writeObjectField use it too.
            mapper.writeValue(stateFile, rootComponent);

        } catch (IOException e) {
            LOG.log(Level.ERROR, "Could not write component state.", e);
        }
    }
}
