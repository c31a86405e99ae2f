/*
 * Holds the four custom advisory values as strings and turns them into a Properties map keyed by
 * the AdvisoryConstants names. Each setter returns the same instance, so values can be chained in
 * one expression, and getCustomAdvisoryProperties builds its map fresh on every call.
 */
package com.me.ems.onpremise.security.securityadvisory.api.v1.model;

import com.me.ems.onpremise.security.securityadvisory.core.AdvisoryConstants;

import java.util.Properties;

public class CustomAdvisoryDetails {
	
	private String natAddress, isPublicNat, sgsVersion, isSilentUpdateEnabled;

	public String getNatAddress() {
		return natAddress;
	}
	public CustomAdvisoryDetails setNatAddress(String natAddress) {
		this.natAddress = natAddress;
		return this;
	}
	
	public String getIsPublicNat() {
		return isPublicNat;
	}
	
	public CustomAdvisoryDetails setIsPublicNat(String isPublicNat) {
		this.isPublicNat = isPublicNat;
		return this;
	}
	
	public String getSgsVersion() {
		return sgsVersion;
	}
	
	public CustomAdvisoryDetails setSgsVersion(String sgsVersion) {
		this.sgsVersion = sgsVersion;
		return this;
	}
	
	public String getIsSilentUpdateEnabled() {
		return isSilentUpdateEnabled;
	}

	public CustomAdvisoryDetails setIsSilentUpdateEnabled(String isSilentUpdateEnabled) {
		this.isSilentUpdateEnabled = isSilentUpdateEnabled;
		return this;
	}
	
	/**
	 * Every field must be set to a non-null value first, since Properties.setProperty throws a
	 * NullPointerException on a null value; callers get a new map, so their edits leave these
	 * fields unchanged.
	 */
	public Properties getCustomAdvisoryProperties() {
		Properties advisoryDetails = new Properties();
		advisoryDetails.setProperty(AdvisoryConstants.NAT_ADDRESS, natAddress);
		advisoryDetails.setProperty(AdvisoryConstants.IS_PUBLIC_NAT, isPublicNat);
		advisoryDetails.setProperty(AdvisoryConstants.SGS_VERSION, sgsVersion);
		advisoryDetails.setProperty(AdvisoryConstants.IS_SILENT_UPDATE_ENABLED, isSilentUpdateEnabled);
		return advisoryDetails;
	}
}
