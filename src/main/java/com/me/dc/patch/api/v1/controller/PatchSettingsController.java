/*
 * JAX-RS resource under patch/settings that exposes patch approval settings and download settings
 * over REST. Most endpoints take the customer id, login id, user or user name from the request
 * context through PatchRequestUtils and pass them to PatchSettingsService. The controller then
 * returns the service's map unchanged as JSON, using versioned media types. The migration endpoint
 * checks the admin role itself, builds CustomerPatchStatus rows and persists them in one add call.
 * The two download-status endpoints read PatchUtil settings directly and wrap a single boolean
 * under the key "status".
 */
package com.me.dc.patch.api.v1.controller;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.patch.api.v1.service.PatchSettingsService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("patch/settings")
public class PatchSettingsController {

	/**
	 * Obtained once from the factory provider when the controller is created, and then used by
	 * every request this instance handles.
	 */
	PatchSettingsService patchSettingsService = PatchAPIFactoryProvider.getPatchSettingsService();
	PatchRequestUtils patchRequestUtils  =  new PatchRequestUtils();
	/**
	 * A single prebuilt exception that is thrown for every rejected migration call; it carries the
	 * UNAUTHORIZED status and an empty message-argument array.
	 */
	private DCAPIException notAuthorizedAPIException = new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
			"dc.rest.authentication.unauthorized", new String[0]);
	
	@GET
	@CustomerSegmented
	@Path("techSummaryGeneration")
	@Produces("application/techSummaryGeneration.v1+json")
	public HashMap techSummaryGeneration(@Context ContainerRequestContext requestContext) {
		
		Long loginId = patchRequestUtils.getLoginIdFromReq(requestContext);//getLoginId
		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		// Returns whatever map the service builds for this customer and login; the controller adds
		// nothing to it.
		return patchSettingsService.getTechSummaryGeneration(customerId,loginId);
	}
	
	@GET
	@CustomerSegmented(requireCustomerID = true)
	@Path("approvedPatches")
	@Produces("application/approvedPatches.v1+json")
	public Map getApprovedPatches(@QueryParam("pageNo") Integer pageNo , @QueryParam("limit") Integer limit , @Context ContainerRequestContext requestContext) throws DCAPIException ,
			SQLException, QueryConstructionException {
		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		// When the pageNo or limit query parameters are absent, they arrive as null Integers and
		// are passed on as null, so paging defaults are up to the service.
		return patchSettingsService.getAllApprovedPatches(customerId , pageNo , limit);
	}
	
	@PUT
	@Path("approvePatches")
	@Produces("application/approvePatches.v1+json")
	@Consumes("application/approvePatches.v1+json")
	public HashMap approvePatches(HashMap patchesMap , @Context ContainerRequestContext requestContext) throws DCAPIException {

		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		// Approving and un-approving share one service method, and the boolean selects the
		// direction; true here means approve.
		return patchSettingsService.approvePatches(patchesMap , dcUser, true, customerId);
	}
	
	@PUT
	@Path("unApprovePatches")
	@Produces("application/unApprovePatches.v1+json")
	@Consumes("application/unApprovePatches.v1+json")
	public HashMap unApprovePatches(HashMap patchesMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		// Passing false sends the same patch map through the un-approval path.
		return patchSettingsService.approvePatches(patchesMap, dcUser, false, customerId);
	}
	
	@GET
	@CustomerSegmented
	@Path("approvalSettings")
	@Produces("application/approvalSettings.v1+json")
	public HashMap getApprovalSettings(@Context ContainerRequestContext requestContext)
	{
		Long customerID = patchRequestUtils.getCustomerIdFromReq(requestContext);
		
		return patchSettingsService.getApprovalSettings(customerID);
	}
	
	@POST
	@CustomerSegmented
	@Path("approvalSettings")
	@Consumes("application/approvalSettings.v1+json")
	@Produces("application/approvalSettings.v1+json")
	@AllRolesMatched({@RolesAllowed({"All_Managed_Computer","PatchMgmt_Admin"})})
	@NotDemoMode()
	public HashMap updateApprovalSettings(HashMap approvalMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		
		// Unlike the approve endpoints, the update receives only the user name string, not the
		// DCUser.
		Long customerID = patchRequestUtils.getCustomerIdFromReq(requestContext);
		String user = patchRequestUtils.getUserName(requestContext);
		return patchSettingsService.updateApprovalSettings(customerID, user, approvalMap);
	}
	
	@POST
	@Path("migrateApprovedPatches")
	@Produces("application/migrateApprovedPatches.v1+json")
	@Consumes("application/migrateApprovedPatches.v1+json") 
	@CustomerSegmented(requireCustomerID = true)
	public HashMap approveMigrationPatches(HashMap<Long,List<Long>> patchIdMap, @Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) throws DCAPIException, DataAccessException
	{
		// The role check runs before any read or write, so a caller without PatchMgmt_Admin
		// changes nothing.
		if (!securityContext.isUserInRole("PatchMgmt_Admin")) {
			throw notAuthorizedAPIException;
		}
		// The customer id is read as a raw string from the X-Customer property and converted to a
		// long in two separate places below.
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		long userId = dcUser.getUserID();
		// Rows are written only when the customer's PATCH_APPROVAL general setting is enabled;
		// otherwise nothing is stored, but the call still reports success.
		boolean  isManualApprovedEnabled =  PatchUtil.getInstance().isgeneralPatchSettingsEnabled( Long.parseLong(customerIDStr),"PATCH_APPROVAL");
		if (isManualApprovedEnabled) {

			// Each key is the updated time given to every patch id in its list, so {100: [5, 6]}
			// produces two rows, for patches 5 and 6, both with UPDATED_TIME 100.
			for (Map.Entry<Long, List<Long>> entry : patchIdMap.entrySet()) {
				Long updatedTimeKey = entry.getKey();
				List<Long> patchIds = entry.getValue();
				for (Long patchId : patchIds) {
					Row customerPatchStatusRow = new Row("CustomerPatchStatus");
					customerPatchStatusRow.set("CUSTOMER_ID", Long.valueOf(customerIDStr));
					customerPatchStatusRow.set("PATCH_ID", patchId);
					customerPatchStatusRow.set("STATUS", "Approved");
					customerPatchStatusRow.set("STATUS_ID", Integer.valueOf(211));
					customerPatchStatusRow.set("UPDATED_TIME", updatedTimeKey);
					customerPatchStatusRow.set("USER_ID", userId);
					dataObject.addRow(customerPatchStatusRow);
				}
			}

			// All collected rows are persisted in a single add call on one data object; an empty
			// map adds a data object with no rows.
			SyMUtil.getPersistence().add(dataObject);
		}
		// The response is always true, whether or not any rows were written.
		HashMap<String, Boolean> status = new HashMap<String, Boolean>();
		status.put("status",true);
		return status;
		
	}
	

	@GET
	@Path("directDownloadEnableStatus")
	@Produces("application/directDownloadEnableStatus.v1+json")
	public HashMap<String, Boolean> isDSDirectDownloadEnabled() {
		HashMap<String, Boolean> status = new HashMap();
		// The value comes straight from PatchUtil with no per-customer lookup.
		status.put("status", PatchUtil.getInstance().isDSDirectDownloadEnabled());
		return status;
	}
	
	@GET
	@Path("agentDirectDownloadEnableStatus")
	@Produces("application/agentDirectDownloadEnableStatus.v1+json")
	public HashMap<String, Boolean> isAgentDirectDownloadEnabled() {
		HashMap<String, Boolean> status = new HashMap();
		String dcPatchDirectDownload = PatchUtil.getInstance().getPatchDBParameter("Patch_Direct_Download_DC");
		Boolean isDirectDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();
		// When the Patch_Direct_Download_DC parameter is present, it overrides the DS setting:
		// "TRUE" gives true, while "yes" or any other value gives false. When it is absent, the DS
		// setting is returned.
		if (dcPatchDirectDownload != null) {
			isDirectDownloadEnabled = dcPatchDirectDownload.equalsIgnoreCase("true") ? true: false;
		}
		status.put("status", isDirectDownloadEnabled);
		return status;
	}

}
