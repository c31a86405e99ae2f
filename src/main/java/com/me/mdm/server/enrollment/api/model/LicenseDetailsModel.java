/*
 * Reports license state to the API: whether the limit is reached, the license type and count, the
 * customer license count, the enrolled count and the product edition.
 */
package com.me.mdm.server.enrollment.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

/**
 * NON_NULL drops only the null reference fields. The int counts are primitives, so they are always
 * written and read 0 when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseDetailsModel extends BaseAPIModel{

	@JsonProperty("isLicenseLimitReached")
	private Boolean isLicenseLimitReached;

	@JsonProperty("licenseType")
	private String licenseType;

	/**
	 * Held as a String, unlike the int customerLicenseCount below, so it is copied through without
	 * any arithmetic.
	 */
	@JsonProperty("licenseCount")
	private String licenseCount;

	@JsonProperty("customerLicenseCount")
	private int customerLicenseCount;

	@JsonProperty("enrolledCount")
	private int enrolledCount;

	/**
	 * The Java name edition differs from the JSON key currentProductEdition, and the getter and
	 * setter follow the Java name.
	 */
	@JsonProperty("currentProductEdition")
	private String edition;


	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public Boolean getIsLicenseLimitReached() {
		return isLicenseLimitReached;
	}

	public void setIsLicenseLimitReached(Boolean is_license_limit_reached) {
		this.isLicenseLimitReached = is_license_limit_reached;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String license_type) {
		this.licenseType = license_type;
	}

	public String getLicenseCount() {
		return licenseCount;
	}

	public void setLicenseCount(String license_count) {
		this.licenseCount = license_count;
	}

	public int getEnrolledCount() {
		return enrolledCount;
	}

	public void setEnrolledCount(int enrolledCount) {
		this.enrolledCount = enrolledCount;
	}

	public int getCustomerLicenseCount() {
		return customerLicenseCount;
	}

	public void setCustomerLicenseCount(int customerLicenseCount) {
		this.customerLicenseCount = customerLicenseCount;
	}


}
