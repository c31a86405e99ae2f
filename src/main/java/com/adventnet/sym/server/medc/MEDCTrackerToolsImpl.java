/*
 * Collects usage counters and database statistics for the remote tools features and packs them
 * into a Properties object of JSON strings, one entry per feature area. It also offers static
 * helpers that bump those counters when a tool is used. getTrackerProperties drives the
 * collection: each get...JSON helper fills a JSONObject from METrackerUtil counters or from record
 * counts and joins, then addToolsTrackProperties stores the serialized object under a section key,
 * and addFeatureRolesUsageCount adds a role-restriction entry last. The toolsTrackerProperties
 * field is the only shared state and is replaced at the start of each run. Many counter names that
 * the static increment methods write are the names the getters later read back.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MEDCTracker through getTrackerProperties; all collected data lives in the
 * toolsTrackerProperties field, so two concurrent calls on one instance would write into the same
 * object.
 */
public class MEDCTrackerToolsImpl implements MEDCTracker {

    /**
     * Result of the latest collection run, mapping a section key to that section's JSON text.
     * getTrackerProperties swaps in a fresh object when this is non-empty, so a Properties
     * returned by an earlier call keeps its contents instead of being cleared.
     */
    private Properties toolsTrackerProperties = new Properties();
    private Logger logger = Logger.getLogger("METrackLog");
    /**
     * Class tag passed to every SyMLogger call; each method passes its own method name alongside
     * it.
     */
    private String sourceClass = "MEDCTrackerToolsImpl";
    /**
     * Fallback counter value: getMETrackParamCount returns its string form, "0", when
     * METrackerUtil returns no properties for a parameter.
     */
    private int noValue = 0;

    /**
     * Keys ending in Details, and similar section names, label entries in toolsTrackerProperties;
     * most other constants are counter names used both with METrackerUtil and as JSON keys, so
     * renaming one changes what is incremented as well as what is reported.
     */
    public static final String REMOTE_SHUTDOWN_DETAIL = "RemoteShutdownDetails";
    public static final String SHUTDOWN_ONDEMAND_COUNT = "ShutdownOnDemandTotal";
    public static final String SHUTDOWN_ODCOUNT = "ShutdownODCount";
    public static final String LOGOFF_ODCOUNT = "LogOffODCount";
    public static final String RESTART_ODCOUNT = "RestartODCount";
    public static final String LOCK_ODCOUNT = "LockODCount";
    public static final String HIBERNATE_ODCOUNT = "HibernateODCount";
    public static final String STANDBY_ODCOUNT = "StandByODCount";
    public static final String LOGOFFALL_ODCOUNT = "LogOffAllUsersODCount";
    public static final String LOGOFFINACTIVE_ODCOUNT = "LogOffInactiveUsersODCount";
    public static final String LOGOFFSPECIFIC_ODCOUNT = "LogOffSpecificUsersODCount";
    /**
     * incrementShutdownCount bumps this on top of the operation counter whenever the action came
     * from a quick action, and getShutdownOnDemandCount adds it into the on-demand total.
     */
    public static final String SHUTDOWN_QUICK_ACTION = "ShutdownQuickAction"; // No I18N
    /**
     * These scheduled-task keys are filled from RemoteShutdownTaskDetails record counts in
     * getScheduledShutdownTask rather than from METrackerUtil counters.
     */
    public static final String RMS_SCHTASK_ALL = "SchShutAllCount";
    public static final String RMS_OLD_TASK = "SchShutOldTaskCount";
    public static final String RMS_NEW_WIN_TASK = "SchShutNewWindTaskCount";
    public static final String RMS_NEW_MAC_TASK = "SchShutNewMacTaskCount";
    public static final String LOGOFF_TASK_COUNT = "LogOffTaskCount";
    public static final String LOCK_TASK_COUNT = "LockTaskCount";
    public static final String SHUTDOWN_TASK_COUNT = "ShutdownTaskCount";
    public static final String HIBERNATE_TASK_COUNT = "HibernateTaskCount";
    public static final String RESTART_TASK_COUNT = "RestartTaskCount";
    public static final String LOGOFFALL_TASK_COUNT = "LogOffAllUsersTaskCount";
    public static final String POSTPONE_TASK_COUNT = "PostPoneTaskCount";
    public static final String POSTPONE_ODCOUNT = "PostPoneODCount";

    // System Manager Tracker Constants
    public static final String SYSTEM_MANAGER_DETAILS = "SystemManagerDetails";
    public static final String SYSTEM_MANAGER_PRINTER_COUNT = "SMPrinterCount";
    public static final String SYSTEM_MANAGER_COUNT = "SystemManagerCount";
    public static final String SYSTEM_MANAGER_GROUPS_DETAIL = "SMGroupsDetails";
    public static final String SYSTEM_MANAGER_GROUPS_COUNT = "SMGroupsCount";
    public static final String SYSTEM_MANAGER_ADD_GROUP = "SMAddGroups";
    public static final String SYSTEM_MANAGER_REMOVE_GROUP = "SMRemoveGroups";
    public static final String SYSTEM_MANAGER_ADD_MEMBERS = "SMAddMembers";
    public static final String SYSTEM_MANAGER_REMOVE_MEMBERS = "SMRemoveMembers";
    public static final String SYSTEM_MANAGER_SOFTWARE_COUNT = "SMSoftwareCount";
    public static final String SYSTEM_MANAGER_HARDWARE_COUNT = "SMHardwareCount";
    public static final String SYSTEM_MANAGER_USER_COUNT = "SMUsersCount";
    public static final String SYSMGR_QUICK_ACTION = "SysMgrQuickAction";

    // Added for shares and sessions
    public static final String SHARES_SESSION_DETAIL = "SharesSessionsDetails";
    public static final String SHARES_SESSION_COUNT = "SMSharesSessionsCount";
    public static final String DELETE_SHARES_COUNT = "SMDelSharesCount";
    public static final String UPDATE_SHARES_COUNT = "SMUpdateShareCount";
    public static final String VIEW_MEMBERS_COUNT = "SMShareViewMembersCount";

    // Event Viewer Constants
    public static final String EVENT_VIEWER_DETAILS = "EventViewerDetails";
    public static final String EVENT_VIEWER_COUNT = "SMEventViewerCount";
    public static final String PAGE_NAV_CCOUNT = "SMEVPageNavigCount";
    public static final String FILTER_COUNT = "SMFiltersCount";

    // Remote Registry editor Constants
    public static final String REMTOE_REGISTRY_DETAILS = "RemoteRegistryDetails";
    public static final String REMTOE_REGISTRY_COUNT = "RemoteRegistryCount";
    public static final String REGISTRY_EXPORT_COUNT = "RegExportCount";
    public static final String REGISTRY_SEARCH_COUNT = "RegSearchCount";
    public static final String REG_KEY_DELETION = "RegKeyDelCount";
    public static final String REG_KEY_CREATION = "RegKeyCreateCount";
    public static final String REG_VALUE_DELETION = "RegValDelCount";
    public static final String REG_VALUE_CREATION = "RegValCreateCount";

    //File Manager Tracker Constants
    public static final String FILE_MANAGER_DETAILS = "FileManagerDetails";
    public static final String FILE_MANAGER_COUNT = "FileManagerInitCount";
    public static final String FILE_SENT_COUNT = "FileSentCount";
    public static final String FILE_REC_COUNT = "FileRecCount";
    public static final String FILE_DEL_COUNT = "FileDelCount";
    public static final String FILE_RENAME_COUNT = "FileRenameCount";
    public static final String FILE_PASTE_COUNT = "FilePasteCount";
    public static final String FOLDER_CREATE_COUNT = "FolderCreateCount";
    public static final String FM_PORT_IN_USE = "FMPortInUseCount";
    public static final String FM_PORT_BLOCK = "FMPortBlockCount";
    public static final String FM_AGENT_PORT_NR = "FMAgentPortNR";
    public static final String FM_VIEWER_PORT_NR = "FMViewerPortNR";

