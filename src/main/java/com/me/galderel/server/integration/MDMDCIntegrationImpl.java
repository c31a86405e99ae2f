/*
 * Reports modern management capability as available, returning true unconditionally.
 */
package com.me.galderel.server.integration;

import com.me.devicemanagement.framework.server.api.MDMDCIntegrationUtilAPI;

public class MDMDCIntegrationImpl implements MDMDCIntegrationUtilAPI {
	@Override
	public Boolean isModernManagementCapable() {
		return true;
	}
}
