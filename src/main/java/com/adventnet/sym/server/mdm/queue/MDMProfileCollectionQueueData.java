package com.adventnet.sym.server.mdm.queue;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Null fields are left out of the JSON. Every field is a boxed type or a reference, so an unset
 * flag is absent rather than false and reads back as null. Setters keep the caller's collection
 * and getters return that same instance, so nothing is copied.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MDMProfileCollectionQueueData {

    private ArrayList<Long> groupList;
    private ArrayList<Long> usersList;
    private ArrayList<Long> resourceList;
    private ArrayList<Long> collectionList;
    private String additionalParams; //For saving additional command info. Can be sent as Json format
    private String commandName;
    /**
     * Both maps are Long to Long but hold opposite directions by their comments, so the compiler
     * cannot catch a swapped map or a swapped key and value.
     */
    private HashMap<Long, Long> profileCollnMap;  //Key - ProfileID ; Value - CollectionID
    private HashMap<Long, Long> profileCollectionMap;  //Key - CollectionID ; Value - ProfileID
    /**
     * Keyed by Integer while the other ID maps use Long, so a Long key never matches here. After a
     * JSON round-trip the raw HashSet holds plain numbers: Integer when a value fits in int, Long
     * otherwise.
     */
    private HashMap<Integer, HashSet> deviceMap;  //Key - CollectionID ; Value - Device List
    /**
     * The JSON key comes from the annotation, not the field name, so whoever writes and reads this
     * data depends on this exact spelling.
     */
    @JsonProperty("actual_className")
    private String actualClassName;
    // this is used for 2 purpose, for finding installation is started by group or user and
    // for grouping resources
    @JsonProperty("isGroup")
    private Boolean group;
    /**
     * The key is spelled with a capital U, and the value is held as a String, unlike customerId
     * which is a Long.
     */
    @JsonProperty("UserId")
    private String userId;
    private Long customerId;
    private Integer toBeAssociatedAppSource;
    /**
     * Without these annotations Jackson would name each flag from its getter, so getAppConfig
     * would give "appConfig". The is-prefixed keys are fixed here and must match what consumers
     * read.
     */
    @JsonProperty("isAppConfig")
    private Boolean appConfig;
    /**
     * The raw ArrayList values carry no element type, so list items read back from JSON as
     * Integer, Long or String according to their JSON form.
     */
    private HashMap<Integer, ArrayList> profileToPlatformMap;	//Key - ProfileID ; Value -  Platform Arrays
    private HashMap<Integer, ArrayList> collectionToPlatformMap;	//Key - ApplicaitonCollectionID ; Value -  Platform Arrays
    private Integer commandType;

    /**
     * Held as text, so it serializes as one escaped JSON string inside this object rather than as
     * a nested object.
     */
    private String baseJsonObject;    //jsonified base queue data which will be sent to the command queue
    
    private HashMap<Long, ArrayList<Long>> collnToProfileDirectRemovalResources;  //key - ProfileID value - device list who dont have any other associated collection
    private HashMap<Long, ArrayList<Long>> collectionToDirectLicenseRemovalDevices;  //key - CollectionID value - device list who dont have any other associated collection

    private HashMap<Long, ArrayList<Long>> collectionToApplicableResource; // Key - ApplicationCollectionID Value - Applicable Resourcelist
    @JsonProperty("isSilentInstall")
    private Boolean silentInstall;
    @JsonProperty("isNotify")
    private Boolean notify;
    @JsonProperty("isAppUpgrade")
    private Boolean appUpgrade;
    @JsonProperty("isNewApp")
    private Boolean newApp;
    /**
     * Raw map: after a JSON round-trip its keys are Strings and its values untyped, so a lookup by
     * a Long collection ID finds nothing.
     */
    private HashMap collectionToBusinessStore; // Key -> CollectionID; Value-> Business Store ID

    /**
     * @return the groupList
     */
    public ArrayList<Long> getGroupList() {
        return groupList;
    }

    /**
     * @param groupList the groupList to set
     */
    public void setGroupList(ArrayList<Long> groupList) {
        this.groupList = groupList;
    }

    /**
     * @return the usersList
     */
    public ArrayList<Long> getUsersList() {
        return usersList;
    }

    /**
     * @param usersList the usersList to set
     */
    public void setUsersList(ArrayList<Long> usersList) {
        this.usersList = usersList;
    }

    /**
     * @return the resourceList
     */
    public ArrayList<Long> getResourceList() {
        return resourceList;
    }

    /**
     * @param resourceList the resourceList to set
     */
    public void setResourceList(ArrayList<Long> resourceList) {
        this.resourceList = resourceList;
    }

    /**
     * @return the collectionList
     */
    public ArrayList<Long> getCollectionList() {
        return collectionList;
    }

    /**
     * @param collectionList the collectionList to set
     */
    public void setCollectionList(ArrayList<Long> collectionList) {
        this.collectionList = collectionList;
    }

    /**
     * @return the additionalParams
     */
    public String getAdditionalParams() {
        return additionalParams;
    }

    /**
     * @param additionalParams the additionalParams to set
     */
    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }

    /**
     * @return the commandName
     */
    public String getCommandName() {
        return commandName;
    }

    /**
     * @param commandName the commandName to set
     */
    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    /**
     * @return the profileCollnMap
     */
    public HashMap<Long, Long> getProfileCollnMap() {
        return profileCollnMap;
    }

    /**
     * @param profileCollnMap the profileCollnMap to set
     */
    public void setProfileCollnMap(HashMap<Long, Long> profileCollnMap) {
        this.profileCollnMap = profileCollnMap;
    }

    /**
     * @return the ProfileCollectionMap
     */
    public HashMap<Long, Long> getProfileCollectionMap() {
        return profileCollectionMap;
    }

    /**
     * @param profileCollectionMap the profileCollectionMap to set
     */
    public void setProfileCollectionMap(HashMap<Long, Long> profileCollectionMap) {
        this.profileCollectionMap = profileCollectionMap;
    }

    /**
     * @return the deviceMap
     */
    public HashMap<Integer, HashSet> getDeviceMap() {
        return deviceMap;
    }

    /**
     * @param deviceMap the deviceMap to set
     */
    public void setDeviceMap(HashMap<Integer, HashSet> deviceMap) {
        this.deviceMap = deviceMap;
    }

    /**
     * @return the actualClassName
     */
    public String getActualClassName() {
        return actualClassName;
    }

    /**
     * @param actualClassName the actualClassName to set
     */
    public void setActualClassName(String actualClassName) {
        this.actualClassName = actualClassName;
    }

    /**
     * @return the group
     */
    public Boolean getGroup() {
        return group;
    }

    /**
     * @param group the group to set
     */
    public void setGroup(Boolean group) {
        this.group = group;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the customerId
     */
    public Long getCustomerId() {
        return customerId;
    }

    /**
     * @param customerId the customerId to set
     */
    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }
    
    /**
     * @return the toBeAssociatedAppSource
     */
    public Integer getToBeAssociatedAppSource() {
        return toBeAssociatedAppSource;
    }

    /**
     * @param toBeAssociatedAppSource the toBeAssociatedAppSource to set
     */
    public void setToBeAssociatedAppSource(Integer toBeAssociatedAppSource) {
        this.toBeAssociatedAppSource = toBeAssociatedAppSource;
    }
    
    /**
     * @return the appConfig
     */
    public Boolean getAppConfig() {
        return appConfig;
    }

    /**
     * @param appConfig the appConfig to set
     */
    public void setAppConfig(Boolean appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * @return the profileToPlatformMap
     */
    public HashMap<Integer, ArrayList> getProfileToPlatformMap() {
        return profileToPlatformMap;
    }

    /**
     * @param profileToPlatformMap the profileToPlatformMap to set
     */
    public void setProfileToPlatformMap(HashMap<Integer, ArrayList> profileToPlatformMap) {
        this.profileToPlatformMap = profileToPlatformMap;
    }
    
    /**
     * @return the collectionToPlatformMap
     */
    public HashMap<Integer, ArrayList> getCollectionToPlatformMap() {
        return collectionToPlatformMap;
    }
    
    /**
     * @param collectionToPlatformMap the collectionToPlatformMap to set
     */
    public void setCollectionToPlatformMap(HashMap<Integer, ArrayList> collectionToPlatformMap) {
        this.collectionToPlatformMap = collectionToPlatformMap;
    }
    
    /**
     * @return the commandType
     */
    public Integer getCommandType() {
        return commandType;
    }

    /**
     * @param commandType the commandType to set
     */
    public void setCommandType(Integer commandType) {
        this.commandType = commandType;
    }

    /**
     * @return the baseJsonObject
     */
    public String getBaseJsonObject() {
        return baseJsonObject;
    }

    /**
     * @param baseJsonObject the baseJsonObject to set
     */
    public void setBaseJsonObject(String baseJsonObject) {
        this.baseJsonObject = baseJsonObject;
    }

    /**
     * @return the collnToProfileDirectRemovalResources
     */
    public HashMap<Long, ArrayList<Long>> getCollnToProfileDirectRemovalResources() {
        return collnToProfileDirectRemovalResources;
    }
    
    /**
     * @param collnToProfileDirectRemovalResources the collnToProfileDirectRemovalResources to set
     */
    public void setCollnToProfileDirectRemovalResources(HashMap<Long, ArrayList<Long>> collnToProfileDirectRemovalResources) {
        this.collnToProfileDirectRemovalResources = collnToProfileDirectRemovalResources;
    }

    public HashMap<Long, ArrayList<Long>> getCollectionToDirectLicenseRemovalDevices() {
		return collectionToDirectLicenseRemovalDevices;
	}

	public void setCollectionToDirectLicenseRemovalDevices(HashMap<Long, ArrayList<Long>> collectionToDirectLicenseRemovalDevices) {
		this.collectionToDirectLicenseRemovalDevices = collectionToDirectLicenseRemovalDevices;
	}

    /**
     * @return the collectionToApplicableResource
     */
    public HashMap<Long, ArrayList<Long>> getCollectionToApplicableResource() {
        return collectionToApplicableResource;
    }
    
    /**
     * @param collectionToApplicableResource the collectionToApplicableResource to set
     */
    public void setCollectionToApplicableResource(HashMap<Long, ArrayList<Long>> collectionToApplicableResource) {
        this.collectionToApplicableResource = collectionToApplicableResource; 
    }
    
    /**
     * @return the silentInstall
     */
    public Boolean getSilentInstall() {
        return silentInstall;
    }

    /**
     * @param silentInstall the silentInstall to set
     */
    public void setSilentInstall(Boolean silentInstall) {
        this.silentInstall = silentInstall;
    }
    
    /**
     * @return the notify
     */
    public Boolean getNotify() {
        return notify;
    }

    /**
     * @param notify the notify to set
     */
    public void setNotify(Boolean notify) {
        this.notify = notify;
    }
    
    /**
     * @return the appUpgrade
     */
    public Boolean getAppUpgrade() {
        return appUpgrade;
    }

    /**
     * @param appUpgrade the appUpgrade to set
     */
    public void setAppUpgrade(Boolean appUpgrade) {
        this.appUpgrade = appUpgrade;
    }

    /**
     * @return the newApp
     */
    public Boolean getNewApp() {
        return newApp;
    }

    /**
     * @param newApp the newApp to set
     */
    public void setNewApp(Boolean newApp) {
        this.newApp = newApp;
    }

    /**
     * @return the collectionToBusinessStore
     */
    public HashMap getCollectionToBusinessStore() {
        return collectionToBusinessStore;
    }

    /**
     * @param collectionToBusinessStore the collectionToBusinessStore to set
     */
    public void setCollectionToBusinessStore(HashMap collectionToBusinessStore) {
        this.collectionToBusinessStore = collectionToBusinessStore;
    }
}
