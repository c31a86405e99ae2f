/*
 * Handles a queued policy sync. The queue payload is read as JSON into BaseQueueData and its
 * resource IDs are handled in batches of 500. For each batch the devices are fetched from Android
 * Management by UDID, and their application reports are handed on one device at a time. An error
 * for one device is logged and the loop moves on. An error elsewhere in a batch ends all remaining
 * batches and is logged by processRequest.
 */
package com.me.mdm.googlemgmt.handlers.androidmgmt;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.services.androidmanagement.v1.model.Device;
import com.me.mdm.googlemgmt.AndroidMgmtRequestProcessor;
import com.me.mdm.googlemgmt.Model.DevicesAPIResponseStatusModel;
import com.me.mdm.googlemgmt.Model.GoogleMgmtRequestModel;
import com.me.mdm.googlemgmt.queue.model.BaseQueueData;
import com.me.mdm.googlemgmt.queue.model.InventoryQueueData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PolicySyncRequestHandler extends ProcessRequestHandler {

    private static final Logger logger = Logger.getLogger("MDMGoogleMgmtLogger");

    @Override
    public void processRequest(String queueDataStr) {
        try {
            BaseQueueData queueData = (BaseQueueData) getQueueDataFromStr(queueDataStr);
            handlePolicyReportsInBatch(queueData.getResourceIds(), queueData.getCustomerID());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in DeviceManager - {0}", ex);
        }
    }

    @Override
    public Object getQueueDataFromStr(String queueDataStr) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(queueDataStr, BaseQueueData.class);
    }

    private void handlePolicyReportsInBatch(List<Long> resourceIds, Long customerId) throws Exception {
        // Batching caps each device query at 500 resources; 1,200 resources become batches of 500,
        // 500 and 200.
        List<List> resourceSubList = MDMUtil.getInstance().splitListIntoSubLists(resourceIds, 500);
        for (List<Long> batchResources : resourceSubList) {
            logger.log(Level.INFO, "Handling device reports started for Android Mgmt devices {0} for customer {1} - {2}", new Object[]{batchResources, customerId, System.currentTimeMillis()});
            // Only resources that map to a UDID take part; the same UDID list fills both the
            // request's device IDs and the inventory payload.
            Map<Long, String> resToUDID = ManagedDeviceHandler.getInstance().getResourceIdToUdidMap(batchResources, customerId);
            GoogleMgmtRequestModel deviceRequest = new GoogleMgmtRequestModel();
            deviceRequest.setGoogleMgmtType(1);
            deviceRequest.setDeviceIDs(new ArrayList<>(resToUDID.values()));
            InventoryQueueData inventoryQueueData = new InventoryQueueData();
            inventoryQueueData.setUdids(new ArrayList<>(resToUDID.values()));
            inventoryQueueData.setCustomerID(customerId);
            deviceRequest.setRequestModel(inventoryQueueData);
            DevicesAPIResponseStatusModel deviceMap = new AndroidMgmtRequestProcessor(customerId).getDevices(deviceRequest);
            // Device reports are handled before the next batch is fetched, so batches run strictly
            // one after another.
            handlePolicyReportsFromDevice(resToUDID, deviceMap, customerId);
            logger.log(Level.INFO, "Handling device reports completed for Android Mgmt devices {0} for customer {1} - {2}", new Object[]{batchResources, customerId, System.currentTimeMillis()});
        }

    }

    private void handlePolicyReportsFromDevice(Map<Long, String> resIdToUdid, DevicesAPIResponseStatusModel devices, Long customerId) {
        Map<String, Device> deviceMap = devices.getUpdatedAMDevicesList();
        // Inverts the resource-to-UDID map so devices returned by the service, keyed by UDID, can
        // be traced back to resource IDs. A UDID shared by two resources makes toMap throw
        // IllegalStateException, and a returned UDID missing from the map yields a null resource
        // ID.
        Map<String, Long> udidToResId = new ArrayList<>(resIdToUdid.keySet()).stream()
                .collect(Collectors.toMap(data -> resIdToUdid.get(data), data -> data));
        for (String udid : deviceMap.keySet()) {
            // The try sits inside the loop so one device's failure does not stop the reports for
            // the remaining devices.
            try {
                Long resourceId = udidToResId.get(udid);
                logger.log(Level.INFO, "Handling application reports started for resId {0} - {1}", new Object[]{resourceId, System.currentTimeMillis()});
                new ApplicationReportHandler().handleApplicationReports(resourceId, udid, deviceMap.get(udid),customerId);
                logger.log(Level.INFO, "Handling application reports ended for resId {0} - {1}", new Object[]{resourceId, System.currentTimeMillis()});
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred in handling PolicyReports for Device {0} - {1} ", new Object[]{udid, ex});
            }
        }
    }

}
