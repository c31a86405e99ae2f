/*
 * Backs the Wake-on-LAN REST API. It reads and saves per-customer wake settings, edits the stored
 * MAC, IP, subnet and broadcast addresses of computers, and starts an on-demand wake for a set of
 * computers. It also prefills, saves, shows, suspends, resumes and deletes scheduled wake tasks.
 * The class keeps no instance state: everything lives in tables such as WakeUpNowSettings,
 * WakeOnResource, WakeOnNowResource, TaskDetails, WakeOnConfiguration and WakeOnTaskResourceRel,
 * plus one shared cache entry used for page refresh. A scheduled task usually flows through
 * addOrEditWolTask to prefill the form, then saveSchedule to persist it in one user transaction,
 * then showTaskDetails, wolTaskAction or deleteWolTask on the stored task id.
 */
package com.me.dc.tools.wakeonlan.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.agent.AgentStatusUpdator;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.filter.TargetGenerationUtilCore;
import com.adventnet.sym.server.tools.RemoteShutdownUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.WakeOnLANUtil;
import com.adventnet.sym.server.tools.WolTaskExecutor;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.adventnet.sym.webclient.tools.ToolsWebClientUtil;
import com.adventnet.sym.webclient.tools.WolCommonUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.customgroup.core.DynamicCustomGroupUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.tools.util.WakeOnLANCoreUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

/**
 * Most public methods log a failure and rethrow it as a DCAPIException with INTERNAL_SERVER_ERROR
 * and one shared message key, so callers see a 500 whatever the cause. Deliberate 400 or 401
 * errors reach the caller only from saveWolSettings, which rethrows DCAPIException unchanged, and
 * from saveSchedule, whose catch rethrows whatever it caught.
 */
public class WakeOnLanService {

    /**
     * Passed to SyMLogger.error so that error entries name this class as their source.
     */
    private static String sourceClass = WakeOnLanService.class.getName();
    /**
     * Plain log lines here go to this named logger, so they land with every other user of the same
     * logger name rather than under this class.
     */
    private static Logger logger = Logger.getLogger("WakeonLanLogger");
    private static final int WAKE_UP_FAILED = 10;

