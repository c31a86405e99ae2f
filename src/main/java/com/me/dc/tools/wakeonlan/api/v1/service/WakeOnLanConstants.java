/*
 * Holds the key names and fixed values shared by the wake-on-LAN API code: Integer identifiers,
 * key strings used to read and write request and settings maps, and numeric defaults.
 */
package com.me.dc.tools.wakeonlan.api.v1.service;

public class WakeOnLanConstants {
    public static final Integer TASK_PLATFORM_ID = 1;
    public static final String TASK_ID = "taskID";
    public static final String RESOURCE_ID = "resourceID";
    public static final String RESUME = "resume";
    public static final String SUSPEND = "suspend";
    public static final String SHOW_COMPUTERS = "showComputers";

    public static final Integer WOL_TASK_ID = 101;

    public static final String PLATFORM = "platform";

    /**
     * These three defaults are String values, not numbers, so a caller that needs an int must
     * parse them, for example Integer.parseInt(THREAD_COUNT) gives 3.
     */
    public static final String THREAD_COUNT = "3";
    public static final String DEFAULT_PORT = "7";
    public static final String DEFAULT_TIMEOUT = "5";
    public static final String IS_MAC_ENABLED = "isMacEnabled";
    public static final String IS_LINUX_ENABLED = "isLinuxEnabled";
    public static final String OS_PLATFORM_DETAILS = "osPlatformDetails";
    public static final String ENABLE_WOL_AUTO_SETTINGS = "enableWolAutoSettings";
    public static final String WAIT_TIME = "waitTime";
    public static final String WOL_PORT = "wolPort";
}
