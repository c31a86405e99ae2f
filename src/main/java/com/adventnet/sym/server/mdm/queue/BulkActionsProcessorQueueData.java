/*
 * Holds values for a Jackson JSON payload as a mutable JavaBean, and most keys are given in
 * snake_case through @JsonProperty. NON_NULL leaves out every field that is still null. Every
 * field is a reference type, so unset stays distinct from false or zero. Setters store, and
 * getters return, the caller's own objects with no copying or checks, so any rule about which
 * fields belong together is up to the code that fills and reads this object.
 */
package com.adventnet.sym.server.mdm.queue;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BulkActionsProcessorQueueData {

    @JsonProperty(value = "user_id")
    private String userId;
	/**
	 * The key is Command with a capital C, and it must match exactly because Jackson matches keys
	 * case-sensitively by default.
	 */
	@JsonProperty(value = "Command")
	private String command;
	@JsonProperty(value = "group_id")
	private Long groupId;
	@JsonProperty(value = "action_id")
	private Long actionId;
	@JsonProperty(value = "reason_message")
	private String reasonMessage;
	/**
	 * This field has no annotation, so its key is groups in camel case, taken from the accessors,
	 * beside the snake_case group_id. The same holds for scheduled, expiry, devices, passcode and
	 * inclusion.
	 */
	private ArrayList<Long> groups;
	@JsonProperty(value = "is_group_action")
	private Boolean groupAction;
	@JsonProperty(value = "valid_devices")
	private HashSet<Long> validDevices;
	@JsonProperty(value = "customer_id")
	private String customerId ;
	@JsonProperty(value = "user_name")
	private String userName;
	private String scheduled;
	@JsonProperty(value = "time_zone")
	private String timeZone;
	@JsonProperty(value = "execution_type")
	private Integer executionType;
	private Integer expiry;
	@JsonProperty(value = "schedule_once_time")
	private Long scheduleOnceTime;
	@JsonProperty(value="group_action_id")
	private Long groupActionId;
	@JsonProperty(value="collection_id")
	private Long collectionId;
	@JsonProperty(value="is_modify")
	private Boolean modify;
	@JsonProperty(value="resource_ids")
	private ArrayList<Long> resourceIds;
	@JsonProperty(value="schedule_params")
	private HashMap<String, Object> scheduleParams;
	/**
	 * A plain list, so unlike validDevices it keeps order and duplicates.
	 */
	private ArrayList<Long> devices;
	@JsonProperty(value="is_empty")
	private Boolean empty;
	@JsonProperty(value="device_action_id")
	private Long deviceActionId;
	@JsonProperty(value="scheduled_command_id")
	private Long scheduledCommandId;
	@JsonProperty(value = "phone_number")
	private String phoneNumber;
	@JsonProperty(value = "lock_message")
	private String lockMessage;
	@JsonProperty(value = "audit_message")
	private String auditMessage;
	@JsonProperty(value = "ticket_id")
	private String ticketId;
	@JsonProperty(value ="send_email_to_user")
	private Boolean sendEmailToUser;
	@JsonProperty(value ="send_email_to_admin")
	private Boolean sendEmailToAdmin;
	private String passcode;
	@JsonProperty(value ="clear_data_for_all_apps")
	private Boolean clearDataForAllApps;
	private Boolean inclusion;
	/**
	 * Like the other lists, it is written and read in order with duplicates kept.
	 */
	@JsonProperty(value ="app_ids")
	private ArrayList<Long> appIds;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Long getActionId() {
		return actionId;
	}

	public void setActionId(Long actionId) {
		this.actionId = actionId;
	}

	public String getReasonMessage() {
		return reasonMessage;
	}

	public void setReasonMessage(String reasonMessage) {
		this.reasonMessage = reasonMessage;
	}

	public ArrayList<Long> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<Long> groups) {
		this.groups = groups;
	}

	public Boolean getGroupAction() {
		return groupAction;
	}

	public void setGroupAction(Boolean groupAction) {
		this.groupAction = groupAction;
	}

	public HashSet<Long> getValidDevices() {
		return validDevices;
	}

	public void setValidDevices(HashSet<Long> validDevices) {
		this.validDevices = validDevices;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getScheduled() {
		return scheduled;
	}

	public void setScheduled(String scheduled) {
		this.scheduled = scheduled;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public Integer getExecutionType() {
		return executionType;
	}

	public void setExecutionType(Integer executionType) {
		this.executionType = executionType;
	}

	public Integer getExpiry() {
		return expiry;
	}

	public void setExpiry(Integer expiry) {
		this.expiry = expiry;
	}

	public Long getScheduleOnceTime() {
		return scheduleOnceTime;
	}

	public void setScheduleOnceTime(Long scheduleOnceTime) {
		this.scheduleOnceTime = scheduleOnceTime;
	}

	public Long getGroupActionId() {
		return groupActionId;
	}

	public void setGroupActionId(Long groupActionId) {
		this.groupActionId = groupActionId;
	}

	public Long getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(Long collectionId) {
		this.collectionId = collectionId;
	}

	public Boolean getModify() {
		return modify;
	}

	public void setModify(Boolean modify) {
		this.modify = modify;
	}

	public ArrayList<Long> getResourceIds() {
		return resourceIds;
	}

	public void setResourceIds(ArrayList<Long> resourceIds) {
		this.resourceIds = resourceIds;
	}

	public HashMap<String, Object> getScheduleParams() {
		return scheduleParams;
	}

	public void setScheduleParams(HashMap<String, Object> scheduleParams) {
		this.scheduleParams = scheduleParams;
	}

	public ArrayList<Long> getDevices() {
		return devices;
	}

	public void setDevices(ArrayList<Long> devices) {
		this.devices = devices;
	}

	public Boolean getEmpty() {
		return empty;
	}

	public void setEmpty(Boolean empty) {
		this.empty = empty;
	}

	public Long getDeviceActionId() {
		return deviceActionId;
	}

	public void setDeviceActionId(Long deviceActionId) {
		this.deviceActionId = deviceActionId;
	}

	public Long getScheduledCommandId() {
		return scheduledCommandId;
	}

	public void setScheduledCommandId(Long scheduledCommandId) {
		this.scheduledCommandId = scheduledCommandId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getLockMessage() {
		return lockMessage;
	}

	public void setLockMessage(String lockMessage) {
		this.lockMessage = lockMessage;
	}

	public String getAuditMessage() {
		return auditMessage;
	}

	public void setAuditMessage(String auditMessage) {
		this.auditMessage = auditMessage;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public Boolean getSendEmailToUser() {
		return sendEmailToUser;
	}

	public void setSendEmailToUser(Boolean sendEmailToUser) {
		this.sendEmailToUser = sendEmailToUser;
	}

	public Boolean getSendEmailToAdmin() {
		return sendEmailToAdmin;
	}

	public void setSendEmailToAdmin(Boolean sendEmailToAdmin) {
		this.sendEmailToAdmin = sendEmailToAdmin;
	}

	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public Boolean getClearDataForAllApps() {
		return clearDataForAllApps;
	}

	public void setClearDataForAllApps(Boolean clearDataForAllApps) {
		this.clearDataForAllApps = clearDataForAllApps;
	}

	public Boolean getInclusion() {
		return inclusion;
	}

	public void setInclusion(Boolean inclusion) {
		this.inclusion = inclusion;
	}

	public ArrayList<Long> getAppIds() {
		return appIds;
	}

	/**
	 * Stores the given list itself, so any later change by the caller shows up in what is
	 * serialized.
	 */
	public void setAppIds(ArrayList<Long> appIds) {
		this.appIds = appIds;
	}
}
