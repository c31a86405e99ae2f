/*
 * Serves the command prompt launch data under tools/systemManager. It resolves the caller's login
 * ID, the customer scope from X-Customer and whether the request came over a secure channel, then
 * returns CommandPromptService's map.
 */
package com.me.dcop.tools.systemmanager.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.systemmanager.api.v1.service.CommandPromptService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("tools/systemManager")
@NotRAPProfessionalEdition
public class CommandPromptController {

  CommandPromptService commandPromptService = new CommandPromptService();

  @CustomerSegmented
  @GET
  @Path("commandPrompt")
  @Produces("application/showCommandPrompt.v1+json")
  public Map showCommandPrompt(@Context ContainerRequestContext requestContext,
      @Context HttpServletRequest servletRequest) throws DCAPIException {
    DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    String customerIDStr = (String) requestContext.getProperty("X-Customer");
    // A null or "all" X-Customer keeps customerId null; a numeric string such as "7" becomes 7L,
    // and other text throws NumberFormatException.
    Long customerId = null;
    if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
      customerId = Long.parseLong(customerIDStr);
    }
    Long loginID = user.getLoginID();
    // Reports the transport of this request, e.g. true for HTTPS, and is forwarded unchanged.
    boolean isSecure = servletRequest.isSecure();
    return commandPromptService.showCommandPrompt(loginID, customerId, isSecure);
  }
}
