/*
 * Returns a DCGraph for a named graph through two endpoints: GET takes the graph options from the
 * query string and POST takes them from a JSON body. Both first reject any graph name that
 * DCGraphService.isNotValidUser flags, answering 401. They then flatten the options into
 * "key=value" pairs joined by ";" and append the request's X-Customer property as customerID. Next
 * they load the graph details by name, override GRAPH_TYPE when a graphType option was given, and
 * pass the details and the parameter string to DCGraphService.getGraphBean. Access checks are
 * declared by annotations on each method.
 */
package com.me.dc.common.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.DCGraph;
import com.me.dc.common.api.v1.service.DCGraphService;
import com.me.dc.configuration.api.annotations.ValidCollection;
import com.me.dc.configuration.api.annotations.ValidCollectionRole;
import com.me.dc.configuration.api.annotations.ValidComputer;
import com.me.dc.configuration.api.annotations.ValidDataSharing;
import com.me.dc.uac.api.v1.model.DCUser;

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

@Path("dcGraphs")
public class DCGraphController 
{	
	@GET
	@Path("{graphName}/")
	@Produces("application/dcGraph.v1+json")
	@ValidCollectionRole(validateOnlyReadAccess = true)
	@ValidDataSharing
	@ValidCollection(validateForNonConfigCollections = true)
	@ValidComputer
	@CustomerSegmented
	public DCGraph fetchGraphDetailsGetAPI(@PathParam("graphName") String graphName, @Context UriInfo uriInfo, @Context ContainerRequestContext requestContext)
			throws DCAPIException
	{
		// The check depends only on the graph name, not on the principal or the options, so it
		// runs before any parameters are read.
		if(DCGraphService.isNotValidUser(graphName))
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}
		
		MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
		String graphType=null;
		StringBuilder params = new StringBuilder();
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		
		// Only the first value of each query parameter is used. For example,
		// ?graphType=pie&range=7 with X-Customer 5 gives "graphType=pie;range=7;customerID=5",
		// with the pairs in the map's key order.
		for (String key : queryParams.keySet()) {
			String value = queryParams.getFirst(key);
			if (!params.toString().equals("")) {
				params.append(";");
			}
			// Keys match graphType in any case, for example GRAPHTYPE. If several keys match, the
			// one iterated last wins.
			graphType =key.equalsIgnoreCase("graphType") ? value : graphType;
			params.append(key).append("=").append(value);
		}
		
		// The separator before customerID is added only when other pairs exist. With no query
		// parameters the string is just "customerID=<value>", and a missing property appends
		// "customerID=null".
		if (!params.toString().equals("")) {
			params.append(";");
		}
		
		params.append("customerID").append("=").append(customerIDStr);

		HashMap<String, Object> graphDetails = DCGraphService.getGraphDetails(graphName);
		
		// Without a graphType option, the details keep whatever GRAPH_TYPE the service returned
		// for this graph name.
		if(graphType != null){
			graphDetails.put("GRAPH_TYPE", graphType);
		}

		return DCGraphService.getGraphBean(graphDetails, params.toString());
	}

	@POST
	@Path("{graphName}/")
	@Consumes("application/dcGraphsInfo.v1+json")
	@Produces("application/dcGraph.v1+json")
	@ValidCollectionRole(validateOnlyReadAccess = true)
	@ValidDataSharing
	@ValidCollection(validateForNonConfigCollections = true)
	@ValidComputer
	@CustomerSegmented
	public DCGraph fetchGraphDetailsPostAPI(@PathParam("graphName") String graphName, @Context ContainerRequestContext requestContext, Map<String, Object> data) throws Exception
	{
		if(DCGraphService.isNotValidUser(graphName))
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}
		
		String graphType = null;
		StringBuilder params = new StringBuilder();
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		
		for (String key : data.keySet()) {
			// Body values are turned into text with toString, so numbers, booleans and nested
			// objects appear in the parameter string as their string forms.
			String value = data.get(key).toString();
			if (!params.toString().equals("")) 
			{
				params.append(";");
			}
			// Same rule as the GET endpoint: the last key matching graphType in any case overrides
			// GRAPH_TYPE below.
			graphType =key.equalsIgnoreCase("graphType") ? value : graphType;
			params.append(key).append("=").append(value);
		}
		
		if (!params.toString().equals("")) 
		{
			params.append(";");
		}
		
		// The customer ID comes only from the request property, so a customerID key in the body
		// adds a second customerID pair earlier in the string rather than replacing this one.
		params.append("customerID").append("=").append(customerIDStr);

		HashMap<String, Object> graphDetails = DCGraphService.getGraphDetails(graphName);

		if(graphType != null)
		{
			graphDetails.put("GRAPH_TYPE", graphType);
		}
		
		return DCGraphService.getGraphBean(graphDetails, params.toString());
	}	
}
