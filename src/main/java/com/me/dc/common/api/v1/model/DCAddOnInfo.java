/*
 * Holds the add-on license state as a plain bean: a list of per-add-on details, the license type,
 * day counts, start and expiry dates kept as strings, module lists, resource counts, and flags for
 * popups, overlays, notifications and the limited-computer and free-edition features. Nothing is
 * computed here. Each getter returns exactly what its setter stored, so callers fill the bean
 * through the setters and read it back through the getters. Lists start empty; object fields such
 * as the license type, dates and resource count start null; int and boolean fields start at zero
 * and false.
 */
package com.me.dc.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class DCAddOnInfo {

	/**
	 * Annotated so the list appears in JSON under the key addonDetails rather than under the field
	 * name. It starts as an empty list, so callers can add details without a null check.
	 */
	@JsonProperty("addonDetails")
	private List<DCAddOnDetails> addOnDetailsList = new ArrayList<>();
	private String addOnLicenseType;
	private int addonDaysLeft;
	private String addonStartDate;
	private String addonExpiryDate;
	/**
	 * The accessor pair drops the repeated is prefix (isFreeEditionApplicable,
	 * setFreeEditionApplicable), so bean-style tools see a property named freeEditionApplicable;
	 * the two limited-computer flags below follow the same pattern.
	 */
	private boolean isFreeEditionApplicable;
	private String renderSecurityAddonUI;
	private boolean renderSecurityOverlay;
	private String addonEnabledBy;
	/**
	 * These two lists are public and also have getters and setters, so code can change them
	 * directly as well as through the accessors; both start empty.
	 */
	public List<String> licensedModules = new ArrayList<>();
	public List<String> modulesAlreadyInTrial = new ArrayList<>();
	private boolean displayAddonPopup;
	private int addonExpiryDays;
	private boolean isLimitedComputerFeatureApplicable;
	private boolean isLimitedComputerFeatureEnabled;
	private boolean showLicenseShortfallNotification;
	private boolean showLicenseOverflowNotification;
	private String managedPreference;
	/**
	 * Boxed, so it stays null when no count was set, whereas securityManagedComputerCount reads as
	 * zero in that case.
	 */
	private Long licensedResourceCount;
	private int securityManagedComputerCount;
	private boolean freeEditionComputersDefined;

	public String getManagedPreference() {
		return managedPreference;
	}

	public void setManagedPreference(String managedPreference) {
		this.managedPreference = managedPreference;
	}
	
	public boolean isLimitedComputerFeatureEnabled() {
		return isLimitedComputerFeatureEnabled;
	}

	public void setLimitedComputerFeatureEnabled(boolean limitedComputerFeatureEnabled) {
		isLimitedComputerFeatureEnabled = limitedComputerFeatureEnabled;
	}

	public boolean isLimitedComputerFeatureApplicable() {
		return isLimitedComputerFeatureApplicable;
	}

	public void setLimitedComputerFeatureApplicable(boolean limitedComputerFeatureApplicable) {
		isLimitedComputerFeatureApplicable = limitedComputerFeatureApplicable;
	}

	public boolean isShowLicenseShortfallNotification() {
		return showLicenseShortfallNotification;
	}

	public void setShowLicenseShortfallNotification(boolean showLicenseShortfallNotification) {
		this.showLicenseShortfallNotification = showLicenseShortfallNotification;
	}

	public boolean isShowLicenseOverflowNotification() {
		return showLicenseOverflowNotification;
	}

	public void setShowLicenseOverflowNotification(boolean showLicenseOverflowNotification) {
		this.showLicenseOverflowNotification = showLicenseOverflowNotification;
	}

	public List<DCAddOnDetails> getAddOnDetailsList() {
		return addOnDetailsList;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to it show through the
	 * getter. Passing null replaces the initial empty list with null.
	 */
	public void setAddOnDetailsList(List<DCAddOnDetails> addOnDetailsList) {
		this.addOnDetailsList = addOnDetailsList;
	}

	public String getAddOnLicenseType() {
		return addOnLicenseType;
	}

	public void setAddOnLicenseType(String addOnLicenseType) {
		this.addOnLicenseType = addOnLicenseType;
	}

	public int getAddonDaysLeft() {
		return addonDaysLeft;
	}

	public void setAddonDaysLeft(int addonDaysLeft) {
		this.addonDaysLeft = addonDaysLeft;
	}

	public String getAddonStartDate() {
		return addonStartDate;
	}

	public void setAddonStartDate(String addonStartDate) {
		this.addonStartDate = addonStartDate;
	}

	public String getAddonExpiryDate() {
		return addonExpiryDate;
	}

	public void setAddonExpiryDate(String addonExpiryDate) {
		this.addonExpiryDate = addonExpiryDate;
	}

	public boolean isFreeEditionApplicable() {
		return isFreeEditionApplicable;
	}

	public void setFreeEditionApplicable(boolean freeEditionApplicable) {
		isFreeEditionApplicable = freeEditionApplicable;
	}

	public String getRenderSecurityAddonUI() {
		return renderSecurityAddonUI;
	}

	public void setRenderSecurityAddonUI(String renderSecurityAddonUI) {
		this.renderSecurityAddonUI = renderSecurityAddonUI;
	}

	public List<String> getLicensedModules() {
		return licensedModules;
	}

	public void setLicensedModules(List<String> licensedModules) {
		this.licensedModules = licensedModules;
	}

	public List<String> getModulesAlreadyInTrial() {
		return modulesAlreadyInTrial;
	}

	public void setModulesAlreadyInTrial(List<String> modulesAlreadyInTrial) {
		this.modulesAlreadyInTrial = modulesAlreadyInTrial;
	}

	public String getAddonEnabledBy() {
		return addonEnabledBy;
	}

	public void setAddonEnabledBy(String addonEnabledBy) {
		this.addonEnabledBy = addonEnabledBy;
	}

	public boolean isDisplayAddonPopup() {
		return displayAddonPopup;
	}

	public void setDisplayAddonPopup(boolean displayAddonPopup) {
		this.displayAddonPopup = displayAddonPopup;
	}

	public int getAddonExpiryDays() {
		return addonExpiryDays;
	}

	public void setAddonExpiryDays(int addonExpiryDays) {
		this.addonExpiryDays = addonExpiryDays;
	}

	/**
	 * Uses a get prefix on a boolean, so bean-style tools name the property renderSecurityOverlay,
	 * matching the field.
	 */
	public boolean getRenderSecurityOverlay() {
		return renderSecurityOverlay;
	}

	public void setRenderSecurityOverlay(boolean renderSecurityOverlay) {
		this.renderSecurityOverlay = renderSecurityOverlay;
	}

	public Long getLicensedResourceCount() {
		return licensedResourceCount;
	}

	public void setLicensedResourceCount(Long licensedResourceCount) {
		this.licensedResourceCount = licensedResourceCount;
	}

	public int getSecurityManagedComputerCount() {
		return securityManagedComputerCount;
	}

	public void setSecurityManagedComputerCount(int securityManagedComputerCount) {
		this.securityManagedComputerCount = securityManagedComputerCount;
	}

	/**
	 * Same get-prefixed boolean style as getRenderSecurityOverlay.
	 */
	public boolean getFreeEditionComputersDefined() {
		return freeEditionComputersDefined;
	}

	public void setFreeEditionComputersDefined(boolean freeEditionComputersDefined) {
		this.freeEditionComputersDefined = freeEditionComputersDefined;
	}
}
