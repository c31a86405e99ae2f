/*
 * Helpers for moving add-on data between Java lists and org.json structures. The list converters
 * treat duplicates and bad entries differently, and wrapUserJSONToServerJSON recursively rewrites
 * a JSON tree with upper-case keys, expanding string values that parse as JSON arrays.
 */
package com.me.dc.server.addons.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddonUtils {

    private static String className="AddonUtils";
    private static Logger logger=Logger.getLogger(className);

    public JSONArray convertListToJSONArray(List list) throws Exception{
        String methodName = "convertListToJSONArray";
        // distinct keeps the first occurrence of each equal element in order, e.g. [3, 1, 3]
        // becomes [3, 1]; a null list throws here, outside the try.
        List uniqueList= (List) list.stream().distinct().collect(Collectors.toList());
        JSONArray array = null;
        try {
            array = new JSONArray();
            Iterator iterator = uniqueList.iterator();
            while (iterator.hasNext()) {
                array.put(iterator.next());
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" :: "+" Method : "+methodName+".  Exception is :: "+exp.getMessage());
            // Failures inside the loop are logged and rethrown wrapped in a plain Exception.
            throw new Exception(exp);
        }
        return array;
    }

    public List<Long> convertJsonArrayToArrayList(JSONArray jsonArray) {
        String methodName = "convertJsonArrayToArrayList";
        List<Long> list = new ArrayList<>();
        try {
            for (int jsonArrayIndex = 0; jsonArrayIndex < jsonArray.length(); jsonArrayIndex++) {
                // optLong yields 0 for entries that are not numbers, so [5, "x", 5, 0] ends up as
                // [5, 0] after the distinct below; a null array is logged and gives an empty list.
                list.add(jsonArray.optLong(jsonArrayIndex));
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" :: "+" Method : "+methodName+".  Exception is :: "+exp.getMessage());
        }
        return list.stream().distinct().collect(Collectors.toList());
    }

    public JSONObject wrapUserJSONToServerJSON(JSONObject json) throws JSONException, Exception{
        JSONObject newJSON = new JSONObject();
        for (Iterator<String> keyIterator = json.keys(); keyIterator.hasNext(); ) {
            String key = keyIterator.next();
            // Keys that differ only in case collide after upper-casing, and the one iterated last
            // wins.
            if (json.get(key) instanceof JSONObject) {
                JSONObject valueJSON = wrapUserJSONToServerJSON(json.getJSONObject(key));
                newJSON.put(key.toUpperCase(), valueJSON);
            } else if (json.get(key) instanceof JSONArray) {
                newJSON.put(key.toUpperCase(), wrapUserJSONToServerJSON(json.getJSONArray(key)));
            } else if (json.get(key) instanceof String && !key.equalsIgnoreCase("APP_CONFIGURATION")) {
                // String values holding a JSON array are expanded; anything else is kept as is
                try {
                    // For example {"ids": "[1,2]"} becomes {"IDS": [1, 2]}, while "abc" fails to
                    // parse; APP_CONFIGURATION string values skip this branch and are copied
                    // without parsing.
                    JSONArray array = new JSONArray( json.getString(key) );
                    newJSON.put(key.toUpperCase(), wrapUserJSONToServerJSON(array));
                }
                catch (Exception ex)
                {
                    newJSON.put(key.toUpperCase(), json.get(key));
                }
            } else {
                newJSON.put(key.toUpperCase(), json.get(key));
            }

        }
        return newJSON;
    }

    /**
     * Rebuilds an array element by element, recursing into nested objects and arrays; strings
     * inside arrays are copied without being parsed.
     */
    private JSONArray wrapUserJSONToServerJSON(JSONArray valueJSONArray) throws JSONException, Exception{
        JSONArray newvalueJSONArray = new JSONArray();
        for(int i=0;i< valueJSONArray.length();i++)
        {
            if(valueJSONArray.get(i) instanceof JSONObject){
                newvalueJSONArray.put(wrapUserJSONToServerJSON(valueJSONArray.getJSONObject(i)));
            }
            else if(valueJSONArray.get(i) instanceof JSONArray){
                newvalueJSONArray.put(wrapUserJSONToServerJSON(valueJSONArray.getJSONArray(i)));
            }
            else {
                newvalueJSONArray.put(valueJSONArray.get(i));
            }

        }
        return newvalueJSONArray;
    }

    public List<Long> convertLongJSONArrayTOList(JSONArray array)
    {
        List arrayList = new ArrayList();
        try
        {
            for(int i=0;i<array.length();i++)
            {
                // Each element's text must be a valid long; the first failure stops the loop, so
                // [1, "a", 3] returns [1] with the error logged. Duplicates are kept.
                arrayList.add(Long.valueOf(array.get(i).toString()));
            }

        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"{"+this.getClass().getCanonicalName()+".convertJSONArrayTOList[JSONArray]}. Array : "+array+" Error :"+ex.getMessage());
        }
        return arrayList;
    }
}
