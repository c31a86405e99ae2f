package com.me.dmj.core.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dmj.core.BaseAPIModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

/**
 * Reads the query of a request into a model.
 */
public class JerseyUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The model with each query parameter (its first value) bound to the property of that JSON name;
     * parameters the model has no property for are passed over. A BaseAPIModel also gets the request URI.
     */
    public static Object extractQueryParams(UriInfo uriInfo, Class<?> modelClass) {
        Map<String, Object> values = new HashMap<>();
        MultivaluedMap<String, String> query = uriInfo.getQueryParameters();
        for (Map.Entry<String, List<String>> entry : query.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                values.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        Object model = MAPPER.convertValue(values, modelClass);
        if (model instanceof BaseAPIModel) {
            ((BaseAPIModel) model).setRequestUri(uriInfo.getRequestUri().toString());
        }
        return model;
    }
}
