/*
 * Callbacks for a credential being added under a customer, or modified.
 */
package com.me.devicemanagement.framework.server.admin;

public interface CredentialListener
{
	/**
	 * The empty default means implementers need only override credentialModified.
	 */
	public default void credentialAdded(Long credentialId, Long customerId) {
	}
	
	public void credentialModified(Long credentialId);
}
