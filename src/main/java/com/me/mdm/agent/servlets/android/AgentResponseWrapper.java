/*
 * Walks an org.json tree recursively, going into nested objects and into objects held in arrays.
 * It either reads a string value for a key, or overwrites a sibling field with asterisks when a
 * key's value appears in a given list. The masking method counts its replacements in an instance
 * field that is never reset, so one instance tracks progress across all of its calls.
 */
package com.me.mdm.agent.servlets.android;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentResponseWrapper {

    /**
     * Starts at 0 for each instance. With an empty checkingValues list it already equals the list
     * size, so masking does nothing.
     */
    private int modificationsMade = 0;
    /*
     * Get the value for key, search for nested jsonObjects (works on recursively for nested jsonObjects), if the key exist it returns the value.
     */
    public String getValue(JSONObject jsonObject, String key){
        // Returns on the first nested JSONObject, or array holding an object, that it meets, with
        // that branch's result. Keys after it in this object are never checked, even when that
        // branch yields null.
        Iterator<String> keys = jsonObject.keySet().iterator();
        while (keys.hasNext()) {
            String valueKey = keys.next();
            Object value = jsonObject.get(valueKey);
            if (value instanceof JSONObject) {
                JSONObject valueJSONObject = (JSONObject) value;
                return getValue(valueJSONObject, key);
            }
            else if (value instanceof JSONArray) {
                JSONArray valuesJSONArray = (JSONArray) value;
                for (Object arrayValue: valuesJSONArray) {
                    if (arrayValue instanceof JSONObject) {
                        JSONObject arrayValueJSONObject = (JSONObject) arrayValue;
                        return getValue(arrayValueJSONObject, key);
                    }
                }
            }
            else {
                if (key.equals(valueKey)) {
                    return jsonObject.getString(key);
                }
            }
        }
        // Null when no matching leaf key was found along the path taken.
        return null;
    }

    /*
     * Replace all instances of values (based on check) on a key in the nested jsonObject with ********, if any.
     */
    public void maskValuesForKeys(JSONObject jsonObject, String checkingKey, List<String> checkingValues, String maskingKey) {
        Iterator<String> keys = jsonObject.keys();
        // Each level rechecks the shared count, so once every listed value has been masked, the
        // remaining keys at all levels are skipped.
        while (keys.hasNext() && modificationsMade != checkingValues.size()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                JSONObject valueJSONObject = (JSONObject) value;
                maskValuesForKeys(valueJSONObject, checkingKey, checkingValues, maskingKey);
            }
            else if (value instanceof JSONArray) {
                JSONArray valuesJSONArray = jsonObject.getJSONArray(key);
                for (Object arrayValue: valuesJSONArray) {
                    // The first array element that is not an object, or any element after the
                    // count is reached, ends the scan of this whole object, not just of the array.
                    if (arrayValue instanceof JSONObject && (modificationsMade != checkingValues.size())) {
                        JSONObject arrayValueJSONObject = (JSONObject) arrayValue;
                        maskValuesForKeys(arrayValueJSONObject, checkingKey, checkingValues, maskingKey);
                    }
                    else {
                        return ;
                    }
                }
            }
            else {
                // Example: checkingKey "name", checkingValues ["password"], maskingKey "value" on
                // {"name":"password","value":"x"}. On reaching "name", optString gives "password",
                // which is in the list, so "value" becomes "********". The count goes from 0 to 1,
                // equals the list size, and scanning stops.
                if (key.equals(checkingKey)) {
                    if (checkingValues.contains(jsonObject.optString(checkingKey))) {
                        jsonObject.put(maskingKey, "********");
                        modificationsMade++;
                    }
                    // Returns after the checking key whether or not it matched, so later keys of
                    // this object are not scanned.
                    return ;
                }
            }
        }
    }
}
