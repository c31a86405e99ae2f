/*
 * REST resource at device_alerts that reads, lists, counts events for, creates, modifies and
 * deletes device alert profiles, passing each request to the single DeviceAlertsService held in a
 * field. Customer scope reaches the service in one of two ways: the model's setCustomerUserDetails
 * reads it from the request context, or the private customerId helper reads request properties.
 * Every handler uses the same try/catch. It logs at SEVERE, rethrows an APIHTTPException unchanged
 * and turns any other exception into APIHTTPException COM0004. Modify and delete answer 202
 * Accepted with no body.
 */
package com.me.mdm.api.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.profiles.api.model.DeviceAlertsEventCountModel;
import com.me.mdm.server.profiles.api.model.DeviceAlertsListModel;
import com.me.mdm.server.profiles.api.model.DeviceAlertsModel;
import com.me.mdm.server.profiles.api.service.DeviceAlertsService;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

@Path("device_alerts")
public class DeviceAlertsController extends MdmBaseController {


    /**
     * Shared by every handler, and each failure is logged here before it is rethrown.
     */
    private Logger logger = Logger.getLogger("MDMDeviceComplianceLogger");
    /**
     * Created along with the controller rather than injected, so all requests served by this
     * controller instance use this one service object.
     */
    private DeviceAlertsService deviceAlertsService = new DeviceAlertsService();

    /**
     * The model is created empty and only carries the request's customer and user details into the
     * service, which looks up and returns the profile for the path's alert id.
     */
    @GET
    @CustomerSegmented
    @Path("/{alert_id}")
    public DeviceAlertsModel getDeviceAlertsProfile(@Context ContainerRequestContext requestContext, @PathParam("alert_id") Long alertId) throws Exception {
        try {
            DeviceAlertsModel deviceAlertsModel = new DeviceAlertsModel();
            deviceAlertsModel.setCustomerUserDetails(requestContext);
            return deviceAlertsService.getDeviceAlertProfile(deviceAlertsModel, alertId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in DeviceAlerts controller get /device_alerts", ex);
            // Keeps the service's own HTTP error and its code; any other exception, including a
            // null or unparsable alert id, reaches the client only as COM0004.
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            } else {
                throw new APIHTTPException("COM0004");
            }
        }
    }

    /**
     * JAX-RS prefers a literal path over a template, so GET device_alerts/alert_event_count comes
     * here instead of being read as an alert id by the handler above.
     */
    @GET
    @CustomerSegmented
    @Path("/alert_event_count")
    public DeviceAlertsEventCountModel getAlertEventCount(@Context ContainerRequestContext requestContext) throws Exception {
        try {
            long customerId = customerId(requestContext);
            // All query parameters are passed on unchanged; which ones matter is decided by the
            // service.
            MultivaluedMap<String, String> queryParameters = requestContext.getUriInfo().getQueryParameters();
            return deviceAlertsService.getAlertEventCount(customerId, queryParameters);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in DeviceAlerts controller get /device_alerts", ex);
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            } else {
                throw new APIHTTPException("COM0004");
            }
        }
    }

    /**
     * GET on the collection root, with no path; customerId may be -1 here, for example when
     * X-Customer is "All".
     */
    @GET
    @CustomerSegmented
    public DeviceAlertsListModel getDeviceAlertsProfilesList(@Context ContainerRequestContext requestContext) throws Exception {
        try {
            long customerId = customerId(requestContext);
            return deviceAlertsService.getDeviceAlertsProfilesList(customerId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in DeviceAlerts controller get /device_alerts", ex);
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            } else {
                throw new APIHTTPException("COM0004");
            }
        }
    }

    /**
     * The request body is stamped with the customer and user details before it is added, and the
     * service's returned model becomes the response body.
     */
    @POST
    @CustomerSegmented
    public DeviceAlertsModel addDeviceAlertsProfile(@Context ContainerRequestContext requestContext, DeviceAlertsModel deviceAlertsModel) throws APIHTTPException {
        try {
            deviceAlertsModel.setCustomerUserDetails(requestContext);
            return deviceAlertsService.addDeviceAlertProfile(deviceAlertsModel);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in DeviceAlerts controller post /device_alerts", ex);
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            } else {
                throw new APIHTTPException("COM0004");
            }
        }
    }

    /**
     * The path supplies which alert to change and the body supplies its new settings; success is
     * 202 with no body, not the updated model.
     */
    @PUT
    @CustomerSegmented
    @Path("/{alert_id}")
    public Response modifyDeviceAlertsProfile(@Context ContainerRequestContext requestContext, @PathParam("alert_id") Long alertId, DeviceAlertsModel deviceAlertsModel) throws APIHTTPException {
        try {
            deviceAlertsModel.setCustomerUserDetails(requestContext);
            deviceAlertsService.modifyDeviceAlertProfile(deviceAlertsModel, alertId);
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in DeviceAlerts controller put /device_alerts", ex);
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            } else {
                throw new APIHTTPException("COM0004");
            }
        }
    }

    @DELETE
    @CustomerSegmented
    @Path("/{alert_id}")
    public Response deleteDeviceAlertsProfile(@Context ContainerRequestContext requestContext, @PathParam("alert_id") Long alertId) throws Exception {
        try {
            long customerId = customerId(requestContext);
            // Delete has no model, so the customer id and the user principal are passed
            // separately; a principal that is not a User fails the cast and becomes COM0004.
            User user = (User) requestContext.getSecurityContext().getUserPrincipal();
            deviceAlertsService.deleteDeviceAlertProfile(customerId, user, alertId);
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in DeviceAlerts controller delete /device_alerts", ex);
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            } else {
                throw new APIHTTPException("COM0004");
            }
        }
    }

    /**
     * The customer of the request: its X-Customer (-1 for "All"; a non-numeric value throws, which the callers turn
     * into COM0004), else the request's customer as the authentication filter took it (the default customer of a
     * server that is not an MSP), else -1.
     */
    private static long customerId(ContainerRequestContext requestContext) {
        String ouId = (String) requestContext.getProperty("X-Customer");
        if (ouId == null) {
            Object customer = requestContext.getProperty("CUSTOMER_ID");
            // Casting to Number accepts an Integer or a Long property alike.
            return customer == null ? -1 : ((Number) customer).longValue();
        }
        // Matching ignores case, so "all" or "ALL" gives -1, while "12" gives 12.
        return ouId.equalsIgnoreCase("All") ? -1 : Long.parseLong(ouId);
    }
}
