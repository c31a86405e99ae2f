/*
 * Maps four GET paths under apps to their request handlers through ApiRequestHandlerInvoker.get,
 * with a new handler on each call. Each call passes apps as the key from which the handler reads
 * ids in the path.
 */
package com.me.mdm.api.controller;

import com.me.mdm.api.core.apps.addition.AppPromotionRequestAPIHandler;
import com.me.mdm.api.core.apps.config.AppAccountRemoveVerifyAPIRequestHandler;
import com.me.mdm.api.core.apps.config.AppHigherVersionsAPIRequestHandler;
import com.me.mdm.api.core.apps.config.AppLowerVersionsAPIRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The apps of the app repository, served by their API request handlers; the path gives app_id.
 */
@Path("apps")
public class AppsController extends MdmBaseController {

    /**
     * A single literal segment, so it never clashes with the two-segment {app_id} paths below.
     */
    @GET
    @Path("store_promotion")
    public Response getStorePromotionStatus(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new AppPromotionRequestAPIHandler(), request, "apps");
    }

    @GET
    @Path("account_removal")
    public Response getAppAccountRemovalMessage(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new AppAccountRemoveVerifyAPIRequestHandler(), request, "apps");
    }

    /**
     * higher_versions and lower_versions take the same app_id from the path and differ only in the
     * handler.
     */
    @GET
    @Path("{app_id}/higher_versions")
    public Response getHigherVersions(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new AppHigherVersionsAPIRequestHandler(), request, "apps");
    }

    @GET
    @Path("{app_id}/lower_versions")
    public Response getLowerVersions(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new AppLowerVersionsAPIRequestHandler(), request, "apps");
    }
}
