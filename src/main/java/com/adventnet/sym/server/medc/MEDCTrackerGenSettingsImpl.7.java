package com.adventnet.sym.server.medc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.DCCredentialManager;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers general-settings usage details into one Properties object, one key per add method, each
 * holding a JSON string; calling a method again replaces that key.
 */
public class MEDCTrackerGenSettingsImpl implements MEDCTracker {
    /**
     * Filled only by the add methods below; each writes its own fixed key, so their order does not
     * matter.
     */
    private Properties generalSettingsTrackerProperties = new Properties();
    private Logger logger = Logger.getLogger("METrackLog");
    private String sourceClass = "MEDCTrackerGenSettingsImpl";

    /**
     * Records whether SMTP is configured and, if so, its TLS, SMTPS and auth settings under
     * MailServer_Details.
     */
    private void addMailServerDetails() {
        JSONObject mailServerDetails = new JSONObject();
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SmtpConfiguration"));
        selectQuery.addSelectColumn(new Column("SmtpConfiguration", "IS_SMTPS_ENABLED"));
        selectQuery.addSelectColumn(new Column("SmtpConfiguration", "IS_TLS_ENABLED"));
        selectQuery.addSelectColumn(new Column("SmtpConfiguration", "PASSWORD"));
        selectQuery.addSelectColumn(new Column("SmtpConfiguration", "SERVERNAME"));
        selectQuery.addSelectColumn(new Column("SmtpConfiguration", "AUTH_TYPE"));

        try {
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // An empty result counts as not configured, giving {"isMailServerConfigured":false}.
            if (dataObject != null && !dataObject.isEmpty()) {
                mailServerDetails.put("isMailServerConfigured", true);
                // Only the first SmtpConfiguration row is read; any further rows are ignored.
                Row mailServerRow = dataObject.getRow("SmtpConfiguration");

                String password = (String) mailServerRow.get("PASSWORD");
                int authType = (int) mailServerRow.getInt("AUTH_TYPE");
                mailServerDetails.put("isTLSEnabled", mailServerRow.get("IS_TLS_ENABLED"));
                mailServerDetails.put("isSMTPSEnabled", mailServerRow.get("IS_SMTPS_ENABLED"));
                // Auth is reported as enabled whenever a password is stored, even an empty one,
                // independently of AUTH_TYPE.
                mailServerDetails.put("isAuthEnabled", password == null ? false : true);
                // An AUTH_TYPE other than 0 or 1 leaves the authType key out of the JSON.
                if (authType == 0) {
                    mailServerDetails.put("authType", "Basic");
                }
                if (authType == 1) {
                    mailServerDetails.put("authType", "OAuth");
                }
            } else {
                mailServerDetails.put("isMailServerConfigured", false);
            }
            // Reached only when the query and row reads succeed; any exception leaves
            // MailServer_Details unset rather than empty.
            generalSettingsTrackerProperties.setProperty("MailServer_Details", mailServerDetails.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Fetching Mail Server Setting Tracking Details", e);
        }
    }

    /**
     * Copies one METrack parameter into the given Properties and returns that same object; if the
     * parameter is absent, it comes back unchanged.
     */
    public Properties setMeTrackPropertyValues(Properties inputProperties, String metrackParamName) {
        String sourceMethod = "setMeTrackPropertyValues";
        try {
            Properties tempProp = new Properties();
            tempProp = METrackerUtil.getMETrackParams(metrackParamName);
            if (!tempProp.isEmpty()) {
                // If the lookup returns entries but not this key, getProperty yields null and
                // setProperty throws, which the catch below logs and swallows.
                inputProperties.setProperty(metrackParamName, (String) tempProp.getProperty(metrackParamName));
            }
        } catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, sourceMethod, "Error: ", e);
        }
        return inputProperties;
    }

    /**
     * Counts credentials visible to the first default administrator and stores them under
     * Credential_Details.
     */
    private void addCredentialManagerDetails() {
        JSONObject credentialJSON = new JSONObject();

        try {
            ArrayList adminIds = DCCoreUserHandler.getDefaultAdministratorRoleLoginID();

            // With no default administrator, an empty JSON object is still stored below.
            if (!adminIds.isEmpty()) {
                DataObject credentialDO = new DCCredentialManager()
                        .getCredentialDOForUser((Long) adminIds.get(0));

                credentialJSON.put("TotalCred", DBUtil
                        .getIteratorSize(credentialDO.getRows("Credential")));


                // ADCred and WGCred count only Credential rows whose CREDENTIAL_TYPE equals the
                // given value; TotalCred counts all of them.
                credentialJSON.put("ADCred",
                        DBUtil.getIteratorSize(credentialDO.getRows("Credential",
                                new Criteria(Column.getColumn("Credential",
                                        "CREDENTIAL_TYPE"),
                                        Integer.valueOf(301), 0))));

                credentialJSON.put("WGCred",
                        DBUtil.getIteratorSize(credentialDO.getRows("Credential",
                                new Criteria(Column.getColumn("Credential",
                                        "CREDENTIAL_TYPE"),
                                        Integer.valueOf(302), 0))));

                credentialJSON.put("RootCred",
                        DBUtil.getIteratorSize(credentialDO.getRows("ManagedDomainCredentialRel",
                                new Criteria(Column.getColumn("ManagedDomainCredentialRel",
                                        "IS_ROOT"),
                                        Integer.valueOf(1), 0))));

                // UserCred counts every mapping row, so a user mapped to three credentials adds
                // three.
                credentialJSON.put("UserCred", DBUtil
                        .getIteratorSize(credentialDO.getRows("UserCredentialMapping", (Criteria) null)));

                // CredCreatedUser counts distinct users: mappings with USER_IDs 5, 5 and 7 give 2.
                credentialJSON.put("CredCreatedUser",
                        new HashSet(DBUtil.getColumnValuesAsList(
                                credentialDO.getRows("UserCredentialMapping", (Criteria) null),
                                "USER_ID")).size());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addCredentialManagerDetails", ex);
        }

        // Runs even after an exception, so the stored JSON may hold only the counts added before
        // the failure.
        generalSettingsTrackerProperties.setProperty("Credential_Details", credentialJSON.toString());
    }

    /**
     * Stores the flash message failure counters as read, without parsing; the property is written
     * even if reading fails.
     */
    private void addFlashMessageDetails() {
        JSONObject flashMsgJSON = new JSONObject();

        try {
            // org.json drops a key when put is given null, so a missing update parameter leaves
            // its key absent.
            flashMsgJSON.put("FlashMsgFailed", UpdatesParamUtil.getUpdParameter("FLASH_MSG_FAILED_COUNT"));
            flashMsgJSON.put("FlashMsgImgFailed", UpdatesParamUtil.getUpdParameter("FLASH_MSG_IMG_FAILED_COUNT"));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addFlashMessageDetails", ex);
        }

        generalSettingsTrackerProperties.setProperty("FlashMsg_Details", flashMsgJSON.toString());
    }

    /**
     * Unlike the other add methods there is no catch here: a lookup failure or an unparsable count
     * propagates and SNOWPluginDetails is not written.
     */
    public void addServiceNowPluginDetails() throws JSONException {
        JSONObject servicenowProperties = new JSONObject();
        logger.log(Level.INFO, "METracking for Servicenow Plugin Integration");
        String servicenowEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SNOW_Plugin_Enabled");
        // Null or empty values are stored as an empty string, so the key is always present.
        if (servicenowEnabled != null && !servicenowEnabled.isEmpty()) {
            servicenowProperties.put("SNOWPluginEnabled", servicenowEnabled);
        } else {
            servicenowProperties.put("SNOWPluginEnabled", (Object) "");
        }
        String servicenowEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("SNOW_Plugin_Enabled_Time");
        if (servicenowEnabledTime != null && !servicenowEnabledTime.isEmpty()) {
            servicenowProperties.put("SNOWPluginEnabledTime", servicenowEnabledTime);
        } else {
            servicenowProperties.put("SNOWPluginEnabledTime", (Object) "");
        }

        // Each count defaults to 0 when the parameter is absent. If the returned Properties lack
        // this exact key, parseInt receives null and throws NumberFormatException.
        Properties usersCount = METrackerUtil.getMETrackParams("SNOW_Users_Count");
        int uCount = 0;
        if (!usersCount.isEmpty()) {
            uCount = Integer.parseInt((String) usersCount.getProperty("SNOW_Users_Count"));
        }
        servicenowProperties.put("SNOWUsersCount", uCount);
        Properties addSDConfigCount = METrackerUtil.getMETrackParams("SNOW_Add_SWConfig_Count");
        int addSDCount = 0;
        if (!addSDConfigCount.isEmpty()) {
            addSDCount = Integer.parseInt((String) addSDConfigCount.getProperty("SNOW_Add_SWConfig_Count"));
        }
        servicenowProperties.put("SNOWAddSoftwareConfigCount", addSDCount);
        Properties editSDConfigCount = METrackerUtil.getMETrackParams("SNOW_Edit_SWConfig_Count");
        int editSDCount = 0;
        if (!editSDConfigCount.isEmpty()) {
            editSDCount = Integer.parseInt((String) editSDConfigCount.getProperty("SNOW_Edit_SWConfig_Count"));
        }
        servicenowProperties.put("SNOWEditSoftwareConfigCount", editSDCount);
        Properties shutdownCount = METrackerUtil.getMETrackParams("SNOW_Shutdown_Count");
        int shutdownOpCount = 0;
        if (!shutdownCount.isEmpty()) {
            shutdownOpCount = Integer.parseInt((String) shutdownCount.getProperty("SNOW_Shutdown_Count"));
        }
        servicenowProperties.put("SNOWShutdownCount", shutdownOpCount);

        Properties restartCount = METrackerUtil.getMETrackParams("SNOW_Restart_Count");
        int restartOpCount = 0;
        if (!restartCount.isEmpty()) {
            restartOpCount = Integer.parseInt((String) restartCount.getProperty("SNOW_Restart_Count"));
        }
        servicenowProperties.put("SNOWRestartCount", restartOpCount);


        Properties lockCount = METrackerUtil.getMETrackParams("SNOW_Lock_Count");
        int lockOpCount = 0;
        if (!lockCount.isEmpty()) {
            lockOpCount = Integer.parseInt((String) lockCount.getProperty("SNOW_Lock_Count"));
        }
        servicenowProperties.put("SNOWLockCount", lockOpCount);

        Properties standbyCount = METrackerUtil.getMETrackParams("SNOW_StandBy_Count");
        int standbyOpCount = 0;
        if (!standbyCount.isEmpty()) {
            standbyOpCount = Integer.parseInt((String) standbyCount.getProperty("SNOW_StandBy_Count"));
        }
        servicenowProperties.put("SNOWStandByCount", standbyOpCount);

        Properties hibernateCount = METrackerUtil.getMETrackParams("SNOW_Hibernate_Count");
        int hibernateOpCount = 0;
        if (!hibernateCount.isEmpty()) {
            hibernateOpCount = Integer.parseInt((String) hibernateCount.getProperty("SNOW_Hibernate_Count"));
        }
        servicenowProperties.put("SNOWHibernateCount", hibernateOpCount);

        Properties rdsCount = METrackerUtil.getMETrackParams("SNOW_RDS_Count");
        int rdsOpCount = 0;
        if (!rdsCount.isEmpty()) {
            rdsOpCount = Integer.parseInt((String) rdsCount.getProperty("SNOW_RDS_Count"));
        }
        servicenowProperties.put("SNOWRDSCount", rdsOpCount);

        Properties wakeOnLanCount = METrackerUtil.getMETrackParams("SNOW_WakeOnLAN_Count");
        int wakeOnLanOpCount = 0;
        if (!wakeOnLanCount.isEmpty()) {
            wakeOnLanOpCount = Integer.parseInt((String) wakeOnLanCount.getProperty("SNOW_WakeOnLAN_Count"));
        }
        servicenowProperties.put("SNOWWakeOnLanCount", wakeOnLanOpCount);

        // Same empty-string default as the enabled flags above.
        String lastSWPackageSyncTime = SolutionUtil.getInstance().getIntegrationParamsValue("SNOW_SWPackage_Last_Sync_Time");
        if (lastSWPackageSyncTime != null && !lastSWPackageSyncTime.isEmpty()) {
            servicenowProperties.put("SNOWLastSWPackageSyncTime", lastSWPackageSyncTime);
        } else {
            servicenowProperties.put("SNOWLastSWPackageSyncTime", "");
        }

        generalSettingsTrackerProperties.setProperty("SNOWPluginDetails", servicenowProperties.toString());
    }

    /**
     * Reports the on-premise and cloud Analytics Plus plugin states; lookup failures propagate to
     * the caller.
     */
    public void addAnalyticsPlusPluginDetails() throws JSONException {
        JSONObject analyticsProps = new JSONObject();
        logger.log(Level.INFO, "METracking for Analytic Plus Plugin Integration");

        // Empty defaults are written first and overwritten only by non-empty values, so all four
        // keys are always present.
        analyticsProps.put("AnalyticsPlusPluginEnabled", "");
        analyticsProps.put("AnalyticsPlusPluginEnabledTime", "");
        String analyticsEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("AnalyticsPlus_Plugin_Enabled");
        if (analyticsEnabled != null && !analyticsEnabled.isEmpty()) {
            analyticsProps.put("AnalyticsPlusPluginEnabled", analyticsEnabled);
        }
        String analyticsEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("AnalyticsPlus_Plugin_Enabled_Time");
        if (analyticsEnabledTime != null && !analyticsEnabledTime.isEmpty()) {
            analyticsProps.put("AnalyticsPlusPluginEnabledTime", analyticsEnabledTime);
        }

        logger.log(Level.INFO, "METracking for Anlaytic Plus Cloud Plugin Integration");
        analyticsProps.put("AnalyticsPlusCloudPluginEnabled", "");
        analyticsProps.put("AnalyticsPlusCloudPluginEnabledTime", "");

        String analyticPlusODEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("AnalyticsPlusCloud_Plugin_Enabled");
        if (analyticPlusODEnabled != null && !analyticPlusODEnabled.isEmpty()) {
            analyticsProps.put("AnalyticsPlusCloudPluginEnabled", analyticPlusODEnabled);
        }
        String analyticPlusODEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("AnalyticsPlusCloud_Plugin_Enabled_Time");
        if (analyticPlusODEnabledTime != null && !analyticPlusODEnabledTime.isEmpty()) {
            analyticsProps.put("AnalyticsPlusCloudPluginEnabledTime", analyticPlusODEnabledTime);
        }

        generalSettingsTrackerProperties.setProperty("AnalyticsPlusPluginDetails", analyticsProps.toString());
    }

    public void addFreshservicePluginDetails() throws JSONException {
        JSONObject freshserviceProperties = new JSONObject();
        logger.log(Level.INFO, "METracking for Freshservice Plugin Integration");
        String freshserviceEnabled = null;
        // A failure after the first lookup leaves FS_Plugin_Enabled_Time out, but FSPluginDetails
        // is still written below with whatever was gathered.
        try{
        	freshserviceEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("Freshservice_Plugin_Enabled");
	        if (freshserviceEnabled != null && !freshserviceEnabled.isEmpty()) {
	            freshserviceProperties.put("FS_Plugin_Enabled", freshserviceEnabled);
	        } else {
	            freshserviceProperties.put("FS_Plugin_Enabled", (Object)"");
	        }
	        String freshserviceEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("Freshservice_Plugin_Enabled_Time");
	        if (freshserviceEnabledTime != null && !freshserviceEnabledTime.isEmpty()) {
	        	freshserviceProperties.put("FS_Plugin_Enabled_Time", freshserviceEnabledTime);
	        } else {
	        	freshserviceProperties.put("FS_Plugin_Enabled_Time", (Object)"");
	        }
        } catch(Exception e) {
        	logger.log(Level.INFO, "Exception occured Freshservice Integration METracking details :",e);
        }
        generalSettingsTrackerProperties.setProperty("FSPluginDetails", freshserviceProperties.toString());
    }
}
