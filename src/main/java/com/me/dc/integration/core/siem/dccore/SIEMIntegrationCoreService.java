/*
 * Manages the SIEM integration with EventLog Analyzer through static operations: read the
 * settings, integrate or update them, replace the auth key, disable the integration and probe its
 * status. Each public operation first calls isMSP, which throws a FORBIDDEN DCAPIException on MSP
 * setups, so their bodies run only on other setups. Shared state is held in the stored server
 * settings for the app name, the ELA_* integration parameters, and the SIEM email addresses and
 * push-notification users. Lists are written as comma-joined strings that the read path splits
 * again. Remote calls go through SIEMIntegrationFWUtil.callEventLogAnalyzer with the operations
 * integrate, disIntegrate and process, and each reply carries its body as a responseData string.
 */
package com.me.dc.integration.core.siem.dccore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtilAPI;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.siem.fw.SIEMIntegrationFWUtil;
import com.me.dc.pushnotification.core.PushNotificationUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.integration.common.logger.UEMSIntegLoggerConstants;
import com.me.integration.common.logger.UEMSIntegrationLoggerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state apart from the logger, so each static method reads and writes the persisted
 * settings and parameters directly.
 */
public class SIEMIntegrationCoreService {
    private static final UEMSIntegrationLoggerUtil SIEM_LOGGER = UEMSIntegrationLoggerUtil.getLogger(SIEMIntegrationCoreService.class.getName(), UEMSIntegLoggerConstants.SIEM_INTEGRATION);

    /**
     * Returns a table built from the enabled "ELA" settings, extended with enableAlert, emailID
     * and appNotification. When no settings exist or they are not enabled, it returns a table that
     * holds only isEnabled=false.
     */
    public static Hashtable getSIEMServerConfigurationSettings() throws Exception {
        SIEM_LOGGER.log(Level.INFO, "Getting SIEM conf settings");
        Hashtable applicationSettings = null;
        PushNotificationUtil pushNotificationUtil = new PushNotificationUtil();
        // isMSP either returns false or throws, so this guard only decides whether the method gets
        // past this line.
        if (!isMSP()) {
            Properties serverProps = SolutionUtil.getInstance().getServerSettings("ELA");
            // equals(true) compares against Boolean.TRUE, so a setting stored as anything other
            // than a Boolean true, such as the string "true", falls into the else branch.
            if (serverProps != null && serverProps.get("IS_ENABLED") != null && serverProps.get("IS_ENABLED").equals(true)) {
                applicationSettings = SIEMIntegrationCoreUtil.getSIEMApplicationSettings(serverProps);
                String emailAddStr = SyMUtil.getEMailAddress("SIEM");
                if (emailAddStr != null) {
                    SIEM_LOGGER.log(Level.INFO, "SIEM emailId found");
                    applicationSettings.put("enableAlert", true);
                    String[] emailAddArray = Arrays.stream(emailAddStr.split(",")).map(String::trim).toArray(String[]::new);
                    applicationSettings.put("emailID", emailAddArray);
                } else {
                    applicationSettings.put("enableAlert", false);
                }
                String userIDStr = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("SIEM");
                // The SIEM module keeps only a comma-joined string of user ids, so full user
                // records are taken from this candidate list and filtered against those ids.
                List<Hashtable> users = pushNotificationUtil.getPushNotifyUsersList(15, null);
                List<Hashtable> enabledUsers = new ArrayList();
                String[] userIDArray = null;
                // An empty id string leaves userIDArray null, so no user matches and
                // appNotification is stored as an empty list.
                if (!userIDStr.equalsIgnoreCase("")) {
                    userIDArray = Arrays.stream(userIDStr.split(",")).map(String::trim).toArray(String[]::new);
                }

                // Ids are compared as strings. With stored ids "3, 7" and candidates 3, 5 and 7,
                // users 3 and 7 are kept, in the candidate list's order.
                for (Hashtable user : users) {
                    String userId = user.get("userID").toString();
                    if (userIDArray != null && Arrays.asList(userIDArray).contains(userId)) {
                        enabledUsers.add(user);
                    }
                }

                applicationSettings.put("appNotification", enabledUsers);
            } else {
                applicationSettings = new Hashtable();
                applicationSettings.put("isEnabled", false);
            }
        }
        return applicationSettings;
    }

