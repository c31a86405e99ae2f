/*
 * Prepares the macOS UEM agent package for deployment through the MDM app repository.
 * getMacAgentAppData drives the flow. It resolves the admin user and asks getAgentFileID to upload
 * the agent package, which first calls getAgentFilePath to get the package location from the
 * modern-management device listener. It then builds an app message with a body of fixed app
 * attributes and a header of user and app filters. addPackageInRepository takes such a JSON and
 * either adds or updates the app. Failures are logged and show up as null or partly filled results
 * rather than as thrown exceptions.
 */
package com.me.mdm.plugin.uem;

import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.files.FileFacade;
import com.me.mdm.files.MDMFileUtil;
import com.me.mdm.server.apps.AppFacade;
import com.me.mdm.server.factory.LegacyAgentMDMDetailsAPI;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.uem.UEMConstants;
import com.me.mdm.uem.actionconstants.DeviceAction;
import com.me.mdm.uem.mac.MacDCAgentHandler;

import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LegacyAgentMDMPDetailsAPIImpl  implements LegacyAgentMDMDetailsAPI {
    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /**
     * Returns the listener reply only when its isSuccessfull flag is true, and null for an
     * unsuccessful reply. If an exception is thrown, it is logged and whatever reply was stored is
     * returned, which is null if the listener call itself threw.
     */
    private JSONObject getAgentFilePath(Long customerID) {
        JSONObject agentPathDetails; agentPathDetails = null;
        try {
            JSONObject inputJSON = new JSONObject();
            inputJSON.put("CUSTOMER_ID", customerID);
            // Tags the request with the macOS modern-management platform type.
            inputJSON.put("uemPlatformType", UEMConstants.MODERN_MGMT_MAC_PLATFORM_TYPE);
            agentPathDetails = MDMApiFactoryProvider.getMDMModernMgmtAPI().deviceListener(DeviceAction.GET_LEGACY_AGENT_PATH, inputJSON);
            Boolean isSuccess = agentPathDetails.getBoolean("isSuccessfull");
            LOGGER.log(Level.INFO, "Legacy agent file path details received from DC IPC: {0}", agentPathDetails);
            if(isSuccess) {
                return agentPathDetails;
            }
            LOGGER.log(Level.SEVERE, "macOS UEM agent file path fetch IPC failed");
            return null;
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to fetch UEM agent file path using DC IPC", e);
        }
        return agentPathDetails;
    }

    /**
     * Uploads the package found at the path from getAgentFilePath and stores the new id under
     * file_id in that same reply object, which is returned. A null path reply makes getString
     * throw, so null is returned. A failed path check returns the reply without file_id.
     */
    private JSONObject getAgentFileID(Long customerID, Long userID) {
        Long fileID = null;
        JSONObject agentDetails = null;
        try
        {
            JSONObject request = new JSONObject();
            request.put("content_type", "application/octet-stream");
            request.put("file_name", "UEMS Agent.pkg");
            agentDetails = getAgentFilePath(customerID);
            String filePath = agentDetails.getString("FILE_PATH");
            String userName = (String) MDMDBUtil.getValueFromDB("AaaUser", "USER_ID", userID, "FIRST_NAME");
            if (MDMFileUtil.testForPathTraversal(filePath)) {
                // content_length is the size reported by the file access API, taken before the
                // stream is opened.
                request.put("content_length", ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath));
                JSONObject header = new JSONObject();
                JSONObject filter = new JSONObject();
                filter.put("user_id", userID);
                // user_id and login_id both carry the admin user id, matching the filters built in
                // getMacAgentAppData.
                filter.put("login_id", userID);
                filter.put("customer_id", customerID);
                filter.put("user_name", userName);
                header.put("filters", filter);
                request.put("msg_header", header);
                JSONObject response = new FileFacade().addFile(request, new FileInputStream(filePath));
                // optLong gives 0 when the response has no file_id, so 0 can be stored here.
                fileID = response.optLong("file_id");
                agentDetails.put("file_id", fileID);
            }
            else {
                LOGGER.log(Level.SEVERE, "Failed to add because of Path traversal check failure");
            }
        }
        catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Failed to add DC agent to MDM File repository", ex);
        }
        return agentDetails;
    }

    @Override
    public JSONObject getMacAgentAppData(Long customerID){
        JSONObject message = new JSONObject();
        try {
            // A customer id of -1 returns only the %agentconfiguration% placeholder and skips the
            // user lookup and the upload.
            if (customerID == -1){
                message.put("AGENT_CONFIGURATION", "%agentconfiguration%");
                return message;
            }
            JSONObject msgBody = new JSONObject();
            Long userID = MDMUtil.getAdminUserId();
            String userName = (String) MDMDBUtil.getValueFromDB("AaaUser", "USER_ID", userID, "FIRST_NAME");
            message.put("userName", userName);
            JSONObject agentDetails = getAgentFileID(customerID,userID);
            // Keys passed through toLowerCase end up lower-case, so this stores supported_devices
            // with the fixed value 16.
            msgBody.put("SUPPORTED_DEVICES".toLowerCase(), 16);
            msgBody.put("PLATFORM_TYPE".toLowerCase(), 6);
            msgBody.put("APP_NAME".toLowerCase(), "UEM AGENT");
            msgBody.put("APP_VERSION".toLowerCase(), new MacDCAgentHandler().getDCAgentVersionFromProductConf(customerID));
            msgBody.put("IDENTIFIER", "com.manageengine.ems");
            msgBody.put("bundle_identifier", "com.manageengine.ems");
            msgBody.put("app_type", 2);
            // Throws when file_id is absent, as after a failed path check, which sends control to
            // the catch before the header is built.
            msgBody.put("app_file", agentDetails.getLong("file_id"));
            msgBody.put("IS_HIDDEN_APP", true);
            msgBody.put("AGENT_CONFIGURATION", "%agentconfiguration%");
            msgBody.put("HAS_APP_CONFIGURATION", true);
            msgBody.put("IS_PACKAGE_DEPLOY", true);
            msgBody.put("APP_NAME".toLowerCase(), "UEM AGENT");
            JSONObject header = new JSONObject();
            JSONObject filter = new JSONObject();
            JSONObject resources = new JSONObject();
            filter.put("user_id", userID);
            filter.put("customer_id", customerID);
            filter.put("login_id", userID);
            filter.put("user_name", userName);
            // The package id looked up by bundle identifier goes into both the filters and
            // resource_identifier.
            Long appID = AppsUtil.getInstance().getPackageId("com.manageengine.ems", 1, customerID);
            filter.put("app_id",appID);
            resources.put("app_id",appID);
            header.put("resource_identifier",resources);
            header.put("filters", filter);
            message.put("msg_body", msgBody);
            message.put("msg_header", header);
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting macOS UEM agent details",e);
        }
        return message;
    }

    @Override
    public void addPackageInRepository(JSONObject jsonObject) {
        // IS_UPDATE defaults to false, so a JSON without it is added as a new app, and only true
        // routes it to updateApp.
        Boolean isUpdate = jsonObject.optBoolean("IS_UPDATE", Boolean.FALSE);
        JSONObject response = isUpdate? new AppFacade().updateApp(jsonObject) :  new AppFacade().addApp(jsonObject);
    }

}
