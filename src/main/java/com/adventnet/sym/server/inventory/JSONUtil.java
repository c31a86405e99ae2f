package com.adventnet.sym.server.inventory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lookups in inventory scan data (JSON keyed by class and property IDs) that fall back to a default when the key is
 * missing or holds another kind of value.
 */
public class JSONUtil {

    public static JSONObject getJSONObject(JSONObject json, String key, JSONObject defaultValue) {
        Object value = json == null ? null : json.opt(key);
        return value instanceof JSONObject ? (JSONObject) value : defaultValue;
    }

    public static JSONArray getJSONArray(JSONObject json, String key, JSONArray defaultValue) {
        Object value = json == null ? null : json.opt(key);
        return value instanceof JSONArray ? (JSONArray) value : defaultValue;
    }

    /** The key's value (text and numbers as text); the default when the key is missing or null. */
    public static Object getJSONValue(JSONObject json, String key, Object defaultValue) {
        Object value = json == null ? null : json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return defaultValue;
        }
        return value instanceof Number || value instanceof Boolean ? value.toString() : value;
    }

    /** The object's keys; null when it has none. */
    public static String[] getNames(JSONObject json) {
        return JSONObject.getNames(json);
    }

    /** Writes the object as JSON text to the file, replacing it. */
    public static void writeJSONObjectToFile(JSONObject json, String filePath) throws java.io.IOException {
        java.nio.file.Path path = java.nio.file.Paths.get(filePath);
        if (path.getParent() != null) {
            java.nio.file.Files.createDirectories(path.getParent());
        }
        java.nio.file.Files.write(path, json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
