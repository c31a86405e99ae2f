/*
 * Builds DeviceRequest objects that report the outcome of a command on a Google-managed device,
 * using agent-style JSON. The base JSON holds the device's resource ID, agent version and agent
 * type, plus any error status; updateCommandResponseType then adds a CommandUUID and a
 * CommandResponse for the command names it recognises. A failure at either stage is logged and
 * becomes a null instead of an exception.
 */
package com.me.mdm.googlemgmt;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.mdm.agent.handlers.DeviceRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CommandResponseBuilder {

    private static final Logger logger = Logger.getLogger("MDMGoogleMgmtLogger");

    /**
     * Returns null if initDeviceRequest or the command building throws. If only the base data
     * lookup fails, no exception is raised, and the request comes back with null
     * deviceRequestData.
     */
    public DeviceRequest buildDeviceRequestObject(String udid, String command, JSONObject errorData, Object dataObject) {
        DeviceRequest deviceRequest = new DeviceRequest();
        try {
            deviceRequest.initDeviceRequest(udid);
            deviceRequest.deviceRequestData = buildDeviceCommandObject(udid, command, errorData, dataObject);
            deviceRequest.repositoryType = 101;
        } catch (Exception exception) {
            logger.log(Level.INFO, "Exception while constructing Device Request");
            return null;
        }
        return deviceRequest;
    }

    private JSONObject buildDeviceCommandObject(String udid, String command, JSONObject errorData, Object dataObject) throws Exception {
        // The base data is null when the device lookup failed, and in that case the
        // command-specific fields are not added.
        JSONObject cmdData = buildBaseDataForCmdObject( udid, errorData);
        if(cmdData != null)
        {
            cmdData = updateCommandResponseType(cmdData, command, udid, dataObject);
        }
        return cmdData;
    }

    private JSONObject buildBaseDataForCmdObject(String udid, JSONObject errorData) {
        try {
            Long resourceID = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(udid);
            String cmdVersion = ManagedDeviceHandler.getInstance().getInstalledAgentVersion(resourceID);
            String agentType = String.valueOf(ManagedDeviceHandler.getInstance().getAgentType(resourceID));
            JSONObject cmdData = new JSONObject();
            cmdData.put("CommandVersion", cmdVersion);
            cmdData.put("AGENT_TYPE", agentType);
            cmdData.put("CommandScope", "device");
            cmdData.put("UDID", udid);
            cmdData.put("ResourceId", resourceID);
            // optString gives an empty Status when errorData has no Status key, as with data from
            // buildCommandErrorData. If only ErrorMsg is present, optLong records ErrorCode as 0.
            if(errorData != null){
                cmdData.put("Status", errorData.optString("Status"));
                if(errorData.has("ErrorCode") || errorData.has("ErrorMsg")) {
                    cmdData.put("ErrorCode", errorData.optLong("ErrorCode"));
                    cmdData.put("ErrorMsg", errorData.optString("ErrorMsg"));
                }
            }
            return cmdData;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while constructing Device Request object for device command");
            return null;
        }
    }

    /**
     * A null command throws NullPointerException. A command that matches neither branch is
     * returned without CommandUUID or CommandResponse.
     */
    public JSONObject updateCommandResponseType(JSONObject jsonObject, String command, String udid, Object dataObject) throws Exception    {
        if(jsonObject != null)
        {
            if(command.equalsIgnoreCase("CorporateWipe") || command.equalsIgnoreCase("DeviceLock")|| command.equalsIgnoreCase("ResetPasscode") || command.equalsIgnoreCase("ClearPasscode")) {
                jsonObject.put("CommandUUID", command);
                JSONObject responseType = new JSONObject();
                responseType.put("ResponseType", command);
                jsonObject.put("CommandResponse", responseType);
            }
            else if(command.equalsIgnoreCase("AssetScan") || command.equalsIgnoreCase("AssetScan;USER_INVOKED")) {
                JSONObject invDetail = (JSONObject) dataObject;
                jsonObject.put("CommandUUID", command);
                JSONObject responseType = new JSONObject();
                responseType.put("ResponseData", invDetail);
                responseType.put("ResponseType", "AssetScan");
                jsonObject.put("CommandResponse", responseType);
            }
            return jsonObject;
        }
        else{
            return null;
        }
    }

    /**
     * Both keys are always set, so the result triggers the ErrorCode and ErrorMsg branch of
     * buildBaseDataForCmdObject.
     */
    public JSONObject buildCommandErrorData(Long errorCode, String errorMsg) {
        JSONObject errData = new JSONObject();
        errData.put("ErrorCode", errorCode);
        errData.put("ErrorMsg", errorMsg);
        return errData;
    }
}
