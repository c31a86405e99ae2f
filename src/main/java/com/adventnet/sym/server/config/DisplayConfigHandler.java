package com.adventnet.sym.server.config;

import java.util.Properties;

/**
 * Handles display (wallpaper, screensaver) configuration collections (UploadedFilesConfigHandler), their uploaded files kept in DisplayConfigDCFilesMapping rows.
 */
public class DisplayConfigHandler extends UploadedFilesConfigHandler {

    public DisplayConfigHandler() {
        super("isDisplayConfig", "DisplayConfigDCFilesMapping");
    }

    public static DisplayConfigHandler getInstance() {
        return new DisplayConfigHandler();
    }

    /** Whether the request is for this configuration ("isDisplayConfig" true). */
    public boolean isDisplayConfig(Properties prop) {
        return isConfig(prop);
    }
}
