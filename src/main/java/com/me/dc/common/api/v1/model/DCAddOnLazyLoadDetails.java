/*
 * Groups four lists of DCAddOnLazyLoadObjectArray entries, keyed in JSON as domains, osName,
 * remoteOffice and platform, each set and read on its own.
 */
package com.me.dc.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DCAddOnLazyLoadDetails {
	
	/**
	 * None of the lists is initialised, so each getter returns null until its setter has been
	 * called, unlike the pre-filled lists in the other add-on models.
	 */
	@JsonProperty("domains")
	private List<DCAddOnLazyLoadObjectArray> domains;
	@JsonProperty("osName")
	private List<DCAddOnLazyLoadObjectArray> osName;
	@JsonProperty("remoteOffice")
	private List<DCAddOnLazyLoadObjectArray> remoteOffice;
	@JsonProperty("platform")
	private List<DCAddOnLazyLoadObjectArray> platform;

	public List<DCAddOnLazyLoadObjectArray> getDomains() {
		return domains;
	}

	public void setDomains(List<DCAddOnLazyLoadObjectArray> domains) {
		this.domains = domains;
	}

	public List<DCAddOnLazyLoadObjectArray> getOsName() {
		return osName;
	}

	public void setOsName(List<DCAddOnLazyLoadObjectArray> osName) {
		this.osName = osName;
	}

	public List<DCAddOnLazyLoadObjectArray> getRemoteOffice() {
		return remoteOffice;
	}

	public void setRemoteOffice(List<DCAddOnLazyLoadObjectArray> remoteOffice) {
		this.remoteOffice = remoteOffice;
	}

	public List<DCAddOnLazyLoadObjectArray> getPlatform() {
		return platform;
	}

	public void setPlatform(List<DCAddOnLazyLoadObjectArray> platform) {
		this.platform = platform;
	}
}