    //Remote Command Prompt Constants
    public static final String RCP_INIT_COUNT = "RemCmdPromptInitCount";
    public static final String RCP_CMD_COUNT = "RCPCmdCount";

    //Wake On Lan Constants
    public static final String WOL_DETAILS = "WOLDetails";
    public static final String WOL_SCHEDULED_COUNT = "WolScheduledCount";
    public static final String WOL_QUICK_ACTION = "WOLQuickAction";

    //Chat Tools Constants
    public static final String CHAT_DETAILS = "ChatDetails";
    public static final String QUICK_ACTION_CHAT = "ChatQuickAction";
    public static final String CHAT_MULTIPLE_LOGIN_USER_COUT = "MultipleUserLogin";

    //System Tools Task Details
    public static final String SYSTEM_TOOLS_DETAILS = "SystemToolsDetails";

    //Integration Status
    public static final String THIRD_PARTY = "OtherProductIntegDetails";
    /**
     * Keys for the three software checks in addthirdPartyIntegProperty, which writes the same
     * literals directly; each ends up holding the string "true" or "false".
     */
    public static final String IS_SCCM_INSTALLED = "OtherSW1";
    public static final String IS_SPICEWORKS_INSTALLED = "OtherSW2";
    public static final String IS_JIRA_INSTALLED = "OtherSW3";

    //Device Manager
    public static final String DEV_MGR_DETAILS = "DeviceManagerDetails";
    public static final String DEV_MGR_INIT = "DeviceManagerInitCount";
    public static final String DM_ENABLE_COUNT = "DMEnableCount";
    public static final String DM_DISABLE_COUNT = "DMDisableCount";

    // Computer Rename Constants
    public static final String CMP_RENAME_DETAILS = "ComputerRenameDetails";
    public static final String CMP_RENAME_INT = "ComputerRenameInitCount";
    public static final String CMP_RENAME_COUNT = "CompRenameCount";

    // ToolsCompSettings Constants
    public static final String TOOLS_COMP_SETTINGS = "ToolsCompSettings";

    //Task Scheduler 
    public static final String TASK_SCHEDULER_DETAILS = "TaskSchedulerDetails";
    public static final String TASK_SCHEDULER_INIT = "TaskSchedulerInitCount";
    public static final String TASK_SCHEDULER_RUN = "RunTaskCount";
    public static final String TASK_SCHEDULER_END = "EndTaskCount";
    public static final String TASK_SCHEDULER_DISABLE = "DisableTaskCount";
    public static final String TASK_SCHEDULER_ENABLE = "EnableTaskCount";
    public static final String TASK_SCHEDULER_DELETE = "DeleteTaskCount";

