/*
 * Exposes REST endpoints under the "integrations" path and forwards each call to one integration
 * service held in a field. Handlers pass their input to that service in one of three ways: the raw
 * body Map, the body wrapped in a JSONObject, or values taken from query parameters, request
 * properties or the security principal. Each handler returns the service's result unchanged. The
 * handlers share nothing but the service reference, so they can be called in any order.
 */
package com.me.dc.integration.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.integration.factory.SDPIntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ems.framework.common.api.annotations.RestrictMatched;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path(value = "integrations")
public class SDPIntegrationController {

	/**
	 * Fetched once per controller instance from the factory provider, and every endpoint below
	 * delegates to it.
	 */
	SDPIntegrationServiceInterface sdpIntegrationService = IntegrationFactoryProvider.getSDPIntegrationServiceImpl();

	/**
	 * Hands the body Map to the service as is, with no JSON wrapping.
	 */
	@POST
	@Path(value = "sdp/edition")
	@Produces(value = "application/sdpEditionStatus.v1+json")
	@Consumes(value = "application/sdpServerDetails.v1+json")
	@RestrictMatched(value = "Probe")
	public Hashtable checkSDPEdition(@Context ContainerRequestContext requestContext, Map postData) throws DCAPIException {
		return sdpIntegrationService.checkSDPEdition(postData);
	}

	@POST
	@Path(value = "sdp/requestAdditions")
	@Produces(value = "application/sdpAdditionStatus.v1+json")
	@Consumes(value = "application/sdpAdditionDetails.v1+json")
	public HashMap addToSdp(@Context ContainerRequestContext requestContext, Map postData) throws DCAPIException {
		// Wrapping the Map in a JSONObject gives the service a JSON view of the same keys. The
		// resolution, notes, request and template handlers do the same.
		JSONObject postJSONdata = new JSONObject(postData);
		return sdpIntegrationService.additionToSDPRequest(postJSONdata);
	}

	@POST
	@Path(value = "sdp/resolution")
	@Produces(value = "application/sdpResolutionAddStatus.v1+json")
	@Consumes(value = "application/sdpResolutionDetails.v1+json")
	public HashMap addResolution(@Context ContainerRequestContext requestContext, Map postData) throws DCAPIException {
		JSONObject postJSONdata = new JSONObject(postData);
		return sdpIntegrationService.addResolution(postJSONdata);
	}

	@POST
	@Path(value = "sdp/notes")
	@Produces(value = "application/sdpNotesAddStatus.v1+json")
	@Consumes(value = "application/sdpNotesDetails.v1+json")
	public HashMap addNotes(@Context ContainerRequestContext requestContext, Map postData) throws DCAPIException {
		JSONObject postJSONdata = new JSONObject(postData);
		return sdpIntegrationService.addNotes(postJSONdata);
	}

	@POST
	@Path(value = "sdp/request")
	@Produces(value = "application/sdpRequestAddStatus.v1+json")
	@Consumes(value = "application/sdpRequestDetails.v1+json")
	public HashMap addRequest(@Context ContainerRequestContext requestContext, Map postData)
			throws DCAPIException {
		JSONObject postJSONdata = new JSONObject(postData);
		// The principal is cast to DCUser, so a request without a principal fails with
		// NullPointerException, and a different principal type fails with ClassCastException. Only
		// the user's name reaches the service.
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String logged_user = dcUser.getName();
		return sdpIntegrationService.addRequest(postJSONdata, logged_user);

	}

	/**
	 * Unlike its neighbours, this path lives under "application/helpdeskod" instead of "sdp", and
	 * takes no body or parameters.
	 */
	@GET
	@Path(value = "application/helpdeskod/assetStates")
	@Produces(value = "application/assetStatesDetails.v1+json")
	public ArrayList sdpodAssetStates(@Context ContainerRequestContext requestContext)
			throws DCAPIException {
		return sdpIntegrationService.getSDPODAssetStates();
		
	}
	
	/**
	 * Both the body Map and the raw servlet request go to the service, which builds the Response
	 * itself.
	 */
	@PUT
	@Path(value = "sdp/linkStatus")
	@Consumes(value = "application/linkStatusDetails.v1+json")
	@RestrictMatched(value = "Probe")
	public Response updateSDPLinkStatus(@Context ContainerRequestContext requestContext, Map postData,@Context HttpServletRequest servletRequest)
			throws DCAPIException 
	{
		return sdpIntegrationService.updateSDPLinkStatus(postData,servletRequest);
	}
	
