package com.me.idps.core.util;

import com.adventnet.iam.security.SecurityRequestWrapper;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Small helpers the directory code shares.
 */
public class IdpsUtil {

    private static final IdpsUtil INSTANCE = new IdpsUtil();

    public static IdpsUtil getInstance() {
        return INSTANCE;
    }

    public SecurityRequestWrapper getSecurityRequestWrapper(HttpServletRequest request) {
        return SecurityRequestWrapper.getInstance(request);
    }

    /**
     * True for null, empty and blank text.
     */
    public static boolean isStringEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The JSON indented for a log line.
     */
    public static String getPrettyJSON(JSONObject json) {
        return json == null ? null : json.toString(2);
    }

    /**
     * One key a property, its value as stored.
     */
    public static JSONObject convertPropertiesToJSONObject(Properties properties) {
        JSONObject json = new JSONObject();
        if (properties != null) {
            for (Object key : properties.keySet()) {
                json.put(String.valueOf(key), properties.get(key));
            }
        }
        return json;
    }
}
