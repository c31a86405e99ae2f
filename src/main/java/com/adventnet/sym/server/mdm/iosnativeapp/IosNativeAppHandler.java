/*
 * Keeps one IOSNativeAppStatus row per device for the agent app and reads device lists from it.
 * Both writers look the row up by RESOURCE_ID, build a new Row when there is none or change the
 * fetched one, and pass both to save, which inserts or updates depending on whether the lookup
 * came back empty. getIosAgentInstalledDevices answers the installed check for a batch of devices,
 * and isIOSNativeAgentInstalled reuses it for one. Persistence errors are logged and swallowed
 * rather than thrown.
 */
package com.adventnet.sym.server.mdm.iosnativeapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MDM app (native agent) on managed Apple devices: whether it is installed (IOSNativeAppStatus
 * INSTALLATION_STATUS 1, since INSTALLED_TIME), when it last contacted the server and when a command was last added for
 * it.
 */
public class IosNativeAppHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /** INSTALLATION_STATUS of a device whose agent app is installed. */
    public static final int INSTALLED = 1;

    private static final String TABLE = "IOSNativeAppStatus";

    /**
     * Records the agent's installation status for the device and, when updateContactTime, the time
     * it last contacted the server.
     */
    public static void addorUpdateIOSAgentInstallationStatus(Long resourceId, int installationStatus, boolean updateContactTime, Long lastContactTime) {
        try {
            DataObject dataObject = MDMUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            // When the device has no row yet, a detached Row is built; save relies on dataObject
            // still being empty to insert it rather than update.
            Row row = dataObject.isEmpty() ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
            row.set("RESOURCE_ID", resourceId);
            Object previousStatus = row.get("INSTALLATION_STATUS");
            // INSTALLED_TIME is set only on entering INSTALLED: a new row (previous null) or a
            // status change such as 0 to 1 stamps the time, while 1 to 1 keeps the first install
            // time.
            if (installationStatus == INSTALLED && (previousStatus == null || ((Number) previousStatus).intValue() != INSTALLED)) {
                row.set("INSTALLED_TIME", System.currentTimeMillis());
            }
            row.set("INSTALLATION_STATUS", installationStatus);
            // When the flag is true, lastContactTime is stored as given, null included; when
            // false, the stored contact time is left unchanged.
            if (updateContactTime) {
                row.set("LAST_CONTACTED_TIME", lastContactTime);
            }
            save(dataObject, row);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while updating the agent status of device " + resourceId, ex);
        }
    }

    /** Stamps the time a command was last added for the devices' agents. */
    public static void updateIosAgentLastCommandAddedTime(List<Long> resourceList, long commandAddedTime) {
        // A null or empty list returns before any lookup, so nothing is written.
        if (resourceList == null || resourceList.isEmpty()) {
            return;
        }
        // The try wraps the whole loop, so an exception on one device skips the remaining ones
        // while devices already saved stay written.
        try {
            for (Long resourceId : resourceList) {
                DataObject dataObject = MDMUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                Row row = dataObject.isEmpty() ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
                row.set("RESOURCE_ID", resourceId);
                row.set("LAST_COMMAND_ADDED_TIME", commandAddedTime);
                save(dataObject, row);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while stamping the agent command time of devices " + resourceList, ex);
        }
    }

    /**
     * Inserts when the lookup found nothing, otherwise updates; when dataObject is not empty, row
     * must be its own first row fetched from it.
     */
    private static void save(DataObject dataObject, Row row) throws Exception {
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            MDMUtil.getPersistence().add(dataObject);
        } else {
            dataObject.updateRow(row);
            MDMUtil.getPersistence().update(dataObject);
        }
    }

    /** The devices among these whose agent app is installed. */
    public static List<Long> getIosAgentInstalledDevices(List<Long> resourceList) {
        List<Long> installed = new ArrayList<Long>();
        // Returning early avoids building an IN criteria with no values.
        if (resourceList == null || resourceList.isEmpty()) {
            return installed;
        }
        try {
            // One query covers the whole list; devices with no row or another status are simply
            // absent from the result.
            Criteria criteria = new Criteria(Column.getColumn(TABLE, "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn(TABLE, "INSTALLATION_STATUS"), INSTALLED, QueryConstants.EQUAL));
            Iterator rows = MDMUtil.getPersistence().get(TABLE, criteria).getRows(TABLE);
            while (rows.hasNext()) {
                installed.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the agent status of devices " + resourceList, ex);
        }
        return installed;
    }

    /**
     * False both when the agent is not installed and when the lookup failed, since an error leaves
     * the list empty.
     */
    public static Boolean isIOSNativeAgentInstalled(Long resourceId) {
        List<Long> resources = new ArrayList<Long>();
        resources.add(resourceId);
        return !getIosAgentInstalledDevices(resources).isEmpty();
    }

    /** The managed iOS devices (PLATFORM_TYPE 1) of the customer, or of all customers when null. */
    public static List getManagedIOSDeviceList(Long customerId) {
        List<Long> devices = new ArrayList<Long>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
            query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            // Devices must be iOS (PLATFORM_TYPE 1) and currently in the MANAGED status; the
            // Resource join exists only to filter by customer.
            Criteria criteria = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), 1, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), ManagedDeviceHandler.MANAGED, QueryConstants.EQUAL));
            // With a null customerId no customer filter is added, so managed devices of every
            // customer are returned.
            if (customerId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            // Ids come from the ManagedDevice rows; after an exception the list holds only what
            // was added before it.
            Iterator rows = MDMUtil.getPersistence().get(query).getRows("ManagedDevice");
            while (rows.hasNext()) {
                devices.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the managed iOS devices of customer " + customerId, ex);
        }
        return devices;
    }
}
