/*
 * Serves the RAP tools home page REST endpoints under tools/rap: home page data, managed computer
 * counts, recent, favourite and live-session devices, resource lookups, search, domain discovery,
 * and per-user promotion and banner settings. Most handlers take the DCUser principal from the
 * security context and pull out its login ID or user ID. They pass it, with the query or body
 * values, to one shared RAPToolsService. Promotion status and the mobile banner go to ToolsUtil
 * and SyMUtil instead.
 */
package com.me.dc.tools.common.api.v1.controller;

import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.tools.ToolsUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.v1.service.RAPToolsService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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

@Path("tools/rap")
public class RAPToolsController {

	/**
	 * One service instance, created with the controller, backs every handler except promotion
	 * status and the mobile banner.
	 */
	RAPToolsService rapHomepageService = new RAPToolsService();

	@GET
	@Path("homePage")
	@Produces("application/rapHomePageDetails.v1+json")
	public Map<String, Object> displayHomePage(@QueryParam("isUserClose") String isUserClose,
			@QueryParam("close") String close, @Context ContainerRequestContext requestContext) throws DCAPIException {
		Map<String, Object> paramsMap = new HashMap<>();
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		// X-Customer is read from the request properties. A null value or "all" in any letter case
		// gives a null customer ID. Any other value must parse as a long: "12" gives 12L, while
		// "abc" throws NumberFormatException.
		Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")
				? Long.valueOf(Long.parseLong(customerIDStr))
				: null;
		Long loginID = dcUser.getLoginID();
		String userName = dcUser.getName();
		Boolean isAdmin = dcUser.isAdminUser();
		paramsMap.put("loginID", loginID);
		paramsMap.put("customerID", customerID);
		paramsMap.put("userName", userName);
		paramsMap.put("isAdmin", isAdmin);
		paramsMap.put("isUserClose", isUserClose);
		paramsMap.put("close", close);
		paramsMap.put("loginID", loginID);
		return rapHomepageService.displayHomePage(paramsMap);
	}

	@GET
	@Path("mcDetails")
	@Produces("application/managedComputersDetails.v1+json")
	public Map<String, Object> getManagedComputerCount(@Context ContainerRequestContext requestContext)
			throws DCAPIException {
		// Nothing from the request is passed on; the service receives an empty map.
		Map<String, Object> paramsMap = new HashMap<>();
		return rapHomepageService.getManagedComputerCount(paramsMap);
	}

	@GET
	@Path("fetchFilterDetails")
	@Produces("application/rapHomeFilterDetails.v1+json")
	public Map<String, Object> fetchFilterDetails(@Context ContainerRequestContext requestContext)
			throws DCAPIException {
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		// Same customer rule as the home page: a null value or "all" gives the service a null ID.
		Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")
				? Long.valueOf(Long.parseLong(customerIDStr))
				: null;
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		return rapHomepageService.fetchFilterDetails(customerID, dcUser);
	}

	@GET
	@Path("recentDevices")
	@Produces("application/recentDevicesDetails.v1+json")
	public List fetchRecentlyConnectedDevices(@Context ContainerRequestContext requestContext,
			@QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long loginID = dcUser.getLoginID();
		return rapHomepageService.fetchRecentlyConnectedDevices(loginID, offset, limit);
	}

	@GET
	@CustomerSegmented
	@Path("favoriteComputers")
	@Produces("application/favoriteComputersDetails.v1+json")
	public List fetchFavoriteComputers(@Context ContainerRequestContext requestContext,
			@QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long loginID = dcUser.getLoginID();
		return rapHomepageService.fetchFavoriteComputers(loginID, offset, limit);
	}

	@GET
	@Path("liveSessionDevices")
	@Produces("application/liveSessionDevicesDetails.v1+json")
	public List fetchLiveSessionComputers(@Context ContainerRequestContext requestContext,
			@QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long loginID = dcUser.getLoginID();
		return rapHomepageService.fetchLiveSessionDevices(loginID, offset, limit);
	}