    /**
     * Returns waitTime, wolPort and enableWolAutoSettings for a customer. When the customer has no
     * WakeUpNowSettings row yet, one is inserted with the defaults and the given login id, so a
     * first read also writes.
     */
    public Map getWolSettings(Long customerId, Long loginId) throws DCAPIException {
        Map settingsMap = new HashMap();
        try {
            // Defaults of 5 for the wait time and 7 for the port; they are returned and persisted
            // only when the customer has no row.
            int waitTime = 5;
            int port = 7;
            // The row is looked up by CUSTOMER_ID; the login id is stored only when the row is
            // created and is not used for the lookup.
            Criteria customerCriteria = new Criteria(new Column("WakeUpNowSettings", "CUSTOMER_ID"), customerId, 0);
            DataObject configDO = SyMUtil.getPersistence().get("WakeUpNowSettings", customerCriteria);

            if (!configDO.isEmpty()) {
                logger.log(Level.INFO, "Table Entry present for wolSettings");
                // Only the first matching row is used if several exist for the customer.
                Row settingRow = configDO.getFirstRow("WakeUpNowSettings");
                waitTime = (Integer) settingRow.get("TIME_INTERVAL");
                port = (Integer) settingRow.get("PORT");
                logger.log(Level.INFO, "Fetching waitTime: {0} and Port: {1} entries...", new Object[]{waitTime, port});
            } else {
                logger.log(Level.INFO, "Table Entry absent for wolSettings");
                DataObject newConfigDO = new WritableDataObject();
                Row settingRow = new Row("WakeUpNowSettings");
                settingRow.set("CUSTOMER_ID", customerId);
                settingRow.set("LOGIN_ID", loginId);
                settingRow.set("PORT", port);
                settingRow.set("TIME_INTERVAL", waitTime);
                newConfigDO.addRow(settingRow);
                SyMUtil.getPersistence().add(newConfigDO);
                // The values are read back from the row just built, so they equal the defaults 5
                // and 7.
                waitTime = (Integer) settingRow.get("TIME_INTERVAL");
                port = (Integer) settingRow.get("PORT");
                logger.log(Level.INFO, "Updating with default waitTime: {0} and Port: {1} entries...", new Object[]{waitTime, port});
            }

            // Both numbers are returned as strings, the same form saveWolSettings reads back from
            // its map.
            settingsMap.put("waitTime", String.valueOf(waitTime));
            settingsMap.put("wolPort", String.valueOf(port));
            // The auto-settings flag comes from the customer's agent post-install properties, not
            // from WakeUpNowSettings. With no properties at all it is false; if the properties
            // lack ENABLE_WOL_SETTINGS, the map holds null.
            Properties instProps = AgentSettingsUtil.getAgentPostInstSettings(customerId);
            if (instProps != null) {
                Boolean enableWOLSettings = (Boolean) instProps.get("ENABLE_WOL_SETTINGS");
                settingsMap.put("enableWolAutoSettings", enableWOLSettings);
            } else {
                settingsMap.put("enableWolAutoSettings", Boolean.FALSE);
            }
            return settingsMap;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getWolSettings", "openSettings : Exception occurred - openSettings() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Range-checks waitTime, then hands port, wait time and the auto flag as strings to
     * WolCommonUtil.saveWolSettings and writes a security audit record. It returns true or throws,
     * never false.
     */
    public boolean saveWolSettings(Long loginId, Long customerId, Map wolParamsMap) throws DCAPIException {
        JSONObject securityLoggerObject = new JSONObject();
        securityLoggerObject.put("Operation", "Save_Wol_Settings");
        securityLoggerObject.put("Customer Id", customerId);
        securityLoggerObject.put("Login Id", loginId);
        try {
            // wolPort is passed on unchecked; only waitTime is validated here.
            String magicPort = (String) wolParamsMap.get("wolPort");
            String waitTimeStr = (String) wolParamsMap.get("waitTime");
            // A missing or non-numeric waitTime throws NumberFormatException, which the generic
            // catch turns into a 500 rather than a 400.
            int waitTime = Integer.parseInt(waitTimeStr);
            // Accepted range is 1 to 30 inclusive: 1 and 30 pass, while 0 and 31 get BAD_REQUEST
            // with INVALID_PARAMS.
            if ((waitTime < 1) || (waitTime > 30)) {
                logger.log(Level.WARNING, "Cannot save wake on lan settings because the parameter waitTime is not in the specified range");
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PARAMS, "The parameter waitTime is not in the specified range", new String[0]);
            }
            // toString on the raw value, so Boolean true and the string "true" both become "true".
            // A missing key throws NullPointerException and ends as a 500.
            String enableWolAutoSettings = wolParamsMap.get("enableWolAutoSettings").toString();
            // The flag is added to the audit record only after validation, so a rejected request
            // writes no audit entry.
            securityLoggerObject.put("Enable Wol Auto Settings", enableWolAutoSettings);
            logger.log(Level.INFO, "Updating with wol Settings with waitTime: {0}, Port: {1} ,customerID: {2}, loginID: {3} entries...", new Object[]{waitTimeStr, magicPort, customerId, loginId});
            WolCommonUtil.getInstance().saveWolSettings(customerId, loginId, magicPort, waitTimeStr, enableWolAutoSettings);
            SecurityOneLineLogger.log("Tools_Management", "Wake_On_LAN", securityLoggerObject, Level.INFO);
            return true;
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "saveWolSettings", "saveWolSettings : Exception occurred - sWolSettings() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Sets BROADCAST_ADDRESS on the WakeOnResource rows of all listed resource ids in one update.
     * It returns false without writing when the ids fail the user's access check or the address is
     * null or empty.
     */
    public boolean updateSubnetEntries(Map wolParamsMap, DCUser dcUser) throws DCAPIException {

        try {
            String subnet = (String) wolParamsMap.get("broadcastAddress");
            // resourceIDs must be a list of strings; a missing list throws and becomes a 500.
            ArrayList<String> idStr = (ArrayList<String>) wolParamsMap.get("resourceIDs");
            Object[] idArray = idStr.toArray();
            // The access check runs before the address check, so both failures look the same to
            // the caller: a plain false.
            if (!RemoteShutdownUtil.getInstance().validateResourceId(idStr, dcUser)) {
                return false;
            }
            logger.log(Level.INFO, "Updating the subnet entries...");
            if ((subnet == null) || (subnet.equals(""))) {
                return false;
            }
            // One criteria covers the whole id array, so a single UpdateQuery touches every
            // matching row. Ids with no WakeOnResource row are not added, since nothing is
            // inserted here.
            Criteria crt = new Criteria(new Column("WakeOnResource", "RESOURCE_ID"), idArray, 8);
            UpdateQuery updateQuery = new UpdateQueryImpl("WakeOnResource");
            updateQuery.setCriteria(crt);
            updateQuery.setUpdateColumn("BROADCAST_ADDRESS", subnet);
            com.adventnet.sym.server.util.SyMUtil.getPersistence().update(updateQuery);
            logger.log(Level.INFO, "Subnet updated as {0}...", new Object[]{subnet});
            return true;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "updateSubnetEntries", "updateSubnetEntries : Exception in updating subnet entries... :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Updates the stored addresses of one computer after checking that the logged-in user manages
     * it. Empty fields leave stored values unchanged; for a computer with no WakeOnResource row,
     * updateWolTable creates one.
     */
    public boolean modifyComputerAddress(Map wolParamsMap) throws DCAPIException {
        logger.log(Level.INFO, "Going to modify computer addresses...");
        String resourceId = (String) wolParamsMap.get("resourceID");
        String macAddress = (String) wolParamsMap.get("macAddress");
        String ipAddress = (String) wolParamsMap.get("ipAddress");
        String subnetAddress = (String) wolParamsMap.get("subnetAddress");
        // Colon-joined string of the raw inputs, used only in log messages; null parts appear as
        // "null".
        String addressDetails = resourceId + ":" + macAddress + ":" + ipAddress + ":" + subnetAddress;
        logger.log(Level.INFO, "Going to modify computer addresses : {0}", addressDetails);
        JSONObject securityLoggerObject = new JSONObject();
        securityLoggerObject.put("Operation", "Modify_Computer_Address");
        securityLoggerObject.put("Resource Id", resourceId);
        try {
            // A missing or empty resourceID returns false before any permission check or write.
            if ((resourceId == null) || (resourceId.isEmpty())) {
                return false;
            }
            // Long.decode also accepts hex and a sign: "0x1F" gives 31. Any other non-number
            // throws, and the outer catch returns a 500.
            Long newResourceId = Long.decode(resourceId);
            try {
                // The permission check uses the login id of the current authenticated session from
                // the auth API, not a user passed in by the caller.
                Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                if (!SoMUserHandler.isUserManagingComputer(loginId, newResourceId)) {
                    SyMLogger.warning(logger, sourceClass, "modifyComputerAddress", "User with loginId - {0} do not have sufficient permission to access resourceId - {1}", new Object[]{loginId, newResourceId});
                    return false;
                }
                logger.log(Level.INFO, "Updating the macAddress, ipAddress, subnet entries...");

                updateWolTable(newResourceId, macAddress, ipAddress, subnetAddress);
                logger.log(Level.INFO, "Updated with Computer Addresses  with macAddress: {0}, ipAddress: {1} ,subnetAddress: {2} for resourceID: {3} entries...", new Object[]{macAddress, ipAddress, subnetAddress, newResourceId});
                SecurityOneLineLogger.log("Tools_Management", "Wake_On_LAN", securityLoggerObject, Level.INFO);
                return true;
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while updating computer address details ->" + addressDetails, e);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "modifyComputerAddress", "modifyComputerAddress : Exception in modifyComputerAddress()... :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Starts an immediate wake of the listed computers. It validates the ids for the user, marks
     * and dispatches them through executeWakeUpOperation, bumps the on-demand usage counter, and
     * writes an event-log entry and a security-audit entry. It returns false only when validation
     * fails.
     */
    public boolean executeWakeUpNow(Map wolParamsMap, DCUser dcUser) throws DCAPIException {
        logger.log(Level.INFO, "Inside executeWakeUpNow...");
        Long loginId = dcUser.getLoginID();
        boolean isAdmin = dcUser.isAdminUser();
        String userName = dcUser.getName();
        JSONObject securityLoggerObject = new JSONObject();
        ArrayList<String> idList = (ArrayList<String>) wolParamsMap.get("resourceIDs");
        // Parsing runs before the try block, so a non-numeric id propagates as
        // NumberFormatException rather than as a DCAPIException.
        Long[] resourceIdsLong = idList.stream().map(n -> Long.valueOf(n)).toArray(n -> new Long[n]);
        securityLoggerObject.put("Operation", "Execute");
        // The whole parameter map is recorded under Resource IDS, not just the id list.
        securityLoggerObject.put("Resource IDS", wolParamsMap);
        // Counts computers as commas plus one in the list's string form: "[11, 12, 13]" reduces to
        // ",," which gives 2 + 1 = 3.
        securityLoggerObject.put("Computers Count", wolParamsMap.get("resourceIDs").toString().replaceAll("[^,]", "").length() + 1);
        try {
            if (!RemoteShutdownUtil.getInstance().validateResourceId(idList, dcUser)) {
                return false;
            }
            int count = resourceIdsLong.length;
            logger.log(Level.INFO, "executing WakeUpNow for resource ID''s{0}...", Arrays.toString(resourceIdsLong));
            // Dispatch happens before the usage counter, event log and audit record, so a failure
            // while starting leaves none of them written.
            executeWakeUpOperation(resourceIdsLong, loginId, isAdmin);
            logger.log(Level.INFO, "executeWakeUpNow process initiation completed...");
            Properties meTrackProps = new Properties();
            meTrackProps.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerToolsImpl");
            meTrackProps.put("meTrackParamName", "WolOnDemandCount");
            METrackParamManager.incrementMETrackParams(meTrackProps);
            String statusMessage = "dc.rs.wolAction.onDemandSuccess";
            // Event remarks pack the count and user name into one string separated by "@@@", for
            // example "3@@@admin". The other event entries here use the same form.
            Object remarksArgs = count + "@@@" + userName;
            DCEventLogUtil.getInstance().addEvent(1601, userName, null, statusMessage, remarksArgs, true);
            SecurityOneLineLogger.log("Tools_Management", "Wake_On_LAN", securityLoggerObject, Level.INFO);
            return true;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "executeWakeUpNow", "executeWakeUpNow : Exception in executeWakeUpNow()... :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Add path of addOrEditWolTask: there is no task id, so the platform comes from the caller.
     */
    public Hashtable createWolTask(DCUser dcUser, HttpServletRequest servletRequest, Integer taskPlatform) throws DCAPIException {
        logger.log(Level.INFO, "Inside createTask...");
        return addOrEditWolTask(null, dcUser, servletRequest, taskPlatform);
    }

    /**
     * Edit path: the platform argument is null because addOrEditWolTask reads it from the stored
     * task.
     */
    public Hashtable editWolTask(String taskID, DCUser dcUser, HttpServletRequest servletRequest) throws DCAPIException {
        logger.log(Level.INFO, "Inside editTask...");
        return addOrEditWolTask(taskID, dcUser, servletRequest, null);
    }

    /**
     * Builds the prefill data for the task form as a Hashtable holding taskDetails, toolsTarget
     * and targetData, and, when editing, resourceIDs and schedulerDetails. A taskIdStr made only
     * of digits selects edit; anything else, null included, is treated as an add.
     */
    public Hashtable addOrEditWolTask(String taskIdStr, DCUser dcUser, HttpServletRequest servletRequest, Integer taskPlatform) throws DCAPIException {
        Hashtable addOrEditTaskHash = new Hashtable();
        Map targetHash = new HashMap();
        Map taskDetailsHash = new HashMap();
        logger.log(Level.INFO, "Entering addOrEditWolTask....");
        try {
            HashMap toolsTarget = new HashMap();
            String resList = "";
            String taskName = "";
            String scheduleName = "";
            // Starts as false and is overwritten in the edit branch with whether the task uses the
            // older per-computer target form.
            taskDetailsHash.put("notifyOldTargetMessage", Boolean.FALSE);
            // Clears selections left in the session by an earlier form so they do not carry into
            // this one. The edit branch may put selectedResourceIds back for older tasks.
            WebclientAPIFactoryProvider.getSessionAPI().removeSessionAttribute(servletRequest, "MULTIPLE_CONFIG");
            WebclientAPIFactoryProvider.getSessionAPI().removeSessionAttribute(servletRequest, "selectedResourceIds");
            String userName = dcUser.getName();

            // The digits-only check runs before Long.valueOf, so that parse cannot fail; a missing
            // TaskDetails row still makes getFirstRow fail and ends as a 500.
            if ((taskIdStr != null) && (taskIdStr.matches("^\\d+$"))) {
                logger.log(Level.INFO, "{0}going to edit wol taskID{1} ....", new Object[]{userName, taskIdStr});
                Long taskID = Long.valueOf(taskIdStr);
                Criteria scheduleCriteria = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, 0);
                DataObject DO = DataAccess.get("TaskDetails", scheduleCriteria);
                Row scheduledTaskRow = DO.getFirstRow("TaskDetails");
                scheduleName = (String) scheduledTaskRow.get("TASKNAME");
                // Strips the trailing "_" plus digits suffix that saveSchedule appends:
                // "NightWake_1700" gives "NightWake". A name without such a suffix is kept whole.
                taskName = scheduleName.split("_\\d+$")[0];
                logger.log(Level.INFO, "task ID is {0}.  Request for edit task", taskID);
                Integer taskPlatformID = WakeOnLANUtil.getInstance().identifyTaskPlatformType(taskID);
                Boolean isOldTargetBasedTask = ToolsWebClientUtil.identifyOldTargetBasedTask(taskID);

                // Older tasks get an empty targetData map. Newer tasks get their filter payload,
                // built from the FilterToTask rows, converted to a map.
                if (isOldTargetBasedTask) {
                    targetHash = SingleConfigUtil.toMap(new org.json.JSONObject());
                    // The computers of a task without target filters are those of its rows; the add-computers view
                    // (WOLAddComputers) lists them from the session.
                    ArrayList<Object> taskResourceIds = new ArrayList<>(ToolsWebClientUtil.getWOLResourceIDsForTaskID(taskID, WakeOnLanConstants.WOL_TASK_ID));
                    WebclientAPIFactoryProvider.getSessionAPI().addToSession(servletRequest, "selectedResourceIds", taskResourceIds);
                    // Comma-joined ids: [4, 9] gives "4,9". It stays empty for filter-based tasks.
                    resList = taskResourceIds.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(","));
                } else {
                    targetHash = SingleConfigUtil.toMap(TargetGenerationUtil.getTargetDataNewPayload(taskID, "FilterToTask", "TASK_ID", Boolean.valueOf(true)));
                    addOrEditTaskHash.put("targetData", targetHash);
                }
                taskDetailsHash.put("notifyOldTargetMessage", isOldTargetBasedTask);
                toolsTarget.put("platformID", taskPlatformID.toString());
                // Timing, port and resolve settings come from the task's WakeOnConfiguration row,
                // found by the same task id.
                scheduleCriteria = new Criteria(Column.getColumn("WakeOnConfiguration", "TASK_ID"), taskID, 0);
                DO = DataAccess.get("WakeOnConfiguration", scheduleCriteria);
                Row ConfigurationRow = DO.getFirstRow("WakeOnConfiguration");
                // TIME_INTERVAL and PORT are returned as strings, like the settings API.
                taskDetailsHash.put("timeInterval", ((Integer) ConfigurationRow.get("TIME_INTERVAL")).toString());
                taskDetailsHash.put("port", ((Integer) ConfigurationRow.get("PORT")).toString());
                // A stored RESOLVE_IP of 2 maps to true and 1 maps to false; any other value
                // leaves resolveIP out of the map.
                int resolveIP = (Integer) ConfigurationRow.get("RESOLVE_IP");

                if (resolveIP == 2) {
                    taskDetailsHash.put("resolveIP", true);
                } else if (resolveIP == 1) {
                    taskDetailsHash.put("resolveIP", false);
                }
                addOrEditTaskHash.put("resourceIDs", resList);
                // The scheduler API writes its result into the request attribute schedulerObj,
                // which the next line reads, so this call must come first.
                ApiFactoryProvider.getSchedulerAPI().setScheduledValuesInJson(scheduleName, servletRequest, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false));
                org.json.JSONObject schedulerObj = (org.json.JSONObject) servletRequest.getAttribute("schedulerObj");
                HashMap schedulerHash = RemoteShutdownUtil.getInstance().getSchedulerHashTable(schedulerObj);
                addOrEditTaskHash.put("schedulerDetails", schedulerHash);
                taskDetailsHash.put("hiddenName", taskName);
                taskDetailsHash.put("hiddenID", taskID);
            } else {
                taskDetailsHash.put("hiddenName", "");
                taskDetailsHash.put("hiddenID", "");
                logger.log(Level.INFO, "Request for add task by{0}", userName);
                // New tasks take the platform from the caller, which may be null; toolsTarget is a
                // HashMap, so that value is kept as is.
                toolsTarget.put("platformID", taskPlatform);
                targetHash = SingleConfigUtil.toMap(new org.json.JSONObject());
                // The add path passes a null schedule name and true for the last flag; its request
                // attribute is not read here.
                ApiFactoryProvider.getSchedulerAPI().setScheduledValuesInJson(null, servletRequest, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(true));
            }

            // Logged for both paths; for an add the name is empty.
            logger.log(Level.INFO, "Task created with taskName{0} by {1}", new Object[]{taskName, userName});
            taskDetailsHash.put("taskName", taskName);
            addOrEditTaskHash.put("taskDetails", taskDetailsHash);
            toolsTarget.put("isSingleConfig", Boolean.TRUE);
            toolsTarget.put("configType", "Computer");
            addOrEditTaskHash.put("toolsTarget", toolsTarget);
            // Overwrites the targetData put in the filter-based edit branch with the same map, and
            // sets the empty map in the other cases. addOrEditTaskHash is a Hashtable, so any null
            // value put into it throws NullPointerException and ends as a 500.
            addOrEditTaskHash.put("targetData", targetHash);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "modifySchedule", "modifySchedule : Exception occoured in addOrEditWolTask()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        logger.log(Level.INFO, "Leaving AddSchedule....");
        return addOrEditTaskHash;
    }

    /**
     * Delegates to RemoteShutdownUtil.setTargetDetails with the user's login id and the platform;
     * exceptions are neither caught nor wrapped.
     */
    public Map getTargetDetails(DCUser dcUser, Integer taskPlatform) {
        logger.log(Level.INFO, "Going to Fetch TargetDetails....");
        Map targetHash = new HashMap();
        targetHash = RemoteShutdownUtil.getInstance().setTargetDetails(dcUser.getLoginID(), taskPlatform);
        return targetHash;
    }

    /**
     * Returns the details of one scheduled task for the showComputers operation; for any other
     * operation, or a null taskId, the Hashtable comes back empty. taskHash is a Hashtable, so a
     * null column value put into it throws and becomes a 500.
     */
    public Hashtable showTaskDetails(String taskId, String operation, Long loginId) throws DCAPIException {
        Hashtable taskHash = new Hashtable();
        logger.log(Level.INFO, "Going to enter showTaskDetails....");
        try {
            Hashtable summaryHash = new Hashtable();
            Map targetHash = new HashMap();
            Integer platformID = WakeOnLanConstants.TASK_PLATFORM_ID;

            if ((operation != null) && (operation.equals("showComputers")) && (taskId != null)) {
                logger.log(Level.INFO, "Going to Fetch TaskDetails for {0}....", taskId);
                Boolean isOldTargetBasedTask = ToolsWebClientUtil.identifyOldTargetBasedTask(Long.valueOf(taskId));
                // Summary and target data are computed only for filter-based tasks; older tasks
                // return them as empty maps.
                if (isOldTargetBasedTask) {
                    logger.log(Level.INFO, "Old Target based task");
                } else {
                    summaryHash = RemoteShutdownUtil.getInstance().setTaskSummaryDetails("WOL", Long.valueOf(taskId), loginId);
                    targetHash = SingleConfigUtil.toMap(TargetGenerationUtil.getTargetDataNewPayload(Long.valueOf(taskId), "FilterToTask", "TASK_ID", Boolean.valueOf(true)));
                }
                taskHash.put("notifyOldTargetMessage", isOldTargetBasedTask);
                logger.log(Level.INFO, "Request for table \"computersInWol\" with taskId {0}....", taskId);
                taskHash.put("disablecustomerfilter", "true");
                // The name is read first from TaskDetails alone, so wolTaskName is set even when
                // the joined query below finds nothing.
                Persistence per = (Persistence) BeanUtil.lookup("Persistence");
                Criteria c = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), Long.decode(taskId), 0);
                DataObject DO = per.get("TaskDetails", c);
                Row r1 = DO.getFirstRow("TaskDetails");
                String completeTaskName1 = (String) r1.get("TASKNAME");
                String[] name1 = completeTaskName1.split("_\\d+$");
                taskHash.put("wolTaskName", name1[0]);
                logger.log(Level.INFO, "Going to Fetch TaskDetails for task name: {0}....", name1[0]);
                // Joins TaskDetails to WakeOnConfiguration and ScheduledTaskDetails on TASK_ID and
                // keeps only rows whose WAKE_ON_TYPE is 2. With no such row, only the name and the
                // flags set above are returned.
                Table table = new Table("TaskDetails");
                SelectQuery query = new SelectQueryImpl(table);
                query.addSelectColumn(Column.getColumn(null, "*"));
                Column.getColumn("WakeOnTaskResourceRel", "TASK_ID", "count");
                Join join2 = new Join("TaskDetails", "WakeOnConfiguration", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2);
                Join join3 = new Join("TaskDetails", "ScheduledTaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2);
                query.addJoin(join2);
                query.addJoin(join3);
                Long taskIdLong = Long.decode(taskId);
                Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskIdLong, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("WakeOnConfiguration", "WAKE_ON_TYPE"), Integer.valueOf(2), 0));
                query.setCriteria(criteria);
                DataObject dataOb = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);

                if ((dataOb != null) && (!dataOb.isEmpty())) {
                    Row r = dataOb.getFirstRow("TaskDetails");
                    String completeTaskName = (String) r.get("TASKNAME");
                    String[] name = completeTaskName.split("_\\d+$");
                    taskHash.put("wolTaskName", name[0]);
                    logger.log(Level.INFO, "Going to Fetch TaskDetails for task name: {0}....", name[0]);
                    // Creation, start and next run times are formatted through Utils.getEventTime
                    // for display.
                    Long creationTime = (Long) r.get("CREATIONTIME");
                    Row taskDetailRow = dataOb.getFirstRow("TaskDetails");
                    Long scheduleTime = (Long) taskDetailRow.get("STARTTIME");
                    String nextRunTimeString = "--";
                    // A null or -1 next execution time keeps the "--" placeholder.
                    Long nextExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask((Long) taskDetailRow.get("TASK_ID"));
                    if ((nextExecTime != null) && (nextExecTime.longValue() != -1L)) {
                        nextRunTimeString = Utils.getEventTime(nextExecTime);
                    }
                    // getRow takes the ScheduledTaskDetails row from the joined result; its
                    // REPEAT_FREQUENCY is returned both raw and through SchedulerUtil's i18n
                    // lookup.
                    Row scheduleTaskDetailRow = dataOb.getRow("ScheduledTaskDetails");
                    String repeatFrequency = (String) scheduleTaskDetailRow.get("REPEAT_FREQUENCY");
                    String scheduleTimeString = Utils.getEventTime(scheduleTime);
                    String creationTimeString = Utils.getEventTime(creationTime);
                    Row configuration = dataOb.getRow("WakeOnConfiguration");
                    Integer castInt = (Integer) configuration.get("CAST_TYPE");
                    Integer port = (Integer) configuration.get("PORT");
                    Integer threadCount = (Integer) configuration.get("THREAD_COUNT");
                    String repeatFreq_i18n = SchedulerUtil.getI18nValforRepeatFreq(repeatFrequency);
                    // The cast type defaults to Unicast, and only a stored CAST_TYPE of 2 switches
                    // it to Broadcast; both the key and the localized label are returned.
                    String castType = "Unicast";
                    String castType_i18n = I18N.getMsg("dc.tool.wol.wolaction.unicast", new Object[0]);

                    if (castInt.equals(new Integer(2))) {
                        castType = "Broadcast";
                        castType_i18n = I18N.getMsg("dc.tool.wol.wolaction.broadcast", new Object[0]);
                    }
                    taskHash.put("threadCount", threadCount);
                    taskHash.put("port", port);
                    taskHash.put("castType", castType);
                    taskHash.put("castType_i18n", castType_i18n);
                    taskHash.put("repeatFrequency", repeatFrequency);
                    taskHash.put("repeatFreq_i18n", repeatFreq_i18n);
                    taskHash.put("scheduleTime", scheduleTimeString);
                    taskHash.put("creationTime", creationTimeString);
                    taskHash.put("nextRunTime", nextRunTimeString);
                    // Empty maps for older tasks and filled ones for filter-based tasks, as
                    // computed above.
                    taskHash.put("taskSummaryDetails", summaryHash);
                    taskHash.put("targetData", targetHash);
                }
            }
            logger.log(Level.INFO, "leaving showTaskDetails....");
            return taskHash;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "showTaskDetails", "showTaskDetails : Exception occoured in showTaskDetails()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Deletes a scheduled task by removing its schedule. resMap always has isDeleted, and has
     * taskName without its suffix whenever the task name was found. An event-log entry is written
     * only when removal succeeded.
     */
    public Map deleteWolTask(String id, DCUser dcUser) throws DCAPIException {
        Map resMap = new HashMap();
        String completeTaskName = "";
        try {
            String userName = dcUser.getName();
            if (id != null) {
                logger.log(Level.INFO, "Request to delete the task with TaskId = {0} by user = {1}", new Object[]{id, userName});
                // A non-numeric id throws NumberFormatException, which is turned into a 500 below.
                Long taskId = Long.valueOf(id);
                completeTaskName = TaskUtil.getInstance().getTaskNamefromTaskID(taskId);
                // A null or empty name means the task is unknown, and isDeleted is false without
                // touching the scheduler.
                if ((completeTaskName != null) && (!"".equals(completeTaskName))) {
                    String tempTaskName = completeTaskName.split("_\\d+$")[0];
                    resMap.put("taskName", tempTaskName);
                    // isDeleted follows the result of removeScheduleForTask, so a false result
                    // there still leaves taskName in the map.
                    if (SchedulerInfo.getInstance().removeScheduleForTask(taskId)) {
                        String[] taskName = completeTaskName.split("_\\d+$");
                        String statusMessage = "dc.rs.wolAction.taskDelSuccess";
                        Object remarksArgs = taskName[0] + "@@@" + userName;
                        logger.log(Level.INFO, "Task deleted successfully - {0}", taskName[0]);
                        DCEventLogUtil.getInstance().addEvent(1603, userName, null, statusMessage, remarksArgs, true);
                        resMap.put("isDeleted", Boolean.TRUE);
                    } else {
                        resMap.put("isDeleted", Boolean.FALSE);
                    }
                } else {
                    resMap.put("isDeleted", Boolean.FALSE);
                }
            } else {
                // A null id yields isDeleted false without touching the scheduler.
                logger.log(Level.INFO, "Request does not contain valid deleteType...");
                resMap.put("isDeleted", Boolean.FALSE);
            }
            logger.log(Level.INFO, "Leaving clone delete Task....");
            return resMap;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occoured in deleteAction", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Suspends or resumes a task by switching its scheduler class off or on and recording a STATUS
     * of SUSPENDED or SCHEDULED; the operation name is matched case-insensitively. Any other
     * operation still updates modifiedTime in TaskDetails without changing the status or the
     * scheduler. Returns false only for a null task id.
     */
    public boolean wolTaskAction(String taskIDStr, String taskOperation, String userName) throws DCAPIException {
        logger.log(Level.INFO, " Entering WakeOnLanService : wolTaskAction() method");
        try {
            Properties taskProp = new Properties();
            if (taskIDStr != null) {
                // Scheduler state is switched per scheduler class, looked up from the task id; a
                // non-numeric id throws and becomes a 500.
                Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(Long.valueOf(taskIDStr));
                if ((taskOperation != null) && (taskOperation.equalsIgnoreCase("suspend"))) {
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), schedulerClassID);
                    taskProp.put("STATUS", "SUSPENDED");
                    logger.log(Level.INFO, " WOL Task Suspended - {0} by user: {1}", new Object[]{taskIDStr, userName});
                } else if ((taskOperation != null) && (taskOperation.equalsIgnoreCase("resume"))) {
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), schedulerClassID);
                    taskProp.put("STATUS", "SCHEDULED");
                    logger.log(Level.INFO, " WOL Task Resumed - {0} by user: {1}", new Object[]{taskIDStr, userName});
                }
                // modifiedTime is set on every call with a non-null id, so the task's update stamp
                // moves even when no state changed.
                Long time = Long.valueOf(System.currentTimeMillis());
                taskProp.put("modifiedTime", time);
                TaskUtil.getInstance().updateTaskDetails(Long.valueOf(taskIDStr), taskProp);
                return true;
            } else {
                logger.log(Level.INFO, " Unable to perform either suspend or resume operation of task as taskID is null");
                logger.log(Level.INFO, " Exiting WakeOnLanService : wolTaskAction() method");
                return false;
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "wolTaskAction", "Caught exception while loading shutdown intro page ....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Always reports inProgress as false; showWakeUpNow copies this value into isInProgress.
     */
    public Map isExecuteNowInProgress() {
        Map resMap = new HashMap();
        resMap.put("inProgress", Boolean.FALSE);
        return resMap;
    }

    /**
     * Marks the on-demand wake status group event as completed for this login through
     * GroupEventNotifier. That notification is the only step this method takes.
     */
    public boolean stopWakeUpNow(Long loginId, String userName) throws DCAPIException {
        logger.log(Level.INFO, "Entering stop wakeupNow....");
        try {
            logger.log(Level.INFO, "Entering stop wakeupNow initiated by user: {0}....", userName);
            GroupEventNotifier.getInstance().actionCompleted(loginId, GroupEventNotifierConstants.WOL_STATUS_UPDATE_ONDEMAND);
            logger.log(Level.INFO, "Leaving stop wakeupNow....");
            return true;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "stopWakeUpNow", "Exception while stoping wol now.....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Tells the page whether wake status rows have changed since the last seen time. The time is
     * kept in the shared cache key TOOLS_PAGE_REFRESH, which is not keyed by task, so calls for
     * different tasks move the same stamp.
     */
    public Map checkPageRefresh(String taskIdString) throws DCAPIException {
        Map resMap = new HashMap();
        Long compareTime = null;
        try {
            logger.log(Level.FINE, "checking page refresh................. for taskId: {0}", taskIdString);

            Object pageRefreshDetailsObj = ApiFactoryProvider.getCacheAccessAPI().getCache("TOOLS_PAGE_REFRESH");
            if (pageRefreshDetailsObj != null) {
                compareTime = (Long) pageRefreshDetailsObj;
            }

            // On the first call, or after the cache entry is gone, the stamp is seeded with the
            // current time and stored before the query runs.
            if (compareTime == null) {
                compareTime = Long.valueOf(System.currentTimeMillis());
                ApiFactoryProvider.getCacheAccessAPI().putCache("TOOLS_PAGE_REFRESH", compareTime);
            }

            // STATUS_UPDATE_TIME is compared with the stamp. A taskId narrows the check to that
            // task; a null taskId checks rows of every task.
            Criteria c = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "STATUS_UPDATE_TIME"), compareTime, 5);

            if (taskIdString != null) {
                Long taskId = Long.decode(taskIdString);
                Criteria c1 = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "TASK_ID"), taskId, 0);
                c = c.and(c1);
            }

            DataObject DO = DataAccess.get("WakeOnTaskResourceRel", c);

            Boolean refreshRequired;
            // Any matching row means a refresh is needed; no match leaves the cached stamp as it
            // was.
            if (DO.size("WakeOnTaskResourceRel") > 0) {
                // The stamp moves to the STATUS_UPDATE_TIME of the row getRow returns, one of the
                // matched rows, so the next poll compares against that time.
                ApiFactoryProvider.getCacheAccessAPI().putCache("TOOLS_PAGE_REFRESH", (Long) DO.getRow("WakeOnTaskResourceRel").get("STATUS_UPDATE_TIME"));
                refreshRequired = Boolean.TRUE;
            } else {
                refreshRequired = Boolean.FALSE;
            }
            resMap.put("refreshRequired", refreshRequired);
            return resMap;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "checkPageRefresh", "Exception occoured while checking page refresh required or not....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Collects flags for the on-demand wake page: the fixed isPMTools and wakeupNow, the progress
     * flag, default request attributes and showWakeupCond. As side effects it counts a trial click
     * and toggles the NS_MESSAGE banner.
     */
    public Map showWakeUpNow(DCUser dcUser, Long customerId) throws DCAPIException {
        Map pageDetailsMap = new HashMap();
        logger.log(Level.INFO, "Entering show wakeupNow page....");
        try {
            ApiFactoryProvider.getEvaluatorAPI().addOrIncrementClickCountForTrialUsers("Tools", "WOLHomePage");
            pageDetailsMap.put("isPMTools", Boolean.TRUE);
            pageDetailsMap.put("wakeupNow", Boolean.TRUE);
            Map porgressMap = new HashMap();
            porgressMap = isExecuteNowInProgress();
            pageDetailsMap.put("isInProgress", porgressMap.get("inProgress"));
            org.json.JSONObject defaultReqAttr = WakeOnLANUtil.getInstance().setDefaultRequestAttributes();
            // The org.json object is reserialized and parsed by Jackson into a plain Map, so the
            // response holds standard collections.
            pageDetailsMap.put("defaultAttributes", new ObjectMapper().readValue(defaultReqAttr.toString(), Map.class));
            boolean nsEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled();
            boolean nsCompEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSComponentEnabled();
            String nsMessageAlert = DCApiFactoryProvider.getNotificationServiceAPI().getNSMessageAlerts();
            // The banner is hidden first, then shown if the notification service reports an alert,
            // or if its component is enabled while the service itself is not.
            MessageProvider.getInstance().hideMessage("NS_MESSAGE");
            if (nsMessageAlert != null) {
                MessageProvider.getInstance().unhideMessage("NS_MESSAGE");
            } else if ((nsCompEnabled) && (!nsEnabled)) {
                MessageProvider.getInstance().unhideMessage("NS_MESSAGE");
            }
            // showWakeupCond is set to true when the parameter is absent or "true"; for any other
            // value the key is left out rather than set to false.
            if ((com.adventnet.sym.server.util.SyMUtil.getSyMParameter("SHOW_WAKEUP_COND") == null) || (com.adventnet.sym.server.util.SyMUtil.getSyMParameter("SHOW_WAKEUP_COND").equals("true"))) {
                pageDetailsMap.put("showWakeupCond", Boolean.TRUE);
            }
            return pageDetailsMap;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "showWakeUpNow", "Exception occoured while getting showWakeUpNow page details....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Saves a scheduled wake task from the form map. It reads taskDetails and checks group targets
     * and target scope. Then, in one user transaction, it removes the old schedule when editing,
     * creates a new schedule named with a time suffix, and stores either copied resource rows or
     * target data with configuration details. Unlike most methods here, it rethrows every
     * exception as caught.
     */
    public Map saveSchedule(Map wolParamMap, DCUser dcUser, Long customerID, HttpServletRequest request) throws Exception {
        Map taskMap = new HashMap();
        logger.log(Level.INFO, "Going to save wol task...");
        String msg = "scheduled";
        String userName = dcUser.getName();
        boolean isAdmin = dcUser.isAdminUser();
        String actualTaskName = null;
        HashMap taskSettingsHash = new HashMap();
        Map taskDetails = (Map) wolParamMap.get("taskDetails");
        try {
            Long techloginId = dcUser.getLoginID();
            Long taskId = null;

            String taskName = (String) taskDetails.get("taskName");
            String platform = (String) taskDetails.get("platform");
            // Thread count is fixed at 3 rather than read from the request.
            String threadCount = "3";
            String timeInterval = (String) taskDetails.get("timeInterval");
           
            DataObject DO = null;
            Criteria getResourceCr1 = null;
            // castType is only logged; it is not put into taskSettingsHash.
            String castType = "multicast";
            String port = (String) taskDetails.get("port");
            Boolean resolveIP = (Boolean) taskDetails.get("resolveIP");
           
            logger.log(Level.INFO, "castType : {0}Port :{1}", new Object[]{castType, port});
            logger.log(Level.INFO, "wol task name: {0}...", taskName);
            taskSettingsHash.put("taskName", taskName);
            // Integer.valueOf on a missing timeInterval or port throws NumberFormatException
            // before any transaction starts, and the outer catch rethrows it.
            taskSettingsHash.put("threadCount", Integer.valueOf(threadCount));
            taskSettingsHash.put("timeInterval", Integer.valueOf(timeInterval));
            taskSettingsHash.put("resolveIP", resolveIP);
            taskSettingsHash.put("port", Integer.valueOf(port));
            // targetData is converted from the new payload shape to the old one so that the nested
            // allTargets structure below can be walked.
            Map<String, Object> targetObj = (Map)  wolParamMap.getOrDefault("targetData", new HashMap());
            targetObj = SingleConfigUtilCore.toMap(TargetGenerationUtilCore.targetPayloadWrapperNewToOld(new org.json.JSONObject(targetObj)));
            List<Long> groupIds = new ArrayList();
            // Walks allTargets, then each singleTargetComponent's singleTargetRow. For rows whose
            // targetType is 15, every rowValues entry carrying idValue adds that id to groupIds.
            if(targetObj.containsKey("allTargets")) {
            	List allTargets = (ArrayList) targetObj.get("allTargets");
            	int noOfTargets = allTargets.size();
            	
                if (noOfTargets > 0) {
                    for (int i = 0; i < noOfTargets; i++) {
                    	
                        List singleTargetComponent = (ArrayList) ((HashMap) allTargets.get(i)).get("singleTargetComponent");
                        for (int j = 0; j < singleTargetComponent.size(); j++) {
                            Map singleTargetRow = (HashMap) ((HashMap) singleTargetComponent.get(j)).get("singleTargetRow");
                            Map rowProperties = (HashMap) singleTargetRow.get("rowProperties");
                            Integer targetType = (Integer) rowProperties.get("targetType");
                            if (targetType == 15) {
                                List rowValues = (ArrayList) singleTargetRow.get("rowValues");
                                for (int k = 0; k < rowValues.size(); k++) {
                                    Map rowValue = (HashMap) rowValues.get(k); 
                                    if(rowValue.containsKey("idValue")) {
                                    	Long groupId = Long.parseLong(rowValue.get("idValue").toString());
                                    	groupIds.add(groupId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (groupIds.size() > 0) {
            // If the check returns FALSE for any group, the save is rejected with a 500 before any
            // transaction begins.
            Map isTargetComputableMap= DynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(groupIds);
            if (isTargetComputableMap.containsValue(Boolean.FALSE)) {	
                logger.log(Level.SEVERE,
                        "RemoteShutdownService : Going to reject the request saveTask from: userID: {0}",
                        dcUser.getUserID());
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
                        DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error", new String[0]);
            	}
            }
            // Targets outside this login's scope give 401 with CONFIG_TARGET_OUT_OF_SCOPE, also
            // before the transaction.
            if (!ToolsCommonUtil.getInstance().validateScheduledTargetScope(targetObj, dcUser.getLoginID())) {
                logger.log(Level.SEVERE,
                        "WakeOnLanService : Going to reject the request saveSchedule from: userID: {0}",
                        dcUser.getUserID());
                throw new DCAPIException(Response.Status.UNAUTHORIZED,
                        DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE, "dc.rest.authentication.unauthorized",
                        new String[0]);
            }
            logger.log(Level.INFO, "Going to begin save wol task transaction...");
            // Begins the user transaction that the commits and rollbacks below end; each path
            // after this line reaches one of them.
            com.adventnet.sym.server.util.SyMUtil.getUserTransaction().begin();
            String tskId = (String) taskDetails.get("hiddenID");
            taskSettingsHash.put("hiddenID", tskId);
            // An old-style task's resource rows are fetched now, under the old id, so they can be
            // copied to the new task id after the old schedule is removed.
            if (taskDetails.containsKey("oldWakeOnLANTask")) {
                logger.log(Level.INFO, "old wol task ...{0}", tskId);   
                Long tId = Long.decode(tskId);
                getResourceCr1 = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "TASK_ID"), tId, 0);
                DO = SyMUtil.getPersistence().get("WakeOnTaskResourceRel", getResourceCr1);
            }
            // Only a digits-only hiddenID counts as an existing task; otherwise nothing old is
            // removed and the save acts as a new task.
            if ((tskId != null) && (tskId.matches("\\d+"))) {

                logger.log(Level.INFO, "wol task with taskId:{0} ...", tskId);
                // Non-admins may edit only tasks whose OWNER matches their name, ignoring case. A
                // missing task or another owner gives 401, and the outer catch rolls back.
                if (!isAdmin) {
                    Long tId = Long.decode(tskId);
                    DataObject dataObject = SyMUtil.getPersistence().get("TaskDetails", (new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), tId, 0)));
                    if (dataObject.isEmpty()) {
                        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
                    }
                    Row taskDetailRow = dataObject.getRow("TaskDetails");
                    String taskOwner = (String) taskDetailRow.get("OWNER");
                    if (!(userName).equalsIgnoreCase(taskOwner)) {
                        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
                    }

                }
                // Editing replaces the task: the old schedule is removed and the message becomes
                // "updated". The exception is when isDeleteOldTask is present and not "true": the
                // old task then stays and a copy is made.
                if (taskDetails.containsKey("isDeleteOldTask")) {
                    String isDeleteOldTask = taskDetails.get("isDeleteOldTask").toString();
                    if (isDeleteOldTask.equals("true")) {
                        Long tId = Long.decode(tskId);
                        SchedulerInfo.getInstance().removeScheduleForTask(tId);
                        msg = "updated";
                    } else {
                        logger.log(Level.INFO, "Cloning the task and Don't delete is taskID : {0}", tskId);
                    }
                } else {
                    Long tId = Long.decode(tskId);
                    SchedulerInfo.getInstance().removeScheduleForTask(tId);
                    msg = "updated";
                    logger.log(Level.INFO, "Removed the scheduler for taskID : {0}", tskId);
                }
            }

            // Operation type handed unchanged to createScheduleFromJson below.
            String operationType = String.valueOf(101);
            Long time = Long.valueOf(System.currentTimeMillis());
            // An empty name falls back to "WakeOnLan". The stored name gets "_" plus the current
            // millis, which addOrEditWolTask, showTaskDetails and deleteWolTask strip again, while
            // actualTaskName keeps the plain name for the event log.
            if ((taskName == null) || (taskName.equals(""))) {
                taskName = "WakeOnLan";
            }
            actualTaskName = taskName;
            taskName = taskName + "_" + time;
            String jsonString = "";
            org.json.JSONObject schedulerJson = null;
            // The schedule comes from scheduleDetails. Without it, no task is created, the
            // transaction is committed with any removal already done, and infoMessage is not set,
            // but the event-log entry below is still written.
            if ((wolParamMap.get("scheduleDetails") != null) && (!("".equals(wolParamMap.get("scheduleDetails"))))) {
                schedulerJson = new org.json.JSONObject((Map) wolParamMap.get("scheduleDetails"));
                logger.log(Level.INFO, "jsonString is : {0}", schedulerJson.toString());
            }
            try {
                if (schedulerJson != null) {
                    // The new task id returned here links every row written below; the task and
                    // schedule both use the suffixed name.
                    taskId = ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(schedulerJson, operationType, taskName, taskName, "PatchManagement", "DCWakeOnLan", "com.adventnet.sym.server.tools.task.WakeOnLanTask", null, null, dcUser.getName(), customerID, null);
                    if ((taskDetails.get("oldWakeOnLANTask") != null) && (!("".equals(taskDetails.get("oldWakeOnLANTask"))))) {
                        logger.log(Level.INFO, "Saving Old Task  : {0}", taskDetails.get("oldWakeOnLANTask"));
                        // Uses DO and getResourceCr1 from the earlier oldWakeOnLANTask fetch; each
                        // old row is re-added with the new task id in its own add call.
                        Iterator it = DO.getRows("WakeOnTaskResourceRel", getResourceCr1);
                        while (it.hasNext()) {
                            Row r = (Row) it.next();
                            Persistence persistence = com.adventnet.sym.server.util.SyMUtil.getPersistence();
                            DataObject wakeOnTaskResourceRelDO = persistence.constructDataObject();
                            String resourceId = String.valueOf((Long) r.get("RESOURCE_ID"));
                            Row r1 = new Row("WakeOnTaskResourceRel");
                            r1.set("TASK_ID", taskId);
                            r1.set("RESOURCE_ID", Long.decode(resourceId));
                            wakeOnTaskResourceRelDO.addRow(r1);
                            persistence.add(wakeOnTaskResourceRelDO);
                        }
                        taskSettingsHash.put("taskID", taskId);
                        taskSettingsHash.put("platform", platform);
                        // Stores the WakeOnConfiguration settings for the new task id from
                        // taskSettingsHash before the commit.
                        ToolsWebClientUtil.addWakeOnConfigurationDetails(taskSettingsHash);
                        com.adventnet.sym.server.util.SyMUtil.getUserTransaction().commit();
                    } else {
                        taskSettingsHash.put("taskID", taskId);
                        taskSettingsHash.put("platform", platform);
                        // New-style tasks store the target payload, converted to the old form as a
                        // string, against the new task id, then the task's relation and
                        // configuration details.
                        org.json.JSONObject targetData = new org.json.JSONObject((Map) wolParamMap.get("targetData"));
                        String targetString = TargetGenerationUtilCore.targetPayloadWrapperNewToOld(targetData.toString());
                        ToolsWebClientUtil.addTargetDataNew(taskId, targetString, dcUser.getLoginID());
                        ToolsWebClientUtil.addWakeOnLANTaskToRelDetails(taskId, techloginId, customerID, taskSettingsHash);
                        com.adventnet.sym.server.util.SyMUtil.getUserTransaction().commit();
                    }
                    taskMap.put("infoMessage", "Wake On Lan " + msg + " successfully");
                } else {
                    com.adventnet.sym.server.util.SyMUtil.getUserTransaction().commit();
                }
            } catch (Exception e) {
                // Rolls back only if a transaction is still attached, then throws a 500; the outer
                // catch may then find no transaction and only rethrow.
                if (com.adventnet.sym.server.util.SyMUtil.getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                    com.adventnet.sym.server.util.SyMUtil.getUserTransaction().rollback();
                }
                logger.log(Level.WARNING, "Exception occoured in saveSchedule, can be caused if schedule time is already expired.......", e);
                taskMap.put("infoMessage", "Wake On Lan cannot be " + msg + " [Scheduled time already expired in server]");
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
            }
            // Written after the transaction has ended, so a failure here reaches the outer catch
            // with nothing left to roll back and is rethrown.
            String statusMessage = "dc.rs.wolAction.taskaddSuccess";
            Object remarksArgs = actualTaskName + "@@@" + userName;
            DCEventLogUtil.getInstance().addEvent(1602, userName, null, statusMessage, remarksArgs, true);
        } catch (Exception e) {
            if (com.adventnet.sym.server.util.SyMUtil.getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                com.adventnet.sym.server.util.SyMUtil.getUserTransaction().rollback();
            }
            logger.log(Level.WARNING, "Exception occoured in saveSchedule, can be caused if schedule time is already expired.......", e);
            throw e;
        }
        logger.log(Level.INFO, "Leaving saveSchedule....");
        return taskMap;
    }

    /**
     * Returns TIME_INTERVAL and PORT from the WakeUpNowSettings row matched by LOGIN_ID, unlike
     * getWolSettings, which matches by CUSTOMER_ID. With no row, or on any exception, the map is
     * empty.
     */
    public HashMap getWakeUPNowSettingsHash(Long loginID) {
        HashMap wakeUpSettingHash = new HashMap();
        try {
            Criteria loginCrit = new Criteria(Column.getColumn("WakeUpNowSettings", "LOGIN_ID"), loginID, 0);
            DataObject dobj = com.adventnet.sym.server.util.SyMUtil.getPersistence().get("WakeUpNowSettings", loginCrit);
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("WakeUpNowSettings");
                Integer timeInterval = (Integer) row.get("TIME_INTERVAL");
                Integer portNumber = (Integer) row.get("PORT");
                wakeUpSettingHash.put("TIME_INTERVAL", timeInterval);
                wakeUpSettingHash.put("PORT", portNumber);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "getWakeUPNowSettingsHash method throws exception : {0}", ex);
        }
        return wakeUpSettingHash;
    }

    /**
     * Sets WOL_STATUS to 1 on the WakeOnNowResource rows of the given ids, then hands a parameter
     * map to WolTaskExecutor.executeTaskNow. The customer id comes from CustomerInfoUtil, not from
     * the caller.
     */
    public void executeWakeUpOperation(Long[] resourceIdsLong, Long loginID, boolean isAdmin) throws Exception {
        HashMap hm = new HashMap();
        hm.put("isExecuteNow", "true");
        hm.put("resourceIds", resourceIdsLong);
        hm.put("loginId", loginID);
        hm.put("isAdminUser", Boolean.valueOf(isAdmin));
        hm.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
        // One criteria over the whole id array, so a single fetch and a single update cover every
        // listed computer that has a WakeOnNowResource row.
        Criteria crt = new Criteria(new Column("WakeOnNowResource", "RESOURCE_ID"), resourceIdsLong, 8);
        DataObject data = com.adventnet.sym.server.util.SyMUtil.getPersistence().get("WakeOnNowResource", crt);
        data.set("WakeOnNowResource", "WOL_STATUS", new Integer(1));
        com.adventnet.sym.server.util.SyMUtil.getPersistence().update(data);
        // The status update above is written before dispatch, so a failure in the update stops the
        // wake from starting.
        WolTaskExecutor.executeTaskNow(hm);
    }

    /**
     * Creates or updates the WakeOnResource row for one computer, setting only the non-empty
     * address fields.
     */
    private void updateWolTable(Long resourceId, String macAddress, String ipAddress, String subnetAddress) throws Exception {
        boolean isAddRow;
        Criteria resourceCriteria = new Criteria(new Column("WakeOnResource", "RESOURCE_ID"), resourceId, 0);
        DataObject updateData = com.adventnet.sym.server.util.SyMUtil.getPersistence().get("WakeOnResource", resourceCriteria);
        boolean isIpUpdated = false;
        boolean isSubnetUpdated = false;
        Row resourceRow;
        if (updateData.isEmpty()) {
            resourceRow = new Row("WakeOnResource");
            resourceRow.set("RESOURCE_ID", resourceId);
            isAddRow = true;
        } else {
            resourceRow = updateData.getRow("WakeOnResource");
            isAddRow = false;
        }
        // Empty or null MAC, IP and subnet values skip their column, so stored values survive a
        // partial update.
        if ((macAddress != null) && (!macAddress.equals(""))) {
            resourceRow.set("MAC_ADDRESS", macAddress);
        }
        if ((ipAddress != null) && (!ipAddress.equals(""))) {
            resourceRow.set("IP_ADDRESS", ipAddress);
            isIpUpdated = true;
        }
        if ((subnetAddress != null) && (!subnetAddress.equals(""))) {
            resourceRow.set("SUBNET_ADDRESS", subnetAddress);
            isSubnetUpdated = true;
        }
        // BROADCAST_ADDRESS is recomputed only when both the IP and the subnet arrive in the same
        // call; a new IP alone keeps the old broadcast value.
        if ((isSubnetUpdated) && (isIpUpdated)) {
            String bcAddr = WakeOnLANUtil.getInstance().calculateBroadcastAddress(ipAddress, subnetAddress);
            resourceRow.set("BROADCAST_ADDRESS", bcAddr);
        }
        // A new computer also gets a WakeOnNowResource entry and is linked to the branch named
        // "Local Office".
        if (isAddRow) {
            updateData.addRow(resourceRow);
            com.adventnet.sym.server.util.SyMUtil.getPersistence().add(updateData);
            WakeOnLANCoreUtil.addWakeOnNowResource(resourceId);
            Long branchOfficeId = WANHandler.getInstance().getBranchID("Local Office");
            AgentStatusUpdator.getInstance().updateWANBranchMemberResourceRelInfo(branchOfficeId, resourceId);
        } else {
            // Existing rows are updated in place through the fetched DataObject.
            updateData.updateRow(resourceRow);
            com.adventnet.sym.server.util.SyMUtil.getPersistence().update(updateData);
        }
    }
}
