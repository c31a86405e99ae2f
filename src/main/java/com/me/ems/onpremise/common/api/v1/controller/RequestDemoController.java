package com.me.ems.onpremise.common.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.common.core.RequestDemoUtil;
import com.me.ems.onpremise.common.factory.CommonOnPremiseServiceFactoryProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * POST requestDemo with the details the user entered builds the product's demo request form
 * (RequestDemoUtil) and answers {"isRequestSent"}. The form's address is not part of this server, so it
 * is not sent. The path and the media types are chosen here.
 */
@Path("requestDemo")
public class RequestDemoController {

    private static final Logger LOGGER = Logger.getLogger(RequestDemoController.class.getName());

    @POST
    @Consumes("application/requestDemo.v1+json")
    @Produces("application/requestDemo.v1+json")
    public Map<String, Object> requestDemo(Map<String, Object> details) throws APIException {
        if (details == null || details.isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "details");
        }
        Map<String, Object> result = new HashMap<>();
        try {
            result.put("isRequestSent", RequestDemoUtil.submitDemoRequest(CommonOnPremiseServiceFactoryProvider.getRequestDemoHandler(), details));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while building the demo request", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return result;
    }
}
