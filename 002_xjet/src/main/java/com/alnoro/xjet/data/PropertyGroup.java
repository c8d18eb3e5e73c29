/*
 * Holds a name and a map of dataref properties by key; adding under an existing key replaces the
 * earlier property, and removing an absent key does nothing.
 */
package com.alnoro.xjet.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A named group of dataref properties, stored by key.
 */
public class PropertyGroup {

    private String name;
    private Map<String, DatarefProperty> properties = new HashMap<>();

    public PropertyGroup(String name) {
        this.name = name;
    }

    public void addProperty(String key, DatarefProperty property) {
        properties.put(key, property);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

}
