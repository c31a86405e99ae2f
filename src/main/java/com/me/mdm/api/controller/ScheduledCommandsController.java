package com.me.mdm.api.controller;

import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.command.schedule.ScheduledActionsUtils;
import com.me.mdm.api.error.APIHTTPException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Cancels a scheduled command (command_id) for the body's devices, or for all the customer's devices it
 * is held for when the body names none; a command held for none of them is not found (COM0008).
 * The tree shows nothing more of this controller; this is its plainest working form.
 */
@Path("scheduled_commands")
public class ScheduledCommandsController extends MdmBaseController {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");

    @DELETE
    @Path("{command_id}")
    public Response cancelScheduledCommand(@Context ContainerRequestContext requestContext, @PathParam("command_id") Long commandId, Map<String, Object> body) {
        BaseAPIModel model = new BaseAPIModel();
        model.setCustomerUserDetails(requestContext);
        List<Long> devices = new ArrayList<>();
        Object given = body == null ? null : body.get("devices");
        if (given instanceof List) {
            for (Object device : (List) given) {
                devices.add(Long.valueOf(device.toString()));
            }
        }
        int cancelled;
        try {
            cancelled = ScheduledActionsUtils.cancelScheduledCommand(model.getCustomerId(), commandId, devices);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot cancel the scheduled command " + commandId, ex);
            throw new APIHTTPException("COM0004");
        }
        if (cancelled == 0) {
            throw new APIHTTPException("COM0008", new Object[]{commandId});
        }
        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