    /**
     * Saves new ELA settings. If the integration is not currently enabled, it first registers this
     * server with ELA and stores the application key that ELA returns. It then sets up the
     * scheduler, parameters, alert email and push users, and returns the ELA reply fields plus
     * status 200.
     */
    public static Hashtable updateSIEMApplicationSettings(DCUser dcUser, Map appServerDetails, Long customerID, String appName, HttpServletRequest request) throws Exception {
        SIEM_LOGGER.log(Level.INFO, "ELA server settings updating");
        Hashtable serverResponse = new Hashtable<>();
        if (!isMSP()) {
            JSONObject outputJson = new JSONObject();
            SolutionUtilAPI solutionUtil = SolutionUtil.getInstance();
            // adding the details to the properties
            Properties serverProps = SIEMIntegrationFWUtil.constructServerProps(appServerDetails);
            // The old settings decide whether the remote integrate handshake runs and whether a
            // failed reply is raised as an error.
            Properties serverOldProps = solutionUtil.getServerSettings(appName);
            // The handshake runs when there are no settings yet, or when they are stored as
            // disabled, which is how disableServerSettings leaves them. When the integration is
            // already enabled, only local settings change and outputJson stays an empty object.
            if (serverOldProps == null || (serverOldProps != null && serverOldProps.get("IS_ENABLED") != null && serverOldProps.get("IS_ENABLED").equals(false))) {
                Long userID = dcUser.getUserID();
                String loginUserName = SYMClientUtil.getUserNameforUserID(userID);
                String consentDetails = SIEMIntegrationFWUtil.getELAProperty("addConsentDetails");
                // Consent is saved before the remote call, so it stays recorded even when the call
                // fails and the method throws.
                SIEMIntegrationCoreUtil.saveSIEMConsent(consentDetails, loginUserName, userID, customerID);
                String deviceName = SIEMIntegrationFWUtil.getELAProperty("deviceName");
                // The configured deviceName property wins, and the request's server name is used
                // only when the property is null or empty.
                deviceName = (deviceName == null || deviceName.isEmpty()) ? request.getServerName() : deviceName;
                String productName = SIEMIntegrationFWUtil.getELAProperty("productName");
                JSONObject inputJson = new JSONObject();
                inputJson.put("deviceName", deviceName);
                inputJson.put("productName", productName);
                outputJson = SIEMIntegrationFWUtil.callEventLogAnalyzer(inputJson, "POST", serverProps, "integrate");
                // The wrapper's responseData string is parsed into the ELA reply body, and the
                // checks below read ERROR, ERROR_CODE and status from that body.
                outputJson = (outputJson.optString("responseData") != null) ? new JSONObject(outputJson.optString("responseData")) : null;
                if (!outputJson.has("ERROR") && !outputJson.has("ERROR_CODE") && (outputJson.optInt("status")) == 200) {
                    if (outputJson != null) {
                        for (String key : outputJson.keySet()) {
                            Object value = outputJson.get(key);
                            serverResponse.put(key, value);
                        }
                    }
                    // This key is read back by checkSIEMServerStatus and disableSIEMSettings. If
                    // the reply holds no applicationKey, String.valueOf stores the text "null".
                    solutionUtil.updateIntegrationParameter("ELA_appKey", String.valueOf(serverResponse.get("applicationKey")));
                }
            }
            // Errors are raised only when the old settings were not enabled, because on the
            // already-enabled path outputJson is empty and its status of 0 would otherwise count
            // as a failure. The cases are tested in a fixed order: ERROR first, then ERROR_CODE,
            // then the numeric status.
            if ((outputJson.has("ERROR") || (outputJson.optInt("status")) != 200) && (serverOldProps == null || (serverOldProps.get("IS_ENABLED") == null || !(serverOldProps.get("IS_ENABLED")).equals(true)))) {
                if (outputJson.has("ERROR")) {
                    String errorDescription = outputJson.has("ERROR_DESCRIPTION") ? outputJson.getString("ERROR_DESCRIPTION") : "Unknown Error";
                    SIEM_LOGGER.log(Level.SEVERE, errorDescription);
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PARAMS, errorDescription);
                } else if (outputJson.has("ERROR_CODE")) {
                    String errorDescription = "Could not establish connection with EventLog Analyzer. Either the name or the port number is incorrect or the EventLog Analyzer is shutdown. ";
                    SIEM_LOGGER.log(Level.SEVERE, "Could not establish connection with EventLog Analyzer. Either the name or the port number is incorrect or the EventLog Analyzer is shutdown. ");
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PARAMS, errorDescription);
                } else if((outputJson.optInt("status")) == 400){
                    SIEM_LOGGER.log(Level.SEVERE, "Disintegration failed, can't integrate with same device name");
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PARAMS, "Disintegration failed, can't integrate with same device name");
                } else if((outputJson.optInt("status")) == 404){
                    SIEM_LOGGER.log(Level.SEVERE, "ELA version unsupported");
                    throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.NOT_FOUND, "ELA version unsupported");
                } else if((outputJson.optInt("status")) == 500){
                    SIEM_LOGGER.log(Level.SEVERE, "ELA internal server error");
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ELA internal server error");
                }
                else {
                    SIEM_LOGGER.log(Level.SEVERE, "ELA server settings updating");
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred");
                }
            }
            // The cast needs constructServerProps to have stored dataTransferInterval as an
            // Integer, and the same value is also recorded as a parameter below.
            SIEMIntegrationFWUtil.createOrModifyELAScheduler((Integer) serverProps.get("dataTransferInterval"));
            SIEMIntegrationCoreUtil.addOrUpdateSIEMServerSettings(dcUser, serverProps);
            solutionUtil.updateIntegrationParameter("ELA_dataTransferInterval", String.valueOf(serverProps.get("dataTransferInterval")));
            solutionUtil.updateIntegrationParameter("ELA_updatedUser", dcUser.getName());
            solutionUtil.updateIntegrationParameter("ELA_lastModifiedTime", String.valueOf(SyMUtil.getCurrentTimeInMillis()));
            // Unboxing requires enableAlert to be present in the new settings.
            boolean notifyStatus = (Boolean) serverProps.get("enableAlert");
            if (notifyStatus) {
                // By this point the scheduler, settings and parameters are already written, so
                // this exception leaves them stored with alerts still unconfigured.
                if (!ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
                    SIEM_LOGGER.log(Level.SEVERE, "Mail Server not configured");
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.MAIL_SERVER_NOT_CONFIGURED, "Mail Server not configured");
                }
                if (serverProps.containsKey("emailAddress") && !serverProps.get("emailAddress").equals("null")) {
                    SyMUtil.addOrUpdateEmailAddr("SIEM", notifyStatus, serverProps.get("emailAddress").toString().trim().replaceAll("\\[|\\]", ""));
                } else if (serverProps.containsKey("emailAddress") && ((List) serverProps.get("emailAddress")).isEmpty()) {
                    String emailAdd = SyMUtil.getEMailAddress("SIEM");
                    if (emailAdd != null) {
                        SyMUtil.addOrUpdateEmailAddr("SIEM", false, emailAdd);
                    }
                }
                if (serverProps.containsKey("appNotification") && !((List) serverProps.get("appNotification")).isEmpty()) {
                    // User ids are stored the same way, so a list [3, 7] becomes "3, 7", which
                    // getSIEMServerConfigurationSettings splits back into ids.
                    DCPushNotificationUtil.getInstance().updatePushNotifyUsersByModuleName(serverProps.get("appNotification").toString().trim().replaceAll("\\[|\\]", ""), "SIEM");
                } else if (serverProps.containsKey("appNotification") && ((List) serverProps.get("appNotification")).isEmpty() && !DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("SIEM").equalsIgnoreCase("")) {
                    DCPushNotificationUtil.getInstance().deletePushNotifyUsersByModuleName("SIEM");
                }
            } else {
                // With alerts off, the existing address is kept but saved with its flag set to
                // false, so it is still there when alerts are turned on again.
                String emailAdd = SyMUtil.getEMailAddress("SIEM");
                if (emailAdd != null) {
                    SyMUtil.addOrUpdateEmailAddr("SIEM", false, emailAdd);
                }
                if (!DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("SIEM").equalsIgnoreCase("")) {
                    DCPushNotificationUtil.getInstance().deletePushNotifyUsersByModuleName("SIEM");
                }
            }
            // Status 200 is added only after every write has succeeded. On the integrate path the
            // table also still carries the fields copied from ELA's reply.
            serverResponse.put("status", 200);
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
            jsonObject.put("REMARK", "ELA enabled or updated by ".concat(loginName));
            SecurityOneLineLogger.log("DC_Integration", "DC_Integration_Products", jsonObject, Level.INFO);
        }
        return serverResponse;
    }

    /**
     * Stores a new auth key and returns the result of a fresh status probe. Every exception raised
     * inside the try, including the null-map DCAPIException and isMSP's FORBIDDEN, is caught, so
     * on failure the caller receives an empty table and the audit remark is "FAILURE".
     */
    public static Hashtable updateApplicationAuthKeySettings(DCUser dcUser, Map authKeyDetails, String appName) throws DCAPIException {
        SIEM_LOGGER.log(Level.INFO, "updating the auth key settings of ELA");
        Hashtable response = new Hashtable();
        org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
        try {
            if (!isMSP()) {
                if (authKeyDetails == null) {
                    throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Authorization Key can't be empty or null.Please provide correct values");
                }
                Properties serverProps = new Properties();
                // Without an authKey entry, an empty Properties object is passed to the settings
                // update.
                if (authKeyDetails.containsKey("authKey")) {
                    serverProps.put("AUTHENDICATION_KEY", authKeyDetails.get("authKey"));
                }
                SIEMIntegrationCoreUtil.addOrUpdateSIEMServerSettings(dcUser, serverProps);
                SIEM_LOGGER.log(Level.INFO, "Auth key updated successfully");
                String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                jsonObject.put("REMARK", "ELA Auth Key updated by ".concat(loginName));
                // The probe runs after the save, so it checks the newly stored key against ELA.
                response = checkSIEMServerStatus();
            }
        } catch (SyMException e) {
            SIEM_LOGGER.log(Level.WARNING, "Exception in updateApplicationAuthKeySettings", e);
            jsonObject.put("REMARK", "FAILURE");
        } catch (Exception e) {
            SIEM_LOGGER.log(Level.WARNING, "Exception in onelineloggerupdate", e);
            jsonObject.put("REMARK", "FAILURE");
        } finally {
            // The audit line is written in every outcome. Its REMARK names the login user on
            // success and reads "FAILURE" otherwise.
            SecurityOneLineLogger.log("Server", "Modify_auth_update", jsonObject, Level.INFO);
        }
        return response;
    }

    /**
     * Disables the ELA integration and returns the string "SUCCESS" or "FAILURE". ELA-side errors
     * are reported through the return value instead of being thrown.
     */
    public static String disableSIEMSettings(DCUser dcUser, Long customerID, Map appServerdetails, String appName) throws Exception {
        SIEM_LOGGER.log(Level.INFO, "Disabling ELA server");
        String status = "FAILURE";
        if (!isMSP()) {
            String appKey = SolutionUtil.getInstance().getIntegrationParamsValue("ELA_appKey");
            Properties serverProps = SolutionUtil.getInstance().getServerSettings(appName);
            JSONObject responseJson = new JSONObject();
            JSONObject resp = new JSONObject();
            // The remote disIntegrate call runs only for an empty caller map with stored settings
            // present. A non-empty map skips the call and leaves responseJson empty, so the check
            // below returns FAILURE unless that map holds forceDelete=true.
            if (appServerdetails.isEmpty() && serverProps != null) {
                appServerdetails = new HashMap<>();
                appServerdetails.put("applicationKey", appKey);
                responseJson = SIEMIntegrationFWUtil.callEventLogAnalyzer(new JSONObject(appServerdetails), "POST", serverProps, "disIntegrate");
                resp = new JSONObject(responseJson.get("responseData").toString());
                // An invalid-key reply is taken to mean the integration no longer exists on the
                // ELA side, so forceDelete lets the local teardown go ahead anyway.
                if (resp.get("message").toString().contains("Invalid Application Key")) {
                    SIEM_LOGGER.log(Level.INFO, "Going to Force Delete integration due to Invalid application key response");
                    appServerdetails.put("forceDelete", Boolean.TRUE);
                }
            }
            // The responseCode comes from the call wrapper, while ERROR and ERROR_CODE come from
            // the parsed body. Any of them causes failure unless forceDelete is exactly Boolean
            // true.
            if ((responseJson.optInt("responseCode") != 200 || resp.has("ERROR") || resp.has("ERROR_CODE")) && (appServerdetails == null || !appServerdetails.containsKey("forceDelete") || !appServerdetails.getOrDefault("forceDelete", false).equals(true))) {
                String errorDescription;
                if (resp.has("ERROR")) {
                    status = "FAILURE";
                    errorDescription = resp.has("ERROR_DESCRIPTION") ? resp.getString("ERROR_DESCRIPTION") : "Unknown Error";
                    SIEM_LOGGER.log(Level.SEVERE, errorDescription);
                    return status;
                } else if (resp.has("ERROR_CODE")) {
                    status = "FAILURE";
                    errorDescription = "Could not establish connection with EventLog Analyzer. Either the name or the port number is incorrect or the EventLog Analyzer is shutdown. ";
                    SIEM_LOGGER.log(Level.SEVERE, errorDescription);
                    return status;
                } else {
                    status = "FAILURE";
                    errorDescription = ("Internal server error");
                    SIEM_LOGGER.log(Level.SEVERE, errorDescription);
                    return status;
                }
            }
            status = "SUCCESS";
            SIEM_LOGGER.log(Level.INFO, "successfully ELA server disabled");
            // The teardown order is: stop the data-transfer scheduler, mark the settings disabled,
            // record the removal consent, then write the audit and event logs.
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "ActionLogSender");
            disableServerSettings(appName, dcUser);
            Long userID = dcUser.getUserID();
            String loginUserName = SYMClientUtil.getUserNameforUserID(userID);
            String consentDetails = SIEMIntegrationFWUtil.getELAProperty("removeConsentDetails");
            SIEMIntegrationCoreUtil.saveSIEMConsent(consentDetails, loginUserName, userID, customerID);
            SIEM_LOGGER.log(Level.INFO, "{0} disabled successfully", new Object[]{appName});
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
            jsonObject.put("REMARK", "ELA disabled by ".concat(loginName));
            SecurityOneLineLogger.log("DC_Integration", "DC_Integration_Products", jsonObject, Level.INFO);
            DCEventLogUtil.getInstance().addEvent(121, dcUser.getName(), null, "desktopcentral.webclient.admin.Log360.deleted_Successfully", null, true);
        }
        return status;
    }

    /**
     * Sets IS_ENABLED to false instead of deleting the settings row. The stored settings therefore
     * survive, and a later updateSIEMApplicationSettings runs the integrate handshake again. Any
     * failure is logged and rethrown as a RuntimeException.
     */
    public static void disableServerSettings(String appName, DCUser dcUser) {
        try {
            SIEM_LOGGER.log(Level.INFO, "disableServerSettings called");
            UpdateQuery updateQuery = new UpdateQueryImpl("ApplnServerSettings");
            Criteria criteria = new Criteria(new Column("ApplnServerSettings", "APPNAME"), appName, QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("IS_ENABLED", false);
            SyMUtil.getPersistence().update(updateQuery);
            SolutionUtil.getInstance().updateIntegrationParameter("ELA_lastModifiedTime", String.valueOf(SyMUtil.getCurrentTimeInMillis()));
            SolutionUtil.getInstance().updateIntegrationParameter("ELA_updatedUser", dcUser.getName());
            // Resetting the sync time and last event id to "0" means data transfer restarts from
            // the beginning after re-integration.
            SolutionUtil.getInstance().updateIntegrationParameter("ELA_lastSyncTime", "0");
            SolutionUtil.getInstance().updateIntegrationParameter("ELA_lastEventId", "0");
            SolutionUtil.getInstance().updateIntegrationParameter("ELA_mailRetry", "false");
        } catch (Exception e) {
            SIEM_LOGGER.log(Level.WARNING, "Exception while removing ServerSettings for {0}", new Object[]{appName});
            throw new RuntimeException(e);
        }
    }

    /**
     * Probes ELA and returns serverStatus, keyStatus and the masked authKey. The codes are: 0/0
     * reachable, 2/0 application removed, 3/0 device configuration removed, 0/1 key rejected, and
     * 1/1 network or other error.
     */
    public static Hashtable checkSIEMServerStatus() throws SyMException, DCAPIException {
        SIEM_LOGGER.log(Level.INFO, "checking SIEM server status");
        Hashtable serverStatus = new Hashtable();
        if (!isMSP()) {
            Properties serverProps = SolutionUtil.getInstance().getServerSettings("ELA");
            JSONObject inputJson = new JSONObject();
            // The probe sends the stored application key with an empty data array through the
            // process operation, and a healthy server answers with responseCode 202.
            inputJson.put("applicationKey", SolutionUtil.getInstance().getIntegrationParamsValue("ELA_appKey"));
            inputJson.put("data", new JSONArray());
            JSONObject response = SIEMIntegrationFWUtil.callEventLogAnalyzer(inputJson, "POST", serverProps, "process");
            JSONObject responseData = new JSONObject(response.get("responseData").toString());
            if (responseData != null && !responseData.has("ERROR_CODE") && !responseData.has("ERROR") && (response.optInt("responseCode")) == 202) { //For Server Reachable
                SIEM_LOGGER.log(Level.INFO, "ELA server reachable");
                serverStatus.put("serverStatus", 0);
                serverStatus.put("keyStatus", 0);
                serverStatus.put("authKey", SIEMIntegrationCoreUtil.getMaskedAPIKey(serverProps.getProperty("AUTHENDICATION_KEY")));
                // A successful probe clears the ELA_mailRetry flag.
                SolutionUtil.getInstance().updateIntegrationParameter("ELA_mailRetry", "false");
                response.put("status", 200);
            } else {
                serverStatus.put("authKey", SIEMIntegrationCoreUtil.getMaskedAPIKey(serverProps.getProperty("AUTHENDICATION_KEY")));
                SIEM_LOGGER.log(Level.SEVERE, "Status call response : {0}", new Object[]{response});
                // The "Application" message is tested before "Device", so a 1003002 message
                // containing both words yields serverStatus 2.
                if (responseData.has("status") && responseData.get("status").equals(1003002) && responseData.has("message") && responseData.getString("message").contains("Application")) { // For ELA server application removed
                    serverStatus.put("serverStatus", 2);
                    serverStatus.put("keyStatus", 0);
                    SIEM_LOGGER.log(Level.INFO, "ELA server with serverstatus  as {0} and keystatus as {1}", new Object[]{2, 0});
                } else if (responseData.has("status") && responseData.get("status").equals(1003002) && responseData.has("message") && responseData.getString("message").contains("Device")) {//for  ELA device Config Removed
                    serverStatus.put("serverStatus", 3);
                    serverStatus.put("keyStatus", 0);
                    SIEM_LOGGER.log(Level.INFO, "ELA server with serverstatus  as {0} and keystatus as {1}", new Object[]{3, 0});
                } else if (responseData.has("ERROR") && responseData.get("ERROR").equals("AT001")) {    //for Key updated for ELA
                    serverStatus.put("serverStatus", 0);
                    serverStatus.put("keyStatus", 1);
                    SIEM_LOGGER.log(Level.INFO, "ELA server unreachable with serverstatus  as {0} and keystatus as {1}", new Object[]{0, 1});
                } else if (responseData != null && (responseData.has("ERROR_CODE") || responseData.has("ERROR"))) { //for  network issue
                    serverStatus.put("serverStatus", 1);
                    serverStatus.put("keyStatus", 1);
                    SIEM_LOGGER.log(Level.INFO, "ELA server unreachable with serverstatus  as {0} and keystatus as {1}", new Object[]{1, 1});
                } else if (response.optInt("status") == 404) {
                    throw new DCAPIException(Response.Status.BAD_REQUEST,  DCAPIErrorCodes.NOT_FOUND, "ELA version unsupported");
                } else if (response.optInt("status") == 500) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ELA Internal server error");
                }


            }
        }
        return serverStatus;
    }

    /**
     * Never returns true: an MSP setup throws FORBIDDEN instead, and every other setup returns
     * false.
     */
    public static boolean isMSP() throws DCAPIException {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        if (isMSP) {
            throw new DCAPIException(Response.Status.FORBIDDEN, DCAPIErrorCodes.ACCESS_DENIED, "Forbidden");
        }
        return isMSP;
    }
}
