/*
 * Holds the display name, category and JSON key names used to read the downloaded shared-device
 * app details file and to build its package record.
 */
package com.me.mdm.agent.handlers.android;

public class SharedDeviceAppConstants {
    public static final String APP_NAME = "ME Shared Device";
    public static final String APP_DETAILS = "appDetails";
    public static final String VERSION_NAME = "versionName";
    public static final String VERSION_CODE = "versionCode";
    public static final String DOWNLOAD_URL = "downloadUrl";
    public static final String CATEGORY_NAME = "Business";
    public static final String APP_CONFIG_FORM = "app_config_form";
}
