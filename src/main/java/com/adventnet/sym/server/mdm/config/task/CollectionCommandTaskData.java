/*
 * A mutable carrier for one collection action, filled through setters and read by the
 * CollectionCommandTask operations. Lists, maps and properties start empty, so a getter returns
 * null only after a setter stored null. Setters keep the caller's collection itself and getters
 * hand out the stored one, so changes made through either side are shared. Collections are matched
 * to their profiles by a reverse lookup over the profile map.
 */
package com.adventnet.sym.server.mdm.config.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One collection action for a set of devices: the command (e.g. InstallProfile), the devices, the
 * collections (and which devices each applies to), the profile of each collection, the customer,
 * the user and the task's further properties.
 */
public class CollectionCommandTaskData {

    private String commandName;
    private List resourceList = new ArrayList();
    private Long customerId;
    private List collectionList = new ArrayList();
    /**
     * Keys are profile ids and values are collection ids, so finding the profile of a collection
     * needs a scan over the entries.
     */
    private Map<Long, Long> profileCollectionMap = new HashMap<Long, Long>();
    /**
     * Maps a collection id to the devices it applies to.
     */
    private HashMap<Long, List> collectionToApplicableResource = new HashMap<Long, List>();
    private boolean appSilentInstall;
    private Long loggedInUserId;
    private List configSourceList = new ArrayList();
    private Properties taskProperties = new Properties();

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public List getResourceList() {
        return resourceList;
    }

    public void setResourceList(List resourceList) {
        this.resourceList = resourceList;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public List getCollectionList() {
        return collectionList;
    }

    public void setCollectionList(List collectionList) {
        this.collectionList = collectionList;
    }

    public Map<Long, Long> getProfileCollectionMap() {
        return profileCollectionMap;
    }

    /**
     * Accepts a raw Map, which is stored unchecked as Map<Long, Long>.
     */
    public void setProfileCollectionMap(Map profileCollectionMap) {
        this.profileCollectionMap = profileCollectionMap;
    }

    /** The profile whose collection this is (from the profile-to-collection map); null when none. */
    public Long getProfileIdForCollection(Long collectionId) {
        // Linear scan that returns the key of the first entry whose value matches. Values are
        // compared by their string form, so a stored Integer 5 or String "5" still matches
        // collection 5L. A null collectionId never matches, and a null map returns null.
        if (profileCollectionMap != null) {
            for (Map.Entry<Long, Long> entry : profileCollectionMap.entrySet()) {
                if (collectionId != null && String.valueOf(collectionId).equals(String.valueOf(entry.getValue()))) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    public HashMap<Long, List> getCollectionToApplicableResource() {
        return collectionToApplicableResource;
    }

    public void setCollectionToApplicableResource(HashMap collectionToApplicableResource) {
        this.collectionToApplicableResource = collectionToApplicableResource;
    }

    public boolean isAppSilentInstall() {
        return appSilentInstall;
    }

    public void setAppSilentInstall(Boolean appSilentInstall) {
        // A null Boolean is stored as false, as is FALSE.
        this.appSilentInstall = Boolean.TRUE.equals(appSilentInstall);
    }

    public Long getLoggedInUserId() {
        return loggedInUserId;
    }

    public void setLoggedInUserId(Long loggedInUserId) {
        this.loggedInUserId = loggedInUserId;
    }

    public List getConfigSourceList() {
        return configSourceList;
    }

    public void setConfigSourceList(List configSourceList) {
        this.configSourceList = configSourceList;
    }

    public Properties getTaskProperties() {
        return taskProperties;
    }

    public void setTaskProperties(Properties taskProperties) {
        this.taskProperties = taskProperties;
    }

    @Override
    public String toString() {
        // Leaves out the applicable-resource map, silent-install flag, user, config sources and
        // task properties.
        return "CollectionCommandTaskData{commandName=" + commandName + ", resourceList=" + resourceList + ", customerId=" + customerId
                + ", collectionList=" + collectionList + ", profileCollectionMap=" + profileCollectionMap + "}";
    }
}
