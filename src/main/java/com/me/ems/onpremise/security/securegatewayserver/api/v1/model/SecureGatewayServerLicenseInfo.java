/*
 * Carries license and trial state for the secure gateway server as nullable values, with Jackson
 * annotations fixing the JSON key names.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null fields are left out of the JSON, so a fresh instance serializes as {}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecureGatewayServerLicenseInfo
{
	private Boolean isLicenseValid;
	private Boolean isTrialExpired;
	private String trialLicenseExpiryDate;
	private Boolean canOptTrial;

	/**
	 * Without this, Jackson would name the key licenseValid from the getter. The setter shares
	 * that implicit name, so the renamed key isLicenseValid also applies when reading JSON.
	 */
	@JsonProperty("isLicenseValid")
	public Boolean getLicenseValid() {
		return isLicenseValid;
	}

	public void setLicenseValid(Boolean licenseValid) {
		isLicenseValid = licenseValid;
	}

	@JsonProperty("isTrialExpired")
	public Boolean getTrialExpired() {
		return isTrialExpired;
	}

	public void setTrialExpired(Boolean trialExpired) {
		isTrialExpired = trialExpired;
	}

	public String getTrialLicenseExpiryDate() {
		return trialLicenseExpiryDate;
	}

	public void setTrialLicenseExpiryDate(String trialLicenseExpiryDate) {
		this.trialLicenseExpiryDate = trialLicenseExpiryDate;
	}

	public Boolean getCanOptTrial() {
		return canOptTrial;
	}

	public void setCanOptTrial(Boolean canOptTrial) {
		this.canOptTrial = canOptTrial;
	}

	@Override
	public String toString() {
		return "SecureGatewayServerTrialLicenseInfo{" +
				"isLicenseValid=" + isLicenseValid +
				", isTrialExpired=" + isTrialExpired +
				", trialLicenseExpiryDate=" + trialLicenseExpiryDate +
				", canOptTrial=" + canOptTrial +
				'}';
	}
}
