/*
 * Converts typed property values to and from JSON through two lookup tables keyed by Java Type:
 * one holds ToJson writers that emit a value on a Jackson JsonGenerator, the other FromJson
 * readers that build a value from a JsonNode. The constructor fills both tables for strings,
 * floats, ints, booleans and the vecmath Point4f and Vector4f, and addMapping adds or replaces
 * pairs for other types. serializeProperty and deserializeProperty pair a key with a value, so an
 * absent value is left out on write and comes back as null on read.
 */
package com.alnoro.xjet.comp;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point4f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector4f;

public class PropertySerializer {
    
    /**
     * The type passed to the serialize and deserialize calls must match a key here exactly;
     * primitive and boxed classes are separate keys that share one lambda.
     */
    private final Map<Type, ToJson> toJson;
    private final Map<Type, FromJson> fromJson;

    public PropertySerializer() {
        toJson = new HashMap<>();
        fromJson = new HashMap<>();
        
        toJson.put(String.class, (v, g) -> g.writeString((String) v));
        
        ToJson floatWriter = (v, g) -> g.writeNumber((Float) v);
        toJson.put(float.class, floatWriter);
        toJson.put(Float.class, floatWriter);
        
        ToJson intWriter = (v, g) -> g.writeNumber((Integer) v);
        toJson.put(int.class, intWriter);
        toJson.put(Integer.class, intWriter);
        
        ToJson boolWriter = (v, g) -> g.writeBoolean((Boolean) v);
        toJson.put(boolean.class, boolWriter);
        toJson.put(Boolean.class, boolWriter);
        
        // Writes the four components as a JSON array in x, y, z, w order, e.g. Vector4f(1, 0, 0,
        // 1) becomes [1.0,0.0,0.0,1.0].
        ToJson vectorWriter = (v, g) -> {
            Tuple4f vector = (Tuple4f)v;
            g.writeArray(new double[] { vector.x, vector.y, vector.z, vector.w }, 0, 4);
        };
        toJson.put(Point4f.class, vectorWriter);
        toJson.put(Vector4f.class, vectorWriter);
        
        // Each element is written by its runtime class, so every element's class must itself have
        // a writer registered.
        toJson.put(ArrayList.class, (v, g) -> {
            ArrayList list = (ArrayList)v;
            g.writeStartArray();
            
            for (Object o : list) {
                serializeValue(o.getClass(), o, g);
            }
            
            g.writeEndArray();
        });
        
        fromJson.put(String.class, n -> n.asText());
        fromJson.put(float.class, n -> (float)n.asDouble());
        fromJson.put(Float.class, n -> (float)n.asDouble());
        fromJson.put(int.class, n -> n.asInt());
        fromJson.put(Integer.class, n -> n.asInt());
        fromJson.put(boolean.class, n -> n.asBoolean());
        fromJson.put(Boolean.class, n -> n.asBoolean());
        fromJson.put(Point4f.class, n -> new Point4f(
            (float)n.get(0).asDouble(), (float)n.get(1).asDouble(),
            (float)n.get(2).asDouble(), (float)n.get(3).asDouble()
        ));
        // Reuses the Point4f reader, looked up at call time, so replacing the Point4f mapping
        // through addMapping also changes how Vector4f is read.
        fromJson.put(Vector4f.class, n -> new Vector4f((Point4f)fromJson.get(Point4f.class).fromJson(n)));
    }
    
    /**
     * Replaces any earlier writer and reader for the same type, including the built-in ones.
     */
    public void addMapping(Type type, FromJson from, ToJson to) {
        toJson.put(type, to);
        fromJson.put(type, from);
    }
    
    public void serializeProperty(Type type, String key, Object o, JsonGenerator g) throws IOException {
        // A null value writes neither key nor value, and deserializeProperty reads that back as
        // null.
        if (o == null) return;
        
        g.writeFieldName(key);
        toJson.get(type).toJson(o, g);
    }
    
    public void serializeValue(Type type, Object o, JsonGenerator g) throws IOException {
        toJson.get(type).toJson(o, g);
    }
    
    public Object deserializeProperty(Type type, String key, JsonNode n) throws IOException {
        if (!n.has(key)) return null;
        
        JsonNode child = n.get(key);
        return fromJson.get(type).fromJson(child);
    }
    
    @FunctionalInterface
    public static interface ToJson {
        public void toJson(Object o, JsonGenerator g) throws IOException;
    }
    
    @FunctionalInterface
    public static interface FromJson {
        public Object fromJson(JsonNode n) throws IOException;
    }
    
}
