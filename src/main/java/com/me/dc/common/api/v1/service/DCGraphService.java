package com.me.dc.common.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.DCGraph;
import com.me.dc.patch.core.graphs.GraphAuthorizationUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * The graphs of the graphs API: a graph's definition comes from the home page API's graph details
 * (per graph name: generatorClass, xmlLocation, chartGenerator and, when set, graphType), and its
 * data from the graph framework (DCGraph, a GraphBean) run with the request's parameters
 * ("key=value;key=value").
 */
public class DCGraphService {

    private static final Logger LOGGER = Logger.getLogger("DCGraphLogger");

    /** Whether the signed-in user may not see the graph (GraphAuthorizationUtil's roles and customer access). */
    public static boolean isNotValidUser(String graphName) {
        return !new GraphAuthorizationUtil().checkIfValidUser(graphName);
    }

    /** The graph's GRAPH_NAME, GEN_CLASS, XML_FILE, CHART_IMPL and GRAPH_TYPE; 404 for a graph that is not defined. */
    public static HashMap<String, Object> getGraphDetails(String graphName) throws DCAPIException {
        Map graphs = DCApiFactoryProvider.getHomePageAPI() == null ? null : DCApiFactoryProvider.getHomePageAPI().getGraphDetails();
        Properties graphProperties = graphs == null ? null : (Properties) graphs.get(graphName);
        if (graphProperties == null || graphProperties.get("generatorClass") == null || graphProperties.get("xmlLocation") == null) {
            throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.INVALID_PARAMS, "dc.rest.api_param_missing", "graphName");
        }
        HashMap<String, Object> graphDetails = new HashMap<>();
        graphDetails.put("GRAPH_NAME", graphName);
        graphDetails.put("GEN_CLASS", graphProperties.get("generatorClass"));
        graphDetails.put("XML_FILE", graphProperties.get("xmlLocation"));
        graphDetails.put("CHART_IMPL", graphProperties.get("chartGenerator"));
        graphDetails.put("GRAPH_TYPE", graphProperties.get("graphType"));
        return graphDetails;
    }

    /** The graph set with its definition and the parameters; its producer makes the data when it is read. */
    public static DCGraph getGraphBean(HashMap<String, Object> graphDetails, String params) throws DCAPIException {
        String graphName = (String) graphDetails.get("GRAPH_NAME");
        try {
            DCGraph graph = new DCGraph();
            graph.setGraphType((String) graphDetails.get("GRAPH_TYPE"));
            graph.setGraphValues(graphName, (String) graphDetails.get("XML_FILE"), (String) graphDetails.get("GEN_CLASS"), (String) graphDetails.get("CHART_IMPL"), params);
            return graph;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot build the graph " + graphName + " for " + params, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
    }
}
