package com.me.ems.onpremise.metracking.api.v1.controller;

import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The usage counters the web console keeps on the server (METrackParams, read by the product's
 * trackers, such as ActionLogClickUsageCount): PUT meTracking/{paramName}/increment counts one more
 * use; GET meTracking/{paramName} answers the counter ("0" when never counted). The path and the
 * media type are chosen here.
 */
@Path("meTracking")
public class METrackingController {

    private static void checkParamName(String paramName) throws APIException {
        if (!paramName.matches("[A-Za-z0-9_.]{1,100}")) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002", "ems.rest.api.invalid_input");
        }
    }

    @PUT
    @Path("{paramName}/increment")
    public Response incrementCount(@PathParam("paramName") String paramName) throws APIException {
        checkParamName(paramName);
        METrackerUtil.incrementMETrackParams(paramName);
        return Response.noContent().build();
    }

    @GET
    @Path("{paramName}")
    @Produces("application/meTracking.v1+json")
    public Map<String, Object> getCount(@PathParam("paramName") String paramName) throws APIException {
        checkParamName(paramName);
        Map<String, Object> result = new HashMap<>();
        result.put(paramName, METrackerUtil.getMETrackParams(paramName).getProperty(paramName, "0"));
        return result;
    }
}
