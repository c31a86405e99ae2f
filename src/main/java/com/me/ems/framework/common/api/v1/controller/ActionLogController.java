/*
 * Serves the action log settings through an ActionLogService built afresh for each call from the
 * first class the product names, and passes it the signed-in User and, for the PUT calls, the
 * servlet request. GET settings hands the service the query parameters as a map. The PUT calls
 * reject an empty body with 400 and answer 204 on success. Each failure surfaces as an
 * APIException, which RestExceptionMapper turns into the error answer.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.factory.ActionLogService;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

/**
 * The action log's settings through the product's ActionLogService (the class the product names
 * for EMS_ACTION_LOG_SERVICE_CLASS): GET actionLogs/settings (the query parameters are the
 * service's data), GET and PUT actionLogs/retentionPeriod, GET and PUT actionLogs/maintenance. A
 * product that names no service has none of them: 404. The path and the media types are chosen
 * here.
 */
@Path("actionLogs")
public class ActionLogController {

    private static final Logger LOGGER = Logger.getLogger(ActionLogController.class.getName());

    /**
     * Injected by JAX-RS for each request; getUser reads the principal from it.
     */
    @Context
    SecurityContext securityContext;

    /**
     * Passed on to the service's update calls together with the user.
     */
    @Context
    HttpServletRequest request;

    private User getUser() {
        // The principal is cast to User, so this throws ClassCastException if the authentication
        // set a principal of any other type.
        return (User) securityContext.getUserPrincipal();
    }

    /**
     * The lookup runs on every call, so no service instance is shared between requests. When
     * classNames is null the answer is 404, with the message key and the argument actionLogs, and
     * only the first of several names is used.
     */
    private static ActionLogService getActionLogService() throws APIException {
        String[] classNames = ProductClassLoader.getMultiImplProductClass("EMS_ACTION_LOG_SERVICE_CLASS");
        if (classNames == null) {
            throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api.resource_not_found", "actionLogs");
        }
        // Any failure to load, construct or cast the class is caught here. Examples are a class
        // that is not found, one with no no-argument constructor that can be called, or one that
        // is not an ActionLogService. Each is logged with the class name and answered as a generic
        // 500.
        try {
            return (ActionLogService) Class.forName(classNames[0]).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot create the action log service " + classNames[0], ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    @GET
    @Path("settings")
    @Produces("application/actionLogSettings.v1+json")
    public Map<String, Object> getSettings(@Context UriInfo uriInfo) throws APIException {
        // Only the first value of a repeated parameter is kept: ?type=1&type=2 gives type=1, and a
        // request with no parameters passes an empty map.
        Map<String, Object> data = new HashMap<>();
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        for (String key : queryParams.keySet()) {
            data.put(key, queryParams.getFirst(key));
        }
        return getActionLogService().getSettings(getUser(), data);
    }

    @GET
    @Path("retentionPeriod")
    @Produces("application/actionLogRetentionPeriod.v1+json")
    public Map<String, String> getRetentionPeriod() throws APIException {
        return getActionLogService().getRetentionPeriod();
    }

    @PUT
    @Path("retentionPeriod")
    @Consumes("application/actionLogRetentionPeriod.v1+json")
    public Response updateRetentionPeriod(Map<String, String> params) throws APIException {
        // A missing body or {} is rejected with 400 before the service is looked up. So a product
        // with no service still answers 400 here, not 404.
        if (params == null || params.isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "retentionPeriod");
        }
        getActionLogService().updateRetentionPeriod(params, getUser(), request);
        // 204 with no body; the stored values are not sent back, and a client reads them with GET
        // retentionPeriod.
        return Response.noContent().build();
    }

    @GET
    @Path("maintenance")
    @Produces("application/actionLogMaintenance.v1+json")
    public Map<String, Object> getMaintenanceInfo() throws APIException {
        return getActionLogService().getMaintenanceInfo();
    }

    @PUT
    @Path("maintenance")
    @Consumes("application/actionLogMaintenance.v1+json")
    public Response updateMaintenanceInfo(Map<String, Object> data) throws APIException {
        // The same check as for the retention period: a missing body or {} answers 400 naming
        // maintenance, before any service is built.
        if (data == null || data.isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "maintenance");
        }
        getActionLogService().updateMaintenanceInfo(data, getUser(), request);
        return Response.noContent().build();
    }
}
