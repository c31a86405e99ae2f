package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's base of DCEventLogUtil: the framework's event log (addEvent) with the rows that the
 * product's event entries are made of: EventLog, EventTimeDuration, ResourceEventLogRel,
 * RDSConnectionReason and CustomerEventLog, and the links of an entry to a task.
 */
public class DCEventLogUtilCore extends com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil {

    private static Logger eventLogger = Logger.getLogger("EventLogLogger");

    protected DCEventLogUtilCore() {
    }

    /** True when the server is set (SyM parameter CUSTOM_FIX_ENABLED) to log each event under the user's login name and e-mail. */
    public static boolean isCustomFixEnabled() {
        try {
            return Boolean.parseBoolean(SyMUtil.getSyMParameter("CUSTOM_FIX_ENABLED"));
        } catch (Exception ex) {
            eventLogger.log(Level.WARNING, "Exception while reading CUSTOM_FIX_ENABLED", ex);
        }
        return false;
    }

    /** The user name with all but its first and last characters hidden, for log lines. */
    public String getMaskedUsername(String userName) {
        if (userName == null || userName.length() <= 2) {
            return userName;
        }
        StringBuilder masked = new StringBuilder().append(userName.charAt(0));
        for (int i = 1; i < userName.length() - 1; i++) {
            masked.append('*');
        }
        return masked.append(userName.charAt(userName.length() - 1)).toString();
    }

    /** The login name (userName) and e-mail (userEmail) of the user; empty when the user is unknown. */
    public Map getUserInfo(String userName) {
        Map userInfo = new HashMap();
        try {
            Long userID = com.me.devicemanagement.framework.server.authentication.DMUserHandler.getUserID(userName);
            if (userID != null) {
                String email = com.adventnet.sym.server.authentication.SoMUserHandler.getContactInfoProp(userID).getProperty("EMAIL_ID");
                userInfo.put("userName", userName);
                userInfo.put("userEmail", email == null ? "" : email);
            }
        } catch (Exception ex) {
            eventLogger.log(Level.WARNING, "Exception while getting the user info of " + getMaskedUsername(userName), ex);
        }
        return userInfo;
    }

    /** A new EventLog row, stamped now; not yet stored. */
    public Row getEventLogRow(int eventID, String userName, String remarks, Object remarksArgs, String userEmail) {
        Row row = new Row("EventLog");
        row.set("EVENT_ID", eventID);
        row.set("LOGON_USER_NAME", userName);
        row.set("EVENT_REMARKS", remarks);
        row.set("EVENT_REMARKS_ARGS", remarksArgs == null ? null : String.valueOf(remarksArgs));
        row.set("EVENT_TIMESTAMP", System.currentTimeMillis());
        if (userEmail != null) {
            row.set("LOGON_USER_EMAIL", userEmail);
        }
        return row;
    }

    public Row getEventTimeDurationRow(Object eventLogId, Long startTime, long endTime, String viewerIP, String promptStatus) {
        Row row = new Row("EventTimeDuration");
        row.set("EVENT_LOG_ID", eventLogId);
        row.set("EVENT_START_TIME", startTime);
        row.set("EVENT_END_TIME", endTime);
        row.set("VIEWER_IP", viewerIP);
        row.set("PROMPT_STATUS", promptStatus);
        return row;
    }

    public Row getResourceEventLogRelRow(Object eventLogId, Long resourceID, String computerName, String domainName) {
        Row row = new Row("ResourceEventLogRel");
        row.set("EVENT_LOG_ID", eventLogId);
        row.set("RESOURCE_ID", resourceID);
        row.set("RESOURCE_NAME", computerName);
        row.set("DOMAIN_NAME", domainName);
        return row;
    }

    public Row getRDSConnectionReasonRow(Object eventLogId, String reasonMessage) {
        Row row = new Row("RDSConnectionReason");
        row.set("EVENT_LOG_ID", eventLogId);
        row.set("REASON_MESSAGE", reasonMessage);
        return row;
    }

    public Row getCustomerEventLogRow(Object eventLogId, Long customerID) {
        Row row = new Row("CustomerEventLog");
        row.set("EVENT_LOG_ID", eventLogId);
        row.set("CUSTOMER_ID", customerID);
        return row;
    }

