/*
 * A scheduled task that checks the license-association events of one business store and retries
 * the app installs tied to them. The task reads the store ID, message type and scheduled time from
 * the event properties, then loads the events due at that time. For each event still pending
 * license association, it asks the VPP v2 "eventStatus" API for the event's result and records the
 * event as failed or retry-initiated. For each event that got a response, it marks the affected
 * device and catalog rows as failed or queues the install command again, clears the event link on
 * the asset rows, and sends the commands to devices in chunks. Each stage catches and logs its own
 * exceptions, so one failed stage does not stop the scheduler.
 */
package com.me.mdm.server.apps.businessstore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.vpp.VPPAssetsHandler;
import com.adventnet.sym.server.mdm.apps.vpp.VPPV2ResponseProcessor;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.server.apps.ios.vpp.VPPTokenDataHandler;
import com.me.mdm.server.apps.ios.vpp.VPPV2APIRequestHandler;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The scheduler framework calls executeTask with the properties it stored when scheduling; every
 * other method here is private and reached from that call.
 */
public class MDBusinessStoreEventTask implements SchedulerExecutionInterface {

    /**
     * All methods log to this shared named logger, so the retry flow for one store can be followed
     * in one log.
     */
    public Logger logger = Logger.getLogger("MDMBStoreLogger");

