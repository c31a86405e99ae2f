/*
 * Serves two read-only GET routes. Each builds a fresh handler per call and passes it to
 * ApiRequestHandlerInvoker.get with its own name, home or support.
 */
package com.me.mdm.api.controller;

import com.me.mdm.api.home.MDMHomePageSummaryAPIRequestHandler;
import com.me.mdm.api.support.MDMChatInfoDetailsAPIHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/** The console's home page summary of the customer's devices, users and apps, and the support chat's details. */
@Path("")
public class MDMHomeController extends MdmBaseController {

    @GET
    @Path("home/summary")
    public Response getSummary(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new MDMHomePageSummaryAPIRequestHandler(), request, "home");
    }

    /**
     * The class path is empty, so this route and the summary both sit directly at the API root,
     * not under a shared prefix.
     */
    @GET
    @Path("support/chat_details")
    public Response getChatDetails(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new MDMChatInfoDetailsAPIHandler(), request, "support");
    }
}
