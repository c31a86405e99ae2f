package com.me.dmj.core.util;

import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Binds JSON objects and database rows to models through their JSON property names.
 */
public class PojoUtil {

    /**
     * The model the JSON object binds to, read with the given mapper (a plain one when null). With
     * failOnUnknown false, keys the model has no property for are passed over.
     */
    public static Object getModelFromJsonObject(JSONObject json, Class<?> modelClass, ObjectMapper mapper, boolean failOnUnknown) throws Exception {
        ObjectMapper objectMapper = (mapper == null ? new ObjectMapper() : mapper.copy())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknown);
        return objectMapper.readValue(json.toString(), modelClass);
    }

    /**
     * One model a row: each column binds to the property named as the column in lower case
     * (IS_VERIFIED to is_verified); columns the model has no property for are passed over.
     */
    public static <T> List<T> getModelListFromRows(Iterator<Row> rows, Class<T> modelClass) {
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<T> models = new ArrayList<>();
        while (rows != null && rows.hasNext()) {
            Row row = rows.next();
            Map<String, Object> values = new HashMap<>();
            for (Object column : row.getColumns()) {
                values.put(String.valueOf(column).toLowerCase(), row.get(String.valueOf(column)));
            }
            models.add(objectMapper.convertValue(values, modelClass));
        }
        return models;
    }
}
