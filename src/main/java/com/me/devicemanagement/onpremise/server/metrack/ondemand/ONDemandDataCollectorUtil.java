package com.me.devicemanagement.onpremise.server.metrack.ondemand;

import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.File;

/**
 * Settings of the on-demand data collector: the report that lists its tasks (owner, application,
 * view and the report's public key, in conf/ondemand_datacollector.conf as zc.owner,
 * zc.application, zc.immediate.view and zc.immediate.publickey) and the file that keeps this
 * server's own state (conf/ondemand_datacollector_customer.conf). A setting that is not there
 * throws, so no report address is built without it.
 */
public class ONDemandDataCollectorUtil {

    private static ONDemandDataCollectorUtil instance = null;

    public static synchronized ONDemandDataCollectorUtil getInstance() {
        if (instance == null) {
            instance = new ONDemandDataCollectorUtil();
        }
        return instance;
    }

    private static String confFile(String name) {
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + name;
    }

    private String getSetting(String key) {
        String value = StartupUtil.getProperties(confFile("ondemand_datacollector.conf")).getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException("The on-demand data collector setting " + key + " is not configured");
        }
        return value.trim();
    }

    public String getZCOwnerName() {
        return getSetting("zc.owner");
    }

    public String getZCApplicationName() {
        return getSetting("zc.application");
    }

    public String getTasksImmediateDataCollectorZCViewName() {
        return getSetting("zc.immediate.view");
    }

    public String getImmediateODTaskPublicUrlKey() {
        return getSetting("zc.immediate.publickey");
    }

    /** The file that keeps the collector's state for this server (e.g. last_immediate_tasks_fetch_time). */
    public String getDataColleatorCustomerspecificConfDir() {
        return confFile("ondemand_datacollector_customer.conf");
    }
}
