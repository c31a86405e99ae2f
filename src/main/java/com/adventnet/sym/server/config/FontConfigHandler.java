package com.adventnet.sym.server.config;

import java.util.Properties;

/**
 * Handles font configuration collections (UploadedFilesConfigHandler), their uploaded files kept in ConfigDataItemDCFilesMapping rows.
 */
public class FontConfigHandler extends UploadedFilesConfigHandler {

    public FontConfigHandler() {
        super("isFontConfig", "ConfigDataItemDCFilesMapping");
    }

    public static FontConfigHandler getInstance() {
        return new FontConfigHandler();
    }

    /** Whether the request is for this configuration ("isFontConfig" true). */
    public boolean isFontConfig(Properties prop) {
        return isConfig(prop);
    }
}
