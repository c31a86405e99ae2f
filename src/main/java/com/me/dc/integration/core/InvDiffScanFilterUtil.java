/*
 * Inspects a queue JSON that maps class ids, written as strings, to objects whose keys are diff
 * type codes. It answers whether a class has entries with given codes, and every public check goes
 * through getDiffTypes, which yields the code keys for one class.
 */
package com.me.dc.integration.core;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class InvDiffScanFilterUtil {

	public static boolean isAnyDataChanged(JSONObject queueJSON, int[] classIds) {
		
		// Returns true at the first class that has any key at all, whatever its code, and an empty
		// classIds array gives false.
		for(int classId:classIds) {
			Set<String> diffTypes = getDiffTypes(queueJSON, classId);
			if(!diffTypes.isEmpty()) {
				return true;
			} 
		}
		return false;
	}

	public static boolean isDataAdded(JSONObject queueJSON, int classId) {
		Set<String> diffTypes = getDiffTypes(queueJSON, classId);
		return diffTypes.contains("0");
	}
	
	public static boolean isDataModified(JSONObject queueJSON, int classId) {
		Set<String> diffTypes = getDiffTypes(queueJSON, classId);
		return diffTypes.contains("2");
	}
	
	public static boolean isDataAddedOrModified(JSONObject queueJSON, int classId) {
		Set<String> diffTypes = getDiffTypes(queueJSON, classId);
		return diffTypes.contains("0") || diffTypes.contains("2");
	}

	public static boolean isDataDeleted(JSONObject queueJSON, int classId) {
		Set<String> diffTypes = getDiffTypes(queueJSON, classId);
		return diffTypes.contains("1");
	}
	
	/**
	 * Example: for {"5":{"0":x,"2":y}} and classId 5 this returns {"0","2"}, so
	 * isDataAddedOrModified is true and isDataDeleted is false. A null queue, an absent class or a
	 * value that is not an object gives an empty set.
	 */
	private static Set<String> getDiffTypes(JSONObject queueJSON, int classId) {
		String classIdStr = String.valueOf(classId);
		if (queueJSON != null && queueJSON.has(classIdStr)) {
			Object classIdJson = queueJSON.get(classIdStr);
			if(classIdJson instanceof JSONObject) {
				return ((JSONObject) classIdJson).toMap().keySet();
			}
		}
		return new HashSet<String>();
	}
}
