package com.me.dc.common.api.v1.model;

/**
 * One add-on of the server (the security add-on or an application agent) with its status.
 */
public class DCAddOnDetails {

	private Long addonId;

	private String addonName;

	private Integer addonStatus;

	public Long getAddonId() {
		return addonId;
	}

	public void setAddonId(Long addonId) {
		this.addonId = addonId;
	}

	public String getAddonName() {
		return addonName;
	}

	public void setAddonName(String addonName) {
		this.addonName = addonName;
	}

	public Integer getAddonStatus() {
		return addonStatus;
	}

	public void setAddonStatus(Integer addonStatus) {
		this.addonStatus = addonStatus;
	}
}
