/*
 * Holds the custom group sharing flags and the supported group types and categories used to filter
 * custom group queries, spread over three linked instances. The public constructor reads the
 * customer's static share settings map and derives the flags. It then creates a write child and a
 * read child that share that same map and compute the same flags; only the read child also allows
 * groups the user created. Setters on the parent forward to both children, and the boolean setters
 * can only narrow: each ANDs the new value with the current one, so a flag that starts false stays
 * false.
 */
package com.me.dc.inventory.api.authorization;

import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;
import java.util.Map;

public class CGFeatureLevelSetting {

	private Map<String, Boolean> shareSettings;
	
	public CGFeatureLevelSetting(Long customerID) {
		// Entries absent from the map count as false in initializeCGShareSettings, so a customer
		// with no sharing entries gets every map-based flag false.
		this.shareSettings = CustomGroupCoreUtil.getStaticCGShareSettings(customerID);
		initializeCGShareSettings();
		// Children come from the private constructor, so their writeSetting and readSetting stay
		// null and the setters' forwarding stops after one level.
		this.writeSetting = new CGFeatureLevelSetting(shareSettings);
		this.writeSetting.initializeCGShareSettings();
		this.readSetting = new CGFeatureLevelSetting(shareSettings);
		this.readSetting.initializeCGShareSettings();
		this.readSetting.allowUserCreatedCG();
	}
	
	private CGFeatureLevelSetting(Map<String, Boolean> shareSettings) {
		this.shareSettings = shareSettings;
	}
	
	private void initializeCGShareSettings() {
		// Peer sharing is on if either EQUAL_SET_SHARING or SUB_SET_SHARING is true; the null
		// checks stop unboxing of an absent entry from throwing.
		this.isTechCGShareEnabled = (this.shareSettings.get("EQUAL_SET_SHARING") != null
				&& this.shareSettings.get("EQUAL_SET_SHARING")) 
					|| (this.shareSettings.get("SUB_SET_SHARING") != null
						&& this.shareSettings.get("SUB_SET_SHARING"));
		this.isHigherTechShareEnabled = (this.shareSettings.get("SUPER_SET_SHARING") != null
						&& this.shareSettings.get("SUPER_SET_SHARING"));
		// Boolean.parseBoolean gives false for a missing parameter or any text other than true in
		// any case.
		this.isCompCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
		this.isUserCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isUserCGShareSettingsEnabled"));
	}
	
	private boolean isTechCGShareEnabled = false;
	private boolean isHigherTechShareEnabled = false;
	
	private boolean isCompCGShareSettingsEnabled = false;
	private boolean isUserCGShareSettingsEnabled = false;
	
	private boolean isUserCreatedCGAllowed = false;
	
	/**
	 * Null until set; appendCGCriteria calls toArray on both lists, so they must be set before the
	 * setting is passed there.
	 */
	private List<Integer> supportedGroupTypes = null;
	private List<Integer> supportedGroupCategories = null;
	
	public boolean isTechCGShareEnabled() {
		return isTechCGShareEnabled;
	}

	public void setTechCGShareEnabled(boolean isTechCGShareEnabled) {
		// Example: current true with argument false gives false, but current false with argument
		// true still gives false. Each child gets the raw argument and ANDs it with its own flag.
		this.isTechCGShareEnabled = this.isTechCGShareEnabled && isTechCGShareEnabled;
		if(this.writeSetting != null && this.readSetting != null) {
			this.writeSetting.setTechCGShareEnabled(isTechCGShareEnabled);
			this.readSetting.setTechCGShareEnabled(isTechCGShareEnabled);
		}
	}
	
	public boolean isHigherTechShareEnabled() {
		return isHigherTechShareEnabled;
	}

	public void setHigherTechShareEnabled(boolean isHigherTechShareEnabled) {
		this.isHigherTechShareEnabled = this.isHigherTechShareEnabled && isHigherTechShareEnabled;
		if(this.writeSetting != null && this.readSetting != null) {
			this.writeSetting.setHigherTechShareEnabled(isHigherTechShareEnabled);
			this.readSetting.setHigherTechShareEnabled(isHigherTechShareEnabled);
		}
	}

	public boolean isCompCGShareSettingsEnabled() {
		return isCompCGShareSettingsEnabled;
	}

	public void setCompCGShareSettingsEnabled(boolean isCompCGShareSettingsEnabled) {
		this.isCompCGShareSettingsEnabled = this.isCompCGShareSettingsEnabled && isCompCGShareSettingsEnabled;
		if(this.writeSetting != null && this.readSetting != null) {
			this.writeSetting.setCompCGShareSettingsEnabled(isCompCGShareSettingsEnabled);
			this.readSetting.setCompCGShareSettingsEnabled(isCompCGShareSettingsEnabled);
		}
	}

	public boolean isUserCGShareSettingsEnabled() {
		return isUserCGShareSettingsEnabled;
	}

	public void setUserCGShareSettingsEnabled(boolean isUserCGShareSettingsEnabled) {
		this.isUserCGShareSettingsEnabled = this.isUserCGShareSettingsEnabled && isUserCGShareSettingsEnabled;
		if(this.writeSetting != null && this.readSetting != null) {
			this.writeSetting.setUserCGShareSettingsEnabled(isUserCGShareSettingsEnabled);
			this.readSetting.setUserCGShareSettingsEnabled(isUserCGShareSettingsEnabled);
		}
	}

	public List<Integer> getSupportedGroupTypes() {
		return supportedGroupTypes;
	}
	
	public void setSupportedGroupTypes(List<Integer> groupTypes) {
		// The same list reference goes to the parent and both children.
		this.supportedGroupTypes = groupTypes;
		if(this.writeSetting != null && this.readSetting != null) {
			this.writeSetting.setSupportedGroupTypes(groupTypes);
			this.readSetting.setSupportedGroupTypes(groupTypes);
		}
	}
	
	public List<Integer> getSupportedGroupCategories() {
		return supportedGroupCategories;
	}
		
	public void setSupportedGroupCategories(List<Integer> groupCategories) {
		this.supportedGroupCategories = groupCategories;
		if(this.writeSetting != null && this.readSetting != null) {
			this.writeSetting.setSupportedGroupCategories(groupCategories);
			this.readSetting.setSupportedGroupCategories(groupCategories);
		}
	}

	public void allowUserCreatedCG() {
		this.isUserCreatedCGAllowed = true;
	}
	
	public boolean isUserCreatedCGAllowed() {
		return this.isUserCreatedCGAllowed;
	}
	
	/**
	 * Null on instances made by the private constructor.
	 */
	public CGFeatureLevelSetting writeSetting = null;
	public CGFeatureLevelSetting readSetting = null;
	
	public CGFeatureLevelSetting provideWriteConfiguration() {
		return this.writeSetting;
	}
	
	public CGFeatureLevelSetting provideReadConfiguration() {
		return this.readSetting;
	}
}