	@GET
	@Path("liveSessionsCount")
	@Produces("application/liveSessionsCountDetails.v1+json")
	public Map<String, Object> fetchLiveSessionsCount(@Context ContainerRequestContext requestContext)
			throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long loginID = dcUser.getLoginID();
		return rapHomepageService.fetchLiveSessionsCount(loginID);
	}

	@GET
	@ValidResource
	@ManagedComputer
	@Path("{resourceID}")
	@Produces("application/resourceDetails.v1+json")
	public Map<String, Object> fetchResourceDetails(@PathParam("resourceID") String resourceIDStr)
			throws DCAPIException {
		return rapHomepageService.fetchResourceDetails(Long.valueOf(resourceIDStr));
	}

	@DELETE
	@ValidResource
	@CustomerSegmented
	@Path("favoriteComputer")
	public Boolean removeFavoriteComputer(@QueryParam("resourceId") String resourceIDStr,
			@Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long loginID = dcUser.getLoginID();
		// A missing resourceId query parameter reaches Long.valueOf as null and throws
		// NumberFormatException. Favourites are keyed by the caller's login ID.
		return rapHomepageService.removeFavoriteComputer(Long.valueOf(resourceIDStr), loginID);
	}

	@PUT
	@ValidResource
	@CustomerSegmented
	@Path("favoriteComputer")
	public Boolean setFavoriteComputer(@QueryParam("resourceId") String resourceIDStr,
			@Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long loginID = dcUser.getLoginID();
		// Uses parseLong instead of valueOf, with the same exception for missing or non-numeric
		// input.
		Long resourceID = Long.parseLong(resourceIDStr);
		return rapHomepageService.saveFavoriteComputer(resourceID, loginID);
	}

	@GET
	@Path("statusChange")
	@Produces("application/statusChangeDetails.v1+json")
	public Map<String, Object> checkForStatusChange(@QueryParam("updateVersion") String updateVersion)
			throws DCAPIException {
		// updateVersion is passed on as a raw string, null when omitted.
		return rapHomepageService.checkForStatusChange(updateVersion);
	}

	@POST
	@Path("agentInstallationStatus")
	@Produces("application/resourceDetails.v1+json")
	public Map<String, Object> checkAgentInstallationStatus(HashMap<String, Object> paramsMap) throws DCAPIException {
		return rapHomepageService.checkAgentInstallationStatus(paramsMap);
	}

	@POST
	@Path("resourceDetails")
	@Produces("application/resourceListDetails.v1+json")
	public Map<String, Object> fetchResourceListDetails(HashMap<String, Object> paramsMap,
			@Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long loginID = dcUser.getLoginID();
		// Overwrites any loginID the client sent in the body, so the service always sees the
		// authenticated caller's ID.
		paramsMap.put("loginID", loginID);
		return rapHomepageService.fetchResourceListDetails(paramsMap);
	}

	@PUT
	@Path("home/messages")
	public Response setHomepageMessages(@Context HttpServletRequest servletRequest) throws DCAPIException {
		// Only whether the connection is secure is passed on; the service builds the whole
		// Response.
		return rapHomepageService.setAlertMessages(servletRequest.isSecure());
	}

	@GET
	@Path("discoveredDomainsComputers")
	@Produces("application/discoveredDomainsComputersDetails.v1+json")
	public Map<String, Object> getDiscoveredDomainsComputers() throws DCAPIException {
		return rapHomepageService.getDiscoveredDomainsComputers();
	}

	@GET
	@Path("checkDomainCredentials")
	@Produces("application/credValidationDetails.v1+json")
	public Map<String, Object> checkDomainCredentials(@QueryParam("domainName") String domainName)
			throws DCAPIException {
		return rapHomepageService.checkDomainCredentials(domainName);
	}

	@PUT
	@Path("addResourceForADObjectId")
	@Produces("application/resourceDetails.v1+json")
	public Map<String, Object> addResourceForADObjectId(@QueryParam("adObjId") String adObjId) throws DCAPIException {
		// adObjId is passed as given, null when omitted.
		return rapHomepageService.addResourceForADObjectId(adObjId);
	}

	@POST
	@CustomerSegmented
	@Path("search")
	@Produces("application/searchDetails.v1+json")
	public List showSearchList(HashMap<String, Object> searchParamsMap, @Context ContainerRequestContext requestContext)
			throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// Search receives the whole DCUser rather than only the login ID.
		return rapHomepageService.showSearchList(searchParamsMap, dcUser);
	}

	@PUT
	@Path("promotionStatus")
	@Consumes("application/promotionDetails.v1+json")
	@Produces("application/promotionInfo.v1+json")
	public void setPromotionStatus(@Context SecurityContext securityContext,Map<String,Object> paramsMap) {
		DCUser dcUser=(DCUser)securityContext.getUserPrincipal();
		Long userID=dcUser.getUserID();
		ToolsUtil.updateUserParam(userID, paramsMap);
	}
	
	@GET
	@Path("mobileSupportBanner")
	@Produces("application/mobileSupportBannerDetails.v1+json")
	public Map<String, Boolean> getMobileSupportBannerDetails(@Context SecurityContext securityContext) throws SyMException {
		Map<String, Boolean> resultMap = new HashMap<>();
		DCUser dcUser=(DCUser)securityContext.getUserPrincipal();
		Long userID=dcUser.getUserID();
		String isBannerRequired = (String) SyMUtil.getUserParameter(userID, "is_mobile_device_educate_banner_required");
		// An unset parameter defaults to showing the banner.
		if (isBannerRequired==null) {
			isBannerRequired ="true";
		}
		// parseBoolean ignores letter case and treats anything other than "true" as false: "TRUE"
		// gives true, "yes" gives false.
		resultMap.put("isMobileSupportBannerRequired", Boolean.parseBoolean(isBannerRequired));
		return resultMap;
	}
}