    /** Stores a new EventLog entry and returns its id; null when it cannot be stored. */
    public Long addEventLogEntry(int eventID, String userName, String remarks, Object remarksArgs) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            dataObject.addRow(getEventLogRow(eventID, userName, remarks, remarksArgs, null));
            dataObject = persistence.add(dataObject);
            return (Long) dataObject.getFirstValue("EventLog", "EVENT_LOG_ID");
        } catch (Exception ex) {
            eventLogger.log(Level.WARNING, "Exception while adding event " + eventID, ex);
        }
        return null;
    }

    /** Links the entry to the customer; nothing when either is null. */
    public void addCustomerEventLog(Long eventLogID, Long customerID) {
        if (eventLogID == null || customerID == null) {
            return;
        }
        try {
            Persistence persistence = SyMUtil.getPersistence();
            Criteria criteria = new Criteria(Column.getColumn("CustomerEventLog", "EVENT_LOG_ID"), eventLogID, QueryConstants.EQUAL);
            if (persistence.get("CustomerEventLog", criteria).isEmpty()) {
                DataObject dataObject = persistence.constructDataObject();
                dataObject.addRow(getCustomerEventLogRow(eventLogID, customerID));
                persistence.add(dataObject);
            }
        } catch (Exception ex) {
            eventLogger.log(Level.WARNING, "Exception while linking event " + eventLogID + " to customer " + customerID, ex);
        }
    }

    /** The entry linked to the task and the item in the link table (TASK_ID, the item column, EVENT_LOG_ID); null when none. */
    public Long getEventLogID(Long taskID, Object itemID, String tableName, String columnName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), itemID, QueryConstants.EQUAL);
            if (taskID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "TASK_ID"), taskID, QueryConstants.EQUAL));
            }
            DataObject dataObject = SyMUtil.getPersistence().get(tableName, criteria);
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue(tableName, "EVENT_LOG_ID");
            }
        } catch (Exception ex) {
            eventLogger.log(Level.WARNING, "Exception while reading " + tableName + " for task " + taskID, ex);
        }
        return null;
    }

    /**
     * Stores an event with its time span (now), the resource it concerns (resMap keys resourceID,
     * computerName, domainName) and its customer; returns the new id or null.
     */
    public Long addEvent(int eventID, String userName, HashMap resMap, String remarks, boolean updateTime, Long customerID) {
        return addEvent(eventID, userName, resMap, remarks, null, customerID, null);
    }

    protected Long addEvent(int eventID, String userName, HashMap resMap, String remarks, Object remarksArgs, Long customerID, Long eventTime) {
        try {
            long now = eventTime != null ? eventTime : System.currentTimeMillis();
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            Row eventLogRow = getEventLogRow(eventID, userName, remarks, remarksArgs, null);
            eventLogRow.set("EVENT_TIMESTAMP", now);
            dataObject.addRow(eventLogRow);
            Object eventLogId = eventLogRow.get("EVENT_LOG_ID");
            dataObject.addRow(getEventTimeDurationRow(eventLogId, now, now, null, null));
            if (resMap != null && resMap.get("resourceID") != null) {
                dataObject.addRow(getResourceEventLogRelRow(eventLogId, (Long) resMap.get("resourceID"),
                        (String) resMap.get("computerName"), (String) resMap.get("domainName")));
            }
            if (customerID != null) {
                dataObject.addRow(getCustomerEventLogRow(eventLogId, customerID));
            }
            dataObject = persistence.add(dataObject);
            return (Long) dataObject.getFirstValue("EventLog", "EVENT_LOG_ID");
        } catch (Exception ex) {
            eventLogger.log(Level.WARNING, "Exception while adding event " + eventID, ex);
        }
        return null;
    }

    /**
     * Updates the entry when it is there: event, remarks and, with updateTime, the end of its time
     * span; otherwise stores a new entry.
     */
    public void addorUpdateEvent(Long eventLogID, int eventID, String userName, HashMap resMap, String remarks, Object remarksArgs, boolean updateTime, Long customerID) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = eventLogID == null ? null
                    : persistence.get("EventLog", new Criteria(Column.getColumn("EventLog", "EVENT_LOG_ID"), eventLogID, QueryConstants.EQUAL));
            if (dataObject == null || dataObject.isEmpty()) {
                addEvent(eventID, userName, resMap, remarks, remarksArgs, customerID, null);
                return;
            }
            Row row = dataObject.getRow("EventLog");
            row.set("EVENT_ID", eventID);
            row.set("LOGON_USER_NAME", userName);
            row.set("EVENT_REMARKS", remarks);
            row.set("EVENT_REMARKS_ARGS", remarksArgs == null ? null : String.valueOf(remarksArgs));
            dataObject.updateRow(row);
            persistence.update(dataObject);
            if (updateTime) {
                DataObject durationDO = persistence.get("EventTimeDuration", new Criteria(Column.getColumn("EventTimeDuration", "EVENT_LOG_ID"), eventLogID, QueryConstants.EQUAL));
                Row durationRow = durationDO.getRow("EventTimeDuration");
                if (durationRow != null) {
                    durationRow.set("EVENT_END_TIME", System.currentTimeMillis());
                    durationDO.updateRow(durationRow);
                    persistence.update(durationDO);
                }
            }
        } catch (Exception ex) {
            eventLogger.log(Level.WARNING, "Exception while updating event " + eventLogID, ex);
        }
    }

    /**
     * Stores the event once for each resource in resMap (resourceID to computer name) or once when
     * it names none, at the given time (now when null).
     */
    public void addEventForAll(Integer eventID, String userName, HashMap resMap, String remarks, Object remarksArgs, boolean updateTime, Long customerID, Object unused, Long eventTimeStamp) {
        if (resMap == null || resMap.isEmpty() || resMap.containsKey("resourceID")) {
            addEvent(eventID, userName, resMap, remarks, remarksArgs, customerID, eventTimeStamp);
            return;
        }
        Iterator entries = resMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            HashMap single = new HashMap();
            single.put("resourceID", entry.getKey() instanceof Long ? entry.getKey() : Long.valueOf(String.valueOf(entry.getKey())));
            single.put("computerName", entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            addEvent(eventID, userName, single, remarks, remarksArgs, customerID, eventTimeStamp);
        }
    }

    /** Links the entry to the task (TaskToEventLog); nothing when either is null. */
    public void addTaskToEventLog(Long taskID, Long eventLogID) {
        addLink("TaskToEventLog", taskID, eventLogID, null, null);
    }

    /** Links the entry to the collection for the task (CollectionToEventLog); nothing when the entry or collection is null. */
    public void addEventToCollection(Long taskID, Long collectionID, Long eventLogID) {
        if (collectionID != null) {
            addLink("CollectionToEventLog", taskID, eventLogID, "COLLECTION_ID", collectionID);
        }
    }

    private void addLink(String tableName, Long taskID, Long eventLogID, String itemColumn, Object itemID) {
        if (eventLogID == null || (taskID == null && itemColumn == null)) {
            return;
        }
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            Row row = new Row(tableName);
            row.set("EVENT_LOG_ID", eventLogID);
            if (taskID != null) {
                row.set("TASK_ID", taskID);
            }
            if (itemColumn != null) {
                row.set(itemColumn, itemID);
            }
            dataObject.addRow(row);
            persistence.add(dataObject);
        } catch (Exception ex) {
            eventLogger.log(Level.WARNING, "Exception while linking event " + eventLogID + " in " + tableName, ex);
        }
    }

    /**
     * Sets the event and remarks of the task's entry, stamped now; when the entry is not there a new
     * one is stored and linked to the task. Returns the entry's id.
     */
    public Long updateEvent(Long taskID, Long eventLogID, int eventID, String remarks, Object remarksArgs) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = eventLogID == null ? null
                    : persistence.get("EventLog", new Criteria(Column.getColumn("EventLog", "EVENT_LOG_ID"), eventLogID, QueryConstants.EQUAL));
            if (dataObject == null || dataObject.isEmpty()) {
                eventLogID = addEventLogEntry(eventID, null, remarks, remarksArgs);
                addTaskToEventLog(taskID, eventLogID);
                return eventLogID;
            }
            Row row = dataObject.getRow("EventLog");
            row.set("EVENT_ID", eventID);
            row.set("EVENT_REMARKS", remarks);
            row.set("EVENT_REMARKS_ARGS", remarksArgs == null ? null : String.valueOf(remarksArgs));
            row.set("EVENT_TIMESTAMP", System.currentTimeMillis());
            dataObject.updateRow(row);
            persistence.update(dataObject);
        } catch (Exception ex) {
            eventLogger.log(Level.WARNING, "Exception while updating event " + eventLogID, ex);
        }
        return eventLogID;
    }
}