    @Override
    public void executeTask(Properties eventProps) {

        try {
            logger.log(Level.INFO, "VPP_V2_LOG: Entering MDBusinessStoreEventTask ");
            // A missing BUSINESSSTORE_ID or NEXT_SCHEDULE_TIME makes toString or parseLong throw;
            // the outer catch only logs it, so that run does nothing.
            Long businessStoreID = Long.parseLong(eventProps.get("BUSINESSSTORE_ID").toString());
            String messageType = (String) eventProps.get("MsgType");
            logger.log(Level.INFO, "MessageType: {0}: businessStoreID: {1}", new Object[]{messageType, businessStoreID});
            // Only "VppRetryEventScheduler" is handled; any other message type passes through the
            // switch without effect, and a null type throws and is caught below.
            switch (messageType) {
                case "VppRetryEventScheduler": {

                    Long currentTime = MDMUtil.getCurrentTimeInMillis();
                    Long nextScheduleTime = Long.parseLong(eventProps.get("NEXT_SCHEDULE_TIME").toString());
                    // The derived time gap is only logged, for example to see how late the
                    // scheduler fired; it does not change which events are processed.
                    Long timeDiff = currentTime - VPPTokenDataHandler.getActualTimeForTriggeringScheduler(nextScheduleTime);
                    logger.log(Level.INFO, "TimeDiff between current time and scheduledTime. {0}", new Object[]{timeDiff});
                    //This scheduler will handle both retry logic for app to devices and check for eventstatus
                    handleVPPEventRetry(businessStoreID, nextScheduleTime);
                    break;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while performing BusinessStoreEvent check task");
        }
    }

    /**
     * The events are selected by the exact scheduled time passed in, so only events due in this
     * run are checked. Event state is updated first, for every selected event. The per-event app
     * retry comes after that, so each event's row is already marked failed or retry-initiated
     * before its devices are touched.
     */
    private void handleVPPEventRetry(Long businessStoreID, Long nextScheduledTime) {
        try {
            logger.log(Level.INFO, "Inside:  handleVPPEventRetry: {0}", businessStoreID);
            HashMap<Long, String> eventIDToEventUUIDMap = MDBusinessStoreUtil.getEventsScheduledAtGivenTimeForBusinessStore(businessStoreID, nextScheduledTime);
            HashMap<Long, HashMap<String, Object>> eventResponseProps = new HashMap();
            if (!eventIDToEventUUIDMap.isEmpty()) {
                Set<Long> eventSet = eventIDToEventUUIDMap.keySet();
                List<Long> eventIDList = new ArrayList(eventSet);
                logger.log(Level.INFO, "Events which checked for Retry: eventIDToEventUUIDMap: {0}", new Object[]{eventIDToEventUUIDMap});

                HashMap<Long, Integer> eventStatusMap = MDBusinessStoreUtil.getEventStatusMap(eventIDList);
                for (Long eventID : eventSet) {
                    String eventUUID = eventIDToEventUUIDMap.get(eventID);
                    // Events with no entry in the status map default to 0 and are then compared
                    // like any stored status, so they are checked only if 0 equals the pending
                    // constant.
                    int status = eventStatusMap.getOrDefault(eventID, 0);

                    if (status == MDBusinessStoreEventConstants.LICENSE_ASSOCIATION_PENDING) {
                        logger.log(Level.INFO, "Performing event Check for eventID: {0} , eventUUID: {1}", new Object[]{eventID, eventUUID});
                        HashMap<String, Object> eventResponseProp = getEventResponse(eventUUID, businessStoreID);
                        // Events whose status call failed or returned nothing are left out of
                        // eventResponseProps. They therefore get no status change and no app retry
                        // in this run.
                        if (eventResponseProp != null && !eventResponseProp.isEmpty()) {
                            eventResponseProps.put(eventID, eventResponseProp);
                        }
                    } else {
                        logger.log(Level.INFO, "EventID: {0} => Status: {1}. Hence, not checking VPP event status", new Object[]{eventID, status});
                    }
                }
                // The full event set is passed, not only the events with responses; the method
                // skips events without a response itself.
                updateBusinessStoreEventDetails(eventSet, eventResponseProps, businessStoreID);

                logger.log(Level.INFO, "EventRepsonse of businessstoreID: {0} => eventResponse: {1}", new Object[]{businessStoreID, eventResponseProps});
                Set<Long> eventSetWithResponse = eventResponseProps.keySet();

                // Only events with a non-empty API response reach the app retry step.
                for (Long eventID : eventSetWithResponse) {
                    logger.log(Level.INFO, "Beginning to update eventSpecific resource to app retry handling");
                    handleAppRetry(eventID, eventIDToEventUUIDMap.get(eventID), eventResponseProps.get(eventID), businessStoreID);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in handleVPPEventRetry", e);
        }
    }

    /**
     * A fresh empty map is returned if the token lookup or the API call throws. A null map is
     * returned if processResponse yields null, which is why callers check both null and empty.
     */
    private HashMap<String, Object> getEventResponse(String eventUUID, Long businessStoreID) {
        HashMap<String, Object> eventResponseProps = new HashMap();
        try {
            String sToken = VPPTokenDataHandler.getVppToken(businessStoreID);
            JSONObject queryParams = new JSONObject();
            queryParams.put("eventId", eventUUID);
            Object eventResponse = VPPV2APIRequestHandler.processVPPRequestAndGetResponse(null, "eventStatus", sToken, queryParams, "GET");
            // The processed response is expected to carry keys such as "eventStatus", "status",
            // "numRequested", "errorNumber", "errorMessage" and "failures", which the later steps
            // read.
            eventResponseProps = (HashMap<String, Object>) VPPV2ResponseProcessor.processResponse(eventResponse, "eventStatus");

            if (eventResponseProps == null || eventResponseProps.isEmpty()) {
                logger.log(Level.WARNING, "VPP_V2_IMPROPER_RESPONSE: This case is not proper as event response shouldn't be empty");
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getEventResponse", e);
        }

        return eventResponseProps;
    }

    /**
     * Loads all the listed event rows in one query, changes them in memory, and writes them back
     * with one persistence update at the end. An event with failure data in its response becomes
     * EVENT_FAILED with its remarks. Any other event with a response becomes RETRY_INITIATED.
     */
    private void updateBusinessStoreEventDetails(Set<Long> eventList, HashMap<Long, HashMap<String, Object>> eventResponseProps, Long businessStoreID) {

        try {
            String remarks = null;
            JSONObject failures = null;
            logger.log(Level.INFO, "Entering updateBusinessStoreEventDetails for updating events for businessStoreID: {0}, eventList: {1}", new Object[]{businessStoreID, eventList});
            SelectQuery eventQuery = new SelectQueryImpl(Table.getTable("MdBusinessStoreEvents"));
            eventQuery.setCriteria(new Criteria(Column.getColumn("MdBusinessStoreEvents", "BS_EVENT_ID"), eventList.toArray(), 8));
            eventQuery.addSelectColumn(Column.getColumn("MdBusinessStoreEvents", "*"));

            DataObject eventDO = MDMUtil.getPersistence().get(eventQuery);
            if (!eventDO.isEmpty()) {
                for (Long eventID : eventList) {
                    HashMap<String, Object> eventResponseProp = eventResponseProps.get(eventID);
                    if (eventResponseProp != null && !eventResponseProp.isEmpty()) {
                        Row eventRow = eventDO.getRow("MdBusinessStoreEvents", new Criteria(Column.getColumn("MdBusinessStoreEvents", "BS_EVENT_ID"), eventID, 0));
                        int status = (int) eventRow.get("STATUS");
                        Long addedTime = (Long) eventRow.get("ADDED_TIME");
                        Long scheduleTime = (Long) eventRow.get("NEXT_SCHEDULE_TIME");

                        logger.log(Level.INFO, "Time between added time and eventScheduled time: {0}", new Object[]{addedTime,VPPTokenDataHandler.getActualTimeForTriggeringScheduler(scheduleTime) });

                        if (eventRow != null) {
                            logger.log(Level.INFO, "VPP_V2_LOG: Event Status: {0} for eventID: {1}, requestedCount: {2}, completedCount: {3}", new Object[]{eventResponseProp.get("eventStatus"), eventID, eventResponseProp.get("numRequested"), eventResponseProp.get("VppSync_CompletedCount")});
                            // A non-empty result here means the response held an error number, a
                            // failures object, or both.
                            Properties errorProp = checkAndGetEventFailureProps(eventResponseProp);
                            if (errorProp != null && !errorProp.isEmpty()) {
                                logger.log(Level.INFO, "VPP_V2_LOG: Event Failure : {0} => errorProp", new Object[]{eventID, errorProp});
                                eventRow.set("STATUS", MDBusinessStoreEventConstants.EVENT_FAILED);
                                // The top-level error message becomes the event's REMARKS, and the
                                // per-app failures JSON is stored as text in REMARKS_PARAMS, so
                                // both can be shown later without calling the API again.
                                remarks = (String) errorProp.get("errorMessage");
                                if (remarks != null) {
                                    eventRow.set("REMARKS", remarks);
                                }
                                failures = (JSONObject) errorProp.get("failures");
                                if (failures != null) {
                                    String failuresJSONStr = failures.toString();
                                    eventRow.set("REMARKS_PARAMS", failuresJSONStr);
                                }
                            } else {
                                eventRow.set("STATUS", MDBusinessStoreEventConstants.RETRY_INITIATED);
                            }
                            // updateRow only marks the row as changed inside eventDO; nothing
                            // reaches the database until the single update call after the loop.
                            eventDO.updateRow(eventRow);
                        } else {
                            logger.log(Level.WARNING, "EventRow cannot be null for eventID: {0}. EventStatus: {1}", new Object[]{eventID, status});
                        }
                    } else {
                        logger.log(Level.INFO, "EventResponseProps is empty. ");
                    }
                }
                // One write covers every row changed in the loop, so events with no response stay
                // as they were.
                MDMUtil.getPersistence().update(eventDO);

            } else {
                logger.log(Level.WARNING, "This case is IMPROPER. This must be verified");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updateBusinessStoreEventDetails", e);
        }
    }

    /**
     * Builds one query over the asset, collection, command, catalog and assignment tables, limited
     * to InstallApplication commands of collection rows in status 16 that belong to this event
     * through either a device or a user assignment. The event's IDs are written into the shared
     * response map before processing, because processAssetDOAndRetryAppDistribution reads
     * BUSINESSSTORE_ID and EVENT_UUID back from that map.
     */
    private void handleAppRetry(Long bsEventID, String eventUUID, HashMap<String, Object> eventResponseProps, Long businessStoreID) {
        logger.log(Level.INFO, "Entering  : handleAppRetry for bsEventID: {0}, eventUUID: {1}, eventResponseProps: {2}, businessStoreID: {3}", new Object[]{bsEventID, eventUUID, eventResponseProps, businessStoreID});
        try {
            if (eventResponseProps != null && !eventResponseProps.isEmpty()) {
                SelectQuery assetsQuery = VPPAssetsHandler.getAssetToResourceRelQuery(null, null);
                Criteria collectionStatusCriteria = new Criteria(Column.getColumn("CollnToResources", "STATUS"), 16, 0);
                Criteria installApplicationCmdCriteria = new Criteria(Column.getColumn("MdCommands", "COMMAND_TYPE"), "InstallApplication", 0);

                // An event can reach an asset through a device-based or a user-based assignment,
                // so the two event columns are OR-ed.
                Criteria eventCriteria = new Criteria(Column.getColumn("DEVICE_ASSIGNMENT_EVENTS", "BS_EVENT_ID"), bsEventID, 0).or(new Criteria(Column.getColumn("USER_ASSIGNMENT_EVENTS", "BS_EVENT_ID"), bsEventID, 0));
                assetsQuery.setCriteria(installApplicationCmdCriteria.and(eventCriteria).and(collectionStatusCriteria));
                assetsQuery.addSelectColumn(Column.getColumn("MdVppAsset", "VPP_ASSET_ID"));
                assetsQuery.addSelectColumn(Column.getColumn("MdVppAsset", "ADAM_ID"));
                assetsQuery.addSelectColumn(Column.getColumn("MdAppToCollection", "*"));
                assetsQuery.addSelectColumn(Column.getColumn("CollnToResources", "*"));
                assetsQuery.addSelectColumn(Column.getColumn("MdAppCatalogToResource", "*"));
                assetsQuery.addSelectColumn(Column.getColumn("MdStoreAssetToAppGroupRel", "*"));
                assetsQuery.addSelectColumn(Column.getColumn("MdCollectionCommand", "*"));
                assetsQuery.addSelectColumn(Column.getColumn("DEVICE_ASSIGNMENT_EVENTS", "*"));
                assetsQuery.addSelectColumn(Column.getColumn("USER_ASSIGNMENT_EVENTS", "*"));
                assetsQuery.addSelectColumn(Column.getColumn("MdVppAssetToManagedDeviceRel", "*"));
                assetsQuery.addSelectColumn(Column.getColumn("MdVppAssetToVppUserRel", "*"));
                assetsQuery.addSelectColumn(Column.getColumn("MdManagedUserToVppUserRel", "*"));
                assetsQuery.addSelectColumn(Column.getColumn("ManagedUserToDevice", "*"));

                DataObject eventDO = MDMUtil.getPersistence().get(assetsQuery);

                if (!eventDO.isEmpty()) {
                    // If neither assignment table came back, no asset is tied to this event and
                    // nothing is retried.
                    if (eventDO.containsTable("DEVICE_ASSIGNMENT_EVENTS") || eventDO.containsTable("USER_ASSIGNMENT_EVENTS")) {
                        eventResponseProps.put("BS_EVENT_ID", bsEventID);
                        eventResponseProps.put("EVENT_UUID", eventUUID);
                        eventResponseProps.put("BUSINESSSTORE_ID", businessStoreID);
                        processAssetDOAndRetryAppDistribution(bsEventID, eventDO, eventResponseProps);
                    } else {
                        logger.log(Level.WARNING, "Event to asset rel is empty of eventID: {0}", bsEventID);
                    }
                }
            } else {
                logger.log(Level.WARNING, "VPP_V2_IMPROPER_RESPONSE: Event Response is empty for bsEventID: {0}, eventUUID: {1}: businessStoreID: {2}", new Object[]{bsEventID, eventUUID, businessStoreID});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in handleAppRetry", e);
        }
    }

    /**
     * For each app-to-collection row, this finds the collection's command, the store asset through
     * the app group, and the asset's ADAM_ID, which keys the per-app failures. It then decides,
     * per device, whether to mark the install failed or queue the command again. After that it
     * clears BS_EVENT_ID on every returned asset-to-device and asset-to-user row, saves all row
     * changes in one update, and only then sends the queued commands.
     */
    private void processAssetDOAndRetryAppDistribution(Long bsEventID, DataObject assetDO, HashMap<String, Object> eventResponseProps) {

        HashMap<Long, ArrayList<Long>> deviceToCommandsMap = new HashMap();
        String remarks = null;
        try {
            logger.log(Level.INFO, "Entering processAssetDOAndRetryAppDistribution: {0}", eventResponseProps);
            JSONObject failures = null;
            String status = (String) eventResponseProps.get("status");
            Properties errorProp = checkAndGetEventFailureProps(eventResponseProps);
            if (errorProp != null && !errorProp.isEmpty()) {
                logger.log(Level.INFO, "Event Failure : {0} => errorProp", new Object[]{bsEventID, errorProp});
                remarks = (String) errorProp.get("errorMessage");
                failures = (JSONObject) errorProp.get("failures");
            }
            Iterator appToCollectionItr = assetDO.getRows("MdAppToCollection");
            while (appToCollectionItr.hasNext()) {
                Row appToCollectionRow = (Row) appToCollectionItr.next();
                Long collectionID = (Long) appToCollectionRow.get("COLLECTION_ID");
                Long appID = (Long) appToCollectionRow.get("APP_ID");

                Row mdCollectionCmdRow = assetDO.getRow("MdCollectionCommand",new Criteria(Column.getColumn("MdCollectionCommand", "COLLECTION_ID"), collectionID, 0));
                Long commandID = (Long) mdCollectionCmdRow.get("COMMAND_ID");

                // The store asset is found by joining the catalog row of this published app to the
                // asset-to-app-group row on APP_GROUP_ID.
                Row assetRowToAppGroupRelRow = assetDO.getRow("MdStoreAssetToAppGroupRel", new Criteria(Column.getColumn("MdAppCatalogToResource", "PUBLISHED_APP_ID"), appID, 0), new Join("MdAppCatalogToResource", "MdStoreAssetToAppGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
                Long assetID = (Long) assetRowToAppGroupRelRow.get("STORE_ASSET_ID");

                Row assetRow = assetDO.getRow("MdVppAsset", new Criteria(Column.getColumn("MdVppAsset", "VPP_ASSET_ID"), assetID, 0));
                String adamID = (String) assetRow.get("ADAM_ID");
                boolean ifAppAssociationFailed = false;
                String failureRemarks = null;
                // An app counts as failed only when the failures object has a key equal to its
                // ADAM_ID. A failed event that does not name this app still lets its devices be
                // retried.
                ifAppAssociationFailed = failures != null && failures.has(adamID);
                // Remarks are only built for a FAILED event status; for other statuses
                // failureRemarks stays null, which is only written on rows of apps named in the
                // failures object.
                if (status.equalsIgnoreCase("FAILED")) {

                    if(MDMStringUtils.isEmpty(remarks))
                    {
                        // remarks is declared outside the loop, so once this default is set it
                        // stays for later apps in the same event.
                        remarks = "dc.mdm.vpp.license_association_common_error";
                    }
                    if (failures != null && failures.length() > 0) {
                        JSONObject errorMap = failures.optJSONObject(adamID);
                        if (errorMap != null && errorMap.length() > 0) {
                            // The per-app remark is the fixed key, then "@@@", then the API's
                            // message. For example, "dc.mdm.vpp.license_association_error@@@"
                            // followed by the error text for that ADAM_ID, so the key and its
                            // parameter can be split apart later.
                            failureRemarks = "dc.mdm.vpp.license_association_error" + "@@@" + errorMap.getString("errorMessage");
                        }
                    }
                    // Apps without their own error entry fall back to the event-level remark or
                    // the common error key.
                    if (MDMStringUtils.isEmpty(failureRemarks)) {
                        failureRemarks = remarks;
                    }
                }
                // deviceToCommandsMap fills up across all collections, so one device collects
                // every command it should retry for this event.
                updateDeviceToAppStatusAndGetDeviceCommands(assetDO, deviceToCommandsMap, ifAppAssociationFailed, collectionID, status, failureRemarks, commandID, appID);
            }

            int deviceBasedAssignmentCount = 0;
            int userBasedAssignmentCount = 0;
            Iterator assetsItr = assetDO.getRows("MdVppAssetToManagedDeviceRel");
            if (assetDO.containsTable("MdVppAssetToManagedDeviceRel")) {

                while (assetsItr.hasNext()) {
                    Row assetToDeviceRow = (Row) assetsItr.next();
                    // Clearing BS_EVENT_ID unlinks each assignment row from this event; the
                    // counters only record how many rows were unlinked.
                    assetToDeviceRow.set("BS_EVENT_ID", null);
                    assetDO.updateRow(assetToDeviceRow);
                    ++deviceBasedAssignmentCount;
                }
            }

            if (assetDO.containsTable("MdVppAssetToVppUserRel")) {
                Iterator userAssetsItr = assetDO.getRows("MdVppAssetToVppUserRel");
                while (userAssetsItr.hasNext()) {
                    Row assetToUserRow = (Row) userAssetsItr.next();
                    assetToUserRow.set("BS_EVENT_ID", null);
                    assetDO.updateRow(assetToUserRow);
                    ++userBasedAssignmentCount;
                }
            }

            logger.log(Level.INFO, "RetryCount for Device Based Assignment(Device Count): {0}", deviceBasedAssignmentCount);
            logger.log(Level.INFO, "RetryCount for User Based Assignment(Device Count): {0}", userBasedAssignmentCount);
            // This single write saves the cleared event links and the failed statuses set in
            // updateDeviceToAppStatusAndGetDeviceCommands, so it must come after the loop above.
            MDMUtil.getPersistence().update(assetDO);

            Long businessStoreID = (Long) eventResponseProps.get("BUSINESSSTORE_ID");
            String eventUUID = (String) eventResponseProps.get("EVENT_UUID");

            // Commands are sent only after the database update, and only when at least one device
            // was queued.
            if (deviceToCommandsMap != null && !deviceToCommandsMap.isEmpty()) {
                logger.log(Level.INFO, "VPP_V2_LOG: Retrying the app association for failed devices of event: {0}, eventUUID: {1}, businessStoreID: {2}, deviceToCommandMap: {3}", new Object[]{bsEventID, eventUUID, businessStoreID, deviceToCommandsMap});
                retryAppToDevices(deviceToCommandsMap);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in processVPPEventStatusAndHandleRetry", e);
        }
    }
    /**
     * For each resource in the collection, the row is queued for retry when the event is COMPLETE
     * or PENDING or this app is not in the failures. Otherwise the row is set to status 7 with the
     * remark. For example, with status "FAILED" and the ADAM_ID listed in failures, every resource
     * row of that collection is marked failed and nothing is queued. The map is changed in place
     * and also returned.
     */
    private HashMap<Long, ArrayList<Long>> updateDeviceToAppStatusAndGetDeviceCommands(DataObject assetDO,
            HashMap<Long, ArrayList<Long>> deviceToCommandsMap,
            boolean ifAppAssociationFailed, Long collectionID, String status, String failureRemarks, Long commandID, Long appID) throws DataAccessException {
        Iterator collectionToResourceRowItr = assetDO.getRows("CollnToResources", new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, 0));
        while (collectionToResourceRowItr.hasNext()) {
            Row collectionToResRow = (Row) collectionToResourceRowItr.next();
            if (status.equalsIgnoreCase("COMPLETE") || status.equalsIgnoreCase("PENDING") || !ifAppAssociationFailed) {
                Long resourceID = (Long) collectionToResRow.get("RESOURCE_ID");
                ArrayList<Long> commandList = deviceToCommandsMap.get(resourceID);
                // The first command for a resource starts a new list; later collections append to
                // the same list, so one resource can hold several command IDs.
                if (commandList == null) {
                    commandList = new ArrayList();
                }
                commandList.add(commandID);
                deviceToCommandsMap.put(resourceID, commandList);
            } else {
                collectionToResRow.set("STATUS", 7); //failed
                collectionToResRow.set("REMARKS", failureRemarks);
                // Only the in-memory row changes here; the caller's persistence update writes it.
                assetDO.updateRow(collectionToResRow);
            }
        }
        // A failed app also marks every catalog row of that published app as failed, with the same
        // remark as its collection rows.
        if(ifAppAssociationFailed){
            Iterator appCatalogToResRowItr = assetDO.getRows("MdAppCatalogToResource", new Criteria(Column.getColumn("MdAppCatalogToResource", "PUBLISHED_APP_ID"), appID, 0));
            while(appCatalogToResRowItr.hasNext()){
            Row appCatalogToResourceRow = (Row) appCatalogToResRowItr.next();
            appCatalogToResourceRow.set("STATUS", 7); //failed
            appCatalogToResourceRow.set("REMARKS", failureRemarks);
            assetDO.updateRow(appCatalogToResourceRow);
            }
        }
        return deviceToCommandsMap;
    }

    /**
     * Commands are assigned one chunk at a time, so a large device set is never passed in a single
     * call. The notification goes out once, for all devices across all chunks, after every chunk
     * has been assigned.
     */
    private void retryAppToDevices(HashMap<Long, ArrayList<Long>> deviceToCommandsMap) {
        try {
            List<HashMap<Long, ArrayList<Long>>> deviceToCommandMapList = getDeviceCmdMapSplitListForAssociation(deviceToCommandsMap);
            for (int i = 0; i < deviceToCommandMapList.size(); i++) {
                DeviceCommandRepository.getInstance().assignCommandToDevices(deviceToCommandMapList.get(i), 1);
            }
            Set<Long> deviceSet = deviceToCommandsMap.keySet();
            List<Long> resourceList = new ArrayList(deviceSet);
            NotificationHandler.getInstance().addNotification(resourceList, 1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in associateCmdToDevices", e);
        }
    }

    /**
     * Never returns null: without "errorNumber" or "failures" in the response it returns empty
     * Properties, which callers read as no failure. The error number and message are copied
     * together, only when "errorNumber" is present.
     */
    private Properties checkAndGetEventFailureProps(HashMap<String, Object> eventResponseProp) {
        Properties errorProp = new Properties();
        if (eventResponseProp != null && !eventResponseProp.isEmpty()) {
            if (eventResponseProp.containsKey("errorNumber")) {
                errorProp.put("errorNumber", eventResponseProp.get("errorNumber"));
                errorProp.put("errorMessage", eventResponseProp.get("errorMessage"));
            }
            if (eventResponseProp.containsKey("failures")) {
                errorProp.put("failures", eventResponseProp.get("failures"));
            }
        }
        return errorProp;
    }

    /**
     * Splits the device-to-commands map into maps of at most command_res_size devices, 500 when
     * the property is unset. A chunk is closed only when the next device arrives and the current
     * chunk is full. For example, 1200 devices give chunks of 500, 500 and 200, and exactly 1000
     * give two chunks of 500 with no empty third one. An empty input still yields one empty map.
     */
    private List<HashMap<Long, ArrayList<Long>>> getDeviceCmdMapSplitListForAssociation(HashMap<Long, ArrayList<Long>> deviceToCommandMap) throws Exception {
        List<HashMap<Long, ArrayList<Long>>> deviceToCommandMapList = new ArrayList();

        Set<Long> resourceSet = deviceToCommandMap.keySet();
        String chunkSizeStr = MDMUtil.getInstance().getMDMApplicationProperties().getProperty("command_res_size");
        int resSize = (chunkSizeStr==null)?500:Integer.parseInt(chunkSizeStr);

        HashMap<Long, ArrayList<Long>> tempDeviceToCommandMap = new HashMap();

        for (Long resourceID : resourceSet) {
            if (tempDeviceToCommandMap.size() == resSize) {
                deviceToCommandMapList.add(tempDeviceToCommandMap);
                tempDeviceToCommandMap = new HashMap();
            }
            tempDeviceToCommandMap.put(resourceID, deviceToCommandMap.get(resourceID));

        }
        // The last, possibly partial chunk is added after the loop, because the loop only adds a
        // chunk when another device follows it.
        deviceToCommandMapList.add(tempDeviceToCommandMap);
        return deviceToCommandMapList;
    }
}
