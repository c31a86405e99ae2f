/*
 * Exposes HTTP endpoints under the security path that pass each request straight to the security
 * settings service obtained from SecurityServiceFactoryProvider. The two GET settings endpoints
 * use no caller identity. The HTTPS enforcement endpoints read the user ID from the injected
 * security context and pass it on, so enforcement is started and tracked per user.
 */
package com.me.dc.securitysettings.api.v1.controller;

import com.me.dc.common.api.annotations.AllowEntityFilter;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.factory.SecurityServiceFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("security")
public class SecuritySettingsController {
	@HeaderParam("X-Customer")
	private String customerIdStr;
	/**
	 * Injected per request, and its principal is cast to DCUser, so authentication must supply
	 * that type or the cast fails.
	 */
	@Context
	private SecurityContext securityContext;

	@GET
	@AllowEntityFilter
	@Path("settings/legacy-os")
	@Produces("application/checkLegacyOs.v1+json")
	@SuppressWarnings("rawtypes")
	public Map checkLegacyOs() throws DCAPIException {
		return SecurityServiceFactoryProvider.getSecuritySettingsService().checkLegacyOs();
	}

	@GET
	@AllowEntityFilter
	@Path("settings/agent-upgrade-details")
	@Produces("application/agentUpgradeDetails.v1+json")
	@SuppressWarnings("rawtypes")
	public Map agentUpgradeDetails() throws DCAPIException {
		return SecurityServiceFactoryProvider.getSecuritySettingsService().getUpgradedAgentDetails();
	}

	@POST
	@Path("settings/enforce-https")
	@Produces("application/enforceHTTPS.v1+json")
	public boolean enforceHTTPS() throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		Long userId = dcUser.getUserID();
		return SecurityServiceFactoryProvider.getSecuritySettingsService().enforceHTTPS(userId);
	}

	@GET
	@Path("settings/enforce-https-status")
	@Produces("application/enforceHTTPSStatus.v1+json")
	@SuppressWarnings("rawtypes")
	public Map enforceHTTPSStatus() throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		Long userId = dcUser.getUserID();
		return SecurityServiceFactoryProvider.getSecuritySettingsService().enforceHttpsStatus(userId);
	}
}
