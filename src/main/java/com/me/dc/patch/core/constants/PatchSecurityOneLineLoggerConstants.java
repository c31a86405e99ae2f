/*
 * Holds fixed human-readable labels for patch management: two area names, then names of operations
 * and settings pages. Each value is a plain string constant, so its exact text, spacing and
 * capitalisation are what appears wherever the constant is used.
 */
package com.me.dc.patch.core.constants;

public class PatchSecurityOneLineLoggerConstants {
	
	public static final String PATCH_MGMT ="Patch Management";
	public static final String SECURITY_FEED_ALERT ="Security Feed Alert";
	
	/**
	 * Labels for patch actions such as download, upload, approval, decline, deletion and scans,
	 * and for the approval settings, test group, APD and deployment policy pages.
	 */
	public static final String PATCH_DOWNLOAD ="Patch Download";
	public static final String UPLOAD_PATCH ="Upload Patch";
	public static final String APPROVE_PATCH ="Approve Patch";
	public static final String PATCH_DECLINE ="Patch Decline";
	public static final String NOT_APPROVE_PATCH ="Un Approve Patch";
	public static final String DELETE_DOWNLOADED_PATCHES ="Downloaded Patches Deletion";
	public static final String HEALTH_POLICY ="Health Policy";
	public static final String STOP_PATCH_SCAN ="Stop Scan";
	public static final String PATCH_SCAN ="Patch Scan";
	public static final String APPROVAL_SETTINGS = "Approval Settings";
	public static final String TEST_GROUP = "Test Group";
	public static final String APD = "APD";
	public static final String DEPLOYMENT_POLICY = "Deployment Policy";
	public static final String DECLINE_PATCH = "Decline Patch";
	
	/**
	 * Labels for the patch database, OS-specific, cleanup, sync and internal settings, and for
	 * file and package downloads.
	 */
	public static final String PATCH_DATABASE_SETTINGS = "Patch Database Settings";
	public static final String REDHAT_SETTINGS = "Redhat Settings";
	public static final String SUSE_SETTINGS = "SUSE Settings";
	public static final String CLEANUP_SETTINGS = "Cleanup Settings";
	public static final String DB_SYNC = "DB Sync";
	public static final String INTERNAL_SETTINGS = "Internal Settings";
	public static final String FILE_DOWNLOAD = "File Download";
	public static final String PACKAGE_DOWNLOAD = "Package Download";
	
	/**
	 * Labels for deleting downloaded files and packages, for the closed network tool, for removing
	 * patches from a configuration and for download window settings; each string is used exactly
	 * as written.
	 */
	public static final String DELETE_DOWNLOADED_FILE = "Downloadloaded File Deletion";
	public static final String DELETE_DOWNLOADED_PACKAGE = "Downloadloaded Package Deletion";
	public static final String CLOSED_NETWORK_TOOL = "Closed Network Tool";
	public static final String REMOVE_PATCHES_CONFIG = "Remove patches from configuration";
	public static final String REMOVE_DOWNLOAD_FAILED_PATCHES_CONFIG = "Remove Download failed patches";
	public static final String DOWNLOAD_WINDOW_SETTINGS = "Download Window & Download Settings" ;
}
