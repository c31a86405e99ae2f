/*
 * Exposes internal patch-management settings toggles and maintenance actions under
 * /patch/internal. Most endpoints take a JSON body as a string map, convert one or two values, and
 * delegate to PatchInternalService, which builds the InternalSettingsResponse. Role annotations
 * gate each endpoint; three endpoints also check a role in code, and that role depends on whether
 * the installation is MSP. The helpers and the injected request context are held per controller
 * instance, and methods that need the caller resolve the user from that context before delegating.
 */
package com.me.dcop.patch.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.v1.model.settings.InternalSettingsResponse;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.patch.api.v1.service.PatchInternalService;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/patch/internal")
public class PatchInternalController {

	/**
	 * Resolves the calling user, user name and customer ID from the injected request context.
	 */
	private PatchRequestUtils requestUtils = new PatchRequestUtils();
	private PatchInternalService service = new PatchInternalService();
	/**
	 * Obtained once per controller instance from the integration factory; only the vulnerability
	 * full-sync endpoint uses it.
	 */
	private IntegrationServiceInterface integrationDetailsService = IntegrationFactoryProvider.getIntegrationServiceImpl();

	/**
	 * Injected by JAX-RS per request; getUser and getCustomerIdFromReq read the caller's identity
	 * from it.
	 */
	@Context
	private ContainerRequestContext requestContext;

	/**
	 * Prebuilt exception thrown when the in-code role check of the BIOS endpoint fails; two other
	 * endpoints construct an equivalent exception inline instead.
	 */
	private DCAPIException notAuthorizedAPIException = new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");

	@POST
	@Path("/includeSuperseded")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	@Deprecated
	public InternalSettingsResponse includeSupersededPatches(Map<String, String> metaParams) throws DCAPIException {
		// The resolved user is passed on so the service can act on behalf of the caller.
		DCUser dcUser = requestUtils.getUser(requestContext);
		return service.includeSupersededPatches(dcUser, metaParams);
	}

	@POST
	@Path("/DSDirectDownload")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse updateDSDirectDownloadStatus(Map<String, String> metaParams) throws DCAPIException {
		requestUtils.getUser(requestContext);
		// Boolean.parseBoolean yields true only for "true" in any letter case; a missing "enable"
		// key or any other text disables the setting.
		boolean isEnabled = Boolean.parseBoolean(metaParams.get("enable"));

		return service.updateDSDirectDownloadStatus(isEnabled);
	}

	@POST
	@Path("/updateROSummary")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse updateROSummaryStatus(Map<String, String> metaParams){
		boolean isEnabled = Boolean.parseBoolean(metaParams.get("enable"));
		return service.updateROSummaryStatus(isEnabled);
	}

	@POST
	@Path("/deletePatchDB")
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse deletePatchDB(){
		HashMap<String, String> logData = new HashMap<String, String>();
		logData.put("key", "deletePatchDB");
		// Module DB versions are updated first, then every table of the EnterprisePatchManager
		// module is deleted through the sync API. Neither result is checked, so the success
		// response is returned whenever no exception escapes.
		DBSyncHandler.getInstance().updateDBVersionForModules();
		PatchAPIFactoryProvider.getPatchDBSyncApi().deleteAllTablesInModule("EnterprisePatchManager");
		logData.put("remarks", "Patch Database has been deleted");
		// The audit entry is the map's toString form, holding the action key and the remark.
		SecurityOneLineLogger.log("Patch Management", "Internal Settings", logData.toString(), Level.INFO);
		return new InternalSettingsResponse("success", "dc.patch.internal.patch_db_deleted");
	}

	@POST
	@Path("/updateDBWithLocalData")
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse updateDBWithLocalData() throws DCAPIException {
		return service.updateDBWithLocalData();
	}

