/*
 * Callback pair for an integration being added or removed.
 */
package com.me.devicemanagement.onpremise.server.pushnotification.rtcp;

public interface PNSIntegrationListener {
	
	public void integrationAdded();
	public void integrationRemoved();

}
