/*
 * Aggregates secure gateway server settings for JSON: access flags, URL, expiry days, restart
 * need, and nested NAT, email, server, license and gateway-property objects. Several annotations
 * rename keys away from their field names. The license-info and gateway-property getters
 * substitute an empty object for null, so those keys appear even when nothing was set. Other null
 * properties are dropped.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecureGatewayServerSettings
{
	private Boolean isSGSConfigured;
	private String url;
	private Boolean isSGSUIEnabled;
	private Boolean isSGSMobileAppAccessEnabled;
	private Boolean isSGSExtAPIAccessEnabled;
	private Long sgsUIAccessExpiryInDays;
	private Boolean isServerRestartRequired;
	private NATProperties natProperties;
	private EmailInformation emailInformation;
	private ServerProperties serverProperties;
	private SecureGatewayServerLicenseInfo sgsTrialLicenceInfo;
	private SecureGatewayServerProperties secureGatewayServerProperties;
	private String sgsBanner;
	/**
	 * Defaults to FALSE rather than null, so this key is written even when never set; only an
	 * explicit null passed to the setter removes it.
	 */
	private Boolean isUpdateAvailable = Boolean.FALSE;
	private Map<String, Object> updateDetails;
	/**
	 * Same FALSE default as isUpdateAvailable, so a never-set license flag reads and serializes as
	 * false.
	 */
	private Boolean isValidLicense = Boolean.FALSE;
	private String configCode;

	private String dataLastSyncTime;
	private String dataSyncFrequency;
	private String statusLastSyncTime;
	private String statusSyncFrequency;

	public ServerProperties getServerProperties() {
		return serverProperties;
	}

	public void setServerProperties(ServerProperties serverProperties) {
		this.serverProperties = serverProperties;
	}

	public EmailInformation getEmailInformation() {
		return emailInformation;
	}

	public void setEmailInformation(EmailInformation emailInformation) {
		this.emailInformation = emailInformation;
	}

	@JsonProperty("isSGSConfigured")
	public Boolean getIsSGSConfigured() {
		return isSGSConfigured;
	}

	public void setIsSGSConfigured(Boolean isSGSConfigured) {
		this.isSGSConfigured = isSGSConfigured;
	}

	/**
	 * Jackson's default naming lowercases the leading capitals of getURL, so the key is url.
	 */
	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public NATProperties getNatProperties() {
		return this.natProperties;
	}

	public void setNatProperties(NATProperties natProperties) {
		this.natProperties = natProperties;
	}

	/**
	 * The field and accessors use isSGSUIEnabled, but this annotation makes the JSON key
	 * isSGSUIAccessEnabled for both writing and reading, since the setter shares the getter's
	 * implicit name.
	 */
	@JsonProperty("isSGSUIAccessEnabled")
	public Boolean getIsSGSUIEnabled() {
		return isSGSUIEnabled;
	}

	@JsonProperty("isSGSMobileAppAccessEnabled")
	public Boolean getIsMobileAppAccessEnabled() {
		return isSGSMobileAppAccessEnabled;
	}

	@JsonProperty("isSGSExtAPIAccessEnabled")
	public Boolean getIsExternalAppAccessEnabled() {
		return isSGSExtAPIAccessEnabled;
	}

	public Boolean getServerRestartRequired() {
		return isServerRestartRequired;
	}

	/**
	 * Annotated on the setter, not the getter. Both share the implicit name serverRestartRequired,
	 * so isServerRestartRequired is the key in both directions.
	 */
	@JsonProperty("isServerRestartRequired")
	public void setServerRestartRequired(Boolean serverRestartRequired) {
		isServerRestartRequired = serverRestartRequired;
	}

	public void setIsSGSUIEnabled(Boolean isSGSUIEnabled){
		this.isSGSUIEnabled = isSGSUIEnabled;
	}

	public void setIsMobileAppAccessEnabled(Boolean isSGSMobileAppAccessEnabled){
		this.isSGSMobileAppAccessEnabled = isSGSMobileAppAccessEnabled;
	}

	public void setIsExternalAppAccessEnabled(Boolean isSGSExtAPIAccessEnabled){
		this.isSGSExtAPIAccessEnabled = isSGSExtAPIAccessEnabled;
	}
	/**
	 * When unset, builds a new empty instance on each call without storing it, so changes made to
	 * the returned object are lost. Because it is never null, the key always serializes, as {} in
	 * the empty case.
	 */
	public SecureGatewayServerLicenseInfo getSgsTrialLicenceInfo() {
		return sgsTrialLicenceInfo == null ? new SecureGatewayServerLicenseInfo() : sgsTrialLicenceInfo;
	}

	public void setSgsTrialLicenceInfo(SecureGatewayServerLicenseInfo sgsTrialLicenceInfo) {
		this.sgsTrialLicenceInfo = sgsTrialLicenceInfo;
	}

	/**
	 * Renamed to sgsProperties and, like the license info, never null: an unset value yields a
	 * fresh empty object that serializes as {}.
	 */
	@JsonProperty("sgsProperties")
	public SecureGatewayServerProperties getSecureGatewayServerProperties() {
		return secureGatewayServerProperties == null ? new SecureGatewayServerProperties() : secureGatewayServerProperties;
	}

	public void setSecureGatewayServerProperties(SecureGatewayServerProperties secureGatewayServerProperties) {
		this.secureGatewayServerProperties = secureGatewayServerProperties;
	}

	public String getSgsBanner() {
		return sgsBanner;
	}

	public void setSgsBanner(String sgsBanner) {
		this.sgsBanner = sgsBanner;
	}

	public Boolean getUpdateAvailable() {
		return isUpdateAvailable;
	}

	public void setUpdateAvailable(Boolean updateAvailable) {
		isUpdateAvailable = updateAvailable;
	}

	public Map<String, Object> getUpdateDetails() {
		return updateDetails;
	}

	/**
	 * Stores the caller's map itself, so later changes to that map show through this object.
	 */
	public void setUpdateDetails(Map<String, Object> updateDetails) {
		this.updateDetails = updateDetails;
	}

	public Boolean getValidLicense() {
		return isValidLicense;
	}

	public void setValidLicense(Boolean validLicense) {
		isValidLicense = validLicense;
	}

	public String getConfigCode() {
		return configCode;
	}

	public void setConfigCode(String configCode) {
		this.configCode = configCode;
	}

	/**
	 * Key is uiAccessExpiryDays, not the field name.
	 */
	@JsonProperty("uiAccessExpiryDays")
	public Long getSgsUIAccessExpiryInDays() {
		return sgsUIAccessExpiryInDays;
	}

	public void setSgsUIAccessExpiryInDays(Long sgsUIAccessExpiryInDays) {
		this.sgsUIAccessExpiryInDays = sgsUIAccessExpiryInDays;
	}

	/**
	 * Reads fields directly rather than through getters, so an unset license info or gateway
	 * properties prints as null even though the getters return empty objects.
	 */
	@Override
	public String toString() {
		return "SecureGatewayServerSettings{" +
			     	"isSGSConfigured=" + isSGSConfigured +
					", url='" + url + '\'' +
					", isSGSUIEnabled=" + isSGSUIEnabled +
					", isSGSMobileAppAccessEnabled=" + isSGSMobileAppAccessEnabled +
					", isSGSExtAPIAccessEnabled=" + isSGSExtAPIAccessEnabled +
					", natProperties=" + natProperties +
					", sgsProperties=" + secureGatewayServerProperties +
					", emailInformation=" + emailInformation +
					", serverProperties=" + serverProperties +
					", sgsUIAccessExpiryInDays" + sgsUIAccessExpiryInDays +
					", sgsTrialLicenceInfo=" + sgsTrialLicenceInfo +
					", sgsBanner=" + sgsBanner +
					", updateDetails=" + updateDetails +
					", isUpdateAvailable=" + isUpdateAvailable +
					", isValidLicense=" + isValidLicense +
					", configCode=" + configCode +
					'}';
	}
}
