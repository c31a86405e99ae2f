package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.redis.RedisErrorTracker;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.server.queue.metrack.MeTrackQueueDetails;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers general-settings tracking data: each add method builds one JSON object and stores its
 * string form in generalSettingsTrackerProperties under a fixed key.
 */
public class MEDCTrackerGenSettingsImpl implements MEDCTracker {

    /**
     * Keyed by section name (ZENPluginDetails, JiraPluginDetails, Threadpool_Usage_Details,
     * QueueDetails). Each value is a JSON string, and calling a method again overwrites its key.
     */
    private Properties generalSettingsTrackerProperties = new Properties();
    private Logger logger = Logger.getLogger("METrackLog");
    private String sourceClass = "MEDCTrackerGenSettingsImpl";

    /**
     * Any failure inside the try is only logged. Whatever fields were put before the failure are
     * still stored at the end, so the stored JSON can be partial.
     */
    public void addZendeskPluginDetails() throws JSONException {
        JSONObject zenObject = new JSONObject();
        String zenUsersCount = null;
        Connection connection = null;
        DataSet ds = null;
        logger.log(Level.INFO, "METracking for Zendesk Plugin Integration");
        try {
            String zenPluginEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("Zendesk_Plugin_Enabled");
            // A null or empty value is sent as "" rather than left out, so the key is always
            // present.
            if (zenPluginEnabled != null && !zenPluginEnabled.isEmpty()) {
                zenObject.put("ZENPluginEnabled", zenPluginEnabled);
            } else {
                zenObject.put("ZENPluginEnabled", "");
            }
            String zenPluginEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("Zendesk_Plugin_Enabled_Time");
            if (zenPluginEnabledTime != null && !zenPluginEnabledTime.isEmpty()) {
                zenObject.put("ZENPluginEnabledTime", zenPluginEnabledTime);
            } else {
                zenObject.put("ZENPluginEnabledTime", "");
            }

            // COUNT over LOGIN_ID gives one row holding the number of mapped Zendesk users.
            SelectQueryImpl queryUsers = new SelectQueryImpl(Table.getTable("DCZendeskUserMapping"));
            Column column = new Column("DCZendeskUserMapping", "LOGIN_ID").count();
            queryUsers.addSelectColumn(column);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(queryUsers, connection);
            // Only one row is expected. If several rows came back, the last non-null value would
            // win.
            while (ds.next()) {
                Object usersObj = ds.getValue(1);
                if (usersObj != null) {
                    zenUsersCount = usersObj.toString();
                }
            }
            // zenUsersCount stays null when no row or a null value comes back. org.json's put with
            // a null value removes the key, so ZENUsersCount is then absent.
            zenObject.put("ZENUsersCount", zenUsersCount);
            int zenInstallSDConfigCount = 0;
            int zenInstallModifySDConfigCount = 0;
            int zenUninstallSDConfigCount = 0;
            int zenUninstallModifySDConfigCount = 0;
            int zenShutdownOpCount = 0;
            int zenRestartOpCount = 0;
            int zenLockOpCount = 0;
            int zenStandByOpCount = 0;
            int zenHibernateOpCount = 0;
            int zenRDSOpCount = 0;
            int zenWakeOnLanOpCount = 0;
            // Each counter defaults to 0 when its tracking param is missing, that is, when the
            // returned Properties is empty.
            Properties zenInstallSDConfigProp = METrackerUtil.getMETrackParams("Zendesk_InstallNew_SWConfig_Count");
            // A present but non-numeric or null value makes parseInt throw. Control then jumps to
            // the catch, so this counter and every later one are left out of the JSON.
            if (!zenInstallSDConfigProp.isEmpty()) {
                zenInstallSDConfigCount = Integer.parseInt(zenInstallSDConfigProp.getProperty("Zendesk_InstallNew_SWConfig_Count"));
            }
            zenObject.put("ZENInstallSDConfigCount", zenInstallSDConfigCount);
            Properties zenInstallModifySDConfigProp = METrackerUtil.getMETrackParams("Zendesk_InstallModify_SWConfig_Count");
            if (!zenInstallModifySDConfigProp.isEmpty()) {
                zenInstallModifySDConfigCount = Integer.parseInt(zenInstallModifySDConfigProp.getProperty("Zendesk_InstallModify_SWConfig_Count"));
            }
            zenObject.put("ZENInstallModifySDConfigCount", zenInstallModifySDConfigCount);
            Properties zenUninstallSDConfigProp = METrackerUtil.getMETrackParams("Zendesk_UninstallNew_SWConfig_Count");
            if (!zenUninstallSDConfigProp.isEmpty()) {
                zenUninstallSDConfigCount = Integer.parseInt(zenUninstallSDConfigProp.getProperty("Zendesk_UninstallNew_SWConfig_Count"));
            }
            zenObject.put("ZENUninstallSDConfigCount", zenUninstallSDConfigCount);
            Properties zenUninstallModifySDConfigProp = METrackerUtil.getMETrackParams("Zendesk_UninstallModify_SWConfig_Count");
            if (!zenUninstallModifySDConfigProp.isEmpty()) {
                zenUninstallModifySDConfigCount = Integer.parseInt(zenUninstallModifySDConfigProp.getProperty("Zendesk_UninstallModify_SWConfig_Count"));
            }
            zenObject.put("ZENUninstallModifySDConfigCount", zenUninstallModifySDConfigCount);
            Properties zenShutdownOpProp = METrackerUtil.getMETrackParams("Zendesk_Shutdown_Count");
            if (!zenShutdownOpProp.isEmpty()) {
                zenShutdownOpCount = Integer.parseInt(zenShutdownOpProp.getProperty("Zendesk_Shutdown_Count"));
            }
            zenObject.put("ZENShutdownCount", zenShutdownOpCount);
            Properties zenRestartOpProp = METrackerUtil.getMETrackParams("Zendesk_Restart_Count");
            if (!zenRestartOpProp.isEmpty()) {
                zenRestartOpCount = Integer.parseInt(zenRestartOpProp.getProperty("Zendesk_Restart_Count"));
            }
            zenObject.put("ZENRestartCount", zenRestartOpCount);
            Properties zenLockOpProp = METrackerUtil.getMETrackParams("Zendesk_Lock_Count");
            if (!zenLockOpProp.isEmpty()) {
                zenLockOpCount = Integer.parseInt(zenLockOpProp.getProperty("Zendesk_Lock_Count"));
            }
            zenObject.put("ZENLockCount", zenLockOpCount);
            Properties zenStandByOpProp = METrackerUtil.getMETrackParams("Zendesk_StandBy_Count");
            if (!zenStandByOpProp.isEmpty()) {
                zenStandByOpCount = Integer.parseInt(zenStandByOpProp.getProperty("Zendesk_StandBy_Count"));
            }
            zenObject.put("ZENStandByCount", zenStandByOpCount);
            Properties zenHibernateOpProp = METrackerUtil.getMETrackParams("Zendesk_Hibernate_Count");
            if (!zenHibernateOpProp.isEmpty()) {
                zenHibernateOpCount = Integer.parseInt(zenHibernateOpProp.getProperty("Zendesk_Hibernate_Count"));
            }
            zenObject.put("ZENHibernateCount", zenHibernateOpCount);
            Properties zenRDSOpProp = METrackerUtil.getMETrackParams("Zendesk_RDS_Count");
            if (!zenRDSOpProp.isEmpty()) {
                zenRDSOpCount = Integer.parseInt(zenRDSOpProp.getProperty("Zendesk_RDS_Count"));
            }
            zenObject.put("ZENRDSCount", zenRDSOpCount);
            Properties zenWakeOnLanOpProp = METrackerUtil.getMETrackParams("Zendesk_WakeOnLAN_Count");
            if (!zenWakeOnLanOpProp.isEmpty()) {
                zenWakeOnLanOpCount = Integer.parseInt(zenWakeOnLanOpProp.getProperty("Zendesk_WakeOnLAN_Count"));
            }
            zenObject.put("ZENWakeOnLanCount", zenWakeOnLanOpCount);
        } catch (Exception e) {
            // Logged at INFO and not rethrown, so one integration's failure does not stop the rest
            // of the tracking run.
            logger.log(Level.INFO, "Exception occured Zendesk Integration METracking details :", e);
        } finally {
            // The DataSet is closed before the connection it was read from. The isClosed check
            // avoids closing a connection twice.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, "sourceMethod", "Exception when closing streams : ", ex);
            }
        }
        // Runs after the finally block, so the object is stored even after an exception.
        generalSettingsTrackerProperties.setProperty("ZENPluginDetails", zenObject.toString());
    }

    /**
     * Same pattern as the Zendesk method, plus Jira-only fields. The Jira Cloud flags sit in a
     * second try so they are still added when the first block fails.
     */
    public void addJiraPluginDetails() {
        JSONObject jiraObject = new JSONObject();
        int jiraUsersCount = 0;
        Connection connection = null;
        DataSet ds = null;
        try {
            logger.log(Level.INFO, "METracking for Jira Plugin Integration");
            //JIRA SD (Installation/Config/Operation)
            String jiraPluginEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("Jira_Plugin_Enabled");
            if (jiraPluginEnabled != null && !jiraPluginEnabled.isEmpty()) {
                jiraObject.put("JiraPluginEnabled", jiraPluginEnabled);
            } else {
                jiraObject.put("JiraPluginEnabled", "");
            }
            String jiraPluginEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("Jira_Plugin_Enabled_Time");
            if (jiraPluginEnabledTime != null && !jiraPluginEnabledTime.isEmpty()) {
                jiraObject.put("JiraPluginEnabledTime", jiraPluginEnabledTime);
            } else {
                jiraObject.put("JiraPluginEnabledTime", "");
            }
            // This count only decides JiraSettingsEnabled. JiraUsersCount below comes from the
            // Jira_Users_Count tracking param, not from this query.
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("JiraCredentials"));
            Column column = new Column("JiraCredentials", "LOGIN_ID").count();
            query.addSelectColumn(column);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, connection);
            // Unlike the Zendesk query, the count is parsed to int here, so a non-numeric value
            // throws and ends the block.
            while (ds.next()) {
                Object usersObj = ds.getValue(1);
                if (usersObj != null) {
                    jiraUsersCount = Integer.parseInt(usersObj.toString());
                }
            }
            // Example: 3 stored credentials gives "true"; 0 credentials or no row gives "" rather
            // than "false".
            if (jiraUsersCount != 0) {
                jiraObject.put("JiraSettingsEnabled", "true");
            } else {
                jiraObject.put("JiraSettingsEnabled", "");
            }
            int jiraInstallSDConfigCount = 0;
            int jiraInstallModifySDConfigCount = 0;
            int jiraUninstallSDConfigCount = 0;
            int jiraUninstallModifySDConfigCount = 0;
            int jiraShutdownOpCount = 0;
            int jiraRestartOpCount = 0;
            int jiraLockOpCount = 0;
            int jiraStandByOpCount = 0;
            int jiraHibernateOpCount = 0;
            int jiraRDSOpCount = 0;
            int jiraWakeOnLanOpCount = 0;
            Properties jiraInstallSDConfigProp = METrackerUtil.getMETrackParams("Jira_InstallNew_SWConfig_Count");
            if (!jiraInstallSDConfigProp.isEmpty()) {
                jiraInstallSDConfigCount = Integer.parseInt(jiraInstallSDConfigProp.getProperty("Jira_InstallNew_SWConfig_Count"));
            }
            jiraObject.put("JiraInstallSDConfigCount", jiraInstallSDConfigCount);
            Properties jiraInstallModifySDConfigProp = METrackerUtil.getMETrackParams("Jira_InstallModify_SWConfig_Count");
            if (!jiraInstallModifySDConfigProp.isEmpty()) {
                jiraInstallModifySDConfigCount = Integer.parseInt(jiraInstallModifySDConfigProp.getProperty("Jira_InstallModify_SWConfig_Count"));
            }
            jiraObject.put("JiraInstallModifySDConfigCount", jiraInstallModifySDConfigCount);
            Properties jiraUninstallSDConfigProp = METrackerUtil.getMETrackParams("Jira_UninstallNew_SWConfig_Count");
            if (!jiraUninstallSDConfigProp.isEmpty()) {
                jiraUninstallSDConfigCount = Integer.parseInt(jiraUninstallSDConfigProp.getProperty("Jira_UninstallNew_SWConfig_Count"));
            }
            jiraObject.put("JiraUninstallSDConfigCount", jiraUninstallSDConfigCount);
            Properties jiraUninstallModifySDConfigProp = METrackerUtil.getMETrackParams("Jira_UninstallModify_SWConfig_Count");
            if (!jiraUninstallModifySDConfigProp.isEmpty()) {
                jiraUninstallModifySDConfigCount = Integer.parseInt(jiraUninstallModifySDConfigProp.getProperty("Jira_UninstallModify_SWConfig_Count"));
            }
            jiraObject.put("JiraUninstallModifySDConfigCount", jiraUninstallModifySDConfigCount);
            Properties jiraShutdownOpProp = METrackerUtil.getMETrackParams("Jira_Shutdown_Count");
            if (!jiraShutdownOpProp.isEmpty()) {
                jiraShutdownOpCount = Integer.parseInt(jiraShutdownOpProp.getProperty("Jira_Shutdown_Count"));
            }
            jiraObject.put("JiraShutdownCount", jiraShutdownOpCount);
            Properties jiraRestartOpProp = METrackerUtil.getMETrackParams("Jira_Restart_Count");
            if (!jiraRestartOpProp.isEmpty()) {
                jiraRestartOpCount = Integer.parseInt(jiraRestartOpProp.getProperty("Jira_Restart_Count"));
            }
            jiraObject.put("JiraRestartCount", jiraRestartOpCount);
            Properties jiraLockOpProp = METrackerUtil.getMETrackParams("Jira_Lock_Count");
            if (!jiraLockOpProp.isEmpty()) {
                jiraLockOpCount = Integer.parseInt(jiraLockOpProp.getProperty("Jira_Lock_Count"));
            }
            jiraObject.put("JiraLockCount", jiraLockOpCount);
            Properties jiraStandByOpProp = METrackerUtil.getMETrackParams("Jira_StandBy_Count");
            if (!jiraStandByOpProp.isEmpty()) {
                jiraStandByOpCount = Integer.parseInt(jiraStandByOpProp.getProperty("Jira_StandBy_Count"));
            }
            jiraObject.put("JiraStandByCount", jiraStandByOpCount);
            Properties jiraHibernateOpProp = METrackerUtil.getMETrackParams("Jira_Hibernate_Count");
            if (!jiraHibernateOpProp.isEmpty()) {
                jiraHibernateOpCount = Integer.parseInt(jiraHibernateOpProp.getProperty("Jira_Hibernate_Count"));
            }
            jiraObject.put("JiraHibernateCount", jiraHibernateOpCount);
            Properties jiraRDSOpProp = METrackerUtil.getMETrackParams("Jira_RDS_Count");
            if (!jiraRDSOpProp.isEmpty()) {
                jiraRDSOpCount = Integer.parseInt(jiraRDSOpProp.getProperty("Jira_RDS_Count"));
            }
            jiraObject.put("JiraRDSCount", jiraRDSOpCount);
            Properties jiraWakeOnLanOpProp = METrackerUtil.getMETrackParams("Jira_WakeOnLAN_Count");
            if (!jiraWakeOnLanOpProp.isEmpty()) {
                jiraWakeOnLanOpCount = Integer.parseInt(jiraWakeOnLanOpProp.getProperty("Jira_WakeOnLAN_Count"));
            }
            jiraObject.put("JiraWakeOnLanCount", jiraWakeOnLanOpCount);

            //JIRA Iframe access, users and system manager counts
            int jiraIframeOpCount = 0;
            Properties jiraIframeOpProp = METrackerUtil.getMETrackParams("Jira_Iframe_Access_Count");
            if (!jiraIframeOpProp.isEmpty()) {
                jiraIframeOpCount = Integer.parseInt(jiraIframeOpProp.getProperty("Jira_Iframe_Access_Count"));
            }
            jiraObject.put("JiraIframeAccessCount", jiraIframeOpCount);
            // These three counters follow the same rule as above: 0 when absent, and a parse
            // failure ends the block.
            int jiraUsersCountVal = 0;
            Properties jiraUsersPropCount = METrackerUtil.getMETrackParams("Jira_Users_Count");
            if (!jiraUsersPropCount.isEmpty()) {
                jiraUsersCountVal = Integer.parseInt(jiraUsersPropCount.getProperty("Jira_Users_Count"));
            }
            jiraObject.put("JiraUsersCount", jiraUsersCountVal);
            int jiraSysManageCount = 0;
            Properties jiraSysManageOpProp = METrackerUtil.getMETrackParams("Jira_SystemManager_Count");
            if (!jiraSysManageOpProp.isEmpty()) {
                jiraSysManageCount = Integer.parseInt(jiraSysManageOpProp.getProperty("Jira_SystemManager_Count"));
            }
            jiraObject.put("JiraSystemManagerCount", jiraSysManageCount);

            //JIRA LAST ACCESS TIME
            String jiraLastAccessedTime = "";
            // A value that is not a number is kept as the raw string. If the Properties is
            // non-empty but lacks this key, getProperty returns null and put drops the key.
            Properties jiraLastAccessedTimeProp = METrackerUtil.getMETrackParams("Jira_LastAccess_Time");
            if (!jiraLastAccessedTimeProp.isEmpty()) {
                jiraLastAccessedTime = jiraLastAccessedTimeProp.getProperty("Jira_LastAccess_Time");
            }
            jiraObject.put("JiraLastAccessTime", jiraLastAccessedTime);

            //JIRA LAST INVOKED ACTION
            String jiraLastInvokedAction = "";
            Properties jiraLastInvokedActionProp = METrackerUtil.getMETrackParams("Jira_LastInvoked_Action");
            if (!jiraLastInvokedActionProp.isEmpty()) {
                jiraLastInvokedAction = jiraLastInvokedActionProp.getProperty("Jira_LastInvoked_Action");
            }
            jiraObject.put("JiraLastInvokedAction", jiraLastInvokedAction);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured Jira Integration METracking details :", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, "sourceMethod", "Exception when closing streams : ", ex);
            }
        }
        
        // By this point the first block's connection has been closed in its finally, and this
        // block opens none.
        logger.log(Level.INFO, "METracking for Jira Cloud Plugin Integration");
        // Runs whether or not the first block succeeded, adding to the same jiraObject.
        try {
            //JIRA Cloud Plugin
            String jiraCloudPluginEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("JiraCloud_Plugin_Enabled");
            if (jiraCloudPluginEnabled != null && !jiraCloudPluginEnabled.isEmpty()) {
                jiraObject.put("JiraCloud_Plugin_Enabled", jiraCloudPluginEnabled);
            } else {
                jiraObject.put("JiraCloud_Plugin_Enabled", "");
            }
            String jiraCloudPluginEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("JiraCloud_Plugin_Enabled_Time");
            if (jiraCloudPluginEnabledTime != null && !jiraCloudPluginEnabledTime.isEmpty()) {
                jiraObject.put("JiraCloud_Plugin_Enabled_Time", jiraCloudPluginEnabledTime);
            } else {
                jiraObject.put("JiraCloud_Plugin_Enabled_Time", "");
            }
        } catch (Exception e) {
            // Logged at SEVERE, unlike the INFO level used for the other failures in this class.
            logger.log(Level.SEVERE, "Exception occured Jira Cloud Integration METracking details :", e);
        }
        
        // Stored even if both blocks failed, in which case the object may be empty or partial.
        generalSettingsTrackerProperties.setProperty("JiraPluginDetails", jiraObject.toString());
    }

    /**
     * Throws JSONException to the caller instead of catching it, unlike the plugin methods.
     */
    private void addTemporaryUsageData() throws JSONException {
        JSONObject temporaryThreadandQDataDetails = new JSONObject();
        // Collects every tracking param whose name starts with THREADPOOL_.
        JSONObject threadPoolUsageData = METrackerUtil.getMETrackParamsStartsWith("THREADPOOL_");
        temporaryThreadandQDataDetails.put("Threadpool_Usage_Details", threadPoolUsageData);
        // The same name is used as both the property key and the inner JSON key. The stored value
        // therefore looks like {"Threadpool_Usage_Details":{...}}.
        generalSettingsTrackerProperties.setProperty("Threadpool_Usage_Details", temporaryThreadandQDataDetails.toString());
    }

    /**
     * Exceptions propagate to the caller. Nothing here catches them, so a failure stores nothing
     * under QueueDetails.
     */
    private void addQueueDetails() throws Exception {
        // parseBoolean returns false for null or any text other than "true" (case ignored). A
        // missing enableRedis param is therefore reported as Redis_Disabled true.
        boolean isRedisEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("enableRedis"));
        JSONObject queueDetailsJSON = new JSONObject();
        // Stores the negation, so true means Redis is off.
        queueDetailsJSON.put("Redis_Disabled", !isRedisEnabled);
        if (isRedisEnabled) {
            MeTrackQueueDetails.updateDataInDB();
            queueDetailsJSON.put("Redis_Error_Details", RedisErrorTracker.getRedisConnectionsErrors());
            queueDetailsJSON.put("RedisQ_Addition_count_Details", MeTrackQueueDetails.getRedisQueueDetailsJSON());
        } else {
            // Only reported when Redis is off. In that branch Redis error and queue-addition
            // details are never put.
            String installationStatus = SyMUtil.getServerParameter("redisInstallationStatus");
            queueDetailsJSON.put("Installation_Status", installationStatus);
        }
        // Added in both branches, after the branch-specific fields.
        queueDetailsJSON.put("Maximum_queue_size", MeTrackQueueDetails.fetchQueueSizeTracker());
        generalSettingsTrackerProperties.setProperty("QueueDetails", queueDetailsJSON.toString());
    }

}
