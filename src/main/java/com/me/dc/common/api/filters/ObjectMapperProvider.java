/*
 * Builds one Jackson mapper with a module for the two org.json types and hands that same mapper
 * out for every type asked for, so all DC REST answers share its settings.
 */
package com.me.dc.common.api.filters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON mapper of the DC REST API. The services answer maps that may hold org.json objects and
 * arrays; these are written as the JSON they hold.
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

    private final ObjectMapper objectMapper;

    public ObjectMapperProvider() {
        SimpleModule orgJson = new SimpleModule("org.json");
        orgJson.addSerializer(JSONObject.class, new JsonSerializer<JSONObject>() {
            @Override
            public void serialize(JSONObject value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                // Writes the object's own JSON text verbatim into the output, so a map holding
                // {"b":1} as a JSONObject under key a comes out as {"a":{"b":1}}, not as a quoted
                // string.
                gen.writeRawValue(value.toString());
            }
        });
        orgJson.addSerializer(JSONArray.class, new JsonSerializer<JSONArray>() {
            @Override
            public void serialize(JSONArray value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeRawValue(value.toString());
            }
        });
        this.objectMapper = new ObjectMapper().registerModule(orgJson);
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        // Ignores the type asked for; sharing one mapper works because a configured ObjectMapper
        // is thread-safe.
        return objectMapper;
    }
}
