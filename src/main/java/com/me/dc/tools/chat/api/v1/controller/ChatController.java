/*
 * Serves the chat tool's REST endpoints under tools/chat and hands each call to the ChatInterface
 * implementation from ToolsFactoryProvider. Each handler gathers request context and either passes
 * it as arguments or writes it into the request body map before delegating. That context is the
 * DCUser principal, the X-Customer request property parsed into a Long, path and query values, and
 * the client address. Access rules are declared through annotations such as ValidResource,
 * ManagedComputer and ValidUserResourceID; the last is enforced by ChatAuthorizationFilter before
 * the handler runs. Updates and disconnects answer 204 with no body, while reads return whatever
 * map or Response the service builds.
 */
package com.me.dc.tools.chat.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.chat.api.annotations.ValidUserResourceID;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.tools.factory.ChatInterface;
import com.me.dc.tools.factory.ToolsFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ems.framework.common.api.annotations.RestrictMatched;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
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
import javax.ws.rs.core.SecurityContext;

@Path("tools/chat")
public class ChatController {
	/**
	 * Resolved once per controller instance when it is constructed, and every endpoint delegates
	 * to it.
	 */
	ChatInterface chatService = ToolsFactoryProvider.getChatImpl();
	
	@GET
	@CustomerSegmented
	@Path("")
	@Produces("application/chatHomepageInfo.v1+json")
	public Map<String, Object> getChatHomepageDetails(@Context ContainerRequestContext requestContext,
													  @Context HttpServletRequest servletRequest) throws DCAPIException {
		// The principal is cast to DCUser, so any other principal type fails with a
		// ClassCastException.
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// isSecure tells the service whether this request arrived over HTTPS.
		return chatService.getChatHomepageDetails(dcUser, servletRequest.isSecure());
	}
	
	@GET
	@CustomerSegmented
	@Path("remarksStatus")
	@Produces("application/chatRemarks.v1+json")
	public Map getChatRemarks(@QueryParam("updateVersion") String updateVersion) throws DCAPIException {
		return chatService.getChatRemarks(updateVersion);
	}
	
