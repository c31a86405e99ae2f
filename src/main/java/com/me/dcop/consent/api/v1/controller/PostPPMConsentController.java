/*
 * Exposes consent and agent-communication REST endpoints under the postPPMConsent path and hands
 * each request straight to PostPPMConsentService. Read endpoints return the service's maps under
 * vendor JSON media types. Write endpoints pass the request body map on, and the two consent
 * writes also pass the caller's user ID and an optional customer ID. Integration details and
 * integration consent call static service methods, while the other endpoints use the instance held
 * in a field.
 */
package com.me.dcop.consent.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.consent.api.v1.service.PostPPMConsentService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("postPPMConsent")

public class PostPPMConsentController {

	/**
	 * One service instance is created with each controller object and serves the instance-method
	 * endpoints.
	 */
	private PostPPMConsentService service = new PostPPMConsentService();
	
	@GET
    @Produces("application/consentStatus.v1+json")
    public Map<String, Boolean> isConsentBoxRequired()  throws DCAPIException {
		return service.isConsentBoxRequired();
    }

	@GET
	@Path("basicConsent")
	@Produces("application/consentStatus.v1+json")
	public Map<String,Boolean> consentStatus() throws DCAPIException {
		return service.consentStatus();
	}
	
	@PUT
    @Path("basicConsent")
    @Consumes("application/consentStatus.v1+json")
    public Response saveConsentStatus(final Map detailsMap,@Context SecurityContext securityContext,@Context ContainerRequestContext requestContext) throws DCAPIException {
		// The cast assumes the authenticated principal is a DCUser, whose user ID is saved with
		// the consent.
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		// The customer ID is read from a request-context property named X-Customer, not from the
		// header that integrationsConsent reads.
		String customerIdStr = (String)requestContext.getProperty("X-Customer");
        // A missing value or "all" (in any case) gives null. "12" gives 12L, and non-numeric text
        // makes parseLong throw NumberFormatException.
        final Long customerId = customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")? Long.parseLong(customerIdStr):null;
        final Long userId = dcUser.getUserID();
		return service.saveConsentStatus(detailsMap, userId, customerId);
    }
	
	@GET
    @Path("agentCommunication")
    @Produces("application/currentAgentStatus.v1+json")
    public Map currentAgentCommStatus() throws DCAPIException {
		return service.currentAgentCommStatus();
    }
	
	@POST
    @Path("agentCommunication")
    @Consumes("application/updateAgentDetails.v1+json")
    public Response updateAgentCommStatus(final Map detailsMap) throws DCAPIException {
		return service.updateAgentCommStatus(detailsMap);
    }
	
	@GET
	@Path("integrationList")
	@Produces("application/consentStatus.v1+json")
	public Map<String,Boolean> getIntegrationsList() throws DCAPIException {
		return service.getIntegrationsList();
	}
	
	@GET
	@Path("integrationDetails")
	@Produces("application/consentStatus.v1+json")
	public  Map<String,Object> integrationsSequentially() throws DCAPIException {
		return PostPPMConsentService.integrationsSequentially();
	}
	
	@POST
	@Path("integrationConsent")
	@Consumes("application/integrationDetails.v1+json")
	public Response integrationsConsent(final Map<String,Object> detailsMap,@Context SecurityContext securityContext,@Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        // The customer rule matches saveConsentStatus, but the value comes from the X-Customer
        // request header.
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        final Long customerId = customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")? Long.parseLong(customerIdStr):null;
        final Long userId = dcUser.getUserID();
        return  PostPPMConsentService.integrationsConsent(detailsMap,userId, customerId);
    }
}
