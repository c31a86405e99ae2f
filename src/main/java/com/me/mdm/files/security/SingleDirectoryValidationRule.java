/*
 * Names the single directories that getDirectoryPathForRule maps to a path.
 */
package com.me.mdm.files.security;

public enum SingleDirectoryValidationRule {
    MDM_BASE_DIR, API_TEMP_DOWNLOADS_V1, API_TEMP_DOWNLOAD_V2, AGENT_FILES, SERVER_HOME, WEBAPPS_MDM_FOLDER, MDM_LOGS, SYNC_TEMP_DIR;
}
