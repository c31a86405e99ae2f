/*
 * Turns the security posture that Android Management reports for a device into compliance actions
 * and a stored SafetyNet-style status. getSafetyNetStatus first reduces the posture details to a
 * map keyed by failed check, with advice texts as values. checkComplianceForAndroidMgmtDevice
 * compares that map with the customer's compliance rules and may queue one wipe.
 * updateSafetyNetForAndroidManagement writes the map into the device's SafetyNetStatus row.
 * Commands leave this class only as InventoryQueueData posted through QueueHandler.
 */
package com.me.mdm.server.inv.googlemgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.google.api.services.androidmanagement.v1.model.Device;
import com.google.api.services.androidmanagement.v1.model.PostureDetail;
import com.google.api.services.androidmanagement.v1.model.SecurityPosture;
import com.google.api.services.androidmanagement.v1.model.UserFacingMessage;
import com.me.mdm.googlemgmt.Utils.DeviceUtil;
import com.me.mdm.googlemgmt.queue.QueueHandler;
import com.me.mdm.googlemgmt.queue.model.InventoryQueueData;
import com.me.mdm.server.settings.MdComplianceRulesHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no instance state; getInstance creates the single instance lazily on first use.
 */
public class InventoryManager {

    private static InventoryManager inventoryManager = null;
    private static final Logger logger = Logger.getLogger("MDMGoogleMgmtLogger");

    public static InventoryManager getInstance() {
        if (inventoryManager == null) {
            inventoryManager = new InventoryManager();
        }
        return inventoryManager;
    }

    /**
     * Packs the resource ids, command and owner ids into one InventoryQueueData and posts it;
     * posting is the only work done here.
     */
    public void postToQueue(List<Long> resourceIds, String commandName, Long customerID, Long userID) {
        InventoryQueueData queue = new InventoryQueueData();
        queue.initInventoryProcessorQueue(resourceIds, commandName, customerID, userID);
        QueueHandler dataSender = new QueueHandler();
        dataSender.postDataToQueue(queue);
    }

    /**
     * Returns false once a wipe rule has matched. Otherwise it returns true, including when an
     * exception is caught before a match; exceptions are logged and not rethrown.
     */
    public boolean checkComplianceForAndroidMgmtDevice(Device device, Long customerID) {
        JSONObject complianceRules = MdComplianceRulesHandler.getAndroidComplianceRules(customerID);
        boolean flag = true;
        try {
            // The posture is inspected only when at least one of the three wipe rules is enabled;
            // optBoolean treats a missing rule key as false.
            if (complianceRules.optBoolean("WIPE_INTEGRITY_FAILED_DEVICES") || complianceRules.optBoolean("WIPE_CTS_FAILED_DEVICES") || complianceRules.optBoolean("CORPORATE_WIPE_ROOTED_DEVICES")) {
                SecurityPosture securityPosture = device.getSecurityPosture() != null ? device.getSecurityPosture() : null;
                Map<String, String> safetyNetStatus = getSafetyNetStatus(securityPosture);
                String udid = DeviceUtil.getInstance().getDeviceID(device.getName());
                // Each flag is true when its key is absent from the map, meaning no posture detail
                // reported that risk. For example, a detail with risk COMPROMISED_OS puts
                // SAFETYNET_BASIC_INTEGRITY in the map, so hasBasicIntegrity becomes false.
                boolean hasBasicIntegrity = !safetyNetStatus.containsKey("SAFETYNET_BASIC_INTEGRITY");
                boolean isCtsProfileMatch = !safetyNetStatus.containsKey("SAFETYNET_CTS");
                // Follows the same absent-means-true rule, so this is false when a
                // HARDWARE_BACKED_EVALUATION_FAILED detail was reported.
                boolean isHardwareBackedEvalFail = !safetyNetStatus.containsKey("HARDWARE_BACKED_EVALUATION_FAILED");
                // The rules are tried in a fixed order (rooted, integrity, then CTS), and the
                // chain stops at the first match, so at most one wipe is queued per call. The
                // rooted rule matches when a hardware-backed evaluation failure was reported.
                if (complianceRules.optBoolean("CORPORATE_WIPE_ROOTED_DEVICES") && !isHardwareBackedEvalFail) {
                    logger.log(Level.INFO, "InventoryManager() - Wiping device : {0} because it failed the device rooted check", udid);
                    flag = false;
                    // This rule queues CorporateWipe while the other two queue EraseDevice; userID
                    // is passed as null.
                    initiateDeviceWipeWithWipeReason(Collections.singletonList(udid), "CorporateWipe", customerID, "The device failed the basic integrity check and doesn't comply with the organization's requirements for management.", null);
                } else if (complianceRules.optBoolean("WIPE_INTEGRITY_FAILED_DEVICES") && !hasBasicIntegrity) {
                    logger.log(Level.INFO, "InventoryManager() - Wiping device : {0} because it failed the integrity check", udid);
                    flag = false;
                    initiateDeviceWipeWithWipeReason(Collections.singletonList(udid), "EraseDevice", customerID, "The device failed the CTS(compatibility check) check and doesn't comply with the organization's requirements for management.", null);
                } else if (complianceRules.optBoolean("WIPE_CTS_FAILED_DEVICES") && !isCtsProfileMatch) {
                    logger.log(Level.INFO, "InventoryManager() - Wiping device : {0} because it failed the cts check", udid);
                    flag = false;
                    initiateDeviceWipeWithWipeReason(Collections.singletonList(udid), "EraseDevice", customerID, "The device failed the CTS(compatibility check) check and doesn't comply with the organization's requirements for management.", null);
                }
            }
        } catch (final Exception exception) {
            logger.log(Level.INFO, "InventoryManager() - Exception occurred while checking the device compliance", exception);

        }
        return flag;
    }

