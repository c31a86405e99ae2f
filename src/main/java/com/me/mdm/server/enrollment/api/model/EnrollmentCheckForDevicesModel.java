/*
 * Returns to the API a single flag telling whether devices exist.
 */
package com.me.mdm.server.enrollment.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

/**
 * NON_NULL leaves hasDevices out of the output while it is still null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrollmentCheckForDevicesModel extends BaseAPIModel
{
	@JsonProperty("hasDevices")
	private Boolean hasDevices;

	public Boolean getHasDevices() {
		return hasDevices;
	}

	public void setHasDevices(Boolean hasDevices) {
		this.hasDevices = hasDevices;
	}	
}
