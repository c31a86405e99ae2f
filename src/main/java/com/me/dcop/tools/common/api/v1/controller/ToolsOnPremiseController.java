/*
 * Serves REST endpoints under /tools for unblocking firewall ports, reading and saving the admin
 * page port settings, and reading WS port details. Each endpoint delegates to one shared
 * ToolsOnPremiseService instance. The two port setting endpoints carry CustomerSegmented. The save
 * handler also resolves the acting user's name and the customer from the request before
 * delegating.
 */
package com.me.dcop.tools.common.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.common.api.v1.service.ToolsOnPremiseService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("/tools")
public class ToolsOnPremiseController {

	ToolsOnPremiseService toolsOnPremiseService = new ToolsOnPremiseService();

	@POST
	@Path("/unblockPorts")
	@Consumes("application/portsList.v1+json")
	@Produces("application/unblockPortStatus.v1+json")
	public Map<String, Object> openPortInFirewall(Map<String, Object> paramsMap) throws DCAPIException {
		return toolsOnPremiseService.openPortInFirewall(paramsMap);
	}

	@GET
	@CustomerSegmented
	@Path("/portSetting")
	@Produces("application/toolsPortSettingsDetails.v1+json")
	public Map showAdminpagePortSettings() throws DCAPIException {
		return toolsOnPremiseService.showAdminpagePortSettings();
	}

	@PUT
	@CustomerSegmented
	@Path("/portSetting")
	@Consumes("application/toolsPortSettingsDetails.v1+json")
	@Produces("application/toolsPortSavedDetails.v1+json")
	public Map saveAdminpagePortSettings(@Context ContainerRequestContext request, Map paramsMap) throws DCAPIException {
		// The principal is cast to DCUser, and only its name is used below.
		DCUser user = (DCUser) request.getSecurityContext().getUserPrincipal();
		String customerIDStr = (String) request.getProperty("X-Customer");
		// The X-Customer property picks the customer. A numeric value such as "5" becomes 5L,
		// while null or "all" in any case becomes null. A non-numeric value makes parseLong throw
		// NumberFormatException.
		Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")
				? Long.parseLong(customerIDStr) : null;
		String userName = user.getName();
		return toolsOnPremiseService.saveAdminpagePortSettings(paramsMap, customerID, userName);		
	}
	
	@GET
	@Path("/wsPortDetails")
	@Produces("application/wsPortDetails.v1+json")
	public Map<String, Object> getWSProperties(@Context HttpServletRequest request) throws DCAPIException{
		// isSecure reports whether this request came over a secure channel such as HTTPS; that
		// flag is all the service receives.
		boolean isHttpsMode = request.isSecure();
		return toolsOnPremiseService.getWSPortDetails(isHttpsMode);
	}
}
