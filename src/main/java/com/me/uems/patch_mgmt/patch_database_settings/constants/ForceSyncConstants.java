/*
 * Shared keys and values for force sync. The four status codes are written to and read from the
 * console_state parameter, which the scheduler update resets from SYNC_INITIATED to SYNC_NORMAL.
 */
package com.me.uems.patch_mgmt.patch_database_settings.constants;

public class ForceSyncConstants {
	public static final String SYNC_HALTED		= "1";
	public static final String RE_SYNC			= "2";
	public static final String SYNC_INITIATED	= "3";
	public static final String SYNC_NORMAL		= "4";
	
	public static final String CONSOLE_MSG  	= "CONSOLE_MSG";
	/**
	 * Key of the force-sync details parameter. Its value is stored as the text "true" or "false"
	 * and read back by comparing it case-insensitively with "true".
	 */
	public static final String ENABLE_FORCE_SYNC = "enable_force_sync";
	
	public static final String KB_PAGE = "/regulate-patch-db-sync.html";
	public static final String FORUM_PAGE = "https://www.product-site.example/products/patch-database-sync.html";
}