	@POST
	@Path("/runPostTroubleshootSync")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse runPostTSSync(Map<String, String> metaParams) throws DCAPIException {

		// Exactly one input form is accepted: "value" equal to "isAll" (any case), or a non-empty
		// "collectionId" with no "value" key at all.
		String collection = metaParams.get("collectionId");
		String isAllCollections = metaParams.get("value");
		long collectionId = 0L;
		boolean isAll = false;
		// Worked cases: {"value":"isAll"} gives isAll=true and collectionId 0; {"value":"x"}
		// fails; {"collectionId":"42"} gives 42 with isAll=false; {"collectionId":"42","value":""}
		// fails because the empty value is not null.
		if (isAllCollections != null && !isAllCollections.isEmpty()) {
			if (isAllCollections.equalsIgnoreCase("isAll")) {
				isAll = true;
			} else {
				return new InternalSettingsResponse("Failed", "Provide input in proper format!!");
			}
		} else if (collection != null && !collection.isEmpty() && isAllCollections == null) {
			// A non-numeric collectionId throws NumberFormatException from Long.parseLong rather
			// than returning the Failed response.
			collectionId = Long.parseLong(collection);
		} else {
			return new InternalSettingsResponse("Failed", "Provide input in proper format!!");
		}

		return service.runPostTroubleshootDeploymentSync(collectionId, isAll);
	}

	@POST
	@Path("/deleteJunkFiles")
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	public InternalSettingsResponse deleteJunkFiles() {
		return service.deleteJunkFiles();
	}

	@POST
	@Path("/initiateMetaFilesReDownload")
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	public InternalSettingsResponse initiateMetaFilesReDownload(Map<String, String> metaParams) {
		// The request body is accepted but not read; the re-download is triggered unconditionally.
		return service.initiateMetaFilesReDownload();
	}

	@POST
	@Path("/initiateVulnIntegrationFullSync")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	public InternalSettingsResponse initiateVulnIntegrationFullSync(Map<String, String> metaParams) throws DCAPIException {
		DCUser dcUser = requestUtils.getUser(requestContext);
		// productId is required; if it is missing or non-numeric, Integer.parseInt throws before
		// the integration service is called.
		int productId = Integer.parseInt(metaParams.get("productId"));
		return integrationDetailsService.initiateVulnIntegrationFullSync(dcUser, productId);
	}

	@POST
	@Path("/testSyncUpdateDB")
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse testSyncUpdateDB(@Context ContainerRequestContext requestContext, @Context HttpServletRequest request) throws DCAPIException {
		// Uses the requestContext method parameter, which shadows the field, and a fresh helper
		// rather than the shared one.
		PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
		String userName = patchRequestUtils.getUserName(requestContext);
		return service.customizedUpdateDB(userName);
	}

	@GET
	@Path("/syncDataComparison")
	@Produces(MediaType.APPLICATION_JSON)
	public HashMap syncDataComparison() {
		// Unlike the other endpoints, this one is a GET and carries no role annotation; the
		// service's map is returned directly as JSON.
		return service.comparingSyncData();
	}

	@POST
	@Path("/NewGZipFlow")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse updateNewGZipFlowStatus(Map<String, String> metaParams) {
		boolean isEnabled = Boolean.parseBoolean(metaParams.get("enable"));
		return service.updateNewGZipFlowStatus(isEnabled);
	}

	@POST
	@Path("/BIOSPasswordProtectionSettings")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse updateBIOSPasswordProtectionSettings(Map<String, String> metaParams) throws DCAPIException {
		DCUser dcUser = requestUtils.getUser(requestContext);
		// On top of the annotation roles, MSP installations require Settings_Write and others
		// require PatchMgmt_Admin.
		if(!dcUser.isUserInRole(CustomerInfoUtil.getInstance().isMSP() ? "Settings_Write" : "PatchMgmt_Admin")) {
			throw notAuthorizedAPIException;
		}
		boolean isEnabled = Boolean.parseBoolean(metaParams.get("enable"));
		return service.updateBIOSPasswordProtectionSettings(isEnabled);
	}


	@POST
	@Path("/enablePatchFromStore")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse updatePatchRestriction(Map<String, String> metaParams) throws DCAPIException {
		// The whole body map is handed to the service, which interprets the keys itself.
		return service.updateAllowCopyPaste(metaParams);
	}

	@POST
	@Path("/DisableDSLogSwitch")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse disableDSLogSwitch(Map<String, String> metaParams) {
		// Reads the "disable" key, so "true" turns the log switch off; absent or other values pass
		// false.
		boolean isDisabled = Boolean.parseBoolean(metaParams.get("disable"));
		return service.disableDSLogSwitch(isDisabled);
	}

