/*
 * Exposes the remote-control REST endpoints under tools/remoteControl, each of which turns request
 * data into plain arguments and hands them to one shared RDSOnPremiseInterface service. Handlers
 * read the caller from the security context's DCUser principal, take values from path and query
 * parameters or request-context properties, convert resource and connection IDs to Long, and
 * delegate. The connect endpoint also rewrites the client's IP text before passing it on. Handlers
 * whose service call returns nothing reply with 204 No Content. Several handlers turn the
 * "X-Customer" context property into a customer ID, with a missing value or "all" meaning null.
 */
package com.me.dcop.tools.remotecontrol.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.remotecontrol.api.annotations.RDSPrivilegedUser;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.factory.RDSOnPremiseInterface;
import com.me.dcop.tools.factory.ToolsFactoryProvider;
import com.me.devicemanagement.framework.server.admin.AuthenticationKeyUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("tools/remoteControl")
public class RDSOnPremiseController
{
	/**
	 * Obtained from ToolsFactoryProvider when the controller is created, and used by every
	 * handler, so all remote-control behaviour sits behind this interface.
	 */
	RDSOnPremiseInterface rdsOnPremiseService = ToolsFactoryProvider.getRDSOnPremiseImpl();
	@GET
	@Produces("application/rdsConnectionDetails.v1+json") 
	@Path("/{resourceID}/connect")
	@RDSPrivilegedUser
	@ValidResource
	@ManagedComputer
	public Map<String, Object> getConnectionDetails(@PathParam("resourceID") String resourceID,
			@QueryParam("isAlreadyConnectTech") String isAlreadyConnectTech, @QueryParam("sdpTicketID") String sdpTicketID,
			@Context ContainerRequestContext requestContext, @Context HttpServletRequest request) throws DCAPIException, UnknownHostException {

		// The principal is cast straight to DCUser, so any other principal type fails here with
		// ClassCastException.
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		// Unboxing cast: the "forceViewOnly" property must be present on the request context,
		// because a null value throws NullPointerException on unboxing.
		boolean forceViewOnly = (boolean) requestContext.getProperty("forceViewOnly");
		// The argument later passed as customerID holds the user's login ID.
		Long customerID = (Long)dcUser.getLoginID();
		String userName = (String)	dcUser.getName();
		// The scheme of the request URI, such as "http" or "https", is passed on as the protocol.
		String protocol = requestContext.getUriInfo().getRequestUri().getScheme();
		String remoteAddr = request.getRemoteAddr();

		// For a literal address string, getByName parses it without a DNS lookup and returns an
		// Inet4Address or Inet6Address, so only IPv6 clients enter the scope-stripping block.
		InetAddress inetAddress = InetAddress.getByName(remoteAddr);
		if(inetAddress instanceof Inet6Address) {
			Inet6Address inet6Address = (Inet6Address) inetAddress;
			// A positive scope ID means the address text carries a "%<scopeId>" suffix. It is
			// removed so later code sees a plain address. For example, "fe80:0:0:0:0:0:0:1%3"
			// becomes "fe80:0:0:0:0:0:0:1".
			int scopeId = inet6Address.getScopeId();
			if (scopeId > 0) {
				remoteAddr = inet6Address.getHostAddress().replaceAll("%" + scopeId + "$", "");
			}
		}

		// Only the exact text "::1" is mapped to the IPv4 loopback; other spellings of the IPv6
		// loopback pass through unchanged.
		if(remoteAddr.equals("::1")) {
			remoteAddr = "127.0.0.1";
		}

		// Long.valueOf throws NumberFormatException if resourceID is not a whole number.
		return rdsOnPremiseService.getConnectionDetails(Long.valueOf(resourceID),protocol,userName, remoteAddr, customerID, isAlreadyConnectTech, sdpTicketID, forceViewOnly, request);
	}

	@GET
	@Produces("application/rdsChatStatusDetails.v1+json")
	@Path("chatStatus")
	public Map<String, Object> getRdsChatStatus(@Context ContainerRequestContext requestContext) throws DCAPIException{
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		String userName = (String)	dcUser.getName();
		Long userId = (Long) dcUser.getUserID();
		// The auth token from the AuthenticationKeyUtil singleton is sent to the service as the
		// technician session ID.
		String techSessionId = AuthenticationKeyUtil.getInstance().getAuthToken();
		return rdsOnPremiseService.getChatStatus(userName,userId,techSessionId);
	}

	@GET
	@Produces("application/scrRecUserInfo.v1+json")
	@Path("confirmPassword")
	public Map validatePassword(@QueryParam("encodedPassword") String encpwd,@Context ContainerRequestContext requestContext) throws DCAPIException{

		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		// The encoded password goes on exactly as received, paired with domain and login name from
		// the principal rather than any client-supplied identity.
		Map paramsMap = new HashMap<>();
		paramsMap.put("encodedPassword",encpwd);

		paramsMap.put("domainName",dcUser.getDomainName());
		paramsMap.put("loginName",dcUser.getName());
		return rdsOnPremiseService.validatePassword(paramsMap);
	}

	@GET
	@Path("rdsRDSRunAsMETracking")
	public Response getRDSRunAsMETracking(@QueryParam("trackingType") String trackingType) throws DCAPIException{
		// The service call's result is not used, so the endpoint replies with 204 whatever the
		// tracking type.
		rdsOnPremiseService.getRDSRunAsMETracking(trackingType);
		return Response.status(Response.Status.NO_CONTENT).build();
	}

