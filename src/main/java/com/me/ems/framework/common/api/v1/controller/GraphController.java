package com.me.ems.framework.common.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.DCGraph;
import com.me.dc.common.api.v1.service.DCGraphService;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * A graph of the console (its definition and data, through DCGraphService) under /emsapi:
 * GET graphs/{graphName}?key=value... and POST graphs/{graphName} with the same keys in a JSON
 * body; the keys (graphType overrides the stored type) reach the graph's data producer as
 * "key=value;..." with the caller's customerID last, as the DC API's graphs do. The path and the
 * media types are chosen here, after that API.
 */
@Path("graphs")
public class GraphController {

    @Context
    ContainerRequestContext requestContext;

    @GET
    @Path("{graphName}")
    @Produces("application/graph.v1+json")
    public DCGraph getGraph(@PathParam("graphName") String graphName, @Context UriInfo uriInfo) throws APIException {
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        Map<String, Object> params = new HashMap<>();
        for (String key : queryParams.keySet()) {
            params.put(key, queryParams.getFirst(key));
        }
        return getGraphBean(graphName, params);
    }

    @POST
    @Path("{graphName}")
    @Consumes("application/graphInfo.v1+json")
    @Produces("application/graph.v1+json")
    public DCGraph getGraph(@PathParam("graphName") String graphName, Map<String, Object> data) throws APIException {
        return getGraphBean(graphName, data == null ? new HashMap<String, Object>() : data);
    }

    private DCGraph getGraphBean(String graphName, Map<String, Object> data) throws APIException {
        if (DCGraphService.isNotValidUser(graphName)) {
            throw new APIException(Response.Status.UNAUTHORIZED, "USER0005", "ems.rest.authentication.unauthorized");
        }
        StringBuilder params = new StringBuilder();
        String graphType = null;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            String value = entry.getValue().toString();
            graphType = entry.getKey().equalsIgnoreCase("graphType") ? value : graphType;
            params.append(entry.getKey()).append("=").append(value).append(";");
        }
        params.append("customerID=").append(requestContext.getProperty("X-Customer"));
        try {
            HashMap<String, Object> graphDetails = DCGraphService.getGraphDetails(graphName);
            if (graphType != null) {
                graphDetails.put("GRAPH_TYPE", graphType);
            }
            return DCGraphService.getGraphBean(graphDetails, params.toString());
        } catch (DCAPIException ex) {
            throw new APIException(ex.getHttpStatus(), String.valueOf(ex.getErrorCode()), ex.getErrorMsg());
        }
    }
}
