/*
 * Accepts MDM inventory updates for one device and defers them to a DC queue. Each method reads
 * RESOURCE_ID and CUSTOMER_ID and resolves the MDM device id to a DC resource id. It then
 * overwrites RESOURCE_ID in the request with that id and enqueues the whole JSON on the
 * "modern-listener-data" queue. Queue data type 50 carries a managed application list and type 51
 * a last successful scan time. A device with no DC mapping is answered with a failure message and
 * nothing is queued. Both methods return "isSuccessfull" and "message" keys.
 */
package com.me.dc.integration.mdm;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InventoryActionListenerImpl {

    static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * RESOURCE_ID and CUSTOMER_ID must be present and numeric. Otherwise getLong throws, and the
     * catch returns false with the exception text in the message.
     */
    public JSONObject updateMDMManagedAppListStatus(JSONObject params) {
        JSONObject response = new JSONObject();
        boolean isSuccessful=false;
        String message;
        try {
            Long deviceID = params.getLong("RESOURCE_ID");
            Long customerID = params.getLong("CUSTOMER_ID");
            logger.log(Level.INFO,"MDM request received to update the Managed status of Mac apps in DC; deviceID : {0}, customerID : {1}", new Object[]{deviceID,customerID});

            // The map is keyed by MDM device id, so containsKey below is the test for whether DC
            // manages this device.
            HashMap<Long, Long> deviceComputerMap = SyMUtil.getDCManagedMDMDevice(Collections.singletonList(deviceID),customerID, null, true);
            if(deviceComputerMap.containsKey(deviceID)){
                Long dcResourceID = deviceComputerMap.get(deviceID);
                // The caller's params object is changed in place, so the queued JSON carries the
                // DC resource id instead of the MDM one.
                params.put("RESOURCE_ID", dcResourceID);
                DCQueueData dcQueueData = new DCQueueData();
                dcQueueData.customerID = customerID;
                dcQueueData.postTime = System.currentTimeMillis();
                // For example, resource 9001, customer 3 and post time 5000 give
                // "9001-ManagedApplicationList-3-5000.txt".
                dcQueueData.fileName = dcResourceID+"-"+"ManagedApplicationList"+"-"+customerID+"-"+dcQueueData.postTime+".txt";
                dcQueueData.queueData = params.toString();
                // Type 50 sets this payload apart from the scan-time payload, which uses 51 on the
                // same queue.
                dcQueueData.queueDataType=50;
                DCQueueHandler.addToQueue("modern-listener-data", dcQueueData);
                isSuccessful=true;
                message="Successfully added to DC Queue.";
            }
            else {
                message="The given MDM device is unmanaged in DC/SDP";
            }
        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception occurred while adding MDM managed app list status to DC queue.",exception);
            message="Exception occurred while adding to DC queue."+exception.toString();
        }
        response.put("isSuccessfull",isSuccessful);
        response.put("message",message);
        logger.log(Level.INFO,"Response of updateMDMManagedAppListStatus() is : "+ response.toString());
        return response;
    }

    /**
     * Same flow as the app list update, but customerID is not set on the queue data, and the file
     * name has no customer part.
     */
    public JSONObject updateMDMDeviceLastSuccessfulScanTime(JSONObject params) {
        JSONObject response = new JSONObject();
        boolean isSuccessful=false;
        String message;
        try {
            Long deviceID = params.getLong("RESOURCE_ID");
            Long customerID = params.getLong("CUSTOMER_ID");
            logger.log(Level.INFO,"MDM request received to update the Last successful scan time; deviceID : {0}; customerID : {1}", new Object[]{deviceID,customerID});

            HashMap<Long, Long> deviceComputerMap = SyMUtil.getDCManagedMDMDevice(Collections.singletonList(deviceID), customerID , null, true);
            if(deviceComputerMap.containsKey(deviceID)){
                Long dcResourceID = deviceComputerMap.get(deviceID);
                params.put("RESOURCE_ID",dcResourceID);
                DCQueueData dcQueueData = new DCQueueData();
                dcQueueData.postTime = System.currentTimeMillis();
                // For example, resource 9001 and post time 5000 give "9001-SCAN_TIME--5000.txt".
                dcQueueData.fileName = dcResourceID+"-SCAN_TIME--"+dcQueueData.postTime+".txt";
                dcQueueData.queueData = params.toString();
                dcQueueData.queueDataType = 51;
                DCQueueHandler.addToQueue("modern-listener-data", dcQueueData);
                isSuccessful=true;
                message="Successfully added to DC Queue.";
            }
            else {
                message = "The given MDM device is unmanaged in DC/SDP";
            }
        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception occurred while adding MDM device scan time data to DC queue.",exception);
            message="Exception occurred while adding to DC queue."+exception.toString();
        }
        response.put("isSuccessfull",isSuccessful);
        response.put("message",message);
        logger.log(Level.INFO,"Response of updateMDMDeviceLastSuccessfulScanTime() is : "+response);
        return response;
    }

}
