/*
 * Nullable snapshot of build, forwarding, install, license and sync details for the secure gateway
 * server, serialized with null fields dropped. Times and dates are held as raw Strings with no
 * parsing or format check, so callers own the format. SecureGatewayServerSettings hands out an
 * empty instance of this class when its own is null.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecureGatewayServerProperties
{
	/**
	 * Long rather than int, and null when the build number is not known; in that case it is
	 * omitted from JSON.
	 */
	private Long buildNumber;
	/**
	 * The tcp and wss forwarding flags are independent Booleans; each may be true, false or null.
	 */
	private Boolean tcpForwardingEnabled;
	private Boolean wssForwardingEnabled;
	private String installationTime;
	private String installedHostName;
	private String licenseType;
	private String licenseExpiryDate;

	/**
	 * These four sync values are free-form Strings; nothing here checks that a frequency is
	 * numeric or that a time is a date.
	 */
	private String dataLastSyncTime;
	private String dataSyncFrequency;
	private String statusLastSyncTime;
	private String statusSyncFrequency;

	public Long getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(Long buildNumber) {
		this.buildNumber = buildNumber;
	}

	public Boolean getTcpForwardingEnabled() {
		return tcpForwardingEnabled;
	}

	public void setTcpForwardingEnabled(Boolean tcpForwardingEnabled) {
		this.tcpForwardingEnabled = tcpForwardingEnabled;
	}

	public Boolean getWssForwardingEnabled() {
		return wssForwardingEnabled;
	}

	public void setWssForwardingEnabled(Boolean wssForwardingEnabled) {
		this.wssForwardingEnabled = wssForwardingEnabled;
	}
	public String getInstallationTime() {
		return installationTime;
	}

	public void setInstallationTime(String installationTime) {
		this.installationTime = installationTime;
	}

	public String getInstalledHostName() {
		return installedHostName;
	}

	public void setInstalledHostName(String installedHostName) {
		this.installedHostName = installedHostName;
	}
	public String getLicenseExpiryDate() {
		return licenseExpiryDate;
	}

	public void setLicenseExpiryDate(String licenseExpiryDate) {
		this.licenseExpiryDate = licenseExpiryDate;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}
	public String getDataLastSyncTime() {
		return dataLastSyncTime;
	}

	public void setDataLastSyncTime(String dataLastSyncTime) {
		this.dataLastSyncTime = dataLastSyncTime;
	}

	public String getDataSyncFrequency() {
		return dataSyncFrequency;
	}

	public void setDataSyncFrequency(String dataSyncFrequency) {
		this.dataSyncFrequency = dataSyncFrequency;
	}

	public String getStatusLastSyncTime() {
		return statusLastSyncTime;
	}

	public void setStatusLastSyncTime(String statusLastSyncTime) {
		this.statusLastSyncTime = statusLastSyncTime;
	}

	public String getStatusSyncFrequency() {
		return statusSyncFrequency;
	}

	public void setStatusSyncFrequency(String statusSyncFrequency) {
		this.statusSyncFrequency = statusSyncFrequency;
	}

	/**
	 * Only the first seven fields are printed. The four sync fields never appear in this output,
	 * so logs built from it will not show them.
	 */
	@Override
	public String toString() {
		return "SecureGatewayServerProperties{" +
				"buildNumber=" + buildNumber +
				", tcpForwardingEnabled=" + tcpForwardingEnabled +
				", wssForwardingEnabled=" + wssForwardingEnabled +
				", installationTime='" + installationTime +
				", installedHostName='" + installedHostName +
				", licenseExpiryDate='" + licenseExpiryDate +
				", licenseType='" + licenseType +
				'}';
	}
}
