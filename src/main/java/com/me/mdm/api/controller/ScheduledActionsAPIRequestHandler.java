/*
 * Serves the scheduled actions of the customer behind the request, either for every device or for
 * the one device in the path. Both GET routes hand over to scheduledActions, which reads the
 * customer id from the request and passes it with the device id to ScheduledActionsUtils. Any
 * failure is logged and answered as APIHTTPException COM0004, whose status and message come from
 * api_errors.properties.
 */
package com.me.mdm.api.controller;

import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.command.schedule.ScheduledActionsUtils;
import com.me.mdm.api.error.APIHTTPException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * The scheduled actions of the customer's devices, or of one device: the commands held for them in a
 * time window. The tree shows nothing more of this controller; this is its plainest working form.
 */
@Path("scheduled_actions")
public class ScheduledActionsAPIRequestHandler extends MdmBaseController {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");

    @GET
    public Map<String, Object> getScheduledActions(@Context ContainerRequestContext requestContext) {
        // The customer-wide route passes null as the device id.
        return scheduledActions(requestContext, null);
    }

    @GET
    @Path("devices/{device_id}")
    public Map<String, Object> getScheduledActionsOfDevice(@Context ContainerRequestContext requestContext, @PathParam("device_id") Long deviceId) {
        return scheduledActions(requestContext, deviceId);
    }

    /**
     * Shared by both routes, so the customer lookup and the error handling live only here.
     */
    private Map<String, Object> scheduledActions(ContainerRequestContext requestContext, Long deviceId) {
        BaseAPIModel model = new BaseAPIModel();
        model.setCustomerUserDetails(requestContext);
        try {
            List<Map<String, Object>> actions = ScheduledActionsUtils.getScheduledCommands(model.getCustomerId(), deviceId);
            // The list is wrapped under the single key scheduled_actions, so the answer is a JSON
            // object rather than a bare array.
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("scheduled_actions", actions);
            return response;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the scheduled actions", ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
