/*
 * Serves endpoints under scap/compliance/ to start a compliance scan for a custom group, sync the
 * CIS database, and ask whether an action is restricted. Each endpoint takes the DCUser principal
 * from the request context and hands its work to its own ComplianceDataService. The scan endpoint
 * scope-checks the group first, and the sync endpoint first refuses when CustomerInfoUtil.isSAS()
 * is true.
 */
package com.me.dc.compliance.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("scap/compliance/")
public class ComplianceDataController {

    private static Logger complianceLogger = Logger.getLogger("ComplianceLogger");
    private static String sourceClass = ComplianceDataController.class.getName();
	PatchRequestUtils patchRequestUtils=new PatchRequestUtils();

    /**
     * Each endpoint hands its work to this per-controller service instance.
     */
    ComplianceDataService complianceDataService = new ComplianceDataService();

    @POST
    @CustomerSegmented
	@Path("initiateComplianceScan")
	@Produces("application/initiateComplianceScan.v1+json")
	public HashMap initiateComplianceScan(@QueryParam("customGrpId") Long customGrpId,
                                          @Context ContainerRequestContext requestContext) throws Exception {
		String sourceMethod = "initiateComplianceScan";
		SyMLogger.info(complianceLogger, sourceClass, sourceMethod,
				"Initiating compliance scan for CustomGroupId: " + customGrpId);
		DCUser dcUser= (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		// The customer ID comes from PatchRequestUtils rather than from parsing X-Customer here.
		Long customerId= patchRequestUtils.getCustomerIdFromReq(requestContext);
		Long loginId = dcUser.getLoginID();
		// The custom group is scope-checked against the user's login ID before the scan is
		// started.
		VulUtil.getInstance().isCGInScope(customGrpId, loginId);
		return complianceDataService.initiateComplianceScan(customGrpId,customerId,dcUser);
	}

	@GET
	@Path("sync")
	@Produces("application/syncCISDB.v1+json")
	public HashMap syncCISDB(@Context ContainerRequestContext requestContext) throws DCAPIException {
		String sourceMethod = "syncCISDB";
		SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Initiating compliance sync");
		// When isSAS() is true, the sync is refused with a 403 before the principal is read or the
		// service is called.
		if(CustomerInfoUtil.getInstance().isSAS()) {
			throw new DCAPIException(Response.Status.FORBIDDEN, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized");
		}
		DCUser dcUser=(DCUser)requestContext.getSecurityContext().getUserPrincipal();
		// updateCISDB gets only the user's name, not the DCUser object.
		String userName = dcUser.getName();
		HashMap status = complianceDataService.updateCISDB(userName);
		return status;
	}

    @GET
    @Path("isActionRestricted")
    @Produces("application/isActionRestricted.v1+json")
    public Boolean isActionRestricted(@QueryParam("id") Long id, @QueryParam("type") String type, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "isActionRestricted";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod,
                "Checking whether action is restricted for groupResourceId : " + id);
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // id and type are passed through unchanged. ComplianceAssociationController makes the same
        // check with type "customGrp" before associating or dissociating.
        return complianceDataService.isActionRestricted(id, type, dcUser);
    }
}