    /**
     * Posts one wipe command covering all the given udids, with the wipe type used as the queue
     * command name and the reason text attached. userID may be null, as the compliance check
     * passes it.
     */
    public void initiateDeviceWipeWithWipeReason(List<String> udids, String wipeType, Long customerID, String wipeReason, Long userID) {
        InventoryQueueData wipeQueue = new InventoryQueueData();
        wipeQueue.setUdids(udids);
        wipeQueue.setCommandName(wipeType);
        wipeQueue.setCustomerID(customerID);
        wipeQueue.setWipeReason(wipeReason);
        wipeQueue.setUserID(userID);
        new QueueHandler().postDataToQueue(wipeQueue);
    }

    /**
     * Stores the device's posture in its SafetyNetStatus row, creating a row keyed by resource id
     * when none exists and overwriting it otherwise. Only DataAccessException is caught here.
     */
    public void updateSafetyNetForAndroidManagement(Device device) {
        String udid = DeviceUtil.getInstance().getDeviceID(device.getName());
        String advice = "";
        logger.log(Level.SEVERE, "InventoryManager() - Updating safety net details for Android Mgmt device: {0}", udid);
        try {
            Map<String, String> safetyNetStatus = getSafetyNetStatus(device.getSecurityPosture());
            boolean hasBasicIntegrity = !safetyNetStatus.containsKey("SAFETYNET_BASIC_INTEGRITY");
            boolean isCtsProfileMatch = !safetyNetStatus.containsKey("SAFETYNET_CTS");
            boolean isHardwareBackedEvalFail = !safetyNetStatus.containsKey("HARDWARE_BACKED_EVALUATION_FAILED");
            // Advice is taken from one failed check only, chosen in the order basic integrity,
            // CTS, then hardware-backed evaluation; when no risk was reported it stays empty.
            if (!hasBasicIntegrity) {
                advice = safetyNetStatus.get("SAFETYNET_BASIC_INTEGRITY");
            } else if (!isCtsProfileMatch) {
                advice = safetyNetStatus.get("SAFETYNET_CTS");
            } else if (!isHardwareBackedEvalFail) {
                advice = safetyNetStatus.get("HARDWARE_BACKED_EVALUATION_FAILED");
            }
            // Maps the udid taken from the device name to the managed resource id that keys the
            // SafetyNetStatus table.
            Long resourceId = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(udid);
            // The query selects only RESOURCE_ID; it serves to learn whether the device already
            // has a row and to fetch it for update, since every status column is set below.
            SelectQuery securityDetailsQuery = new SelectQueryImpl(Table.getTable("SafetyNetStatus"));
            securityDetailsQuery.addSelectColumn(Column.getColumn("SafetyNetStatus", "RESOURCE_ID"));
            securityDetailsQuery.setCriteria(new Criteria(Column.getColumn("SafetyNetStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get(securityDetailsQuery);
            Row securityRow;
            if (!dObj.isEmpty()) {
                securityRow = dObj.getFirstRow("SafetyNetStatus");
            } else {
                securityRow = new Row("SafetyNetStatus");
                securityRow.set("RESOURCE_ID", resourceId);
            }
            securityRow.set("SAFETYNET_BASIC_INTEGRITY", hasBasicIntegrity);
            securityRow.set("SAFETYNET_CTS", isCtsProfileMatch);
            // Epoch milliseconds at write time, so the row records when this posture was stored
            // rather than when it was reported.
            securityRow.set("SAFETYNET_TIMESTAMP", System.currentTimeMillis());
            securityRow.set("SAFETYNET_ADVICE", advice);
            securityRow.set("SAFETYNET_AVAILABIITY", true);
            securityRow.set("SAFETYNET_HARDWARE_BACKED_EVAL_FAILURE", isHardwareBackedEvalFail);
            // A new row must be added and an existing one updated, so the same emptiness test
            // chooses between them before the single DataAccess.update persists the change.
            if(dObj.isEmpty()){
            dObj.addRow(securityRow);
            } else {
                 dObj.updateRow(securityRow);
        }
            DataAccess.update(dObj);
        } catch (DataAccessException exp) {
            logger.log(Level.SEVERE, "InventoryManager() - updateSafetyNetForAndroidManagement : exception while writing the final attestation response details in DB ", exp);
        }
    }

    /**
     * Fills the map only for devices whose posture is POTENTIALLY_COMPROMISED; any other posture,
     * or a null one, gives an empty map, which callers read as all checks passed. Each detail's
     * risk is matched by substring against UNKNOWN_OS, COMPROMISED_OS, then
     * HARDWARE_BACKED_EVALUATION_FAILED, taking the first hit. A later detail for the same key
     * replaces the earlier advice.
     */
    private Map<String, String> getSafetyNetStatus(SecurityPosture securityPosture) {
        Map<String, String> safetyNetStatus = new HashMap();
        if (securityPosture != null && securityPosture.getDevicePosture() != null && securityPosture.getDevicePosture().equals("POTENTIALLY_COMPROMISED")) {
            List<PostureDetail> postureDetails = securityPosture.getPostureDetails();
            for (PostureDetail postureDetail : postureDetails) {
                if (postureDetail.getSecurityRisk().contains("UNKNOWN_OS")) {
                    safetyNetStatus.put("SAFETYNET_CTS", getAdviceForPostureDetail(postureDetail, "UNKNOWN_OS"));
                } else if (postureDetail.getSecurityRisk().contains("COMPROMISED_OS")) {
                    safetyNetStatus.put("SAFETYNET_BASIC_INTEGRITY", getAdviceForPostureDetail(postureDetail, "COMPROMISED_OS"));
                } else if (postureDetail.getSecurityRisk().contains("HARDWARE_BACKED_EVALUATION_FAILED")) {
                    safetyNetStatus.put("HARDWARE_BACKED_EVALUATION_FAILED", getAdviceForPostureDetail(postureDetail, "HARDWARE_BACKED_EVALUATION_FAILED"));
                }
            }
        }
        return safetyNetStatus;
    }

    /**
     * Uses only the first advice message: its en-US localized text if present, otherwise its
     * default message. Any exception, such as a missing or empty advice list, is logged and
     * returns the empty advice.
     */
    private String getAdviceForPostureDetail(PostureDetail postureDetail, String posture) {
        String advice = "";
        try {
            List<UserFacingMessage> message = postureDetail.getAdvice();
            advice = message.get(0).getLocalizedMessages().get("en-US") != null ? message.get(0).getLocalizedMessages().get("en-US") : message.get(0).getDefaultMessage();
        } catch (Exception exception) {
            logger.log(Level.INFO, "InventoryManager() - Exception while fetching advice for the security posture {0}", posture);
        }
        return advice;
    }
}
