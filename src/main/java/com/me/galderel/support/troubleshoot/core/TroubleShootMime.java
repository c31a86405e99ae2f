/*
 * Holds the vendor media types for the trouble shoot payloads, each of the form
 * application/<name>.v1+json, naming the JSON body for log level, test mode, DB mode, templates,
 * patch scan resource, branch details and backup file name.
 */
package com.me.galderel.support.troubleshoot.core;

/**
 * Media type constants for the trouble shoot resources.
 */
public class TroubleShootMime
{
	public final static String LOG_LEVEL_JSON = "application/logLevel.v1+json";
	public final static String TEST_MODE_JSON = "application/testMode.v1+json";
	public final static String DB_MODE_JSON = "application/dbMode.v1+json";
	public final static String TEMPLATE_DETAILS_JSON = "application/templateDetails.v1+json";
	public final static String TEMPLATE_TAGS_JSON = "application/templateTags.v1+json";
	public final static String PATCH_SCAN_RESOURCE_ID_JSON = "application/resourceId.v1+json";
	public final static String ENABLE_DS_BRANCH_DETAILS_JSON = "application/branchDetails.v1+json";
	public final static String BACKUP_FILE_NAME_JSON = "application/backupFile.v1+json";
}