	@PUT
	@Path("commonActions")
	public Response performFileTransferOperation(@QueryParam("rdsKey") String key, @QueryParam("rdsValue") String value, @Context ContainerRequestContext requestContext) throws DCAPIException{
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		// The rdsKey/rdsValue pair goes to the service with the caller, and the reply is always
		// 204 unless the service throws.
		rdsOnPremiseService.updateFileTransferPortStatus(key, value, dcUser);
		return Response.status(Response.Status.NO_CONTENT).build();
	}

	@PUT
	@Path("wsSettings")
	@Consumes("application/wsSettingsInfo.v1+json")
	public Response editWsSettings(final Map wsSettingsParams) throws DCAPIException{
		// The JSON body is bound to a raw Map and passed to the service as-is.
		rdsOnPremiseService.editWsSettings(wsSettingsParams);
		return Response.status(Response.Status.NO_CONTENT).build();
	}

	@PUT
	@Path("viewer")
	public Response setViewerValue(final @QueryParam("viewer")String viewer,@Context ContainerRequestContext requestContext, @Context HttpServletRequest request) throws DCAPIException{
		Long customerId = null;
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		// Matching "all" ignores case, and parseLong throws NumberFormatException for any other
		// non-numeric value.
		if (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all")) {
			customerId = Long.parseLong(customerIDStr);
		}
		rdsOnPremiseService.setViewerValue(viewer,customerId,request);
		return Response.status(Response.Status.NO_CONTENT).build();
	}

	@GET
	@Path("clipboardData")
	@Produces("application/clipboardDataInfo.v1+json")
	public Map<String, Object> getClipboardData(@QueryParam("sessionID") String sessionID, @QueryParam("viewerID") String viewerID) throws DCAPIException{
		return rdsOnPremiseService.getClipboardData(sessionID,viewerID);
	}

	@POST
	@Path("runAsMETracking")
	@Consumes("application/runAsMETrackingInfo.v1+json")
	@Produces("application/rdsRunAsMETracking.v1+json")
	public Map<String, Object> getRDSRunAsMETracking(final Map<String, Object> runasParams) throws DCAPIException{
		return rdsOnPremiseService.getRDSRunAsMETracking(runasParams);
	}

	@GET
	@Path("runAsDomainCredentials")
	@Produces("application/rdsRunAsDomainsAndCreds.v1+json")
	public Map<String, Object> getRDSRunAsDomainsAndCreds(@QueryParam("credentialId") String credentialId) throws DCAPIException{
		return rdsOnPremiseService.getRDSRunAsDomainsAndCreds(credentialId);
	}

	@POST
	@Path("rdsAction")
	@Consumes("application/rdsActionInfo.v1+json")
	public Response toolsRDSActions(final Map<String, Object> rdsParams) throws DCAPIException{
		rdsOnPremiseService.toolsRDSActions(rdsParams);
		return Response.status(Response.Status.NO_CONTENT).build();
	}

	@GET
	@Path("runAsUserCredentials")
	@Produces("application/rdsUserCredentialsInfo.v1+json")
	public Map<String, Object> getRDSRunAsUserCredentials(@QueryParam("requestType") String requestType, @QueryParam("credentialName") String credentialName,
			@Context ContainerRequestContext requestContext) throws DCAPIException{

		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		return rdsOnPremiseService.getRDSRunAsUserCredentials(dcUser, requestType, credentialName);
	}

	@POST
	@Produces("application/rdsScrRecExtractStatus.v1+json")
	@Consumes("application/rdsScrRecExtractDetails.v1+json")
	@Path("{resourceID}/extractRecordedFile")
	@ValidResource
	@CustomerSegmented()
	public Response openAviFile(@PathParam("resourceID") String resourceID, final Map<String, Object> params , @Context ContainerRequestContext requestContext, @Context HttpServletRequest request) throws DCAPIException{
		Long customerId = null;
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		// Same customer rule as setViewerValue: null when the property is missing or "all",
		// otherwise the parsed number.
		if (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all")) {
			customerId = Long.parseLong(customerIDStr);
		}
		rdsOnPremiseService.extractRDSScreenRecVideoFile(Long.valueOf(resourceID),params,customerId, dcUser, request);
		return Response.status(Response.Status.NO_CONTENT).build();
	}

	@GET
	@Produces("application/rdsConnectionStatus.v1+json")
	@Path("{resourceID}/extractionStatus")
	@CustomerSegmented()
	@ValidResource
	public Map<String, Object> getExtractionStatus(@PathParam("resourceID") Long resourceID, @QueryParam("connectionID") String connectionID,  @Context ContainerRequestContext requestContext, @Context HttpServletRequest request) throws DCAPIException{

		Long customerId = null;
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		if (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all")) {
			customerId = Long.parseLong(customerIDStr);
		}
		// resourceID is bound to Long by JAX-RS, while connectionID is converted here, and
		// Long.valueOf throws NumberFormatException when it is absent or not numeric.
		return rdsOnPremiseService.getExtractionStatus(resourceID,Long.valueOf(connectionID),customerId, request );

	}

	@GET
	@Produces("application/octet-stream")
	@Path("{resourceID}/recordedFile")
	@CustomerSegmented(allowQueryParamValue=true)
	@ValidResource
	public Response downloadExtractedVideoFile(@PathParam("resourceID") String resourceID, @QueryParam("connectionID") String connectionID,  @QueryParam("customerID") String customerID, @Context ContainerRequestContext requestContext, @Context HttpServletRequest request, @Context HttpServletResponse response) throws DCAPIException{

		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();

		// The customer comes from the "X-Customer" property, which must be numeric here: unlike
		// the other handlers, a null or "all" value makes Long.valueOf throw
		// NumberFormatException.
		return rdsOnPremiseService.downloadExtractedVideoFile(Long.valueOf(resourceID), connectionID, Long.valueOf(customerIDStr), dcUser, request, response);
	}
}
