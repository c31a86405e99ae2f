/*
 * Returns whether SMS settings are configured and how many SMS credits remain.
 */
package com.me.mdm.server.enrollment.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

/**
 * NON_NULL can omit only the Boolean. smsCreditsRemaining is a primitive int, so it is always
 * written and defaults to 0.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MDMSmsModel extends BaseAPIModel 
{	

	@JsonProperty("isSMSSettingsConfigured")
	private Boolean isSMSSettingsConfigured;
	
	@JsonProperty("smsCreditsRemaining")
	private int smsCreditsRemaining;

	public Boolean getIsSMSSettingsConfigured() {
		return isSMSSettingsConfigured;
	}

	public void setIsSMSSettingsConfigured(Boolean isSMSSettingsConfigured) {
		this.isSMSSettingsConfigured = isSMSSettingsConfigured;
	}

	public int getSmsCreditsRemaining() {
		return smsCreditsRemaining;
	}
	public void setSmsCreditsRemaining(int sms_credits_remaining) {
		this.smsCreditsRemaining = sms_credits_remaining;
	}

	
	
}
