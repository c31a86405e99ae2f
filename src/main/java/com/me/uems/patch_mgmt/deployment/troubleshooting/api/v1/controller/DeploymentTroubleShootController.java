/*
 * Serves REST endpoints under patch/deployTroubleShoot that report whether deployment
 * troubleshooting is available for a collection, return its error groups and graph data, start the
 * pre-deployment recalculation and report its sync status, and start, track and list
 * troubleshooting summary exports. Each endpoint takes either a task ID or a collection ID. With a
 * task ID, the collection is looked up from the task and access is checked by
 * isUserHaveAccessForApdTask; otherwise the collection-creator technician check is used. Access is
 * then gated by isTroubleshootingApplicableForCollection before troubleshooting data is returned
 * or a scheduler task is started in the patchPool pool.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.adventnet.sym.webclient.configurations.views.ViewConfigTableRetrieverAction;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.vulnerability.core.utils.MEVulnClickTrackUtil;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.deployment.apd.api.v1.controller.AutoPatchSettingsController;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model.DeploymentTSReportStatus;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model.DownloadDeploymentTSReportBean;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.viewconfig.DeploymentTSViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Holds no per-request state: the helper fields are set once per instance, and every endpoint
 * resolves user, customer and collection afresh from the request context.
 */
@Path("patch/deployTroubleShoot")
public class DeploymentTroubleShootController {

	/**
	 * Kept alongside logger, but every log call in this class goes through logger, not this one.
	 */
	private static java.util.logging.Logger apilogger = java.util.logging.Logger.getLogger("ApiLogger");
	private static String sourceClass = DeploymentTroubleShootController.class.getName();
	/**
	 * Supplies the calling user and the customer ID read from the request context, used by every
	 * endpoint.
	 */
	private PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
	private AutoPatchSettingsController autoPatchSettingsController = new AutoPatchSettingsController();
	/**
	 * Receives the warnings written when a request fails or access is refused; each message
	 * carries the collection and task IDs.
	 */
	private static Logger logger = Logger.getLogger("PatchManagementLogger");

