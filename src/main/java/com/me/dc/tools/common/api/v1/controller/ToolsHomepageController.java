/*
 * Serves tools home page data under the "tools" path: page details, recent activity, search
 * suggestions and a feature map. All of it is delegated to one ToolsHomepageService created along
 * with the controller. Caller identity and the "X-Customer" scope are read from the request
 * context only where a method needs them. The scope becomes null when the property is absent or
 * "all".
 */
package com.me.dc.tools.common.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.v1.service.ToolsHomepageService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("tools")
public class ToolsHomepageController {

    ToolsHomepageService toolsHomepageService = new ToolsHomepageService();

    @Path("homePage")
    @GET
    @Produces("application/homePageDetails.v1+json")
    public Map displayHomePage(@QueryParam(value = "isUserClose") String isUserClose,
                               @Context ContainerRequestContext requestContext) throws DCAPIException {
        // Service input is packed into one map with five keys. customerID and isUserClose may be
        // null, and userID comes from getUserID rather than the login ID used elsewhere.
        Map paramsMap = new HashMap();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null) && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        String userName = dcUser.getName();
        Long userID = dcUser.getUserID();
        Boolean isAdmin = dcUser.isAdminUser();
        paramsMap.put("customerID", customerID);
        paramsMap.put("userName", userName);
        paramsMap.put("userID", userID);
        paramsMap.put("isAdmin", isAdmin);
        paramsMap.put("isUserClose", isUserClose);
        return toolsHomepageService.displayHomePage(paramsMap);
    }

    @GET
    @CustomerSegmented
    @Produces("application/recentActivityDetails.v1+json")
    @Path(value = "recentActivity")
    public List getRecentActivity(@QueryParam(value = "offset") String offset, @QueryParam(value = "limit") String limit, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null) && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        // Both query values are parsed with Integer.valueOf, so a missing or non-numeric offset or
        // limit throws NumberFormatException. For example, offset=20&limit=10 passes 20 and 10.
        return toolsHomepageService.getRecentActivity(Integer.valueOf(offset), Integer.valueOf(limit), customerID);
    }

    @GET
    @CustomerSegmented
    @Produces("application/searchDetails.v1+json")
    @Path(value = "suggestSearch")
    public List showSearchList(@QueryParam(value = "searchValue") String searchValue, @QueryParam(value = "params") String selectedSearchParamId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The search text and the "params" id are passed as received, possibly null, along with
        // the whole DCUser.
        return toolsHomepageService.showSearchList(searchValue, selectedSearchParamId, dcUser);
    }

    @GET
    @CustomerSegmented
    @Produces("application/featuresCGDetails.v1+json")
    @Path(value = "featuresCG")
    public Map getPatchComputers() throws DCAPIException {
        // No user or customer input is read here; any scoping is left to the service.
        return toolsHomepageService.getPatchComputers();
    }
}
