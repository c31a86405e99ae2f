/*
 * Serves asset states for the integration named in the path, and passes the status name and paging
 * query parameters to SDPAssetStateService only when the application is HelpDesk or AssetExplorer.
 */
package com.me.ems.onpremise.common.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.common.api.v1.service.SDPAssetStateService;

import java.util.ArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("integrations")
public class SDPAssetStateController {
	
	SDPAssetStateService sdpAssetStateService = new SDPAssetStateService();
	
	@GET
	@Path("application/{application}/assetStates")
	@Produces({ "application/assetStatesDetails.v1+json" })
	public ArrayList sdpAssetStates(@Context ContainerRequestContext requestContext, 
			@QueryParam("assetStatusName") String assetStatusName, @QueryParam("startIndex") String startIndex, 
			@QueryParam("limit") String limit, @PathParam("application") String application) throws APIException {

		// The match ignores case, so "helpdesk" also passes; any other name gets null, which
		// JAX-RS sends as a response with no entity.
		if (!application.equalsIgnoreCase("HelpDesk") && !application.equalsIgnoreCase("AssetExplorer")) {
			return null;
		}
				
		return sdpAssetStateService.getSDPAssetStates(assetStatusName, startIndex, limit);
	}

}
