/*
 * Carries the sync schedule and status (time zone, start time, frequency, last, last successful
 * and next sync times, statuses, user addition and deletion actions, approval flag and a message
 * key) and renders them as a map through getMap. Getters replace missing times with -1 and missing
 * statuses with SyncStatus.UNDEFINED. Because of that, getMap can call getValue and compare
 * against -1 without null checks. Most setters return this so calls can be chained.
 */
package com.me.ems.framework.uac.aduserprovision.model;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionFWConstant.SyncSettings.SyncStatus;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ADUserSyncSettings {

    private Long id;
    private String timeZone;
    private SyncStatus currentSyncStatus;
    private String syncStartTime;
    private String syncFrequency;
    private Long lastSyncTime;
    private Long lastSuccessfullySyncTime;
    private SyncStatus lastSyncStatus;
    private Long nextSyncTime;
    private boolean isSyncFromDb;
    private int userAdditionAction;
    private int userDeletionAction;
    private boolean adminApprovalNeeded;
    private String message;
    private Long addedBy;
    /**
     * Reached only through getDomainSyncStatusMapping and setDomainSyncStatusMapping and not
     * included in getMap.
     */
    private List<Integer> domainSyncYetToBeCompleted;

    /**
     * Returns the stored list itself, as a raw List, not a copy.
     */
    public List getDomainSyncStatusMapping() {
    	return domainSyncYetToBeCompleted;
    }

    /**
     * Stores the caller's list directly, so later changes the caller makes to it show through
     * here.
     */
    public void setDomainSyncStatusMapping( List<Integer> domainSyncYetToBeCompleted) {
        this.domainSyncYetToBeCompleted = domainSyncYetToBeCompleted;
    }
    public Long getId() {
        return id;
    }

    public ADUserSyncSettings setId(Long id) {
        this.id = id;
        return this;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public ADUserSyncSettings setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public String getSyncStartTime() {
        return syncStartTime;
    }

    public ADUserSyncSettings setSyncStartTime(String syncStartTime) {
        this.syncStartTime = syncStartTime;
        return this;
    }

    /**
     * -1 marks a time that was never set; getMap relies on it to print "-" instead of a date.
     */
    public Long getLastSyncTime() {
        if (lastSyncTime != null) {
            return lastSyncTime;
        }
        return -1L;
    }

    public ADUserSyncSettings setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
    }

    public Long getNextSyncTime() {
        if (nextSyncTime != null) {
            return nextSyncTime;
        }
        return -1L;
    }

    public ADUserSyncSettings setNextSyncTime(Long nextSyncTime) {
        this.nextSyncTime = nextSyncTime;
        return this;
    }

    public String getSyncFrequency() {
        return syncFrequency;
    }

    public ADUserSyncSettings setSyncFrequency(String syncFrequency) {
        this.syncFrequency = syncFrequency;
        return this;
    }

    public boolean isSyncFromDb() {
        return isSyncFromDb;
    }

    public ADUserSyncSettings setSyncFromDb(boolean syncFromDb) {
        isSyncFromDb = syncFromDb;
        return this;
    }

    public int getUserAdditionAction() {
        return userAdditionAction;
    }

    public ADUserSyncSettings setUserAdditionAction(int userAdditionAction) {
        this.userAdditionAction = userAdditionAction;
        return this;
    }

    public int getUserDeletionAction() {
        return userDeletionAction;
    }

    public ADUserSyncSettings setUserDeletionAction(int userDeletionAction) {
        this.userDeletionAction = userDeletionAction;
        return this;
    }

    /**
     * Never returns null, so getMap can call getValue on it directly.
     */
    public SyncStatus getCurrentSyncStatus() {
        if (currentSyncStatus != null) {
            return currentSyncStatus;
        }
        return SyncStatus.UNDEFINED;
    }

    public ADUserSyncSettings setCurrentSyncStatus(SyncStatus syncStatus) {
        this.currentSyncStatus = syncStatus;
        return this;
    }

    public Long getLastSuccessfullySyncTime() {
        if (lastSuccessfullySyncTime != null) {
            return lastSuccessfullySyncTime;
        }
        return -1L;
    }

    public ADUserSyncSettings setLastSuccessfullySyncTime(Long lastSuccessfullySyncTime) {
        this.lastSuccessfullySyncTime = lastSuccessfullySyncTime;
        return this;
    }

    public SyncStatus getLastSyncStatus() {
        // Same fallback as getCurrentSyncStatus: UNDEFINED when unset.
        return lastSyncStatus != null ? lastSyncStatus : SyncStatus.UNDEFINED;
    }

    public ADUserSyncSettings setLastSyncStatus(SyncStatus lastSyncStatus) {
        this.lastSyncStatus = lastSyncStatus;
        return this;
    }

    public boolean isAdminApprovalNeeded() {
        return adminApprovalNeeded;
    }

    public ADUserSyncSettings setAdminApprovalNeeded(boolean adminApprovalNeeded) {
        this.adminApprovalNeeded = adminApprovalNeeded;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ADUserSyncSettings setMessage(String message) {
        this.message = message;
        return this;
    }

    public Long getAddedBy() {
        return addedBy;
    }

    public ADUserSyncSettings setAddedBy(Long addedBy) {
        this.addedBy = addedBy;
        return this;
    }

    /**
     * Fields without a fallback (id, timeZone, syncStartTime, syncFrequency, addedBy) go into the
     * map even when null; the finished map is passed to ADUserProvisionHelper.filterDetails with
     * includes and excludes.
     */
    public Map<String, Object> getMap(Set<String> includes, Set<String> excludes) {
        HashMap<String, Object> resultMap = new HashMap<>();
        resultMap.put("id", getId());
        resultMap.put("timeZone", getTimeZone());
        resultMap.put("currentSyncStatus", getCurrentSyncStatus().getValue());
        resultMap.put("syncStartTime", getSyncStartTime());
        resultMap.put("syncFrequency", getSyncFrequency());
        resultMap.put("lastSyncTime", getLastSyncTime());
        resultMap.put("lastSuccessfullySyncTime", getLastSuccessfullySyncTime());
        resultMap.put("lastSyncStatus", getLastSyncStatus().getValue());
        resultMap.put("nextSyncTime", getNextSyncTime());
        resultMap.put("isSyncFromDb", isSyncFromDb());
        resultMap.put("userAdditionAction", getUserAdditionAction());
        resultMap.put("userDeletionAction", getUserDeletionAction());
        // Only a time above -1 is formatted with SyMUtil.getDate, so an unset nextSyncTime yields
        // "-" while a stored 0 would still be formatted as a date.
        resultMap.put("nextSyncTimeStr", getNextSyncTime() > -1 ? SyMUtil.getDate(getNextSyncTime()) : "-");
        resultMap.put("lastSuccessfullySyncTimeStr", getLastSuccessfullySyncTime() > -1 ? SyMUtil.getDate(getLastSuccessfullySyncTime()) : "-");
        resultMap.put("lastSyncTimeStr", getLastSyncTime() > -1 ? SyMUtil.getDate(getLastSyncTime()) : "-");
        resultMap.put("adminApprovalNeeded", isAdminApprovalNeeded());
        resultMap.put("addedBy", getAddedBy());
        // The message field is resolved as an I18N key with no arguments; any exception from the
        // lookup leaves syncStatusMessage as an empty string instead of failing the whole map.
        String msg;
        try {
        	msg = I18N.getMsg(getMessage(), new Object[0]);
        } catch (Exception e) {
        	msg = "";
        }
        resultMap.put("syncStatusMessage", msg);
        return ADUserProvisionHelper.filterDetails(resultMap, includes, excludes);
    }

}
