/*
 * Serves two JSON requests about managed devices: starting scans on a list of device IDs, and
 * listing the inventory actions that apply to one device. Both read CUSTOMER_ID from the request.
 * Both answer with a JSONObject that holds an isSuccessfull flag and a message. Scan requests drop
 * devices of platform type 3 and any device whose managed status is not 2 before passing the rest
 * to CommandFacade. Action requests fetch the device, ask its platform's action utility for
 * applicable actions, then filter them through eliminateUnwantedActions.
 */
package com.me.mdm.uem;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.google.gson.Gson;
import com.me.mdm.api.command.CommandFacade;
import com.me.mdm.server.device.DeviceFacade;
import com.me.mdm.server.device.resource.Device;
import com.me.mdm.server.inv.actions.InvActionUtilProvider;
import com.me.mdm.server.inv.actions.resource.InventoryActionList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMInventoryActionListenerImpl {
    protected static Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    private Gson gson = new Gson();

    /**
     * Never throws. Any failure, including a missing CUSTOMER_ID or managedDeviceIDs array, is
     * caught and returned as isSuccessfull false, with the exception text appended to the message.
     * USER_ID defaults to -1 and is passed on unchecked.
     */
    public JSONObject initiateDevicesScan(JSONObject params) {
        JSONObject returnObj = new JSONObject();
        Boolean isSuccessful = false;
        String message;
        try {
            Long custId = params.optLong("CUSTOMER_ID", -1);
            Long userId = params.optLong("USER_ID", -1);

            if (custId == -1) {
                throw new Exception("Invalid customerID.");
            }
            JSONArray devicesArray = params.getJSONArray("managedDeviceIDs");
            List resourceList = devicesArray.toList();
            List managedResourceList = new ArrayList();
            List excludedResourceFromScan = new ArrayList();
            // Platform types for the whole list come from one call. An ID missing from this map
            // gets -1 below, so it is not excluded and goes on to the managed-status check.
            Map<Long, Integer> resourceToPlatformMap = ManagedDeviceHandler.getInstance().getResourceToPlatformMap(resourceList);

            for (int i = 0; i < resourceList.size(); i++) {
                int managed_status = ManagedDeviceHandler.getInstance().getManagedDeviceStatus((Long) resourceList.get(i));
                int platformType = resourceToPlatformMap.getOrDefault((Long) resourceList.get(i), -1);
                // Platform type 3 devices, which the log line labels Windows, are only logged and
                // never scanned. Any other device is scanned only with status 2 and is otherwise
                // dropped silently. For example, ID 5 (platform 3) and ID 6 (another platform,
                // status 2) give a scan of [6] and a log of [5].
                if(platformType == 3){
                    excludedResourceFromScan.add((Long) resourceList.get(i));
                }
                else {
                    if (managed_status == 2) {
                        managedResourceList.add(resourceList.get(i));
                    }
                }
            }
            LOGGER.log(Level.INFO, "Excluding the following Windows Devices for Scan via DC Inventory -> {0}", excludedResourceFromScan);
            new CommandFacade().scanDevices(managedResourceList, custId, userId);
            isSuccessful = true;
            message = "Successfully initiated devices scan.";
        } catch (Exception ex) {
            message = "Error occurred while initiating devices scan." + ex.toString();
            LOGGER.log(Level.WARNING, "Exception while initiating scan from DC to MDM for the input params -> {0} with exception -> {1}", new Object[]{params, ex});
        }
        returnObj.put("isSuccessfull", isSuccessful);
        returnObj.put("message", message);

        LOGGER.log(Level.INFO, "MDMInventoryActionListenerImpl.initiateDevicesScan() -> requestParams {0} response {1}", new Object[]{params, returnObj});

        return returnObj;
    }

    /**
     * Unlike the scan method, a missing CUSTOMER_ID escapes to the caller as an exception. A
     * missing deviceID instead returns a failure object with an empty actions array.
     */
    public JSONObject mdmInventoryActions(JSONObject params) throws Exception {

        Long custID = params.optLong("CUSTOMER_ID", (long) -1);
        Long deviceID;

        if (custID == -1) {
            LOGGER.log(Level.WARNING, "CustomerID is null"); //No I18N
            throw new Exception("Invalid customerID.");
        }

        deviceID = params.optLong("deviceID", (long) -1);

        if (deviceID == -1) {
            LOGGER.log(Level.SEVERE, "deviceID is not present"); //No I18N
            JSONObject returnObj = new JSONObject();
            returnObj.put("actions", new JSONArray());
            returnObj.put("isSuccessfull", false);
            returnObj.put("message", "invalid deviceID");

            return returnObj;
        }


        JSONObject returnObj = new JSONObject();
        String message = null;
        List<JSONObject> actionsToDC = new ArrayList();
        boolean isSuccessful = false;

        try {

            int managed_status = ManagedDeviceHandler.getInstance().getManagedDeviceStatus(deviceID);

            if (managed_status == 2) {
                // The device JSON is mapped onto a Device through Gson, because the platform
                // action utility takes a Device and reads its platform type.
                String json = new DeviceFacade().getDevice(deviceID, custID).toString();

                Device device = gson.fromJson(json, Device.class);

                InventoryActionList inventoryActionList = InvActionUtilProvider.getInvActionUtil(device.getPlatformType()).getApplicableActions(device, custID, Boolean.TRUE);

                // The action list is serialized back to JSON so its actions array can be filtered
                // as JSONObjects. Any other fields Gson writes stay in the response.
                returnObj = new JSONObject(new Gson().toJson(inventoryActionList));

                JSONArray inventoryActions = returnObj.getJSONArray("actions");
                actionsToDC = eliminateUnwantedActions(inventoryActions);
                returnObj.put("actions", actionsToDC);

            }
            // returnObj is still empty only when the status check failed, so a length of zero
            // means the device's status was not 2.
            if (returnObj.length() != 0) {
                message = "inventory actions retrieved for deviceID " + deviceID;

                LOGGER.log(Level.INFO, "parsing of inventory actions from MDM to DC is successful for deviceID -> {0}", deviceID);
                isSuccessful = true;
                returnObj.put("isSuccessfull", isSuccessful);
                returnObj.put("message", message);
                return returnObj;
            } else {

                message = "device is not managed and actions cannot be retrieved for deviceID " + deviceID;
                LOGGER.log(Level.WARNING, "No actions have been retrieved from MDM for deviceID -> {0}", deviceID);
            }
        } catch (Exception exception) {
            message = "exception occurred while trying to get inventory actions for deviceID " + deviceID + " with exception " + exception;
            LOGGER.log(Level.SEVERE, "Exception while trying to send inventory actions to DC for the input params -> {0} with exception -> {1}", new Object[]{params, exception});
        }

        // Reached on the not-status-2 path and the exception path. It forces actions to an empty
        // array, though other keys copied before an exception may remain.
        returnObj.put("actions", new JSONArray());
        returnObj.put("isSuccessfull", isSuccessful);
        returnObj.put("message", message);

        return returnObj;
    }


    /**
     * Keeps actions in their original order and skips those named scan, restart, shutdown or
     * deprovision. For example, names [scan, lock, restart] give [lock]. An action with no name
     * makes getString throw, which the caller reports as a failure.
     */
    private List<JSONObject> eliminateUnwantedActions(JSONArray inventoryActions) {

        List<String> unwantedActions = new ArrayList<>();
        unwantedActions.add("scan");
        unwantedActions.add("restart");
        unwantedActions.add("shutdown");
        unwantedActions.add("deprovision");
        List<JSONObject> actionsToDC = new ArrayList();
        for (int i = 0; i < inventoryActions.length(); i++) {
            JSONObject action = inventoryActions.getJSONObject(i);
            String actionName = action.getString("name");
            if (!unwantedActions.contains(actionName)) {
                actionsToDC.add(action);
            }
        }
        return actionsToDC;
    }


}
