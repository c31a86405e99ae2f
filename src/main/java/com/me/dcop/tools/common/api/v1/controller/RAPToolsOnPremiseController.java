/*
 * Accepts home page action reports at /tools/rap/trackHomePageActions and hands the body to
 * RAPToolsOnPremiseService for usage counting. It answers 204 No Content with no body.
 */
package com.me.dcop.tools.common.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dcop.tools.common.api.v1.service.RAPToolsOnPremiseService;

import java.util.HashMap;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/tools/rap")
public class RAPToolsOnPremiseController {

	RAPToolsOnPremiseService toolsOPService = new RAPToolsOnPremiseService();

	@POST
	@Path("/trackHomePageActions")
	public Response trackHomePageActions(HashMap<String, Object> paramsMap) throws DCAPIException {
		toolsOPService.trackHomePageActions(paramsMap);
		// Service failures arrive as DCAPIException; reaching this line means either a counter was
		// incremented or the action matched nothing and was ignored.
		return Response.status(Response.Status.NO_CONTENT).build();
	}
}
