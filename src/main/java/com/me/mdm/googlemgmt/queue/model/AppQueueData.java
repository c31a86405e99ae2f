/*
 * Carries an app command's data to the queue: QueueHandler turns an instance into JSON with
 * Jackson's ObjectMapper, so each getter here becomes a JSON property beside BaseQueueData's. Most
 * maps and flags stay null until set. Only the two connected-app maps start as empty HashMaps, and
 * the two-argument setters fill those one device at a time.
 */
package com.me.mdm.googlemgmt.queue.model;

import com.me.mdm.server.apps.appupdatepolicy.model.AFWDevicePolicyModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An app command queued for the Android Management API (InstallApplication, RemoveApplication,
 * AFW_DEVICE_POLICY_UPDATE, the app configuration and permission commands): the apps, their
 * identifiers by collection (or package) id, the install flags, and the per-app and per-device
 * settings to push with them. The connected-app maps start empty, as the handlers read them
 * without a null check.
 */
public class AppQueueData extends BaseQueueData {

    private List<AppDetails> appDetails;

    private Map<Long, String> identifierMap;

    /**
     * The flags are Boolean wrappers, so an unset one stays null, and a caller that unboxes it to
     * boolean gets a NullPointerException rather than false.
     */
    private Boolean silentInstall;

    private Boolean doNotUninstall;

    private Boolean unInstallApp;

    private Boolean blockListed;

    private Map<Long, AFWDevicePolicyModel> appUpdateMode;

    private Map<Long, String> accessibleTrackIds;

    private Map<Long, String> managedConfiguration;

    private Map<Long, Map<String, Integer>> managedPermission;

    private Map<Long, Map<String, Integer>> delegatedPermission;

    /**
     * This map and connectedApps start as empty HashMaps so the two-argument setters can put into
     * them directly. If either is replaced through its one-argument setter with null or an
     * unmodifiable map, those puts throw.
     */
    private Map<Long, Integer> allowConnectedApps = new HashMap<>();

    private Map<Long, List<String>> connectedApps = new HashMap<>();

    private Map<Long, List<Long>> resToCollnIds;

    public List<AppDetails> getAppDetails() {
        return appDetails;
    }

    public void setAppDetails(List<AppDetails> appDetails) {
        this.appDetails = appDetails;
    }

    public Map<Long, String> getIdentifierMap() {
        return identifierMap;
    }

    public void setIdentifierMap(Map<Long, String> identifierMap) {
        this.identifierMap = identifierMap;
    }

    public Boolean getSilentInstall() {
        return silentInstall;
    }

    public void setSilentInstall(Boolean silentInstall) {
        this.silentInstall = silentInstall;
    }

    public Boolean getDoNotUninstall() {
        return doNotUninstall;
    }

    public void setDoNotUninstall(Boolean doNotUninstall) {
        this.doNotUninstall = doNotUninstall;
    }

    public Boolean getUnInstallApp() {
        return unInstallApp;
    }

    public void setUnInstallApp(Boolean unInstallApp) {
        this.unInstallApp = unInstallApp;
    }

    public Boolean getBlockListed() {
        return blockListed;
    }

    public void setBlockListed(Boolean blockListed) {
        this.blockListed = blockListed;
    }

    public Map<Long, AFWDevicePolicyModel> getAppUpdateMode() {
        return appUpdateMode;
    }

    public void setAppUpdateMode(Map<Long, AFWDevicePolicyModel> appUpdateMode) {
        this.appUpdateMode = appUpdateMode;
    }

    public Map<Long, String> getAccessibleTrackIds() {
        return accessibleTrackIds;
    }

    public void setAccessibleTrackIds(Map<Long, String> accessibleTrackIds) {
        this.accessibleTrackIds = accessibleTrackIds;
    }

    public Map<Long, String> getManagedConfiguration() {
        return managedConfiguration;
    }

    public void setManagedConfiguration(Map<Long, String> managedConfiguration) {
        this.managedConfiguration = managedConfiguration;
    }

    public Map<Long, Map<String, Integer>> getManagedPermission() {
        return managedPermission;
    }

    public void setManagedPermission(Map<Long, Map<String, Integer>> managedPermission) {
        this.managedPermission = managedPermission;
    }

    public Map<Long, Map<String, Integer>> getDelegatedPermission() {
        return delegatedPermission;
    }

    public void setDelegatedPermission(Map<Long, Map<String, Integer>> delegatedPermission) {
        this.delegatedPermission = delegatedPermission;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show up in this object and in its
     * JSON.
     */
    public Map<Long, Integer> getAllowConnectedApps() {
        return allowConnectedApps;
    }

    /**
     * Stores the given map itself, so later puts through the two-argument setter write into the
     * caller's map.
     */
    public void setAllowConnectedApps(Map<Long, Integer> allowConnectedApps) {
        this.allowConnectedApps = allowConnectedApps;
    }

    /**
     * Sets the device's connected-apps setting.
     */
    public void setAllowConnectedApps(Long resourceId, Integer allowConnectedApps) {
        // Keyed by resource id, and a second call for the same device replaces the earlier value:
        // putting 0 and then 1 for device 7 leaves 1.
        this.allowConnectedApps.put(resourceId, allowConnectedApps);
    }

    public Map<Long, List<String>> getConnectedApps() {
        return connectedApps;
    }

    public void setConnectedApps(Map<Long, List<String>> connectedApps) {
        this.connectedApps = connectedApps;
    }

    /**
     * Sets the identifiers of the apps connected on the device.
     */
    public void setConnectedApps(Long resourceId, List<String> identifiers) {
        // As with setAllowConnectedApps, a repeat for the same resource id replaces the earlier
        // list rather than merging with it, and the list is stored as given.
        this.connectedApps.put(resourceId, identifiers);
    }

    public Map<Long, List<Long>> getResToCollnIds() {
        return resToCollnIds;
    }

    public void setResToCollnIds(Map<Long, List<Long>> resToCollnIds) {
        this.resToCollnIds = resToCollnIds;
    }
}
