/*
 * A plain bean that carries patch cleanup settings between the REST controller and the cleanup
 * settings service. It holds the store location and size, space-limit notification, email
 * recipients, supersede and not-required cleanup flags, a delete period, and push notification
 * settings.
 */
package com.me.uems.patch_mgmt.cleanup_settings.api.v1.model;

import com.me.dc.patch.api.v1.model.settings.PushNotificationSettings;

import java.util.ArrayList;
import java.util.List;

public class CleanupSettings {

	private String storeLocation;
	/**
	 * A wrapper type, so it stays null when the value is never set, unlike the primitive boolean
	 * flags, which default to false.
	 */
	private Boolean notifySpaceExcede;
	/**
	 * A wrapper type that may be null when no limit is set.
	 */
	private Integer maxSpaceLimit;
	private String storeSize;
	/**
	 * Starts as an empty list, so the getter returns non-null unless the setter is passed null.
	 */
	private List<String> emailIds = new ArrayList<>();
	private String newStore;
	private boolean supersedeCleanup;
	private boolean deleteNotRequired;
	/**
	 * Nullable; zero and negative values are not rejected here.
	 */
	private Integer deleteByPeriod;
	private PushNotificationSettings pushNotificationSettings;
	private boolean supersedeExtensionSupported;

	public String getStoreLocation() {
		return storeLocation;
	}

	public void setStoreLocation(String storeLocation) {
		this.storeLocation = storeLocation;
	}

	public Boolean getNotifySpaceExcede() {
		return notifySpaceExcede;
	}

	public void setNotifySpaceExcede(Boolean notifySpaceExcede) {
		this.notifySpaceExcede = notifySpaceExcede;
	}

	public Integer getMaxSpaceLimit() {
		return maxSpaceLimit;
	}

	public void setMaxSpaceLimit(Integer maxSpaceLimit) {
		this.maxSpaceLimit = maxSpaceLimit;
	}

	public String getNewStore() {
		return newStore;
	}

	public void setNewStore(String newStore) {
		this.newStore = newStore;
	}

	public boolean isSupersedeCleanup() {
		return supersedeCleanup;
	}

	public void setSupersedeCleanup(boolean supersedeCleanup) {
		this.supersedeCleanup = supersedeCleanup;
	}

	public boolean isDeleteNotRequired() {
		return deleteNotRequired;
	}

	public void setDeleteNotRequired(boolean deleteNotRequired) {
		this.deleteNotRequired = deleteNotRequired;
	}

	public String getStoreSize() {
		return storeSize;
	}

	public void setStoreSize(String storeSize) {
		this.storeSize = storeSize;
	}

	public Integer getDeleteByPeriod() {
		return deleteByPeriod;
	}

	public void setDeleteByPeriod(Integer deleteByPeriod) {
		this.deleteByPeriod = deleteByPeriod;
	}

	public List<String> getEmailIds() {
		return emailIds;
	}

	/**
	 * Stores the caller's list reference as given, replacing the initial empty list.
	 */
	public void setEmailIds(List<String> emailIds) {
		this.emailIds = emailIds;
	}

	public PushNotificationSettings getPushNotificationSettings() {
		return pushNotificationSettings;
	}

	public void setPushNotificationSettings(PushNotificationSettings pushNotificationSettings) {
		this.pushNotificationSettings = pushNotificationSettings;
	}

	/**
	 * Uses the get prefix rather than is, so the bean property name comes from this getter.
	 */
	public boolean getSupersedeExtensionSupported() {
		return supersedeExtensionSupported;
	}

	public void setSupersedeExtensionSupported(final boolean supersedeExtensionSupported) {
		this.supersedeExtensionSupported = supersedeExtensionSupported;
	}

}
