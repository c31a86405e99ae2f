/*
 * Pairs a credential ID with a resource ID; the credential DELETE endpoint takes it as body and
 * returns it.
 */
package com.me.uems.patch_mgmt.bios.api.v1.model;

public class CredentialResourceWrapperBean {
	private Long credentialID;
	private Long resourceID;


	/**
	 * Jackson binds through this constructor; IDs missing from the JSON stay null.
	 */
	public CredentialResourceWrapperBean() {
		credentialID = null;
		resourceID = null;
	}

	public CredentialResourceWrapperBean(Long credentialID, Long resourceID) {
		this.credentialID = credentialID;
		this.resourceID = resourceID;
	}

	public Long getCredentialID() {
		return credentialID;
	}

	public void setCredentialID(Long credentialID) {
		this.credentialID = credentialID;
	}

	public Long getResourceID() {
		return resourceID;
	}

	public void setResourceID(Long resourceID) {
		this.resourceID = resourceID;
	}
}
