/*
 * Collects the JAX-RS resource classes for the security management area into one set, so the code
 * that registers Jersey resources can add all three controllers with one call.
 */
package com.me.dc.securitymgmt.api.jersey;

import com.me.dc.common.api.v1.controller.PrivacySettingsController;
import com.me.dc.dpodashboard.api.v1.controller.DPODashboardController;
import com.me.dc.securitysettings.api.v1.controller.SecuritySettingsController;

import java.util.HashSet;
import java.util.Set;

public class SecurityMgmtJerseyControllers {

	public static Set<Class<?>> getSecurityMgmtJerseyControllers() {
		// A new set is built on every call, so a caller can change it without affecting later
		// calls.
		Set<Class<?>> resourceList = new HashSet<Class<?>>();
		resourceList.add(SecuritySettingsController.class);
		resourceList.add(DPODashboardController.class);
		resourceList.add(PrivacySettingsController.class);
		return resourceList;
	}

}
