/*
 * Holds a BIOS credential, including its password and mapped group IDs, as clients send it to the
 * create and update endpoints and as those endpoints return it; with no NON_NULL rule, null fields
 * appear in the JSON as null.
 */
package com.me.uems.patch_mgmt.bios.api.v1.model;

import java.util.ArrayList;
import java.util.List;

public class PatchBIOSCredential {
	private Long credentialID;
	private String credentialName;
	private String remarks;
	private String credentialPassword;
	private Long groupType;
	private Long vendorType;
	private List<Long> mappedCG;

	/**
	 * Jackson starts from these defaults and overwrites only fields present in the body, so an
	 * omitted vendorType or groupType arrives as -1, an omitted name as an empty string and
	 * omitted groups as an empty list rather than null.
	 */
	public PatchBIOSCredential() {
		vendorType = -1L;
		credentialID = null;
		credentialName = "";
		remarks = null;
		credentialPassword = null;
		groupType = -1L;
		mappedCG = new ArrayList<>();
	}

	/**
	 * Argument order here is vendorType, mappedCG, groupType, unlike CredentialCGMapping, so
	 * callers must follow this order.
	 */
	public PatchBIOSCredential(Long credentialID, String credentialName, String remarks, String credentialPassword, Long vendorType, List<Long> mappedCG, Long groupType) {
		this.credentialID = credentialID;
		this.credentialName = credentialName;
		this.remarks = remarks;
		this.credentialPassword = credentialPassword;
		this.vendorType = vendorType;
		this.mappedCG = mappedCG;
		this.groupType = groupType;
	}

	public Long getCredentialID() {
		return credentialID;
	}

	public void setCredentialID(Long credentialID) {
		this.credentialID = credentialID;
	}

	public String getCredentialName() {
		return credentialName;
	}

	public void setCredentialName(String credentialName) {
		this.credentialName = credentialName;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getCredentialPassword() {
		return credentialPassword;
	}

	public void setCredentialPassword(String credentialPassword) {
		this.credentialPassword = credentialPassword;
	}


	public List<Long> getMappedCG() {
		return mappedCG;
	}

	public void setMappedCG(List<Long> mappedCG) {
		this.mappedCG = mappedCG;
	}

	public Long getVendorType() {
		return vendorType;
	}

	public void setVendorType(Long vendorType) {
		this.vendorType = vendorType;
	}

	public Long getGroupType() {
		return groupType;
	}

	public void setGroupType(Long groupType) {
		this.groupType = groupType;
	}
}
