/*
 * Builds one string from JSON files in a source folder. For each file named in the request's
 * jsonFiles array, it reads the array stored under propertyName and appends each entry wrapped in
 * an optional prefix and suffix. getValueFromJson sets the wrapping values and then calls the read
 * and convert helpers for each file in order.
 */
package com.lorrabex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonToString {
    private static String sourcePath = null;
    /**
     * prefix and suffix are static, so every instance shares them and each getValueFromJson call
     * resets them.
     */
    private static String prefix = null;
    private static String suffix = null;
    private String propertyName = null;
    private static final Logger LOGGER = Logger.getLogger(KeyValueReplacer.class.getName());

    JsonToString(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /**
     * Missing jsonFiles or propertyName, or an unreadable or unparsable file, throws; the
     * exception is logged and rethrown.
     */
    public String getValueFromJson(JSONObject replaceProperty) throws Exception {
        try {
            JSONArray jsonFiles = replaceProperty.getJSONArray("jsonFiles");
            propertyName = replaceProperty.getString("propertyName");
            prefix = replaceProperty.has("prefix") ? replaceProperty.getString("prefix") : "";
            suffix = replaceProperty.has("suffix") ? replaceProperty.getString("suffix") : "";
            StringBuffer value = new StringBuffer();
            for (Object fileName : jsonFiles) {
                String filepath = sourcePath + File.separator + fileName.toString();
                JSONObject fileObj = readJsonFromFile(filepath.toString());
                convertJsonArrayToString(fileObj.getJSONArray(propertyName), value);
            }
            return value.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getValueFromJson", e);
            throw e;
        }
    }

    private static JSONObject readJsonFromFile(String jsonFilePath) throws Exception {
        String jsonString = new String(Files.readAllBytes(Paths.get(jsonFilePath)));
        return new JSONObject(jsonString);
    }
    private static StringBuffer convertJsonArrayToString(JSONArray valueJson, StringBuffer value) {
        try {
            for (int i = 0; i < valueJson.length(); i++) {
                String s = valueJson.getString(i);
                // Skips any entry already contained anywhere in the built text, which drops
                // repeats across files. This is a substring test: with an empty prefix and suffix,
                // once "ab" is present a later "a" is skipped.
                if (!value.toString().contains(s)) {
                    value.append(prefix + s + suffix);
                }
            }
            return value;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in convertJsonArrayToString", e);
            throw e;
        }
    }
}
