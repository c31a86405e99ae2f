/*
 * Serves the REST operations for patch test groups, where each test group is a deployment
 * collection tied to one custom group and one platform, with a task that holds its update,
 * severity, application and day filters. Most public operations first check scope-based approval
 * or the All_Managed_Computer role, then check MSP access to the custom group or collection, and
 * record the outcome in a logData map written as a one-line security log. Create and modify build
 * config properties for ConfigRequestHandler, sync CollectionToPatch rows, queue downloads, store
 * notification and approval settings, and create a three-hourly AutoApprovalTask schedule. The
 * read methods rebuild a TestGroup from the collection, task, alert and approval tables.
 */
package com.me.uems.patch_mgmt.deployment.test_group.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchAPIUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.MSPAuthorizationUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.patch.api.response.DCAPIErrorCodes;
import com.me.dc.patch.api.v1.model.settings.PushNotificationSettings;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.dc.patch.util.PatchDownloadUtil;
import com.me.dc.patch.util.Utils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.config.CollectionUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.ecp.deployment_policy.util.DeploymentPolicyAuthorizationUtil;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.deployment.apd.util.APDServiceUtil;
import com.me.uems.patch_mgmt.deployment.common.DeploymentUtil;
import com.me.uems.patch_mgmt.deployment.test_group.api.v1.model.TestGroup;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TestGroupService {

	/**
	 * Three named loggers. ConfigLogger takes general flow and errors, PatchActionLogger is used
	 * only for the no-change note in the patch sync, and PatchManagementLogger records create,
	 * modify, notification and approval outcomes.
	 */
	private static Logger logger = Logger.getLogger("ConfigLogger");
	private static Logger actionLogger = Logger.getLogger("PatchActionLogger");
    private static Logger patchLogger = Logger.getLogger("PatchManagementLogger");
	/**
	 * Helpers shared by the instance methods; the static methods create their own PatchConfigUtil
	 * where they need one.
	 */
	private final DeploymentUtils deploymentUtils = DeploymentUtils.getInstance();
	private final PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
	/**
	 * A single exception object per service instance, thrown for every authorization failure
	 * below, so each of those throws carries the same UNAUTHORIZED status, error code and message
	 * key.
	 */
	private DCAPIException notAuthorizedAPIException = new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");

	/**
	 * Returns one map per test group, renaming TestGroupUtil's column keys to API field names. The
	 * list stays empty unless the user holds PatchMgmt_Admin and either manages all computers or
	 * has scope-based approval on; TestGroupUtil.getTestGroupData decides which groups come back.
	 */
	public List getTestGroupList(DCUser dcUser, Long customerId) {
		List<Map<String, Object>> result = new ArrayList<>();
		if (dcUser.isUserInRole("PatchMgmt_Admin") && (dcUser.isUserInRole("All_Managed_Computer") || DeploymentUtils.getInstance().isScopeBasedApprovalEnabled())) {
			PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
			TestGroupUtil testGroupUtil = new TestGroupUtil();
			List<Hashtable> allTestGroupData = testGroupUtil.getTestGroupData(dcUser, customerId);
			for (Hashtable obj : allTestGroupData) {
				try {
					Map<String, Object> testGroup = new HashMap<>();
					testGroup.put("collectionID", obj.get("ID"));
					testGroup.put("customGroupID", obj.get("CG_ID"));
					testGroup.put("customGroupName", obj.get("NAME"));
					testGroup.put("displayName", obj.get("DISPLAY_NAME"));
					testGroup.put("platformID", obj.get("PLATFORM"));
					// Download counts can be null for groups without download data, so they
					// default to 0. The other fields are copied as they are and may be null.
					if (obj.get("DLOAD_SUCCESS") != null) {
						testGroup.put("downloadSuccessCount", obj.get("DLOAD_SUCCESS"));
					} else {
						testGroup.put("downloadSuccessCount", 0);
					}
					if (obj.get("DLOAD_FAIL") != null) {
						testGroup.put("downloadFailedCount", obj.get("DLOAD_FAIL"));
					} else {
						testGroup.put("downloadFailedCount", 0);
					}
					testGroup.put("unApprovedPatchesCount", obj.get("UNDER_TESTING"));
					testGroup.put("totalPatchesCount", obj.get("TOTAL_COUNT"));
					testGroup.put("collnStatus", obj.get("COLLN_STATUS"));
					result.add(testGroup);
				} catch (Exception ex) {
					logger.log(Level.SEVERE, null, ex);
				}
			}
		}
		return result;
	}

	/**
	 * Delegates with modify=false and adds a fixed status text next to the collectionId that the
	 * shared path put in the response.
	 */
	public HashMap<String, String> createTestGroup(Long customerId, DCUser dcUser, TestGroup testGroup) throws DCAPIException {
		HashMap<String, String> response = createOrModifyTestGroup(customerId, dcUser, testGroup, false);
		response.put("status", "test group created successfully");
		return response;
	}

	/**
	 * Same shared path with modify=true, so testGroup must carry the collectionID of the stored
	 * group being changed.
	 */
	public HashMap<String, String> modifyTestGroup(Long customerId, DCUser dcUser, TestGroup testGroup) throws DCAPIException {
		HashMap<String, String> response = createOrModifyTestGroup(customerId, dcUser, testGroup, true);
		response.put("status", "test group updated successfully");
		return response;
	}

	/**
	 * Shared create/modify path. Checks run in a fixed order before anything is written: the
	 * custom group's stored name must equal the requested name, manual patch approval must be on,
	 * the user must be in scope or manage all computers, the custom group (and on modify the
	 * collection) must be MSP-accessible, the payload must pass isValid, definitionUpdates must be
	 * off, a create must not duplicate the group's platform, and the policy platform must match.
	 * Only then are the collection, patch rows, downloads, notifications, approval row and
	 * scheduler written.
	 */
	private HashMap<String, String> createOrModifyTestGroup(Long customerId, DCUser dcUser, TestGroup testGroup, boolean modify) throws DCAPIException {
		HashMap<String, String> response = new HashMap<>();
		HashMap logData = new HashMap();
		String cgName = getCustomGroupNameByCGId(testGroup.getCustomGroupResID());
		// A null name means the id is not a custom group or the lookup failed. Both cases are
		// rejected, as is any name that differs even by case, so callers must send the group's
		// exact stored name.
		if (cgName == null || !(cgName.equals(testGroup.getCustomGroupName()))) {
			logData.put("remarks", "Test Group Creation/Modification is failed due to Mismatch in CG and TestGroup Name");
			throw new DCAPIException(120008L, "Test Group Creation/Modification is failed due to Mismatch in CG and TestGroup Name");
		}
		logData.put("TGName", testGroup.getCustomGroupName());
		// The PATCH_APPROVAL general setting must read true for this customer; when it is false
		// the request is refused before any scope or access check.
		boolean isManualPatchApproveEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
		if (!isManualPatchApproveEnabled) {
			logData.put("remarks", "Test Group Creation/Modification is failed due to Automatic Patch Approval is Enabled");
			throw new DCAPIException(120008L, "Test Group Creation/Modification is failed due to Automatic Patch Approval is Enabled");
		}
		boolean allComputersManagingUser = DCCoreUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");
		boolean scopeBasedApprovalEnabled = DeploymentUtils.getInstance().isScopeBasedApprovalEnabled();
		// Scope-based approval replaces the role check. When it is on, only the custom group's
		// scope is tested and the All_Managed_Computer role is ignored; when it is off, that role
		// is required.
		if (scopeBasedApprovalEnabled) {
			if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(testGroup.getCustomGroupResID()), dcUser.getLoginID())) {
				logData.put("remarks", "Test Group Creation failed due to user is not in scope");
				throw notAuthorizedAPIException;
			}
		} else if (!allComputersManagingUser) {
			logData.put("remarks", "Test Group Creation failed due to user is not managing all computer");
			throw notAuthorizedAPIException;
		}
		// Under MSP the user must be able to reach this custom group for the given customer;
		// outside MSP this check always passes.
		boolean accessible = isCustomGroupAccessible(customerId, dcUser.getUserID(), testGroup.getCustomGroupResID());
		if (!accessible) {
			logData.put("remarks", "Test Group Creation failed due to user don't have access for this CG");
			throw notAuthorizedAPIException;
		}
		// On modify the existing collection must also be MSP-accessible, not just the custom group
		// named in the request.
		if(modify) {
			accessible = isCollectionAccessible(customerId, dcUser.getUserID(), testGroup.getCollectionID());
			if (!accessible) {
				logData.put("remarks", "Test Group Modification failed due to user don't have access for this TG");
				throw notAuthorizedAPIException;
			}
		}
		if (!testGroup.isValid()) {
			logData.put("remarks", "Test Group Creation/Modification failed due to provided test group data is invalid");
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "Provided test group data is not valid");
		}
		// A request with definitionUpdates set is refused outright rather than ignored.
		if (testGroup.isDefinitionUpdates()) {
			logData.put("remarks", "Invalid param definitionUpdates");
			throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Invalid param definitionUpdates. Please remove");
		}
		// Only creates check for duplicates. A custom group may hold one test group per platform
		// ID, so a group with a platform-1 test group can still get a platform-2 one, but not a
		// second platform-1 one.
		if (!modify && checkIfGroupExists(testGroup.getCustomGroupResID(), testGroup.getPlatformID())) {
			logData.put("remarks", "test group already exists for platform: "+testGroup.getPlatformID());
			patchLogger.log(Level.INFO, "Test Group ({0}) already exists for platform ID - {1}", new Object[]{testGroup.getCustomGroupName(), testGroup.getPlatformID()});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, String.format("Test Group (%s) already exists for platform ID - %d", testGroup.getCustomGroupName(), testGroup.getPlatformID()));
		}
		// A policy platform of -1 skips the comparison. Any other value must equal the test
		// group's platform ID; for example, policy platform 2 with a platform-1 group is refused
		// with CONFIG_DEPLOY_POLICY_INVALID.
		Integer deploymentPolicyPlatform = ConfigDeployService.getDeploymentPolicyPlatform(testGroup.getTemplateID());
		if (!(deploymentPolicyPlatform == -1)) {
			if (!(deploymentPolicyPlatform.equals(testGroup.getPlatformID()))) {
				patchLogger.log(Level.WARNING, "Test Group ({0}) platform ID - {1} and chosen deployment policy custom script platform id not matched", new Object[]{testGroup.getCustomGroupName(), testGroup.getPlatformID(), testGroup.getTemplateID()});
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_DEPLOY_POLICY_INVALID, "Test group platform id and chosen deployment policy custom script platform id not matched");
			}
		}
		DeploymentPolicyAuthorizationUtil.getInstance().isDeploymentPolicyAccessible(testGroup.getTemplateID(), customerId, dcUser);
		// Normalisation of OS applications. A filter type of 0 drops any selected OS applications,
		// and an empty OS update list forces the type to 0 and drops them too, so stored
		// applications never outlive their filter. The second check reads getOsUpdates and
		// getOsApplications without a null check.
		if (testGroup.getIncludeOSAppType() == 0) {
			if (testGroup.getOsApplications() != null) {
				testGroup.getOsApplications().clear();
			}
		}
		if (testGroup.getOsUpdates().isEmpty()) {
			testGroup.getOsApplications().clear();
			testGroup.setIncludeOSAppType(0);
		}
		// Same normalisation for third-party applications, keyed on the TP severity list instead
		// of the OS update list.
		if (testGroup.getIncludeTPAppType() == 0) {
			if (testGroup.getTpApplications() != null) {
				testGroup.getTpApplications().clear();
			}
		}
		if (testGroup.getTpSeverities().isEmpty()) {
			testGroup.getTpApplications().clear();
			testGroup.setIncludeTPAppType(0);
		}
		// With notifications off the email list is emptied, so no addresses are carried into the
		// scheduler's email property below.
		if (!testGroup.getNotificationSettings().isEnabled()) {
			if (testGroup.getNotificationSettings().getEmailAddressList() != null) {
				testGroup.getNotificationSettings().getEmailAddressList().clear();
			}
		}
		try {
			TestGroup modifyTestgroup = null;
			if(modify) {
				// The stored group is loaded before anything changes. constructConfigProps and the
				// approval comparison below diff the request against it, and getTestGroupDetails
				// applies its own access and scope checks on the way.
				modifyTestgroup = getTestGroupDetails(customerId, dcUser.getUserID(), testGroup.getCollectionID());
			}
			Properties configProps = constructConfigProps(customerId, dcUser.getUserID(), dcUser.getLoginID(), testGroup, modify, modifyTestgroup);
			logger.log(Level.INFO, "configProps constructed, props : {0}", configProps);
			ConfigRequestHandler crh = new ConfigRequestHandler();
			Properties collProps;
			// Modify sends request type 4 and create sends type 2. Either way the handler's result
			// must hold the collection id as a Long under collectionId, because the cast below
			// relies on it.
			if(modify) {
				collProps = crh.handleRequest(4, configProps);
			}else {
				collProps = crh.handleRequest(2, configProps);
			}
			long collectionId = (long)collProps.get("collectionId");
			if(modify) {
				ConfigurationUtil.clearLogs(collectionId);
			}
			if(modify) {
				logData.put("remarks", "TestGroup Modified successfully");
				logger.log(Level.INFO, "collection (id: {0}) successfully modified for custom group: {1}", new Object[]{collectionId, testGroup.getCustomGroupName()});
				patchLogger.log(Level.INFO, "collection (id: {0}) successfully modified for custom group: {1}", new Object []{collectionId, testGroup.getCustomGroupName()});
				DCEventLogUtil.getInstance().addEvent(123, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "dc.patch.testgroupdeploy.test_group_modify_success", testGroup.getCustomGroupName(), false, customerId);
			}else {
				logData.put("remarks", "TestGroup Created successfully");
				logger.log(Level.INFO, "collection (id: {0}) successfully created for custom group: {1}", new Object[]{collectionId, testGroup.getCustomGroupName()});
				patchLogger.log(Level.INFO, "collection (id: {0}) successfully created for custom group: {1}", new Object []{collectionId, testGroup.getCustomGroupName()});
				DCEventLogUtil.getInstance().addEvent(123, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "dc.patch.testgroupdeploy.test_group_add_success", testGroup.getCustomGroupName(), false, customerId);
			}
			// Syncs the CollectionToPatch rows. Modify uses action 1, which applies only the
			// difference; create uses action 0, which inserts every missing patch. A null result
			// means the sync failed, and the download step is then skipped.
			ArrayList patchList = TestGroupService.addTestGroupPatchData(collectionId, modify ? 1 : 0);
			logger.log(Level.INFO, "Patch List has been populated");
			// When isDSDirectDownloadEnabled is true, no server-side download requests are queued
			// here.
			if (!PatchUtil.getInstance().isDSDirectDownloadEnabled() && patchList != null) {
				TestGroupService.downloadPatches(patchList, collectionId);
			}
			logger.log(Level.INFO, "Download initiated for patches");
			// performValidation is false because the checks above already ran. addEventLog is
			// false, so no separate notification event or security line is written for this step.
			updateNotificationSettings(customerId, dcUser, collectionId, false, testGroup.getNotificationSettings(), false);
			// The previous auto-approval schedule is removed before a new one is created below, so
			// a modify does not leave the old schedule running next to the new one.
			if(modify) {
				Long taskID = new ConfigurationUtil().getScheduleTaskIdFromCollectionId(collectionId);
				if(taskID != null) {
					SchedulerInfo.getInstance().removeScheduleForTask(taskID);
					logger.log(Level.INFO, "Scheduler removed for test group. taskID: "+taskID);
				}
			}
			// Approval settings are always written on create. On modify they are written only when
			// the automatic flag or the approve-after day count differs from the stored group.
			if(modify) {
				if ((modifyTestgroup.isEnableAutomaticApproval() != testGroup.isEnableAutomaticApproval())
						|| (testGroup.getApprovePatchesAfter() != modifyTestgroup.getApprovePatchesAfter())) {
					addApprovalData(testGroup, collectionId);
				}
			}else {
				addApprovalData(testGroup, collectionId);
			}
			// A new AutoApprovalTask schedule is created for both create and modify. It is named
			// from the collection id (for example, TestGroup_3001_Sch), uses an hourly schedule
			// with a 3-hour period, and skips missed runs.
			String taskName = "TestGroup"+"_"+collectionId+"_Sch";
			HashMap<String, Object> schedulerProps = new HashMap<>();
			schedulerProps.put("workEngineId", "PatchManagement");
			schedulerProps.put("operationType", String.valueOf(600));
			schedulerProps.put("workflowName", "AutoApprovalTask");
			schedulerProps.put("schedulerName", taskName);
			schedulerProps.put("taskName", taskName);
			schedulerProps.put("className", "com.me.uems.patch_mgmt.deployment.test_group.task.AutoApprovalTask");
			schedulerProps.put("description", "scheduled to execute every 3 hours");
			schedulerProps.put("schType", "Hourly");
			schedulerProps.put("skip_missed_schedule", "true");
			schedulerProps.put("timePeriod", "3");
			schedulerProps.put("unitOfTime", "hours");
			// The first run is three hours out: 3*60*60*1000 = 10,800,000 ms is added to the
			// current time.
			long startTime = (new Date()).getTime() + (3*60*60*1000);
			Timestamp startDate = new Timestamp(startTime);
			schedulerProps.put("startDate", startDate);
			schedulerProps.put("customerID", customerId);
			schedulerProps.put("owner", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
			schedulerProps.put("email", Utils.convertToString(testGroup.getNotificationSettings().getEmailAddressList()));
			long schedulerTaskId = ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
			new SchedulerUtil().addorUpdateScheduleTaskToCollection(schedulerTaskId, collectionId);
			patchLogger.log(Level.INFO, "AutoApproval Scheduler created for collectionId: {0}, taskId: {1}", new Object[]{collectionId, schedulerTaskId});
			// On create only, the customer's approved-patches.xml is generated when the file
			// access API reports it missing; an existing file is left as it is.
			if(!modify) {
				String fileName = "approved-patches.xml";
				String clientDataDir = DCMetaDataUtil.getInstance().getClientDataDir(customerId);
				String fileNameAbsolute = clientDataDir + File.separator + fileName;
				File file = new File(fileNameAbsolute);
				if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(fileNameAbsolute)) {
					PatchUtil.getInstance().generateCpsXml(customerId);
				}
			}
			response.put("collectionId", String.valueOf(collectionId));
		}catch(DCAPIException e) {
			logger.log(Level.WARNING, "exception occurred while creating test group", e);
			throw new DCAPIException(e.getErrorCode(), e.getErrorMsg());
		}catch (Exception ex) {
			logData.put("remarks", "Error occurred while creating/modifyng test group");
			logger.log(Level.SEVERE, "exception occurred while creating test group", ex);
			try {
                DCEventLogUtil.getInstance().addEvent(123, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "dc.patch.testgroupdeploy.test_group_add_failed", testGroup.getCustomGroupName(), false, customerId);
			}catch(Exception e) {
				logger.log(Level.WARNING, "Exception while getting login name ", e);
			}
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}finally {
			// Writes the security line whether the try block succeeded or failed.
			SecurityOneLineLogger.log("Patch Management", "Test Group", logData.toString(), Level.INFO);
		}
		return response;
	}

	/**
	 * Rebuilds a test group's CollectionToPatch rows from the patches its resources are missing,
	 * then regenerates the collection-to-patch XML. Action 0 inserts a row for every missing
	 * patch, action 1 diff-syncs against the stored rows, and any other value writes no rows but
	 * still regenerates the XML. Returns the full missing-patch list (not only the additions), or
	 * null on any exception.
	 */
	public static ArrayList addTestGroupPatchData(Long collectionID, int action) {
		try {

			// The member resources of the collection; getMissingPatchesForTG limits the patch list
			// to these resources.
			Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), (Object) collectionID, QueryConstants.EQUAL);
			DataObject dobj = SyMUtil.getPersistence().get("CollnToResources", criteria);
			List resourceList = EPMPatchUtil.getInstance().getColumnValuesAsList(dobj, "CollnToResources", "RESOURCE_ID");

			// One query fetches the collection's task id (through its config data) and its
			// customer id. The joins are inner joins, so a collection missing either link returns
			// no rows and both ids stay null for the missing-patch lookup.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));

			Join j = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
			sq.addJoin(j);

			j = new Join("CfgDataToCollection", "ConfigDataToTask", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
			sq.addJoin(j);

			j = new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
			sq.addJoin(j);

			sq.addSelectColumn(Column.getColumn("ConfigDataToTask", "CONFIG_DATA_ID"));
			sq.addSelectColumn(Column.getColumn("ConfigDataToTask", "TASK_ID"));
			sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
			sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));

			Criteria crit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), (Object) collectionID, QueryConstants.EQUAL);
			sq.setCriteria(crit);

			dobj = SyMUtil.getPersistence().get(sq);
			Long taskId = null;
			Long customerId = null;

			if (!dobj.isEmpty()) {

				Row r = dobj.getFirstRow("ConfigDataToTask");
				taskId = (Long)r.get("TASK_ID");
				r = dobj.getFirstRow("CollnToCustomerRel");
				customerId = (Long)r.get("CUSTOMER_ID");
			}

			ArrayList patchList = PatchUtil.getInstance().getMissingPatchesForTG(resourceList, taskId, customerId);
			// Downloaded times arrive in milliseconds and are stored below in seconds.
			Map<Long, Long> patchDownloadedTime = new PatchConfigUtil().getDownloadedTimeForPatch(patchList);
			if (action == 0) {

				DataObject newDO = SyMUtil.getPersistence().constructDataObject();
				Long addedTime = Long.valueOf(System.currentTimeMillis());
				for (int i = 0; i < patchList.size(); i++) {

					Long patchID = (Long)patchList.get(i);
					Row newRow = new Row("CollectionToPatch");
					newRow.set("COLLECTION_ID", collectionID);
					newRow.set("PATCHID", patchID);
					// ADDED_TIME is epoch seconds cast to int; for example, 1,700,000,000,123 ms /
					// 1000 = 1,700,000,000. All rows in one call share the same added time.
					newRow.set("ADDED_TIME", Integer.valueOf((int)(addedTime.longValue() / 1000L)));
					// DOWNLOADED_TIME is set only for patches that have a downloaded time; the
					// other rows leave it unset.
					if (!patchDownloadedTime.isEmpty() && patchDownloadedTime.containsKey(patchID)) {
						newRow.set("DOWNLOADED_TIME", Long.valueOf((patchDownloadedTime.get(patchID)).longValue() / 1000L));
					}
					newDO.addRow(newRow);
				}
				SyMUtil.getPersistence().add(newDO);
			} else if (action == 1) {

				// Both lists are sorted so that equals compares membership regardless of order.
				// patchList is cloned first, so the returned list keeps its original order.
				ArrayList newPatchesList = (ArrayList)patchList.clone();
				Collections.sort(newPatchesList);
				ArrayList oldPatchesList = TestGroupUtil.getTestGroupPatches(collectionID);
				Collections.sort(oldPatchesList);

				if (newPatchesList.equals(oldPatchesList)) {
					actionLogger.log(Level.INFO, "No criteria is changed so we are not add/remove a patches for test group");
				}
				else {
					// Example: new [1,2,3] and old [2,3,4] give common [2,3]. Patch 1 is inserted,
					// 4 becomes a removal candidate, and the rows for 2 and 3 are untouched, so
					// they keep their ADDED_TIME and DOWNLOADED_TIME.
					ArrayList commonPatchesList = (ArrayList)newPatchesList.clone();
					commonPatchesList.retainAll(oldPatchesList);
					newPatchesList.removeAll(commonPatchesList);
					oldPatchesList.removeAll(commonPatchesList);

					if (!newPatchesList.isEmpty() && newPatchesList.size() > 0) {
						DataObject newDO = SyMUtil.getPersistence().constructDataObject();
						Long addedTime = Long.valueOf(System.currentTimeMillis());

						for (int i = 0; i < newPatchesList.size(); i++) {

							Long patchID = (Long)newPatchesList.get(i);
							Row newRow = new Row("CollectionToPatch");
							newRow.set("COLLECTION_ID", collectionID);
							newRow.set("PATCHID", patchID);
							newRow.set("ADDED_TIME", Integer.valueOf((int)(addedTime.longValue() / 1000L)));
							if (!patchDownloadedTime.isEmpty() && patchDownloadedTime.containsKey(patchID)) {
								newRow.set("DOWNLOADED_TIME", Long.valueOf((patchDownloadedTime.get(patchID)).longValue() / 1000L));
							}
							newDO.addRow(newRow);
						}
						SyMUtil.getPersistence().add(newDO);
					}
					// Some removal candidates are kept: those installed (status 201) under this
					// collection that DeploymentUtil still reports as affected for the task are
					// not deleted.
					ArrayList oldInstalledPatchList = TestGroupService.getInstalledPatchList(oldPatchesList, collectionID);
					List affectedPatchList = DeploymentUtil.getAffectedPatchList(oldInstalledPatchList.toArray(), taskId, Boolean.FALSE.booleanValue());
					if (affectedPatchList != null && !affectedPatchList.isEmpty()) {
						oldPatchesList.removeAll(affectedPatchList);
					}
					if (!oldPatchesList.isEmpty() && oldPatchesList.size() > 0) {

						// The delete is limited to this collection, so the same patch ids in other
						// collections keep their rows.
						Criteria delCriteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), oldPatchesList.toArray(), QueryConstants.IN);
						delCriteria = delCriteria.and(new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
						DataAccess.delete(delCriteria);
					}
				}
			}

			// The XML is regenerated for every action, including when nothing changed.
			ArrayList collList = new ArrayList<>();
			collList.add(collectionID);
			PatchUtil.getInstance().generateCollToPatchXML(collList);
			return patchList;
		} catch (Exception e) {

			logger.log(Level.SEVERE, "Exception Occurred", e);
			return null;
		}
	}

	/**
	 * Builds the metadata map that DeploymentUtils.constructConfigProps turns into handler
	 * properties. Platforms 1, 2 and 3 select config ids 154, 454 and 854 and a matching
	 * currentConfig name; any other platform leaves currentConfig unset, so the _COUNT line below
	 * throws. On modify, update/severity and deploy-after data are sent only when they differ from
	 * modifyTestgroup, after the task's old rows for that data are deleted.
	 */
	private Properties constructConfigProps(Long customerId, Long userId, Long loginId, TestGroup testGroup, boolean modify, TestGroup modifyTestgroup) throws Exception {
		HashMap<String, Object> configMetaData = new HashMap<>();
		DeploymentUtil deploymentUtil = new DeploymentUtil();
		int configId = 154;
		if (testGroup.getPlatformID() == 1) {
			configMetaData.put("currentConfig", "TESTGROUP_DEPLOY_WINDOWS");
			configId = 154;
		} else if (testGroup.getPlatformID() == 2) {
			configMetaData.put("currentConfig", "TESTGROUP_DEPLOY_MAC");
			configId = 454;
		} else if (testGroup.getPlatformID() == 3) {
			configMetaData.put("currentConfig", "TESTGROUP_DEPLOY_LINUX");
			configId = 854;
		}

		// The key is the config name plus _COUNT; for example, platform 2 puts
		// TESTGROUP_DEPLOY_MAC_COUNT = 0.
		configMetaData.put(configMetaData.get("currentConfig").toString() + "_COUNT", Integer.valueOf(0));
		configMetaData.put("state", "Deploy");
		configMetaData.put("targetData", constructTargetData(testGroup, loginId));
		configMetaData.put("description", testGroup.getDescription());
		configMetaData.put("configType", "Computer");
		configMetaData.put("label", testGroup.getCustomGroupName());
		configMetaData.put("customerId", customerId);
		configMetaData.put("fromAPI", "true");
		// loginID is the PatchMgmt login, not the caller's; the caller appears as userID and
		// loginUserName.
		configMetaData.put("loginID", DCCoreUserHandler.getLoginId("PatchMgmt"));
		configMetaData.put("userID", userId);
		configMetaData.put("loginUserName", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
		configMetaData.put("templateId", testGroup.getTemplateID());
		configMetaData.put("isConfigCollection", Boolean.valueOf(false));
		Long taskId = null;
		// On modify the task is found through the collection's config data id. When the filters
		// changed, the task's update, severity and application rows are deleted here, before the
		// handler runs, and the full new map is sent. When they did not change, no map is sent and
		// the stored rows remain.
		if (modify) {
			configMetaData.put("collectionId", testGroup.getCollectionID());
			boolean isUpdateDefChanges = checkUpdateToSeverityModified(testGroup, modifyTestgroup);
			taskId = new PatchConfigUtil().getTaskIdFromConfigDataId(DeploymentUtils.getConfigDataId(testGroup.getCollectionID()));
			configMetaData.put("taskId", taskId);
			if (isUpdateDefChanges) {
				deploymentUtil.deleteTaskToUpdate(taskId);
				deploymentUtil.deleteTaskToSeverity(taskId);
				deploymentUtil.deleteTaskToApplications(taskId);
				configMetaData.put("updateToSeveritiesMap", getUpdateToSeverities(testGroup));
			}
		} else {
			configMetaData.put("updateToSeveritiesMap", getUpdateToSeverities(testGroup));
		}
		configMetaData.put("osAppType", testGroup.getIncludeOSAppType());
		configMetaData.put("tpAppType", testGroup.getIncludeTPAppType());
		configMetaData.put("selectedOSApplications", testGroup.getOsApplications());
		configMetaData.put("selectedTPApplications", testGroup.getTpApplications());
		configMetaData.put("platformId", testGroup.getPlatformID());
		boolean isRWApplicable = ConfigUtil.getRWApplicableStatus(configId);
		configMetaData.put("isRepwindowEnabled", Boolean.valueOf(isRWApplicable));
		configMetaData.put("enableRetry", true);
		// deployPatchesAfter is normalised so that null, 0 or a negative value becomes 0; for
		// example, 5 stays 5 and -2 becomes 0. On modify it is sent, after deleting the task's day
		// rows, only when it differs from the stored value, and the equals call needs the
		// request's value to be non-null.
		if (modify) {
			if (!(testGroup.getDeployPatchesAfter()).equals(modifyTestgroup.getDeployPatchesAfter())) {
				deploymentUtil.deleteTaskToDays(taskId);
				configMetaData.put("deployPatchesAfter", (testGroup.getDeployPatchesAfter() != null && testGroup.getDeployPatchesAfter() > 0) ? testGroup.getDeployPatchesAfter() : 0);
			}
		} else {
			configMetaData.put("deployPatchesAfter", (testGroup.getDeployPatchesAfter() != null && testGroup.getDeployPatchesAfter() > 0) ? testGroup.getDeployPatchesAfter() : 0);
		}
		Properties configProps = this.deploymentUtils.constructConfigProps(configMetaData, modify);
		long currentTime = System.currentTimeMillis();
		// Modify properties name the existing collection, mark the targets unchanged and ask the
		// handler not to regenerate target data. Create only adds CONFIG_TYPE.
		if (modify) {
			configProps.put("collectionId", testGroup.getCollectionID());
			configProps.put("targetChanged", Boolean.valueOf(false));
			configProps.put("time", Long.valueOf(currentTime));
			Vector<Object> currentConfigList = new Vector();
			currentConfigList.add(configMetaData.get("currentConfig"));
			configProps.put("currentConfigList", currentConfigList);
			configProps.put("generateTargetData", "false");
		} else {
			configProps.setProperty("CONFIG_TYPE", (String)configMetaData.get("configType"));
		}
		return configProps;
	}

	/**
	 * TestGroupUtil.isTestGroup maps each of the custom group's test-group collection ids to its
	 * platform id. The method returns true on the first entry whose platform matches; a null or
	 * empty map means no match.
	 */
	private boolean checkIfGroupExists(long customGroupResId, int platformId) {
		HashMap collList = TestGroupUtil.isTestGroup(customGroupResId);
		boolean exists = false;
		if (collList != null && collList.size() > 0) {
			Object[] collIds = collList.keySet().toArray();
			for (Object id : collIds) {
				Long collId = (Long)id;
				int platform = (int)collList.get(collId);
				if (platform == platformId) {
					exists = true;
					return exists;
				}
			}
		}
		return exists;

	}

	/**
	 * Rebuilds a TestGroup from stored rows: collection metadata, the task's update and severity
	 * selections, application filters, notification settings, deployment policy, and approval data
	 * with download counts. The MSP collection check runs first. The scope or All_Managed_Computer
	 * check needs the custom group id, so it runs only after the collection row is read, and it
	 * tests DMUserHandler.getLoginId() rather than the userId parameter.
	 */
	public TestGroup getTestGroupDetails(Long customerId, Long userId, long collectionId) throws DCAPIException {
		boolean accessible = isCollectionAccessible(customerId, userId, collectionId);
		if (!accessible) {
			throw notAuthorizedAPIException;
		}
		TestGroup testGroup = new TestGroup();
		testGroup.setCollectionID(collectionId);
		try {
			// getConfigDO merges rows from six tables; an empty result means none of them had a
			// row for this collection id.
			DataObject configDO = getConfigDO(collectionId);
			if (configDO.isEmpty()) {
				logger.log(Level.SEVERE, "config DO is empty");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Something went wrong.");
			}
			Row collRow = configDO.getFirstRow("Collection");
			if (collRow == null) {
				logger.log(Level.SEVERE, "collection table row is null");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Something went wrong.");
			}
			Long modifiedTime = (Long)collRow.get("MODIFIED_TIME");
			testGroup.setModifiedTime(com.me.devicemanagement.framework.server.util.Utils.getEventTime(modifiedTime));
			Long createdTime = (Long)collRow.get("CREATION_TIME");
			testGroup.setCreatedTime(com.me.devicemanagement.framework.server.util.Utils.getEventTime(createdTime));
			String customGroupName = (String)collRow.get("COLLECTION_NAME");
			testGroup.setCustomGroupName(customGroupName);
			int collnStatus = CollectionUtil.getCollectionStatus(collectionId);
			testGroup.setCollnStatus(collnStatus);
			// The custom group id is looked up by the collection name, which create requires to
			// equal the custom group's stored name.
			Long cgId = PatchConfigUtil.getCustomGroupResId(customGroupName);
			testGroup.setCustomGroupResID(cgId);
			if (DeploymentUtils.getInstance().isScopeBasedApprovalEnabled()) {
				if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(cgId), DMUserHandler.getLoginId())) {
					logger.log(Level.INFO, "User not in scope to get Test Group Details");
					throw notAuthorizedAPIException;
				}
			} else if (!DCCoreUserHandler.isUserManagingAllComputers((DMUserHandler.getLoginId()))) {
				logger.log(Level.INFO, "User not in scope to get Test Group Details");
				throw notAuthorizedAPIException;
			}
			int platformId = (int)collRow.get("PLATFORM_ID");
			testGroup.setPlatformID(platformId);
			Row configDataRow = configDO.getFirstRow("CfgDataToCollection");
			Long configDataId = (Long)configDataRow.get("CONFIG_DATA_ID");
			Long taskId = patchConfigUtil.getTaskIdFromConfigDataId(configDataId);
			testGroup.setTaskID(taskId);
			// The day count is read with type 0, the same type changeInstallAfterDaysForTG writes.
			testGroup.setDeployPatchesAfter(deploymentUtils.getAPDTaskToDays(taskId, 0));
			// Update id 9 sets driver, 12 sets bios, 4 sets definitionUpdates, and 2 supplies the
			// third-party severities. Every other id becomes an OS update entry with its name and
			// severities, and getUpdateToSeverities builds the reverse map from the same ids.
			List<Integer> selectedUpdateIds = getSelectedUpdatesFromAPDTask(taskId, testGroup.getPlatformID());
			for (Integer integer : selectedUpdateIds) {
				int updateId = integer;
				List<Integer> selectedSeverityIds = DeploymentUtil.getSelectedSeveritiesFromAPDTask(taskId, updateId);
				if (updateId == 9) {
					testGroup.setDriver(true);
				} else if (updateId == 12) {
					testGroup.setBios(true);
				} else if (updateId == 4) {
					testGroup.setDefinitionUpdates(true);
				} else if (updateId == 2) {
					testGroup.setTpSeverities(selectedSeverityIds);
				} else {
					List<TestGroup.Update> selectedOsUpdates = testGroup.getOsUpdates();
					if (selectedOsUpdates == null) {
						selectedOsUpdates = new ArrayList<>();
						testGroup.setOsUpdates(selectedOsUpdates);
					}
					TestGroup.Update osUpdate = new TestGroup.Update();
					osUpdate.setId(updateId);
					osUpdate.setName(EPMPatchUtil.getInstance().getUpdateName(updateId));
					osUpdate.setSeverities(selectedSeverityIds);
					selectedOsUpdates.add(osUpdate);
				}
			}

			Map<Integer, String> applicationNames = new HashMap<>();
			// Applications are loaded only when the filter type is non-zero and the matching
			// update list is non-empty, matching the normalisation done on save. They are ordered
			// by product name; for example, {7:Zeta, 3:Alpha} comes back as [3, 7], and the names
			// go into applicationNames.
			Integer osAppFilterType = DeploymentUtil.getApplicationFilterTypeFromAPDTask(taskId, 0);
			testGroup.setIncludeOSAppType(osAppFilterType);
			if (osAppFilterType != 0 && testGroup.getOsUpdates() != null && !testGroup.getOsUpdates().isEmpty()) {
				List<Integer> selectedApplications = DeploymentUtil.getSelectedApplicationsFromAPDTask(taskId, 0);

				Map<Integer, String> map = EPMPatchUtil.getInstance().getProductName(selectedApplications);
				List<Map.Entry<Integer, String>> list = new ArrayList<>(map.entrySet());
				list.sort(Map.Entry.comparingByValue());
				Map<Integer, String> sortedMap = new LinkedHashMap<>();
				for (Map.Entry<Integer, String> entry : list) {
					sortedMap.put(entry.getKey(), entry.getValue());
				}
				selectedApplications = new ArrayList<>(sortedMap.keySet());
				testGroup.setOsApplications(selectedApplications);
				applicationNames.putAll(sortedMap);
			}
			Integer tpAppFilterType = DeploymentUtil.getApplicationFilterTypeFromAPDTask(taskId, 1);
			testGroup.setIncludeTPAppType(tpAppFilterType);
			if (tpAppFilterType != 0 && testGroup.getTpSeverities() != null && !testGroup.getTpSeverities().isEmpty()) {
				List<Integer> selectedApplications = DeploymentUtil.getSelectedApplicationsFromAPDTask(taskId, 1);
				Map<Integer, String> map = EPMPatchUtil.getInstance().getProductName(selectedApplications);
				List<Map.Entry<Integer, String>> list = new ArrayList<>(map.entrySet());
				list.sort(Map.Entry.comparingByValue());
				Map<Integer, String> sortedMap = new LinkedHashMap<>();
				for (Map.Entry<Integer, String> entry : list) {
					sortedMap.put(entry.getKey(), entry.getValue());
				}
				selectedApplications = new ArrayList<>(sortedMap.keySet());
				testGroup.setTpApplications(selectedApplications);
				applicationNames.putAll(sortedMap);
			}
			testGroup.setApplicationNames(applicationNames);
			testGroup = getNotificationSettings(userId, testGroup, configDO);
			// The deployment policy row may be absent, which leaves templateID at the TestGroup
			// default.
			Row collTemplateRow = configDO.getRow("CollnToDeployTemplate");
			if (collTemplateRow != null) {
				long templateId = (long)collTemplateRow.get("TEMPLATE_ID");
				testGroup.setTemplateID(templateId);
			}
			// Everything below depends on the approval settings row. Without it, the
			// automatic-approval flag, next run time and all download and approval counts stay at
			// their TestGroup defaults.
			Row collApproveSetting = configDO.getRow("CollectionToApprovalSettings");
			if (collApproveSetting != null) {
				Boolean approveEnabled = (Boolean)collApproveSetting.get("IS_AUTOMATIC");
				// approveEnabled is unboxed here, so IS_AUTOMATIC must be non-null in the row.
				if (approveEnabled) {
					Integer approveDays = (Integer)collApproveSetting.get("APPROVE_AFTER");
					testGroup.setApprovePatchesAfter(approveDays);
					Long approveSchTaskId = new ConfigurationUtil().getScheduleTaskIdFromCollectionId(collectionId);
					Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(approveSchTaskId);
					if (schedulerClassID != null) {
						String schName = (String) DBUtil.getValueFromDB("SchedulerClasses", "SCHEDULER_CLASS_ID", schedulerClassID, "SCHEDULER_NAME");
						// The next run time comes from the scheduler, found through the schedule
						// task's class and scheduler name. A null or -1 time leaves both the
						// next-run text and the description unset.
						Long scheduledTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(schName);
						if (scheduledTime != null && scheduledTime != -1) {
							String date = com.me.devicemanagement.framework.server.util.Utils.getEventTime(scheduledTime);
							testGroup.setNextApprovalScheduledTime(date);
							// The description shows a cutoff one approval period before the next
							// run: scheduledTime - days * 86,400,000 ms. For example, 7 days
							// subtracts 604,800,000 ms. The long cast matters, because 30 days is
							// 2,592,000,000 ms, which is beyond int range.
							Long beforeTime = scheduledTime - ((long)approveDays * 1000 * 60 * 60 * 24);
							String beforeDate = com.me.devicemanagement.framework.server.util.Utils.getEventTime(beforeTime);
							testGroup.setApprovalCriteriaDescription(I18N.getMsg("dc.admin.testgrp.approval_crit_desc", new Object[]{beforeDate}));
						}
					}
				}
				testGroup.setEnableAutomaticApproval(approveEnabled);

				JSONObject downloadDetails = this.patchConfigUtil.getDownloadDetailsForColln(collectionId);
				PatchDownloadUtil fileDownloadAction = new PatchDownloadUtil();
				JSONObject fileDownloadDetails = fileDownloadAction.getFileDownloadDetailsForColln(collectionId, true);
				// Each count is copied only when its JSON object has the key.
				if (fileDownloadDetails.has("FILE_DLOAD_FAIL") && fileDownloadDetails.get("FILE_DLOAD_FAIL") != null) {
					int cnt = fileDownloadDetails.getInt("FILE_DLOAD_FAIL");
					testGroup.setDownloadFailedFilesCount(cnt);
				}
				if (downloadDetails.has("DLOAD_FAIL") && downloadDetails.get("DLOAD_FAIL") != null) {
					int cnt = downloadDetails.getInt("DLOAD_FAIL");
					testGroup.setDownloadFailedPatchesCount(cnt);
				}
				testGroup.setContainsYetToApprovePatches(isPatchesYetToApprovePresent(collectionId, customerId));
				testGroup.setDownloadFailedDepPatchesCount(PatchAPIFactoryProvider.getTestGroupAPI().getDownloadFailedDepPatchesCount(collectionId));
				testGroup.setDownloadFailedDepPkgsCount(PatchAPIFactoryProvider.getTestGroupAPI().getDownloadFailedDepPkgsCount(collectionId));
				testGroup.setNotApprovedPatchesCount(this.patchConfigUtil.getUnApprovedPatchCountForColln(collectionId));
				testGroup.setRecentlyApprovedCount(this.patchConfigUtil.getApprovedPatchCountForTGColln(collectionId));

			}
			logger.log(Level.INFO, "Test Group details :" + testGroup);
			logger.log(Level.INFO ,"Exit from view Test Group Status method");
		} catch (DCAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, null, ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
		return testGroup;
	}

	/**
	 * In scope mode the custom group id comes from getTestGroupDetails, which also runs its own
	 * access and scope checks. Deletion order: remove the auto-approval schedule, capture the name
	 * and push-notification id, send delete request 6, remove the collection's data directory,
	 * CollnPatchVersion rows and logs, regenerate the customer's patch-version XML, then log the
	 * event and remove the push-notification users.
	 */
	public HashMap deleteTestGroup(long customerId, DCUser dcUser, long collectionId) throws DCAPIException {
		boolean allComputersManagingUser = DCCoreUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");
		HashMap logData = new HashMap();
		boolean scopeBasedApprovalEnabled = DeploymentUtils.getInstance().isScopeBasedApprovalEnabled();
		if (scopeBasedApprovalEnabled) {
			Long cgId = getTestGroupDetails(customerId, dcUser.getUserID(), collectionId).getCustomGroupResID();
			if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(cgId), dcUser.getLoginID())) {
				logData.put("remarks", "Test Group Deletion failed due to user is not Scope");
				throw notAuthorizedAPIException;
			}
		} else if (!allComputersManagingUser) {
			logData.put("remarks", "Test Group Deletion failed due to user is not managing all computer");
			throw notAuthorizedAPIException;
		}
		boolean accessible = isCollectionAccessible(customerId, dcUser.getUserID(), collectionId);
		if (!accessible) {
			logData.put("remarks", "Test Group Deletion failed due to user don't have access for this TG");
			throw notAuthorizedAPIException;
		}
		try {
			Long taskId = new ConfigurationUtil().getScheduleTaskIdFromCollectionId(collectionId);
			if(taskId != null) {
				SchedulerInfo.getInstance().removeScheduleForTask(taskId);
				logger.log(Level.INFO, "Scheduler removed for test group. taskId: "+taskId);
			}
			String collectionName = (String)DBUtil.getValueFromDB("Collection", "COLLECTION_ID", collectionId, "COLLECTION_NAME");
			logData.put("tgName", collectionName);
			logger.log(Level.INFO, "deleteTestGroup invoked for collectionId: {0} and collectionName: {1}", new Object[]{collectionId, collectionName});
			// Read before the delete request, so the id is already in hand for the
			// push-notification cleanup at the end.
			Object pushNotificationId = (Object)DBUtil.getValueFromDB("AlertSettings", "ALERT_PARAM_ID", collectionId, "PUSH_NOTIFICATION_ID");
			Properties props = new Properties();
			props.put("collectionId", collectionId);
			props.put("userID", ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
			props.put("isTestGroupDeployment", true);
			ConfigRequestHandler crh = new ConfigRequestHandler();
			crh.handleRequest(6, props);
			String collectionDataDirStr = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collectionId);
			if (ApiFactoryProvider.getFileAccessAPI().isDirectory(collectionDataDirStr)) {
				ApiFactoryProvider.getFileAccessAPI().deleteDirectory(collectionDataDirStr);
			}

			Criteria collPatchVersionCriteria = new Criteria(Column.getColumn("CollnPatchVersion", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
			// The CollnPatchVersion rows are removed before the XML is regenerated, so the
			// regenerated file no longer includes this collection.
			SyMUtil.getPersistence().delete(collPatchVersionCriteria);

			PatchUtil.getInstance().generateCollnPatchVersionXML(customerId);
			ConfigurationUtil.clearLogs(collectionId);
			// A null name (no Collection row was found) skips the event log but not the rest of
			// the deletion.
			if(collectionName != null) {
				DCEventLogUtil.getInstance().addEvent(3124, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "dc.patch.testgroupdeploy.test_group_delete", collectionName, false, customerId);
			}
			if (pushNotificationId != null) {
				DCPushNotificationUtil.getInstance().deletePushNotifyUsersByNotificationId((Long) pushNotificationId);
			}
			HashMap<String, String> response = new HashMap<>();
			response.put("status", "Test group (CollectionId: " + collectionId + ") is successfully deleted");
			logData.put("message", "Test Group is successfully deleted");
			return response;
		} catch (Exception ex) {
			logData.put("message", "Error while deleting test group");
			logger.log(Level.SEVERE, null, ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}finally {
			SecurityOneLineLogger.log("Patch Management", "Test Group", logData.toString(), Level.INFO);
		}
	}

	/**
	 * With performValidation false all authorization checks are skipped; createOrModifyTestGroup
	 * passes false after its own checks. notificationSettings.isValid() is enforced in both cases.
	 * Enabled settings write or update the test-group-alert with emailEnabledDays -1 and register
	 * the push users, and disabled settings delete that alert and any linked push users.
	 * addEventLog controls both the event log and the security line.
	 */
	public HashMap<String, String> updateNotificationSettings(Long customerId, DCUser dcUser, long collectionId, boolean addEventLog, TestGroup.NotificationSettings notificationSettings, boolean performValidation) throws DCAPIException {
		HashMap logData = new HashMap();
		if(performValidation) {
			boolean allComputersManagingUser = DCCoreUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");
			boolean scopeBasedApprovalEnabled = DeploymentUtils.getInstance().isScopeBasedApprovalEnabled();
			if (scopeBasedApprovalEnabled) {
				Long cgId = getTestGroupDetails(customerId, dcUser.getUserID(), collectionId).getCustomGroupResID();
				if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(cgId), dcUser.getLoginID())) {
					logData.put("remarks", "user is not in Scope for updating notification settings for test group");
					throw notAuthorizedAPIException;
				}
			} else if (!allComputersManagingUser) {
				logData.put("remarks", "user is not managing all computers for updating notification settings for test group");
				throw notAuthorizedAPIException;
			}
			boolean accessible = isCollectionAccessible(customerId, dcUser.getUserID(), collectionId);
			if (!accessible) {
				logData.put("remarks", "user don't have access for updating notification settings for test group");
				throw notAuthorizedAPIException;
			}
		}
		if (!notificationSettings.isValid()) {
			logData.put("remarks", "invalid notification settings");
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "invalid notification settings");
		}
		HashMap<String, String> response = new HashMap();
		try {
			logger.log(Level.INFO, "Adding alert data for collectionId: ", collectionId);
			boolean isNotifyEnable = notificationSettings.isEnabled();
			// Utils.convertToString flattens the address list into one string, which is used for
			// both the alert settings and the AutoApprovalTask email entry.
			String emailAddress = Utils.convertToString(notificationSettings.getEmailAddressList());
			int emailEnabledDays = -1;
			// The existing push-notification id is read first. It is passed to
			// addOrUpdatePushNotifyUsers on enable and deleted on disable.
			Object notificationId = (Object)DBUtil.getValueFromDB("AlertSettings", "ALERT_PARAM_ID", collectionId, "PUSH_NOTIFICATION_ID");
			AlertsUtil alertUtil = new AlertsUtil();
			if (isNotifyEnable) {
				logger.log(Level.INFO, "Starting to add the config alert settings for collectionID " + collectionId + " with  isNotifyEnable true, emailEnableDays " + emailEnabledDays + ", emailAddress " + emailAddress + " during creation of test group");
				String alertName = "test-group-alert";
				alertUtil.addOrUpdateAlertSettings(collectionId, alertName, -1, emailEnabledDays, emailAddress);
				SyMUtil.addOrUpdateEmailAddr("AutoApprovalTask", true, emailAddress);
				PushNotificationSettings pushNotificationSettings = notificationSettings.getPushNotificationSettings();
				// User ids are joined with commas; for example, [5, 7] becomes 5,7.
				String userStr = StringUtils.join(pushNotificationSettings.getUserList().toArray(), ",");
				Long pushNotificationId = DCPushNotificationUtil.getInstance().addOrUpdatePushNotifyUsers(notificationId, userStr, String.valueOf(pushNotificationSettings.isEnabled()), String.valueOf(dcUser.getUserID()), dcUser.isAdminUser(), alertName);
				DCPushNotificationUtil.getInstance().updatePushNotifyUsersByCollectionId(collectionId, alertName, pushNotificationId);
				patchLogger.log(Level.INFO, "Notification enabled for collectionID: " + collectionId);
				response.put("status", "notification enabled for collectionId: " + collectionId);
			} else {
				alertUtil.deleteAlert("test-group-alert", collectionId);
				if (notificationId != null) {
					DCPushNotificationUtil.getInstance().deletePushNotifyUsersByNotificationId((Long) notificationId);
				}
				patchLogger.log(Level.INFO, "Notification disabled for collectionID: " + collectionId);
				response.put("status", "notification disabled for collectionId: " + collectionId);
			}
			String collectionName = (String)DBUtil.getValueFromDB("Collection", "COLLECTION_ID", collectionId, "COLLECTION_NAME");
			if(collectionName != null && addEventLog) {
				DCEventLogUtil.getInstance().addEvent(3123, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "dc.patch.testgroupdeploy.tg_notify_settings_modify", collectionName, false, customerId);
			}
			PatchAPIUtil patchAPIUtil = new PatchAPIUtil();
			// The collection's modified time is bumped on every successful call, including the one
			// made during create.
			patchAPIUtil.updateCollectionModifiedTime(collectionId);
			logData.put("remarks", "Notification settings has been updated successfully");
			logData.put("tgName", collectionName);
			logger.log(Level.INFO, "Config alert settings has been added successfully for collectionID " + collectionId);
		}catch (Exception ex) {
			logData.put("remarks", "failed to update notification settings");
			logger.log(Level.SEVERE, null, ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}finally {
			if(addEventLog) {
				SecurityOneLineLogger.log("Patch Management", "Test Group", logData.toString(), Level.INFO);
			}
		}
		return response;
	}

	/**
	 * Queues downloads only for patches that are at status 202 on at least one resource of this
	 * collection, minus ids already in PatchDownloadRequest. New ids are added to that table. When
	 * no download is flagged as in progress, a PatchDownloadTask is also started asynchronously
	 * with the list. Failures are only logged.
	 */
	private static void downloadPatches(ArrayList patchList, Long collId) {
		try {
			ArrayList patchesArrayFinal = null;
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
			sq.addJoin(new Join("AffectedPatchStatus", "CollnToResources", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			Criteria patchCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchList.toArray(), QueryConstants.IN);
			Criteria statusCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL);
			Criteria collCrit = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
			sq.setCriteria(patchCrit.and(statusCrit).and(collCrit));
			sq.addSelectColumn(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
			sq.addSelectColumn(Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
			DataObject dataObject = SyMUtil.getPersistence().get(sq);
			if (!dataObject.isEmpty()) {
				// If an id repeats (for example, the same patch on several resources), the getRow
				// check below still adds one request row per id.
				patchesArrayFinal = EPMPatchUtil.getInstance().getColumnValuesAsList(dataObject, "AffectedPatchStatus", "PATCH_ID");
				sq = new SelectQueryImpl(Table.getTable("PatchDownloadRequest"));
				sq.addSelectColumn(Column.getColumn("PatchDownloadRequest", "*"));
				DataObject existingDO = SyMUtil.getPersistence().get(sq);
				if (!existingDO.isEmpty()) {
					// Example: final [10, 11] with existing requests [11] leaves [10].
					ArrayList existingList = EPMPatchUtil.getInstance().getColumnValuesAsList(existingDO, "PatchDownloadRequest", "PATCHID");
					if(patchesArrayFinal.size() > 0) {
						if(existingList.size() > 0) {
							patchesArrayFinal.removeAll(existingList);
						}
					}
				}
				DataObject dobj = SyMUtil.getPersistence().constructDataObject();
				for (Object object : patchesArrayFinal) {
					Criteria criteria = new Criteria(Column.getColumn("PatchDownloadRequest", "PATCHID"), object, QueryConstants.EQUAL);
					Row test = dobj.getRow("PatchDownloadRequest", criteria);
					if (test == null) {
						Row r = new Row("PatchDownloadRequest");
						r.set("PATCHID", object);
						dobj.addRow(r);
					}
				}
				SyMUtil.getPersistence().add(dobj);
				// A null or false flag means idle and the task is started; any other value skips
				// starting it, and only the request rows are added.
				String downloadInProgress = PatchUtil.getInstance().getPatchDBParameter("patch_download_inprogress");
				if (patchesArrayFinal.size() > 0 && (downloadInProgress == null || downloadInProgress.equalsIgnoreCase("false"))) {
					String taskClassName = "com.me.uems.patch_mgmt.task.onpremise.PatchDownloadTask";
					Properties taskProps = new Properties();
					taskProps.put("patchList", patchesArrayFinal);
					HashMap<String, Long> taskInfoMap = new HashMap<>();
					taskInfoMap.put("schedulerTime", System.currentTimeMillis());
					ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occurred", e);
		}
	}


	/**
	 * Merges the collection's rows from each table into one DataObject, starting from
	 * CollnToDeployTemplate. AlertSettings is matched on ALERT_PARAM_ID, which holds the
	 * collection id here. A table with no row for the collection adds nothing, so callers must
	 * handle absent rows.
	 */
	private static DataObject getConfigDO(Long collectionID) throws DataAccessException {
		Persistence persistence = SyMUtil.getPersistence();
		Criteria criteria = new Criteria(Column.getColumn("CollnToDeployTemplate", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
		DataObject finalConfigDO = persistence.get("CollnToDeployTemplate", criteria);
		criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
		DataObject tempDataObject = persistence.get("Collection", criteria);
		finalConfigDO.merge(tempDataObject);
		criteria = new Criteria(Column.getColumn("CollectionRetry", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
		tempDataObject = persistence.get("CollectionRetry", criteria);
		finalConfigDO.merge(tempDataObject);
		criteria = new Criteria(Column.getColumn("AlertSettings", "ALERT_PARAM_ID"), collectionID, QueryConstants.EQUAL);
		tempDataObject = persistence.get("AlertSettings", criteria);
		finalConfigDO.merge(tempDataObject);
		criteria = new Criteria(Column.getColumn("CollectionToApprovalSettings", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
		tempDataObject = persistence.get("CollectionToApprovalSettings", criteria);
		finalConfigDO.merge(tempDataObject);
		criteria = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
		tempDataObject = persistence.get("CfgDataToCollection", criteria);
		finalConfigDO.merge(tempDataObject);
		return finalConfigDO;
	}

	/**
	 * Builds the targetData JSON string for the custom group. The target type starts at 3; a group
	 * category of 2 switches it to 15, and category 10 is sent as cgType 1 with type 3. When
	 * SoMUserHandler.isUserMappedWithRO is true, the target has two rows: a main row listing the
	 * in-scope branch offices and a secondary row for the custom group. Otherwise there is a
	 * single main row for the group.
	 */
	private static String constructTargetData(TestGroup testGroup, Long loginId) {
		String groupName = testGroup.getCustomGroupName();
		Long resID = testGroup.getCustomGroupResID();
		HashMap resProps = CustomGroupUtil.getResourceProperties(resID);
		int targetType = 3;
		// GROUP_CATEGORY must be present in the resource properties, because the cast unboxes it.
		int cgType = (Integer) resProps.get("GROUP_CATEGORY");
		if (cgType == 2) {
			targetType = 15;
		} else if (cgType == 10) {
			cgType = 1;
		}
		if (SoMUserHandler.isUserMappedWithRO(loginId)) {
			try {
				JSONArray rowValuesList;
				JSONObject rowValuesData;
				JSONArray rowValuesList1 = new JSONArray();
				JSONArray allTargetsList = new JSONArray();
				JSONObject allTargetsData = new JSONObject();
				JSONArray singleTargetRowsList = new JSONArray();
				JSONObject singleTargetRow1 = new JSONObject();
				JSONObject singleTargetRow1Data = new JSONObject();
				JSONObject singleTargetRow2Data = new JSONObject();
				JSONObject rowProperties1 = new JSONObject();
				rowProperties1.put("isMainTarget", true);
				rowProperties1.put("targetType", "2");
				rowProperties1.put("isExclude", false);
				// Branch offices are limited to those in TargetGenerationUtil.getROInScope(301L).
				// Each gets an order number counting up from 1; for example, three offices get
				// orders 1, 2 and 3.
				Criteria rbcaCri = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), TargetGenerationUtil.getROInScope(301L).toArray(), QueryConstants.IN);
				DataObject branchDomainDetails = TargetGenerationUtil.getBranchDomainAndPolicyDO(rbcaCri);
				Iterator<Row> branchOfficesIter = branchDomainDetails.getRows("BranchOfficeDetails");
				int i = 1;
				while (branchOfficesIter.hasNext()) {
					rowValuesData = new JSONObject();
					Row branchRow = branchOfficesIter.next();
					rowValuesData.put("targetDisplayText", branchRow.get("BRANCH_OFFICE_NAME"));
					rowValuesData.put("enteredValue", branchRow.get("BRANCH_OFFICE_NAME"));
					rowValuesData.put("order", i++);
					rowValuesData.put("idValue", branchRow.get("BRANCH_OFFICE_ID"));
					rowValuesData.put("isTargetValid", true);
					rowValuesData.put("excludeChild", false);
					rowValuesList1.put(rowValuesData);
				}
				singleTargetRow1Data.put("rowProperties", rowProperties1);
				singleTargetRow1Data.put("rowValues", rowValuesList1);
				singleTargetRow1.put("singleTargetRow", singleTargetRow1Data);
				JSONObject singleTargetRow2 = new JSONObject();
				JSONObject rowProperties2 = new JSONObject();
				rowProperties2.put("isMainTarget", false);
				rowProperties2.put("targetType", targetType);
				rowProperties2.put("isExclude", false);
				rowValuesData = new JSONObject();
				rowValuesData.put("targetDisplayText", groupName);
				rowValuesData.put("enteredValue", groupName);
				rowValuesData.put("order", 1);
				rowValuesData.put("idValue", resID);
				rowValuesData.put("isTargetValid", true);
				rowValuesData.put("cgType", cgType);
				rowValuesList = new JSONArray();
				rowValuesList.put(rowValuesData);
				singleTargetRow2Data.put("rowProperties", rowProperties2);
				singleTargetRow2Data.put("rowValues", rowValuesList);
				singleTargetRow2.put("singleTargetRow", singleTargetRow2Data);
				singleTargetRowsList.put(singleTargetRow1);
				singleTargetRowsList.put(singleTargetRow2);
				allTargetsData.put("singleTargetComponent", singleTargetRowsList);
				allTargetsList.put(allTargetsData);
				JSONObject result = new JSONObject();
				result.put("allTargets", allTargetsList);
				return result.toString();
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception in constructTargetData : {0}", new Object[]{e});
				return "";
			}
		} else {
			// escape backslashes before quotes so the group name stays a valid JSON string
			String escapedGroupName = groupName.replace("\\", "\\\\").replace("\"", "\\\"");
			// Unlike the branch-office form, idValue and isTargetValid are strings here. For
			// example, the name QA "Ring" with resource 42 becomes enteredValue QA \"Ring\" with
			// idValue "42".
			return "{\"allTargets\":[{\"singleTargetComponent\":[{\"singleTargetRow\":{\"rowProperties\":{\"isMainTarget\":true,\"targetType\":\""
					+ targetType + "\",\"isExclude\":false},\"rowValues\":[{\"targetDisplayText\":\""
					+ escapedGroupName + "\",\"enteredValue\":\"" + escapedGroupName
					+ "\",\"order\":1,\"idValue\":\"" + resID
					+ "\",\"isTargetValid\":\"true\",\"cgType\":" + cgType + "}]}}]}]}";
		}
	}

	/**
	 * Inserts or updates the collection's CollectionToApprovalSettings row. Automatic approval
	 * stores the given day count; manual approval stores -1 whatever days says, so (false, 5)
	 * stores -1. Errors are logged and not rethrown.
	 */
	private static void addApprovalData(Long collID, boolean automatic, int days) {
		try {
			int appDays = days;

			Row newRow = new Row("CollectionToApprovalSettings");
			newRow.set("COLLECTION_ID", collID);
			newRow.set("IS_AUTOMATIC", Boolean.valueOf(automatic));
			if (automatic) {
				newRow.set("APPROVE_AFTER", Integer.valueOf(days));
			} else {
				newRow.set("APPROVE_AFTER", Integer.valueOf(-1));
				appDays = -1;
			}
			DataObject dobj;
			Criteria crit = new Criteria(Column.getColumn("CollectionToApprovalSettings", "COLLECTION_ID"), (Object) collID, QueryConstants.EQUAL);
			dobj = SyMUtil.getPersistence().get("CollectionToApprovalSettings", crit);
			if (dobj == null || dobj.isEmpty()) {
				dobj = SyMUtil.getPersistence().constructDataObject();
				dobj.addRow(newRow);
				SyMUtil.getPersistence().add(dobj);
			} else {
				dobj.updateRow(newRow);
				SyMUtil.getPersistence().update(dobj);
			}
			patchLogger.log(Level.INFO, "Approval settings for collection: " + collID + " - Automatic:" + automatic + ", days:" + appDays);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occurred", e);
		}
	}
	
	/**
	 * Outside MSP every custom group counts as accessible; under MSP, MSPAuthorizationUtil
	 * decides, called with 12 as the last argument.
	 */
	private static boolean isCustomGroupAccessible(Long customerId, Long userId, Long customGroupId) {
		if (CustomerInfoUtil.getInstance().isMSP()) {
			return MSPAuthorizationUtil.getInstance().isAccessible(customGroupId, customerId, userId, 12);
		}
		return true;
	}

	/**
	 * Outside MSP every collection counts as accessible; under MSP, MSPAuthorizationUtil decides,
	 * called with 0 as the last argument.
	 */
	private static boolean isCollectionAccessible(Long customerId, Long userId, Long collectionId) {
		if (CustomerInfoUtil.getInstance().isMSP()) {
			return MSPAuthorizationUtil.getInstance().isAccessible(collectionId, customerId, userId, 0);
		}
		return true;
	}

	/**
	 * Uses the same authorization sequence as deleteTestGroup. A false result from
	 * TestGroupUtil.suspendTestGroup becomes an internal error naming the collection id. The event
	 * is logged under dcUser.getName(), not the auth API login name that create uses.
	 */
	public HashMap suspendTestGroup(long customerId, DCUser dcUser, long collectionId) throws DCAPIException {
		HashMap<String, String >logData = new HashMap<>();
		try {
			boolean allComputersManagingUser = DCCoreUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");
			boolean scopeBasedApprovalEnabled = DeploymentUtils.getInstance().isScopeBasedApprovalEnabled();
			if (scopeBasedApprovalEnabled) {
				Long cgId = getTestGroupDetails(customerId, dcUser.getUserID(), collectionId).getCustomGroupResID();
				if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(cgId), dcUser.getLoginID())) {
					logData.put("remarks", "Test Group Deletion failed due to user is not Scope");
					throw notAuthorizedAPIException;
				}
			}
			else if (!allComputersManagingUser) {
				logData.put("remarks", "Test Group Suspend Action failed due to user is not managing all computer");
				throw notAuthorizedAPIException;
			}

			boolean accessible =isCollectionAccessible(customerId, dcUser.getUserID(), collectionId);
			if (!accessible) {
				logData.put("remarks", "Test Group Suspend Action failed due to user don't have access for this TG");
				throw notAuthorizedAPIException;
			}
			boolean isSuspended = new TestGroupUtil().suspendTestGroup(collectionId);
			HashMap<String, String> response = new HashMap<>();
			String collectionName = (String)DBUtil.getValueFromDB("Collection", "COLLECTION_ID", collectionId, "COLLECTION_NAME");
			logData.put("tgName", collectionName);
			if(!isSuspended) {
				logData.put("remarks", "An Internal error occurred while suspending");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "problem occurred while suspending test group collnId :: "+collectionId);
			}
			logData.put("remarks", "suspended successfully");
			response.put("status", "Test group (CollectionId: " + collectionId + ") is suspended successfully ");
			DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
			String i18n = "desktopcentral.webclient.patch.TEST_GROUP_SUSPEND";
			dcEventLogUtil.addEvent(123, dcUser.getName(), null,i18n,collectionName,false, customerId);
			return response;
		} catch (DCAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			logData.put("remarks", "An Internal error occurred while suspending");
			logger.log(Level.SEVERE, null, ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}finally {
			SecurityOneLineLogger.log("Patch Management", "Test Group", logData.toString(), Level.INFO);
		}
	}

	/**
	 * Mirror of suspendTestGroup: calls resumeTestGroup and logs the TEST_GROUP_RESUMED event key.
	 */
	public HashMap resumeTestGroup(long customerId, DCUser dcUser, long collectionId) throws DCAPIException {
		HashMap<String, String >logData = new HashMap<>();
		try {
			boolean allComputersManagingUser = DCCoreUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");
			boolean scopeBasedApprovalEnabled = DeploymentUtils.getInstance().isScopeBasedApprovalEnabled();
			if (scopeBasedApprovalEnabled) {
				Long cgId = getTestGroupDetails(customerId, dcUser.getUserID(), collectionId).getCustomGroupResID();
				if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(cgId), dcUser.getLoginID())) {
					logData.put("remarks", "user is not in Scope for updating notification settings for test group");
					throw notAuthorizedAPIException;
				}
			} else if (!allComputersManagingUser) {
				logData.put("remarks", "Test Group Resume Action failed due to user is not managing all computer");
				throw notAuthorizedAPIException;
			}
			boolean accessible = isCollectionAccessible(customerId, dcUser.getUserID(), collectionId);
			if (!accessible) {
				logData.put("remarks", "Test Group Resume Action failed due to user don't have access for this TG");
				throw notAuthorizedAPIException;
			}
			boolean isResumed = new TestGroupUtil().resumeTestGroup(collectionId);
			HashMap<String, String> response = new HashMap<>();
			String collectionName = (String)DBUtil.getValueFromDB("Collection", "COLLECTION_ID", collectionId, "COLLECTION_NAME");
			logData.put("tgName", collectionName);
			if (!isResumed) {
				logData.put("remarks", "An Internal error occurred while resuming");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "problem occurred while resuming test group collnId :: "+collectionId);
			}
			logData.put("remarks", "resumed successfully");
			response.put("status", "Test group (CollectionId: " + collectionId + ") is resumed successfully ");
			DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
			String i18n = "desktopcentral.webclient.patch.TEST_GROUP_RESUMED";
			dcEventLogUtil.addEvent(123, dcUser.getName(), null,i18n,collectionName,false, customerId);
			return response;
		} catch (DCAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			logData.put("remarks", "An Internal error occurred while resuming");
			logger.log(Level.SEVERE, null, ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}finally {
			SecurityOneLineLogger.log("Patch Management", "Test Group", logData.toString(), Level.INFO);
		}
	}
	
	/**
	 * Returns templateID and deployPatchesAfter for the collection after the usual authorization.
	 * A template id of -1 raises an internal error. If reading the day count fails, the map comes
	 * back with templateID only. changeDeploymentSettingsForTG compares requests against this map.
	 */
	public HashMap getDeploymentDetails(Long collectionId, DCUser dcUser,long customerId) throws DCAPIException {
		HashMap hashMap = new HashMap();
		
		boolean allComputersManagingUser = DCCoreUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");
		boolean scopeBasedApprovalEnabled = DeploymentUtils.getInstance().isScopeBasedApprovalEnabled();
		if (scopeBasedApprovalEnabled) {
			Long customGroupResID = getTestGroupDetails(customerId, dcUser.getUserID(), collectionId).getCustomGroupResID();
			if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(customGroupResID), dcUser.getLoginID())) {
				hashMap.put("remarks", "getting deployment details for TestGroup failed due to user is not in Scope");
				throw notAuthorizedAPIException;
			}
		} else if (!allComputersManagingUser) {
			hashMap.put("remarks", "getting deployment details for TestGroup failed due to user is not managing all computer");
			throw notAuthorizedAPIException;
		}
		boolean accessible = isCollectionAccessible(customerId, dcUser.getUserID(), collectionId);
		if (!accessible) {
			hashMap.put("remarks", "Action failed due to user don't have access for this TG");
			throw notAuthorizedAPIException;
		}
		Long deploymentPolicyId =com.adventnet.sym.server.config.CollectionUtil.getTemplateIdForCollectionId(collectionId);
			if (!deploymentPolicyId.equals(-1L)) {
				try {
				hashMap.put("templateID", deploymentPolicyId);
				hashMap.put("deployPatchesAfter", deploymentUtils.getAPDTaskToDays(this.patchConfigUtil.getTaskIdFromConfigDataId(DeploymentUtils.getConfigDataId(collectionId)), 0));
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception in getting getDeploymentDetails ", e);
			}
				return hashMap;
			}else {
				logger.log(Level.SEVERE, "No collectionId found");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Something went wrong.");
			}
		}

	/**
	 * Reads the approval row after authorization and after checking that the collection is one of
	 * this customer's test groups. APPROVE_AFTER -1, which addApprovalData stores for manual
	 * approval, is reported as 0. A missing row raises an internal error; other exceptions are
	 * logged, and the map is returned as built so far.
	 */
	public HashMap getApprovaldays(Long customerId, DCUser dcUser,Long collectionId) throws DCAPIException {
		HashMap approveAfterDays = new HashMap();
		boolean allComputersManagingUser = DCCoreUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");
		boolean scopeBasedApprovalEnabled = DeploymentUtils.getInstance().isScopeBasedApprovalEnabled();
		if (scopeBasedApprovalEnabled) {
			Long customGroupResID = getTestGroupDetails(customerId, dcUser.getUserID(), collectionId).getCustomGroupResID();
			if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(customGroupResID), dcUser.getLoginID())) {
				approveAfterDays.put("remarks", "getting Approval Days Action failed due to user is not in Scope");
				throw notAuthorizedAPIException;
			}
		} else if (!allComputersManagingUser) {
			approveAfterDays.put("remarks", "getting Approval Days Action failed due to user is not managing all computer");
			throw notAuthorizedAPIException;
		}
		boolean accessible = isCollectionAccessible(customerId, dcUser.getUserID(), collectionId);
		if (!accessible) {
			approveAfterDays.put("remarks", "getting Approval Days action failed due to user don't have access for this TG");
			throw notAuthorizedAPIException;
		}
		DataObject dataObject = null;
		if(!isValidTG(collectionId, customerId)) {
			approveAfterDays.put("remarks", "Invalid CollectionId "+collectionId);
			logger.log(Level.SEVERE, "No valid collectionId "+collectionId);
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "invalid collection id");
		}
		try {
			dataObject = approvalData(collectionId);
			if (dataObject != null && !dataObject.isEmpty()) {
				 Row row =	dataObject.getFirstRow("CollectionToApprovalSettings");
				 Integer approve_after = row.getInt("APPROVE_AFTER");
				 if (approve_after.equals(-1)) {
				 approve_after = 0;
				 }
				approveAfterDays.put("approvePatchesAfter", approve_after);
				approveAfterDays.put("enableAutomaticApproval", row.getBoolean("IS_AUTOMATIC"));

			}else {
				logger.log(Level.SEVERE, "No collectionId found");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Something went wrong.");
			}
		} catch (DCAPIException e) {
			throw e;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getApprovaldays ", e);
		}finally {
			SecurityOneLineLogger.log("Patch Management", "Test Group", approveAfterDays.toString(), Level.INFO);
		}
				return approveAfterDays;
			}

	/**
	 * Decides whether the request's update, severity or application filters differ from the stored
	 * group; a true result makes constructConfigProps rebuild the task rows. When the request has
	 * update id 1, an empty entry for id 3 is added to its side before comparing. For example,
	 * request {1:[3,1], 2:[4]} against stored {1:[1,3], 2:[4], 3:[]} counts as unchanged. Sorting
	 * happens in place, so both TestGroup objects leave with sorted lists.
	 */
	public static boolean checkUpdateToSeverityModified(TestGroup testGroup, TestGroup modifyTestgroup) {

		HashMap<Integer, List<Integer>> tgupdateToSeveritiesMap = getUpdateToSeverities(testGroup);
		if (tgupdateToSeveritiesMap.containsKey(1)) {
			tgupdateToSeveritiesMap.put(3, new ArrayList<>());
		}
		HashMap<Integer, List<Integer>> modifyTGupdateToSeveritiesMap = getUpdateToSeverities(modifyTestgroup);
		// A size difference or a key present on only one side counts as changed.
		if (tgupdateToSeveritiesMap.size() != modifyTGupdateToSeveritiesMap.size()) {
			return true;
		}
		for (Map.Entry<Integer, List<Integer>> entry : tgupdateToSeveritiesMap.entrySet()) {
			Integer key = entry.getKey();
			if (modifyTGupdateToSeveritiesMap.containsKey(key)) {
				List<Integer> testgroupValue = tgupdateToSeveritiesMap.get(key);
				List<Integer> modifytestgroupValue = modifyTGupdateToSeveritiesMap.get(key);
				if (testgroupValue != null && modifytestgroupValue != null) {
					if (testgroupValue.size() != modifytestgroupValue.size()) {
		    			    return true;
					}
				}
				// Keys null on both sides, such as 9, 12 and 4, are equal without further
				// comparison.
				if (testgroupValue != null || modifytestgroupValue != null) {
					Collections.sort(testgroupValue);
			    	Collections.sort(modifytestgroupValue);
					if (!testgroupValue.equals(modifytestgroupValue)) {
						return true;
					}
				}
			}else {
				return true;
			}
		}
		
        // Application lists are compared after sorting, so [7, 3] and [3, 7] count as equal.
        List<Integer> tgosApplications = testGroup.getOsApplications();
        List<Integer> modifyTGosApplications = modifyTestgroup.getOsApplications();
        Collections.sort(tgosApplications);
        Collections.sort(modifyTGosApplications);
        if (!tgosApplications.equals(modifyTGosApplications)) {
            return true;
        }

        List<Integer> tgTPApplications = testGroup.getTpApplications();
        List<Integer> modifyTGTPApplications = modifyTestgroup.getTpApplications();
        Collections.sort(tgTPApplications);
        Collections.sort(modifyTGTPApplications);
        if (!tgTPApplications.equals(modifyTGTPApplications)) {
            return true;
        }
		return false;
	}
	
	/**
	 * Maps update id to severity ids. Each OS update maps to its own list, key 2 always maps to
	 * the third-party severities (possibly null), and driver, bios and definition updates add keys
	 * 9, 12 and 4 with null values. An OS update with a repeated id overwrites the earlier entry.
	 */
	private static HashMap<Integer, List<Integer>> getUpdateToSeverities(TestGroup testGroup) {
		HashMap<Integer, List<Integer>> updateToSeveritiesMap = new HashMap<>();
		List<TestGroup.Update> osUpdates = testGroup.getOsUpdates();
		for (TestGroup.Update osUpdate : osUpdates) {
			Integer updateId = osUpdate.getId();
			List<Integer> severityIds = osUpdate.getSeverities();
			updateToSeveritiesMap.put(updateId, severityIds);
		}
		updateToSeveritiesMap.put(2, testGroup.getTpSeverities());
		if (testGroup.isDriver()) {
			updateToSeveritiesMap.put(9, null);
		}
		if (testGroup.isBios()) {
			updateToSeveritiesMap.put(12, null);
		}
		if (testGroup.isDefinitionUpdates()) {
			updateToSeveritiesMap.put(4, null);
		}
		return updateToSeveritiesMap;
	}
	
    /**
     * Returns each id from oldPatchList once if some resource has it at status 201 and it has an
     * InstallPatchStatus row for this collection; the GROUP BY collapses the per-resource rows to
     * one id. On error, the ids collected so far are returned.
     */
    public static ArrayList getInstalledPatchList(List oldPatchList, Long collectionId){
        ArrayList installedPatchList = new ArrayList();
        try {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
        selectQuery.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", new String[]{"PATCH_ID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
        Criteria criteria = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), oldPatchList.toArray(),QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(201), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"),collectionId, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        Column patchCol = Column.getColumn("AffectedPatchStatus", "PATCH_ID");
        List groupColList = new ArrayList();
        groupColList.add(patchCol);   //GroupBy Clause
        GroupByClause groupByClause = new GroupByClause(groupColList);
        selectQuery.addSelectColumn(patchCol);
        selectQuery.setGroupByClause(groupByClause);
        DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
        while(dmDataSetWrapper !=null && dmDataSetWrapper.next()){
            installedPatchList.add(dmDataSetWrapper.getValue("PATCH_ID"));
        }
        }catch(Exception e) {
            logger.log(Level.INFO, "Exception in getInstalledPatchList ", e);
        }
        return installedPatchList;
    }

	/**
	 * API entry for changing only the approval settings. After authorization and the test-group
	 * check, it writes the approval row, bumps the modified time and logs an event; the schedule
	 * is not touched here. A failure is not thrown: the returned logData carries an error remark
	 * instead of isUpdated.
	 */
	public HashMap addApprovalData(DCUser dcUser, Long customerId, TestGroup testGroup, Long collectionId) throws DCAPIException {
		HashMap logData = new HashMap();
		boolean allComputersManagingUser = DCCoreUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");
		boolean scopeBasedApprovalEnabled = DeploymentUtils.getInstance().isScopeBasedApprovalEnabled();
		if (scopeBasedApprovalEnabled) {
			Long customGroupResID = getTestGroupDetails(customerId, dcUser.getUserID(), collectionId).getCustomGroupResID();
			if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(customGroupResID), dcUser.getLoginID())) {
				logData.put("remarks", "Action failed due to user is not in Scope");
				throw notAuthorizedAPIException;
			}
		} else if (!allComputersManagingUser) {
			logData.put("remarks", "Action failed due to user is not managing all computer");
			throw notAuthorizedAPIException;
		}
		boolean accessible = isCollectionAccessible(customerId, dcUser.getUserID(), collectionId);
		if (!accessible) {
			logData.put("remarks", "Action failed due to user don't have access for this TG");
			throw notAuthorizedAPIException;
		}
		if(!isValidTG(collectionId, customerId)) {
			logData.put("remarks", "Action failed due to invalid collectionId"+collectionId);
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "invalid collection id");
		}
		try {
			addApprovalData(testGroup, collectionId);
			PatchAPIUtil patchAPIUtil = new PatchAPIUtil();
			patchAPIUtil.updateCollectionModifiedTime(collectionId);
			logData.put("isUpdated", true);
			String collectionName = (String) DBUtil.getValueFromDB("Collection", "COLLECTION_ID", collectionId, "COLLECTION_NAME");
			logData.put("tgName", collectionName);
		    DCEventLogUtil.getInstance().addEvent(123, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "dc.patch.testgroupdeploy.tg_approval_settings_modify", collectionName, false, customerId);
			} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in add Approval data ", e);
			logData.put("remarks", "Error occured while updating approval data for collectionId "+collectionId);
			return logData;
		}finally {
			SecurityOneLineLogger.log("Patch Management", "Test Group", logData.toString(), Level.INFO);
		}
		return logData;
	}
	
    /**
     * Used by create, modify and the approval API; the day count is ignored when automatic
     * approval is off.
     */
    public static void addApprovalData(TestGroup testGroup, Long collectionId) {
    	boolean approveEnable = testGroup.isEnableAutomaticApproval();
		int approveAfter = testGroup.getApprovePatchesAfter();
		addApprovalData(collectionId, approveEnable, approveAfter);
    }

	/**
	 * Changes the deployment policy and/or deploy-after days of an existing group.
	 * getDeploymentDetails runs first with its own checks, and the request map is compared with
	 * its result; nothing is written when both values match. When either differs, each supplied
	 * value is applied. If days were supplied, patch rows are re-synced and downloads queued. Then
	 * the collection's config data files are rewritten and its collection and target versions
	 * raised.
	 */
	public HashMap changeDeploymentSettingsForTG(HashMap hashMap,Long collectionId,Long customerId,DCUser dcUser) throws DCAPIException {
		HashMap deploymentDetails = getDeploymentDetails(collectionId, dcUser, customerId);
		 HashMap logData = new HashMap();
		 boolean allComputersManagingUser = DCCoreUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");
			boolean scopeBasedApprovalEnabled = DeploymentUtils.getInstance().isScopeBasedApprovalEnabled();
			if (scopeBasedApprovalEnabled) {
				Long customGroupResID = getTestGroupDetails(customerId, dcUser.getUserID(), collectionId).getCustomGroupResID();
				if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(customGroupResID), dcUser.getLoginID())) {
					logData.put("remarks", "Action failed due to user is not Scope");
					throw notAuthorizedAPIException;
				}
			} else if (!allComputersManagingUser) {
				logData.put("remarks", "Action failed due to user is not managing all computer");
				throw notAuthorizedAPIException;
			}
		boolean accessible = isCollectionAccessible(customerId, dcUser.getUserID(), collectionId);
		if (!accessible) {
			logData.put("remarks", "Action failed due to user don't have access for this TG");
			throw notAuthorizedAPIException;
		}
		if(!isValidTG(collectionId, customerId)) {
			logData.put("remarks", "Action failed due to invalid collectionId"+collectionId);
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "invalid collection id");
		}
            try  {
			   // The request must carry templateID whenever a policy is stored, because its
			   // toString is called here. Example: stored template 5 and days 2 against request
			   // template 5 and days 3 counts as changed, so the policy is rewritten with the same
			   // id 5 and the days are set to 3.
			   if ((deploymentDetails.get("templateID") != null && !(deploymentDetails.get("templateID")).equals(Long.valueOf(hashMap.get("templateID").toString()))) 
				|| (deploymentDetails.get("deployPatchesAfter") != null && !deploymentDetails.get("deployPatchesAfter").equals(hashMap.get("deployPatchesAfter"))))
				{
				if (hashMap.get("templateID") != null) {
                                        DeploymentPolicyAuthorizationUtil.getInstance().isDeploymentPolicyAccessible(Long.valueOf(hashMap.get("templateID").toString()), customerId, dcUser);
					changeDeploymentPolicyForTG(collectionId, Long.valueOf(hashMap.get("templateID").toString()));
				}
					if (hashMap.get("deployPatchesAfter") != null) {
						// deployPatchesAfter must arrive as an Integer for this cast. The patch
						// sync then uses action 1, which adds and removes only the difference.
						changeInstallAfterDaysForTG(collectionId, (int)hashMap.get("deployPatchesAfter"));
						ArrayList patchList = TestGroupService.addTestGroupPatchData(collectionId, 1);
						logger.log(Level.INFO, "Patch List has been populated");
						if (!PatchUtil.getInstance().isDSDirectDownloadEnabled() && patchList != null) {
							downloadPatches(patchList, collectionId);
						}
						logger.log(Level.INFO, "Download initiated for patches");
					}
				// Runs after the policy and day updates, so the regenerated config files reflect
				// both.
				List configDOList = ConfigUtil.getConfigurations(collectionId);
				String collnDataDir = DCMetaDataUtil.getInstance().checkAndCreateCollnDir(customerId, collectionId);
				ConfigHandler.getInstance().createConfigDataFiles(configDOList, collnDataDir);
				PatchAPIUtil patchAPIUtil = new PatchAPIUtil();
				patchAPIUtil.updateCollectionModifiedTime(collectionId);
				ConfigHandler.getInstance().updateCollectionVersion(collectionId, Boolean.TRUE);
				ConfigHandler.getInstance().updateTargetVersion(collectionId, Boolean.TRUE, Boolean.TRUE);
				String collectionName = (String)DBUtil.getValueFromDB("Collection", "COLLECTION_ID", collectionId, "COLLECTION_NAME");
				logData.put("isUpdated", true);
				logData.put("tgName", collectionName);
				DCEventLogUtil.getInstance().addEvent(123, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "dc.patch.testgroupdeploy.tg_deployment_settings_modify", collectionName, false, customerId);
			}else {
				logData.put("remarks", "Trying to update existing data");
			}
		}  catch(DCAPIException e) {
			logger.log(Level.INFO, "Exit from changeDeploymentSettingsForTG util for collection :"+collectionId);
			throw e;
		}catch (Exception e) {
        logger.log(Level.INFO, "Exit from changeDeploymentSettingsForTG util for collection :"+collectionId);
		throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);	
	}finally {
		SecurityOneLineLogger.log("Patch Management", "Test Group", logData.toString(), Level.INFO);
	}
	return logData;
}
    
    /**
     * Inserts or updates the single CollnToDeployTemplate row for the collection. No access check
     * is made here, so changeDeploymentSettingsForTG calls isDeploymentPolicyAccessible before it.
     */
    public static void changeDeploymentPolicyForTG(Long collectionId,Long templateId) throws DCAPIException{
    	try {
    		logger.log(Level.INFO, "Entering into changeDeploymentPolicyForTG util for:"+collectionId);
    		DataObject collnToTemplateDO = DeploymentTemplateHandler.getCollectionToTemplateDO(collectionId);
    		if (collnToTemplateDO.isEmpty()) {
    			collnToTemplateDO = SyMUtil.getPersistence().constructDataObject();
    			Row deployTemplateRow = new Row("CollnToDeployTemplate");
    			deployTemplateRow.set("TEMPLATE_ID", templateId);
    			deployTemplateRow.set("COLLECTION_ID", collectionId);
    			collnToTemplateDO.addRow(deployTemplateRow);
    			SyMUtil.getPersistence().add(collnToTemplateDO);
    		}else {
    			Row deployTemplateRow = collnToTemplateDO.getRow("CollnToDeployTemplate");
    			deployTemplateRow.set("TEMPLATE_ID", templateId);
    			collnToTemplateDO.updateRow(deployTemplateRow);
    			SyMUtil.getPersistence().update(collnToTemplateDO);
    		}
    		logger.log(Level.INFO, "Exit from changeDeploymentPolicyForTG util for:"+collectionId);
    	}catch (Exception e) {
    		logger.log(Level.WARNING, "Exception occurred while changing deployment for collectionId:"+collectionId, e);
    		throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}

    }
    /**
     * Finds the task through the collection's config data id and rewrites its day rows with type
     * 0, the same type getTestGroupDetails reads. A collection without a task is left unchanged.
     */
    public void changeInstallAfterDaysForTG(Long collectionId,int days) throws DCAPIException {
    	try {
    		logger.log(Level.INFO, "Entering into changeInstallAfterDaysForTG util for:"+collectionId);
    		Long taskId = this.patchConfigUtil.getTaskIdFromConfigDataId(DeploymentUtils.getConfigDataId(collectionId));
    		if(taskId != null) {
    			APDServiceUtil.populateTaskToDays(taskId, days, 0);
    		}
    			logger.log(Level.INFO, "Exit from changeInstallAfterDaysForTG util for collectionId: "+ collectionId);
    		}catch(Exception e) {
    			logger.log(Level.WARNING, "Exception occurred while changing deployment for collection: "+collectionId, e);
    			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
    		}
    }
    
    /**
     * Checks MSP access and that the collection is one of the customer's test groups. It then
     * loads only the AlertSettings rows keyed by the collection id and passes them to the static
     * reader.
     */
    public TestGroup.NotificationSettings getNotificationSettings(Long customerId,Long userId, Long collectionID) throws DCAPIException  {
    	boolean accessible = isCollectionAccessible(customerId, userId, collectionID);
    	HashMap logData = new HashMap();
		if (!accessible) {
			logData.put("remarks", "Action failed due to user don't have access for this TG");
			throw notAuthorizedAPIException;
		}
		if(!isValidTG(collectionID, customerId)) {
			logger.log(Level.SEVERE, "No valid collectionId "+collectionID);
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "invalid collection id");
		}
    	TestGroup testGroup;
		try {
			testGroup = new TestGroup();
			Criteria criteria = new Criteria(Column.getColumn("AlertSettings", "ALERT_PARAM_ID"), collectionID, QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get("AlertSettings", criteria);
			testGroup = getNotificationSettings(userId, testGroup, dataObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured in getting Notification Settings", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
		return testGroup.getNotificationSettings();
    }

    /**
     * An AlertSettings row means notifications are on, with its EMAIL_ADDR converted into the
     * address list. No row means off, prefilled with the user's contact email. Push notifications
     * are on only when the stored user string is non-blank; for example, 5,7 gives users [5, 7]. A
     * non-numeric entry fails the parse and becomes an internal error.
     */
    public static TestGroup getNotificationSettings(Long userId, TestGroup testGroup, DataObject dataObject) throws DCAPIException {
        try {
        	TestGroup.NotificationSettings notificationSettings = new TestGroup.NotificationSettings();
			Row mailSettingsRow = dataObject.getRow("AlertSettings");
			String pushNotifyUsers = "";
			if (mailSettingsRow != null) {
				String email = (String) mailSettingsRow.get("EMAIL_ADDR");
				Object pushNotificationId = mailSettingsRow.get("PUSH_NOTIFICATION_ID");
				if(pushNotificationId != null) {
					pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByNotificationId((Long) pushNotificationId);
				}
				notificationSettings.setEnabled(true);
				notificationSettings.setEmailAddressList(Utils.convertToList(email));
				
			}else {
				Properties contactInfoProp = DCCoreUserHandler.getContactInfoProp(userId);
				String email = contactInfoProp.getProperty("EMAIL_ID");
				notificationSettings.setEnabled(false);
				notificationSettings.setEmailAddressList(Utils.convertToList(email));
			}
			PushNotificationSettings pushNotificationSettings = new PushNotificationSettings();
			if (pushNotifyUsers != null && !pushNotifyUsers.trim().isEmpty()) {
				pushNotificationSettings.setEnabled(true);
				String[] users = pushNotifyUsers.split(",");
				List<Long> userList = new ArrayList<>();
				for (String pushNotifyUser : users) {
					userList.add(Long.parseLong(pushNotifyUser));
				}
				pushNotificationSettings.setUserList(userList);
			}else {
				pushNotificationSettings.setEnabled(false);
			}
			notificationSettings.setPushNotificationSettings(pushNotificationSettings);
			testGroup.setNotificationSettings(notificationSettings);
			return testGroup;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in getting Notification Settings", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
		
    }
    
    /**
     * True when the collection belongs to the customer and its config data uses one of the three
     * config ids constructConfigProps assigns (154, 454, 854). Any exception gives false, which
     * callers report as an invalid collection id.
     */
    public static boolean isValidTG(Long collectionId, Long customerId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
            int[] types = {154,454, 854};
            Criteria configTypeCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), types, QueryConstants.IN);
            configTypeCrit = configTypeCrit.and(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            configTypeCrit = configTypeCrit.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            selectQuery.setCriteria(configTypeCrit);
            logger.log(Level.INFO, "Query to check isValidTG " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            return dmDataSetWrapper.getSize() > 0;
        } catch (DataAccessException ex) {
            logger.log(Level.INFO, "Exception occured in checking isValidTG ", ex);
            return false;
        }catch (Exception e) {
			return false;
		}
    }
    
    /**
     * Returns the collection's approval rows, or null on a data access error; getApprovaldays
     * treats null like an empty result.
     */
    public static DataObject approvalData(Long collectionId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToApprovalSettings"));
            selectQuery.addSelectColumn(Column.getColumn("CollectionToApprovalSettings", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("CollectionToApprovalSettings", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            return  dataObject;
        } catch (DataAccessException ex) {
            logger.log(Level.INFO, "Exception occured in checking isValidTG ", ex);
            return  null;
        }
    }
    
    /**
     * Takes the collection's patches that are installed under it (see getInstalledPatchList); if
     * there are none, the result is false. Otherwise it is true only when none of them has a
     * CustomerPatchStatus row for the customer. For example, installed [10, 11] with a row for 11
     * gives false. Errors also give false.
     */
    public static boolean isPatchesYetToApprovePresent(Long collectionId,Long customerId) {
    	DataObject dataObject = null;
		try {
			List installedPatchList = TestGroupService.getInstalledPatchList(collectionToPatchData(collectionId), collectionId);
			if (installedPatchList.isEmpty()) {
				return false;
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
			Criteria criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"),installedPatchList.toArray(),QueryConstants.IN);
			criteria = criteria.and(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),customerId,0);
			selectQuery.setCriteria(criteria);
			dataObject = SyMUtil.getPersistence().get(selectQuery);
			} catch (Exception e) {
			logger.log(Level.INFO, "Exception in isPatchesYetToApprovePresent ", e);
			return false;
			}
		 if (dataObject.isEmpty()) {
			 return true;
		 }
			 return false;
    }
    
    /**
     * Patch ids in CollectionToPatch for the collection. The joins are inner joins, so a
     * collection without a config-data task link gives an empty list even if it has patch rows.
     * Errors also give an empty list.
     */
    public static List collectionToPatchData(Long collectionId) {
        try {
             SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("Collection"));
             taskQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
             taskQuery.addJoin(new Join("CfgDataToCollection", "ConfigDataToTask", new String[]{"CONFIG_DATA_ID"},new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
             taskQuery.addJoin(new Join("Collection", "CollectionToPatch", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
             taskQuery.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"),collectionId, QueryConstants.EQUAL));
             taskQuery.addSelectColumn(Column.getColumn("ConfigDataToTask", "CONFIG_DATA_ID"));
             taskQuery.addSelectColumn(Column.getColumn("ConfigDataToTask", "TASK_ID"));
             taskQuery.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
             taskQuery.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
             DataObject dobj = SyMUtil.getPersistence().get(taskQuery);
             return  EPMPatchUtil.getInstance().getColumnValuesAsList(dobj, "CollectionToPatch", "PATCHID");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting patch from collectionToPatch ", e);
        }
         return new ArrayList();

        }
     
    /**
     * Update ids enabled (STATUS true) on the task whose definitions belong to the given platform
     * with DEFAULT_STATUS 0. DataAccessException propagates to the caller, and no matching rows
     * give an empty list.
     */
    public static List<Integer> getSelectedUpdatesFromAPDTask(long taskId, int platform) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTaskToUpdates"));
		selectQuery.addJoin(new Join("APDTaskToUpdates", "UpdateDefinition", new String[]{"UPDATE_ID"}, new String[]{"UPDATEID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("UpdateDefinition", "UpdateDefToPlatform", new String[]{"UPDATEID"}, new String[]{"UPDATEID"}, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("APDTaskToUpdates", "TASK_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"));
		Criteria criteria = new Criteria(Column.getColumn("APDTaskToUpdates", "TASK_ID"), Long.valueOf(taskId), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("APDTaskToUpdates", "STATUS"), Boolean.TRUE, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		Criteria platformIdCri = new Criteria(Column.getColumn("UpdateDefToPlatform", "PLATFORM_ID"), Integer.valueOf(platform), QueryConstants.EQUAL);
		Criteria defaultStatusCri = new Criteria(Column.getColumn("UpdateDefToPlatform", "DEFAULT_STATUS"), Integer.valueOf(0), QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria.and(platformIdCri).and(defaultStatusCri));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

		List<Integer> updateIds = new ArrayList();
		if (!dataObject.isEmpty())
		{
			Iterator itr = dataObject.getRows("APDTaskToUpdates");
			while (itr.hasNext())
			{
				Row row = (Row)itr.next();
				updateIds.add((Integer)row.get("UPDATE_ID"));
			}
		}
		return updateIds;
	}
    
    /**
     * Returns the Resource NAME when the id is a custom group, or null when it is not or the query
     * fails; createOrModifyTestGroup treats null as a name mismatch.
     */
    public String getCustomGroupNameByCGId(Long cgID) {
    	String cgName = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
			selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgID, QueryConstants.EQUAL));
			
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("Resource");
				cgName = String.valueOf(row.get("NAME"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getCGNameForID : {0} ", new Object[]{e});
		}
		return cgName;
	}
}
