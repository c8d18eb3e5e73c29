/*
 * Jackson serializer that writes a component as one JSON object and lets the component's save fill
 * in its fields, using the category filter given at construction. The one-argument constructor
 * passes a null handled type to StdSerializer.
 */
package com.alnoro.xjet.comp;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class ComponentSerializer extends StdSerializer<Component> {
    private String[] categories;
    
    public ComponentSerializer(String[] categories) {
        this(null, categories);
    }
    
    public ComponentSerializer(Class<Component> t, String[] categories) {
        super(t);
        this.categories = categories;
    }

    @Override
    public void serialize(Component value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        value.save(gen, categories);
        gen.writeEndObject();
    }
    
}