	@GET
	@CustomerSegmented
	@Path("settings")
	@Produces("application/settingsInfo.v1+json")
	public Map<String, Object> getSettingsDetails(@Context ContainerRequestContext requestContext) throws DCAPIException {
		// Read from the request property named X-Customer, not from the header of that name.
		String customerIDStr = ((String) requestContext.getProperty("X-Customer"));
		// A null value or "all" in any case means no single customer and gives null. "12" gives
		// 12L, and any other non-numeric text throws NumberFormatException.
		Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null);
		return chatService.getSettingsDetails(customerID);
	}
	
	@PUT
	@CustomerSegmented
	@Path("settings")
	@RestrictMatched("Probe")
	@Produces("application/settingsStatus.v1+json")
	@Consumes("application/settingsDetails.v1+json")
	public Response updateSettingsDetails(Map paramsMap, @Context ContainerRequestContext requestContext,
										  @Context HttpServletRequest servletRequest) throws DCAPIException {
		String customerIDStr = ((String) requestContext.getProperty("X-Customer"));
		// Parsed the same way as in getSettingsDetails; a null customerID reaches the service
		// unchanged.
		Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null);
		chatService.updateSettingsDetails(paramsMap, servletRequest, customerID);
		return Response.status(Response.Status.NO_CONTENT).build();
	} 
	
	/**
	 * ValidUserResourceID makes ChatAuthorizationFilter look up the ID from the annotation's path
	 * parameter in the Resource table, and reject the request with 401 before this method runs.
	 */
	@GET
	@ValidUserResourceID
	@CustomerSegmented
	@Path("{userResourceID}/resourceID")
	@Produces("application/resourceDetails.v1+json")
	public Map<String, Object> getResourceIDForComputer(@PathParam("userResourceID") String userResourceID,
														@QueryParam("computerName") String computerName,
														@Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// Only the caller's login ID is passed to the service, not the whole user.
		return chatService.getResourceIDForComputer(userResourceID, computerName, dcUser.getLoginID());
	}
	
	@PUT
	@ValidResource
	@ManagedComputer
	@CustomerSegmented
	@Path("{resourceID}/disconnect")
	@Consumes("application/disconnectChatInfo.v1+json")
	public Response disconnectChat(@PathParam("resourceID") String resourceID,
								   @Context ContainerRequestContext requestContext,
								   @Context HttpServletRequest request, Map paramsMap) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr = ((String) requestContext.getProperty("X-Customer"));
		Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null);
		
		// These server-side values are put into the deserialized client body, so they replace any
		// keys of the same name that the client sent.
		paramsMap.put("customerID", customerID);
		paramsMap.put("resourceID", resourceID);
		paramsMap.put("chatInitiatorName", dcUser.getName());
		paramsMap.put("loggedOnUserId", dcUser.getUserID());
		
		chatService.disconnectChat(paramsMap, request);
		return Response.status(Response.Status.NO_CONTENT).build();
	}
	
	@POST
	@ValidResource
	@CustomerSegmented
	@Path("{resourceID}/remarks")
	@Consumes("application/remarksInfo.v1+json")
	public Response updateRemarks(@PathParam("resourceID") String resourceID,
								  @Context ContainerRequestContext requestContext,
								  Map<String, Object> paramsMap) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr = ((String) requestContext.getProperty("X-Customer"));
		Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null);
		
		// As in disconnectChat, these entries override client-supplied keys with the same names.
		paramsMap.put("customerID", customerID);
		paramsMap.put("resourceID", resourceID);
		paramsMap.put("initiatorName", dcUser.getName());
		
		chatService.updateRemarks(paramsMap);
		return Response.status(Response.Status.NO_CONTENT).build();
	}
	
	@GET
	@CustomerSegmented
	@Path("computerNames")
	@Produces("application/userComputerInfo.v1+json")
	public Map getComputerNamesForLoginName(@QueryParam("loginName") String loginName,
											@QueryParam("domainName") String domainName,
											@Context SecurityContext securityContext) throws DCAPIException {
		// Here the principal comes from the injected SecurityContext rather than from the request
		// context.
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		Long loginID = dcUser.getLoginID();
		return chatService.getComputerNamesForLoginName(loginName, domainName, loginID);
	}
	
	@GET
	@CustomerSegmented
	@Path("/conversation")
	@Produces("text/html")
	public Response readChatMessage(@QueryParam("chatHistSessionID") String chatHistSessionID,
									@DefaultValue("-1") @QueryParam("probeID") Long probeID,
									@Context SecurityContext securityContext,
									@Context HttpServletRequest servletRequest,
									@Context HttpServletResponse servletResponse) throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		// probeID is -1 when the query parameter is absent. The service gets the user's name, not
		// the user ID.
		return chatService.readChatMessage(chatHistSessionID, dcUser.getName(), probeID, servletRequest, servletResponse);
	}
	
	@POST
	@ValidResource
	@ManagedComputer
	@CustomerSegmented
	@NotRAPProfessionalEdition
	@Path("/{resourceID}/initiate")
	@Produces("application/chatInitiationStatus.v1+json")
	public Map initiateChat(Map<String, Object> chatInitParams,
							@PathParam("resourceID") String resourceID,
							@Context SecurityContext securityContext,
							@Context ContainerRequestContext requestContext,
							@Context HttpServletRequest request) throws DCAPIException, UnknownHostException {
		String customerIDStr = ((String) requestContext.getProperty("X-Customer"));
		Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null);
		chatInitParams.put("customerID", customerID);
		chatInitParams.put("resourceID", resourceID);
		
		Boolean isHttpsMode = securityContext.isSecure();
		// String.valueOf turns a missing chatType into "null". A numeric 1 or a string "1" both
		// match and force HTTPS mode on, whatever the actual connection was.
		if(String.valueOf(chatInitParams.get("chatType")).equals("1")) {
			isHttpsMode = Boolean.TRUE;
		}
		chatInitParams.put("isHttpsMode", isHttpsMode);
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		chatInitParams.put("dcUser", dcUser);
		
		String clientIP = request.getRemoteAddr();
		// The remote address is an IP literal, so getByName parses it instead of resolving a host
		// name. The method still declares UnknownHostException.
		InetAddress inetAddress = InetAddress.getByName(clientIP);
		if (inetAddress instanceof Inet6Address) {
			Inet6Address inet6Address = (Inet6Address) inetAddress;
			int scopeId = inet6Address.getScopeId();
			// A scoped IPv6 address loses its trailing zone suffix: fe80:0:0:0:0:0:0:1%3 with
			// scope 3 becomes fe80:0:0:0:0:0:0:1. With scope 0 the address is kept exactly as the
			// container reported it.
			if (scopeId > 0) {
				clientIP = inet6Address.getHostAddress().replaceAll("%" + scopeId + "$", "");
			}
		}
		chatInitParams.put("clientIP", clientIP);
		// The map now holds customerID, resourceID, isHttpsMode, dcUser and clientIP alongside the
		// client's own fields.
		return chatService.establishChatConnection(chatInitParams, request);
	}
	
	@GET
	@CustomerSegmented
	@Path("{sessionID}/chatStatus")
	@Produces("application/chatConnectionStatus.v1+json")
	public Map<String, Object> getChatConnectionStatus(@PathParam("sessionID") Long sessionID, @QueryParam("userID") Long userID) throws DCAPIException {
		// userID is null when the query parameter is absent, and both values pass to the service
		// unchanged.
		return chatService.getChatConnectionStatus(sessionID, userID);
	}
}
