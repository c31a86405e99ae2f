package com.me.ems.summaryserver.summary.probedistribution;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;

import org.json.JSONObject;

/**
 * Passes changes made on the summary server on to its probes: each request is queued for the probes it
 * concerns.
 */
public interface ProbeDistributionInitializer {

    /** Queues the REST request just answered on the summary server for the probes, when it succeeded. */
    void addToProbeQueue(HttpServletRequest servletRequest, int statusCode, ContainerRequestContext requestContext, int priority);

    /** Queues the request for the given probes. */
    void addToProbeQueue(JSONObject requestObject, List<Long> probeIDs);

    /** A request to send to probes: its URL, method, parameters, headers and body. */
    JSONObject constructRequestJson(String url, String method, Object parameters, JSONObject headers, Object body);

    /** Adds the user the request is sent as (userName, domainName) to the request. */
    void addRequestAuthProperties(Map<String, String> authProperties, JSONObject requestObject);
}
