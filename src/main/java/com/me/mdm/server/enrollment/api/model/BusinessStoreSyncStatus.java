/*
 * Carries one business store's sync outcome, with the store id, sync type, status, error code,
 * remarks and last sync time, each written under an upper-case JSON key. It can be filled field by
 * field through the setters, or built in one step with or without a sync time.
 */
package com.me.mdm.server.enrollment.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BusinessStoreSyncStatus {

	/**
	 * The JSON keys are upper case and differ from the Java field names, so renaming a field does
	 * not change the wire format.
	 */
	@JsonProperty("BUSINESS_STORE_ID") private Long businessStoreID;
	@JsonProperty("SYNC_TYPE") private Integer syncType;
	@JsonProperty("ERROR_CODE") private Integer errorCode;
	@JsonProperty("REMARKS") private String remarks;
	@JsonProperty("SYNC_STATUS") private Integer syncStatus;
	@JsonProperty("LAST_SYNC_TIME") private Long lastSyncTime;
	
	public Long getBusinessStoreID() {
		return businessStoreID;
	}
	public void setBusinessStoreID(Long businessStoreID) {
		this.businessStoreID = businessStoreID;
	}
	public Integer getSyncType() {
		return syncType;
	}
	public void setSyncType(Integer syncType) {
		this.syncType = syncType;
	}
	public Integer getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public Integer getSyncStatus() {
		return syncStatus;
	}
	public void setSyncStatus(Integer syncStatus) {
		this.syncStatus = syncStatus;
	}
	public Long getLastSyncTime() {
		return lastSyncTime;
	}
	public void setLastSyncTime(Long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
	public BusinessStoreSyncStatus() {
		
	}
	/**
	 * Takes remarks before errorCode, which is not the field order. The sync time is left null for
	 * callers that do not have one.
	 */
	public BusinessStoreSyncStatus(Long businessStoreID,Integer syncType, String remarks, Integer errorCode, Integer syncStatus)
	{
		this.businessStoreID = businessStoreID;
		this.syncType = syncType;
		this.remarks = remarks;
		this.errorCode = errorCode;
		this.syncStatus = syncStatus;
		this.lastSyncTime = null;
	}
	/**
	 * Same argument order as the constructor above, with lastSyncTime stored as given.
	 */
	public BusinessStoreSyncStatus(Long businessStoreID,Integer syncType, String remarks, Integer errorCode, Integer syncStatus,Long lastSyncTime)
	{
		this.businessStoreID = businessStoreID;
		this.syncType = syncType;
		this.remarks = remarks;
		this.errorCode = errorCode;
		this.syncStatus = syncStatus;
		this.lastSyncTime = lastSyncTime;
	}
}
