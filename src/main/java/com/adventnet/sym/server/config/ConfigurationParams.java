package com.adventnet.sym.server.config;

/**
 * Values of the configuration settings kept in the database: the kinds of file a display
 * configuration maps (DisplayConfigDCFilesMapping.FILE_TYPE).
 */
public class ConfigurationParams {

    public static final int WALLPAPER_FILE = 1;

    public static final int SCREENSAVER_FILE = 2;

    public static final int LOCKSCREEN_FILE = 3;

    private ConfigurationParams() {
    }
}
