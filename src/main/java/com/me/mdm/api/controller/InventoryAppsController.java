/*
 * Serves the inventory and block list paths by handing each one to its request handler through
 * ApiRequestHandlerInvoker. The resource is mounted on inventory/apps, but every call passes apps
 * as the key, so the handlers read the app_id that follows the apps segment. Reads of single apps
 * are GETs. The three blacklist views are POSTs and are served by their handlers' doPost rather
 * than doGet.
 */
package com.me.mdm.api.controller;

import com.me.mdm.api.core.blacklist.AppDeviceSummaryAPIRequestHandler;
import com.me.mdm.api.core.blacklist.BlacklistAppDetailsAPIRequestHandler;
import com.me.mdm.api.core.blacklist.BlacklistAppDeviceTreeAPIRequestHandler;
import com.me.mdm.api.core.blacklist.BlacklistAppGroupTreeAPIRequestHandler;
import com.me.mdm.api.core.blacklist.BlacklistAppStatusAPIRequestHandler;
import com.me.mdm.api.core.blacklist.BlacklistDashboardAPIRequestHandler;
import com.me.mdm.api.core.blacklist.InventoryAppSummaryAPIRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The apps found on the managed devices and their block list, served by the block list API request
 * handlers; the path gives app_id.
 */
@Path("inventory/apps")
public class InventoryAppsController extends MdmBaseController {

    /**
     * No sub-path: a GET on inventory/apps itself gives the summary.
     */
    @GET
    public Response getInventoryAppSummary(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new InventoryAppSummaryAPIRequestHandler(), request, "apps");
    }

    @GET
    @Path("{app_id}/devices")
    public Response getAppDeviceSummary(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new AppDeviceSummaryAPIRequestHandler(), request, "apps");
    }

    /**
     * Shares the {app_id}/blacklist prefix with the status path below; the extra status segment
     * picks the other handler.
     */
    @GET
    @Path("{app_id}/blacklist")
    public Response getBlacklistAppDetails(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new BlacklistAppDetailsAPIRequestHandler(), request, "apps");
    }

    @GET
    @Path("{app_id}/blacklist/status")
    public Response getBlacklistAppStatus(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new BlacklistAppStatusAPIRequestHandler(), request, "apps");
    }

    /**
     * blacklist/dashboard, blacklist/devices and blacklist/groups are literal paths with no
     * app_id, each reached by POST.
     */
    @POST
    @Path("blacklist/dashboard")
    public Response getBlacklistDashboard(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new BlacklistDashboardAPIRequestHandler(), request, "apps");
    }

    @POST
    @Path("blacklist/devices")
    public Response getBlacklistAppDeviceTree(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new BlacklistAppDeviceTreeAPIRequestHandler(), request, "apps");
    }

    @POST
    @Path("blacklist/groups")
    public Response getBlacklistAppGroupTree(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new BlacklistAppGroupTreeAPIRequestHandler(), request, "apps");
    }
}
