/*
 * Carries one BIOS credential and its mapped groups as the response of the credential GET
 * endpoint, with no password field; Jackson leaves null properties out of the JSON.
 */
package com.me.uems.patch_mgmt.bios.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CredentialCGMapping {
	private Long credentialID;
	private String credentialName;
	private String remarks;
	private Long groupType;
	private Long vendorType;
	/**
	 * Left as a raw List, so element types are not checked here; whatever the service puts in is
	 * serialized as is.
	 */
	private List mappedCG;

	public CredentialCGMapping() {

	}

	/**
	 * Parameter order puts groupType before vendorType, which differs from PatchBIOSCredential's
	 * constructor, so swapping the two Long arguments compiles silently.
	 */
	public CredentialCGMapping(Long credentialID, String credentialName, String remarks, Long groupType,
			Long vendorType, List mappedCG) {
		this.credentialID = credentialID;
		this.credentialName = credentialName;
		this.remarks = remarks;
		this.groupType = groupType;
		this.vendorType = vendorType;
		this.mappedCG = mappedCG;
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
	public Long getVendorType() {
		return vendorType;
	}
	public void setVendorType(Long vendorType) {
		this.vendorType = vendorType;
	}
	public List getMappedCG() {
		return mappedCG;
	}
	public void setMappedCG(List mappedCG) {
		this.mappedCG = mappedCG;
	}
	public Long getGroupType() {
		return groupType;
	}
	public void setGroupType(Long groupType) {
		this.groupType = groupType;
	}

}
