/*
 * Keeps the string keys under which the Patch Tuesday title, message, URL, active flag, stored
 * messages, time values and parameter content are looked up.
 */
package com.me.dc.patch.core.constants;

/**
 * Constants used by the Patch Tuesday implementation.
 */

public class PatchTuesdayConstants {
	public static final String PATCH_TUESDAY_TITLE = "PATCH_TUESDAY_TITLE";
	public static final String PATCH_TUESDAY_MSG = "PATCH_TUESDAY_MSG";
	public static final String PATCH_TUESDAY_URL = "PATCH_TUESDAY_URL";
	public static final String PATCH_TUESDAY_ACTIVE = "PATCH_TUESDAY_ACTIVE";
	
	/**
	 * These lowercase values differ from the uppercase keys above, so any lookup has to use the
	 * exact case.
	 */
	public static final String PATCH_TUESDAY_MESSAGES = "patch_tuesday_messages";
	public static final String PATCH_TUESDAY_TIME_KEY = "time";
	public static final String PATCH_TUESDAY_MESSAGES_KEY = "messages";
	public static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
	
	public static final String PATCH_PARAM_LIST = "Patch_Param_List";
	public static final String PATCH_TUESDAY_CONTENT = "Patch_Tuesday_Content";
}
