/*
 * Collects the Jersey controller classes for security management. Each call returns a new mutable
 * set of these four classes, so a caller can add to it without affecting later calls.
 */
package com.me.dcop.securitymgmt.api.jersey;

import com.me.dc.common.api.v1.controller.PrivacySettingsController;
import com.me.dc.dpodashboard.api.v1.controller.DPODashboardController;
import com.me.dc.securitysettings.api.v1.controller.SecuritySettingsController;
import com.me.dcop.securegatewayserver.api.v1.controller.SecureGatewayServerStatusController;

import java.util.HashSet;
import java.util.Set;

public class SecurityMgmtOPJerseyControllers
{
	public static Set<Class<?>> getSecurityMgmtOPJerseyControllers()
    {
        Set<Class<?>> hashSet = new HashSet<>();
        hashSet.add(SecuritySettingsController.class);
        hashSet.add(DPODashboardController.class);
        hashSet.add(PrivacySettingsController.class);
        hashSet.add(SecureGatewayServerStatusController.class);
        return hashSet;
    }
}
