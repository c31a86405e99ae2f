package com.me.dc.common.api.v1.model;

/**
 * A computer or custom group as the add-on page lists it: its resource ID and name, domain, remote
 * office, OS name and platform (empty for a group).
 */
public class DCComputersInfo {

	private Long resourceId;

	private String resourceName;

	private String domain;

	private String remoteOffice;

	private String osName;

	private Integer platform;

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getRemoteOffice() {
		return remoteOffice;
	}

	public void setRemoteOffice(String remoteOffice) {
		this.remoteOffice = remoteOffice;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public Integer getPlatform() {
		return platform;
	}

	public void setPlatform(Integer platform) {
		this.platform = platform;
	}
}