    //Query calling method for getting all the tools related Parameter counts
    @Override
    public Properties getTrackerProperties() {
        // Rebuilds every section on each call. All section objects are filled first and only then
        // written into the Properties, so the roles entry from addFeatureRolesUsageCount comes
        // last. Each helper catches its own expected exceptions; anything that still escapes, such
        // as a failed cast in getToolsComplianceSettings, lands in the catch below, skips the
        // remaining steps, and the partly filled Properties is returned anyway.
        try {
            SyMLogger.info(logger, sourceClass, "getProperties", "Tools implementation starts...");

            // Replacing rather than clearing leaves callers of a previous run with their own
            // unchanged object; on the first call the field is already empty and is kept.
            if (!toolsTrackerProperties.isEmpty()) {
                toolsTrackerProperties = new Properties();
            }
            JSONObject chatDetailsJOSN = new JSONObject();
            JSONObject shutdownDetailsJSON = new JSONObject();
            JSONObject wolDetailsJSON = new JSONObject();
            JSONObject systemMangerJSON = new JSONObject();
            JSONObject systemToolsJSON = new JSONObject();

            JSONObject thirdPartyJSON = new JSONObject();
            JSONObject sharesSessionsJSON = new JSONObject();
            JSONObject eventViewerJSON = new JSONObject();
            JSONObject groupsJSON = new JSONObject();
            JSONObject registryJSON = new JSONObject();
            JSONObject fileManagerJSON = new JSONObject();
            JSONObject deviceManagerJSON = new JSONObject();
            JSONObject cmpRenameJSON = new JSONObject();
            JSONObject toolscomplianceJSON = new JSONObject();
            JSONObject taskSchedulerJSON = new JSONObject();


            // Each helper mutates and returns the object it is given, so the reassignment keeps
            // the same instance; the return value lets getShutdwonDetailsJSON chain several
            // fillers over one object.
            chatDetailsJOSN = getChatDetailsJSON(chatDetailsJOSN);
            shutdownDetailsJSON = getShutdwonDetailsJSON(shutdownDetailsJSON);
            wolDetailsJSON = getWOLDetailsJSON(wolDetailsJSON);
            systemMangerJSON = getSystemManagerDetailsJSON(systemMangerJSON);
            // RCP counters are written into the system manager object, so they are reported under
            // SYSTEM_MANAGER_DETAILS and not under a section of their own.
            systemMangerJSON = getRCPDetailsJSON(systemMangerJSON);
            systemToolsJSON = getSystemToolsTaskCount(systemToolsJSON);
            thirdPartyJSON = addthirdPartyIntegProperty(thirdPartyJSON);
            eventViewerJSON = getEventViewerCounts(eventViewerJSON);
            sharesSessionsJSON = getSharesSessionCount(sharesSessionsJSON);
            groupsJSON = getGroupsJSONDetails(groupsJSON);
            registryJSON = getRegistryDetails(registryJSON);
            fileManagerJSON = getFileManagerDetailsJSON(fileManagerJSON);
            deviceManagerJSON = getDeviceManagerDetailsJSON(deviceManagerJSON);
            cmpRenameJSON = getComputerRenameJSON(cmpRenameJSON);
            toolscomplianceJSON = getToolsComplianceSettings(toolscomplianceJSON);
            taskSchedulerJSON = getTaskSchedulerJSON(taskSchedulerJSON);


            // Each call stores the JSON text of one section under a distinct key; a repeated key
            // would overwrite the earlier section.
            addToolsTrackProperties(THIRD_PARTY, thirdPartyJSON);
            addToolsTrackProperties(CHAT_DETAILS, chatDetailsJOSN);
            addToolsTrackProperties(REMOTE_SHUTDOWN_DETAIL, shutdownDetailsJSON);
            addToolsTrackProperties(SHARES_SESSION_DETAIL, sharesSessionsJSON);
            addToolsTrackProperties(EVENT_VIEWER_DETAILS, eventViewerJSON);
            addToolsTrackProperties(WOL_DETAILS, wolDetailsJSON);
            addToolsTrackProperties(SYSTEM_MANAGER_DETAILS, systemMangerJSON);
            addToolsTrackProperties(SYSTEM_TOOLS_DETAILS, systemToolsJSON);
            addToolsTrackProperties(SYSTEM_MANAGER_GROUPS_DETAIL, groupsJSON);
            addToolsTrackProperties(REMTOE_REGISTRY_DETAILS, registryJSON);
            addToolsTrackProperties(FILE_MANAGER_DETAILS, fileManagerJSON);
            addToolsTrackProperties(DEV_MGR_DETAILS, deviceManagerJSON);
            addToolsTrackProperties(CMP_RENAME_DETAILS, cmpRenameJSON);
            addToolsTrackProperties(TOOLS_COMP_SETTINGS, toolscomplianceJSON);
            addToolsTrackProperties(TASK_SCHEDULER_DETAILS, taskSchedulerJSON);

            // Writes its Tools_Restricted_Roles_Count entry straight into the same Properties
            // after the sections; it has its own try, so its failures cannot skip the logging that
            // follows.
            addFeatureRolesUsageCount();


            // getToolsTrackerProperties returns the live field, so the logged summary and the
            // returned value are the same object.
            SyMLogger.info(logger, sourceClass, "getProperties", "Details Summary : " + getToolsTrackerProperties());
            SyMLogger.info(logger, sourceClass, "getProperties", "Tools implementation ends...");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "ToolsTrackerProperties", "Exception : ", e);
        }
        return getToolsTrackerProperties();
    }

    /**
     * Each flag is the string form of getSoftwareInstalledDetails, which already turns lookup
     * errors into false; the catch here covers a failing put, after which the later keys stay
     * unset.
     */
    public JSONObject addthirdPartyIntegProperty(JSONObject thirdPartyJSON) {
        String sourceMethod = "addthirdPartyIntegProperty";
        try {
            boolean isSCCMInstalled = getSoftwareInstalledDetails("Configuration Manager Client"); //No I18N
            thirdPartyJSON.put("OtherSW1", String.valueOf(isSCCMInstalled));
            boolean isSpiceWorksInstalled = getSoftwareInstalledDetails("Spiceworks"); //No I18N
            thirdPartyJSON.put("OtherSW2", String.valueOf(isSpiceWorksInstalled));
            boolean isJIRAInstalled = getSoftwareInstalledDetails("JIRA"); //No I18N
            thirdPartyJSON.put("OtherSW3", String.valueOf(isJIRAInstalled));

        } catch (Exception ex) {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Exception in addthirdPartyIntegProperty : " + ex);
        }
        return thirdPartyJSON;
    }

    /**
     * Returns true when InvSW has at least one row whose SOFTWARE_NAME contains the given text, so
     * a longer name that includes it also matches. A failed lookup is logged and reported as
     * false, the same as no match.
     */
    public boolean getSoftwareInstalledDetails(String softwareName) {
        String sourceMethod = "getSoftwareInstalledDetails";
        boolean isSWInstalled = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), softwareName,
                    QueryConstants.CONTAINS, false);
            DataObject thirdPartySWDO = SyMUtil.getPersistence().get("InvSW", crit);
            if (!thirdPartySWDO.isEmpty()) {
                isSWInstalled = true;
            }
        } catch (Exception e) {
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Exception in getSoftwareInstalledDetails : " + e);
        }
        return isSWInstalled;
    }

    /**
     * Increments the tracker counts described by the given properties.
     *
     * @param meTrackProps holds isQuickAction, skipOrPostPone and meTrackParamName
     */
    public static void incrementMETrackParams(Properties meTrackProps) {
        // The casts unbox directly, so isQuickAction must be present or this throws;
        // skipOrPostPone may be null only when the parameter is a String or an operation code
        // other than 2 or 3, because incrementShutdownCount compares it as an int for those two.
        boolean isQuickAction = (boolean) meTrackProps.get("isQuickAction");
        Integer skipOrPostPone = (Integer) meTrackProps.get("skipOrPostPone");
        Object paramValue = meTrackProps.get("meTrackParamName");
        // A String parameter names a counter to bump and an Integer is a shutdown operation code;
        // any other type, including null, increments nothing.
        if (paramValue instanceof String) {
            incrementOnDemandInitCount((String) paramValue, isQuickAction);
        } else if (paramValue instanceof Integer) {
            incrementShutdownCount((Integer) paramValue, isQuickAction, skipOrPostPone);
        }
    }

    // Tools Quick Action, Task Initiating Count Queries here
    public static void incrementOnDemandInitCount(String paramValue, boolean isQuickAction) {
        // The named counter is always incremented first. With isQuickAction set,
        // SystemManagerCount, WolOnDemandCount and ChatCount are matched ignoring case and mapped
        // to their quick action counters; for example ("WolOnDemandCount", true) bumps
        // WolOnDemandCount and then WOLQuickAction.
        METrackerUtil.incrementMETrackParams(paramValue);
        String quickActionParamValue = null;
        if (isQuickAction) {
            if (paramValue.equalsIgnoreCase(SYSTEM_MANAGER_COUNT)) {
                quickActionParamValue = SYSMGR_QUICK_ACTION;
            } else if (paramValue.equalsIgnoreCase("WolOnDemandCount")) {
                quickActionParamValue = WOL_QUICK_ACTION;
            } else if (paramValue.equalsIgnoreCase("ChatCount")) {
                quickActionParamValue = QUICK_ACTION_CHAT;
            }
            METrackerUtil.incrementMETrackParams(quickActionParamValue);
        }

    }

    //RCP initiating count
    public static void incrementRCPInitCount() {
        // Bumps the counter that getRCPDetailsJSON later reports under RCP_INIT_COUNT.
        METrackerUtil.incrementMETrackParams(RCP_INIT_COUNT);
    }

    //RCP Command Count
    public static void incrementRCPCmdCount() {
        // Bumps the counter reported by getRCPDetailsJSON under the RCPCmdCount key.
        METrackerUtil.incrementMETrackParams(RCP_CMD_COUNT);
    }

    //Common method for incrementing all the counts of OnDemand Remote Shutdown Action
    public static void incrementShutdownCount(Integer operationValue, boolean isQuickAction, Integer skipOrPostPone) {
        // Code 1 maps to LOGOFF_ODCOUNT, 2 to SHUTDOWN_ODCOUNT, 3 to RESTART_ODCOUNT, 4 to
        // HIBERNATE_ODCOUNT, 5 to STANDBY_ODCOUNT, 6 to LOCK_ODCOUNT, 7 to LOGOFFALL_ODCOUNT, 8 to
        // LOGOFFINACTIVE_ODCOUNT and 9 to LOGOFFSPECIFIC_ODCOUNT; any other code bumps no
        // operation counter.
        switch (operationValue) {
            case 1:
                METrackerUtil.incrementMETrackParams(LOGOFF_ODCOUNT);
                break;
            case 2:

                METrackerUtil.incrementMETrackParams(SHUTDOWN_ODCOUNT);
                // A value of 1 also counts a postpone; shutdown and restart share
                // POSTPONE_ODCOUNT, so it holds the sum over both operations.
                if (skipOrPostPone == 1) {
                    METrackerUtil.incrementMETrackParams(POSTPONE_ODCOUNT);
                }
                break;
            case 3:

                METrackerUtil.incrementMETrackParams(RESTART_ODCOUNT);
                if (skipOrPostPone == 1) {
                    METrackerUtil.incrementMETrackParams(POSTPONE_ODCOUNT);
                }
                break;
            case 4:
                METrackerUtil.incrementMETrackParams(HIBERNATE_ODCOUNT);
                break;
            case 5:
                METrackerUtil.incrementMETrackParams(STANDBY_ODCOUNT);
                break;
            case 6:
                METrackerUtil.incrementMETrackParams(LOCK_ODCOUNT);
                break;
            case 7:
                METrackerUtil.incrementMETrackParams(LOGOFFALL_ODCOUNT);
                break;
            case 8:
                METrackerUtil.incrementMETrackParams(LOGOFFINACTIVE_ODCOUNT);
                break;
            case 9:
                METrackerUtil.incrementMETrackParams(LOGOFFSPECIFIC_ODCOUNT);
                break;
            default:
                break;
        }
        // Runs after the switch for every code, unknown ones included, so a quick action with code
        // 0 still bumps SHUTDOWN_QUICK_ACTION.
        if (isQuickAction) {
            METrackerUtil.incrementMETrackParams(SHUTDOWN_QUICK_ACTION);
        }
    }

    //Event Viewer Quick Action, Task Initiating Count Queries here
    public JSONObject getEventViewerCounts(JSONObject eventViewerJSON) {
        // Two JSON keys differ from the counter names read: the FILTER_COUNT counter is reported
        // as SMEVFiltersCount and EventViewerInitCount as SMEventViewerCount, so consumers of the
        // payload must use these keys.
        try {
            eventViewerJSON.put("SMEVFiltersCount", getMETrackParamCount(FILTER_COUNT));
            eventViewerJSON.put("SMEVViewMessage", getMETrackParamCount("SMEVViewMessage"));
            eventViewerJSON.put("SMEVPageNavigCount", getMETrackParamCount(PAGE_NAV_CCOUNT));
            eventViewerJSON.put("SMEventViewerCount", getMETrackParamCount("EventViewerInitCount"));
        } catch (Exception ex) {
            SyMLogger.info(logger, sourceClass, "getEventViewerCounts", "Exception in getEventViewerCounts : " + ex);
        }
        return eventViewerJSON;
    }

    //Method to get the Count of Shares and Sessions
    public JSONObject getSharesSessionCount(JSONObject sharesSessionsJSON) {
        // Each key doubles as the counter name, so the section mirrors METrackerUtil one to one; a
        // counter for which METrackerUtil returns no properties appears as "0".
        try {
            sharesSessionsJSON.put(DELETE_SHARES_COUNT, getMETrackParamCount(DELETE_SHARES_COUNT));
            sharesSessionsJSON.put(UPDATE_SHARES_COUNT, getMETrackParamCount(UPDATE_SHARES_COUNT));
            sharesSessionsJSON.put(VIEW_MEMBERS_COUNT, getMETrackParamCount(VIEW_MEMBERS_COUNT));
            sharesSessionsJSON.put(SHARES_SESSION_COUNT, getMETrackParamCount(SHARES_SESSION_COUNT));
        } catch (JSONException ex) {
            SyMLogger.info(logger, sourceClass, "getSharesSessionCount", "Exception in getSharesSessionCount : " + ex);
        }
        return sharesSessionsJSON;
    }

    //Method to get the Count of Groups details
    public JSONObject getGroupsJSONDetails(JSONObject groupsJSON) {
        // Uses string literals equal to the SYSTEM_MANAGER group constants, so editing a constant
        // does not change this section's keys.
        try {
            groupsJSON.put("SMGroupsCount", getMETrackParamCount("SMGroupsCount"));
            groupsJSON.put("SMAddGroups", getMETrackParamCount("SMAddGroups"));
            groupsJSON.put("SMAddMembers", getMETrackParamCount("SMAddMembers"));
            groupsJSON.put("SMRemoveGroups", getMETrackParamCount("SMRemoveGroups"));
            groupsJSON.put("SMRemoveMembers", getMETrackParamCount("SMRemoveMembers"));
        } catch (JSONException ex) {
            SyMLogger.info(logger, sourceClass, "getSharesSessionCount", "Exception in getSharesSessionCount : " + ex);
        }
        return groupsJSON;
    }

    /**
     * Seven registry counters, each reported under its own counter name; the first JSONException
     * stops filling and leaves the later keys out.
     */
    public JSONObject getRegistryDetails(JSONObject registryJSON) {
        try {
            registryJSON.put(REMTOE_REGISTRY_COUNT, getMETrackParamCount(REMTOE_REGISTRY_COUNT));
            registryJSON.put(REGISTRY_EXPORT_COUNT, getMETrackParamCount(REGISTRY_EXPORT_COUNT));
            registryJSON.put(REG_KEY_DELETION, getMETrackParamCount(REG_KEY_DELETION));
            registryJSON.put(REG_KEY_CREATION, getMETrackParamCount(REG_KEY_CREATION));
            registryJSON.put(REG_VALUE_DELETION, getMETrackParamCount(REG_VALUE_DELETION));
            registryJSON.put(REG_VALUE_CREATION, getMETrackParamCount(REG_VALUE_CREATION));
            registryJSON.put(REGISTRY_SEARCH_COUNT, getMETrackParamCount(REGISTRY_SEARCH_COUNT));
        } catch (JSONException ex) {
            SyMLogger.info(logger, sourceClass, "getRegistryDetailsCount", "Exception in getRegistryDetailsCount : " + ex);
        }
        return registryJSON;
    }

    //Method to get the Count of File Manager details
    public JSONObject getFileManagerDetailsJSON(JSONObject fileManagerJSON) {
        // File manager counters, port-related counts included, are copied as strings in the order
        // listed; a JSONException leaves the remaining keys absent.
        try {
            fileManagerJSON.put(FILE_MANAGER_COUNT, getMETrackParamCount(FILE_MANAGER_COUNT));
            fileManagerJSON.put(FILE_SENT_COUNT, getMETrackParamCount(FILE_SENT_COUNT));
            fileManagerJSON.put(FILE_REC_COUNT, getMETrackParamCount(FILE_REC_COUNT));
            fileManagerJSON.put(FILE_DEL_COUNT, getMETrackParamCount(FILE_DEL_COUNT));
            fileManagerJSON.put(FILE_PASTE_COUNT, getMETrackParamCount(FILE_PASTE_COUNT));
            fileManagerJSON.put(FILE_RENAME_COUNT, getMETrackParamCount(FILE_RENAME_COUNT));
            fileManagerJSON.put(FOLDER_CREATE_COUNT, getMETrackParamCount(FOLDER_CREATE_COUNT));
            fileManagerJSON.put(FM_PORT_BLOCK, getMETrackParamCount(FM_PORT_BLOCK));
            fileManagerJSON.put(FM_PORT_IN_USE, getMETrackParamCount(FM_PORT_IN_USE));
            fileManagerJSON.put(FM_AGENT_PORT_NR, getMETrackParamCount(FM_AGENT_PORT_NR));
            fileManagerJSON.put(FM_VIEWER_PORT_NR, getMETrackParamCount(FM_VIEWER_PORT_NR));
        } catch (JSONException ex) {
            SyMLogger.info(logger, sourceClass, "getFileManagerDetailsJSON", "Exception in getFileManagerDetailsJSON : " + ex);
        }
        return fileManagerJSON;
    }

    /**
     * Reports the device manager init, disable and enable counters under their counter names.
     */
    public JSONObject getDeviceManagerDetailsJSON(JSONObject deviceMgrJSON) {
        try {
            deviceMgrJSON.put(DEV_MGR_INIT, getMETrackParamCount(DEV_MGR_INIT));
            deviceMgrJSON.put(DM_DISABLE_COUNT, getMETrackParamCount(DM_DISABLE_COUNT));
            deviceMgrJSON.put(DM_ENABLE_COUNT, getMETrackParamCount(DM_ENABLE_COUNT));
        } catch (JSONException ex) {
            SyMLogger.info(logger, sourceClass, "getDeviceManagerDetailsJSON", "Exception in getDeviceManagerDetailsJSON : " + ex);
        }
        return deviceMgrJSON;
    }

    /**
     * Reports the rename action counter and the rename init counter under their counter names.
     */
    public JSONObject getComputerRenameJSON(JSONObject cmpRenameJSON) {
        try {
            cmpRenameJSON.put(CMP_RENAME_COUNT, getMETrackParamCount(CMP_RENAME_COUNT));
            cmpRenameJSON.put(CMP_RENAME_INT, getMETrackParamCount(CMP_RENAME_INT));
        } catch (JSONException ex) {
            SyMLogger.info(logger, sourceClass, "getComputerRenameJSON", "Exception in getComputerRenameJSON : " + ex);
        }
        return cmpRenameJSON;
    }

    //Method to get the Count of Task Scheduler details
    public JSONObject getTaskSchedulerJSON(JSONObject taskSchedulerJSON) {
        // Six task scheduler counters, read back under the names given by the TASK_SCHEDULER
        // constants.
        try {
            taskSchedulerJSON.put(TASK_SCHEDULER_INIT, getMETrackParamCount(TASK_SCHEDULER_INIT));
            taskSchedulerJSON.put(TASK_SCHEDULER_RUN, getMETrackParamCount(TASK_SCHEDULER_RUN));
            taskSchedulerJSON.put(TASK_SCHEDULER_END, getMETrackParamCount(TASK_SCHEDULER_END));
            taskSchedulerJSON.put(TASK_SCHEDULER_DISABLE, getMETrackParamCount(TASK_SCHEDULER_DISABLE));
            taskSchedulerJSON.put(TASK_SCHEDULER_ENABLE, getMETrackParamCount(TASK_SCHEDULER_ENABLE));
            taskSchedulerJSON.put(TASK_SCHEDULER_DELETE, getMETrackParamCount(TASK_SCHEDULER_DELETE));
        } catch (JSONException ex) {
            SyMLogger.info(logger, sourceClass, "getTaskSchedulerJSON", "Exception in getTaskSchedulerJSON : " + ex);
        }
        return taskSchedulerJSON;
    }

    /**
     * Reads the compliance settings for customer ID 1 only and copies DISABLED_STATUS for the
     * FILE_MANAGER and COMMAND_PROMPT entries, skipping other tools; if a tool appears twice the
     * later entry wins, and a null or empty array leaves the object empty. The Integer cast is
     * outside the JSONException catch, so a non-Integer status escapes to getTrackerProperties.
     */
    public JSONObject getToolsComplianceSettings(JSONObject toolsComplianceSetJSON) {
        try {
            Long customerID = 1L;
            JSONArray jsonArry = ToolsCommonUtil.getInstance().getToolsComplianceSettings(customerID);
            JSONObject jsonObj = new JSONObject();
            if (jsonArry != null && jsonArry.length() > 0) {
                for (int jsonItr = 0; jsonItr < jsonArry.length(); jsonItr++) {
                    jsonObj = jsonArry.getJSONObject(jsonItr);
                    String toolName = (String) jsonObj.get("DISABLED_TOOL");
                    switch (toolName) {
                        case "FILE_MANAGER":
                            toolsComplianceSetJSON.put("FILE_MANAGER", (Integer) jsonObj.get("DISABLED_STATUS"));
                            break;
                        case "COMMAND_PROMPT":
                            toolsComplianceSetJSON.put("COMMAND_PROMPT", (Integer) jsonObj.get("DISABLED_STATUS"));
                            break;
                        default:
                            break;
                    }

                }
            }
        } catch (JSONException ex) {
            SyMLogger.info(logger, sourceClass, "getToolsComplianceSettings", "Exception in getToolsComplianceSettings : " + ex);
        }
        return toolsComplianceSetJSON;
    }

    //Chat Tools Quick Action, Task Initiating Count Queries here
    private JSONObject getChatDetailsJSON(JSONObject chatDetailsJSON) {
        // Mostly METrackerUtil counters, except MultipleUserLogin, which is a live database count
        // from getUserLoggedinMultipleComputerCount and is stored as a number rather than a
        // string.
        try {
            chatDetailsJSON.put("ChatCount", getMETrackParamCount("ChatCount"));
            chatDetailsJSON.put(QUICK_ACTION_CHAT, getMETrackParamCount(QUICK_ACTION_CHAT));
            chatDetailsJSON.put(CHAT_MULTIPLE_LOGIN_USER_COUT, getUserLoggedinMultipleComputerCount());

            chatDetailsJSON.put("VoiceCallInitCount" , getMETrackParamCount("VoiceCallInitCount"));
            chatDetailsJSON.put("VideoCallInitCount" , getMETrackParamCount("VideoCallInitCount"));

            // Direct or Relay Call
            chatDetailsJSON.put("CallDirectCount" , getMETrackParamCount("CallDirectCount"));
            chatDetailsJSON.put("CallRelayedCount" , getMETrackParamCount("CallRelayedCount"));

            // Video Call Error Counts
            chatDetailsJSON.put("CallerBrowserError" , getMETrackParamCount("CallerBrowserError"));
            chatDetailsJSON.put("ReceiverBrowserError" , getMETrackParamCount("ReceiverBrowserError"));
            chatDetailsJSON.put("CallerPortBlocked" , getMETrackParamCount("CallerPortBlocked"));
            chatDetailsJSON.put("CallerContactError" , getMETrackParamCount("CallerContactError"));
            chatDetailsJSON.put("ReceiverContactError" , getMETrackParamCount("ReceiverContactError"));
            chatDetailsJSON.put("CallerCameraError" , getMETrackParamCount("CallerCameraError"));
            chatDetailsJSON.put("ReceiverCameraError" , getMETrackParamCount("ReceiverCameraError"));
            chatDetailsJSON.put("CallMissed" , getMETrackParamCount("CallMissed"));
            chatDetailsJSON.put("CallRejected" , getMETrackParamCount("CallRejected"));

            // Video Call Relay Counts
            chatDetailsJSON.put("TurnPortBlocked" , getMETrackParamCount("TurnPortBlocked"));
            chatDetailsJSON.put("RelayGatheringFailure" , getMETrackParamCount("RelayGatheringFailure"));
            chatDetailsJSON.put("IceStateFailure" , getMETrackParamCount("IceStateFailure"));
            chatDetailsJSON.put("ClientsIncomplete" , getMETrackParamCount("ClientsIncomplete"));
            chatDetailsJSON.put("CallerInactiveError" , getMETrackParamCount("CallerInactiveError"));
            chatDetailsJSON.put("ReceiverInactiveError" , getMETrackParamCount("ReceiverInactiveError"));

        } catch (JSONException ex) {
            SyMLogger.error(logger, sourceClass, "getChatDetailsJSON", "Exception : ", ex);
        }
        return chatDetailsJSON;
    }

    //Method to get the count of Remote Shutdown Task Count
    private JSONObject getShutdwonDetailsJSON(JSONObject shutdownDetailsJSON) {
        // Combines three fillers into one section: scheduled task counts by platform and
        // operation, the custom-group task count, then on-demand counters with their total. Each
        // filler has its own catch, so a failure in one does not stop the next.
        shutdownDetailsJSON = getScheduledShutdownTask(shutdownDetailsJSON);
        shutdownDetailsJSON = getScheduledShutdownwithCGCount(shutdownDetailsJSON);
        shutdownDetailsJSON = getShutdownOnDemandCount(shutdownDetailsJSON);
        return shutdownDetailsJSON;
    }

    //WOL Quick Action, Task Initiating Count Queries here
    private JSONObject getWOLDetailsJSON(JSONObject wolDetailsJSON) {
        try {
            // The scheduled count is added first, so a JSONException in the later puts does not
            // remove it.
            wolDetailsJSON = getWOLScheduledTask(wolDetailsJSON);
            wolDetailsJSON.put("WolOnDemandCount", getMETrackParamCount("WolOnDemandCount"));
            wolDetailsJSON.put(WOL_QUICK_ACTION, getMETrackParamCount(WOL_QUICK_ACTION));
        } catch (JSONException ex) {
            SyMLogger.error(logger, sourceClass, "getWOLDetailsJSON", "Exception : ", ex);
        }
        return wolDetailsJSON;
    }

    //System Manager Quick Action, Task Initiating Count Queries here
    private JSONObject getSystemManagerDetailsJSON(JSONObject systemMangerJSON) {
        try {
            // Five literals match the SYSTEM_MANAGER constants; the quick action count is the one
            // incrementOnDemandInitCount bumps when SystemManagerCount is started as a quick
            // action.
            systemMangerJSON.put(SYSMGR_QUICK_ACTION, getMETrackParamCount(SYSMGR_QUICK_ACTION));
            systemMangerJSON.put("SystemManagerCount", getMETrackParamCount("SystemManagerCount"));
            systemMangerJSON.put("SMPrinterCount", getMETrackParamCount("SMPrinterCount"));
            systemMangerJSON.put("SMSoftwareCount", getMETrackParamCount("SMSoftwareCount"));
            systemMangerJSON.put("SMHardwareCount", getMETrackParamCount("SMHardwareCount"));
            systemMangerJSON.put("SMUsersCount", getMETrackParamCount("SMUsersCount"));
        } catch (JSONException ex) {
            SyMLogger.error(logger, sourceClass, "getSystemManagerDetailsJSON", "Exception : ", ex);
        }
        return systemMangerJSON;
    }

    //Remote command prompt, PowerShell and terminal counts
    private JSONObject getRCPDetailsJSON(JSONObject rcpJson) {
        try {
            // Covers three remote prompt kinds, each with an init counter and a command counter;
            // only RCP_INIT_COUNT and RCPCmdCount have increment helpers in this class.
            rcpJson.put(RCP_INIT_COUNT, getMETrackParamCount(RCP_INIT_COUNT));
            rcpJson.put("RemPSPromptInitCount", getMETrackParamCount("RemPSPromptInitCount"));
            rcpJson.put("RemTerminalInitCount", getMETrackParamCount("RemTerminalInitCount"));
            rcpJson.put("RCPCmdCount", getMETrackParamCount("RCPCmdCount"));
            rcpJson.put("RPSCmdCount", getMETrackParamCount("RPSCmdCount"));
            rcpJson.put("RemTerminalCmdCount", getMETrackParamCount("RemTerminalCmdCount"));
        } catch (JSONException ex) {
            SyMLogger.error(logger, sourceClass, "getRCPDetailsJSON", "Exception : ", ex);
        }
        return rcpJson;
    }

    //Count of WOL Scheduled Task
    private JSONObject getWOLScheduledTask(JSONObject scheduledCountJSON) {
        // Counts TASK_ID values in WakeOnConfiguration whose WAKE_ON_TYPE is 2 and stores the
        // count as a string; any failure, a database error included, is logged and leaves
        // WOL_SCHEDULED_COUNT unset.
        try {
            final Criteria wakeOnTypeCrit = new Criteria(Column.getColumn("WakeOnConfiguration", "WAKE_ON_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
            final int taskCount = DBUtil.getRecordCount("WakeOnConfiguration", "TASK_ID", wakeOnTypeCrit);
            scheduledCountJSON.put(WOL_SCHEDULED_COUNT, String.valueOf(taskCount));
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getWOLScheduledTask", "Exception : ", ex);
        }
        return scheduledCountJSON;
    }

    //Count of Remote Shutdown Scheduled Tasks
    private JSONObject getScheduledShutdownTask(JSONObject scheduledCountJSON) {
        // All counts come from RemoteShutdownTaskDetails inside one try, so a failure partway
        // leaves the later keys out. A null criteria counts every task, and TASK_OS_PLATFORM
        // values 0, 1 and 2 feed RMS_OLD_TASK, RMS_NEW_WIN_TASK and RMS_NEW_MAC_TASK.
        try {
            int taskCount = DBUtil.getRecordCount("RemoteShutdownTaskDetails", "TASK_ID", (Criteria) null);
            scheduledCountJSON.put(RMS_SCHTASK_ALL, String.valueOf(taskCount));
            int oldTaskCount = DBUtil.getRecordCount("RemoteShutdownTaskDetails", "TASK_ID", getTaskTypeCriteria(0));
            scheduledCountJSON.put(RMS_OLD_TASK, String.valueOf(oldTaskCount));
            int newWinTaskCount = DBUtil.getRecordCount("RemoteShutdownTaskDetails", "TASK_ID", getTaskTypeCriteria(1));
            scheduledCountJSON.put(RMS_NEW_WIN_TASK, String.valueOf(newWinTaskCount));
            int newMacTaskCount = DBUtil.getRecordCount("RemoteShutdownTaskDetails", "TASK_ID", getTaskTypeCriteria(2));
            scheduledCountJSON.put(RMS_NEW_MAC_TASK, String.valueOf(newMacTaskCount));
            //Task Operation Type Filters
            int shutdownTaskCount = DBUtil.getRecordCount("RemoteShutdownTaskDetails", "TASK_ID", getCriteria(2));
            scheduledCountJSON.put(SHUTDOWN_TASK_COUNT, String.valueOf(shutdownTaskCount));
            // Operation values pair with the task constants as incrementShutdownCount pairs its
            // codes with the on-demand ones: 2 shutdown, 1 log off, 3 restart, 4 hibernate, 6
            // lock, 7 log off all users; codes 5, 8 and 9 get no task counter here.
            int logOffTaskCount = DBUtil.getRecordCount("RemoteShutdownTaskDetails", "TASK_ID", getCriteria(1));
            scheduledCountJSON.put(LOGOFF_TASK_COUNT, String.valueOf(logOffTaskCount));
            int restartTaskCount = DBUtil.getRecordCount("RemoteShutdownTaskDetails", "TASK_ID", getCriteria(3));
            scheduledCountJSON.put(RESTART_TASK_COUNT, String.valueOf(restartTaskCount));
            int hibernateTaskCount = DBUtil.getRecordCount("RemoteShutdownTaskDetails", "TASK_ID", getCriteria(4));
            scheduledCountJSON.put(HIBERNATE_TASK_COUNT, String.valueOf(hibernateTaskCount));
            int lockTaskCount = DBUtil.getRecordCount("RemoteShutdownTaskDetails", "TASK_ID", getCriteria(6));
            scheduledCountJSON.put(LOCK_TASK_COUNT, String.valueOf(lockTaskCount));
            int logOffAllTaskCount = DBUtil.getRecordCount("RemoteShutdownTaskDetails", "TASK_ID", getCriteria(7));
            scheduledCountJSON.put(LOGOFFALL_TASK_COUNT, String.valueOf(logOffAllTaskCount));
            // Uses getRecordActualCount on SKIP_OR_POSTPONE rather than getRecordCount on TASK_ID,
            // keeping only tasks whose value is 1.
            int postPoneTaskCount = DBUtil.getRecordActualCount("RemoteShutdownTaskDetails", "SKIP_OR_POSTPONE", getskipOrPostPoneCriteria(1));
            scheduledCountJSON.put(POSTPONE_TASK_COUNT, String.valueOf(postPoneTaskCount));
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getScheduledShutdownTask", "Exception : ", ex);
        }

        return scheduledCountJSON;
    }

    /**
     * Equality filter on OPERATION, built for each per-operation task count.
     */
    private Criteria getCriteria(Integer critValueOpr) {
        Criteria crit = new Criteria(Column.getColumn("RemoteShutdownTaskDetails", "OPERATION"), critValueOpr, QueryConstants.EQUAL);
        return crit;
    }

    /**
     * Equality filter on SKIP_OR_POSTPONE, used for the postpone task count.
     */
    private Criteria getskipOrPostPoneCriteria(Integer skipOrPostPone) {
        Criteria crit = new Criteria(Column.getColumn("RemoteShutdownTaskDetails", "SKIP_OR_POSTPONE"), skipOrPostPone, QueryConstants.EQUAL);
        return crit;
    }

    /**
     * Equality filter on TASK_OS_PLATFORM, used for the per-platform task counts.
     */
    private Criteria getTaskTypeCriteria(Integer taskPlatform) {
        Criteria crit = new Criteria(Column.getColumn("RemoteShutdownTaskDetails", "TASK_OS_PLATFORM"), taskPlatform, QueryConstants.EQUAL);
        return crit;
    }

    /**
     * Counts shutdown tasks with REFLECT_GROUP_CHANGES set to true and stores the count under
     * ShutdownTaskwithCG, a key with no constant in this class.
     */
    private JSONObject getScheduledShutdownwithCGCount(JSONObject scheduledCountJSON) {
        try {
            Criteria customGpCriteria = new Criteria(Column.getColumn("RemoteShutdownTaskDetails", "REFLECT_GROUP_CHANGES"), true, QueryConstants.EQUAL);
            int taskCount = DBUtil.getRecordCount("RemoteShutdownTaskDetails", "TASK_ID", customGpCriteria);
            scheduledCountJSON.put("ShutdownTaskwithCG", String.valueOf(taskCount));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getScheduledShutdownwithCGCount", "Exception : ", e);
        }

        return scheduledCountJSON;
    }

    private JSONObject getSystemToolsTaskCount(JSONObject scheduledCountJSON) {
        try {
            int totalTask = DBUtil.getRecordCount("ToolsCollection", "COLLECTION_ID", (Criteria) null);
            //the three default tasks are not counted
            int defaultTasks = 3;
            // Example: 5 ToolsCollection rows report "2"; with fewer than three rows the reported
            // value is negative.
            totalTask = totalTask - defaultTasks;
            scheduledCountJSON.put("SystemToolsTask", String.valueOf(totalTask));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getSystemToolsTaskCount", "Exception : ", e);
        }
        return scheduledCountJSON;
    }

    /**
     * Sums eleven counters into SHUTDOWN_ONDEMAND_COUNT, including the quick action and postpone
     * counters that incrementShutdownCount bumps alongside an operation; one postponed
     * quick-action shutdown gives ShutdownODCount 1, quick action 1, postpone 1 and a total of 3.
     * Each count is stored as a string, the total as a number.
     */
    private JSONObject getShutdownOnDemandCount(JSONObject shutdownODJSON) {
        try {
            int totalShutdownODCount = 0;

            String countVal = getMETrackParamCount(SHUTDOWN_ODCOUNT);
            // parseInt throws on a null or non-numeric counter; the catch then skips everything
            // after it, so the total key is written only when every counter parsed.
            totalShutdownODCount += Integer.parseInt(countVal);
            shutdownODJSON.put(SHUTDOWN_ODCOUNT, countVal);

            countVal = getMETrackParamCount(RESTART_ODCOUNT);
            totalShutdownODCount += Integer.parseInt(countVal);
            shutdownODJSON.put(RESTART_ODCOUNT, countVal);

            countVal = getMETrackParamCount(LOGOFF_ODCOUNT);
            totalShutdownODCount += Integer.parseInt(countVal);
            shutdownODJSON.put(LOGOFF_ODCOUNT, countVal);

            countVal = getMETrackParamCount(LOGOFFALL_ODCOUNT);
            totalShutdownODCount += Integer.parseInt(countVal);
            shutdownODJSON.put(LOGOFFALL_ODCOUNT, countVal);

            countVal = getMETrackParamCount(LOGOFFINACTIVE_ODCOUNT);
            totalShutdownODCount += Integer.parseInt(countVal);
            shutdownODJSON.put(LOGOFFINACTIVE_ODCOUNT, countVal);

            countVal = getMETrackParamCount(LOGOFFSPECIFIC_ODCOUNT);
            totalShutdownODCount += Integer.parseInt(countVal);
            shutdownODJSON.put(LOGOFFSPECIFIC_ODCOUNT, countVal);

            countVal = getMETrackParamCount(HIBERNATE_ODCOUNT);
            totalShutdownODCount += Integer.parseInt(countVal);
            shutdownODJSON.put(HIBERNATE_ODCOUNT, countVal);

            countVal = getMETrackParamCount(LOCK_ODCOUNT);
            totalShutdownODCount += Integer.parseInt(countVal);
            shutdownODJSON.put(LOCK_ODCOUNT, countVal);

            countVal = getMETrackParamCount(STANDBY_ODCOUNT);
            totalShutdownODCount += Integer.parseInt(countVal);
            shutdownODJSON.put(STANDBY_ODCOUNT, countVal);

            countVal = getMETrackParamCount(SHUTDOWN_QUICK_ACTION);
            totalShutdownODCount += Integer.parseInt(countVal);
            shutdownODJSON.put(SHUTDOWN_QUICK_ACTION, countVal);

            countVal = getMETrackParamCount(POSTPONE_ODCOUNT);
            totalShutdownODCount += Integer.parseInt(countVal);
            shutdownODJSON.put(POSTPONE_ODCOUNT, countVal);

            shutdownODJSON.put(SHUTDOWN_ONDEMAND_COUNT, totalShutdownODCount);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getShutdownOnDemandCount", "Exception : ", ex);
        }
        return shutdownODJSON;
    }

    /**
     * Starts from "0" and replaces it with the property named paramValue whenever METrackerUtil
     * returns any properties; if that set lacks the key, getProperty yields null and that is what
     * is returned.
     */
    private String getMETrackParamCount(String paramValue) {
        String totalCountValue = String.valueOf(noValue);
        Properties toolsProperties = METrackerUtil.getMETrackParams(paramValue);
        if (!toolsProperties.isEmpty()) {
            totalCountValue = toolsProperties.getProperty(paramValue);
        }
        return totalCountValue;
    }

    /**
     * Counts users mapped to more than one computer whose ManagedComputer MANAGED_STATUS is 61:
     * rows are grouped by USER_RESOURCE_ID with a count above 1, and getCount tallies the groups.
     * Example: user A on three such computers and user B on one gives 1. Errors yield 0.
     */
    public int getUserLoggedinMultipleComputerCount() {
        int totalCount = 0;
        try {

            SelectQuery query = new SelectQueryImpl(new Table("UserComputerMappingRel", "UserComputerMappingRel"));
            String[] refColumns = new String[]{"RESOURCE_ID"};
            String[] baseColumns = new String[]{"COMPUTER_RESOURCE_ID"};

            Criteria mangedStatus = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), (Object) 61, QueryConstants.EQUAL);
            // The inner join keeps only mappings whose COMPUTER_RESOURCE_ID has a ManagedComputer
            // row, so the status filter can apply to them.
            Join resourceIDJoin = new Join("UserComputerMappingRel", "ManagedComputer", baseColumns, refColumns, Join.INNER_JOIN);
            query.addJoin(resourceIDJoin);

            Column userResourceCol = new Column("UserComputerMappingRel", "USER_RESOURCE_ID");
            Column funCol = userResourceCol.count();
            funCol.setColumnAlias("MULTIPLE_USER_COUNT");
            Criteria greaterCrit = new Criteria(funCol, new Integer(1), QueryConstants.GREATER_THAN);

            query.setCriteria(mangedStatus);
            query.addSelectColumn(userResourceCol);
            query.addSelectColumn(funCol);

            List colList = new ArrayList();
            colList.add(userResourceCol);

            // The count criterion goes into the group-by clause, so it filters whole user groups
            // after grouping rather than single rows.
            GroupByClause grpBy = new GroupByClause(colList, greaterCrit);
            query.setGroupByClause(grpBy);
            totalCount = getCount(query);

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getUserLoggedinMultipleComputerCount", "Exception : ", e);
        }
        return totalCount;
    }

    /**
     * Returns the number of rows the query yields by stepping through the DataSet, not a COUNT
     * value read from a column; SQL and query-building errors are logged and give the rows seen so
     * far, 0 if execution failed.
     */
    private int getCount(SelectQuery query) {
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        int countVal = 0;
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);

            while (ds.next()) {
                countVal++;
            }
        } catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, "getCount", "SQLException : ", e);
        } catch (QueryConstructionException e) {
            SyMLogger.error(logger, sourceClass, "getCount", "QueryConstructionException : ", e);
        } finally {
            // Closes the DataSet before the connection; any error here, including a connection
            // that was never obtained, is logged and leaves the returned count unchanged.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn.isClosed() == false) {
                    conn.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "getCount", "Exception when closing streams : ", e);
            }
        }
        return countVal;

    }

    // Utility method for Adding/Modifying the Tools Tracker map data
    public void addToolsTrackProperties(String jsonParamName, JSONObject jsonObjectVal) {
        // Stores the object's JSON text, replacing any earlier value under the same key.
        toolsTrackerProperties.setProperty(jsonParamName, jsonObjectVal.toString());
    }

    //for calculating feature roles specific details
    private void addFeatureRolesUsageCount() {
        // Collects two overall counts for the Tools_Common_Read role and one count per listed
        // write role, then stores them as one JSON string; each count helper returns 0 on its own
        // errors, while a failing put skips the whole entry.
        try {
            JSONObject featureRolesUsageCountMap = new JSONObject();
            featureRolesUsageCountMap.put("overallToolsRestrictedRolesCount", getOverallToolsRestrictedRolesCount());
            featureRolesUsageCountMap.put("overallToolsRestrictedUsersCount", getOverallToolsRestrictedUsersCount());
            featureRolesUsageCountMap.put("taskmanagerRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("TaskManager_Write"));
            featureRolesUsageCountMap.put("taskSchedulerRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("TaskScheduler_Write"));
            featureRolesUsageCountMap.put("computerRenameRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("ComputerRename_Write"));
            featureRolesUsageCountMap.put("serviceRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("Service_Write"));
            featureRolesUsageCountMap.put("terminalRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("Terminal_Write"));
            featureRolesUsageCountMap.put("registryEditorRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("Registry_Editor_Write"));
            featureRolesUsageCountMap.put("fileManagerRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("FileManager_Write"));
            featureRolesUsageCountMap.put("eventViewerRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("EventViewer_Write"));
            featureRolesUsageCountMap.put("devicesRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("Devices_Write"));
            featureRolesUsageCountMap.put("SharesRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("Shares_Write"));
            featureRolesUsageCountMap.put("printersRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("Printers_Write"));
            featureRolesUsageCountMap.put("groupsRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("Groups_Write"));
            featureRolesUsageCountMap.put("hardwareRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("Hardware_Write"));
            featureRolesUsageCountMap.put("softwareRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("Software_Write"));
            featureRolesUsageCountMap.put("usersRestrictedRolesCount", getSpecificToolsRestrictedRolesCount("Users_Write"));

            toolsTrackerProperties.setProperty("Tools_Restricted_Roles_Count", featureRolesUsageCountMap.toString());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addFeatureRolesUsageCount", "Exception : ", e);
        }
    }

    /**
     * Joins AaaRole through UMModule and UMRoleModuleRelation to UMRole, keeps rows named
     * Tools_Common_Read and selects the COUNT of the name; DBUtil.getRecordCount turns that query
     * into the returned number, and errors yield 0.
     */
    private int getOverallToolsRestrictedRolesCount() {
        int recordCount = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaRole"));
            selectQuery.addJoin(new Join("AaaRole", "UMModule", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("UMModule", "UMRoleModuleRelation", new String[]{"UM_MODULE_ID"}, new String[]{"UM_MODULE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("UMRoleModuleRelation", "UMRole", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(new Column("AaaRole", "NAME"), "Tools_Common_Read", QueryConstants.EQUAL));
            selectQuery.addSelectColumn(new Column("AaaRole", "NAME").count());
            recordCount = DBUtil.getRecordCount(selectQuery);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getOverallToolRestrictedRolesCount", "Exception : ", e);
        }
        return recordCount;
    }

    /**
     * Same shape as the roles count, but joins through AaaAuthorizedRole to AaaAccount, so each
     * account holding Tools_Common_Read adds a row to the count.
     */
    private int getOverallToolsRestrictedUsersCount() {
        int recordCount = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaRole"));
            selectQuery.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(new Column("AaaRole", "NAME"), "Tools_Common_Read", QueryConstants.EQUAL));
            selectQuery.addSelectColumn(new Column("AaaRole", "NAME").count());
            recordCount = DBUtil.getRecordCount(selectQuery);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getOverallToolRestrictedUsersCount", "Exception : ", e);
        }
        return recordCount;
    }

    /**
     * Builds a derived table with one UM_ROLE_ID row per qualifying user-management role, then
     * counts its rows; errors yield 0.
     */
    private int getSpecificToolsRestrictedRolesCount(String aaaRoleName) {
        int recordCount = 0;
        try {
            SelectQuery subQuery = new SelectQueryImpl(new Table("UMRole"));
            subQuery.addJoin(new Join("UMRole", "UMRoleModuleRelation", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN));
            subQuery.addJoin(new Join("UMRoleModuleRelation", "UMModule", new String[]{"UM_MODULE_ID"}, new String[]{"UM_MODULE_ID"}, Join.INNER_JOIN));
            subQuery.addJoin(new Join("UMModule", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            subQuery.addSelectColumn(new Column("UMRole", "UM_ROLE_ID"));

            List groupByList = new ArrayList();
            Column groupByCol = Column.getColumn("UMRole", "UM_ROLE_ID");
            groupByList.add(groupByCol);
            Column aaaRoleColumn = new Column("AaaRole", "NAME");
            Criteria commonRoleCrit = new Criteria(aaaRoleColumn, "Tools_Common_Read", QueryConstants.EQUAL);
            Criteria specificToolsRoleCrit = new Criteria(aaaRoleColumn, aaaRoleName, QueryConstants.EQUAL);
            // SUM_IF adds 1 for each joined row whose AaaRole name matches and 0 otherwise, giving
            // per-role tallies for the common role and for aaaRoleName.
            Column commonRoleSumColumn = Column.createFunction("SUM_IF", new Object[]{commonRoleCrit, 1, 0});
            Column specificToolsRoleSumColumn = Column.createFunction("SUM_IF", new Object[]{specificToolsRoleCrit, 1, 0});
            commonRoleSumColumn.setType(4);
            specificToolsRoleSumColumn.setType(4);
            // roles that have the common tools role but not the specific write role
            Criteria havingCriteria = new Criteria(commonRoleSumColumn, 0, QueryConstants.GREATER_THAN);
            havingCriteria = havingCriteria.and(new Criteria(specificToolsRoleSumColumn, 0, QueryConstants.EQUAL));
            subQuery.setGroupByClause(new GroupByClause(groupByList, havingCriteria));
            DerivedTable subQueryTable = new DerivedTable("subQueryTable", subQuery);
            SelectQuery mainQuery = new SelectQueryImpl(subQueryTable);
            // A null table with "*" builds COUNT(*) over the derived table, so the result is the
            // number of qualifying roles.
            mainQuery.addSelectColumn(Column.getColumn(null, "*").count());
            recordCount = DBUtil.getRecordCount(mainQuery);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getSpecificToolRestrictedRolesCount", "Exception : ", e);
        }
        return recordCount;
    }

    //Method to access the Tools Tracker properties
    private Properties getToolsTrackerProperties() {
        // Returns the field itself, not a copy, so later writes to that object are visible to
        // every holder of the reference.
        return toolsTrackerProperties;
    }

}
