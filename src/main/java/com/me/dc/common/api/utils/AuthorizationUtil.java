/*
 * Gathers a request's parameters into one multimap of text values for the authorization filters:
 * path parameters first, then query parameters, then the top-level members of a JSON object body.
 * readBody drains the entity stream into memory and puts a new stream holding the same bytes back
 * on the request. The body can therefore be inspected here and still be consumed by the resource
 * afterwards.
 */
package com.me.dc.common.api.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the DC authorization filters.
 */
public class AuthorizationUtil {

    private static final Logger LOGGER = Logger.getLogger(AuthorizationUtil.class.getName());

    private AuthorizationUtil() {
    }

    /**
     * Every parameter of the request, each value as text: the path parameters, the query parameters
     * and, for a JSON object body, its top-level members (an array gives one value per element).
     * The body is read from a buffered copy, so the resource still reads it.
     */
    public static MultivaluedMap<String, String> getParameters(ContainerRequestContext requestContext) {
        MultivaluedMap<String, String> parameters = new MultivaluedHashMap<>();
        // A key present in both the path and the query keeps the values of both, path values
        // first.
        addAll(parameters, requestContext.getUriInfo().getPathParameters());
        addAll(parameters, requestContext.getUriInfo().getQueryParameters());
        String body = readBody(requestContext);
        // Only a body whose trimmed text starts with "{" is parsed, so an array, form data or an
        // empty body adds nothing.
        if (body.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(body);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = json.get(key);
                    // For "ids": [3, 4] the key gets "3" and "4". A nested object or any other
                    // value goes in as its text form.
                    if (value instanceof JSONArray) {
                        for (Object element : (JSONArray) value) {
                            parameters.add(key, String.valueOf(element));
                        }
                    } else if (value != JSONObject.NULL) {
                        parameters.add(key, String.valueOf(value));
                    }
                }
            } catch (RuntimeException ex) {
                // A malformed object is logged and skipped, and the path and query values already
                // gathered are kept.
                LOGGER.log(Level.INFO, "The request body is not a JSON object", ex);
            }
        }
        return parameters;
    }

    private static void addAll(MultivaluedMap<String, String> parameters, MultivaluedMap<String, String> from) {
        // Either source may be null, in which case it adds nothing.
        if (from != null) {
            for (Map.Entry<String, List<String>> entry : from.entrySet()) {
                parameters.addAll(entry.getKey(), entry.getValue());
            }
        }
    }

    private static String readBody(ContainerRequestContext requestContext) {
        InputStream in = requestContext.getEntityStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            in.transferTo(out);
        } catch (IOException ex) {
            LOGGER.log(Level.INFO, "Cannot read the request body", ex);
            // A body that cannot be read fails the request as 400 instead of giving partial
            // parameters.
            throw new BadRequestException("Cannot read the request body", ex);
        }
        byte[] entity = out.toByteArray();
        // This must happen before returning, since the original stream is now at its end.
        requestContext.setEntityStream(new ByteArrayInputStream(entity));
        // The text is trimmed so that leading whitespace does not hide the opening brace.
        return new String(entity, StandardCharsets.UTF_8).trim();
    }
}
