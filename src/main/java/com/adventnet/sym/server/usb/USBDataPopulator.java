/*
 * Stores USB device details and connect or disconnect events reported by an agent for one managed
 * computer. populateUSBEventAndDetails resolves the computer's resource ID, upserts one
 * device-details row per distinct device instance ID, then writes that computer's events. A map
 * from instance ID to details row is shared by both phases. The details phase must run first,
 * because the event phase reads USB_DEVICE_ID from that map and only visits devices it holds. Work
 * is done in batches of up to 1500, each persisted on its own, so a failed batch is logged and the
 * next batch still runs.
 */
package com.adventnet.sym.server.usb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.usb.ComputerDetails;
import com.me.dc.som.core.Computer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.MultiKeyMap;
import org.json.JSONObject;

public class USBDataPopulator {

    private static final int BATCH_SIZE = 4000;

    Logger logger = Logger.getLogger("USBReportLogger");

    private USBDataPopulator() {
    }

    private static USBDataPopulator stUSBDataPopulator;

    /**
     * Creates the shared instance lazily on first call and returns that same instance afterwards.
     */
    public static USBDataPopulator getInstance() {
        if (stUSBDataPopulator == null) {
            stUSBDataPopulator = new USBDataPopulator();
        }
        return stUSBDataPopulator;
    }

