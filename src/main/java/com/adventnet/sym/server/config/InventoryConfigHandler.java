package com.adventnet.sym.server.config;

import java.util.Properties;

/**
 * Handles inventory configuration collections (scan settings deployed to computers), told apart
 * by the "isInvConfig" flag; they go through the common collection life cycle.
 */
public class InventoryConfigHandler extends ConfigHandler {

    public static boolean isInvConfig(Properties prop) {
        Boolean isInvConfig = (Boolean) prop.get("isInvConfig");
        return isInvConfig != null && isInvConfig;
    }
}
