/*
 * Holds a test group's patch approval setup and its status: which group and platform it targets,
 * how and when patches get approved, which updates and applications count, notification settings,
 * and download and approval counts. Jackson reads and writes it as JSON, and NON_NULL leaves out
 * null references. The nested NotificationSettings and Update classes check themselves, and
 * TestGroup.isValid calls those checks as part of its own. It then asks CustomGroupingHandler for
 * the group's category, so a TestGroup is checked against both its own fields and the group it
 * names.
 */
package com.me.uems.patch_mgmt.deployment.test_group.api.v1.model;

import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.model.settings.PushNotificationSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * NON_NULL only drops null references; primitive fields such as platformID or the counts are
 * always written, even when they are zero.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class TestGroup {
	/**
	 * These have setters but no getters, so Jackson can read them from input but never writes them
	 * to JSON; they still show up in toString.
	 */
	private Long customerID, userID;

	private int platformID;

	private Long collectionID, taskID;

	private int collnStatus;
	private String customGroupName;

	private long customGroupResID;

	private String description;

	private long templateID;

	/**
	 * Alert settings for the group. When enabled, at least one email address must be given, which
	 * isValid enforces.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public static class NotificationSettings {

		private boolean enabled;

		private List<String> emailAddressList;

		private PushNotificationSettings pushNotificationSettings;

		/**
		 * The list starts empty, so turning on enabled without adding an address fails isValid.
		 */
		public NotificationSettings(){
			emailAddressList = new ArrayList<>();
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public List<String> getEmailAddressList() {
			return emailAddressList;
		}

		public void setEmailAddressList(List<String> emailAddressList) {
			this.emailAddressList = emailAddressList;
		}

		public PushNotificationSettings getPushNotificationSettings() {
			return pushNotificationSettings;
		}

		public void setPushNotificationSettings(PushNotificationSettings pushNotificationSettings) {
			this.pushNotificationSettings = pushNotificationSettings;
		}

		/**
		 * JsonIgnore keeps Jackson from writing a "valid" property. The method returns true or
		 * throws, and never returns false.
		 */
		@JsonIgnore
		public boolean isValid() throws DCAPIException {
			// A null list counts the same as an empty one, and neither matters while enabled is
			// false.
			if (enabled && (emailAddressList == null || emailAddressList.isEmpty())) {
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "email address list should not be empty");
			}
			return true;
		}
	}

	/**
	 * One chosen OS update, given by id, with optional severity ids. TestGroup.isValid checks each
	 * entry.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public static class Update {

		private int id;

		private String name;
		private List<Integer> severities;

		public Update(){
			severities = new ArrayList<>();
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public List<Integer> getSeverities() {
			return severities;
		}

		public void setSeverities(List<Integer> severities) {
			this.severities = severities;
		}

		@JsonIgnore
		public boolean isValid() throws DCAPIException {
			// Zero is allowed; only negative ids are rejected.
			if (id < 0) {
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "invalid update id specified");
			}
			// A null severities list skips the check. Each element is unboxed to int, so a null
			// element throws NullPointerException rather than DCAPIException.
			if (severities != null) {
				for (int severityId : severities) {
					if (severityId < 0) {
						throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "invalid severityId specified");
					}
				}
			}

			return true;
		}
	}

	// Approval Details
	private NotificationSettings notificationSettings;

	/**
	 * Turns on the range check on approvePatchesAfter in isValid; while it is false, any value
	 * there passes.
	 */
	private boolean enableAutomaticApproval;

	/**
	 * Plain values with no checks. They default to 0 and are always written to JSON.
	 */
	private int approvePatchesAfter, downloadFailedPatchesCount, downloadFailedFilesCount, downloadFailedDepPatchesCount,
			downloadFailedDepPkgsCount, notApprovedPatchesCount, recentlyApprovedCount;
	private String nextApprovalScheduledTime;
	private List<TestGroup.Update> osUpdates;

	private List<Integer> tpSeverities;

	private boolean driver, bios, definitionUpdates;

	private List<Integer> osApplications;
	private List<Integer> tpApplications;
	/**
	 * Never set by the constructor, so it stays out of the JSON until setApplicationNames gives it
	 * a non-null map.
	 */
	private Map<Integer, String> applicationNames;
	private int includeOSAppType, includeTPAppType;

	private String createdTime, modifiedTime;

	private String approvalCriteriaDescription;

	/**
	 * Boxed, unlike approvePatchesAfter, so it is left out of the JSON while null and isValid
	 * never checks it.
	 */
	private Integer deployPatchesAfter;

	public Boolean getContainsYetToApprovePatches() {
		return containsYetToApprovePatches;
	}

	public void setContainsYetToApprovePatches(Boolean containsYetToApprovePatches) {
		this.containsYetToApprovePatches = containsYetToApprovePatches;
	}

	/**
	 * Boxed Boolean, so null means "not given" and is left out of the JSON, while false is
	 * written.
	 */
	private Boolean containsYetToApprovePatches;

	/**
	 * Starting with empty lists and a NotificationSettings instance lets isValid run without null
	 * checks on notificationSettings, as long as no setter puts null back.
	 */
	public TestGroup() {
		osUpdates = new ArrayList<>();
		tpSeverities = new ArrayList<>();
		osApplications = new ArrayList<>();
		tpApplications = new ArrayList<>();
		notificationSettings = new NotificationSettings();
	}

	public void setCustomerID(Long customerID) {
		this.customerID = customerID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public int getPlatformID() {
		return platformID;
	}

	public void setPlatformID(int platformID) {
		this.platformID = platformID;
	}

	public String getCustomGroupName() {
		return customGroupName;
	}

	public void setCustomGroupName(String customGroupName) {
		this.customGroupName = customGroupName;
	}

	public int getCollnStatus() {
		return collnStatus;
	}

	public void setCollnStatus(int collnStatus) {
		this.collnStatus = collnStatus;
	}

	public long getCustomGroupResID() {
		return customGroupResID;
	}

	public void setCustomGroupResID(long customGroupResID) {
		this.customGroupResID = customGroupResID;
	}

	/**
	 * For example, customGroupName "Pilot" gives "Test Group : Pilot", and null or "" gives "Test
	 * Group". The description field set through setDescription is not used here.
	 */
	public String getDescription() {
		// Built from the group name; never returns null
		if(customGroupName != null && !customGroupName.isEmpty()) {
			return String.format("Test Group : %s", customGroupName);
		}
		return "Test Group";
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getTemplateID() {
		return templateID;
	}

	public void setTemplateID(long templateID) {
		this.templateID = templateID;
	}

	public NotificationSettings getNotificationSettings() {
		return notificationSettings;
	}

	/**
	 * Passing null here makes isValid throw NullPointerException when it calls
	 * notificationSettings.isValid().
	 */
	public void setNotificationSettings(NotificationSettings notificationSettings) {
		this.notificationSettings = notificationSettings;
	}

	public boolean isEnableAutomaticApproval() {
		return enableAutomaticApproval;
	}

	public void setEnableAutomaticApproval(boolean enableAutomaticApproval) {
		this.enableAutomaticApproval = enableAutomaticApproval;
	}

	public int getApprovePatchesAfter() {
		return approvePatchesAfter;
	}

	public void setApprovePatchesAfter(int approvePatchesAfter) {
		this.approvePatchesAfter = approvePatchesAfter;
	}

	public int getDownloadFailedPatchesCount() {
		return downloadFailedPatchesCount;
	}

	public void setDownloadFailedPatchesCount(int downloadFailedPatchesCount) {
		this.downloadFailedPatchesCount = downloadFailedPatchesCount;
	}

	public int getDownloadFailedFilesCount() {
		return downloadFailedFilesCount;
	}

	public void setDownloadFailedFilesCount(int downloadFailedFilesCount) {
		this.downloadFailedFilesCount = downloadFailedFilesCount;
	}

	public int getNotApprovedPatchesCount() {
		return notApprovedPatchesCount;
	}

	public void setNotApprovedPatchesCount(int notApprovedPatchesCount) {
		this.notApprovedPatchesCount = notApprovedPatchesCount;
	}

	public int getRecentlyApprovedCount() {
		return recentlyApprovedCount;
	}

	public void setRecentlyApprovedCount(int recentlyApprovedCount) {
		this.recentlyApprovedCount = recentlyApprovedCount;
	}

	public String getNextApprovalScheduledTime() {
		return nextApprovalScheduledTime;
	}

	public void setNextApprovalScheduledTime(String nextApprovalScheduledTime) {
		this.nextApprovalScheduledTime = nextApprovalScheduledTime;
	}

	public List<TestGroup.Update> getOsUpdates() {
		return osUpdates;
	}

	public void setOsUpdates(List<TestGroup.Update> osUpdates) {
		this.osUpdates = osUpdates;
	}

	public List<Integer> getTpSeverities() {
		return tpSeverities;
	}

	public void setTpSeverities(List<Integer> tpSeverities) {
		this.tpSeverities = tpSeverities;
	}

	public boolean isDriver() {
		return driver;
	}

	public void setDriver(boolean driver) {
		this.driver = driver;
	}

	public boolean isBios() {
		return bios;
	}

	public void setBios(boolean bios) {
		this.bios = bios;
	}

	public boolean isDefinitionUpdates() {
		return definitionUpdates;
	}

	public void setDefinitionUpdates(boolean definitionUpdates) {
		this.definitionUpdates = definitionUpdates;
	}

	public List<Integer> getOsApplications() {
		return osApplications;
	}

	public void setOsApplications(List<Integer> osApplications) {
		this.osApplications = osApplications;
	}

	public List<Integer> getTpApplications() {
		return tpApplications;
	}

	public void setTpApplications(List<Integer> tpApplications) {
		this.tpApplications = tpApplications;
	}

	public int getIncludeOSAppType() {
		return includeOSAppType;
	}

	public void setIncludeOSAppType(int includeOSAppType) {
		this.includeOSAppType = includeOSAppType;
	}

	public int getIncludeTPAppType() {
		return includeTPAppType;
	}

	public void setIncludeTPAppType(int includeTPAppType) {
		this.includeTPAppType = includeTPAppType;
	}

	public Long getCollectionID() {
		return collectionID;
	}

	public void setCollectionID(Long collectionID) {
		this.collectionID = collectionID;
	}

	public Long getTaskID() {
		return taskID;
	}

	public void setTaskID(Long taskID) {
		this.taskID = taskID;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(String modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public int getDownloadFailedDepPatchesCount() {
		return downloadFailedDepPatchesCount;
	}

	public void setDownloadFailedDepPatchesCount(int downloadFailedDepPatchesCount) {
		this.downloadFailedDepPatchesCount = downloadFailedDepPatchesCount;
	}

	public int getDownloadFailedDepPkgsCount() {
		return downloadFailedDepPkgsCount;
	}

	public void setDownloadFailedDepPkgsCount(int downloadFailedDepPkgsCount) {
		this.downloadFailedDepPkgsCount = downloadFailedDepPkgsCount;
	}

	public String getApprovalCriteriaDescription() {
		return approvalCriteriaDescription;
	}

	public void setApprovalCriteriaDescription(String approvalCriteriaDescription) {
		this.approvalCriteriaDescription = approvalCriteriaDescription;
	}


	public Map<Integer, String> getApplicationNames() {
		return applicationNames;
	}

	public void setApplicationNames(Map<Integer, String> applicationNames) {
		this.applicationNames = applicationNames;
	}

	public Integer getDeployPatchesAfter() {
		return deployPatchesAfter;
	}

	public void setDeployPatchesAfter(Integer deployPatchesAfter) {
		this.deployPatchesAfter = deployPatchesAfter;
	}

	@Override
	public String toString(){
		// Reflection reads every field, including customerID, userID and the stored description,
		// which the JSON output leaves out.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	/**
	 * Runs its checks in order and throws at the first one that fails, so a request with several
	 * problems reports only the first. Every check throws INTERNAL_ERROR except the group category
	 * check at the end, which throws BAD_REQUEST.
	 */
	@JsonIgnore
	public boolean isValid() throws DCAPIException {
		// Only platform ids 1, 2 and 3 are accepted. The default 0 fails here, so platformID must
		// always be set.
		if(platformID != 1 && platformID != 3 && platformID != 2) {
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "invalid platform id");
		}
		if(customGroupName == null || customGroupName.isEmpty()) {
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "invalid custom group name");
		}
		if (!notificationSettings.isValid()) {
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "invalid notification settings");
		}
		// For example, with automatic approval on, approvePatchesAfter 0 or 1001 throws, while 1
		// and 1000 pass.
		if (enableAutomaticApproval && (approvePatchesAfter < 1 || approvePatchesAfter > 1000)) {
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "approvePatchesAfter Days should be between 1 and 1000");
		}
		// Each Update either passes or throws its own more specific message first, so this outer
		// message is never what the caller sees.
		if (osUpdates != null) {
			for (Update update : osUpdates) {
				if (!update.isValid()) {
					throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "selected updates data invalid");
				}
			}
		}

		// At least one of these must be present: a third-party severity, an OS update, or the
		// driver, bios or definitionUpdates flag. For example, both lists empty and all three
		// flags false throws, and picking applications alone does not count.
		if ((tpSeverities == null || tpSeverities.isEmpty()) && (osUpdates == null || osUpdates.isEmpty()) &&
				(!driver && !bios && !definitionUpdates)) {
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "choose atleast one update");
		}
		// Both include types must be 0, 1 or 2. A value of 1 or 2 also needs a non-empty
		// application list, checked below, while 0 needs no list.
		if(includeOSAppType < 0 || includeOSAppType > 2){
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "invalid value for includeOSAppType");
		}
		if(includeTPAppType < 0 || includeTPAppType > 2){
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "invalid value for includeTPAppType");
		}
		if ((includeOSAppType == 1 || includeOSAppType == 2) && (osApplications == null || osApplications.isEmpty())) {
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "no os applications selected");
		}
		if ((includeTPAppType == 1 || includeTPAppType == 2) && (tpApplications == null || tpApplications.isEmpty())) {
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "no Third Party applications selected");
		}
		//checks for All Computers Group & Dynamic Group
		int cgCategory = CustomGroupingHandler.getCustomGroupCategory(getCustomGroupResID());
		// The only check that reports a client error, with status BAD_REQUEST and
		// INCORRECT_REQUEST_DATA.
		if (cgCategory == 10 || cgCategory == 2) {
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA,"cannot create test group for All Computers Group & Dynamic CG");
		}

		return true;
	}
}
