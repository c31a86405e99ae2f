/*
 * Defines the contract each policy-area handler follows to build, default, propagate and remove
 * its part of an Android Management Policy, and to name the fields it changes.
 */
package com.me.mdm.googlemgmt.transform.android;

import com.adventnet.persistence.DataObject;
import com.google.api.services.androidmanagement.v1.model.Policy;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface DO2PolicyHandler {
	
	/**
	 * These are tri-state setting values for int columns. Handlers compare columns against them,
	 * for example DISABLE (0) for fingerprint and trust-agent settings.
	 */
	static final int NOT_CONFIGURED = -1;
	static final int ENABLE = 1;
	static final int DISABLE = 0;
	
	public Policy addPolicy(Policy policy, DataObject dataObject, Properties props);
	
	public List<String> getUpdateMask();
	
	public Policy getDefaultPolicy(Policy policy, Set<String> updateMask, Properties props);
	
	public void updatePolicy(Map<String, Policy> androidPolicyJSONList, Policy policyPayload, Properties props);
	
	public Policy removePolicy(Policy policy, DataObject dataObject, Properties props);
}
