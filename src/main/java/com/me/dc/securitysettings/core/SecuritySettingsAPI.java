/*
 * Core contract for fetching upgraded agent details, used by the security settings service.
 */
package com.me.dc.securitysettings.core;

import com.me.dc.common.api.utils.DCAPIException;

import java.util.Map;

public interface SecuritySettingsAPI {

	public Map getUpgradedAgentDetails() throws DCAPIException;
}
