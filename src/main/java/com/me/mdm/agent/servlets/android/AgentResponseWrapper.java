package com.me.mdm.agent.servlets.android;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentResponseWrapper {

    /*
     * Get the value for key, search for nested jsonObjects (works on recursively for nested jsonObjects), if the key exist it returns the value.
     */
    public String getValue(JSONObject jsonObject, String key){
        Iterator<String> keys = jsonObject.keySet().iterator();
        while (keys.hasNext()) {
            String valueKey = keys.next();
            Object value = jsonObject.get(valueKey);
            if (value instanceof JSONObject) {
                JSONObject valueJSONObject = (JSONObject) value;
                // A nested result is returned only when found; otherwise the remaining keys
                // are examined.
                String nestedValue = getValue(valueJSONObject, key);
                if (nestedValue != null) {
                    return nestedValue;
                }
            }
            else if (value instanceof JSONArray) {
                JSONArray valuesJSONArray = (JSONArray) value;
                for (Object arrayValue: valuesJSONArray) {
                    if (arrayValue instanceof JSONObject) {
                        JSONObject arrayValueJSONObject = (JSONObject) arrayValue;
                        String arrayNestedValue = getValue(arrayValueJSONObject, key);
                        if (arrayNestedValue != null) {
                            return arrayNestedValue;
                        }
                    }
                }
            }
            else {
                if (key.equals(valueKey)) {
                    return jsonObject.getString(key);
                }
            }
        }
        return null;
    }

    /*
     * Replace all instances of values (based on check) on a key in the nested jsonObject with ********, if any.
     */
    public void maskValuesForKeys(JSONObject jsonObject, String checkingKey, List<String> checkingValues, String maskingKey) {
        Iterator<String> keys = jsonObject.keys();
        // Scanning continues through all keys so every matching instance is masked.
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                JSONObject valueJSONObject = (JSONObject) value;
                maskValuesForKeys(valueJSONObject, checkingKey, checkingValues, maskingKey);
            }
            else if (value instanceof JSONArray) {
                JSONArray valuesJSONArray = jsonObject.getJSONArray(key);
                for (Object arrayValue: valuesJSONArray) {
                    // A non-object element is skipped; the scan of the array and object goes on.
                    if (arrayValue instanceof JSONObject) {
                        JSONObject arrayValueJSONObject = (JSONObject) arrayValue;
                        maskValuesForKeys(arrayValueJSONObject, checkingKey, checkingValues, maskingKey);
                    }
                }
            }
            else {
                // Finding checkingKey ends the scan of this object whether or not its value
                // matched.
                if (key.equals(checkingKey)) {
                    if (checkingValues.contains(jsonObject.optString(checkingKey))) {
                        // The masked key may differ from the checked key, so a match on one field
                        // hides another field of the same object.
                        jsonObject.put(maskingKey, "********");
                    }
                    return ;
                }
            }
        }
    }
}
