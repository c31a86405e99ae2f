/*
 * Holds the module name that cleanup mail recipients are registered under.
 */
package com.me.uems.patch_mgmt.cleanup_settings.constants;

public class PatchCleanupSettingsConstants {

	public static final String PATCH_CLEANUP_MODULE = "PatchStoreCleanup";
	
}
