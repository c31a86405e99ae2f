/*
 * Serves the APD REST endpoints: it creates, reads, modifies, suspends, resumes and deletes APD
 * tasks, where each task is a TaskDetails row linked through relation tables to a configuration
 * collection, a user, a customer and a platform. Most mutating calls first rebuild the task's
 * current target data and pass it to TargetUtil.validateTargetforTechnicianScope before changing
 * anything. Creation and modification check the name, deployment policy and deadline/reboot
 * options, write update, severity, application and notification rows, and then hand the built
 * Properties to ConfigRequestHandler. Read methods fill a caller-supplied HashMap with the
 * settings read back from the same tables. The instance field taskMsg carries the last localized
 * status message between calls on one instance.
 */
package com.me.uems.patch_mgmt.deployment.apd.api.v1.service;

import com.adventnet.sym.webclient.configurations.SYMConfigUtilCore;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtilCore;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.filter.FilterHandlerCore;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.filter.TargetGenerationUtilCore;
import com.adventnet.sym.server.patch.util.PatchAPIUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.patch.util.QuickUpdatesUtil;
import com.adventnet.sym.server.util.MSPAuthorizationUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.webclient.configurations.views.ViewConfigTableRetrieverAction;
import com.adventnet.sym.webclient.tools.ToolsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.util.ConfigurationUtilCore;
import com.me.dc.configuration.core.TargetUtil;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.dc.patch.util.Utils;
import com.me.dc.tools.util.WakeOnLANCoreUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.ecp.deployment_policy.util.DeploymentPolicyAuthorizationUtil;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.deployment.apd.util.APDAlertsUtil;
import com.me.uems.patch_mgmt.deployment.apd.util.APDServiceUtil;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.deployment.common.DeploymentUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class APDService {

    /**
     * Supplies the task-to-collection and task-to-platform lookups, the name-clash check and the
     * writers for update and severity rows, used by both creation and modification.
     */
    PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
    private DeploymentUtils deploymentUtils = DeploymentUtils.getInstance();
    /**
     * Converts JSONObject target payloads into maps; suspend, resume, delete and the notification
     * and expiry modifiers cast its result to Hashtable, so they depend on that return type.
     */
    Utils apiUtilObj = new Utils();
    PatchAPIUtil patchAPIUtil = new PatchAPIUtil();
    DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
    /**
     * Localized status message of the most recent successful action on this instance. Suspend,
     * resume and delete only overwrite it, add and modify also copy it into their response under
     * taskMsg, and showAPDTaskList loads it from the request's Msg entry.
     */
    String taskMsg = "";

    /**
     * Scheduler name for the repeating failure notification that updateFailureAndReportNotify
     * creates; the push-notification call there passes the same text as a literal.
     */
    public final String alertName = "apd-alert";
    /**
     * Scheduler name for the periodic deployment report notification, used only when
     * reportNotifyEnable is set.
     */
    public final String dailyAlertName = "apd-daily-alert";
    private static Logger logger = Logger.getLogger( "AutomaticPatchDeploymentLogger" );
    private static Logger actionLogger = Logger.getLogger("PatchActionLogger");

    /**
     * Maps the update-type IDs stored in APDTaskToUpdates.UPDATE_ID to the keys getAllUpdates
     * writes back. IDs 4, 9 and 12 become the boolean request keys definitionUpdates, driver and
     * bios, ID 2 becomes the third-party severity key, and the other handled IDs become OS update
     * names. The IDs must match the ones the populate methods insert, or a saved task reads back
     * differently.
     */
    private static final HashMap<Integer, String> supportedUpdates = new HashMap();
    
	static {
		supportedUpdates.put(0, "Security");
		supportedUpdates.put(1, "Non Security");
		supportedUpdates.put(2, "tpSeverities");

		supportedUpdates.put(3, "updates");
		supportedUpdates.put(4, "definitionUpdates");

		supportedUpdates.put(5, "Service Pack");
		supportedUpdates.put(6, "Feature Packs");
		supportedUpdates.put(7, "Rollups");

		supportedUpdates.put(8, "tools");
		supportedUpdates.put(9, "driver");
		supportedUpdates.put(10, "Optional Updates");
		supportedUpdates.put(11, "Preview Rollups");
		supportedUpdates.put(12, "bios");
	}
    
    /**
     * Returns the task's alert settings in the layout that updateAlertSettingsInForm produces. An
     * unknown task ID is rejected first, and that rejection is rethrown with HTTP 500 and the
     * message Invalid taskID. updateAlertSettingsInForm logs its own lookup errors, so they never
     * reach this method, and a known task with unreadable settings still returns defaults.
     */
    public HashMap getNotificationSettingForTask(Long taskID) throws DCAPIException {
        logger.log(Level.INFO, "Enter getNotificationSettingForTask....");
        try {
            Long taskId = taskID;
            HashMap response = new HashMap();
            // taskIDExist is checked first so that an unknown ID yields an error, not the default
            // settings that updateAlertSettingsInForm returns for a task with no alert row.
            Boolean isTaskIDExist = DeploymentUtils.getInstance().taskIDExist(taskID);
            if (!isTaskIDExist) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[] {});
            }
            response = updateAlertSettingsInForm(taskId, response);

            logger.log(Level.INFO, "NotificationSettingForTask data : " + response);
            logger.log(Level.INFO, "Exit getNotificationSettingForTask....");
            return response;
        } catch(DCAPIException exp) {
            logger.log( Level.INFO, "Invalid taskID...", exp.getMessage() );
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[] {});
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while showing task status details...",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error",new String[]{});
        }
    }

    /**
     * Returns collectionId, taskExpiryEnabled and expiryDate for one task; the last two are copied
     * from the EXPIRY_ENABLE and EXPIRY_PERIOD entries of APDUtil.getAPDExpirySettings. Unlike
     * initialiseFormWithExpirySettings, which swallows failures, any error here becomes a
     * DCAPIException with HTTP 500.
     */
    public HashMap getExpirySettingForTask(Long taskID) throws DCAPIException {
        logger.log(Level.INFO, "Enter getExpirySettingForTask....");
        HashMap response = new HashMap();
        try {
            Boolean isTaskIDExist = DeploymentUtils.getInstance().taskIDExist(taskID);
            if (!isTaskIDExist) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[] {});
            }
            Hashtable expiryHash = APDUtil.getAPDExpirySettings(taskID);
            long collectionId = patchConfigUtil.getCollectionIdFromTask(taskID);
            response.put("collectionId", collectionId );
            // A missing entry in expiryHash is stored as a null value rather than left out,
            // because HashMap accepts null values.
            response.put("taskExpiryEnabled", expiryHash.get("EXPIRY_ENABLE"));
            response.put("expiryDate", expiryHash.get("EXPIRY_PERIOD"));

            logger.log(Level.INFO, "getExpirySettingForTask data : " + response);
            logger.log(Level.INFO, "Exit getExpirySettingForTask....");
            return response;
        } catch(DCAPIException exp) {
            logger.log( Level.INFO, "Invalid taskID...", exp.getMessage() );
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Ivalid taskID", new String[] {});
        } catch (Exception exp) {
            logger.log(Level.INFO,"Exception while showing task status details...",exp);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error",new String[]{});
        }
    }

    /**
     * Suspends each listed APD task in order, after checking that the caller's technician scope
     * covers the task's current targets. Processing stops at the first ID that fails for any
     * reason. Tasks handled before it stay suspended, but the method throws, so the caller gets no
     * response for them. On success the response maps each Long task ID to the boolean from
     * APDUtil.suspendAPDTask.
     */
    public HashMap suspendTask(ArrayList<String> taskIDs, SecurityContext securityContext) throws DCAPIException {
        logger.log(Level.INFO, "Enter suspendTask....");
        HashMap response = new HashMap();
        // Reused across iterations and logged in the finally block once per ID, so each security
        // log line carries the current task's name and remark; a value left by the previous task
        // stays until it is overwritten.
        HashMap logData = new HashMap();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        for (String taskIDStr : taskIDs) {
            try {
                // A non-numeric ID raises NumberFormatException. The generic catch turns it into
                // the internal error, which also ends the loop.
                Long taskID = Long.valueOf(taskIDStr);
                long collectionId = patchConfigUtil.getCollectionIdFromTask(taskID);
                Object remarksArgs = DeviceMgmtTaskUtil.getInstance().getTaskNamefromTaskID(taskID);
                logData.put("taskName", remarksArgs.toString());
                // The target data sits in the response map only to hand it to the scope check. It
                // is removed right after validation so it never appears in the returned map.
                response.put("targetData", apiUtilObj.jsonObjectToMap(TargetGenerationUtil.getTargetData(collectionId, "FilterToCollection", "COLLECTION_ID", dcUser.getLoginID())));
                ConfigCollection configCollection = new ConfigCollection();
                Hashtable targetData = (Hashtable) response.get("targetData");
                configCollection.targetData = new JSONObject(targetData).toString();
                try {
                    // A scope violation records its error code in the remark and rethrows. The
                    // outer catch below then replaces both the remark and the exception with the
                    // generic internal error.
                    TargetUtil.validateTargetforTechnicianScope(configCollection, dcUser.getLoginID());
                } catch (DCAPIException e) {
                    logData.put("remarks", "error occurred while suspending apd task with errocode:" + e.getErrorCode());
                    throw new DCAPIException(e.getErrorCode(), "dc.rest.api_internal_error", new String[] {});
                }
                response.remove("targetData");
                // The suspension runs only after scope validation has passed. The event log and
                // taskMsg that follow use the task name fetched before the change.
                boolean isSuspended = APDUtil.suspendAPDTask(taskID);
                String  owner = dcUser.getName();
                String i18n = "desktopcentral.webclient.admin.APDTask_suspended";
                Long customerId = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskID);
                // The event entry is tied to the customer looked up from the task, not to the
                // caller's current customer context.
                dcEventLogUtil.addEvent(123, owner, null, i18n, remarksArgs, false, customerId);
                taskMsg = I18N.getMsg(i18n, new Object[] { remarksArgs });
                logData.put("remarks", "task suspended successfully");
                response.put(taskID, isSuspended);
                logger.log(Level.FINE, "suspendTask data : " + response);
                logger.log(Level.INFO, "Exit suspendTask....");
            } catch (Exception exp) {
                logData.put("remarks", "Error occurred while suspending task");
                logger.log(Level.INFO, "Exception while suspend task...", exp);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
            } finally {
                SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
            }
        }
        return response;
    }

    /**
     * Works like suspendTask but calls APDUtil.resumeAPDTask. It uses the same scope check on the
     * task's current targets, the same stop-at-first-failure loop and the same per-ID security log
     * line, and stores the resumed flag under each Long task ID.
     */
    public HashMap resumeTask(ArrayList<String> taskIDs, SecurityContext securityContext) throws DCAPIException {
        logger.log(Level.INFO, "Enter resumeTask....");
        HashMap response = new HashMap();
        HashMap logData = new HashMap();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        for (String taskIDStr : taskIDs) {
            try {
                Long taskID = Long.valueOf(taskIDStr);
                long collectionId = patchConfigUtil.getCollectionIdFromTask(taskID);
                Object remarksArgs = DeviceMgmtTaskUtil.getInstance().getTaskNamefromTaskID(taskID);
                logData.put("taskName", remarksArgs.toString());
                response.put("targetData", apiUtilObj.jsonObjectToMap(TargetGenerationUtil.getTargetData(collectionId, "FilterToCollection", "COLLECTION_ID", dcUser.getLoginID())));
                ConfigCollection configCollection = new ConfigCollection();
                Hashtable targetData = (Hashtable) response.get("targetData");
                configCollection.targetData = new JSONObject(targetData).toString();
                try {
                    TargetUtil.validateTargetforTechnicianScope(configCollection, dcUser.getLoginID());
                } catch (DCAPIException e) {
                    // Unlike suspendTask, the scope failure is also written to the main log at
                    // WARNING before the outer catch converts it to the generic internal error.
                    logger.log(Level.WARNING,"error occurred while resuming apd task..", e );
                    logData.put("remarks", "error occurred while resuming apd task with errocode:" + e.getErrorCode());
                    throw new DCAPIException(e.getErrorCode(), "dc.rest.api_internal_error", new String[] {});
                }
                response.remove("targetData");
                boolean isResumed = APDUtil.resumeAPDTask(taskID);
                String  owner = dcUser.getName();
                String i18n = "desktopcentral.webclient.admin.APDTask_resumed";
                Long customerId = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskID);
                dcEventLogUtil.addEvent(123, owner, null, i18n, remarksArgs, false, customerId);
                taskMsg = I18N.getMsg(i18n, new Object[] { remarksArgs });
                logData.put("remarks", "task resumed successfully");
                response.put(taskID, isResumed);
                logger.log(Level.FINE, "resumeTask data : " + response);
                logger.log(Level.INFO, "Exit resumeTask....");
            } catch (Exception exp) {
                logData.put("remarks", "Error occurred while resuming task");
                logger.log(Level.INFO,"Exception while resume task...",exp);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error",new String[]{});
            } finally {
                SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
            }
        }
        return response;
    }

	/**
	 * Deletes each listed APD task after the same technician-scope check, then clears the
	 * collection's logs and records an event. The task name, collection ID and customer ID are all
	 * read before APDUtil.deleteAutomatePatchTask runs, because the task-based lookups need the
	 * task rows. As in suspendTask, the first failing ID aborts the loop with a generic internal
	 * error.
	 */
	public HashMap deleteTask(ArrayList<String> taskIDs, SecurityContext securityContext) throws DCAPIException {
		logger.log(Level.INFO, "Enter deleteTask....");
		HashMap response = new HashMap();
		HashMap logData = new HashMap();
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		for (String taskIDStr : taskIDs) {
			try {
				Long taskID = Long.valueOf(taskIDStr);
				String taskName = DeviceMgmtTaskUtil.getInstance().getTaskNamefromTaskID(taskID);
				logData.put("taskName", taskName);
				long collectionId = patchConfigUtil.getCollectionIdFromTask(taskID);
				response.put("targetData", apiUtilObj.jsonObjectToMap(TargetGenerationUtil.getTargetData(collectionId, "FilterToCollection", "COLLECTION_ID", dcUser.getLoginID())));
				ConfigCollection configCollection = new ConfigCollection();
				Hashtable targetData = (Hashtable) response.get("targetData");
				configCollection.targetData = new JSONObject(targetData).toString();
				try {
					TargetUtil.validateTargetforTechnicianScope(configCollection, dcUser.getLoginID());
				} catch (DCAPIException e) {
					logger.log(Level.WARNING, "Error occurred while deleting APD....", e);
					logData.put("remarks", "Error occurred while deleting APD with errorCode:" + e.getErrorCode());
					// The scope exception is rebuilt with its own code and message, yet the outer
					// catch still turns it into the generic internal error.
					throw new DCAPIException(e.getErrorCode(), e.getMessage(), new String[] {});
				}
				response.remove("targetData");
				Long customerId = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskID);
				APDUtil.deleteAutomatePatchTask(taskID);
				// ConfigurationUtilCore.clearLogs gets the collection ID captured before the task
				// was deleted.
				ConfigurationUtilCore.clearLogs(collectionId);
				String  owner = dcUser.getName();
				String i18n = "desktopcentral.webclient.admin.APDTask_deleted";
				Object remarksArgs = taskName;
				dcEventLogUtil.addEvent(123, owner, null, i18n, remarksArgs, false, customerId);
				// taskMsg uses the generic custom-group deletion message key, while the event log
				// above uses the APD-specific key.
				taskMsg = I18N.getMsg("desktopcentral.admin.customGroup.deleted_successfully", new Object[] { taskName });
				logData.put("remarks", "task deleted successfully");
				// Every task that reaches this point is reported as true; a failed deletion throws
				// instead of storing false.
				response.put(taskID, true);
				logger.log(Level.FINE, "deleteTask data : " + response);
				logger.log(Level.INFO, "Exit deleteTask....");
			} catch (Exception exp) {
				logData.put("remarks", "Error occurred while deleting APD");
				logger.log(Level.INFO,"Exception while delete task...",exp);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error",new String[]{});
			} finally {
				SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
			}
		}
		return response;
	}

    /**
     * Prepares the APD task list page by annotating the caller's request map. It records the
     * vulnerability DB update flag, toggles the VUL_DB_NOT_UPTODATE_APD banner, adds the caller's
     * restrict and strict flags, and moves any pending Msg into taskMsg. When the SQL sync flag is
     * set, it returns early after DeploymentUtils adds its update-DB parameters, so Msg and
     * quitWizard stay in the map in that case.
     */
    public HashMap showAPDTaskList(HashMap request) throws DCAPIException {
        logger.log( Level.INFO, "Entering showAPDTaskList....");
        try {
            DCUser dcUser = (DCUser) request.get("dcUser");
            Long loginID = dcUser.getLoginID();
            String updateDB = DBCrawlerSyncUtil.getStaticCrawlerParam("db_update");
            request.put("dbUpdate", updateDB);
            // The banner is hidden when db_update is exactly "true" or on SAS. This comparison is
            // case-sensitive, so a stored "TRUE" unhides the banner, while the sync check below
            // ignores case.
            if ((updateDB!=null && updateDB.equals("true")) || CustomerInfoUtil.isSAS()){
                MessageProvider.getInstance().hideMessage("VUL_DB_NOT_UPTODATE_APD");
            }else {
                MessageProvider.getInstance().unhideMessage("VUL_DB_NOT_UPTODATE_APD");
            }
            // Strict mode needs only the RESTRICT_USER_TASKS role. Restrict mode also requires
            // that the user lacks Common_Write, so a user holding both roles is strict but not
            // restricted.
            boolean isStrictMode = DMUserHandler.isUserInRole(loginID, "RESTRICT_USER_TASKS");
            String syncInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("sql_sync_inprogress");
            boolean isRestrictMode = !DCCoreUserHandler.isUserInRole(loginID, "Common_Write") && DCCoreUserHandler.isUserInRole(loginID, "RESTRICT_USER_TASKS");
            request.put("isRestrictMode", isRestrictMode);
            request.put("isStrictMode", isStrictMode);
            if(syncInProgress != null && syncInProgress.equalsIgnoreCase("true")){
                deploymentUtils.setupdateDBParamsinRequest(request);
                return request;
            }
            // A pending message passed in under Msg is moved into taskMsg and removed, so it is
            // not echoed back in the returned map.
            Object msg = request.get("Msg");
            if(msg != null) {
                taskMsg = (String) msg;
                request.remove("Msg");
            }
            request.remove("quitWizard");
            logger.log( Level.INFO, "APDTaskList " + request);
            logger.log( Level.INFO, "Exit showAPDTaskList....");
            return request;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting APDTask list", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
        }
    }

    /**
     * Builds the full detail view of one APD task into the caller's request map, which must carry
     * taskId as a Long and dcUser. It checks the task exists, fills in the selected updates and
     * applies the MSP customer check. It then adds deadline, target, expiry, alert, task row,
     * deployment and write-access data, and finally a derived taskStatus. Several branches return
     * the partly filled map early, so callers cannot assume every key is present.
     */
    public HashMap viewTaskStatus(HashMap request,Boolean excludeTargets) throws DCAPIException {
        logger.log(Level.INFO, "Enter into viewTaskStatus method");
        try {
        	Long taskID = (Long) request.get("taskId");
			Boolean isTaskIDExist = DeploymentUtils.getInstance().taskIDExist(taskID);
            if (!isTaskIDExist) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[] {});
            }
            DCUser dcUser = (DCUser) request.get("dcUser");
            logger.log( Level.INFO, "In viewTaskStatus method.., taskID :"+request.get("taskId"));
            request.put("isDirectDownloadEnabled", PatchUtil.getInstance().isDSDirectDownloadEnabled());
            // getAllUpdates writes osUpdates, tpSeverities and the driver, bios and
            // definitionUpdates flags straight into request. It swallows its own errors, so a
            // failed lookup leaves those keys partly unset instead of failing the view.
            getAllUpdates(taskID, request);
            Long customerID = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskID);
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // On MSP setups, isAccessible may set setFooter to Boolean.FALSE. If the technician is
            // mapped to at least one customer but not to this task's customer, the method returns
            // at once with setFooter set to the string "false" and none of the later keys. An
            // empty mapping list skips this customer check.
            if (isMSP){
                isAccessible(taskID, request);
                Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                List customerMappedList = PatchUtil.getInstance().getMSPCustomersMappedToTechnician(userID);
                if (customerMappedList.size()>0 && !customerMappedList.contains(customerID)) {
                    request.put("setFooter", "false");
                    return request;
                }
            }
            // Target data and the scope lists below are computed with the login ID returned for
            // PatchMgmt, not with the caller's dcUser login ID.
            Long loginID = DMUserHandler.getLoginId("PatchMgmt");
            long collectionId   =   patchConfigUtil.getCollectionIdFromTask(taskID);
            int platFormID = patchConfigUtil.getTaskPlatForm(taskID);
            HashMap deadlineSettings = APDUtil.getAPDDeadlineDetails(collectionId);
            request.put("deadlineSettings", deadlineSettings);

            //setTargetLastModifiedDetails
            new APDServiceUtil().setTargetLastModifiedDetails(taskID, request);
            
            // When excludeTargets is null or false, targetData and targetTypes are included; only
            // Boolean.TRUE omits them, which skips the two target lookups.
            if(null ==excludeTargets || !excludeTargets) {
                request.put("targetData", apiUtilObj.jsonObjectToMap(TargetGenerationUtil.getTargetDataNewPayload(collectionId, "FilterToCollection", "COLLECTION_ID", loginID)));
                request.put("targetTypes", apiUtilObj.jsonObjectToMap(TargetGenerationUtil.getTargetTypesList(loginID, "Computer", platFormID)));
            }
            request.put("collectionId", collectionId);
            // Both helpers catch their own exceptions, so missing expiry or alert data leaves
            // absent or default keys instead of raising an error.
            initialiseFormWithExpirySettings(taskID,request);
            updateAlertSettingsInForm(taskID, request);
            request.put("currentRefreshTime", System.currentTimeMillis());
            DataObject taskDO =	DeviceMgmtTaskUtil.getInstance().getTaskDetailsDO(taskID);
            // If the task's TaskDetails row is gone, the method returns what it has gathered so
            // far, without label, status or write-access keys.
            if(taskDO.isEmpty()){
                logger.log(Level.INFO, "No Such task data in DB...");
                return request;
            }
            Row taskRow = taskDO.getRow("TaskDetails");
            String label = (String)taskRow.get("TASKNAME");
            String description =(String)taskRow.get("DESCRIPTION");
            Long creationTime = (Long)taskRow.get("CREATIONTIME");
            String modifiedBy = deploymentUtils.lastModifiedBy(taskID);
            request.put("label", label);
            request.put("platformId", platFormID);
            request.put("description", description);
            request.put("creationTime", com.me.devicemanagement.framework.server.util.Utils.getEventTime(creationTime));
            request.put("modifiedBy", modifiedBy);
            deploymentUtils.populateDeploymentCriteria(request, taskID);
            deploymentUtils.addDeploymentSettingsData(request, collectionId);
            deploymentUtils.populateOSAndTPApplications(request, taskID);
            String taskStatus = "Active";
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            // Write access needs the PatchMgmt_Write role. setscopeDetails then puts
            // adminUserList, excludeROCGUserID and excludecollID into request. Access is granted
            // when the current login holds All_Managed_Computer, or when the task's owner is in
            // neither user list and its collection is not in excludecollID. Example: owner 7 in
            // adminUserList without All_Managed_Computer gives false. Non-admin callers need all
            // three lists present; a missing one raises NullPointerException, which ends as an
            // internal error.
            Boolean hasWriteAccess=false;
            if(dcUser.isUserInRole("PatchMgmt_Write")) {
                ViewConfigTableRetrieverAction viewconf=new ViewConfigTableRetrieverAction();
                viewconf.setscopeDetails(loginID,userID,request);
                ArrayList adminUserList = (ArrayList) request.get("adminUserList");
                ArrayList excludeROCGUserID = (ArrayList) request.get("excludeROCGUserID");
                ArrayList excludecollID = (ArrayList) request.get("excludecollID");
                Long userId = new PatchConfigUtil().getUserIdForTask(taskID);
                Boolean isAdmin = DMUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), "All_Managed_Computer");
                if(isAdmin || !(adminUserList.contains(userId) || excludeROCGUserID.contains(userId) || excludecollID.contains(collectionId))) {
                    hasWriteAccess=true;
                }
            }
            request.put("hasWriteAccess", hasWriteAccess);
            // The scope lists only feed the decision above, so they are removed and not returned
            // to the client.
            request.remove("excludeROCGUserID");
            request.remove("excludecollID");
            request.remove("adminUserList");
            // taskStatus starts as Active. Collection status 5 replaces it with suspended and
            // status 75 with expired; any other status stays Active.
            int collStatus = CollectionUtil.getCollectionStatus(collectionId);
            if(collStatus == 5){
                taskStatus = "suspended";
            }
            if(collStatus == 75){
                taskStatus = "expired";
            }
            if(request.get("scanStatusId") != null){
                request.put("scanStatusId",request.get("scanStatusId"));
            }
            if(request.get("deployStatusId") != null){
                request.put("deployStatusId",request.get("deployStatusId"));
            }
            if(request.get("downloadStatusId") != null){
                request.put("downloadStatusId",request.get("downloadStatusId"));
            }
            boolean isDepFileTabPresent = patchConfigUtil.isDepFileTabPresent(collectionId);
            request.put("hasDepFiledownloadFailure", isDepFileTabPresent);
            boolean isDepDownloadTabPresent=false;
            // The dependency download tab is looked up only for platform 3 with direct download
            // disabled; every other case reports false without a query.
            if(platFormID == 3 && !PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                isDepDownloadTabPresent = PatchAPIFactoryProvider.getAutoPatchAPI().isDepDownloadTabPresent(collectionId,211);
            }
            request.put("isDepDownloadTabPresent", isDepDownloadTabPresent);
            long modifiedTime   =   CollectionUtil.getModifiedTime(collectionId);
            request.put("taskStatus",taskStatus);
            request.put("modifiedTime",com.me.devicemanagement.framework.server.util.Utils.getEventTime(modifiedTime));
            logger.log( Level.INFO, "Task details " + request);
            logger.log( Level.INFO, "Exit from viewTaskStatus method");
            return request;
        }catch(DCAPIException exp){
        	logger.log( Level.INFO, "Exception while showing task status details...", exp );
        	throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
        } catch (Exception exp) {
            logger.log(Level.INFO,"Exception while showing task status details...",exp);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error",new String[]{});
        }
    }

    /**
     * Creates an APD task from the wizard payload. It checks scope, name, deployment policy and
     * deadline options, writes the task and its related rows through populateBasicData and the add
     * helpers, and persists the configuration collection through ConfigRequestHandler. It then
     * applies expiry settings and schedules a delayed deployment summary. The caller's
     * configFieldsMap is modified in place. Rows written before a failing step stay in place,
     * because nothing here removes them.
     */
    public HashMap addTaskDetails(Long customerId, HashMap configFieldsMap, DCUser dcUser) throws DCAPIException {
        HashMap logData = new HashMap();
        logger.log( Level.INFO, "Entering addTaskDetails method ....");
        actionLogger.log( Level.INFO, " data from client : "+configFieldsMap);

        HashMap response = new HashMap();
		Long templateId = -1L;
		int deploymentType = 0;
        String taskName = (String)configFieldsMap.get("label");    
        logData.put("taskName", taskName);
        Long taskId = -1L;
        // Names longer than 100 characters are rejected. A missing label raises
        // NullPointerException here, outside the try, so it reaches the caller without being
        // converted.
        boolean isTaskNameLimitExceed = taskName.length() > 100 ? true : false;
        // isTaskNameAvailable returns true when the name is already in use. -1 is passed because
        // the task has no ID yet.
        boolean isTaskNameExist = patchConfigUtil.isTaskNameAvailable(taskName,taskId,false);
        Long loginID   =   dcUser.getLoginID();
        ConfigCollection configCollection = new ConfigCollection();
		LinkedHashMap targetData = (LinkedHashMap) configFieldsMap.get("targetData");
		// The new-format target payload is converted to the old format. configFieldsMap.targetData
		// is replaced by that string, so the config properties built later carry the same targets
		// that were validated.
		configCollection.targetData = TargetGenerationUtilCore.targetPayloadWrapperNewToOld(new JSONObject(targetData)).toString();
		configFieldsMap.put("targetData", configCollection.targetData);
		// Scope validation runs before the try block, so its DCAPIException reaches the caller
		// unchanged and nothing has been written yet.
		TargetUtil.validateTargetforTechnicianScope(configCollection, loginID);
        // These two rejections write the security log line themselves because they happen outside
        // the try and its finally block.
        if(isTaskNameLimitExceed){
            logData.put("remarks", "Task Name contains more than 100 characters");
            SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Task name maximum character exceeds", new String[] {});
         }else if(isTaskNameExist) {
            logData.put("remarks", "Already a task with this name");
            SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "taskID already exist", new String[] {});
        }
        logger.log(Level.INFO, "Task name not exist in db...");
        Properties collProps = null;
        Integer platFormID = (Integer)configFieldsMap.get("platformId");
        
		// deploymentType defaults to 0. Value 1 is the publish-only case named in the log message
		// below. Every other value requires a templateId, and a missing one raises
		// NullPointerException outside the try.
		if (configFieldsMap.containsKey("deploymentType")) {
			deploymentType = Integer.parseInt(configFieldsMap.get("deploymentType").toString());
		}
		
		if(deploymentType != 1) {
			templateId = Long.parseLong(configFieldsMap.get("templateId").toString());
			// Policy access is checked before any write, and an exception from the accessibility
			// call leaves this method unwrapped.
			DeploymentPolicyAuthorizationUtil.getInstance().isDeploymentPolicyAccessible(templateId, customerId, dcUser);
			Integer deploymentPolicyPlatform = ConfigDeployService.getDeploymentPolicyPlatform(templateId);
			// A policy platform of -1 imposes no constraint; otherwise it must equal platformId.
			// Example: a policy for platform 2 with a platformId 1 task is rejected with
			// CONFIG_DEPLOY_POLICY_INVALID, thrown outside the try so the code survives.
			if (deploymentPolicyPlatform != -1 && !deploymentPolicyPlatform.equals(platFormID)) {
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_DEPLOY_POLICY_INVALID, "APD Task platform id and chosen deployment policy custom script platform id not matched", new String[] {});
		}
		} else {
			logger.log(Level.INFO, "This is Publish Only Task");
		}
		try {
			HashMap deadlineSettings = (HashMap) configFieldsMap.get("deadlineSettings");
			// Deadline checks apply only when deadlineSettings is a non-empty map. These
			// DCAPIExceptions are thrown inside the try, so the catch below replaces their
			// specific messages with the generic internal error.
			if (deadlineSettings != null && deadlineSettings.size() > 0) {

				if (configFieldsMap.containsKey("deploymentType")) {
					deploymentType = Integer.parseInt(configFieldsMap.get("deploymentType").toString());
				}

				// A deadline on a publish-only task (deploymentType 1) is refused.
				if (deploymentType == 1) {
					throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "deadline settings are not applicable for SSP (for publishing). remove deadline settings and try for deployment", new String[] {});
				} else {
					Boolean enableDeadline = (Boolean) deadlineSettings.get("enableDeadline");
					// enableDeadline must be present whenever deadlineSettings is non-empty.
					// Unboxing a missing value raises NullPointerException, which is reported as
					// the generic internal error.
					if (enableDeadline) {
						Integer preferredDays = (Integer) deadlineSettings.get("preferredDays");
						if (preferredDays == null || preferredDays < 1) {
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : addTaskDetails" + "  Msg: preferredDays in deadline should be greater than zero", new String[] {});
						}
						// forceRebootOption is parsed from its string form, so a numeric string
						// such as "2" is accepted. A missing value or a non-number throws before
						// the range check and ends as the generic internal error.
						Integer forceRebootOption = Integer.valueOf(deadlineSettings.get("forceRebootOption").toString());

						DeploymentTemplateHandler templateHandler = DeploymentTemplateHandler.getInstance();
						Boolean preRebootEnabled = templateHandler.isRebootEnabled(templateId, 1); //pre reboot
						Boolean postForceRebootEnabled = templateHandler.isRebootEnabled(templateId, 2); //post force reboot

						// The option must lie in 0..2 and match the policy. A pre-reboot policy
						// allows only 2, a policy with neither reboot allows only 0, and a policy
						// with any reboot forbids 0. Example: pre-reboot off with post force
						// reboot on accepts 1 or 2 and rejects 0; both off accepts only 0.
						if (forceRebootOption == null || forceRebootOption > 2 || forceRebootOption < 0) {
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : addTaskDetails" + "  Msg: forceRebootOption in deadline should be a Integer value (0|1|2)", new String[] {});
						} else if(preRebootEnabled && forceRebootOption != 2){
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : addTaskDetails" + "  Msg: if pre reboot enabled then force reboot option should be 2(force reboot outside of window)", new String[] {});
						} else if (!preRebootEnabled && !postForceRebootEnabled && forceRebootOption != 0) {
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : addTaskDetails" + "  Msg: force reboot option value should be zero when force reboot not enabled in policy", new String[] {});
						} else if (forceRebootOption == 0 && (preRebootEnabled || postForceRebootEnabled)) {
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : addTaskDetails" + "  Msg: force reboot option value should not be zero when force reboot enabled in policy", new String[] {});
						}
					}
				}
			}
			
			// populateBasicData inserts the TaskDetails row and the update, severity, application,
			// delay, notification and deadline entries. It returns the same map with taskId,
			// currentConfig, configType and the other keys the config properties need.
			configFieldsMap = populateBasicData(customerId, configFieldsMap, dcUser);
			Integer opeType = 18;
			opeType.toString();
			Long userID = dcUser.getUserID();
			String owner = dcUser.getName();
			taskId = (Long) configFieldsMap.get("taskId");
			// Config properties are built only after populateBasicData has filled the keys they
			// come from; CONFIG_TYPE is then copied from the configType set there.
			Properties configProps = DeploymentUtils.getInstance().constructConfigProps(configFieldsMap, false);
			logger.log(Level.INFO, "configProps : " + configProps);
			configProps.setProperty("CONFIG_TYPE", (String)configFieldsMap.get("configType"));

            ConfigRequestHandler crh   =  new ConfigRequestHandler();

            // Notification settings, the APDTasks row and the user and customer relations are
            // written before the collection exists, because they are keyed by task ID alone.
            new APDServiceUtil().addOrUpdateNotify(configFieldsMap,dcUser);
            populateAPDTasks(taskId, platFormID, dcUser);
            addTaskToUserRelation(taskId,userID);
            addTaskToCustomer(taskId,customerId);
            //persist data
            collProps = crh.handleRequest(1, configProps);
            Long collectionId = (Long)collProps.get("collectionId");
            addTaskToCollection(taskId,collectionId);
            deploymentUtils.addOrUpdateCollnToDeploymentType(deploymentType, collectionId);
			if (deploymentType != 1) {
				addCollnToTemplate(templateId, collectionId);
			}

            APDServiceUtil.addorUpdateAPDDeadLine(collectionId,configFieldsMap);
            Boolean expiryEnable = (Boolean)configFieldsMap.get("taskExpiryEnabled");
            long dattim = -1;
            // The expiry date is parsed as MM/dd/yyyy, HH:mm in the login user's time zone and
            // then divided by 1000, so 1900000000000 becomes 1900000000; a disabled expiry stores
            // -1. A missing taskExpiryEnabled raises NullPointerException, which is reported as
            // the generic error.
            if(expiryEnable) {
            String expiryTime=(String) configFieldsMap.get("expiryDate");
            dattim = DateTimeUtil.dateInLonginUserTimeZone(expiryTime,"MM/dd/yyyy, HH:mm");
            dattim = dattim/1000;
            }
            Long dt = new Long(dattim);
            APDUtil.changeExpirySettingsForAPDTask(taskId, dt);

            //persist data and deploy to client
            configFieldsMap.put("taskID", taskId);
            // The second handleRequest call reuses the same configProps: operation 5 when
            // actionToPerform is 2, otherwise operation 1 again. A missing actionToPerform raises
            // NullPointerException on unboxing.
            Integer actionToPerform = (Integer)configProps.get("actionToPerform");
            if(actionToPerform == 2){
                collProps = crh.handleRequest(5, configProps);
            } else {
                collProps = crh.handleRequest(1, configProps);
            }
			logger.log(Level.INFO, "collProps : " + collProps);
            patchConfigUtil.populateCollectionToPatch(collectionId, taskId, customerId, userID);

            PatchUtil.getInstance().hideMessageForAction("APD_NOT_CONFIGURED");
            // Any non-null isOldTask value, even false, selects the migration message and event;
            // only an absent key or a null value gives the created message.
            Object isOldTaskStr = configFieldsMap.get("isOldTask");
            if (isOldTaskStr != null) {
                taskMsg = I18N.getMsg("desktopcentral.patch.apd.migrated_successfully", new Object[]{taskName});
                String i18n = "desktopcentral.webclient.admin.APDTask_migrated";
                Object remarksArgs = taskName;
                dcEventLogUtil.addEvent(123, owner, null, i18n, remarksArgs, false, customerId);
            } else {
                taskMsg = I18N.getMsg("desktopcentral.admin.customGroup.created_successfuly", new Object[] { taskName });
                String i18n = "desktopcentral.webclient.admin.APDTask_added";
                Object remarksArgs = taskName;
                dcEventLogUtil.addEvent(123, owner, null, i18n, remarksArgs, false, customerId);
            }
            configFieldsMap.put("quitWizard", "true");
            logger.log(Level.INFO, "Leaving addTaskDetails method ....");
            logger.log(Level.INFO, "Added apd Task with  task id ::" + taskId + " and name ::" + taskName + " and collectionId ::" + collectionId + "  by :: " + ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
            response.put("collectionId", collectionId);
            response.put("collectionName", collProps.get("collectionName"));
            response.put("configType", collProps.get("CONFIG_TYPE"));
            response.put("addedUser", dcUser.getName());
            response.put("taskMsg", taskMsg);

            //Initiate the Deployment Summary for the Collection ID
            HashMap taskMapInfo = new HashMap();
            taskMapInfo.put("taskName", "PatchSummaryTrigger");     
            taskMapInfo.put("poolName", "patchPool");        
            taskMapInfo.put("schedulerTime", System.currentTimeMillis() + 10000L);        
            Properties props = new Properties();
            props.put("METHOD_EXECUTOR", "initiateResourceAndDeploymentSummaryForCollectionID");
            props.put("collectionID", collectionId);
            props.put("isOnlyDeploymentSummary", Boolean.TRUE);
            props.put("isCreateAPDFunction", Boolean.TRUE);
            props.put("CUST_ID", customerId);
            Logger patchSummarylogger = Logger.getLogger("PatchSummaryLogger");
            patchSummarylogger.log(Level.INFO,"Initiating Deployment summary for Collection ID: {0} :: TriggerPoint: APD Creation",new Object[]{collectionId});
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay("com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask", taskMapInfo, props);
            logData.put("remarks", "Task created successfully");
          
            return response;
        } catch(DCAPIException exp) { 
            logData.put("remarks", "Error while creating task");
            logger.log(Level.INFO, "Exception while creating task...", exp);
            if(Objects.equals(exp.getErrorCode(), DCAPIErrorCodes.UNAUTHORIZED_ACCESS)) {
                throw exp;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
        } catch (Exception exp) {
            logData.put("remarks", "Error while creating task");
            logger.log(Level.INFO, "Exception while creating task...", exp);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
        } finally {
            SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
        }
    }

	/**
	 * Links a collection to its deployment policy template by inserting one CollnToDeployTemplate
	 * row. A templateId of -1 writes nothing. A DataAccessException's code is carried over as the
	 * API error code.
	 */
	public void addCollnToTemplate(Long templateId, Long collectionId) throws DCAPIException {
		logger.log(Level.INFO, "enter into addCollnToTemplate method....");
		if (templateId != -1L) {
			try {
				DataObject collnToTemplateDO = ((Persistence) SyMUtil.getPersistence()).constructDataObject();
				Row collnToTemplateRow = new Row("CollnToDeployTemplate");
				collnToTemplateRow.set("COLLECTION_ID", collectionId);
				collnToTemplateRow.set("TEMPLATE_ID", templateId);
				collnToTemplateDO.addRow(collnToTemplateRow);
				SyMUtil.getPersistence().add(collnToTemplateDO);
			} catch (DataAccessException ee) {
				logger.log(Level.WARNING, "error in addCollnToTemplate method ....", ee);
				throw new DCAPIException(Long.valueOf(ee.getErrorCode()), "dc.rest.api_internal_error", new String[] {});
			}
		}
	}
	
	/**
	 * Inserts the TaskToCollection row. isMACADMessageRequired, getApdTaskAndCollnIds and
	 * updateTaskName all join through this table.
	 */
	public void addTaskToCollection(Long taskId, Long collectionId) throws DCAPIException {
		logger.log(Level.INFO, "enter into addTaskToCollection method....");
		try {
			DataObject tasktoCollectionDO = ((Persistence) SyMUtil.getPersistence()).constructDataObject();
			Row tasktoCollectionRow = new Row("TaskToCollection");
			tasktoCollectionRow.set("TASK_ID", taskId);
			tasktoCollectionRow.set("COLLECTION_ID", collectionId);
			tasktoCollectionDO.addRow(tasktoCollectionRow);
			SyMUtil.getPersistence().add(tasktoCollectionDO);
		} catch (DataAccessException ee) {
			logger.log(Level.WARNING, "error in addTaskToCollection method ....", ee);
			throw new DCAPIException(Long.valueOf(ee.getErrorCode()), "dc.rest.api_internal_error", new String[] {});
		}
	}

	/**
	 * Inserts the TaskToCustomerRel row. getApdTaskAndCollnIds filters on it, and
	 * updateTaskToCustomerRelation later rewrites its CUSTOMER_ID.
	 */
	public void addTaskToCustomer(Long taskId, Long customerId) throws DCAPIException {
		logger.log(Level.INFO, "enter into addTaskToCustomer method....");
		try {
			DataObject tasktoCustomerDO = ((Persistence) SyMUtil.getPersistence()).constructDataObject();
			Row taskCustRow = new Row("TaskToCustomerRel");
			taskCustRow.set("TASK_ID", taskId);
			taskCustRow.set("CUSTOMER_ID", customerId);
			tasktoCustomerDO.addRow(taskCustRow);
			SyMUtil.getPersistence().add(tasktoCustomerDO);
		} catch (DataAccessException ee) {
			logger.log(Level.WARNING, "error in addTaskToCustomer method ....", ee);
			throw new DCAPIException(Long.valueOf(ee.getErrorCode()), "dc.rest.api_internal_error", new String[] {});
		}
	}

	/**
	 * Inserts the TaskToUserRel row with the creating user as both USER_ID and LAST_MODIFIED_BY.
	 * Modification later changes only LAST_MODIFIED_BY, which getApdTaskAndCollnIds filters on.
	 */
	public void addTaskToUserRelation(Long taskId, Long userID) throws DCAPIException {
		logger.log(Level.INFO, "enter into addTaskToUserRelation method....");
		try {
			DataObject tasktouserDO = ((Persistence) SyMUtil.getPersistence()).constructDataObject();
			Row userRow = new Row("TaskToUserRel");
			userRow.set("TASK_ID", taskId);
			userRow.set("USER_ID", userID);
			userRow.set("LAST_MODIFIED_BY", userID);
			tasktouserDO.addRow(userRow);
			SyMUtil.getPersistence().add(tasktouserDO);
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "error in addTaskToUserRelation method ....", e);
			throw new DCAPIException(Long.valueOf(e.getErrorCode()), "dc.rest.api_internal_error", new String[] {});
		}
	}

    /**
     * Fills configFieldsMap with the fields creation needs and creates the task. It builds a
     * TaskDetails entry through addTask and stores the new taskId in the map. It then writes the
     * notification, deadline, update, severity, application and delay rows keyed by that ID, and
     * finally sets currentConfig, configType and isRepwindowEnabled. The same map is returned.
     * DCAPIExceptions keep their code and message; other failures become the generic internal
     * error.
     */
    public HashMap populateBasicData(Long customerId, HashMap configFieldsMap, DCUser dcUser) throws DCAPIException {
        try {
            HashMap taskDetail = new HashMap();
            logger.log(Level.INFO, "Entering populateBasicData method ....");
            configFieldsMap.put("state", "Deploy");
            configFieldsMap.put("loginID", dcUser.getLoginID());
            configFieldsMap.put("customerId", customerId);
            configFieldsMap.put("isRepwindowEnabled", true);
            String currentConfig="";
            Integer opeType = 18;
            taskDetail.put("opeType", opeType);
            String description = (String)configFieldsMap.get("description");
            String email = "";
            // email may arrive as a single string or as a list, and a list is joined by
            // Utils.convertToString. Any other type, including a missing key, leaves an empty
            // string.
            if(configFieldsMap.get("email") instanceof String){
                email =(String)configFieldsMap.get("email");
            } else if(configFieldsMap.get("email") instanceof ArrayList){
                  List<String> emailAddresses = (ArrayList)configFieldsMap.get("email");
                  email = Utils.convertToString(emailAddresses);
            }
            taskDetail.put("email", email);
            // A blank description is stored as "--". A missing description raises
            // NullPointerException, which is reported as the generic internal error.
            if(description.trim().equals(""))
                description ="--";
            String taskName = (String)configFieldsMap.get("label");
            taskDetail.put("taskName", taskName);
            Integer platFormID = (Integer)configFieldsMap.get("platformId");
            // Platforms 1, 2 and 3 select the three automatic deployment configuration names. Any
            // other value leaves currentConfig empty, so the count key becomes "_COUNT" and
            // getConfigID receives an empty name; a missing platformId raises
            // NullPointerException.
            if(platFormID == 1){
                currentConfig = "AUTO_PATCH_DEPLOY";
            } else if(platFormID == 2) {
                currentConfig = "AUTO_MAC_PATCH_DEPLOY";
            } else if(platFormID == 3) {
                currentConfig = "AUTO_LINUX_PATCH_DEPLOY";
            }

            configFieldsMap.put(currentConfig+"_COUNT", 0);
            String owner = dcUser.getName();
            taskDetail.put("owner", owner);
            Long userID = dcUser.getUserID();
            taskDetail.put("userID", userID);
            configFieldsMap.put("userID", userID);
            configFieldsMap.put("description", description);
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // The authenticated login name is preferred, with the user's display name as the
            // fallback when it is null.
            configFieldsMap.put("loginUserName", loginName!=null?loginName:dcUser.getName());
            taskDetail.put("description", description);
            // addTask swallows DataAccessException and returns null. That null is turned into an
            // error here, before any child row can refer to a missing task.
            Long taskId = addTask(taskDetail);
            if (taskId == null) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
            }
            configFieldsMap.put("taskId", taskId);
            // Each of these writers reads taskId from the map, so they must run after it is
            // stored.
            APDServiceUtil.populateNotification(configFieldsMap);
            APDServiceUtil.populateAPDDeadLine(configFieldsMap);
            populateOsUpdates(configFieldsMap);
            populateTpUpdates(configFieldsMap);
            populateDriverBiosDefUpdates(configFieldsMap);
            populateTaskToApplications(taskId,configFieldsMap);
            Integer days = (Integer)configFieldsMap.get("delayDuration");
            Integer dateType = (Integer)configFieldsMap.get("delayDeploymentType");
            // Delay rows are written only when both delayDuration and delayDeploymentType are
            // present.
            if(days!=null && dateType!=null) {
            APDServiceUtil.populateTaskToDays(taskId,days,dateType);
            }

            configFieldsMap.put("currentConfig", currentConfig);
            configFieldsMap.put("configType", "Computer");
            configFieldsMap.put("isConfigCollection", false);
            configFieldsMap.put("enableRetry", true);
            // isRepwindowEnabled was set to true earlier and is overwritten here with the
            // applicability of the chosen configuration.
            int configID = SYMConfigUtilCore.getConfigID(currentConfig);
            boolean isRWapplicable = ConfigUtilCore.getRWApplicableStatus(configID);
            configFieldsMap.put("isRepwindowEnabled", isRWapplicable);
            return configFieldsMap;
        } catch(DCAPIException e) {
            logger.log(Level.WARNING, "error in populateBasicData method ....", e );
            throw new DCAPIException(e.getErrorCode(),e.getErrorMsg(),new String[] {});
        } catch(Exception e) {
            logger.log(Level.WARNING, "error in populateBasicData method ....", e );
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
        }
    }

    /**
     * Inserts the APDTasks row, recording the task's platform and who last changed its targets and
     * when; getApdTaskAndCollnIds starts its query from this table.
     */
    public void populateAPDTasks(Long taskId, int platFormID, DCUser user) throws DCAPIException {
        try { 
             DataObject apdTaskDO = ((Persistence) SyMUtil.getPersistence()).constructDataObject();
             Row  apdRow = new Row("APDTasks");
             apdRow.set("TASK_ID", taskId);
             apdRow.set("PLATFORM_ID",platFormID);
             apdRow.set("TARGET_UPDATED_USER_ID", user.getUserID()); 
             apdRow.set("TARGET_UPDATED_TIME", System.currentTimeMillis());
             apdTaskDO.addRow(apdRow);
             SyMUtil.getPersistence().add(apdTaskDO);
        }catch(DataAccessException ex){
        	logger.log(Level.WARNING, "error in populateAPDTasks method ....", ex );
            throw new DCAPIException(Long.valueOf(ex.getErrorCode()), "dc.rest.api_internal_error", new String[] {});
        }
    }
    
    /**
     * Inserts a TaskDetails row with creation, modification and start time all set to the same
     * current time and STATUS RUNNING. It then reads the TASK_ID the persistence layer assigned
     * during add. A DataAccessException is logged and null is returned, so callers must check for
     * null.
     */
    public Long addTask(HashMap taskDetails) {
        Long taskId=null;
        try {
            DataObject taskDetailsDO = ((Persistence) SyMUtil.getPersistence()).constructDataObject();
            Row taskDetailsRow = new Row("TaskDetails");
            taskDetailsRow.set("TASKNAME", taskDetails.get("taskName"));
            taskDetailsRow.set("TYPE", taskDetails.get("opeType"));
            taskDetailsRow.set("OWNER", taskDetails.get("owner"));
            Long time = System.currentTimeMillis();
            taskDetailsRow.set("CREATIONTIME", time);
            taskDetailsRow.set("DESCRIPTION", taskDetails.get("description"));
            taskDetailsRow.set("MODIFIEDTIME", time);
            taskDetailsRow.set("STARTTIME",time);
            taskDetailsRow.set("EMAIL",taskDetails.get("email"));
            taskDetailsRow.set("STATUS", "RUNNING");
            taskDetailsDO.addRow(taskDetailsRow);
            SyMUtil.getPersistence().add(taskDetailsDO);
            taskId = (Long)taskDetailsRow.get("TASK_ID");
        } catch (DataAccessException e) {
            logger.log(Level.WARNING,"DataAccessException while add task details",e);
        }
        return taskId;
    }
    
    /**
     * Adds update-type rows 9, 12 and 4 for the driver, bios and definitionUpdates flags. The
     * checks are independent, so any combination is stored. All three flags must be present,
     * because a missing Boolean raises NullPointerException on unboxing, which is reported as the
     * internal error.
     */
    public void populateDriverBiosDefUpdates(HashMap configFieldsMap) throws DCAPIException {
        try {
        	Long taskId = (Long)configFieldsMap.get("taskId");
            Boolean driver = (Boolean)configFieldsMap.get("driver");
            Boolean bios = (Boolean)configFieldsMap.get("bios");
            Boolean definitionUpdates = (Boolean)configFieldsMap.get("definitionUpdates");
            if(driver){
                patchConfigUtil.addToTaskToUpdates(taskId, 9);
            } if(bios) {
                patchConfigUtil.addToTaskToUpdates(taskId, 12);
            } if(definitionUpdates) {
                patchConfigUtil.addToTaskToUpdates(taskId, 4);
            } 
        }catch(Exception ee) {
        	logger.log(Level.WARNING, "error in populateDriverBiosDefUpdates method ....", ee );
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
        }
    }
   
    /**
     * A non-empty tpSeverities list adds update type 2 and one severity row per entry. An empty
     * list writes nothing, which getAllUpdates later reads back as an empty tpSeverities array.
     * The list must be present and must hold Integers.
     */
    public void populateTpUpdates(HashMap configFieldsMap) throws DCAPIException {
        try {
        	Long taskId = (Long)configFieldsMap.get("taskId");
            List tpSeverities = (ArrayList)configFieldsMap.get("tpSeverities");
            if(tpSeverities.size() > 0){ //third party Updates
                patchConfigUtil.addToTaskToUpdates(taskId,2);
                Iterator severityIdsItr = tpSeverities.iterator(); //severity
                while(severityIdsItr.hasNext()) {
                    Integer severityId = (Integer)severityIdsItr.next();
                    patchConfigUtil.addToTaskToSeverities(taskId,2,severityId,true);
                }
            }
        }catch(Exception ee) {
        	logger.log(Level.WARNING, "error in populateTpUpdates method ....", ee );
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
        }
    }

    /**
     * Each osUpdates entry must be a LinkedHashMap with an Integer id, stored as an update-type
     * row. It may carry a severities list, whose Integers are stored as severity rows under that
     * update ID. Example: {id 0, severities [1, 2]} writes update 0 plus severities 1 and 2 for
     * update 0.
     */
    public void populateOsUpdates(HashMap configFieldsMap) throws DCAPIException {
        try {
        	Long taskId = (Long)configFieldsMap.get("taskId");
            List osUpdates = (ArrayList)configFieldsMap.get("osUpdates");
            Iterator osUpdatesItr = osUpdates.iterator();
            while(osUpdatesItr.hasNext()) {
                Map osUpdate=(LinkedHashMap)osUpdatesItr.next();
                Integer updateId = (Integer)osUpdate.get("id");
                patchConfigUtil.addToTaskToUpdates(taskId, updateId);
                if (osUpdate.containsKey("severities")) { //severities
                    List severityIds = (ArrayList)osUpdate.get("severities");
                    Iterator severityIdsItr = severityIds.iterator();
                    while(severityIdsItr.hasNext()) {
                        Integer severityId = (Integer)severityIdsItr.next();
                        patchConfigUtil.addToTaskToSeverities(taskId, updateId, severityId,true);
                    }
                }
            }
        }catch(Exception ee) {
        	logger.log(Level.WARNING, "error in populateOsUpdates method ....", ee );
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
        }
    }
    
    /**
     * Stores the OS filter (app type 0) and the third-party filter (app type 1), each with its
     * filter type from includeOSAppType or includeTPAppType and the IDs of the selected
     * applications. Only DCAPIException is caught, so a missing application list raises
     * NullPointerException in applicationIDs and leaves this method unconverted.
     */
    public void populateTaskToApplications(Long taskId, HashMap multipleConfigForm) throws DCAPIException {
        try {
            // for Os ApplicationFilter
            Integer osAppTYpe =(Integer)multipleConfigForm.get("includeOSAppType");
            // for TP ApplicationFilter
            Integer tpAppTYpe =(Integer)multipleConfigForm.get("includeTPAppType");
            ArrayList<Integer> selectedOsApplicationIDs=applicationIDs((ArrayList)multipleConfigForm. get("osApplications"));
            ArrayList<Integer> selectedTPApplicationIDs=applicationIDs((ArrayList)multipleConfigForm. get("tpApplications"));
            addToTaskApplications(taskId, new Integer(0),osAppTYpe,selectedOsApplicationIDs);
            addToTaskApplications(taskId, new Integer(1),tpAppTYpe,selectedTPApplicationIDs);
        }catch(DCAPIException ee) {
        	logger.log(Level.WARNING, "error in populateTaskToApplications method ....", ee );
            throw new DCAPIException(ee.getErrorCode(),ee.getMessage(),new String[] {});
        }   
    }
    
    /**
     * Extracts the id value from each application entry, which must be a HashMap. A missing id
     * adds null, which addToTaskApplications skips.
     */
    public ArrayList  applicationIDs(ArrayList applications) {
    	ArrayList<Integer> aplicationIDs = new ArrayList<Integer>();
        Iterator selectedOsApplicationsItr=applications.iterator();
        while(selectedOsApplicationsItr.hasNext()){
            HashMap application = (HashMap)selectedOsApplicationsItr.next();
            aplicationIDs.add((Integer) application.get("id"));
        }
        return aplicationIDs;
    }
    
    /**
     * Writes one APDTaskToAppTypeFilter row and, when the filter type is non-zero, one
     * APDTaskToApplications row per non-null product ID. The child rows copy TASK_APP_ID from the
     * filter row in the same DataObject, so a single add call saves all of them. A filter type of
     * 0 ignores the application list; a null filter type raises NullPointerException.
     */
    public void addToTaskApplications(Long taskId, Integer appType, Integer appStatus, ArrayList<Integer> applications) throws DCAPIException {
        try {
			DataObject appDO = ((Persistence) SyMUtil.getPersistence()).constructDataObject(); 
			Row appRow = new Row("APDTaskToAppTypeFilter");
			appRow.set("TASK_ID", taskId);
			appRow.set("APP_TYPE", appType);
			appRow.set("FILTER_TYPE", appStatus);
			appDO.addRow(appRow);
			if (appStatus != 0) { //Only in this case we need to add the applications
				Iterator<Integer> applicationsItr = applications.iterator();
				while (applicationsItr.hasNext()) {
					Integer productId = applicationsItr.next();
					if (productId != null) {
						Row appRelRow = new Row("APDTaskToApplications");
						appRelRow.set("TASK_APP_ID", appRow.get("TASK_APP_ID"));
						appRelRow.set("PRODUCT_ID", productId);
						appDO.addRow(appRelRow);
					}
				}
			}
			SyMUtil.getPersistence().add(appDO);
		} catch (DataAccessException ee) {
        	logger.log( Level.WARNING, "error in addToTaskApplications method ....", ee );
            throw new DCAPIException(Long.valueOf(ee.getErrorCode()), "dc.rest.api_internal_error", new String[] {});
        }
    }
    
	/**
	 * Read-only lookup returning platformId, collectionId and the new-format target data of an
	 * existing task, computed with the PatchMgmt login ID. It declares the raw lookup exceptions
	 * instead of converting them.
	 */
	public HashMap getTargetDetails(Long taskId) throws DCAPIException, SyMException, DataAccessException, JSONException {
		logger.log(Level.INFO, "Entering getTargetDetails method");
		Boolean isTaskIDExist = DeploymentUtils.getInstance().taskIDExist(taskId);
		if (!isTaskIDExist) {
			logger.log(Level.INFO, "Error in class " + this.getClass().getName()+ " Method : viewTaskStatus" + "  Msg: Invalid taskID");
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[]{});
		}
		HashMap response = new HashMap();
		Long loginID = DMUserHandler.getLoginId("PatchMgmt");
		long collectionId = patchConfigUtil.getCollectionIdFromTask(taskId);
		int platFormID = patchConfigUtil.getTaskPlatForm(taskId);
		response.put("platformId", platFormID);
		response.put("collectionId", collectionId);
		logger.log(Level.INFO, "Getting the target data");
		response.put("targetData", apiUtilObj.jsonObjectToMap(TargetGenerationUtil.getTargetDataNewPayload(collectionId, "FilterToCollection", "COLLECTION_ID", loginID)));
		logger.log(Level.INFO, "Ending getTargetDetails method. Response: " + response.toString());
		return response;
	}

   /**
    * Replaces the targets of an existing task's collection. targetData may be a LinkedHashMap, a
    * JSON string or a JSONObject; a plain HashMap or any other type is rejected. The payload is
    * converted to the old format, checked against the caller's technician scope and applied
    * through ConfigHandler. The target-modified details and an event are then recorded. Returns
    * the input map with taskName set to the collection's name.
    */
   public HashMap updateTargets(long customerId, HashMap targetdata, DCUser dcUser) throws Exception {
        logger.log(Level.INFO, "Entering updateTargets method");
        logger.log(Level.INFO, "Update targets client data : "+targetdata);
        String targetString = "";
        if (targetdata.get("targetData") instanceof LinkedHashMap) {
            LinkedHashMap targetMap = (LinkedHashMap)targetdata.get("targetData");
            targetString = new JSONObject(targetMap).toString();
        } else if(targetdata.get("targetData") instanceof String){
            targetString = (String)targetdata.get("targetData");
        } else if(targetdata.get("targetData") instanceof JSONObject){
            JSONObject jsonObject = (JSONObject)targetdata.get("targetData");
            targetString = jsonObject.toString();
        } else {
            logger.log(Level.INFO, "Error in class " + this.getClass().getName()+ " Method : updateTargets" + "  Msg: Invalid target data");
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATE, "Invalid target data", new String[]{});
        }
        Long loginId = dcUser.getLoginID();
        Long taskId = (Long)targetdata.get("taskID");
        // taskID must be a Long in targetdata. An unknown ID is rejected before any collection
        // lookup.
        Boolean isTaskIDExist = DeploymentUtils.getInstance().taskIDExist(taskId);
        if (!isTaskIDExist) {
            logger.log(Level.INFO, "Error in class " + this.getClass().getName()+ " Method : updateTargets" + "  Msg: Invalid taskID");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[]{});
        }
        Long collectionId = patchConfigUtil.getCollectionIdFromTask(taskId);
        ConfigCollection configColl = new ConfigCollection();
        configColl.configType = "Computer";
        configColl.targetData = TargetGenerationUtilCore.targetPayloadWrapperNewToOld(targetString);
        Properties targetProps = new Properties();
        DataObject collectionDO = CollectionUtil.getCollection(collectionId);
        // The collection name, not the TaskDetails name, is used for the event and returned as
        // taskName.
        String collectionName = (String) collectionDO.getFirstValue("Collection", "COLLECTION_NAME");
        targetdata.put("taskName", collectionName);
        targetProps.put("collectionId", collectionId);
        targetProps.put("collectionDO", collectionDO);
        // Validation runs after the collection is read but before anything is written, so a scope
        // failure leaves the targets unchanged. Exceptions from here on propagate as thrown,
        // because this method has no catch.
        TargetUtil.validateTargetforTechnicianScope(configColl, loginId);
        logger.log(Level.INFO, "Target validation success for collection id: "+collectionId);
        ConfigHandler.getInstance().updateCollectionTargets(collectionId,loginId, configColl, targetProps, true, customerId, true);
        APDServiceUtil.updateTargetLastModifiedDetails(dcUser, taskId);
        logger.log(Level.INFO, "Target modification details updated: "+collectionId);
        String owner = dcUser.getName();
        String i18n = "desktopcentral.webclient.admin.APDTask_targets_modified";
        Object remarksArgs = collectionName;
        dcEventLogUtil.addEvent(123, owner, null, i18n, remarksArgs, false, Long.valueOf(customerId));
        logger.log(Level.INFO, "Ending updateTargets method");
        return targetdata;
    }

    /**
     * Rewrites an existing APD task from the full wizard payload. After the scope, name, policy
     * and deadline checks it updates the task row, notifications, deadline and filters. It
     * replaces the update, severity, application and delay rows by deleting and re-inserting them,
     * submits the collection again through ConfigRequestHandler, rebuilds the CollectionToPatch
     * rows, applies expiry and queues a deployment summary. Some checks sit outside the try
     * blocks, so their exceptions reach the caller unconverted.
     */
    public HashMap addModifiedTaskDetails(Long customerId, HashMap configFieldsMap, DCUser dcUser) throws DCAPIException, SyMException {
        logger.log( Level.INFO, "Entering addModifiedTaskDetails method ....");
        actionLogger.log( Level.INFO, "User input data ...." + configFieldsMap);
        HashMap logData = new HashMap();
        HashMap response = new HashMap();
        String taskName = (String)configFieldsMap.get("label");
        DeploymentUtil deploymentUtil = new DeploymentUtil();
        logData.put("taskName", taskName);
        Long taskId = (Long)configFieldsMap.get("taskID");
        // Scope is validated before the existence check. Any DCAPIException from either, including
        // a scope violation, is replaced by the generic HTTP 500 internal error.
        try {
            Boolean isTaskIDExist = DeploymentUtils.getInstance().taskIDExist(taskId);
		Long loginID = dcUser.getLoginID();
		ConfigCollection configCollection = new ConfigCollection();
		LinkedHashMap targetData = (LinkedHashMap) configFieldsMap.get("targetData");
		configCollection.targetData = TargetGenerationUtilCore.targetPayloadWrapperNewToOld(new JSONObject(targetData)).toString();
		configFieldsMap.put("targetData", configCollection.targetData);
		TargetUtil.validateTargetforTechnicianScope(configCollection, loginID);
            if (!isTaskIDExist) {
                logData.put("remarks", "Invalid TaskID provided to modify APD");
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[] {});
            }
        }catch (DataAccessException e) {
            logData.put("remarks", "Error while modifying APD with errorcode "+e.getErrorCode());
            logger.log(Level.WARNING,"Error while modifying APD ....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error",new String[]{});
        } catch(DCAPIException e) {
            logData.put("remarks", "Error while modifying APD with errorcode "+e.getErrorCode());
            logger.log(Level.INFO,"Unauthorized exception",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error",new String[]{});
        }
        boolean isTaskNameLimitExceed = taskName.length() > 100 ? true : false;
        // The task's own ID is passed here, while creation passes -1.
        boolean isTaskNameExist = patchConfigUtil.isTaskNameAvailable(taskName,taskId,false);
        if(isTaskNameLimitExceed){
            logData.put("remarks","Task Name contains more than 100 characters");
            SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Task name maximum character exceeds", new String[] {});
         }else if (isTaskNameExist) {
            logData.put("remarks", "task name already exist");
            SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "task name already exist", new String[] {});
        }    
		// deploymentType and templateId are both required here, even for publish-only tasks; a
		// missing one raises NullPointerException outside the try.
		int deploymentType = Integer.parseInt(configFieldsMap.get("deploymentType").toString());
		Long templateId = Long.parseLong(configFieldsMap.get("templateId").toString());

		// Policy access is checked for any template other than -1, before the deadline checks, and
		// its exception reaches the caller unconverted.
		if (templateId != -1L) {
				DeploymentPolicyAuthorizationUtil.getInstance().isDeploymentPolicyAccessible(templateId, customerId, dcUser);
		}
		
        try {
            HashMap deadlineSettings = (HashMap) configFieldsMap.get("deadlineSettings");
            // Same deadline rules as addTaskDetails: no deadline for deploymentType 1,
            // preferredDays at least 1, and a forceRebootOption in 0..2 that agrees with the
            // policy's pre-reboot and post force reboot settings.
            if (deadlineSettings != null && deadlineSettings.size() > 0) {
				if (deploymentType == 1) {
					throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "deadline settings are not applicable for SSP (for publishing). remove deadline settings and try for deployment", new String[] {});
				} else {
					Boolean enableDeadline = (Boolean) deadlineSettings.get("enableDeadline");
					if (enableDeadline) {
						Integer preferredDays = (Integer) deadlineSettings.get("preferredDays");
						if (preferredDays == null || preferredDays < 1) {
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : addModifiedTaskDetails" + "  Msg: preferredDays in deadline should be greater than zero", new String[] {});
				}
						Integer forceRebootOption = Integer.valueOf(deadlineSettings.get("forceRebootOption").toString());

						DeploymentTemplateHandler templateHandler = DeploymentTemplateHandler.getInstance();
						Boolean preRebootEnabled = templateHandler.isRebootEnabled(templateId, 1); //pre reboot
						Boolean postForceRebootEnabled = templateHandler.isRebootEnabled(templateId, 2); //post force reboot

						if (forceRebootOption == null || forceRebootOption > 2 || forceRebootOption < 0) {
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : addModifiedTaskDetails" + "  Msg:  forceRebootOption in deadline should be a Integer value (0|1|2)", new String[] {});
						} else if(preRebootEnabled && forceRebootOption != 2){
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : addModifiedTaskDetails" + "  Msg: if pre reboot enabled then force reboot option should be 2(force reboot outside of window)", new String[] {});
						} else if (!preRebootEnabled && !postForceRebootEnabled && forceRebootOption != 0) {
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : addModifiedTaskDetails" + "  Msg: force reboot option value should be zero when force reboot not enabled in policy", new String[] {});
						} else if (forceRebootOption == 0 && (preRebootEnabled || postForceRebootEnabled)) {
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : addModifiedTaskDetails" + "  Msg: force reboot option value should not be zero when force reboot enabled in policy", new String[] {});
					}
				}
			}
			}

            logger.log(Level.INFO, "Task name not exist in db...");
            String email = "";
            // email is turned into a single string before populateModifiedBasicData, so later
            // steps such as updateTaskDetails and updateFailureAndReportNotify can cast it to
            // String.
            if(configFieldsMap.get("email") instanceof String){
                email =(String)configFieldsMap.get("email");
            }
            else if(configFieldsMap.get("email") instanceof ArrayList){
                  List<String> emailAddresses =(ArrayList) configFieldsMap.get("email");
                  email = Utils.convertToString(emailAddresses);
            }
            configFieldsMap.put("email", email);    
            HashMap multipleConfigForm = APDServiceUtil.populateModifiedBasicData(configFieldsMap);
            String configName = "";
            Integer platFormID = (Integer)multipleConfigForm.get("platformId");
            Integer opeType = 18;
            // Same platform-to-configuration mapping as populateBasicData; a platform outside 1..3
            // leaves configName empty.
            if(platFormID == 1){ //Windows
                configName = "AUTO_PATCH_DEPLOY";
            } else if(platFormID == 2){ //MAC
                configName = "AUTO_MAC_PATCH_DEPLOY";
            } else if(platFormID == 3){ //Linux
                configName = "AUTO_LINUX_PATCH_DEPLOY";
            }
			// The policy-platform check is skipped for publish-only tasks. It throws inside the
			// try, so it ends as the generic internal error.
			if (deploymentType != 1) {
				Integer deploymentPolicyPlatform = ConfigDeployService.getDeploymentPolicyPlatform(templateId);
				if (deploymentPolicyPlatform != -1 && !deploymentPolicyPlatform.equals(platFormID)) {
					throw new DCAPIException(DCAPIErrorCodes.CONFIG_DEPLOY_POLICY_INVALID, "APD Task platform id and chosen deployment policy custom script platform id not matched", new String[] {});
				}
			}
            multipleConfigForm.put("currentConfig", configName);
            multipleConfigForm.put(configName+"_COUNT", 0);
            String owner = dcUser.getName();
            Long userID = dcUser.getUserID();
            multipleConfigForm.put("opeType", opeType);
            multipleConfigForm.put("userID", userID);
            multipleConfigForm.put("loginID", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
            String loginUserName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            multipleConfigForm.put("loginUserName", loginUserName!=null?loginUserName:dcUser.getName());
            String i18n = "desktopcentral.webclient.admin.APDTask_modified";
            Object remarksArgs = taskName;
            // The modified event is logged before any row is rewritten, so it is recorded even
            // when a later step fails.
            dcEventLogUtil.addEvent(123, owner, null, i18n, remarksArgs, false, customerId);
            Long collectionId = patchConfigUtil.getCollectionIdFromTask(taskId);
            // Existing Wake-on-LAN tasks for the collection are deleted before the task data is
            // rewritten.
            if(collectionId != null) {
                WakeOnLANCoreUtil.deleteWOLTasks(collectionId);
            }
            opeType.toString();
            Long time = System.currentTimeMillis();
            
            // updateTaskDetails, updateFailureAndReportNotify and the steps below read taskID,
            // label, opeType, description, email, userID, loginID, the notification fields and
            // targetChanged from multipleConfigForm.
            updateTaskDetails(multipleConfigForm);
        
            //Update targetLastModified details
            APDServiceUtil.updateTargetLastModifiedDetails(dcUser,taskId);
            logger.log(Level.INFO, "Target modification details updated: "+collectionId);
            
            updateFailureAndReportNotify(multipleConfigForm);
            // deleteTaskName acts only when the given taskId is null.
            deleteTaskName(taskId, taskName);
            APDServiceUtil.addorUpdateAPDDeadLine(collectionId, multipleConfigForm);
            // All filters linked to the task through FilterToTask are deleted before the
            // properties are rebuilt.
            deleteFiltersForTask(taskId);
            multipleConfigForm.put("currentConfig", configName);
            multipleConfigForm.put("configType", "Computer");
            multipleConfigForm.put("enableRetry", true);
            multipleConfigForm.put("taskId", taskId);
            int configID = SYMConfigUtilCore.getConfigID(configName);
            boolean isRWapplicable = ConfigUtilCore.getRWApplicableStatus(configID);
            multipleConfigForm.put("isRepwindowEnabled", isRWapplicable);
            Properties modifyconfigProps = DeploymentUtils.getInstance().constructConfigProps(multipleConfigForm, true);
            modifyconfigProps.setProperty("CONFIG_TYPE", (String)multipleConfigForm.get("configType"));
            Vector currentConfig = new Vector();
            currentConfig.add(configName);
            modifyconfigProps.put("currentConfigList", currentConfig);
            modifyconfigProps.put("collectionId", collectionId);
            // targetChanged must be present as a boolean; a missing value raises
            // NullPointerException on unboxing.
            boolean targetChanged = (boolean)multipleConfigForm.get("targetChanged");
            modifyconfigProps.put("targetChanged", targetChanged);
            modifyconfigProps.put("time", time);
            ConfigRequestHandler crh      =  new ConfigRequestHandler();
            Integer actionToPerform = (Integer)modifyconfigProps.get("actionToPerform");
            logger.log(Level.INFO, "In persistModifiedSingleConfig method.., actionToPerform: " +actionToPerform);
            logger.log(Level.INFO, "Current Configuration Details for collection ID : " +modifyconfigProps.get("collectionId") + "is: " + collectionId);
            logger.log(Level.INFO, "Configuration details: "+modifyconfigProps);
			updateTaskToUserRelation(taskId, userID);
			updateTaskToCustomerRelation(taskId, customerId);
			new APDUtil().changeDeploymentSettingsForAPDTask(taskId, deploymentType,templateId);
            // The update, severity, application and delay rows are deleted and then re-inserted
            // from the form, so selections left out of the payload are removed.
            deploymentUtil.deleteTaskToUpdate(taskId);
            deploymentUtil.deleteTaskToSeverity(taskId);
            deploymentUtil.deleteTaskToApplications(taskId);
            deploymentUtil.deleteTaskToDays(taskId);
            ConfigurationUtilCore.clearLogs(collectionId);
            populateOsUpdates(multipleConfigForm);
            populateTpUpdates(multipleConfigForm);
            populateDriverBiosDefUpdates(multipleConfigForm);
            populateTaskToApplications(taskId,multipleConfigForm);
            Integer days = (Integer)multipleConfigForm.get("delayDuration");
            Integer dateType = (Integer)multipleConfigForm.get("delayDeploymentType");
            if(days!=null && dateType!=null) {
                APDServiceUtil.populateTaskToDays(taskId,days,dateType);
            }
            Properties collProps=null;
            // When actionToPerform is 2 the modification is submitted through operation 4; any
            // other value uses operation 3.
            if(actionToPerform == 2){
                collProps = crh.handleRequest(4, modifyconfigProps);
                logger.log(Level.INFO, "Finished handle request for PERSIST_AND_DEPLOY_MODIFIED_COLLECTION with collectionID :"+collectionId);
            }else {
                collProps = crh.handleRequest(3, modifyconfigProps);
            }

            // CollectionToPatch rows for the collection are deleted and rebuilt after the
            // collection has been submitted again.
            Criteria deletePatchDataCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionId, 0);
            SyMUtil.getPersistence().delete(deletePatchDataCrit);

            patchConfigUtil.populateCollectionToPatch(collectionId, taskId, customerId, userID);
            Boolean expiryEnable = (Boolean)configFieldsMap.get("taskExpiryEnabled");
            long dattim = -1;
            // Expiry is computed the same way as in addTaskDetails, but reads taskExpiryEnabled
            // and expiryDate from the original configFieldsMap rather than from
            // multipleConfigForm.
            if(expiryEnable) {
            String expiryTime=(String) configFieldsMap.get("expiryDate");
            dattim = DateTimeUtil.dateInLonginUserTimeZone(expiryTime,"MM/dd/yyyy, HH:mm");
            dattim = dattim/1000;
            }
            Long dt = new Long(dattim);
            APDUtil.changeExpirySettingsForAPDTask(taskId, dt);
            logger.log(Level.INFO, "Modified apd Task with  task id ::"+taskId+" and name ::"+taskName+" and collectionId ::"+collectionId+" by :: "+ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
            taskMsg = I18N.getMsg("desktopcentral.admin.customGroup.updated_successfully", new Object[] {taskName});
            response.put("collectionId", collectionId);
            response.put("collectionName", collProps.get("collectionName"));
            response.put("configType", collProps.get("CONFIG_TYPE"));
            response.put("addedUser", dcUser.getName());
            response.put("taskMsg", taskMsg);
            logger.log( Level.INFO, "Exit addModifiedTaskDetails method ....");
            logData.put("remarks", "APD modified successfully");
            
            //Initiate the Deployment Summary for the Collection ID
            HashMap taskMapInfo = new HashMap();
            taskMapInfo.put("taskName", "PatchSummaryTrigger");     
            taskMapInfo.put("poolName", "patchPool");        
            taskMapInfo.put("schedulerTime", System.currentTimeMillis() + 10000L);        
            Properties props = new Properties();
            props.put("METHOD_EXECUTOR", "initiateResourceAndDeploymentSummaryForCollectionID");
            props.put("collectionID", collectionId);
            props.put("isOnlyDeploymentSummary", Boolean.TRUE);
            props.put("checkAndUpdateApdCountData", Boolean.TRUE);
            props.put("CUST_ID", customerId);
            Logger patchSummarylogger = Logger.getLogger("PatchSummaryLogger");
            patchSummarylogger.log(Level.INFO,"Initiating Deployment summary for Collection ID: {0} :: TriggerPoint: APD Creation",new Object[]{collectionId});
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay("com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask", taskMapInfo, props);
            
            return response;
        } catch (DCAPIException exp) {
            logData.put("remarks", "Error while modifying APD with errorcode "+exp.getErrorCode());
            logger.log( Level.INFO, "Exception while task modification...", exp );
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error",new String[]{});
        } catch (Exception exp) {
            logData.put("remarks", "Error while modifying APD");   
            logger.log( Level.INFO, "Exception while task modification...", exp );
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error",new String[]{});
        } finally {
            SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
        }    
    }
    
	/**
	 * Sets CUSTOMER_ID on the first TaskToCustomerRel row found for the task. With no row nothing
	 * changes, and the update call receives an unchanged DataObject.
	 */
	public void updateTaskToCustomerRelation(Long taskId, Long customerId) throws DCAPIException {
		try {
			Criteria crit = new Criteria(Column.getColumn("TaskToCustomerRel", "TASK_ID"), taskId, 0);
			DataObject tasktocustomerDO = ((Persistence) SyMUtil.getPersistence()).get("TaskToCustomerRel", crit);
			if (!tasktocustomerDO.isEmpty()) {
				Row custRow = tasktocustomerDO.getRow("TaskToCustomerRel");
				custRow.set("CUSTOMER_ID", customerId);
				tasktocustomerDO.updateRow(custRow);
			}
			SyMUtil.getPersistence().update(tasktocustomerDO);
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "error in updateTaskToCustomerRelation method ....", e);
			throw new DCAPIException(Long.valueOf(e.getErrorCode()), "dc.rest.api_internal_error", new String[] {});
		}
	}

	/**
	 * Records the modifying user in LAST_MODIFIED_BY of the task's first TaskToUserRel row and
	 * leaves USER_ID as the creator. With no row nothing changes.
	 */
	public void updateTaskToUserRelation(Long taskId, Long userID) throws DCAPIException {
		try {
			Criteria crit = new Criteria(Column.getColumn("TaskToUserRel", "TASK_ID"), taskId, 0);
			DataObject tasktouserDO = ((Persistence) SyMUtil.getPersistence()).get("TaskToUserRel", crit);
			if (!tasktouserDO.isEmpty()) {
				Row userRow = tasktouserDO.getRow("TaskToUserRel");
				userRow.set("LAST_MODIFIED_BY", userID);
				tasktouserDO.updateRow(userRow);
			}
			SyMUtil.getPersistence().update(tasktouserDO);
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "error in updateTaskToUserRelation method ....", e);
			throw new DCAPIException(Long.valueOf(e.getErrorCode()), "dc.rest.api_internal_error", new String[] {});
		}
	}
 
    /**
     * Deletes every TaskDetails row with the given name, but only when taskId is null; a non-null
     * taskId makes this a no-op.
     */
    public void deleteTaskName(Long taskId, String taskName) throws DCAPIException {
        if(taskId == null){
            try{
                Criteria crt = new Criteria(Column.getColumn("TaskDetails", "TASKNAME"), taskName, 0);
                DataAccess.delete(crt);
            } catch (DataAccessException e) {
            	logger.log(Level.WARNING, "error in deleteTaskName method ....", e );
                throw new DCAPIException(Long.valueOf(e.getErrorCode()), "dc.rest.api_internal_error", new String[] {});
            }
        }
    }
    
   /**
    * Rebuilds a task's failure and report notification schedules from the form. Existing scheduler
    * tasks are deleted first. Each enabled notification then gets a new scheduler whose ID is
    * stored with the report settings; when both are disabled, the AlertSettingsForAPD rows are
    * deleted instead. The form values read before the try must all be present, because the
    * primitive casts throw NullPointerException on missing keys.
    */
   public void updateFailureAndReportNotify(HashMap multipleConfigForm) throws DCAPIException {
	   DeviceMgmtTaskUtil taskUtil = new DeviceMgmtTaskUtil();
	   Long userID  = (Long)multipleConfigForm.get("userID");
	   Long loginID = (Long)multipleConfigForm.get("loginID");
       // taskId is read from the key taskID, while the creation helpers use taskId.
       Long  taskId = (Long)multipleConfigForm.get("taskID");
       boolean failedNotifyEnable = (boolean)multipleConfigForm.get("enableFailedNotify");
       boolean reportNotifyEnable = (boolean)multipleConfigForm.get("enableReportNotify");
       String email  = (String)multipleConfigForm.get("email");
       int emailDuration =(int)multipleConfigForm.get("emailDuration");
       int emailEnabledDays =(int)multipleConfigForm.get("reportTime"); 
       try{
           Long failureNotifyTaskId = null;
           Long reportNotifyTaskId = null;
           APDServiceUtil.deleteSchedulerTask(taskId);
           // When failure notification is on, the email is also stored on the task and userID is
           // replaced by the task owner's user ID. That replaced value is then used by the report
           // scheduler and the push-notification settings below.
           if(failedNotifyEnable) { //Notification task 
        	    taskUtil.addOrUpdateTaskEmailAddr(taskId, email);
        		Long customerID = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
        	    userID = DeviceMgmtTaskUtil.getInstance().getUserIDFromTaskID(taskId);
                String userName = patchConfigUtil.getUserNameForUserId(userID);
                // A user ID with no user name falls back to DC-SYSTEM-USER as the scheduler owner
                // name.
                if(userName == null) {
                    userName = "DC-SYSTEM-USER";
                }
                failureNotifyTaskId = SchedulerUtil.getInstance().addNotificationScheduler(alertName, taskId, emailDuration, 1, email,customerID, userID, userName);
                logger.log( Level.INFO,"[Notification] addModifiedTaskDetails : Successfully modified the notification time to "+emailDuration+" for parent Task is  "+ taskId );                                        
                actionLogger.log( Level.INFO,"[Notification] addModifiedTaskDetails : Successfully  modified the notification time to "+emailDuration+" for parent Task is  "+ taskId );                                        
            }
            if(reportNotifyEnable) {
                String userName = patchConfigUtil.getUserNameForUserId(userID);
                if(userName == null) {
                    userName = "DC-SYSTEM-USER";
                }
                Long customerID = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
                reportNotifyTaskId = SchedulerUtil.getInstance().addNotificationScheduler(dailyAlertName, taskId, emailEnabledDays, 1, email,customerID, userID, userName);//Notification task id
            }
            Long notificationId = null;
            // A failure while reading the existing push notification ID is logged and tolerated;
            // notificationId then stays null when it is passed to addOrUpdatePushNotifyUsers.
            try{
            	notificationId = (Long) DBUtil.getValueFromDB("AlertSettingsForAPD", "TASK_ID", taskId, "PUSH_NOTIFICATION_ID");
            } catch(Exception ex){ 
            	logger.log(Level.WARNING,"failed to get the push notification....", ex);
            	logger.log(Level.SEVERE, "failed to get the push notification id for task id - {0}", taskId);
            }
            // With both notifications off the alert settings row is removed, so
            // updateAlertSettingsInForm later reports the defaults.
            if(!reportNotifyEnable && !failedNotifyEnable) {
                Criteria crit = new Criteria(Column.getColumn("AlertSettingsForAPD", "TASK_ID"), taskId, 0);
                DataAccess.delete(crit);
            }else {
                Boolean  failureAttachment = (Boolean)multipleConfigForm.get("needAttachmentForFailure");
                // Scan and download attachments are stored as false here; only the failure and
                // deployment attachment flags come from the form.
                boolean scanAttachment =false;
				boolean downloadAttachment = false;
                boolean deploymentAttachment = (Boolean)multipleConfigForm.get("needDeploymentAttachment");
                int  attachmentFormatForFailure = (Integer) multipleConfigForm.get("attachmentFormatForFailure");
                int attachmentFormatForReport = (Integer) multipleConfigForm.get("attachmentFormatForReport");
                patchConfigUtil.addorUpdateReportSettings(taskId, failedNotifyEnable, reportNotifyEnable, failureAttachment, scanAttachment, downloadAttachment, deploymentAttachment, email,attachmentFormatForFailure, attachmentFormatForReport, failureNotifyTaskId, reportNotifyTaskId);
        		
        		boolean isAdmin = DMUserHandler.isUserInRole(loginID, "PatchMgmt_Admin");
        		String enablePushNotification = String.valueOf(multipleConfigForm.get("enablePushNotification"));
        		// usersToBeNotified must be present. It is joined with commas, so [5, 9] becomes
        		// "5,9", and the resulting notification ID is saved back on the task.
        		List<Long> pushNotifyUsers = (List<Long>) multipleConfigForm.get("usersToBeNotified");
        		String userStr = StringUtils.join(pushNotifyUsers.toArray(),",");
        		Long pushNotificationId = DCPushNotificationUtil.getInstance().addOrUpdatePushNotifyUsers(notificationId,userStr,
        				enablePushNotification,String.valueOf(userID),isAdmin,"apd-alert");
            	patchConfigUtil.updatePushNotifyUsers(taskId,pushNotificationId);
            }
        }  catch (DataAccessException e) {
        	logger.log(Level.WARNING, "error in updateFailureAndReportNotify method ....", e );
        	throw new DCAPIException(Long.valueOf(e.getErrorCode()), "dc.rest.api_internal_error", new String[] {});
        } catch(Exception e){
        	logger.log(Level.WARNING, "error in updateFailureAndReportNotify method ....", e );
        	throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
        }
    } 
    
   /**
    * Overwrites the name, type, email, description and MODIFIEDTIME of the task's TaskDetails row.
    * If the row is missing, nothing is written and no error is raised.
    */
   public void updateTaskDetails(HashMap multipleConfigForm) throws DCAPIException {
        Long taskId = (Long)multipleConfigForm.get("taskID");
        String taskName = (String)multipleConfigForm.get("label");
        Integer opeType = (Integer)multipleConfigForm.get("opeType");
        String description = (String)multipleConfigForm.get("description");
        String email = (String)multipleConfigForm.get("email");
        try {
           Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId, 0);
           DataObject dataObject = ((Persistence) SyMUtil.getPersistence()).get("TaskDetails", crit);
           if (!dataObject.isEmpty()) {
               Row r = dataObject.getRow("TaskDetails");
               r.set("TASKNAME", taskName);
               Long time = System.currentTimeMillis();
               r.set("MODIFIEDTIME", time);
               r.set("TYPE", opeType);
               r.set("EMAIL",email);
               r.set("DESCRIPTION", description);
               dataObject.updateRow(r);
               SyMUtil.getPersistence().update(dataObject);
           }
        } catch (DataAccessException e) {
        	logger.log( Level.WARNING, "error in updateTaskDetails method ....", e );
        	throw new DCAPIException(Long.valueOf(e.getErrorCode()), "dc.rest.api_internal_error", new String[] {});
        }
    }
   
   /**
    * Deletes every filter returned by getFilterIds. A SyMException from the lookup falls into the
    * generic catch and becomes the internal error code.
    */
   public void deleteFiltersForTask(Long taskId) throws DCAPIException {
       try {
           List filterIds = getFilterIds(taskId);
           int fsize = filterIds.size(); 
           for(int s=0; s<fsize;s++) {
               Long fId = (Long)filterIds.get(s);
               FilterHandlerCore.getInstance().deleteFilter(fId);
           }
       } catch (DataAccessException e) {
           logger.log( Level.SEVERE, "Caught exception while deleting Filter for task: " + taskId, e);
           throw new DCAPIException(Long.valueOf(e.getErrorCode()), "dc.rest.api_internal_error", new String[] {});
       }  catch (Exception ex) {
           logger.log( Level.SEVERE, "Caught exception while deleting Filter for task: " + taskId, ex);
           throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
       }
   }
   
   /**
    * Returns the FILTER_ID values of all FilterToTask rows for the task, or an empty list when
    * there are none. Any failure is wrapped in SyMException with code 1001.
    */
   public List getFilterIds(Long taskId) throws SyMException {
       List filterIdList = new ArrayList();
       try {
           Column col = Column.getColumn("FilterToTask", "TASK_ID");
           Criteria criteria = new Criteria(col, taskId, 0);
           DataObject taskRelDO = SyMUtil.getPersistence().get("FilterToTask", criteria);
           if (!taskRelDO.isEmpty()) {
               Iterator rows = taskRelDO.getRows("FilterToTask");
               while (rows.hasNext()) {
                   Row row = (Row) rows.next();
                   filterIdList.add(row.get("FILTER_ID"));
               }
           }
       } catch (DataAccessException ex) {
           logger.log(Level.SEVERE, "Error while retrieving filter ids for task id: " + taskId, ex);
           throw new SyMException(1001, ex);
       }  catch (Exception e) {
           logger.log(Level.SEVERE, "Error while retrieving filter ids for task id: " + taskId, e);
           throw new SyMException(1001, e);
       }
       return filterIdList;
   }
    
   /**
    * Reports whether a name is taken: isExist is true, with a localized message, when
    * isTaskNameAvailable finds a clash. A missing taskId is passed as -1, as during creation. The
    * request map itself is returned with the added keys.
    */
   public HashMap validateTaskName(HashMap request) throws DCAPIException {
	   try {
		logger.log(Level.INFO, "Start from validateTaskName");
		String taskName = (String) request.get("taskName");
		Long taskID = (Long) request.get("taskId");

		boolean istemplateAvailable = patchConfigUtil.isTaskNameAvailable(taskName, taskID != null ? taskID : -1L, false);
		if (istemplateAvailable) {
			request.put("isExist", true);
			request.put("message", I18N.getMsg("desktopcentral.admin.scheduleTaskSettings.taskNameAvailable", new Object[] {}));
		} else {
			request.put("isExist", false);
		}
		logger.log(Level.INFO, "isValidTaskName" + request.get("isExist"));
		return request;
		} catch (Exception exp) {
		logger.log(Level.WARNING, "error in validateTaskName method ....", exp);
		throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
	}
	}

	/**
	 * Replaces only the notification part of an existing task. After the scope and existence
	 * checks it prepares the settings with populateNotification, deletes the old scheduler tasks,
	 * writes new ones through addOrUpdateNotify, and updates the collection's modified time and
	 * user. When no task name is found, nothing changes and taskIdAvailable false is returned.
	 */
	public HashMap modifyTaskNotification(HashMap request) throws DCAPIException {
		logger.log(Level.INFO, "Enter into modifyTaskNotification method");
		HashMap response = new HashMap();
		HashMap logData = new HashMap();
		try {
			actionLogger.log(Level.INFO, "Getting start the modify notification settings with client data:" + request);
			Long taskID = (Long) request.get("taskId");
			String taskName = DeviceMgmtTaskUtil.getInstance().getTaskNamefromTaskID(taskID);
			logData.put("taskName", taskName);
			// Existence is checked only after the target lookup and the scope validation, so an
			// unknown ID may fail there first. Every DCAPIException is reported to the client as
			// Invalid taskID.
			Boolean isTaskIDExist = DeploymentUtils.getInstance().taskIDExist(taskID);
			DCUser dcUser = (DCUser) request.get("dcUser");
			long collectionId = patchConfigUtil.getCollectionIdFromTask(taskID);
			request.put("targetData", apiUtilObj.jsonObjectToMap(TargetGenerationUtil.getTargetData(collectionId, "FilterToCollection", "COLLECTION_ID", dcUser.getLoginID())));
			ConfigCollection configCollection = new ConfigCollection();
			Hashtable targetData = (Hashtable) request.get("targetData");
			configCollection.targetData = new JSONObject(targetData).toString();
			try {
				TargetUtil.validateTargetforTechnicianScope(configCollection, dcUser.getLoginID());
			} catch (DCAPIException e) {
				logger.log(Level.WARNING,"error occurred while modifying notification settings...", e );
				logData.put("remarks", "error occurred while modifying notification settings");
				throw new DCAPIException(e.getErrorCode(), e.getMessage(), new String[] {});
			}
			if (!isTaskIDExist) {
				logData.put("remarks", "Invalid taskID to perform modify notification settings");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[] {});
			}
			// The scheduler tasks are deleted before addOrUpdateNotify writes the new settings,
			// the same order as in updateFailureAndReportNotify.
			if (null != taskName && !taskName.isEmpty()) {
				APDServiceUtil.populateNotification(request);
				APDServiceUtil.deleteSchedulerTask(taskID);
				new APDServiceUtil().addOrUpdateNotify(request, (DCUser) request.get("dcUser"));
				patchAPIUtil.updateCollectionModifiedTime(collectionId);
				patchAPIUtil.updateCollectionModifiedUser(taskID, dcUser.getUserID());
				// The task name is HTML-encoded before it is returned.
				response.put("taskName", DMIAMEncoder.encodeHTML(taskName));
				response.put("isUpdated", true);
				actionLogger.log(Level.INFO, "Successfully modififed the notification settings for taskID :" + request.get("taskID"));
				logger.log(Level.INFO, "Exit from modifyTaskNotification");
				logData.put("remarks", "successfully modified notification settings for apd task");
			} else {
				response.put("taskIdAvailable", false);
				actionLogger.log(Level.INFO, "Successfully modififed the notification settings for taskID :" + request.get("taskID"));
				logger.log(Level.INFO, "Exit from modifyTaskNotification");
			}
			return response;
		} catch (DCAPIException exp) {
			logData.put("remarks", "Invalid taskID to perform modify notification settings");
			logger.log(Level.INFO, "Invalid taskID...", exp.getMessage());
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[] {});
		} catch(Exception exp) {
			logData.put("remarks", "error occurred while modify notification settings");
			logger.log(Level.INFO, "Exception while showing task status details...", exp);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
		} finally {
			SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
		}
	}

	/**
	 * Changes only the expiry of an existing task, using taskID, taskExpiryEnabled and expiryDate
	 * from the request, after the scope and existence checks. It then updates the collection's
	 * modified time and user and logs an event. The collection status is read before the change;
	 * when it was 75, the status viewTaskStatus reports as expired, the response's taskName is the
	 * string "75" instead of the encoded name.
	 */
	public HashMap modifyExpiryTimePeriodSettings(HashMap request) throws DCAPIException {
		logger.log(Level.INFO, "Enter into modifyExpiryTimePeriodSettings method");
		HashMap response = new HashMap();
		HashMap logData = new HashMap();
		try {
			Long taskID = (Long) request.get("taskID");
			String taskName = DeviceMgmtTaskUtil.getInstance().getTaskNamefromTaskID(taskID);
			logData.put("taskName", taskName);
			Boolean isTaskIDExist = DeploymentUtils.getInstance().taskIDExist(taskID);
			DCUser dcUser = (DCUser) request.get("dcUser");
			long collectionId = patchConfigUtil.getCollectionIdFromTask(taskID);
			request.put("targetData", apiUtilObj.jsonObjectToMap(TargetGenerationUtil.getTargetData(collectionId, "FilterToCollection", "COLLECTION_ID", dcUser.getLoginID())));
			ConfigCollection configCollection = new ConfigCollection();
			Hashtable targetData = (Hashtable) request.get("targetData");
			configCollection.targetData = new JSONObject(targetData).toString();
			try {
				TargetUtil.validateTargetforTechnicianScope(configCollection, dcUser.getLoginID());
			} catch (DCAPIException e) {
				logger.log(Level.WARNING, "error in modifying expiry settings ....", e);
				logData.put("remarks", "Error occurred while modifying expiry settings with errorCode:" + e.getErrorCode());
				throw new DCAPIException(e.getErrorCode(), e.getMessage(), new String[] {});
			}
			if (!isTaskIDExist) {
				logData.put("remarks", "Invalid TaskID");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[] {});
			}
			long collectionID = patchConfigUtil.getCollectionIdFromTask(taskID);
			int collectionStatus = CollectionUtil.getCollectionStatus(collectionID);
			logger.log(Level.INFO, "************ Starting  modifyExpiryTimePeriodSettings for collection Id :" + collectionID + " *********************");
			// Expiry is converted as in addTaskDetails: a MM/dd/yyyy, HH:mm date in the login
			// user's time zone divided by 1000, or -1 when disabled.
			Boolean expiryEnable = (Boolean) request.get("taskExpiryEnabled");
			long dattim = -1;
			if (expiryEnable) {
				String expiryTime = (String) request.get("expiryDate");
				dattim = DateTimeUtil.dateInLonginUserTimeZone(expiryTime, "MM/dd/yyyy, HH:mm");
				dattim = dattim / 1000;
			}
            Long dt = new Long(dattim);
            APDUtil.changeExpirySettingsForAPDTask(taskID, dt);
			patchAPIUtil.updateCollectionModifiedTime(collectionId);
			patchAPIUtil.updateCollectionModifiedUser(taskID, dcUser.getUserID());
			String owner = dcUser.getName();
			String i18n = "dc.admin.patch.APDTask_Expiry_Settings_Changed";
			Object remarksArgs = taskName;
			Long customerId = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskID);
			dcEventLogUtil.addEvent(123, owner, null, i18n, remarksArgs, false, customerId);
			String responseStr = "";
			if (collectionStatus == 75) {
				responseStr = "75";
			} else {
				responseStr = DMIAMEncoder.encodeHTML(taskName);
			}
			response.put("taskName", responseStr);
			response.put("isUpdated", true);
			response.remove("dcUser");
			logData.put("remarks", "Task Expiry Settings modified successfully");
			actionLogger.log(Level.INFO, "Successfully modifyExpiryTimePeriodSettings for taskID :" + request.get("taskID"));
			logger.log(Level.INFO, "************ Ending the modifyExpiryTimePeriodSettings for collection Id :" + collectionID + " *********************");
			return response;
		} catch (DCAPIException exp) {
			logData.put("remarks", "Invalid taskID");
			logger.log(Level.INFO, "Invalid taskID...", exp.getMessage());
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,"Invalid taskID", new String[] {});
		} catch (Exception exp) {
			logData.put("remarks", "error occurred while modifying expiry settings");
			logger.log(Level.INFO, "Exception while modifyExpiryTimePeriodSettings...", exp);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error", new String[] {});
		}finally {
			SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
		}
	}
	
	/**
	 * Returns the task's deployment policy details together with the full template list for the
	 * customer. The customer ID comes from the current customer context, not from the task.
	 */
	public HashMap getDeploymentSettingsForTask(HashMap request) throws DCAPIException {
		logger.log(Level.INFO, "Enter the getDeploymentSettingsForTask");
		HashMap response = new HashMap();
		try {
			Long taskID = (Long) request.get("taskId");
			Boolean isTaskIDExist = DeploymentUtils.getInstance().taskIDExist(taskID);
			if (!isTaskIDExist) {
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[] {});
			}
			DCUser dcUser = (DCUser) request.get("dcUser");
			long collectionId = patchConfigUtil.getCollectionIdFromTask(taskID);
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			HashMap policyDetailsHash = DeploymentUtil.deploymentPolicyDetailsForAPD(collectionId, dcUser, customerId);
			List templatesList = DeploymentTemplateHandler.getInstance().getTemplatesList(customerId);
			policyDetailsHash.put("templatesList", templatesList);
			// templatesList is added to policyDetailsHash before the whole map is copied, so the
			// response holds both.
			response.putAll(policyDetailsHash);
			actionLogger.log(Level.INFO, "Successfully return the deployment settings data");
			logger.log(Level.INFO, "Exit the getDeploymentSettingsForTask");
			return response;
		} catch (DCAPIException exp) {
			logger.log(Level.INFO, "Invalid taskID...", exp.getMessage());
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[] {});
		} catch (Exception exp) {
			logger.log(Level.INFO, "Exception while getDeploymentSettingsForTask...", exp);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
		}
	}

	/**
	 * Switches an existing task between a deployment policy and publish-only, and updates its
	 * deadline settings. Scope is checked against the task's current targets, the chosen template
	 * is validated and checked for access, and the deadline options are checked as in creation.
	 * Template links, deadline rows, Wake-on-LAN tasks and deployment settings are then updated
	 * and an event is logged. DCAPIExceptions from the main block are rethrown unchanged.
	 */
	public HashMap modifyDeploymentPolicy(HashMap request) throws DCAPIException {
		logger.log(Level.INFO, "Enter into modifyDeploymentPolicy");
		HashMap response = new HashMap();
		HashMap logData = new HashMap();
		Long taskID = (Long) request.get("taskId");
		DCUser dcUser = (DCUser) request.get("dcUser");
		Long customerId = (Long) request.get("customerId");
		actionLogger.log(Level.INFO, "Getting start the modify notification settings for taskID :" + taskID);
		// These lookups run outside any try, so a failure here reaches the caller without a
		// security log line.
		Long collectionId = patchConfigUtil.getCollectionIdFromTask(taskID);
		String taskName = DeviceMgmtTaskUtil.getInstance().getTaskNamefromTaskID(taskID);
		logData.put("taskName", taskName);
		try {
			request.put("targetData", apiUtilObj.jsonObjectToMap(TargetGenerationUtil.getTargetData(collectionId, "FilterToCollection", "COLLECTION_ID", dcUser.getLoginID())));
		} catch (Exception ex) {
			logData.put("remarks", "Error occurred while changing deployment policy for apd");
			SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
			logger.log(Level.SEVERE, null, ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
			}
		ConfigCollection configCollection = new ConfigCollection();
		Hashtable targetData = (Hashtable) request.get("targetData");
		configCollection.targetData = new JSONObject(targetData).toString();
		// A scope violation is logged and rethrown with its own code and message.
		try {
			TargetUtil.validateTargetforTechnicianScope(configCollection, dcUser.getLoginID());
		} catch (DCAPIException e) {
			logger.log(Level.WARNING, "Error occurred while changing deployment policy for apd..", e);
			logData.put("remarks", "Error occurred while changing deployment policy for apd with error code:" + e.getErrorCode());
			SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
			throw new DCAPIException(e.getErrorCode(), e.getMessage(), new String[] {});
		}
		try {
			Boolean isTaskIDExist = DeploymentUtils.getInstance().taskIDExist(taskID);
			Boolean isValidTemplateID = true;
			Long templateId = -1L;
			// deploymentType defaults to 0 when absent. For types other than 1 the templateId is
			// required and checked with validateTemplateID, and access is checked only for a valid
			// ID. For type 1 the collection's current template is used, so access is checked for
			// the policy the task is leaving.
			int deploymentType = request.get("deploymentType") != null ? Integer.parseInt(request.get("deploymentType").toString()) : 0;
			if (deploymentType != 1) {
				templateId = Long.parseLong(request.get("templateId").toString());
				isValidTemplateID = DeploymentUtils.getInstance().validateTemplateID(templateId);
				if (isValidTemplateID) {
					DeploymentPolicyAuthorizationUtil.getInstance().isDeploymentPolicyAccessible(templateId, customerId, dcUser);
				}
			} else {
				templateId = CollectionUtil.getTemplateIdForCollectionId(collectionId);
				if (templateId != -1L) {
					DeploymentPolicyAuthorizationUtil.getInstance().isDeploymentPolicyAccessible(templateId, customerId, dcUser);
				}
			}
			// The existence and template validity checks come after the access checks, so an
			// access error is raised first.
			if (!isTaskIDExist) {
				logData.put("remarks", "Invalid TaskID");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID", new String[] {});
			}
            if (!isValidTemplateID) {
                logData.put("remarks", "Invalid deploymentPolicyID");
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid templateID", new String[] {});
            }

			// deadlineSettings must be a LinkedHashMap here. The same deadline rules as
			// addTaskDetails apply, and each rejection's reason is also written to the security
			// log.
			Map deadlineSettings = (LinkedHashMap) request.get("deadlineSettings");
			if (deadlineSettings != null && deadlineSettings.size() > 0) {
				if (deploymentType == 1) { //SSP is configured
					logData.put("remarks", "deadline settings are not applicable for SSP (for publishing). remove deadline settings and try for deployment");
					SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
					throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "deadline settings are not applicable for SSP (for publishing)", new String[]{});
				} else {

					Boolean enableDeadline = (Boolean) deadlineSettings.get("enableDeadline");
					if (enableDeadline) {
						Integer preferredDays = (Integer) deadlineSettings.get("preferredDays");
						if (preferredDays == null || preferredDays < 1) {
							logData.put("remarks", "preferredDays in deadline should be greater than zero");
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : modifyDeploymentPolicy" + "  Msg: preferredDays in deadline should be greater than zero", new String[]{});
						}
						Integer forceRebootOption = Integer.valueOf(deadlineSettings.get("forceRebootOption").toString());
						DeploymentTemplateHandler templateHandler = DeploymentTemplateHandler.getInstance();
						Boolean preRebootEnabled = templateHandler.isRebootEnabled(templateId, 1); //pre reboot
						Boolean postForceRebootEnabled = templateHandler.isRebootEnabled(templateId, 2); //post force reboot

						if (forceRebootOption == null || forceRebootOption > 2 || forceRebootOption < 0) {
							logData.put("remarks", "forceRebootOption in deadline should be a Integer value (0|1|2)");
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : modifyDeploymentPolicy" + "  Msg: forceRebootOption in deadline should be a Integer value (0|1|2)", new String[]{});
						} else if (preRebootEnabled && forceRebootOption != 2) {
							logData.put("remarks", "if pre reboot enabled then force reboot option should be 2(force reboot outside of window");
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : modifyDeploymentPolicy" + "  Msg: if pre reboot enabled then force reboot option should be 2(force reboot outside of window)", new String[]{});
						} else if (!preRebootEnabled && !postForceRebootEnabled && forceRebootOption != 0) {
							logData.put("remarks", "force reboot option value should be zero when force reboot not enabled in policy");
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : modifyDeploymentPolicy" + "  Msg: force reboot option value should be zero when force reboot not enabled in policy", new String[]{});
						} else if (forceRebootOption == 0 && (preRebootEnabled || postForceRebootEnabled)) {
							logData.put("remarks", "force reboot option value should not be zero when force reboot enabled in policy");
							SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
							throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error in class " + this.getClass().getName() + " Method : modifyDeploymentPolicy" + "  Msg: force reboot option value should not be zero when force reboot enabled in policy", new String[]{});
						}
					}

				}
			}

			// Moving a task to publish-only removes the collection's CollnToDeployTemplate link
			// when one exists.
			if (deploymentType == 1 && templateId != -1L) {
				logger.log(Level.INFO, "Task changed to Publish ONLY so removing Tempate/DeploymentPolicy entries");
				SyMUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("CollnToDeployTemplate", "COLLECTION_ID"), collectionId, 0));
			}
			// populateAPDDeadLine prepares the request's deadline entries before
			// addorUpdateAPDDeadLine stores them for the collection.
			APDServiceUtil.populateAPDDeadLine(request);
			APDServiceUtil.addorUpdateAPDDeadLine(collectionId, request);

            if (collectionId != null) {
                logger.log(Level.INFO, "calling deletewoltasks method");
                WakeOnLANCoreUtil.deleteWOLTasks(collectionId);
                logger.log(Level.INFO, "wol schedulers deleted");
            }
			// changeDeploymentSettingsForAPDTask receives the new type and, for publish-only, the
			// previous template ID read above.
			new APDUtil().changeDeploymentSettingsForAPDTask(taskID, deploymentType, templateId);
			patchAPIUtil.updateCollectionModifiedTime(collectionId);
			patchAPIUtil.updateCollectionModifiedUser(taskID, dcUser.getUserID());
			String owner = dcUser.getName();
			response.put("taskName", taskName);
			logData.put("remarks", "successfully modified deploymentpolicy");
			String i18n = "dc.admin.patch.APDTask_Deployment_Settings_Changed";
			Object remarksArgs = taskName;
			Long customerID = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskID);
			response.put("isUpdated", true);
			dcEventLogUtil.addEvent(123, owner, null, i18n, remarksArgs, false, customerID);
			actionLogger.log(Level.INFO, "Successfully modififed the notification settings for taskID :" + taskID);
			logger.log(Level.INFO, "Exit from modifyDeploymentPolicy");
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "error occurred while modifying deployment policy ....", e);
			logData.put("remarks", "error occurred while modifying deployment policy");
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
		} catch (DCAPIException e) {
			logger.log(Level.WARNING, "error occurred while modifying deployment policy ....", e);
			logData.put("remarks", "error occurred while modifying deployment policy");
			throw e;
		} catch (Exception ex) {
			logData.put("remarks", "error occurred wbile modifying deployment policy");
			ex.printStackTrace();
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[] {});
		} finally{
			SecurityOneLineLogger.log("Patch Management", "APD", logData.toString(), Level.INFO);
		}
		return response;
	}
	
    /**
     * Default values for the create or modify wizard. A suggested task name is added unless
     * isModified is Boolean.TRUE, so null counts as new. For platform 1 it also adds the supported
     * antivirus list when the feature flag allows it, the antivirus update frequency, the BIOS
     * status and the patch approval mode; other platforms get only the name.
     */
    public HashMap showPatchSettings(Long platFormID,Boolean isModified) throws DCAPIException {
        HashMap response = new HashMap();
        try{
        logger.log( Level.INFO, "Entering showPatchSettings method ....");
        if(!Boolean.TRUE.equals(isModified)) {
            response.put("label", nextTaskName());
        }
        if(platFormID == 1L) { //Windows
            PatchFeatureFlags flags = new PatchFeatureFlags();
            if(flags.isAntiVirusAllowed()) {
                String avaApplications = patchConfigUtil.supportedAVList();
                response.put("avApp", avaApplications.split(","));
            }
            String scheduleTime = QuickUpdatesUtil.getQuickSchedulerTime();
            if(scheduleTime ==null) {
            scheduleTime="60";
            }
            // The quick-update scheduler time is divided by 60 with integer division and defaults
            // to "60": "120" gives 2, "90" gives 1 and a missing value gives 1.
            response.put("avUpdateFrequency", (Integer.valueOf(scheduleTime))/60);
            response.put("isBIOSEnabled", APDUtil.getBiosStatusForAPD());
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // patchApproval is manual when the PATCH_APPROVAL general setting is enabled for the
            // current customer, otherwise automatic.
            String approvalStatus = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL") ? "manual" : "automatic";
            response.put("patchApproval", approvalStatus);
            logger.log( Level.INFO, "Exit showPatchSettings method ....");
        }
        return response;
        }catch (Exception exp) {
            logger.log(Level.WARNING, "Exception while showPatchSettings ", exp);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error",new String[]{});
        }
    }
    
    /**
     * Suggests a task name suffixed with the next value of ToolsUtil.getNextSequenceValue. An
     * empty name gives MyTask<n>, a name ending in _Copy plus digits has that suffix replaced, and
     * any other name gets _Copy<n> appended. Example with n = 57: "" gives MyTask57, "Weekly"
     * gives Weekly_Copy57 and "Weekly_Copy3" gives Weekly_Copy57. A null name fails and becomes
     * the internal error.
     */
    public String nextTaskName(String existingTaskName) throws DCAPIException {
        logger.log(Level.INFO, "Enter nextTaskName method ....");
        try {
            long suffixLong = ToolsUtil.getNextSequenceValue();
            String nextTaskName;
            if(existingTaskName.isEmpty()) {
                nextTaskName = "MyTask" + suffixLong;
            } else if (isClonedName(existingTaskName)) {
                nextTaskName = existingTaskName.replaceAll("_Copy\\d+", "_Copy" + suffixLong);
            } else {
                nextTaskName = existingTaskName + "_Copy" + suffixLong;
            }
            logger.log(Level.INFO, "Exit nextTaskName method ....");
            return nextTaskName;
        } catch(Exception e) { 
            logger.log(Level.WARNING, "Exception getting next name... ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error",new String[]{});
        }    
    }

    /**
     * Name suggestion for a brand new task, used by showPatchSettings.
     */
    public String nextTaskName() throws DCAPIException{
        return nextTaskName("");
    }
    
    /**
     * Returns result true when the task's collection was last modified before the selected build
     * history row was detected. The build query filters BUILD_NUMBER against 100647 and sorts by
     * it; only the first row is examined, and it must be at least 100647. A failure, a missing
     * task or no matching build leaves result false.
     */
    public HashMap isMACADMessageRequired(Long taskId) {
        HashMap result = new HashMap();
        int buildNo = 100647;
        try {
            result.put("result", Boolean.FALSE);
            SelectQuery taskDetails= new SelectQueryImpl(new Table("TaskToCollection"));
            Join join = new Join("TaskToCollection","Collection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"},2);
            Criteria c = new Criteria(new Column("TaskToCollection", "TASK_ID"), taskId, 0);
            Column modifiedTimeCol = new Column("TaskToCollection", "*");
            Column collection       = new Column("Collection", "*");
            taskDetails.addSelectColumn(collection);
            taskDetails.addSelectColumn(modifiedTimeCol);
            taskDetails.addJoin(join);
            taskDetails.setCriteria(c);
            Persistence p = (Persistence) BeanUtil.lookup("Persistence");
            DataObject details = p.get(taskDetails);
            if(!details.isEmpty()) {
                Row r=details.getRow("Collection");
                // MODIFIED_TIME and BUILD_DETECTED_AT are both parsed into Long through toString
                // for the comparison.
                Long modifiedTime = Long.parseLong(r.get("MODIFIED_TIME").toString());
                SelectQuery buildDetail= new SelectQueryImpl(new Table("DCServerBuildHistory"));
                Column buildCol = new Column("DCServerBuildHistory", "*");
                SortColumn sort = new SortColumn(new Column("DCServerBuildHistory", "BUILD_NUMBER"), Boolean.TRUE);
                Criteria buildCrt = new Criteria(new Column("DCServerBuildHistory", "BUILD_NUMBER"), buildNo, 4);
                buildDetail.addSelectColumn(buildCol);
                buildDetail.setCriteria(buildCrt);
                buildDetail.addSortColumn(sort);
                Persistence pr = (Persistence) BeanUtil.lookup("Persistence");
                DataObject buildDetails = pr.get(buildDetail);
                if(!buildDetails.isEmpty()) {
                    Row buildRow=buildDetails.getRow("DCServerBuildHistory");
                    int buildRowVal = (Integer) buildRow.get("BUILD_NUMBER");
                    if (buildRowVal >= buildNo) {
                        Long buildUpdatedTime = Long.parseLong(buildRow.get("BUILD_DETECTED_AT").toString());
                        if(modifiedTime < buildUpdatedTime) {
                            result.put("result", Boolean.TRUE);
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Maps each APD task ID to its collection ID for tasks last modified by any of the given
     * users, optionally limited to one customer. Returns null for a null or empty user list and an
     * empty map when nothing matches. The query runs on a raw connection that the finally block
     * closes together with the DataSet, and failures are logged and rethrown.
     */
    public HashMap<Long, Long> getApdTaskAndCollnIds(List<Long> userIds, Long customerId) throws DataAccessException, QueryConstructionException, SQLException  {
        if(userIds != null && userIds.size() != 0) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTasks"));
            selectQuery.addJoin(new Join("APDTasks", "TaskToCollection", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 2));
            selectQuery.addJoin(new Join("APDTasks", "TaskToUserRel", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 2));
            selectQuery.addJoin(new Join("APDTasks", "TaskToCustomerRel", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 2));

            HashMap<Long, Long> responseMap = new HashMap<Long, Long>();
            // LAST_MODIFIED_BY is matched against the whole user list in one criteria; the
            // customer criteria is added only when customerId is given.
            Criteria criteria = new Criteria(new Column("TaskToUserRel", "LAST_MODIFIED_BY"), userIds.toArray(), 8);
            if(customerId!= null) {
                criteria = criteria.and(new Criteria(new Column("TaskToCustomerRel", "CUSTOMER_ID"), customerId, 0));
            }
            if(criteria != null) {
                selectQuery.setCriteria(criteria);
            }

            selectQuery.addSelectColumn(new Column("APDTasks", "TASK_ID"));
            selectQuery.addSelectColumn(new Column("TaskToCollection", "COLLECTION_ID"));
            Connection conn = null;
            DataSet ds = null;
            try {
                RelationalAPI relapi = RelationalAPI.getInstance();
                conn = relapi.getConnection();
                ds = relapi.executeQuery(selectQuery, conn);

                while(ds.next()) {
                    // Values are converted through their string form, so any numeric column type
                    // works; a task that appears on several joined rows keeps the last collection
                    // ID read.
                    responseMap.put(Long.valueOf(ds.getValue(1) + ""), Long.valueOf(ds.getValue(2) + ""));
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception inside the method:getApdTaskAndCollnIds", ex);
                throw ex;
            } finally {
                if(conn != null) {
                    conn.close();
                }
                if(ds != null) {
                    ds.close();
                }
            }
            return responseMap;
        }
        return null;
    }

	/**
	 * Renames a task, changes its description, or both; a null name or description leaves that
	 * field unchanged and is echoed back as null. The new name is checked for clashes using the
	 * task's own ID. TaskDetails and the linked Collection row are then saved together in one
	 * DataAccess.update, so TASKNAME and COLLECTION_NAME stay in step.
	 */
	public HashMap updateTaskName(HashMap request, DCUser dcUser, Long custmerID) throws DCAPIException {
		String newTaskName = (String) request.get("name");
		String description = (String) request.get("description");

		try {
			logger.info("Inside Update TaskName Method : " + request);
			// taskId must be a Long; unboxing a missing one raises NullPointerException, which is
			// reported as Invalid taskName.
			long taskID = (Long) request.get("taskId");
			Boolean isTaskIDExist = DeploymentUtils.getInstance().taskIDExist(taskID);
			if(!isTaskIDExist) {
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"desktopcentral.admin.scheduleTaskSettings.taskNameAvailable", new String[] {});
			}
			Boolean isTaskName = (newTaskName != null);
			Boolean isDescription = (description != null);

			if (isTaskName) {
				boolean isTaskNameAlreadyExist = patchConfigUtil.isTaskNameAvailable(newTaskName, taskID, false);
				if (isTaskNameAlreadyExist) {
					logger.log(Level.INFO, "TaskName Already exist : " + newTaskName);
					throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "task name already exist", new String[] {});
				}
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
			selectQuery.addSelectColumn(new Column(null, "*"));
			selectQuery.addJoin(new Join("TaskDetails", "TaskToCollection", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 2));
			selectQuery.addJoin(new Join("TaskToCollection", "Collection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			selectQuery.setCriteria(new Criteria(new Column("TaskDetails", "TASK_ID"), taskID, 0));

			logger.info("Select Query is : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
			DataObject dataObject = DataAccess.get(selectQuery);
			// Both rows come from a join through TaskToCollection, so a task without a collection
			// has no Collection row; it fails at the update below and ends in the generic error.
			Row taskDetails = dataObject.getRow("TaskDetails");
			String oldTaskName = (String) taskDetails.get("TASKNAME");
			if (isTaskName) {
				taskDetails.set("TASKNAME", newTaskName);
			}
			if (isDescription) {
				taskDetails.set("DESCRIPTION", description);
			}
			dataObject.updateRow(taskDetails);

			Row collection = dataObject.getRow("Collection");
			if (isTaskName) {
				collection.set("COLLECTION_NAME", newTaskName);
			}
			if (isDescription) {
				collection.set("DESCRIPTION", description);
			}
			dataObject.updateRow(collection);
			DataAccess.update(dataObject);

			if (isTaskName) {
				String i18n = "desktopcentral.webclient.admin.APDTaskName_modified";
				// The event remark carries both names joined by @@@, for example Old@@@New.
				Object remarksArgs = oldTaskName + "@@@" + newTaskName;
				dcEventLogUtil.addEvent(123, dcUser.getName(), null, i18n, remarksArgs, false, custmerID);
				actionLogger.info("Automate Patch Deployment task name is " + oldTaskName + " to " + newTaskName + " has been modified successfully");
			}
			logger.info("TaskName and Discription  Updated !!!");

		} catch (DCAPIException e) {
			logger.log(Level.INFO, "Exception while updating taskname : ", e);
			throw e;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while updating taskname : ", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskName", new String[] {});
		}
		HashMap response = new HashMap();
		response.put("name", newTaskName);
		response.put("description", description);
		return response;
	}

    /**
     * Copies EXPIRY_ENABLE and EXPIRY_PERIOD into taskExpiryEnabled and expiryDate of the given
     * map and returns the same map. Any failure is logged at WARNING and leaves the keys unset.
     */
    public static HashMap initialiseFormWithExpirySettings(Long taskId, HashMap response){
        logger.log(Level.INFO, "Entering initialiseFormWithExpirySettings....");
        try {
            Hashtable expiryHash = APDUtil.getAPDExpirySettings(taskId);
            response.put("taskExpiryEnabled", expiryHash.get("EXPIRY_ENABLE"));
            response.put("expiryDate", expiryHash.get("EXPIRY_PERIOD"));
        } catch(Exception e) {
            logger.log(Level.WARNING, e.getMessage());
        }
        logger.log(Level.INFO, "Exit initialiseFormWithExpirySettings....");
        return response;
    }
    
	/**
	 * Writes the task's active update selections into request from APDTaskToUpdates rows with
	 * STATUS true. IDs 4, 9 and 12 become boolean flags. IDs 0, 1, 5, 6, 7, 10 and 11 become
	 * osUpdates entries with id and name, and 0 and 1 also get their severities. ID 2 supplies
	 * tpSeverities, and defaults fill whatever is absent. Example: rows 0 and 9 give osUpdates
	 * [{id 0, name Security}], driver true, bios false, definitionUpdates false and an empty
	 * tpSeverities.
	 */
	public HashMap getAllUpdates(Long taskId, HashMap request) {
		logger.log(Level.INFO, "Entering getAllUpdates....");
		try {
			DataObject updatesDo = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTaskToUpdates"));
			Join join = new Join("APDTaskToUpdates", "UpdateDefinition", new String[] { "UPDATE_ID" }, new String[] { "UPDATEID" }, 2);
			Column taskColumns = Column.getColumn("APDTaskToUpdates", "*");
			selectQuery.addSelectColumn(taskColumns);

			Column criteriaColumn = Column.getColumn("APDTaskToUpdates", "TASK_ID");
			Criteria criteria = new Criteria(criteriaColumn, taskId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("APDTaskToUpdates", "STATUS"), Boolean.TRUE, 0));
			selectQuery.setCriteria(criteria);
			updatesDo = (DataObject) SyMUtil.getPersistence().get(selectQuery);

			List<Integer> updateIdsInDB = new ArrayList<Integer>();

			// osUpdates is written only when at least one active row exists, so a task with none
			// gets no osUpdates key, only the defaults below.
			if (!updatesDo.isEmpty()) {
				Iterator it = updatesDo.getRows("APDTaskToUpdates");
				Boolean isSelected = true;
				ArrayList osUpdates = new ArrayList();

				while (it.hasNext()) {
					Row resRow = (Row) it.next();
					// UPDATE_ID is cast to a primitive int, which requires an Integer value in the
					// row.
					int updateId = (int) resRow.get("UPDATE_ID");
					updateIdsInDB.add(updateId);
					String updateType = supportedUpdates.get(updateId);

					if (updateId == 9 || updateId == 12 || updateId == 4) {
						request.put(updateType, isSelected);

					} else if (updateId == 11 || updateId == 0 || updateId == 1|| updateId == 5 || updateId == 6 || updateId == 7 || updateId == 10) {

						HashMap update = new HashMap();
						update.put("id", updateId);
						update.put("name", updateType);

						if (updateId == 0 || updateId == 1) {
							update.putAll(updatesWithSeverities(taskId, updateId));
						}
						osUpdates.add(update);
					} else if (updateId == 2) { // for Third Party severity
						request.putAll(updatesWithSeverities(taskId, updateId)); // to get 3rd party severities
					}
				}
				request.put("osUpdates", osUpdates);
			}

			if (!updateIdsInDB.contains(2)) {
				request.put("tpSeverities", new int[0]);
			}
			if (!updateIdsInDB.contains(9)) {
				request.put("driver", false);
			}
			if (!updateIdsInDB.contains(12)) {
				request.put("bios", false);
			}
			if (!updateIdsInDB.contains(4)) {
				request.put("definitionUpdates", false);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage());
		}
		logger.log(Level.INFO, "Exit getAllUpdates....");
		return request;
	}

    /**
     * Writes the task's notification settings into request as failureNotificationSettings,
     * reportNotificationSettings, email and the push notification keys. When the task has no
     * AlertSettingsForAPD row it falls back to defaults: 3 for the failure duration, 1 for the
     * report duration and both attachment formats, and everything disabled. Errors are logged, and
     * the map is returned as filled up to the failure.
     */
    public HashMap updateAlertSettingsInForm(Long taskId, HashMap request) {
        logger.log(Level.INFO, "Entering updateAlertSettingsInForm....");
        try {
            String email = "";
            int reportTime=1;
            int attachmentFormatForFailure = 1;
            int attachmentFormatForReport = 1;
            int emailDuration = 3;
            boolean failedNotifyEnable=false, reportNotify=false,failedAttachment=false,deploymentAttachment=false;
            DataObject alertsDo = null;
            Long pushNotificationId = null;
            alertsDo = APDAlertsUtil.getTaskNotifyDo(taskId);
            if(!alertsDo.isEmpty()) {
                Row alertRow=alertsDo.getRow("AlertSettingsForAPD");
                email = (String)alertRow.get("EMAIL_ADDR");
                failedAttachment=(Boolean)alertRow.get("NEED_ATTACHMENT_FOR_FAILURE");
                deploymentAttachment=(Boolean)alertRow.get("NEED_DEPLOYMENT_ATTACHMENT");
                attachmentFormatForFailure = (Integer)alertRow.get("ATTACHMENT_FORMAT");
                attachmentFormatForReport = (Integer)alertRow.get("DEPLOY_STATUS_ATTACHMENT_FORMAT");
                reportNotify = (Boolean)alertRow.get("REPORT_NOTIFY_ENABLE");
                failedNotifyEnable = (Boolean)alertRow.get("FAILED_NOTIFY_ENABLE");
                pushNotificationId = (Long)alertRow.get("PUSH_NOTIFICATION_ID");
                String nextMailNotifyForFailure="0";
                String nextMailNotifyForDailyReport="0";
                if(failedNotifyEnable) {
                    Long failedNotifyTaskId = (Long)alertRow.get("FAILURE_NOTIFY_TASK_ID");
                    if(failedNotifyTaskId !=null) {
                        // Durations come from the scheduler's periodic time period divided by 3600
                        // with integer division, so 86400 gives 24; a missing period keeps the
                        // default.
                        Long periodicTimePeriod = ApiFactoryProvider.getSchedulerAPI().getPeriodicTimePeriod(failedNotifyTaskId);
                        if(periodicTimePeriod != null) {
                            emailDuration = periodicTimePeriod.intValue()/3600;
                        }
                        Long schedulerClassId = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(failedNotifyTaskId);
                        // nextMailNotifyForFailure is "0" when no scheduler class is found, "-1"
                        // when one exists but has no next execution time, and the formatted next
                        // execution time otherwise.
                        if(schedulerClassId != null) {
                            nextMailNotifyForFailure="-1";
                            Long notifyTaskId=ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassId);
                            Long nextExecutionTime=ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(notifyTaskId);
                            if(nextExecutionTime !=null && nextExecutionTime != -1L) {
                                nextMailNotifyForFailure=com.me.devicemanagement.framework.server.util.Utils.getTime(nextExecutionTime);
                            }
                        }

                    }
                }
                if(reportNotify) {
                    Long reportNotifyTaskId = (Long)alertRow.get("REPORT_NOTIFY_TASK_ID");
                    if(reportNotifyTaskId !=null) {
                        Long periodicTimePeriod = ApiFactoryProvider.getSchedulerAPI().getPeriodicTimePeriod(reportNotifyTaskId);
                        if(periodicTimePeriod != null) {
                            reportTime = periodicTimePeriod.intValue()/3600;
                        }
                        // The report schedule uses the same derivation as the failure schedule
                        // above.
                        Long schedulerClassId = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(reportNotifyTaskId);
                        if(schedulerClassId != null) {
                            nextMailNotifyForDailyReport="-1";
                            Long notifyTaskId=ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassId);
                            Long nextExecutionTime=ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(notifyTaskId);
                            if(nextExecutionTime !=null && nextExecutionTime != -1L) {
                                nextMailNotifyForDailyReport=com.me.devicemanagement.framework.server.util.Utils.getTime(nextExecutionTime);
                            }
                        }

                    }
                }

                HashMap failureNotificationSettings = new HashMap();
                failureNotificationSettings.put("enableNotify", failedNotifyEnable);
                failureNotificationSettings.put("reportDuration", emailDuration);
                failureNotificationSettings.put("enableAttachment", failedAttachment);
                failureNotificationSettings.put("attachmentFormat", attachmentFormatForFailure);
                failureNotificationSettings.put("nextMailNotifyForFailure", nextMailNotifyForFailure);
                HashMap reportNotificationSettings = new HashMap();
                reportNotificationSettings.put("enableNotify", reportNotify);
                reportNotificationSettings.put("reportDuration", reportTime);
                reportNotificationSettings.put("enableAttachment", deploymentAttachment);
                reportNotificationSettings.put("attachmentFormat", attachmentFormatForReport);
                reportNotificationSettings.put("nextMailNotifyForDailyReport", nextMailNotifyForDailyReport);
                // The push keys are set only when the alert row has a notification ID. Pushed user
                // IDs are split on commas, so "5,9" gives ["5", "9"].
                if (pushNotificationId != null) {
                    String pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByNotificationId(pushNotificationId);
                    if (pushNotifyUsers != null && !pushNotifyUsers.trim().isEmpty()) {
                        request.put("enablePushNotification", true);
                        request.put("usersToBeNotified", pushNotifyUsers.split(","));
                    } else {
                        request.put("enablePushNotification", false);
                    }
                }
                request.put("failureNotificationSettings", failureNotificationSettings);
                request.put("reportNotificationSettings", reportNotificationSettings);
                // The stored comma-joined email string is turned back into a list by
                // Utils.convertToList.
                request.put("email", Utils.convertToList(email));
            }else {
               // Without an alert row the defaults are returned without the nextMailNotify keys,
               // with an empty email list and push notification off.
               HashMap failureNotificationSettings = new HashMap();
               failureNotificationSettings.put("enableNotify", failedNotifyEnable);
               failureNotificationSettings.put("reportDuration", emailDuration);
               failureNotificationSettings.put("enableAttachment", failedAttachment);
               failureNotificationSettings.put("attachmentFormat", attachmentFormatForFailure);
               HashMap reportNotificationSettings = new HashMap();
               reportNotificationSettings.put("enableNotify", reportNotify);
               reportNotificationSettings.put("reportDuration", reportTime);
               reportNotificationSettings.put("enableAttachment", deploymentAttachment);
               reportNotificationSettings.put("attachmentFormat", attachmentFormatForReport);
               request.put("failureNotificationSettings", failureNotificationSettings);
               request.put("reportNotificationSettings", reportNotificationSettings);
               request.put("email", new ArrayList());
        		request.put("enablePushNotification",false);
            }
        }catch(Exception e) {
            logger.log(Level.WARNING,"Exception in updateAlertSettingsInForm method",e);
        }
        logger.log(Level.INFO, "Exit updateAlertSettingsInForm....");
        return request;
    }

    /**
     * Returns the active severity IDs for one update type of the task, under tpSeverities for
     * update 2 and under severities otherwise. With no rows, update 2 yields an empty tpSeverities
     * array and any other update yields an empty map, so its osUpdates entry has no severities
     * key. Errors are logged and the map built so far is returned.
     */
    public HashMap updatesWithSeverities(Long taskId,Integer updateId) {
        logger.log(Level.INFO, "Entering updatesWithSeverities....");
        HashMap severtiesMap = new HashMap();
        try {
            Criteria crit = new Criteria(Column.getColumn("APDTaskToSeverity", "TASK_ID"), taskId, 0);
            crit = crit.and(new Criteria(Column.getColumn("APDTaskToSeverity","STATUS"), Boolean.TRUE, 0));
            Criteria updateCrit = new Criteria(Column.getColumn("APDTaskToSeverity", "UPDATE_ID"), updateId, 0);
            DataObject severityDO = SyMUtil.getPersistence().get("APDTaskToSeverity", crit.and(updateCrit));//severities
            if(!severityDO.isEmpty()) {
                Iterator it = severityDO.getRows("APDTaskToSeverity");
                ArrayList<Integer> severitySize = new ArrayList<Integer>();
                while(it.hasNext()) {
                    Row severityRow = (Row)it.next();
                    Integer severityId = (Integer)severityRow.get("SEVERITY_ID");
                    severitySize.add(severityId);
                }
                if(updateId == 2){
                    severtiesMap.put("tpSeverities", severitySize.toArray());
                }else {
                    severtiesMap.put("severities", severitySize.toArray());
                }
            }else if(severityDO.isEmpty() && updateId == 2) {
                severtiesMap.put("tpSeverities", new int[0]);
            } 
        } catch(Exception e) {
            logger.log(Level.WARNING,e.getMessage());
        }
        logger.log(Level.INFO, "Exit updatesWithSeverities....");
        return severtiesMap;
    }

	 /**
	  * MSP authorisation check for a set of tasks under the current customer and the request's
	  * dcUser. When access is denied, setFooter is set to Boolean.FALSE. Errors are only logged
	  * and leave the request unchanged.
	  */
	 public void isAccessible(List<Long> taskIds, HashMap request)  
	  {
			try {
				DCUser dcUser = (DCUser)request.get("dcUser");  
				Long userId = dcUser.getUserID();
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				if (!MSPAuthorizationUtil.getInstance().isAccessible(new ArrayList(taskIds), customerId, userId, 5)) {
					request.put("setFooter",Boolean.FALSE);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error occurred while authorization for task(s) : " + taskIds, e);
			}
		}

	   /**
	    * Single-task form, used by viewTaskStatus.
	    */
	   public void isAccessible(Long taskID, HashMap request)  {
	      this.isAccessible(Arrays.asList(taskID), request);
       }

       /**
        * True only when the name ends with _Copy followed by at least one digit: Task_Copy12 is
        * true, while Task_Copy and Task_Copy1x are false.
        */
       public boolean isClonedName(String taskName) {
           String patternString = "_Copy\\d+$";
           Pattern pattern = Pattern.compile(patternString);
           Matcher matcher = pattern.matcher(taskName);
           if (matcher.find()) {
               return true;
           }
           return false;
       }
}