	/**
	 * Without PatchMgmt_Write the answer is a plain false with no validation or lookups. Otherwise
	 * availability is decided by the task or collection access check and then troubleshooting
	 * applicability. When the view is available, a pre-deployment recalculation may be scheduled,
	 * and the response carries a count. For example, 3 pre-deployment entries and 2
	 * post-deployment entries give count 5.
	 */
	@GET
	@CustomerSegmented
	@Path("/isTSViewAvailable")
	@Consumes("application/isTSViewAvailable.v1+json")
	@Produces("application/isTSViewAvailable.v1+json")
	public HashMap isDeploymentTS(@QueryParam("taskId") Long taskID, @QueryParam("collectionId") Long collectionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
		try {
			// Resolved before the try block's checks, so a failure here is also turned into the
			// generic 500 below.
			DCUser dcUser = patchRequestUtils.getUser(requestContext);
			HashMap data = new HashMap();
			if(dcUser.isUserInRole("PatchMgmt_Write")){
				Boolean isTaskAvailable;
				if(taskID != null){
					// Ensures the task belongs to the request's customer; a mismatch throws, and
					// the catch block turns it into the generic 500.
					PatchUtils.getInstance().validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID)), patchRequestUtils.getCustomerIdFromReq(requestContext).toString());
					// Any collectionId sent with a taskId is replaced by the task's own
					// collection, so later checks and counts use the task's collection.
					collectionID = new PatchConfigUtil().getCollectionIdFromTask(taskID);
					// Called on a new controller instance, whose field initializers also run for
					// this one call.
					isTaskAvailable = (new DeploymentTroubleShootController()).isUserHaveAccessForApdTask(dcUser, taskID,collectionID);
				} else {
					PatchUtils.getInstance().validateCollectionAssociatedWithCustomer(collectionID,patchRequestUtils.getCustomerIdFromReq(requestContext));
					Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionID);
					// Without a task, access is decided from the user who created the collection's
					// configuration and the current user.
					isTaskAvailable = SYMClientUtil.showActionLinkForTechinician(collectionID, configCreatedUser, dcUser);
				}
				// Applicability is consulted only when access was granted, so a refused user never
				// reaches that lookup.
				isTaskAvailable = isTaskAvailable ? DeploymentTroubleshootingUtil.getInstance().isTroubleshootingApplicableForCollection(collectionID) : isTaskAvailable;
				if (isTaskAvailable) {
					Boolean isCollectionReCalculate = DeploymentTroubleshootingUtil.getInstance().isCollectionReCalculate(collectionID);
					// Called only for its side effect; nothing it returns is used here.
					DeploymentTroubleshootingUtil.getInstance().tsInstalledTime();
					// With a task, recalculate only when flagged; without a task, also recalculate when no flag is stored yet.
					if ((taskID != null && isCollectionReCalculate != null && isCollectionReCalculate) || (taskID == null && (isCollectionReCalculate == null || isCollectionReCalculate))) {
						// Sends the same payload as calculatePreDeployment: collection and
						// customer IDs as properties, and the current time in milliseconds as
						// schedulerTime.
						Properties properties = new Properties();
						properties.put("collectionID", collectionID);
						properties.put("customerID", patchRequestUtils.getCustomerIdFromReq(requestContext));
						HashMap taskMapInfo = new HashMap<>();
						taskMapInfo.put("schedulerTime", System.currentTimeMillis());
						ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.deployment.troubleshooting.task.PreDeploymentTSCalculationTask", taskMapInfo, properties, "patchPool");
					}
				}
				if (isTaskAvailable) {
					// Counts are scoped to the caller's login ID, so two users can see different
					// counts for the same collection.
					int count = DeploymentTroubleshootingUtil.getInstance().getCountForPreDeployment(collectionID, dcUser.getLoginID()) + DeploymentTroubleshootingUtil.getInstance().getCountForPostDeployment(collectionID, dcUser.getLoginID());
					data.put("isTSViewAvailable", isTaskAvailable);
					data.put("count", count);
				} else {
					data.put("isTSViewAvailable", isTaskAvailable);
				}
			} else {
				// Users without the write role get only the flag, never a count.
				data.put("isTSViewAvailable", false);
			}
			return data;
		} catch (Exception e) {
			// Every failure, including validation exceptions, becomes the same generic 500, so
			// callers cannot tell an ownership failure from a lookup error.
			String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Exception in ";
			logger.log(Level.WARNING, errorMSG, e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "Internal Server Error", new String[0]);
		}
	}

	/**
	 * Returns the error groups for the collection's troubleshooting view, keyed by group. Unlike
	 * isDeploymentTS, it does not check the PatchMgmt_Write role itself; refusal comes from the
	 * task or collection access check and applicability, surfaced as dc.patch.ts_not_available.
	 */
	@GET
	@CustomerSegmented
	@Path("/troubleShootData")
    @Consumes("application/troubleShootData.v1+json")
	@Produces({"application/troubleShootData.v1+json","text/plain"})
	public HashMap<String, List> getAPIDataForTSView(@QueryParam("taskId") Long taskID, @QueryParam("collectionId") Long collectionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
		try {
			DCUser dcUser = patchRequestUtils.getUser(requestContext);
			Boolean isTaskAvailable;
			if(taskID != null){
				PatchUtils.getInstance().validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID)), patchRequestUtils.getCustomerIdFromReq(requestContext).toString());
				collectionID = new PatchConfigUtil().getCollectionIdFromTask(taskID);
				isTaskAvailable = (new DeploymentTroubleShootController()).isUserHaveAccessForApdTask(dcUser, taskID,collectionID);
				// Each call bumps two click counters: one for the APD or manual path here, and the
				// shared PATCH_TROUBLESHOOT_DATA counter below.
				MEVulnClickTrackUtil.getInstance().updateVulnMEClickCount("TROUBLESHOOT_DATA_INVOKE_COUNT","PATCH_TROUBLESHOOT_FOR_APD");
			} else {
				PatchUtils.getInstance().validateCollectionAssociatedWithCustomer(collectionID,patchRequestUtils.getCustomerIdFromReq(requestContext));
				Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionID);
				isTaskAvailable = SYMClientUtil.showActionLinkForTechinician(collectionID, configCreatedUser, dcUser);
				MEVulnClickTrackUtil.getInstance().updateVulnMEClickCount("TROUBLESHOOT_DATA_INVOKE_COUNT","PATCH_TROUBLESHOOT_FOR_MANUAL_DEPLOYMENT");
			}
			isTaskAvailable = isTaskAvailable ? DeploymentTroubleshootingUtil.getInstance().isTroubleshootingApplicableForCollection(collectionID) : isTaskAvailable;
			
			// Counted before the availability check, so refused requests are counted too.
			MEVulnClickTrackUtil.getInstance().updateVulnMEClickCount("TROUBLESHOOT_DATA_INVOKE_COUNT","PATCH_TROUBLESHOOT_DATA");
			if(!isTaskAvailable){
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "dc.patch.ts_not_available", new String[0]);
			}
			// The third argument tells the view builder whether the request came through a task
			// (true) or directly through a collection (false).
			return DeploymentTSViewConfiguration.getInstance().getJsonForIndividualErrorGroup(collectionID, dcUser.getLoginID(), (taskID != null));
		} catch (DCAPIException e) {
			String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Unauthorized user Exception in ";
			logger.log(Level.WARNING, errorMSG, e);
			throw e;
		} catch (Exception e) {
			String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Exception in ";
			logger.log(Level.WARNING, errorMSG, e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "Internal Server Error", new String[0]);
		}
	}

	/**
	 * Uses the same access and applicability gate as getAPIDataForTSView, then returns graph data
	 * for the collection as seen by the caller's login.
	 */
	@GET
	@CustomerSegmented
	@Path("/graphData")
	@Consumes("application/graphData.v1+json")
	@Produces("application/graphData.v1+json")
	public HashMap getGraphData(@QueryParam("taskId") Long taskID, @QueryParam("collectionId") Long collectionID, @Context ContainerRequestContext requestContext) throws DCAPIException, DataAccessException {
		try {
			DCUser dcUser = patchRequestUtils.getUser(requestContext);
			Boolean isTaskAvailable;
			if(taskID != null){
				PatchUtils.getInstance().validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID)), patchRequestUtils.getCustomerIdFromReq(requestContext).toString());
				collectionID = new PatchConfigUtil().getCollectionIdFromTask(taskID);
				isTaskAvailable = (new DeploymentTroubleShootController()).isUserHaveAccessForApdTask(dcUser, taskID,collectionID);
			} else {
				PatchUtils.getInstance().validateCollectionAssociatedWithCustomer(collectionID,patchRequestUtils.getCustomerIdFromReq(requestContext));
				Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionID);
				isTaskAvailable = SYMClientUtil.showActionLinkForTechinician(collectionID, configCreatedUser, dcUser);
			}
			isTaskAvailable = isTaskAvailable ? DeploymentTroubleshootingUtil.getInstance().isTroubleshootingApplicableForCollection(collectionID) : isTaskAvailable;
			if(!isTaskAvailable){
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "dc.patch.ts_not_available", new String[0]);
			}
			// The user is read from the request context a second time here rather than reusing
			// dcUser.
			return DeploymentTroubleshootingUtil.getInstance().getGraphData(collectionID,patchRequestUtils.getUser(requestContext).getLoginID());
		} catch (DCAPIException e) {
			String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Unauthorized user Exception in ";
			logger.log(Level.WARNING, errorMSG, e);
			throw e;
		} catch (Exception e) {
			String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Exception in ";
			logger.log(Level.WARNING, errorMSG, e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "Internal Server Error", new String[0]);
		}

	}

	/**
	 * Schedules PreDeploymentTSCalculationTask for the collection and answers status inProgress
	 * straight away; getSyncStatus reports progress afterwards.
	 */
	@POST
	@CustomerSegmented
	@Path("/syncPreDeploymentData")
    @Consumes("application/calculatePreDeployment.v1+json")
    @Produces("application/calculatePreDeployment.v1+json")
	public HashMap calculatePreDeployment(@QueryParam("taskId") Long taskID, @QueryParam("collectionId") Long collectionID, @Context ContainerRequestContext requestContext) throws DCAPIException, DataAccessException {
		try {
			DCUser dcUser = patchRequestUtils.getUser(requestContext);
			Boolean isTaskAvailable;
			if(taskID != null){
				PatchUtils.getInstance().validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID)), patchRequestUtils.getCustomerIdFromReq(requestContext).toString());
				collectionID = new PatchConfigUtil().getCollectionIdFromTask(taskID);
				isTaskAvailable = (new DeploymentTroubleShootController()).isUserHaveAccessForApdTask(dcUser, taskID,collectionID);
			} else {
				PatchUtils.getInstance().validateCollectionAssociatedWithCustomer(collectionID,patchRequestUtils.getCustomerIdFromReq(requestContext));
				Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionID);
				isTaskAvailable = SYMClientUtil.showActionLinkForTechinician(collectionID, configCreatedUser, dcUser);
			}
			isTaskAvailable = isTaskAvailable ? DeploymentTroubleshootingUtil.getInstance().isTroubleshootingApplicableForCollection(collectionID) : isTaskAvailable;
			// The DCAPIException thrown below is also caught by the catch (Exception) block of
			// this method, so the caller receives the generic Internal Server Error, while the log
			// keeps the user ID and name.
			if(!isTaskAvailable){
				String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Unauthorized user ID : "+dcUser.getUserID()+"  User name : "+dcUser.getName();
				logger.log(Level.WARNING, errorMSG);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "dc.patch.ts_not_available", new String[0]);
			}
			// The task receives collectionID and customerID as properties, and schedulerTime as
			// the current time in milliseconds.
			Properties properties = new Properties();
			properties.put("collectionID",collectionID);
			properties.put("customerID", patchRequestUtils.getCustomerIdFromReq(requestContext));
			HashMap taskMapInfo = new HashMap<>();
			taskMapInfo.put("schedulerTime", System.currentTimeMillis());
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.deployment.troubleshooting.task.PreDeploymentTSCalculationTask", taskMapInfo, properties, "patchPool");
			LinkedHashMap responseData = new LinkedHashMap();
			// The status is fixed at inProgress; nothing returned by the scheduler is checked
			// before answering.
			responseData.put("status", "inProgress");
			return responseData;
		} catch (Exception e) {
			String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Exception in ";
			logger.log(Level.WARNING, errorMSG, e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "Internal Server Error", new String[0]);
		}
	}

	/**
	 * Reports, under status, the value of isSyncInProgress for the resolved collection, behind the
	 * same access gate as the other endpoints.
	 */
	@GET
	@Path("/deploymentTSSyncStatus")
	@CustomerSegmented
	@Produces("application/deploymentTSSyncStatus.v1+json")
	public HashMap getSyncStatus(@QueryParam("taskId") Long taskID, @QueryParam("collectionId") Long collectionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
		try {
			DCUser dcUser = patchRequestUtils.getUser(requestContext);
			Boolean isTaskAvailable;
			if(taskID != null){
				PatchUtils.getInstance().validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID)), patchRequestUtils.getCustomerIdFromReq(requestContext).toString());
				collectionID = new PatchConfigUtil().getCollectionIdFromTask(taskID);
				isTaskAvailable = (new DeploymentTroubleShootController()).isUserHaveAccessForApdTask(dcUser, taskID,collectionID);
			} else {
				PatchUtils.getInstance().validateCollectionAssociatedWithCustomer(collectionID,patchRequestUtils.getCustomerIdFromReq(requestContext));
				Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionID);
				isTaskAvailable = SYMClientUtil.showActionLinkForTechinician(collectionID, configCreatedUser, dcUser);
			}
			isTaskAvailable = isTaskAvailable ? DeploymentTroubleshootingUtil.getInstance().isTroubleshootingApplicableForCollection(collectionID) : isTaskAvailable;
			if(!isTaskAvailable){
				String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Unauthorized user ID : "+dcUser.getUserID()+"  User name : "+dcUser.getName();
				logger.log(Level.WARNING, errorMSG);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "dc.patch.ts_not_available", new String[0]);
			}
			HashMap hashMap = new HashMap();
			hashMap.put("status", DeploymentTroubleshootingUtil.getInstance().isSyncInProgress(collectionID));
			return hashMap;
		} catch (Exception e) {
			String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Exception in ";
			logger.log(Level.WARNING, errorMSG, e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "Internal Server Error", new String[0]);
		}
	}

	/**
	 * Grants access only to users in the PatchMgmt_Write role; everyone else gets false. A user
	 * who also holds All_Managed_Computer is always granted. Otherwise access is denied when any
	 * of three things holds: the task's creator is in adminUserList, the creator is in
	 * excludeROCGUserID, or the collection is in excludecollID. Example: without
	 * All_Managed_Computer, a task created by user 5 with 5 in adminUserList gives false.
	 */
	public boolean isUserHaveAccessForApdTask(DCUser dcUser, long taskID,long collectionId) {
		HashMap request = new HashMap();
		boolean hasWriteAccess = false;
		long loginID = dcUser.getLoginID();
		long userID = dcUser.getUserID();

		if (dcUser.isUserInRole("PatchMgmt_Write")) {
			ViewConfigTableRetrieverAction viewconf = new ViewConfigTableRetrieverAction();
			// Fills the request map with the scope lists read below.
			viewconf.setscopeDetails(loginID,userID, request);

			// The three lists must be present in the map whenever the user lacks
			// All_Managed_Computer. In that case contains is called on each of them.
			ArrayList adminUserList = (ArrayList)request.get("adminUserList");
			ArrayList excludeROCGUserID = (ArrayList)request.get("excludeROCGUserID");
			ArrayList excludecollID = (ArrayList)request.get("excludecollID");

			// Compares the task's creator, not the caller, against the scope lists.
			Long userId = new PatchConfigUtil().getUserIdForTask(taskID);
			Boolean isAdminHaveAllComputerAccess = DCCoreUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");

			// The collection ID is auto-boxed to Long for contains, so it matches only Long
			// entries in excludecollID.
			if (isAdminHaveAllComputerAccess || !(adminUserList.contains(userId) || excludeROCGUserID.contains(userId) || excludecollID.contains(collectionId))){
				hasWriteAccess = true;
			}else {
				hasWriteAccess = false;
			}
		}
		return hasWriteAccess;
	}

	/**
	 * Validates the request body and the caller's access, then refuses the export when there is no
	 * troubleshooting data. Otherwise it schedules DeploymentTSSummaryExportTask for each report
	 * ID and returns a message plus the generation data for tracking. A summary export already
	 * running for the same properties is not started twice.
	 */
	@POST
	@Path("/generateTroubleShootSummary")
	@CustomerSegmented
	@Produces("application/generateTroubleShootSummary.v1+json")
	public HashMap generateTroubleShootSummaryExport(DownloadDeploymentTSReportBean downloadReportBean, @Context HttpServletRequest request, @Context HttpServletResponse response, @Context ContainerRequestContext requestContext) throws Exception {
		HashMap responseData = new HashMap();
		// Resolved outside the try block, so a failure here is not turned into
		// dc.rest.api_internal_error.
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		try {
			// A missing body, a body with neither taskID nor collectionID, and an unsupported
			// format all end in the same dc.rest.api_internal_error through the catch block below.
			if(downloadReportBean == null){
			    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error", new String[0]);
            }
			if(downloadReportBean.getTaskID() == null && downloadReportBean.getCollectionID() == null){
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error", new String[0]);
            }
			// Only report formats 1 and 3 are accepted; for example, format 2 is rejected here
			// before any lookup.
			if(downloadReportBean.getReportFormat() != 1 && downloadReportBean.getReportFormat() != 3){
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error", new String[0]);
            }
			// Taken from the authentication API, not from dcUser, and passed to the export task as
			// userID.
			Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			Long taskID = null;
			Long collectionID = null;
			if (downloadReportBean.getTaskID() != null) {
			    taskID = downloadReportBean.getTaskID();
            }
			if (downloadReportBean.getCollectionID() != null) {
				collectionID = downloadReportBean.getCollectionID();
			}
			Boolean isTaskAvailable;
			// As in the other endpoints, a taskID takes priority over a body collectionID, and the
			// collection is reloaded from the task.
			if(taskID != null){
				PatchUtils.getInstance().validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID)), patchRequestUtils.getCustomerIdFromReq(requestContext).toString());
				collectionID = new PatchConfigUtil().getCollectionIdFromTask(taskID);
				isTaskAvailable = (new DeploymentTroubleShootController()).isUserHaveAccessForApdTask(dcUser, taskID,collectionID);
			} else {
				PatchUtils.getInstance().validateCollectionAssociatedWithCustomer(collectionID,patchRequestUtils.getCustomerIdFromReq(requestContext));
				Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionID);
				isTaskAvailable = SYMClientUtil.showActionLinkForTechinician(collectionID, configCreatedUser, dcUser);
			}

			MEVulnClickTrackUtil.getInstance().updateVulnMEClickCount("TROUBLESHOOT_DATA_INVOKE_COUNT", "PATCH_TROUBLESHOOT_EXPORT");

			isTaskAvailable = isTaskAvailable ? DeploymentTroubleshootingUtil.getInstance().isTroubleshootingApplicableForCollection(collectionID) : isTaskAvailable;
			if(!isTaskAvailable){
				String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Unauthorized user ID : "+dcUser.getUserID()+"  User name : "+dcUser.getName();
				logger.log(Level.WARNING, errorMSG);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.patch.ts_not_available", new String[0]);
			}
			// Counts for the caller's login. A total of zero returns early with isExportDisrupted
			// set to true, so no export is scheduled and no report ID is checked.
			int troubleShootCount = DeploymentTroubleshootingUtil.getInstance().getCountForPreDeployment(collectionID, dcUser.getLoginID()) + DeploymentTroubleshootingUtil.getInstance().getCountForPostDeployment(collectionID, dcUser.getLoginID());
			if(troubleShootCount == 0){
				responseData.put("message", I18N.getMsg("dc.pmp.deployment.ts.export.no_ts_data"));
				responseData.put("isExportDisrupted", "true");
				return responseData;
			}
			
			// A null report ID list makes the loop throw, which the catch block turns into the
			// generic internal error.
			List<Long> reportIds = downloadReportBean.getReportIds();
			for (Iterator<Long> reportIterator = reportIds.iterator(); reportIterator.hasNext();) {
					Long reportID = reportIterator.next();
	                // Only this single report ID is accepted. Any other ID stops the loop with an
	                // error, although exports for IDs earlier in the list may already have been
	                // scheduled.
	                if (reportID != 911000L) {
	                	throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.patch.report_id_is_not_applicable", new String[0]);
	                }
	                // The customer comes from the X-Customer request property. Null or all (any
	                // case) gives a null customer ID; any other text must parse as a long, or the
	                // request fails.
	                String customerIDStr =  (String)requestContext.getProperty("X-Customer");
	                DeploymentTSReportStatus deploymentTSReportStatus = new DeploymentTSReportStatus();
	                Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
	                Properties properties = new Properties();
     				properties.put("reportID", reportID);
     				properties.put("customerID", customerID);
	     			properties.put("userID", userID);
	     			properties.put("collectionID", collectionID);
	     			properties.put("reportFormat", downloadReportBean.getReportFormat());
	     			// A new status object goes with each report. The same object is used to mark
	     			// the generation failed when no generation ID can be created.
	     			properties.put("deploymentTSReportStatus", deploymentTSReportStatus);
	     			HashMap taskMapInfo = new HashMap<>();
     				taskMapInfo.put("schedulerTime", System.currentTimeMillis());
     				// An export already in progress for these properties is not scheduled again;
     				// the response instead carries the in-progress message and isExportDisrupted.
     				if(!DeploymentTroubleshootingUtil.getInstance().isDeploymentTSExportInprogress(properties)){
     					HashMap generationData = DeploymentTroubleshootingUtil.getInstance().generateGenerationId(properties);
         				// A null or empty result means no generation ID was created: the status is
         				// recorded as failed with the current time as endTime before the request
         				// is rejected.
         				if(generationData == null || generationData.isEmpty()){
         					HashMap generatedReportsDetails = new HashMap();
         					long endTime = System.currentTimeMillis();
         					generatedReportsDetails.put("endTime", endTime);
         					deploymentTSReportStatus.updateGeneratedReportStatusAsFailed(generatedReportsDetails);
         					throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.patch.report_id_is_not_applicable", new String[0]);
         				}
         				// The export task is given the generationIdLong value, which also appears
         				// inside exportStatus for later status calls.
         				properties.put("generationId", generationData.get("generationIdLong"));
         				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.deployment.troubleshooting.task.DeploymentTSSummaryExportTask", taskMapInfo, properties, "patchPool");
             			responseData.put("message", I18N.getMsg("dc.pmp.deployment.ts.export.initiated"));
             			responseData.put("exportStatus",generationData);
         				// Skips the in-progress message below. With several reports, each pass
         				// overwrites message in the shared response map, so the last report
         				// decides it.
         				continue;
     				}
     				responseData.put("message", I18N.getMsg("dc.pmp.deployment.ts.export.in_progress"));
     				responseData.put("isExportDisrupted", "true");
			}
		} catch (Exception ex) {
			// Reads the IDs from the body rather than from the resolved locals, so the log shows
			// what the client sent.
			String errorMSG = "Collection_Id : " + (downloadReportBean == null ? null : downloadReportBean.getCollectionID()) + "Task_Id : " + (downloadReportBean == null ? null : downloadReportBean.getTaskID()) + " Exception in ";
			logger.log(Level.WARNING, errorMSG, ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
		// Reached only after all report IDs were processed without an exception.
		return responseData;
	}

	/**
	 * Returns the state of the given export generations for the resolved collection and user,
	 * behind the same access gate. A null generationIDs list is rejected before any lookup.
	 */
	@GET
	@Path("/deploymentTSExportStatus")
	@CustomerSegmented
	@Produces("application/deploymentTSExportStatus.v1+json")
	public HashMap troubleShootExportStatus(@QueryParam("taskId") Long taskID, @QueryParam("collectionId") Long collectionID, @QueryParam("generationIDs[]") List<Long> generationIDs, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		HashMap responseData = new HashMap();
		try {
			if (taskID == null && collectionID == null) {
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error", new String[0]);
			}
			if (generationIDs == null) {
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error", new String[0]);
			}
			Boolean isTaskAvailable;
			if (taskID != null) {
				PatchUtils.getInstance().validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID)), patchRequestUtils.getCustomerIdFromReq(requestContext).toString());
				collectionID = new PatchConfigUtil().getCollectionIdFromTask(taskID);
				isTaskAvailable = (new DeploymentTroubleShootController()).isUserHaveAccessForApdTask(dcUser, taskID,collectionID);
			} else {
				PatchUtils.getInstance().validateCollectionAssociatedWithCustomer(collectionID,patchRequestUtils.getCustomerIdFromReq(requestContext));
				Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionID);
				isTaskAvailable = SYMClientUtil.showActionLinkForTechinician(collectionID, configCreatedUser, dcUser);
			}
			isTaskAvailable = isTaskAvailable ? DeploymentTroubleshootingUtil.getInstance().isTroubleshootingApplicableForCollection(collectionID) : isTaskAvailable;
			if(!isTaskAvailable){
				String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Unauthorized user ID : "+dcUser.getUserID()+"  User name : "+dcUser.getName();
				logger.log(Level.WARNING, errorMSG);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.patch.ts_not_available", new String[0]);
			}
			responseData = DeploymentTroubleshootingUtil.getTroubleShootExportStatus(collectionID, generationIDs, dcUser);
			return responseData;
		} catch (Exception e) {
			String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Exception in ";
			logger.log(Level.WARNING, errorMSG, e);
			// The root cause of the failure decides the message key: a cause mentioning busy
			// configured ports gives the port-occupied message, and anything else gives the
			// generic internal error.
			String rootCause = VulUtil.getRootCauseMessage(e);
			if(rootCause != null && rootCause.contains("Configured ports are busy")){
				throw  new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.common.portoccupy.message", new String[0]);
			}else {
				throw  new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error", new String[0]);
			}
		}
	}

	/**
	 * Lists the troubleshooting exports recorded for the resolved collection and user. Either
	 * taskId or collectionId must be present, and a taskId again takes priority.
	 */
	@GET
	@Path("/deploymentTSExportList")
	@CustomerSegmented
	@Produces("application/deploymentTSExportList.v1+json")
	public HashMap troubleShootExportList(@QueryParam("taskId") Long taskID, @QueryParam("collectionId") Long collectionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		HashMap responseData = new HashMap();
		try {
			if (taskID == null && collectionID == null) {
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error", new String[0]);
			}
			Boolean isTaskAvailable;
			if (taskID != null) {
				PatchUtils.getInstance().validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID)), patchRequestUtils.getCustomerIdFromReq(requestContext).toString());
				collectionID = new PatchConfigUtil().getCollectionIdFromTask(taskID);
				isTaskAvailable = (new DeploymentTroubleShootController()).isUserHaveAccessForApdTask(dcUser, taskID,collectionID);
			} else {
				PatchUtils.getInstance().validateCollectionAssociatedWithCustomer(collectionID,patchRequestUtils.getCustomerIdFromReq(requestContext));
				Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionID);
				isTaskAvailable = SYMClientUtil.showActionLinkForTechinician(collectionID, configCreatedUser, dcUser);
			}
			isTaskAvailable = isTaskAvailable ? DeploymentTroubleshootingUtil.getInstance().isTroubleshootingApplicableForCollection(collectionID) : isTaskAvailable;
			if(!isTaskAvailable){
				String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Unauthorized user ID : "+dcUser.getUserID()+"  User name : "+dcUser.getName();
				logger.log(Level.WARNING, errorMSG);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.patch.ts_not_available", new String[0]);
			}
			// Runs only after the customer ownership, access and applicability checks above have
			// passed.
			responseData = DeploymentTroubleshootingUtil.getTroubleShootExportLists(collectionID, dcUser);
			return responseData;
		} catch (Exception e) {
			String errorMSG = "Collection_Id : " + collectionID + "Task_Id : " + taskID + " Exception in ";
			logger.log(Level.WARNING, errorMSG, e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
	}
}
