package com.me.devicemanagement.framework.server.eventlog;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.net.InetAddress;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's event log: each event is an EventLog row (event id, the user it was done by, its remark key with
 * the arguments parted by "@@@", its time), linked to the customer it concerns (CustomerEventLog) and to the
 * resource, where a resource map names one (keys resourceID, computerName, domainName).
 */
public class DCEventLogUtil {

    private static final Logger LOGGER = Logger.getLogger("EventLogLogger");

    private static DCEventLogUtil eventLogUtil = null;

    public static synchronized DCEventLogUtil getInstance() {
        if (eventLogUtil == null) {
            eventLogUtil = new DCEventLogUtil();
        }
        return eventLogUtil;
    }

    /**
     * The name of this server as the source of its events.
     */
    public static String getHostNameForEventSource() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            return "localhost";
        }
    }

    public Long addEvent(int eventID, String userName, Object resMap, String remarks, Object remarksArgs, boolean updateTime) {
        return addEvent(eventID, userName, resMap, remarks, remarksArgs, updateTime, null, null);
    }

    public Long addEvent(int eventID, String userName, Object resMap, String remarks, Object remarksArgs, boolean updateTime, Long customerID) {
        return addEvent(eventID, userName, resMap, remarks, remarksArgs, updateTime, customerID, null);
    }

    /** An event whose remark has no arguments. */
    public Long addEvent(int eventID, String userName, Object resMap, String remarks, boolean updateTime, Long customerID) {
        return addEvent(eventID, userName, resMap, remarks, null, updateTime, customerID, null);
    }

    /**
     * Stores the event, at the given time (now when null), and returns its id; null when it cannot be stored.
     */
    public Long addEvent(int eventID, String userName, Object resMapObject, String remarks, Object remarksArgs, boolean updateTime, Long customerID, Long eventTime) {
        Map resMap = resMapObject instanceof Map ? (Map) resMapObject : null;
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            Row eventLogRow = new Row("EventLog");
            eventLogRow.set("EVENT_ID", eventID);
            eventLogRow.set("LOGON_USER_NAME", userName);
            eventLogRow.set("EVENT_REMARKS", remarks);
            eventLogRow.set("EVENT_REMARKS_ARGS", remarksArgs == null ? null : String.valueOf(remarksArgs));
            eventLogRow.set("EVENT_TIMESTAMP", eventTime != null ? eventTime : System.currentTimeMillis());
            dataObject.addRow(eventLogRow);
            Object eventLogId = eventLogRow.get("EVENT_LOG_ID");
            if (resMap != null && resMap.get("resourceID") != null) {
                Row resourceRow = new Row("ResourceEventLogRel");
                resourceRow.set("EVENT_LOG_ID", eventLogId);
                resourceRow.set("RESOURCE_ID", resMap.get("resourceID"));
                resourceRow.set("RESOURCE_NAME", resMap.get("computerName"));
                resourceRow.set("DOMAIN_NAME", resMap.get("domainName"));
                dataObject.addRow(resourceRow);
            }
            if (customerID != null) {
                Row customerRow = new Row("CustomerEventLog");
                customerRow.set("EVENT_LOG_ID", eventLogId);
                customerRow.set("CUSTOMER_ID", customerID);
                dataObject.addRow(customerRow);
            }
            dataObject = persistence.add(dataObject);
            return (Long) dataObject.getFirstValue("EventLog", "EVENT_LOG_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to add event " + eventID, ex);
            return null;
        }
    }
}
