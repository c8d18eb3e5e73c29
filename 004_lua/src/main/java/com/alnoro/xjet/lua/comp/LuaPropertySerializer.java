/*
 * Converts Lua values to JSON through a Jackson generator, and converts Jackson trees back to Lua
 * values. A Lua table with a non-nil "__this" entry is treated as a component and handed to
 * LuaComponent, both when writing and when reading into an existing component property. The write
 * and read sides are not exact mirrors: object-shaped JSON comes back as userdata wrapping the
 * node, not as a table.
 */
package com.alnoro.xjet.lua.comp;

import com.alnoro.xjet.comp.BaseComponent;
import com.alnoro.xjet.lua.LuaUtils;
import com.alnoro.xjet.util.Tuple;
import com.alnoro.xjet.util.XJetLogger;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaValue;

public class LuaPropertySerializer {
    private static final Logger LOG = XJetLogger.getLogger();

    /**
     * Writes one named field. A non-persistent component value is left out entirely, field name
     * included, so the key is absent from the output rather than null.
     */
    public static void serializeProperty(String key, LuaValue value, JsonGenerator jsonGenerator) throws IOException {
        // Skip component properties that are not persistent
        if (value.istable()
                && !value.get("__this").isnil()
                && !LuaComponent.fromLua(value).isPersistent()) {
            return;
        }

        jsonGenerator.writeFieldName(key);

        serializeValue(value, jsonGenerator);
    }

    /**
     * Recursive. The component check must come first because component tables are also tables and
     * would otherwise be written as plain objects or arrays.
     */
    public static void serializeValue(LuaValue value, JsonGenerator jsonGenerator) throws IOException {
        if (value.istable()
                && !value.get("__this").isnil()) {
            jsonGenerator.writeObject(LuaComponent.fromLua(value));
            return;
        }

        if (value.isuserdata()) {
            Object obj = value.touserdata();
            // Userdata becomes {"class": <Java class name>, "value": ...}, with the value written
            // by the shared component serializer for that runtime class.
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("class", obj.getClass().getName());
            jsonGenerator.writeFieldName("value");

            BaseComponent.getSerializer().serializeValue(obj.getClass(), obj, jsonGenerator);
            jsonGenerator.writeEndObject();
            return;
        }

        // List-like tables, as LuaUtils decides, become JSON arrays with each element written
        // recursively.
        if (LuaUtils.isArray(value)) {
            jsonGenerator.writeStartArray();
            LuaValue[] values = LuaUtils.luaToArray(value);
            for (LuaValue val : values) {
                serializeValue(val, jsonGenerator);
            }
            jsonGenerator.writeEndArray();

            return;
        }

        // Other tables are written as objects, one field per key.
        if (value.istable()) {
            jsonGenerator.writeStartObject();
            for (Tuple<String, LuaValue> t : LuaUtils.pairs(value)) {
                jsonGenerator.writeFieldName(t.getFirst());
                serializeValue(t.getSecond(), jsonGenerator);
            }
            jsonGenerator.writeEndObject();
            return;
        }

        // Integers are tested before other numbers so whole numbers are written as integers, e.g.
        // 3 is written as 3, not 3.0. Only number values count, so the string "007" stays a
        // string. nil, and anything else, is written as null.
        if (value.isboolean()) {
            jsonGenerator.writeBoolean(value.toboolean());
        } else if (value.isinttype()) {
            jsonGenerator.writeNumber(value.toint());
        } else if (value.type() == LuaValue.TNUMBER) {
            jsonGenerator.writeNumber(value.todouble());
        } else if (value.isstring()) {
            jsonGenerator.writeString(value.toString());
        } else {
            jsonGenerator.writeNull();
        }
    }

    /**
     * Returns Java null, not Lua nil, when the key is missing, so callers can tell an absent field
     * from an explicit null. When the current property holds a component and the node is an
     * object, that component is loaded in place and its own Lua table is returned; every other
     * case falls through to readValue.
     */
    public static LuaValue readProperty(LuaComponent comp, String key, JsonNode node) {
        if (!node.has(key))
            return null;

        JsonNode valueNode = node.get(key);

        try {
            if (comp.hasProperty(key)
                    && comp.getProperty(key) instanceof LuaValue) {

                LuaValue prop = (LuaValue)comp.getProperty(key);

                if (prop.istable()
                        && !prop.get("__this").isnil()) {
                    if (valueNode.isObject()) {
                        LuaComponent propertyComp = LuaComponent.fromLua(prop);

                        propertyComp.load(valueNode);

                        return propertyComp.getLuaThis();
                    } else {
                        LOG.log(Level.WARN, "Could not read comp object property, node not an object.");
                        return null;
                    }
                }
            }
        } catch (Exception ex) {
            // Only errors while checking or loading into an existing component are caught here;
            // they yield null after a warning.
            LOG.log(Level.WARN, "Could not read property.", ex);
            return null;
        }

        return readValue(valueNode);
    }

    /**
     * Integral numbers are tested before isNumber, which also accepts them, so 5 reads as a Lua
     * integer and 2.5 as a double. An array such as [1, 2.5, "a"] becomes a Lua list holding those
     * values at indices 1 to 3.
     */
    public static LuaValue readValue(JsonNode node) {

        if (node.isNull())
            return LuaValue.NIL;
        if (node.isTextual())
            return LuaValue.valueOf(node.asText());
        if (node.isBoolean())
            return LuaValue.valueOf(node.asBoolean());
        if (node.isIntegralNumber())
            return LuaValue.valueOf(node.asInt());
        if (node.isNumber())
            return LuaValue.valueOf(node.asDouble());
        if (node.isArray()) {
            LuaValue[] values = new LuaValue[node.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = readValue(node.get(i));
            }

            return LuaValue.listOf(values);
        }

        // Objects and anything else stay userdata wrapping the JsonNode.
        return LuaValue.userdataOf(node);
    }
}