    /**
     * Logs and swallows every exception, so a caller never learns whether any rows were written.
     * An empty or null DataObject is logged and ignored.
     */
    public void populateUSBEventAndDetails(DataObject xmlDO, ComputerDetails computerDetails) {
        try {
            if (xmlDO == null || xmlDO.isEmpty()) {
                logger.log(Level.WARNING, "USBDataPopulator::populateUSBEventAndDetails : Dataobject is empty");
                return;
            }
            Long resourceId = getResourceId(computerDetails);
            Map<String, Row> deviceInstanceStore = new HashMap();
            
            logger.log(Level.INFO, "{0}::populateUSBEventAndDetails :"
                    + "lResourceId : {1} : ComputerName : {2} : DomainName  : {3} :lCustomenrId: {4} :UniqueValue: {5} :osPlatForm: {6}",
                    new Object[]{USBDataPopulator.class.getSimpleName(), resourceId, computerDetails.strComputerName, computerDetails.strDomainName, computerDetails.lCustomerId, computerDetails.strUniqueValue, computerDetails.osPlatForm});

            // Runs before the event phase because that phase reads USB_DEVICE_ID from the map this
            // call fills, and skips any device missing from it.
            upsertUSBDeviceDetails(xmlDO, deviceInstanceStore);
            addUSBDeviceEvents(xmlDO, resourceId, deviceInstanceStore);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "USBDataPopulator::populateUSBEventAndDetails Exception : ", ex);
        }
    }

    /**
     * The stream filter keeps only the first agent row for each DEVICE_INSTANCE_ID, because
     * distinctSet.add returns false for repeats; a null instance ID throws and abandons the whole
     * call. The kept rows are copied into JSON objects holding the six device columns.
     */
    private void upsertUSBDeviceDetails(DataObject xmlDO, Map<String, Row> deviceInstanceStore) throws DataAccessException {
        Set<String> distinctSet = new HashSet<>();
        List<JSONObject> deviceDetails = xmlDO.getRowsAsStream("InvAgentUSBDeviceEvents")
                .filter(row -> distinctSet.add(row.get("DEVICE_INSTANCE_ID").toString()))
                .sequential()
                .map(row -> {
                    JSONObject deviceDetailsJO = new JSONObject();
                    deviceDetailsJO.put("DEVICE_TYPE", row.get("DEVICE_TYPE"));
                    deviceDetailsJO.put("DEVICE_INSTANCE_ID", row.get("DEVICE_INSTANCE_ID"));
                    deviceDetailsJO.put("PARENT_INSTANCE_ID", row.get("PARENT_INSTANCE_ID"));
                    deviceDetailsJO.put("DEVICE_NAME", row.get("DEVICE_NAME"));
                    deviceDetailsJO.put("DEVICE_MANUFACTURER", row.get("DEVICE_MANUFACTURER"));
                    deviceDetailsJO.put("DEVICE_GUID", row.get("DEVICE_GUID"));
                    return deviceDetailsJO;
                }).collect(Collectors.toList());

        // Splitting into slices of 1500 bounds the size of the IN clause used in the lookup. For
        // example, 3200 devices give slices 0–1499, 1500–2999 and 3000–3199.
        int criteriaBatchSize = 1500;
        int size = deviceDetails.size();
        for (int start = 0; start < size; start += criteriaBatchSize) {
            try {
                DataObject writableDO = SyMUtil.getPersistence().constructDataObject();
                List<JSONObject> deviceDetailsBatch = deviceDetails.subList(start, Math.min(start + criteriaBatchSize, size));
                // Must run before the upsert step, which chooses between update and insert by
                // whether the instance ID is already in the map.
                populateDeviceInstanceStoreForBatch(deviceDetailsBatch, writableDO, deviceInstanceStore);
                upsertUSBDeviceDetailsBatch(deviceDetailsBatch, writableDO, deviceInstanceStore);
                // Each slice gets its own DataObject and its own update call, so a
                // DataAccessException rolls back nothing from earlier slices and the loop moves
                // on.
                SyMUtil.getPersistence().update(writableDO);
            } catch (DataAccessException ex) {
                logger.log(Level.SEVERE, "{0}::upsertUSBDeviceDetails batch start - {1} ; Exception : {2} ", new Object[]{USBDataPopulator.class.getSimpleName(), start, ex});
            }
        }
    }

    /**
     * Loads the stored details rows whose instance IDs appear in this slice and records them in
     * the shared map.
     */
    private void populateDeviceInstanceStoreForBatch(List<JSONObject> deviceDetailsBatch, DataObject writableDO, Map<String, Row> deviceInstanceStore) throws DataAccessException {
        List<Object> deviceInstanceIds = deviceDetailsBatch.stream().parallel().map(detail -> detail.get("DEVICE_INSTANCE_ID"))
                .collect(Collectors.toList());
        Criteria criteria = new Criteria(Column.getColumn("InvUSBDeviceDetails", "DEVICE_INSTANCE_ID"), deviceInstanceIds.toArray(), QueryConstants.IN);
        DataObject deviceDetailsDO = DataAccess.get("InvUSBDeviceDetails", criteria);
        Set<String> uniqueFinderSet = new HashSet<>();
        // The uniqueness filter is needed because Collectors.toMap throws IllegalStateException on
        // a duplicate key. If the table holds two rows for one instance ID, the first one streamed
        // is used.
        Map<String, Row> deviceInstanceMap = deviceDetailsDO.getRowsAsStream("InvUSBDeviceDetails")
                .filter(row -> uniqueFinderSet.add(row.get("DEVICE_INSTANCE_ID").toString()))
                .collect(Collectors.toMap(
                        row -> row.get("DEVICE_INSTANCE_ID").toString(),
                        row -> row
                ));
        if (deviceInstanceMap != null && !deviceInstanceMap.isEmpty()) {
            deviceInstanceStore.putAll(deviceInstanceMap);
        }
        // Merging the loaded rows into the writable DataObject lets later updateRow calls on those
        // same rows be saved by that DataObject's update.
        writableDO.merge(deviceDetailsDO);
    }

    /**
     * A DataAccessException for one device is logged and the loop goes on to the next device in
     * the slice.
     */
    private void upsertUSBDeviceDetailsBatch(List<JSONObject> deviceDetails, DataObject writableDO, Map<String, Row> deviceInstanceStore) {
        for (JSONObject deviceDetail : deviceDetails) {
            try {
                String deviceInstanceId = deviceDetail.get("DEVICE_INSTANCE_ID").toString();
                if (deviceInstanceStore.containsKey(deviceInstanceId)) {
                    updateUSBDeviceDetailsRow(deviceDetail, writableDO, deviceInstanceStore);
                } else {
                    addUSBDeviceDetailsRow(deviceDetail, writableDO, deviceInstanceStore);
                }
            } catch (DataAccessException ex) {
                logger.log(Level.SEVERE, "{0}::upsertUSBDeviceDetailsBatch device detail - {1} ; Exception : {2} ", new Object[]{USBDataPopulator.class.getSimpleName(), deviceDetail, ex});
            }
        }
    }

    /**
     * Only PARENT_INSTANCE_ID is ever changed on an existing row, and only to fill a gap. For
     * example, a stored null with a new value "X" becomes "X", but a stored "A" is never replaced
     * by "B". The other columns keep their stored values.
     */
    private void updateUSBDeviceDetailsRow(JSONObject deviceDetail, DataObject writableDO, Map<String, Row> deviceInstanceStore) throws DataAccessException {
        Row row = deviceInstanceStore.get(deviceDetail.get("DEVICE_INSTANCE_ID").toString());

        Object dbParentInstanceId = row.get("PARENT_INSTANCE_ID");
        Object newParentInstanceId = deviceDetail.opt("PARENT_INSTANCE_ID");
        // To update the parent instance id
        if ((dbParentInstanceId == null || dbParentInstanceId.toString().isEmpty())
                && (newParentInstanceId != null && !newParentInstanceId.toString().isEmpty())) {

            row.set("PARENT_INSTANCE_ID", newParentInstanceId);
            writableDO.updateRow(row);
        }

    }

    /**
     * Builds a new details row, adds it to the writable DataObject, and records it in the shared
     * map so the event phase can find it.
     */
    private void addUSBDeviceDetailsRow(JSONObject deviceDetail, DataObject writableDO, Map<String, Row> deviceInstanceStore) throws DataAccessException {
        String deviceType = deviceDetail.get("DEVICE_TYPE").toString();
        String deviceInstanceId = deviceDetail.get("DEVICE_INSTANCE_ID").toString();
        Integer deviceTypeId = USBDataUtil.getInstance().getDeviceTypeId(deviceType);
        // If the reported device type has no known type ID, no row is created and the instance ID
        // stays out of the map. As a result, none of that device's events are stored either.
        if (deviceTypeId == null) {
            logger.log(Level.INFO, "{0}::addUSBDeviceDetailsRow Dropping USB device event. Device Type = {1}", new Object[]{USBDataPopulator.class.getSimpleName(), deviceType});
            return;
        }

        Row row = new Row("InvUSBDeviceDetails");
        row.set("USB_DEVICE_TYPE_ID", deviceTypeId);
        row.set("DEVICE_INSTANCE_ID", deviceInstanceId);
        // JSONObject.opt returns null for an absent key, so optional columns are set to null
        // rather than failing.
        row.set("PARENT_INSTANCE_ID", deviceDetail.opt("PARENT_INSTANCE_ID"));
        row.set("DEVICE_NAME", deviceDetail.opt("DEVICE_NAME"));
        row.set("DEVICE_MANUFACTURER", deviceDetail.opt("DEVICE_MANUFACTURER"));
        row.set("DEVICE_GUID", deviceDetail.opt("DEVICE_GUID"));
        writableDO.addRow(row);
        deviceInstanceStore.put(deviceInstanceId, row);
    }

    /**
     * Walks the devices in the shared map and collects each one's agent event rows into new event
     * rows for this computer. Full batches are handed to addUSBEventsForBatch for duplicate
     * checking and saving.
     */
    private void addUSBDeviceEvents(DataObject xmlDO, Long resourceId, Map<String, Row> deviceInstanceStore) {
        int criteriaBatchSize = 1500;

        Criteria resourceIdCriteria = new Criteria(Column.getColumn("InvUSBDeviceEvents", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        for (String deviceInstanceId : deviceInstanceStore.keySet()) {
            try {
                int counter = 0;
                List<Row> deviceEventsRowBatch = new ArrayList<>();
                // Device ID comes from the details row in the map; that row was either loaded from
                // the table or added during the details phase.
                Object usbDeviceId = deviceInstanceStore.get(deviceInstanceId).get("USB_DEVICE_ID");
                Criteria usbDeviceIdCriteria = new Criteria(Column.getColumn("InvUSBDeviceEvents", "USB_DEVICE_ID"), usbDeviceId, QueryConstants.EQUAL);
                // Picks out of the agent data only the events for this instance ID.
                Iterator itr = xmlDO.getRows("InvAgentUSBDeviceEvents", new Criteria(Column.getColumn("InvAgentUSBDeviceEvents", "DEVICE_INSTANCE_ID"), deviceInstanceId, QueryConstants.EQUAL));
                while (itr.hasNext()) {
                    Row xmlRow = (Row) itr.next();
                    // Agent times are multiplied by 1000 to get milliseconds, so 5 becomes 5000. A
                    // non-numeric or missing value throws an exception that this loop does not
                    // catch. That exception ends the whole call, leaving the remaining devices
                    // unprocessed.
                    long deviceEventTime = Long.parseLong(xmlRow.get("DEVICE_EVENT_TIME").toString()) * 1000L;
                    long insertedTime = Long.parseLong(xmlRow.get("DEVICE_INSERTED_TIME").toString()) * 1000L;
                    long removedTime = Long.parseLong(xmlRow.get("DEVICE_REMOVED_TIME").toString()) * 1000L;

                    Row deviceEventsRow = new Row("InvUSBDeviceEvents");
                    deviceEventsRow.set("RESOURCE_ID", resourceId);
                    deviceEventsRow.set("USB_DEVICE_ID", usbDeviceId);
                    deviceEventsRow.set("DEVICE_EVENT_TYPE", xmlRow.get("DEVICE_EVENT_TYPE"));
                    deviceEventsRow.set("CONNECTED_USER", xmlRow.get("CONNECTED_USER"));
                    deviceEventsRow.set("DEVICE_INSERTED_TIME", insertedTime);
                    deviceEventsRow.set("DEVICE_REMOVED_TIME", removedTime);
                    deviceEventsRow.set("TIME_DURATION", xmlRow.get("TIME_DURATION"));
                    deviceEventsRow.set("DEVICE_EVENT_TIME", deviceEventTime);
                    deviceEventsRow.set("DEVICE_EVENT_DBUPDATED_TIME", System.currentTimeMillis());
                    deviceEventsRow.set("STATUS", xmlRow.get("STATUS"));

                    deviceEventsRowBatch.add(deviceEventsRow);
                    // The post-increment compares the count from before the current row. As a
                    // result, the first flush happens when the 1501st row has been added, and the
                    // counter then restarts at 0.
                    if (counter++ >= criteriaBatchSize) {
                        addUSBEventsForBatch(deviceEventsRowBatch, resourceIdCriteria.and(usbDeviceIdCriteria));
                        deviceEventsRowBatch = new ArrayList<>();
                        counter = 0;
                    }
                }
                // Flushes whatever remains after the loop for this device.
                addUSBEventsForBatch(deviceEventsRowBatch, resourceIdCriteria.and(usbDeviceIdCriteria));
            } catch (DataAccessException ex) {
                logger.log(Level.SEVERE, "{0}::addUSBDeviceEvents batch criteria : {1} ; Exception : {2} ", new Object[]{USBDataPopulator.class.getSimpleName(), resourceIdCriteria, ex});
            }
        }
    }

    /**
     * Drops every row in the batch whose DEVICE_EVENT_TIME already exists for the same resource
     * and device. This is what stops a resent event from being stored twice; event time is the
     * only column compared.
     */
    private void addUSBEventsForBatch(List<Row> deviceEventsRowBatch, Criteria batchCriteria) {
        try {
            List<Object> deviceEventTimes = deviceEventsRowBatch.stream().parallel().map(row -> row.get("DEVICE_EVENT_TIME"))
                    .collect(Collectors.toList());
            Criteria deviceEventTimeCriteria = new Criteria(Column.getColumn("InvUSBDeviceEvents", "DEVICE_EVENT_TIME"), deviceEventTimes.toArray(), QueryConstants.IN);
            logger.log(Level.FINE, "{0}::addUSBEventsForBatch : Criteria : {1}", new Object[]{USBDataPopulator.class.getSimpleName(), deviceEventTimeCriteria});
            // A single query fetches all the existing events that could collide with this batch.
            // Each row is then checked against that result in memory rather than with one query
            // per row.
            DataObject deviceEventDO = DataAccess.get("InvUSBDeviceEvents", batchCriteria.and(deviceEventTimeCriteria));
            for (Row deviceEventsRowInBatch : deviceEventsRowBatch) {
                Criteria criteria = new Criteria(Column.getColumn("InvUSBDeviceEvents", "DEVICE_EVENT_TIME"), deviceEventsRowInBatch.get("DEVICE_EVENT_TIME"), QueryConstants.EQUAL);
                Row row = deviceEventDO.getRow("InvUSBDeviceEvents", criteria);
                if (row == null) {
                    deviceEventDO.addRow(deviceEventsRowInBatch);
                }

            }
            // Any failure is logged with the batch criteria and swallowed, so later devices are
            // still processed.
            SyMUtil.getPersistence().update(deviceEventDO);
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "{0}::addUSBEventsForBatch batch criteria : {1} ; Exception : {2} ", new Object[]{USBDataPopulator.class.getSimpleName(), batchCriteria, ex});
        }
    }

    private DataObject persistDOBatch(DataObject newEventDO) throws DataAccessException {
        return persistDOBatch(newEventDO, BATCH_SIZE);
    }

    private DataObject persistDOBatch(DataObject newEventDO, int batchSize) throws DataAccessException {
        if (newEventDO.getOperations().size() >= batchSize || newEventDO.getRowsAsStream("InvUSBDeviceDetails").count() >= batchSize * 2) {
            SyMUtil.getPersistence().update(newEventDO);
            newEventDO = SyMUtil.getPersistence().constructDataObject();
        }
        return newEventDO;
    }

    private MultiKeyMap convertDeviceEventDOtoMap(DataObject dO) throws DataAccessException {
        MultiKeyMap deviceEventStore = new MultiKeyMap();
        dO.getRowsAsStream("InvUSBDeviceEvents").forEach(row -> {
            Long resourceId = (Long) row.get("RESOURCE_ID");
            Long usbDeviceId = (Long) row.get("USB_DEVICE_ID");
            Long eventTime = (Long) row.get("DEVICE_EVENT_TIME");
            if (!deviceEventStore.containsKey(resourceId, usbDeviceId, eventTime)) {
                deviceEventStore.put(resourceId, usbDeviceId, eventTime, Boolean.TRUE);
            }
        });
        return deviceEventStore;
    }

    private Long getResourceId(ComputerDetails computerDetails) throws Exception {

        // A resource ID already carried in the details is used as is. Otherwise the ID is looked
        // up from the computer's name, domain, customer, unique value and OS platform.
        Long resourceId = computerDetails.lResourceId == null
                ? SoMComputerUtil.getInstance().getManagedCompResourceId(new Computer(computerDetails.strComputerName, computerDetails.strDomainName, computerDetails.lCustomerId, computerDetails.strUniqueValue, computerDetails.osPlatForm))
                : computerDetails.lResourceId;
        return resourceId;
    }

}
