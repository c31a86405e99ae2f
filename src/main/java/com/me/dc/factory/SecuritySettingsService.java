/*
 * Declares the security settings operations: legacy OS checks, upgraded agent details, and
 * enforcing or reporting HTTPS for a resource, each able to throw DCAPIException.
 */
package com.me.dc.factory;

import com.me.dc.common.api.utils.DCAPIException;

import java.util.Map;

public interface SecuritySettingsService {

	public Map checkLegacyOs() throws DCAPIException;
	public Map getUpgradedAgentDetails() throws DCAPIException;
	public boolean enforceHTTPS(Long resourceId) throws DCAPIException;
	public Map enforceHttpsStatus(Long resourceId) throws DCAPIException;
	
}
