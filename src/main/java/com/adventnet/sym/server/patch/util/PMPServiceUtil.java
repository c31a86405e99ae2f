/*
 * Turns the server into a patch-centred setup: it trims the user module table, hides or shows
 * saved search parameters by role, rewrites agent tray and post-install settings, and creates two
 * schedules. retainOnlyPMPUserModules refills DCUserModuleExtn, and getIncludeRoleList reads that
 * table, so hideAdvSearchParams and showAdvSearchParams act on whatever module set is stored when
 * they run. modifyAgentSettings writes tray settings first, then the post-install settings, and
 * generates the agent settings XML last. Most methods log and swallow their exceptions, so callers
 * get no failure signal except from postAgentSettings and setMDMDMApplication.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class PMPServiceUtil {

    private static Logger logger = Logger.getLogger(PMPServiceUtil.class.getName());

    private static PMPServiceUtil pmpServiceUtil = null;

    /**
     * These names are matched against DCUserModule.MODULE_NAME in an IN criterion, so each value
     * must equal a stored module name exactly for that module to be retained.
     */
    public static final String PATCH_MODULE = "Patch Management";
    public static final String SOM_MODULE = "SOM";
    public static final String SETTING_MODULE = "Settings";
    public static final String TOOLS_MODULE = "Tools";
    public static final String REPORTS_MODULE = "Reports";
    public static final String QUERY_REPORTS_MODULE = "Query Reports";
    public static final String VULNERABILITY_MODULE = "Vulnerability Mgmt";
    public static final String NETWORKDEVICEMGMT_MODULE = "NetworkDevice Mgmt";
    public static final String CIS_Compliance_MODULE = "CIS Compliance";
    public static final String INTEGRATION_MODULE = "Integration";

    /**
     * Any mode other than exactly "reset", including null, switches the listed agent features off;
     * "reset" switches them back on and restores some earlier tray values.
     */
    public static void modifyAgentSettings(String mode) {
        agentSettings(mode);
        postAgentSettings(mode);
    }

    /**
     * Selects SearchParams rows joined to their AaaRole and sets IS_VISIBLE false on each. Rows
     * whose ROLE_ID has no AaaRole match are dropped by the inner join and stay untouched.
     */
    public static void hideAdvSearchParams() {
        SelectQuery paramQuery = null;
        try {
            paramQuery = new SelectQueryImpl(Table.getTable("SearchParams"));
            Join aaaRoleJoin = new Join("SearchParams", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN);
            // Roles tied to modules currently in DCUserModuleExtn are excluded, so only search
            // parameters of roles outside the retained modules are hidden.
            Criteria roleCrit = new Criteria(new Column("AaaRole", "ROLE_ID"), getIncludeRoleList().toArray(), QueryConstants.NOT_IN);
            paramQuery.addJoin(aaaRoleJoin);
            paramQuery.setCriteria(roleCrit);
            paramQuery.addSelectColumn(new Column("SearchParams", "*"));
            paramQuery.addSelectColumn(Column.getColumn("AaaRole", "*"));
            Persistence persistenceAPI = SyMUtil.getPersistence();
            DataObject searchParamDO = persistenceAPI.get(paramQuery);
            // The generated SQL is used only for the log line.
            String sQuery = RelationalAPI.getInstance().getSelectSQL(paramQuery);
            logger.log(Level.INFO, "Search params query: {0}", sQuery);
            if (!searchParamDO.isEmpty()) {
               Iterator itr = searchParamDO.getRows("SearchParams");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // updateRow marks the changed row in the data object; the following update
                    // call writes it to the database.
                    row.set("IS_VISIBLE", Boolean.FALSE);
                    searchParamDO.updateRow(row);
                    persistenceAPI.update(searchParamDO);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(PMPServiceUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Uses the same selection as hideAdvSearchParams but sets IS_VISIBLE true. The role list is
     * recomputed at call time, so if DCUserModuleExtn changed between a hide and a show, the rows
     * shown can differ from those hidden.
     */
    public static void showAdvSearchParams() {
        SelectQuery paramQuery = null;
        try {
            paramQuery = new SelectQueryImpl(Table.getTable("SearchParams"));
            Join aaaRoleJoin = new Join("SearchParams", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN);
            Criteria roleCrit = new Criteria(new Column("AaaRole", "ROLE_ID"), getIncludeRoleList().toArray(), QueryConstants.NOT_IN);
            paramQuery.addJoin(aaaRoleJoin);
            paramQuery.setCriteria(roleCrit);
            paramQuery.addSelectColumn(new Column("SearchParams", "*"));
            paramQuery.addSelectColumn(Column.getColumn("AaaRole", "*"));
            Persistence persistenceAPI = SyMUtil.getPersistence();
            DataObject searchParamDO = persistenceAPI.get(paramQuery);
            String sQuery = RelationalAPI.getInstance().getSelectSQL(paramQuery);
            logger.log(Level.INFO, "Search params query: {0}", sQuery);
            if (!searchParamDO.isEmpty()) {
                Iterator itr = searchParamDO.getRows("SearchParams");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    row.set("IS_VISIBLE", Boolean.TRUE);
                    searchParamDO.updateRow(row);
                    persistenceAPI.update(searchParamDO);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(PMPServiceUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds the module-name list used by retainOnlyPMPUserModules. Traced: isVMP false gives SOM,
     * Settings, Patch Management, Reports, Query Reports, Integration (6 names). isVMP true with
     * product type "Professional" (any case) gives SOM, Settings, Vulnerability Mgmt,
     * NetworkDevice Mgmt, plus the three report/integration names (7). Any other product type,
     * null included, also adds Patch Management and CIS Compliance (9).
     */
    private static List<String> getPMPModules(boolean isVMP) {
        List<String> pmpModules = new ArrayList<>();
        pmpModules.add(SOM_MODULE);
        pmpModules.add(SETTING_MODULE);
        if(isVMP) {
            String productType = ((LicenseProvider.getInstance()).getProductType());
            if(!"Professional".equalsIgnoreCase(productType)) {
                pmpModules.add(PATCH_MODULE);
                pmpModules.add(CIS_Compliance_MODULE);
            }
            pmpModules.add(VULNERABILITY_MODULE);
            pmpModules.add(NETWORKDEVICEMGMT_MODULE);
        } else {
            pmpModules.add(PATCH_MODULE);
        }
        pmpModules.add(REPORTS_MODULE);
        pmpModules.add(QUERY_REPORTS_MODULE);
        pmpModules.add(INTEGRATION_MODULE);

        return pmpModules;
    }

    /**
     * Writes DMAPPLICATION_STATUS on every DMApplication row named "MDM" in one update query. A
     * DataAccessException reaches the caller.
     */
    public static void setMDMDMApplication(Boolean state) throws DataAccessException {
        UpdateQuery dmApplicationUpdateQuery = new UpdateQueryImpl("DMApplication");
        Criteria mobileStateCrit = new Criteria(new Column("DMApplication", "DMAPPLICATION_NAME"), "MDM", QueryConstants.EQUAL, false);
        dmApplicationUpdateQuery.setCriteria(mobileStateCrit);
        dmApplicationUpdateQuery.setUpdateColumn("DMAPPLICATION_STATUS", state);
        SyMUtil.getPersistence().update(dmApplicationUpdateQuery);
    }

    /**
     * Uses the non-VMP module list.
     */
    public static void retainOnlyPMPUserModules() {
        retainOnlyPMPUserModules(false);
    }
    /**
     * Order matters: MDM is disabled, DCUserModuleExtn is cleared, then refilled with the ids of
     * Framework modules and the named modules. If the select finds nothing, the table is left
     * empty. Exceptions are only logged, so an error after the delete leaves the table cleared
     * until the next successful call.
     */
    public static void retainOnlyPMPUserModules(boolean isVMP) {
        try {
            logger.log(Level.INFO, "Inside retainOnlyPMPUserModules(). The DMApplicationStatus for MDM is set to false. Then, only patch,som,settings from dcmodule is retained in extn table");
            /**
             * Disabling the DMApplication Status for MDM......
             * Clearing the extn table and filling it again with the framework and PMP modules.
             */
            setMDMDMApplication(false);
            // The not-equal criterion against null on MODULE_ID selects the rows to clear from
            // DCUserModuleExtn before it is refilled.
            SyMUtil.getPersistence().delete(new Criteria(com.adventnet.ds.query.Column.getColumn("DCUserModuleExtn", "MODULE_ID"), null, QueryConstants.NOT_EQUAL));
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DMApplication"));
            // The two joins link an application to its modules through DMApplnToDCUserModRel, so
            // MODULE_ID can be reached from DMAPPLICATION_NAME.
            sq.addJoin(new Join("DMApplication", "DMApplnToDCUserModRel", new String[]{"DMAPPLICATION_ID"}, new String[]{"DMAPPLICATION_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("DMApplnToDCUserModRel", "DCUserModule", new String[]{"DC_MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("DCUserModule", "MODULE_ID"));

            Criteria crit = new Criteria(Column.getColumn("DMApplication", "DMAPPLICATION_NAME"), "Framework", QueryConstants.EQUAL);
            Criteria pmpModcrit = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), getPMPModules(isVMP).toArray(), QueryConstants.IN);
            // OR means a module is kept if it belongs to the Framework application or if its name
            // is in the list, whichever application it belongs to.
            crit = crit.or(pmpModcrit);
            sq.setCriteria(crit);
            DataObject dObj = SyMUtil.getPersistence().get(sq);

            logger.log(Level.INFO, "PMP User modules query: " + RelationalAPI.getInstance().getSelectSQL(sq));
            //Add the framework and PMP DCUserModule values to DCUserModuleExtn
            DataObject extObj = SyMUtil.getPersistence().constructDataObject();
            if (!dObj.isEmpty()) {
                Iterator rows = dObj.getRows("DCUserModule");
                while (rows.hasNext()) {
                    Row dcRow = (Row) rows.next();
                    Row extRow = new Row("DCUserModuleExtn");
                    extRow.set("MODULE_ID", dcRow.get("MODULE_ID"));
                    extObj.addRow(extRow);
                    logger.log(Level.INFO, dcRow.get("MODULE_ID").toString());
                }
                SyMUtil.getPersistence().update(extObj);
                logger.log(Level.INFO, "Modules added successfully..");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Creates the daily PCP promotion schedule only when no schedule named PCPPromotionScheduler
     * exists and the license type is "T". The existence check keeps repeated calls from creating
     * duplicates.
     */
    public static void createPCPPromotionScheduler() {
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        Boolean schedule = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("PCPPromotionScheduler");
        if (!schedule && licenseType.equals("T")) {
            String operationType = String.valueOf(302);
            String workflowName = "PCPPromotionTask";
            String workEngineId = "DesktopCentral";
            String schedulerName = "PCPPromotionScheduler";
            String email = null;
            JSONObject scheduleValues = getPCPPromotionSchedulerValues();
            // workflowName is passed in two positions: as the task name and as the workflow name.
            ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(scheduleValues, operationType, workflowName, schedulerName, workEngineId, workflowName, "com.me.pmponpremise.server.admin.PCPPromotionScheduler", (String) null, email, (String) null, (Long) null, (Long) null);
        }

    }

    /**
     * Disables any scheduler named ADUpdateScheduler, then creates the schedule from the fixed
     * values. Next it hides the ADSYNC_NOT_SCHEDULE message and stores IS_SCHEDULER_ENABLE as
     * false in the AD scheduler settings. There is no existence check, unlike the PCP schedule.
     */
    public static void createADUpdateScheduler() {
        String operationType = String.valueOf(50);
        String workflowName = "ADUpdateTask";
        String workEngineId = "DesktopCentral";
        String schedulerName = "ADUpdateScheduler";
        String email = null;
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "ADUpdateScheduler");
        JSONObject adScheduleUpdateValue = getADUpdateSchedulerValues();
        ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(adScheduleUpdateValue, operationType, "ADUpdateTask", "ADUpdateScheduler", workEngineId, workflowName, "com.adventnet.sym.server.activedir.task.ADUpdateTask", (String) null, email, (String) null, (Long) null, (Long) null);
        MessageProvider.getInstance().hideMessage("ADSYNC_NOT_SCHEDULE");
        SyMUtil.updateADSchedulersettings("IS_SCHEDULER_ENABLE", Boolean.FALSE);

    }

    /**
     * Fixed settings for a schedule that runs every day at 22:00. dailyTime joins today's date in
     * MM/dd/yyyy form, a comma and space, and the time. If a put throws, the error is logged and
     * the partly filled object is still returned.
     */
    private static JSONObject getPCPPromotionSchedulerValues() {
        Boolean isOnceScheduleReq = false;
        Boolean emailReqInSched = false;
        String scheduleType = "Daily";
        String startTimeExtraText = "";
        String startTimeText = "22:00";
        Boolean schedulerDisabled = false;
        String time = "22:00";
        String dailyIntervalType = "everyDay";
        String currentTimeStr = DateTimeUtil.longdateToString(System.currentTimeMillis(), "MM/dd/yyyy");
        JSONObject schedulerProps = new JSONObject();
        try {
            schedulerProps.put("isOnceScheduleReq", isOnceScheduleReq);
            schedulerProps.put("emailReqInSched", emailReqInSched);
            schedulerProps.put("scheduleType", scheduleType);
            schedulerProps.put("startTimeExtraText", startTimeExtraText);
            schedulerProps.put("startTimeText", startTimeText);
            schedulerProps.put("schedulerDisabled", schedulerDisabled);
            schedulerProps.put("dailyTime", currentTimeStr + ", " + time);
            schedulerProps.put("dailyIntervalType", dailyIntervalType);
        } catch (JSONException ex) {
            Logger.getLogger(PMPServiceUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return schedulerProps;
    }

    /**
     * Fixed AD schedule settings at 21:00 with the weekday text "Tue, Fri" and nextRunTime
     * "Disabled". These are passed as JSON to createScheduleFromJson.
     */
    private static JSONObject getADUpdateSchedulerValues() {
        Boolean isOnceScheduleReq = false;
        String scheduleTypeExtraText = "Tue, Fri";
        String nextRunTime = "Disabled";
        Boolean emailReqInSched = false;
        String scheduleType = "Daily";
        String startTimeExtraText = "";
        Boolean isDaily = false;
        String startTimeText = "21:00";
        Boolean schedulerDisabled = false;
        String weeklyTime = "21:00";
        JSONObject schedulerProps = new JSONObject();
        try {
            schedulerProps.put("isOnceScheduleReq", isOnceScheduleReq);
            schedulerProps.put("scheduleTypeExtraText", scheduleTypeExtraText);
            schedulerProps.put("nextRunTime", nextRunTime);
            schedulerProps.put("emailReqInSched", emailReqInSched);
            schedulerProps.put("scheduleType", scheduleType);
            schedulerProps.put("startTimeExtraText", startTimeExtraText);
            schedulerProps.put("startTimeText", startTimeText);
            schedulerProps.put("schedulerDisabled", schedulerDisabled);
            schedulerProps.put("weeklyTime", weeklyTime);
        } catch (JSONException ex) {
            Logger.getLogger(PMPServiceUtil.class.getName()).log(Level.SEVERE, null, ex);
        }

        return schedulerProps;
    }

    /**
     * Collects ROLE_ID from UMModule rows whose module is present in DCUserModuleExtn and whose
     * role exists in AaaRole. The result is the set of roles tied to retained modules. The list is
     * not deduplicated, which is harmless in the NOT IN criterion. On an error the roles gathered
     * so far are returned, possibly none.
     */
    private static List getIncludeRoleList() {
        List list = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UMModule"));
            Join dcUserModuleExtn = new Join("UMModule", "DCUserModuleExtn", new String[]{"DC_MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN);
            Join aaaRole = new Join("UMModule", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN);
            query.addJoin(dcUserModuleExtn);
            query.addJoin(aaaRole);
            query.addSelectColumn(new Column(null, "*"));
            DataObject dataObj = SyMUtil.getPersistence().get(query);
            String sQuery = RelationalAPI.getInstance().getSelectSQL(query);
            logger.log(Level.INFO, "Include Role List Query: " + sQuery);
            if (!dataObj.isEmpty()) {
                Iterator itr = dataObj.getRows("UMModule");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    list.add(row.get("ROLE_ID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return list;
    }

    /**
     * Builds one Properties set and writes it with addOrUpdateAgentSettings. SHOW_WELCOME_MESSAGE
     * and SHOW_SSP_MENU are always "true". The seven feature flags near the end all take status,
     * so they are "true" only for mode "reset".
     */
    private static void agentSettings(String mode) {
        try {
            logger.log(Level.INFO, "Inside PMP Agent Settings Modifiyer");
            Properties agentProps = new Properties();
            agentProps.setProperty("SHOW_WELCOME_MESSAGE", "true");
            agentProps.setProperty("SHOW_CONFIG_MENU", "true");
            agentProps.setProperty("SHOW_PATCH_MENU", "true");
            agentProps.setProperty("SHOW_BALLOON", "true");
            agentProps.setProperty("SHOW_SSP_MENU", "true");
            String status = "reset".equals(mode) ? "true" : "false";
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // This test is true exactly when mode equals "reset".
            if (Boolean.valueOf(status)) {
                logger.log(Level.INFO, "Inside PMP Agent Settings For RESET Mode");
                // Five tray values are copied from the stored settings as text. A missing key
                // becomes the string "null" through String.valueOf. SHOW_SERVER_DETAILS is set
                // only on this branch.
                Properties oldAgentProperties = AgentSettingsUtil.getAgentSettings(customerId);//Getting old agent setting's values for retaining them
                agentProps.setProperty("SHOW_AGENT_TRAYICON", String.valueOf(oldAgentProperties.get("SHOW_AGENT_TRAYICON")));
                agentProps.setProperty("SHOW_CONFIG_MENU", String.valueOf(oldAgentProperties.get("SHOW_CONFIG_MENU")));
                agentProps.setProperty("SHOW_PATCH_MENU", String.valueOf(oldAgentProperties.get("SHOW_PATCH_MENU")));
                agentProps.setProperty("SHOW_BALLOON", String.valueOf(oldAgentProperties.get("SHOW_BALLOON")));
                agentProps.setProperty("SHOW_SERVER_DETAILS", String.valueOf(oldAgentProperties.get("SHOW_SERVER_DETAILS")));
            } else {
                logger.log(Level.INFO, "Inside PMP Agent Settings For START | MIGRATE Mode");
                agentProps.setProperty("SHOW_AGENT_TRAYICON", "true");
                agentProps.setProperty("SHOW_CONFIG_MENU", "true");
                agentProps.setProperty("SHOW_PATCH_MENU", "true");
                agentProps.setProperty("SHOW_BALLOON", "true");
            }
            agentProps.setProperty("LAUNCH_SDP", status); //Software Deployment
            agentProps.setProperty("SHOW_INV_MENU", status);
            agentProps.setProperty("SHOW_USER_LOGON_MENU", status);
            agentProps.setProperty("SHOW_PROHIBITED_SW_MENU", status);
            agentProps.setProperty("APPLY_TA_BALLOON", status);
            agentProps.setProperty("SHOW_TEMP_ACCESS", status);
            agentProps.setProperty("PROCESS_POLICY_BALLOON", status);
            // put is used instead of setProperty because the customer id is a Long, not a String.
            agentProps.put("CUSTOMER_ID", customerId);
            logger.log(Level.INFO, "Inside PMP Agent Settings agentProperty : " + agentProps.toString());
            AgentSettingsUtil.addOrUpdateAgentSettings(agentProps);
        } catch (SyMException ex) {
            logger.log(Level.INFO, "Exception while modifying the AgentSettings from PatchManagerService");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Stores INVENTORY_SCAN as "true" only for mode "reset", then generates the agent settings XML
     * for the customer. It returns false only when a SyMException is thrown. Other runtime
     * exceptions propagate, and true means both calls finished.
     */
    private static boolean postAgentSettings(String mode) {
        try {
            String status = "reset".equals(mode) ? "true" : "false";
            Properties postInstallProps = new Properties();
            postInstallProps.setProperty("INVENTORY_SCAN", status);//Hardware, Software Inventory 
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            postInstallProps.put("CUSTOMER_ID", customerId);
            AgentSettingsUtil.addOrUpdateAgentPostInstSettings(postInstallProps);
            DCMetaDataUtil.getInstance().generateAgentSettingsXML(customerId);
        } catch (SyMException ex) {
            logger.log(Level.INFO, "Exception while modifying the PostAgentSettings from PatchManagerService");
            return false;
        }
        return true;
    }

    /**
     * Checks clientDataDir/customerId/agent/AgentComponentSettings.json.
     * updateComponentSettings("1", "1") is called when the file is missing or when
     * isResumeDownloadDisabled reports key "1" as "0". Otherwise nothing is changed. Errors are
     * printed, not thrown.
     */
    public static void enableResumeDownload() {
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // The leading separator keeps the customer id and "agent" as separate path segments
            // when concatenated.
            String directory = File.separator + "agent";
            String fileName = DCMetaDataUtil
                    .getInstance().getClientDataDir() + File.separator + customerID + directory + File.separator
                    + "AgentComponentSettings.json";
            boolean fileExists = ApiFactory.getFileAccessAPI().isFileExists(fileName);
            if (!fileExists) {
                new AgentUtil().updateComponentSettings("1", "1");
            } else if (isResumeDownloadDisabled(fileName)) {
                new AgentUtil().updateComponentSettings("1", "1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true only when the file can be read, parses as a JSON object, and key "1" holds a
     * string whose trimmed value is "0". Traced: {"1":" 0 "} gives true, and {"1":"1"} or a
     * missing key gives false. {"1":0} makes the String cast throw, and the caught exception leads
     * to false.
     */
    public static boolean isResumeDownloadDisabled(String fileName){
		/**
		 *{
         *     "1": "0"
		 *}
		 *
		 */
        try {
            byte[] jsonFileAsByte = null;
            jsonFileAsByte = ApiFactory.getFileAccessAPI().readFileContentAsArray(fileName);
            String filecontent = null;
            if (jsonFileAsByte == null) {
                return false;
            }
            // The bytes are decoded with the platform default charset.
            filecontent = new String(jsonFileAsByte);
            if (filecontent == null) {
                return false;
            }
            JSONParser jsonParser = new JSONParser();
            org.json.simple.JSONObject jsonObject = (org.json.simple.JSONObject) jsonParser.parse(filecontent);
            String enableDownload = (String) jsonObject.get("1");
            if (enableDownload == null) {
                return false;
            }
            else if (enableDownload.trim().equals("0")) {
                return true;
            }
            else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turns off SDP launch, the inventory menu and the SSP menu. It then runs postAgentSettings
     * with "startup", which is not "reset", so inventory scanning is also turned off and the XML
     * is regenerated.
     */
    public static void disableAgentSettings(){
        try {
            Properties agentProps = new Properties();
            agentProps.setProperty("LAUNCH_SDP", "false"); //Software Deployment False
            agentProps.setProperty("SHOW_INV_MENU", "false");
            agentProps.setProperty("SHOW_SSP_MENU", "false");
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            agentProps.put("CUSTOMER_ID", customerId);
            AgentSettingsUtil.addOrUpdateAgentSettings(agentProps);
            // If the post-install step fails, the method returns early and
            // MODIFY_AGENT_SETTINGS_FOR_PMP stays in the patch DB details.
            if (!postAgentSettings("startup")) {
                return;
            }
            //Delete entry only after all properties are updated in DB
            PatchUtil.getInstance().deletePatchDBDetailsParam("MODIFY_AGENT_SETTINGS_FOR_PMP");
            logger.log(Level.INFO, "disabled inventory ssp and sdp settings in agent tray icon,so deleted MODIFY_AGENT_SETTINGS_FOR_PMP in table");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
