/*
 * Serves GET mobileApp by passing the calling user to MobileAppSettingsService and returning the
 * resulting string map in the versioned page-details media type.
 */
package com.me.dcop.mobileappsettings.api.v1.controller;

import com.me.dc.common.api.annotations.AllowEntityFilter;
import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.mobileappsettings.api.v1.miscellaneous.MobileAppSettingsMimetypes;
import com.me.dcop.mobileappsettings.api.v1.service.MobileAppSettingsService;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path(value = "mobileApp")
public class MobileAppSettingsController {

	/**
	 * JAX-RS injects this per request, and its principal identifies the caller.
	 */
	@Context
	SecurityContext securityContext;

	@GET
	@AllowEntityFilter
	@Produces(MobileAppSettingsMimetypes.MOBILE_APP_PAGE_DETAILS)
	@ProductMatched(value = "DLP",negate = true)
	public Map<String, String> getMobileAppPageDetails() throws DCAPIException {
		// The cast requires the authenticated principal to be a DCUser; a new service instance is
		// built on every call.
		DCUser dcUser =(DCUser) securityContext.getUserPrincipal();
		return new MobileAppSettingsService().getMobileAppSettingsPageDetails(dcUser);
	}
}
