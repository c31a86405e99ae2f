package com.me.mdm.api.controller;

import com.me.mdm.api.command.bulk.BulkCommandAPIRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * A device action (restart, shutdown) run once at a later time: the body gives the devices,
 * schedule_once_time (epoch millis) and expiry (days the devices may still take it, 1 when not given).
 * The tree shows nothing more of this controller; this is its plainest working form, through the bulk
 * command handler the immediate actions use (the path gives the action's name as action_id).
 */
@Path("schedule_once")
public class ScheduleOnceController extends MdmBaseController {

    @POST
    @Path("actions/{action_id}")
    public Response scheduleAction(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new BulkCommandAPIRequestHandler(), request, "actions");
    }
}
