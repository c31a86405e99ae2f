package com.me.mdm.api.controller;

import com.me.mdm.api.command.bulk.BulkCommandAPIRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Device actions (restart, shutdown, enable_lost_mode, disable_lost_mode, clear_app_data...) sent to the
 * devices of the body, through the bulk command handler; the path gives the action's name as action_id.
 */
@Path("actions")
public class ActionController extends MdmBaseController {

    @POST
    @Path("{action_name}")
    public Response executeAction(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new BulkCommandAPIRequestHandler(), request, "actions");
    }
}
