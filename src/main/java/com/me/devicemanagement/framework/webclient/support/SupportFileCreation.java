package com.me.devicemanagement.framework.webclient.support;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The state of one collection of agent and distribution server logs for the support file, shared by the
 * support tab (which asks the agents and servers for their logs and waits), the log upload servlet (which
 * counts each log that arrives) and the log upload group event. The computers (DOMAIN\COMPUTER) and branch
 * ids asked for stay listed until their log arrives; those still listed when the group event ends are the
 * ones whose logs failed, kept with the event's details in the cache LOG_UPLOAD_CACHE for the support page.
 */
public class SupportFileCreation {

    private static final Logger LOGGER = Logger.getLogger(SupportFileCreation.class.getName());

    static final String LOG_UPLOAD_CACHE = "LOG_UPLOAD_CACHE";

    private static SupportFileCreation instance;

    private ArrayList<String> arrAgentLogUploadCompList;
    private ArrayList<Long> arrDSLogUploadCompList;
    private final List<String> notUploadedDeviceLogs = new ArrayList<>();
    private final List<String> allDeviceLogs = new ArrayList<>();
    private int wanAgentLogInitiatedCount;
    private int wanAgentLogUplodedCount;
    private int dsLogInitiatedCount;
    private int dsLogUploadedCount;
    private int wanAgentLogUploadWaitTime;

    public static synchronized SupportFileCreation getInstance() {
        if (instance == null) {
            instance = new SupportFileCreation();
        }
        return instance;
    }

    public synchronized void addComputerToTheList(String computerName) {
        if (arrAgentLogUploadCompList == null) {
            arrAgentLogUploadCompList = new ArrayList<>();
        }
        arrAgentLogUploadCompList.add(computerName);
    }

    /** Takes the computer (DOMAIN\COMPUTER, case ignored) off the list of those whose log is awaited. */
    public synchronized void removeComputerFromList(String computerName) {
        if (arrAgentLogUploadCompList != null && computerName != null) {
            arrAgentLogUploadCompList.removeIf(listed -> listed.equalsIgnoreCase(computerName));
        }
    }

    public synchronized void addDSToList(Long branchId) {
        if (arrDSLogUploadCompList == null) {
            arrDSLogUploadCompList = new ArrayList<>();
        }
        arrDSLogUploadCompList.add(branchId);
    }

    public synchronized void removeDSFromList(Long branchId) {
        if (arrDSLogUploadCompList != null) {
            arrDSLogUploadCompList.remove(branchId);
        }
    }

    public synchronized void incrementAgentLogUploadCount() {
        wanAgentLogUplodedCount++;
    }

    public synchronized void incrementDSLogUploadCount() {
        dsLogUploadedCount++;
    }

    /** The computers whose log is still awaited; null when none was asked for since the last reset. */
    public synchronized ArrayList<String> getArrAgentLogUploadCompList() {
        return arrAgentLogUploadCompList;
    }

    public synchronized void setArrAgentLogUploadCompList(ArrayList<String> computers) {
        this.arrAgentLogUploadCompList = computers;
    }

    /** The branch ids whose distribution server log is still awaited; null when none was asked for. */
    public synchronized ArrayList<Long> getArrDSLogUploadCompList() {
        return arrDSLogUploadCompList;
    }

    public synchronized void setArrDSLogUploadCompList(ArrayList<Long> branchIds) {
        this.arrDSLogUploadCompList = branchIds;
    }

    /** The computers (lower case) whose log could not be asked for; the callers add to it. */
    public List getNotUploadedDeviceLogs() {
        return notUploadedDeviceLogs;
    }

    /** The computers (lower case) whose log was asked for; the callers add to it. */
    public List getAllDeviceLogs() {
        return allDeviceLogs;
    }

    public synchronized int getWanAgentLogInitiatedCount() {
        return wanAgentLogInitiatedCount;
    }

    public synchronized void setWanAgentLogInitiatedCount(int count) {
        this.wanAgentLogInitiatedCount = count;
    }

    public synchronized int getWanAgentLogUplodedCount() {
        return wanAgentLogUplodedCount;
    }

    public synchronized void setWanAgentLogUplodedCount(int count) {
        this.wanAgentLogUplodedCount = count;
    }

    public synchronized int getDsLogInitiatedCount() {
        return dsLogInitiatedCount;
    }

    public synchronized void setDsLogInitiatedCount(int count) {
        this.dsLogInitiatedCount = count;
    }

    public synchronized int getDsLogUploadedCount() {
        return dsLogUploadedCount;
    }

    public synchronized void setDsLogUploadedCount(int count) {
        this.dsLogUploadedCount = count;
    }

    /** How long to wait for the logs, in minutes. */
    public synchronized int getWan_Agent_Log_Upload_wait_Time() {
        return wanAgentLogUploadWaitTime;
    }

    public synchronized void setWan_Agent_Log_Upload_wait_Time(int minutes) {
        this.wanAgentLogUploadWaitTime = minutes;
    }

    /**
     * The log upload group event has ended (completed or timed out): its details, with the computers whose
     * log did not arrive (failedComputerList, "DOMAIN\PC1, DOMAIN\PC2"), are kept in LOG_UPLOAD_CACHE.
     */
    public synchronized void onUpload(Properties eventProperties) {
        Properties uploadState = new Properties();
        if (eventProperties != null) {
            uploadState.putAll(eventProperties);
        }
        if (arrAgentLogUploadCompList != null && !arrAgentLogUploadCompList.isEmpty()) {
            uploadState.put("failedComputerList", String.join(", ", arrAgentLogUploadCompList));
        }
        LOGGER.log(Level.INFO, "Agent log upload ended: {0} of {1} logs arrived", new Object[]{wanAgentLogUplodedCount, wanAgentLogInitiatedCount});
        ApiFactoryProvider.getCacheAccessAPI().putCache(LOG_UPLOAD_CACHE, uploadState, 2);
    }
}
