/*
 * Converts between org.json arrays and Java lists in both directions, logging and rethrowing
 * failures while reading the array.
 */
package com.me.devicemanagement.framework.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class ArrayUtil {

	private static Logger logger = Logger.getLogger(ArrayUtil.class.getName());
	
	public static ArrayList<Object> convert(JSONArray jsonArray) throws JSONException {
		ArrayList<Object> list = new ArrayList<Object>();
		try {
			int arrayLength = jsonArray.length();
			for (int index=0; index < arrayLength; index++) {
				list.add(jsonArray.get(index));
			}
		} catch(JSONException e) {
			logger.log(Level.SEVERE, "Exception occurred in convert", e);
			throw e;
		}
		return list;
	}
	
	public static JSONArray convert(Collection<Object> list) {
		// The array is built from the collection's iteration, so element order follows the
		// collection's iterator.
		JSONArray jsonArr = new JSONArray(list);
		return jsonArr;
	}
	
}
