/*
 * Serves read-only benchmark endpoints under scap/compliance/benchmark, which return benchmark
 * details for a profile and fix details for a single rule. Both endpoints authorize the resourceId
 * through SMPUtil only when one is supplied. They then hand the query parameters unchanged to
 * ComplianceDataService, or refuse the request with a 401.
 */
package com.me.dc.compliance.api.v1.controller;

import com.adventnet.sym.server.SyMLogger;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.vulnerability.core.utils.SMPUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("scap/compliance/benchmark")
public class ComplianceBenchMarksController {

    private static Logger complianceLogger = Logger.getLogger("ComplianceLogger");
    private static String sourceClass = ComplianceBenchMarksController.class.getName();
	PatchRequestUtils patchRequestUtils=new PatchRequestUtils();

    ComplianceDataService complianService = new ComplianceDataService();

    @GET
	@Produces("application/benchmarkDetails.v1+json")
	public HashMap<String, Object> getBenchmarkDetails(@QueryParam("profileId") Long profileId,
                           @QueryParam("profileType") Integer profileType, @QueryParam("resourceId") Long resourceId,
                           @QueryParam("collectionId") Long collectionId) throws DCAPIException {
        String sourceMethod = "getBenchmarkDetails";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Fetch benchmark details for resourceId :" + resourceId +" profileId: " + profileId);
		// This starts true so that a request without resourceId skips the resource authorization
		// and goes straight to the service.
		boolean isValidRes = true;
		if (resourceId != null){
			// For example, resourceId 1001 is forwarded only if isAuthorizedResource(1001) returns
			// true.
			isValidRes = SMPUtil.getInstance().isAuthorizedResource(resourceId);
		}
		if(isValidRes){
			return complianService.getTotalBenchMarkDetails(profileId,profileType,resourceId,collectionId);
		}
		com.adventnet.sym.server.SyMLogger.warning(complianceLogger, sourceClass, "getBenchmarkDetails", "ResourceID: " + resourceId + "Resource Not Authorized");
		// An unauthorized resource gets a 401 with UAC_UNAUTHORIZED after a warning is logged.
		throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "Resource Not Authorized");
	}

	@Path("/rules/{ruleId}")
	@GET
	@Produces("application/ruleDetails.v1+json")
	public HashMap<String, Object> getRuleFixDetails(@PathParam("ruleId")String ruleId,
					   @QueryParam("resourceId") Long resourceId, @QueryParam("collectionId") Long collectionId) throws Exception {
		String sourceMethod = "getRuleFixDetails";
		SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Fetch rule fix details for ruleId: " + ruleId + " resourceId: " + resourceId + " collectionId: " + collectionId);
		// This uses the same rule as getBenchmarkDetails: no resourceId means no authorization
		// check.
		boolean isValidRes = true;
		if (resourceId != null){
			isValidRes = SMPUtil.getInstance().isAuthorizedResource(resourceId);
		}
		if(isValidRes){
			return complianService.getRuleFixDetails(ruleId, resourceId, collectionId);
		}
		com.adventnet.sym.server.SyMLogger.warning(complianceLogger, sourceClass, "getRuleFixDetails", "ResourceID: " + resourceId + "Resource Not Authorized");
		// An unauthorized resource is refused with a 401, exactly as in getBenchmarkDetails.
		throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "Resource Not Authorized");
	}
}
