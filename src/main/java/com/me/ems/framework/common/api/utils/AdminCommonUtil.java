package com.me.ems.framework.common.api.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers of the admin settings' REST answers.
 */
public class AdminCommonUtil {

    /** The JSON object as a map, nested objects and arrays converted too; an empty map for null. */
    public static Map<String, Object> toMap(JSONObject jsonObject) {
        return jsonObject == null ? new HashMap<>() : jsonObject.toMap();
    }
}
