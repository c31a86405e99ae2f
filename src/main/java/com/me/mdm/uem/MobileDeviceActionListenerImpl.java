/*
 * Answers two JSON requests about a customer's RAP mobile devices: a device count from
 * ManagedDeviceHandler, and a device list from DeviceFacade chosen by an action string. Each
 * returns its data with an isSuccessfull flag, which is false only when an exception was caught
 * and logged.
 */
package com.me.mdm.uem;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.mdm.server.device.DeviceFacade;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileDeviceActionListenerImpl
{
    private final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");
    /**
     * A missing CUSTOMER_ID makes getLong throw, so the answer is an empty object with
     * isSuccessfull false.
     */
    public JSONObject fetchRapMobileDeviceCount(JSONObject requestPayload){
        JSONObject responseData = new JSONObject();
        Boolean isSuccessful = false;

        try {
            responseData = ManagedDeviceHandler.getInstance().getDeviceCountOfRapManagedDevice(requestPayload.getLong("CUSTOMER_ID"));
            isSuccessful = true;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"[MobileDeviceActionListenerImpl] Exception in fetchRapMobileDeviceCount func ", e);
        }

        return responseData.put("isSuccessfull",isSuccessful);
    }
    /**
     * An empty action returns isSuccessfull true with no mobile_device_list. An action that
     * matches no case returns an empty list, which is also marked successful.
     */
    public JSONObject fetchRapMobileDeviceDetails(JSONObject requestPayload){
        String action = requestPayload.optString("action");
        JSONObject responseData = new JSONObject();
        Boolean isSuccessful = false;

        try {
            if(!MDMStringUtils.isEmpty(action)){
                JSONArray deviceList = new JSONArray();

                JSONObject filter = new JSONObject();
                // A filter supplied in the payload is the same object that gets CUSTOMER_ID added,
                // so the request payload is changed as well.
                filter =  requestPayload.has("filter") ? requestPayload.getJSONObject("filter") : filter;
                filter.put("CUSTOMER_ID", requestPayload.get("CUSTOMER_ID"));

                switch (action){
                    case "fetch_rap_devices":
                        deviceList = DeviceFacade.fetchRapMobileDevicesDetails(filter);
                        break;

                    case "fetch_recent_session_rap_devices":
                        deviceList = DeviceFacade.fetchRapRecentSessionDevicesDetails(filter);
                        break;

                    case "fetch_live_session_rap_devices":
                        // Live sessions take only the customer ID, and any filter is ignored.
                        deviceList = DeviceFacade.fetchRapLiveSessionDevicesDetails((Long) requestPayload.get("CUSTOMER_ID"));
                        break;
                }

                responseData.put("mobile_device_list", deviceList);
            }
            isSuccessful = true;
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE,"[MobileDeviceActionListenerImpl] Exception in fetchRapMobileDeviceCount func ", exception);
        }

        return responseData.put("isSuccessfull",isSuccessful);
    }
}
