/*
 * Holds a flat set of values as a mutable JavaBean that Jackson writes to and reads from a JSON
 * object. The class-level NON_NULL rule drops any field that is still null, so a reader sees the
 * key as absent and gets null back. Every field is a reference type, so null (unset) stays
 * distinct from false or zero. Setters keep the caller's own object and getters hand that same
 * object back, so collections are shared rather than copied.
 */
package com.adventnet.sym.server.mdm.queue;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppAssignmentQueueData {
	
	private String additionalParams;
    /**
     * The annotation renames the whole property, so the JSON key is isNewApp while getNewApp and
     * setNewApp keep the shorter Java name; the other is-prefixed keys below work the same way.
     */
    @JsonProperty(value="isNewApp")
	private Boolean newApp;
	private ArrayList<Long> groupList;
	/**
	 * The inner sets are raw, so Jackson picks their element types when reading: under default
	 * settings a number that fits an int comes back as Integer, not Long. The Integer map keys are
	 * parsed back from JSON's string keys.
	 */
	private HashMap<Integer, HashSet> deviceMap;
	/**
	 * Raw lists are typed the same default way as deviceMap's sets, so code reading them must not
	 * assume Long elements.
	 */
	private HashMap<Integer, ArrayList> collectionToPlatformMap;
	@JsonProperty(value="isSilentInstall")
	private Boolean silentInstall;
	private HashMap<Integer, ArrayList> profileToPlatformMap;
	private String commandName;
	@JsonProperty(value="isAppConfig")
	private Boolean appConfig;
	private Long customerId;
	@JsonProperty(value="isNotify")
	private Boolean notify;
	@JsonProperty(value="isAppUpgrade")
	private Boolean appUpgrade;
	private Integer toBeAssociatedAppSource;
	/**
	 * Both keys and values are Long, and the JSON string keys are parsed back into Long on
	 * reading.
	 */
	private HashMap<Long, Long> profileCollnMap;
	private Integer commandType;
    /**
     * With no annotation, the JSON key for this field and for UserId comes from the accessor names
     * under Jackson's naming rules, not from the capitalised field spelling, so renaming
     * getAFWAccountReadyHandling or getUserId changes the key.
     */
    private Boolean AFWAccountReadyHandling;
    @JsonProperty(value="isGroup")
    private Boolean group;
    /**
     * Declared as the List interface, so a caller may pass any implementation, including one that
     * cannot be changed, and code that later adds to it must allow for that.
     */
    private List<Long> resourceList;
    private List<Long> collectionList;
    private String UserId;
	
	public String getAdditionalParams() {
		return additionalParams;
	}

	public void setAdditionalParams(String additionalParams) {
		this.additionalParams = additionalParams;
	}

	public Boolean getNewApp() {
		return newApp;
	}

	public void setNewApp(Boolean newApp) {
		this.newApp = newApp;
	}

	public ArrayList<Long> getGroupList() {
		return groupList;
	}

	public void setGroupList(ArrayList<Long> groupList) {
		this.groupList = groupList;
	}

	public HashMap<Integer, HashSet> getDeviceMap() {
		return deviceMap;
	}

	public void setDeviceMap(HashMap<Integer, HashSet> deviceMap) {
		this.deviceMap = deviceMap;
	}

	public HashMap<Integer, ArrayList> getCollectionToPlatformMap() {
		return collectionToPlatformMap;
	}

	public void setCollectionToPlatformMap(HashMap<Integer, ArrayList> collectionToPlatformMap) {
		this.collectionToPlatformMap = collectionToPlatformMap;
	}

	public Boolean getSilentInstall() {
		return silentInstall;
	}

	public void setSilentInstall(Boolean silentInstall) {
		this.silentInstall = silentInstall;
	}

	public HashMap<Integer, ArrayList> getProfileToPlatformMap() {
		return profileToPlatformMap;
	}

	public void setProfileToPlatformMap(HashMap<Integer, ArrayList> profileToPlatformMap) {
		this.profileToPlatformMap = profileToPlatformMap;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public Boolean getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(Boolean appConfig) {
		this.appConfig = appConfig;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public Boolean getNotify() {
		return notify;
	}

	public void setNotify(Boolean notify) {
		this.notify = notify;
	}

	public Boolean getAppUpgrade() {
		return appUpgrade;
	}

	public void setAppUpgrade(Boolean appUpgrade) {
		this.appUpgrade = appUpgrade;
	}

	public Integer getToBeAssociatedAppSource() {
		return toBeAssociatedAppSource;
	}

	public void setToBeAssociatedAppSource(Integer toBeAssociatedAppSource) {
		this.toBeAssociatedAppSource = toBeAssociatedAppSource;
	}

	public HashMap<Long, Long> getProfileCollnMap() {
		return profileCollnMap;
	}

	public void setProfileCollnMap(HashMap<Long, Long> profileCollnMap) {
		this.profileCollnMap = profileCollnMap;
	}

	public Integer getCommandType() {
		return commandType;
	}

	public void setCommandType(Integer commandType) {
		this.commandType = commandType;
	}

	public Boolean getAFWAccountReadyHandling() {
		return AFWAccountReadyHandling;
	}

	public void setAFWAccountReadyHandling(Boolean AFWAccountReadyHandling) {
		this.AFWAccountReadyHandling = AFWAccountReadyHandling;
	}

	public Boolean getGroup() {
		return group;
	}

	public void setGroup(Boolean group) {
		this.group = group;
	}

	public List<Long> getResourceList() {
		return resourceList;
	}

	public void setResourceList(List<Long> resourceList) {
		this.resourceList = resourceList;
	}

	public List<Long> getCollectionList() {
		return collectionList;
	}

	public void setCollectionList(List<Long> collectionList) {
		this.collectionList = collectionList;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		UserId = userId;
	}
}