	@PUT
	@Path(value = "sdp/prohibitSWAlert")
	@Produces(value = "application/prohibitSWAlertStatus.v1+json")
	@Consumes(value = "application/prohibitSWAlertDetails.v1+json")
	@RestrictMatched(value = "Probe")
	public Hashtable checkProhibitSWAlert(@Context ContainerRequestContext requestContext, Map postData) 
			throws DCAPIException 
	{
		return sdpIntegrationService.checkProhibitSWAlert(postData);
	}

	/**
	 * The four flags arrive as raw strings; any that are absent from the query string come through
	 * as null.
	 */
	@GET
	@Path(value = "sdp/htrAlert")
	@Produces(value = "application/htrAlertStatus.v1+json")
	@RestrictMatched(value = "Probe")
	public Hashtable checkHtrAlert(@Context ContainerRequestContext requestContext, @QueryParam("enableHtr") String enableHtr,
			@QueryParam("sdpEnabled") String sdpEnabled, @QueryParam("aeEnabled") String aeEnabled,
			@QueryParam("sdpODEnabled") String sdpODEnabled) throws DCAPIException {
		// The customer scope comes from a request property, not from a query parameter.
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		// A missing property or "all" in any letter case means no single customer, giving null.
		// For example, "ALL" gives null and "42" gives 42L. A non-numeric value such as "x1"
		// throws NumberFormatException here, before the service is called.
		Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all"))
				? Long.parseLong(customerIDStr) : null;
		// The call passes sdpODEnabled before aeEnabled, which is the reverse of their order in
		// this method's parameter list.
		return sdpIntegrationService.checkHtrAlert(enableHtr, sdpEnabled, sdpODEnabled, aeEnabled, customerID);
	}
	
	@PUT
	@Path(value = "secureMessage")
	@RestrictMatched(value = "Probe")
	public Response closeSecureEnableMessage(@Context ContainerRequestContext requestContext,@Context HttpServletRequest servletRequest)
			throws DCAPIException 
	{
		// The whole DCUser principal is passed, not just its name as in addRequest.
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		return sdpIntegrationService.closeSecureEnableMessage(dcUser, servletRequest);
	}
	
	@GET
	@Path(value = "sdpod/fullSWTypeScan")
	@Produces(value = "application/fullSWTypeScan.v1+json")
	public Response fullSWTypeScan(@Context ContainerRequestContext requestContext,
			@QueryParam("fullSWTypeScan") String fullSWTypeScan) throws DCAPIException {
		
		// The query value goes through as a string, so it may be null when the parameter is
		// absent.
		return sdpIntegrationService.fullSWTypeScanPosting(fullSWTypeScan);
	}
	
	@GET
	@Path(value = "sdp/apikeyCheck")
	@Produces(value = "application/apikeyCheck.v1+json")
	public Hashtable apikeyCheck(@Context ContainerRequestContext requestContext,@QueryParam("loginId") String loginID)
			throws DCAPIException {
		// The loginId parameter must be a decimal long. A missing value or a non-numeric one
		// throws NumberFormatException.
		return sdpIntegrationService.checkapikeyusedforIntegration(Long.parseLong(loginID));
	}
	
	@POST
	@Path(value = "sdp/template")
	@Produces(value = "application/requestTemplateList.v1+json")
	@Consumes(value = "application/requestTemplateConfig.v1+json")
	public HashMap addTemplate(@Context ContainerRequestContext requestContext, Map templateData)
			throws DCAPIException {
		JSONObject templateJsonData = new JSONObject(templateData);
		return sdpIntegrationService.addSDPTemplate(templateJsonData);

	}
	
	@GET
	@Path(value = "sdp/template")
	@Produces(value = "application/requestTemplateList.v1+json")
	public HashMap getTemplate(@Context ContainerRequestContext requestContext,@QueryParam("templateName") String templateName,@QueryParam("startIndex") String startIndex,
			@QueryParam("limit") String limit,@QueryParam("isServiceTemplate") boolean serviceTemplate)
			throws DCAPIException {
		// The arguments are reordered for the service: serviceTemplate comes before limit. Because
		// isServiceTemplate is a primitive boolean, it becomes false when absent from the query.
		return sdpIntegrationService.getSDPTemplate(templateName,startIndex,serviceTemplate,limit);

	}
	/**
	 * This overloads the Java name getTemplate but is mapped to its own path,
	 * "sdp/templateStatus", and takes no parameters. It declares the broad Exception instead of
	 * DCAPIException.
	 */
	@GET
	@Path(value = "sdp/templateStatus")
	@Produces(value = "application/requestTemplateDetails.v1+json")
	public Hashtable getTemplate(@Context ContainerRequestContext requestContext)
			throws Exception {
		return sdpIntegrationService.getSDPTemplateStatus();

	}
}
