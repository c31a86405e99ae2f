/*
 * Turns native device-manager responses that arrive as JSON into a reply JSON for the web client,
 * and records event-log entries and usage counters for some operations. handleDeviceManagerData
 * reads the isSuccess flag and the responseMessage envelope, copies chosen fields of responseData
 * through handleDeviceMgrResponseData, and tags the reply with STATUS, RESPONSE_CODE and TOOLS_ID
 * 10. For device-list and driver-action responses it also writes an event through
 * addDeviceManagerActionLogEntry, using the session's resource, customer and initiator. One shared
 * instance comes from getInstance, and the class keeps no per-request state in its fields.
 */
package com.adventnet.sym.server.tools.devicemanager;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.toolsgateway.systemmanager.SMConstants;
import com.adventnet.sym.server.toolsgateway.systemmanager.SMSession;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;

import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDeviceManagerHandler {

    Logger logger;
    final Object lockObject = new Object();
    private static RemoteDeviceManagerHandler remDeviceManagerHandler;

    public RemoteDeviceManagerHandler() {
        logger = Logger.getLogger("RemoteDeviceManagerLogger");
    }

//--------------------------------------------------------------------------------------------------------------------
//	get the single Handler Instance for executing the datas
//--------------------------------------------------------------------------------------------------------------------
    public static synchronized RemoteDeviceManagerHandler getInstance() {
        // The instance is created lazily, and the method is synchronized so two threads making the
        // first call cannot build two instances; the public constructor still allows separate
        // instances.
        if (remDeviceManagerHandler == null) {
            remDeviceManagerHandler = new RemoteDeviceManagerHandler();
        }
        return remDeviceManagerHandler;
    }

    /**
     * Expects isSuccess as the String "true" or "false". Outcomes: "true" with non-empty
     * responseData gives the copied fields plus STATUS SUCCESS; "true" with empty responseData
     * gives only RESPONSE_CODE and TOOLS_ID; "false" gives STATUS ERROR with RESPONSE_CODE 0; any
     * other string gives RESPONSE_CODE 0 and TOOLS_ID; any exception gives TOOLS_ID alone.
     */
    public JSONObject handleDeviceManagerData(JSONObject jsonObj, String sessionID, SMSession smSession) throws JSONException {
        JSONObject respJSON = null;
        JSONObject json = new JSONObject();
        JSONObject retJSON = new JSONObject();
        // Starts at 0, so error replies, and replies that fail before the code is parsed, report
        // RESPONSE_CODE 0.
        Long responseCode = 0L;
        try {

            String isSuccess = (String) jsonObj.get("isSuccess");
            if (isSuccess.equals("true")) {
                respJSON = (JSONObject) jsonObj.get("responseMessage");
                // Parsing through toString accepts both a JSON number and a numeric string, so 7
                // and "7" both give 7L; a non-numeric value throws NumberFormatException, which
                // the catch below absorbs.
                responseCode = Long.valueOf(respJSON.get("responseCode").toString());
                json = (JSONObject) respJSON.get("responseData");
                if (json != null && json.length() != 0) {
                    logger.log(Level.INFO, "ResponseCode {0} - Device Manager Native Response - {1}", new Object[]{responseCode, json.toString()});

                    // Objects.equals compares the boxed values by content rather than by
                    // reference. All four branches copy fields the same way, and only DEVICE_LIST
                    // and DRIVER_ACTION also write an event; a code that matches no branch leaves
                    // retJSON empty but still marked SUCCESS.
                    if (Objects.equals(responseCode, SMConstants.DeviceManager.ResponseCode.DEVICE_LIST)) {
                        retJSON = this.handleDeviceMgrResponseData(json);
                        addDeviceManagerActionLogEntry(smSession, responseCode);
                    } else if (Objects.equals(responseCode, SMConstants.DeviceManager.ResponseCode.DRIVERS_LIST)) {
                        retJSON = this.handleDeviceMgrResponseData(json);
                    } else if (Objects.equals(responseCode, SMConstants.DeviceManager.ResponseCode.DRIVER_INFO)) {
                        retJSON = this.handleDeviceMgrResponseData(json);
                    } else if (Objects.equals(responseCode, SMConstants.DeviceManager.ResponseCode.DRIVER_ACTION)) {
                        retJSON = this.handleDeviceMgrResponseData(json);
                        addDeviceManagerActionLogEntry(smSession, responseCode);
                    }
                    retJSON.put("STATUS", "SUCCESS");

                    // WebClientID is copied into the reply, where getDestWebClientID can read it
                    // back as a Long.
                    if (json.has("WebClientID")) {
                        retJSON.put("WebClientID", json.get("WebClientID"));
                    }
                }
            } else if (isSuccess.equals("false")) {
                respJSON = (JSONObject) jsonObj.get("responseMessage");
                retJSON.put("STATUS", "ERROR");
            }
            retJSON.put("RESPONSE_CODE", responseCode);
            retJSON.put("TOOLS_ID", 10);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while handleDeviceManagerData - ", ex);
            // TOOLS_ID is set again here so even a failed reply carries the tool identifier; any
            // fields put before the failure are kept.
            retJSON.put("TOOLS_ID", 10);
        }
        return retJSON;
    }

    /**
     * Builds a new object from a fixed set of keys and skips any that are missing, so an empty
     * input gives an empty object; any failure is logged and returns whatever was copied so far.
     */
    public JSONObject handleDeviceMgrResponseData(JSONObject json) {
        JSONObject returnJSON = new JSONObject();
        final String ACTION_RESULT = "ACTION_RESULT";
        final String ACTION_NAME = "ACTION_NAME";
        final String REMARKS = "Remarks";
        final String ACTION_REMARKS = "ACTION_REMARKS";

        final String DEVICE_LIST = "DEVICE_LIST";
        final String DRIVERS_ENABLE_COUNT = "DRIVERS_ENABLE_COUNT";
        final String DRIVERS_COUNT = "DRIVERS_COUNT";
        final String DRIVER_LIST = "DRIVER_LIST";
        final String DRIVER_INFO = "DRIVER_INFO";

        try {

            // ACTION_RESULT wins over ACTION_NAME; when both are present only ACTION_RESULT is
            // copied.
            if (json.has(ACTION_RESULT)) {
                returnJSON.put(ACTION_RESULT, json.get(ACTION_RESULT));
            } else if (json.has(ACTION_NAME)) {
                returnJSON.put(ACTION_NAME, json.get(ACTION_NAME));
            }
            if (json.has(REMARKS)) {
                // The incoming key Remarks is renamed to ACTION_REMARKS in the reply.
                returnJSON.put(ACTION_REMARKS, json.get(REMARKS));
            }
            if (json.has(DEVICE_LIST)) {
                returnJSON.put(DEVICE_LIST, json.get(DEVICE_LIST));
                // The driver counts are copied only together with DEVICE_LIST; without DEVICE_LIST
                // they are dropped.
                if (json.has(DRIVERS_ENABLE_COUNT)) {
                    returnJSON.put(DRIVERS_ENABLE_COUNT, json.get(DRIVERS_ENABLE_COUNT));
                }
                if (json.has(DRIVERS_COUNT)) {
                    returnJSON.put(DRIVERS_COUNT, json.get(DRIVERS_COUNT));
                }
            }
            if (json.has(DRIVER_LIST)) {
                returnJSON.put(DRIVER_LIST, json.get(DRIVER_LIST));
            }
            if (json.has(DRIVER_INFO)) {
                returnJSON.put(DRIVER_INFO, json.get(DRIVER_INFO));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while handleDeviceMgrResponseData - ", ex);
        }
        return returnJSON;
    }

    /**
     * Only request code 10003 maps to a counter: exactly "ENABLE" (case-sensitive) counts as
     * DMEnableCount and any other string as DMDisableCount. Other codes do nothing. A null
     * requestCode fails on unboxing, and a null operationString fails for 10003; both are logged
     * and not thrown.
     */
    public void incrementMETrackValues(Integer requestCode, String operationString) {
        try {
            String operation = null;
            Boolean isQuickAction = false;
            switch (requestCode) {
                case 10003:
                    operation = operationString.equals("ENABLE")? "DMEnableCount":"DMDisableCount";
                    break;
            }
            if (operation != null) {
                // The properties name the tracker class and the counter to increment, and mark the
                // action as not a quick action.
                Properties meTrackProps = new Properties();
                meTrackProps.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerToolsImpl");
                meTrackProps.put("meTrackParamName", operation);
                meTrackProps.put("isQuickAction", isQuickAction);
                METrackParamManager.incrementMETrackParams(meTrackProps);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while incrementMETrackValues - ", ex);
        }

    }

    /**
     * Writes event 1325 with the computer details and the initiator. For DEVICE_LIST the remarks
     * carry two arguments joined by "@@@" (computer name and initiator); for DRIVER_ACTION only
     * the computer name. Failures are logged and swallowed, so event logging cannot break the
     * reply built by handleDeviceManagerData.
     */
    private void addDeviceManagerActionLogEntry(SMSession smSession, Long responseCode) {
        try {
            final int EVENT_ID = 1325;
			Long resourceID = smSession.getResourceId();
			Long customerID = smSession.getCustomerID();
            // The whole details map goes to addEvent; only computerName is read here for the
            // message and remarks.
            HashMap resMap = LiveConnectUtil.getInstance().getComputerDetails(resourceID);
            String remarksArgs = null;
            String message = null;
            String compName = (String) resMap.get("computerName");
            if (Objects.equals(responseCode, SMConstants.DeviceManager.ResponseCode.DEVICE_LIST)) {
                remarksArgs = compName + "@@@" + smSession.getInitiatorName();
                message = I18N.getMsg("dc.windowslivetools.devmgr.initiated", new Object[]{compName, smSession.getInitiatorName()});
            } else if (Objects.equals(responseCode, SMConstants.DeviceManager.ResponseCode.DRIVER_ACTION)) {
                remarksArgs = compName;
                message = I18N.getMsg("dc.windowslivetools.devmgr.operation_suc", new Object[]{compName});
            }
            DCEventLogUtil.getInstance().addEvent(EVENT_ID, smSession.getInitiatorName(), resMap, message, remarksArgs, true, customerID);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while addDeviceManagerActionLogEntry - ", ex);
        }
    }

    /**
     * Reads WebClientID as a String and parses it. A missing key raises JSONException and returns
     * null, but a non-String value or a non-numeric string raises an exception that is not caught
     * here and reaches the caller.
     */
    public Long getDestWebClientID(JSONObject jsonObject) {
        String desWebClientID = null;
        try {
            desWebClientID = (String) jsonObject.get("WebClientID");
            return Long.valueOf(desWebClientID);
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, "Exception while getDestWebClientID - ", ex);
            return null;
        }
    }

}
