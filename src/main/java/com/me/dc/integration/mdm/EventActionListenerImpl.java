/*
 * Turns MDM event notifications into DC event log entries and relays push-notification settings.
 * listenMdmEvent maps the reported MDM device ids to DC computer ids and classifies the event id
 * by range. Only inventory-range events are logged, all under DC event 131.
 * processMobileDeviceEventLog maps a few specific event ids through getDCEventId and forwards the
 * request to the event logger API. updatePushNotificationStatus regenerates MDM profile settings
 * from the APNs status. Each method catches its own exceptions and answers with an "isSuccessfull"
 * flag, spelled that way in the response key.
 */
package com.me.dc.integration.mdm;

import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.som.core.SoMOnboardUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventActionListenerImpl {

    private static Logger logger = Logger.getLogger("MDMModernMgmtLogger");
    public static final int INVENTORY = 1;
    public static final int DEFAULT = 0;

    /**
     * eventId, remarks, remarksArgs, customerId and deviceIds are required. A missing one, or a
     * wrong JSON type, throws into the catch, which returns isSuccessfull false and a message
     * carrying the exception text. userName and eventTimeStamp may be absent and then become null.
     */
    public JSONObject listenMdmEvent(JSONObject params) {
        JSONObject response = new JSONObject();
        boolean isSuccessful = false;
        String message = "";
        try {
            Integer eventID = params.getInt("eventId");
            String userName = params.optString("userName",null);
            String remarks = params.getString("remarks");
            JSONArray remarksArgs = (JSONArray) params.get("remarksArgs");
            Long customerID = params.getLong("customerId");
            // The has() check yields null rather than optLong's 0 when the timestamp is absent.
            Long eventTimeStamp = params.has("eventTimeStamp") ? Long.valueOf(params.optLong("eventTimeStamp")) : null;
            JSONArray deviceIDs = (JSONArray) params.get("deviceIds");

            HashMap<Long, Long> deviceComputerIDMap = SyMUtil.getDCManagedMDMDevice(deviceIDs.toList(), customerID);
            List<Long> computerIDs = new ArrayList<>(deviceComputerIDMap.values());
            HashMap resMap = new HashMap<>();
            // The DC computer ids, taken from the map's values, are passed to the event log as the
            // resources of the event.
            resMap.put("resourceIDs",computerIDs);

            // For example, eventId 2045 or 2150 falls in the INVENTORY range and is logged as 131.
            // eventId 2100 is DEFAULT and is skipped.
            int moduleRange = moduleRange(eventID);
            switch (moduleRange) {
                case INVENTORY:
                    eventID = 131;
                    break;
            }

            if (moduleRange != DEFAULT) {
                DCEventLogUtil.getInstance().addEventForAll(eventID,userName,resMap,remarks,remarksArgs.toList(),true,customerID,null,eventTimeStamp);
                message="Successfully added DC Event";}
            else
                message="MDM event not mapped to DC module, hence skipping to add to DC events";

            // A skipped, unmapped event still counts as successful.
            isSuccessful = true;
        }catch (Exception exception){
            logger.log(Level.SEVERE,"Exception while adding MDM events to DC", exception);
            message="Error occurred while adding MDM events to DC." + exception.toString();
        }

        response.put("isSuccessfull",isSuccessful);
        response.put("message",message);
        logger.log(Level.INFO,"Response of listenMDMEvent() -> "+response.toString());
        return response;
    }

    /**
     * A null request, a missing NotificationType or NotificationStatus, or a type other than
     * "apns" (compared case-insensitively) does nothing and still returns success.
     */
    public static JSONObject updatePushNotificationStatus(JSONObject requestJSON) {
        JSONObject returnObj = new JSONObject();
        boolean isSuccessful = false;
        try {
            logger.log(Level.INFO, "updatePushNotificationStatus requestJSON - {0}", requestJSON);
            if (requestJSON != null && requestJSON.has("NotificationType") && requestJSON.has("NotificationStatus")) {
                String notificationType = requestJSON.optString("NotificationType");
                if (notificationType.equalsIgnoreCase("apns")) {
                    int notificationStatus = requestJSON.optInt("NotificationStatus");
                    // Only status 1 counts as configured; any other value, including a missing one
                    // read as 0, regenerates the settings as not configured.
                    boolean isAPNsConfigured = notificationStatus == 1;
                    SoMOnboardUtil.getInstance().regenerateMDMProfileSettingsJson(isAPNsConfigured);
                }
            }
            isSuccessful = true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updatePushNotificationStatus", e);
        } finally {
            // Writing the flag in finally puts it in the response on both the success and the
            // exception path.
            returnObj.put("isSuccessfull", isSuccessful);
        }
        logger.log(Level.INFO, "updatePushNotificationStatus response JSON - {0}", returnObj);
        return returnObj;
    }

    public static JSONObject processMobileDeviceEventLog(JSONObject params) {
        JSONObject response = new JSONObject();
        boolean isSuccessful = false;
        // The skip message is set up front, so an unmapped event id keeps it while still reporting
        // success.
        String message = "MDM event not mapped to DC module, hence skipping to add to DC events";
        try {
            int eventId = getDCEventId(params.getInt("eventId"));
            if (eventId != -1) {
                // The caller's params object is overwritten with the DC event id, so the log line
                // below shows the mapped id.
                params.put("eventId", eventId);
                ApiFactoryProvider.getEventLoggerAPI().addEventLogForMobileDevice(params.toMap());
                message = "Successfully added DC Event";
            }

            isSuccessful = true;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception while adding Mobile Device MDM events to DC", exception);
            message = "Error occurred while adding MDM events to DC.";
        }
        response.put("isSuccessfull", isSuccessful);
        response.put("message", message);
        logger.log(Level.INFO, "Passed Params : {0} Response of postMobileDeviceEventToDc() -> {1}", new Object[]{params.toString(), response.toString()});
        return response;
    }

    private static int moduleRange(Integer eventID) {
        // Inclusive range 2041–2048 plus the two single ids 2150 and 2151; everything else is
        // DEFAULT.
        if ((eventID >= 2041 && eventID <= 2048) || eventID == 2150 || eventID == 2151) {
            return INVENTORY;
        } else {
            return DEFAULT;
        }
    }

    private static int getDCEventId(Integer eventId) {
        // For example, 72702 or 72703 map to 402, 72800 maps to 204, and any other id returns -1,
        // which callers treat as unmapped.
        if (Arrays.asList(72702, 72703).contains(eventId)) {
            return 402;
        } else if (eventId == 72800) {
            return 204;
        }
        return -1;
    }
}
