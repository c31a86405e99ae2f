package com.adventnet.sym.server.config;

import java.util.Properties;

/**
 * Handles the collections of a software package's pre and post deployment actions (built by
 * SWPrePostPackageHandler with the "isSWPkgPrePostConfig" flag); they go through the common
 * collection life cycle.
 */
public class SWPkgPrePostConfigHandler extends ConfigHandler {

    public static SWPkgPrePostConfigHandler getInstance() {
        return new SWPkgPrePostConfigHandler();
    }

    public boolean isSWPkgPrePostConfig(Properties prop) {
        Boolean isPrePostConfig = (Boolean) prop.get("isSWPkgPrePostConfig");
        return isPrePostConfig != null && isPrePostConfig;
    }
}
