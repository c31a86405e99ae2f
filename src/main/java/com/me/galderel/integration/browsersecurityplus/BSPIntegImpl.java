/*
 * Implements BSPIntegrationAPI by delegating to the BSPIntegUtil singleton. On an MSP setup it
 * instead reports the integration mode as the string "false" and returns no server details; the
 * add-on status is always delegated.
 */
package com.me.galderel.integration.browsersecurityplus;

import com.me.dc.integration.bsp.BSPIntegrationAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import org.json.JSONObject;

public class BSPIntegImpl implements BSPIntegrationAPI {

    @Override
    public boolean getBSPAddonStatus() {
        return BSPIntegUtil.getInstance().getBSPAddonStatus();
    }

    @Override
    public String getBSPIntegrationMode() {
    	if (CustomerInfoUtil.getInstance().isMSP()) {
			return String.valueOf(Boolean.FALSE);
		}
        return String.valueOf(BSPIntegUtil.getInstance().getBSPIntegrationMode());
    }

    @Override
    public JSONObject getBSPServerDetails() throws Exception {
    	// Returns null rather than an empty object here, so callers on MSP must check for null.
    	if (CustomerInfoUtil.getInstance().isMSP()) {
			return null;
		}
        return BSPIntegUtil.getInstance().getBSPServerDetails();
    }
}
