package com.me.devicemanagement.onpremise.server.rocksdb;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether the server keeps its queues and caches in RocksDB (the parameter enableRocks), and
 * whether that setting changed since the server's settings were last worked out for it (the
 * server parameter rocksSettingsApplied holds the value they were worked out for).
 */
public class RocksDBStartupUtil {

    private static final Logger LOGGER = Logger.getLogger("RocksLogger");
    private static RocksDBStartupUtil instance = null;

    public static synchronized RocksDBStartupUtil getInstance() {
        if (instance == null) {
            instance = new RocksDBStartupUtil();
        }
        return instance;
    }

    public boolean isRocksEnabled() {
        return Boolean.parseBoolean(SyMUtil.getSyMParameter("enableRocks"));
    }

    /** True once per change of the setting: the value seen is recorded as applied. */
    public boolean isRocksSettingsChanged() {
        String current = String.valueOf(isRocksEnabled());
        String applied = SyMUtil.getServerParameter("rocksSettingsApplied");
        if (current.equals(applied)) {
            return false;
        }
        LOGGER.log(Level.INFO, "RocksDB setting changed from {0} to {1}", new Object[]{applied, current});
        SyMUtil.updateServerParameter("rocksSettingsApplied", current);
        return true;
    }
}
