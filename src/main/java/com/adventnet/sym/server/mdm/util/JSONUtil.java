package com.adventnet.sym.server.mdm.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON helpers of the MDM module (org.json).
 */
public class JSONUtil {

    /** Key case of changeJSONKeyCase: to upper case (request keys to column names). */
    private static final int UPPER_CASE = 1;
    /** Key case of changeJSONKeyCase: to lower case (column names to response keys). */
    private static final int LOWER_CASE = 2;

    private static JSONUtil jsonUtil = null;

    public static synchronized JSONUtil getInstance() {
        if (jsonUtil == null) {
            jsonUtil = new JSONUtil();
        }
        return jsonUtil;
    }

    /** A copy of the object with every key, at any depth, in the case asked (1 upper, 2 lower). */
    public JSONObject changeJSONKeyCase(JSONObject json, int keyCase) {
        JSONObject result = new JSONObject();
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            result.put(keyCase == UPPER_CASE ? key.toUpperCase() : key.toLowerCase(), changeValueCase(json.get(key), keyCase));
        }
        return result;
    }

    public JSONArray changeJSONKeyCase(JSONArray array, int keyCase) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            result.put(changeValueCase(array.get(i), keyCase));
        }
        return result;
    }

    private Object changeValueCase(Object value, int keyCase) {
        if (value instanceof JSONObject) {
            return changeJSONKeyCase((JSONObject) value, keyCase);
        }
        if (value instanceof JSONArray) {
            return changeJSONKeyCase((JSONArray) value, keyCase);
        }
        return value;
    }

    /** The JSON object or array with every key in lower case; other values as they are. */
    public static Object convertJsonKeyIntoLowerCase(Object json) {
        return getInstance().changeValueCase(json, LOWER_CASE);
    }

    public static List<Object> convertJSONArrayToList(JSONArray jsonArray) {
        List<Object> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.get(i));
            }
        }
        return list;
    }

    public JSONArray convertListToJSONArray(List list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (Object item : list) {
                array.put(item);
            }
        }
        return array;
    }

    /** The array's items as Longs (numbers and numeric text). */
    public List<Long> convertLongJSONArrayTOList(JSONArray jsonArray) {
        List<Long> list = new ArrayList<Long>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getLong(i));
            }
        }
        return list;
    }

    public List<String> convertStringJSONArrayTOList(JSONArray jsonArray) {
        List<String> list = new ArrayList<String>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(String.valueOf(jsonArray.get(i)));
            }
        }
        return list;
    }

    /** The key's value as text; the default when the key is missing or null. */
    public static String getString(JSONObject json, String key, String defaultValue) {
        return json == null || json.isNull(key) ? defaultValue : String.valueOf(json.get(key));
    }

    /** The key's value as a Long, whatever holds it (a number, its text or a generated-id holder); the default otherwise. */
    public static Long optLongForUVH(JSONObject json, String key, Long defaultValue) {
        if (json == null || json.isNull(key)) {
            return defaultValue;
        }
        Object value = json.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public boolean isEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    public boolean isValidJSON(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (Exception notObject) {
            try {
                new JSONArray(text);
                return true;
            } catch (Exception notArray) {
                return false;
            }
        }
    }

    public static JSONObject mapToJSON(Map map) {
        return new JSONObject(map);
    }

    /** The first object with every key of the second put into it (the second's value wins). */
    public static JSONObject mergeJSONObjects(JSONObject first, JSONObject second) {
        Iterator keys = second.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            first.put(key, second.get(key));
        }
        return first;
    }

    /** A JSON object holding the one key and value. */
    public static JSONObject toJSON(String key, Object value) {
        return new JSONObject().put(key, value);
    }
}
