package com.me.devicemanagement.framework.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reading and writing JSON files (UTF-8) and turning JSON objects into maps.
 */
public class JsonUtils {

    /** The JSON object the file holds. */
    public static JSONObject loadJsonFile(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The JSON array the file holds. */
    public static JSONArray loadJsonFileWithArray(File file) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The object as a map, nested objects and arrays as maps and lists. */
    public static Map<String, Object> convertJSONtoMap(JSONObject json) {
        return json.toMap();
    }

    /** Writes the object into the file (UTF-8), in place of what the file held. */
    public void writeJsonObjectIntoJsonFile(JSONObject json, String filePath) throws Exception {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