	@POST
	@Path("/enableDiffScanScheduler")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed("All_Managed_Computer"))
	@NotDemoMode
	public InternalSettingsResponse enableScheduleForDiffScanFail(Map<String, String> metaParams) throws DCAPIException {
		// The annotation demands only All_Managed_Computer; the admin-level role, Settings_Write
		// for MSP or PatchMgmt_Admin otherwise, is enforced here.
		DCUser dcUser = requestUtils.getUser(requestContext);
		if(!dcUser.isUserInRole(CustomerInfoUtil.getInstance().isMSP() ? "Settings_Write" : "PatchMgmt_Admin")) {
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}
		return service.enableScheduleForDiffScanFailure(metaParams);
	}

	@POST
	@Path("/troubleshootExportHistoryThreshold")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse updateGeneratedExportHistoryCount(Map<String, String> metaParams) throws Exception {
		DCUser dcUser = requestUtils.getUser(requestContext);
		// Both numbers are parsed before any check, so malformed input fails with a parse
		// exception instead of a Failed response.
		Long collectionID = Long.parseLong(metaParams.get("collectionId"));
		int newCount = Integer.parseInt(metaParams.get("historyCount"));
		// Confirms the collection belongs to the caller's customer before any troubleshooting data
		// is read.
		PatchUtils.getInstance().validateCollectionAssociatedWithCustomer(collectionID, requestUtils.getCustomerIdFromReq(requestContext));
		Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionID);
		// The action-link check uses the user who created the collection's configuration, which is
		// compared against the caller.
		Boolean isTaskAvailable = SYMClientUtil.showActionLinkForTechinician(collectionID, configCreatedUser, dcUser);
		// Troubleshooting applicability is queried only when the action-link check passed;
		// otherwise the false value is kept.
		isTaskAvailable = isTaskAvailable ? DeploymentTroubleshootingUtil.getInstance().isTroubleshootingApplicableForCollection(collectionID) : isTaskAvailable;
		if (isTaskAvailable) {
			// The count sums pre-deployment and post-deployment troubleshooting entries for this
			// collection and the caller's login ID, e.g. 3 + 0 = 3 allows the update.
			int troubleShootCount = (DeploymentTroubleshootingUtil.getInstance().getCountForPreDeployment(collectionID, dcUser.getLoginID()))
					+ (DeploymentTroubleshootingUtil.getInstance().getCountForPostDeployment(collectionID, dcUser.getLoginID()));

			if (troubleShootCount != 0) {
				return service.updateGeneratedReportSExportHistoryCount(collectionID, newCount);
			}
			// Zero entries yield a Failed response whose message ends with the collection ID
			// appended directly, with no separator.
			return new InternalSettingsResponse("Failed", I18N.getMsg("dc.pmp.deployment.ts.export.no_ts_data") + collectionID);
		} else {
			return new InternalSettingsResponse("Failed", I18N.getMsg("dc.pmp.deployment.ts.export.up_his_failed") + " for collection : " + collectionID);
		}
	}

	@POST
	@Path("/updateCollectionVersion")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse updateCollectionVersion(List<Long> clientsCollectionIDs) throws Exception {
		// The body is a JSON array of collection IDs, passed through unchanged.
		return service.updateCollectionVersion(clientsCollectionIDs);
	}

	@POST
	@Path("/RedhatSettings")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
	@NotDemoMode
	public InternalSettingsResponse enableRedhatSettings(Map<String, String> metaParams) {
		return service.enableRedhatSettings(metaParams);
	}

	@POST
	@Path("/scopeBasedApproval")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed({"Common_Write"}))
	@NotDemoMode
	public InternalSettingsResponse scopeBasedApproval(Map<String, String> scopeBasedApproval) {
		// Guarded only by Common_Write, a different role than the other endpoints; the body map
		// goes straight to the service.
		return service.scopeBasedApproval(scopeBasedApproval);
	}

	@POST
	@Path("/enableDBSyncTimeInterval")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@AllRolesMatched(@RolesAllowed("All_Managed_Computer"))
	@NotDemoMode
	public InternalSettingsResponse enableDBSyncTimeInterval(Map<String, String> metaParams) throws DCAPIException {
		DCUser dcUser = requestUtils.getUser(requestContext);
		// Same role rule as the diff-scan scheduler endpoint: Settings_Write for MSP,
		// PatchMgmt_Admin otherwise, beyond the annotation's All_Managed_Computer.
		if(!dcUser.isUserInRole(CustomerInfoUtil.getInstance().isMSP() ? "Settings_Write" : "PatchMgmt_Admin")) {
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}
		return service.enableDBSyncTimeInterval(metaParams);
	}
}
