/*
 * Reads which managed users the managed devices are assigned to, using one shared instance. The
 * count and device-list methods both start from a common query that joins ManagedUserToDevice to
 * ManagedDevice, then add their own customer or user criteria and a managed-status criterion. The
 * details lookup builds a separate join through ManagedUser to Resource instead. Each public
 * method catches any exception, logs a warning and returns what it had gathered by then, so
 * callers get zero or an empty collection rather than an error.
 */
package com.adventnet.sym.server.mdm.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The users that managed devices are assigned to: ManagedUser (a Resource of its own) and the
 * device of each assignment (ManagedUserToDevice).
 */
public class ManagedUserHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /**
     * Created on the first getInstance call; the synchronized getter ensures concurrent first
     * calls still share one instance.
     */
    private static ManagedUserHandler handler = null;

    public static synchronized ManagedUserHandler getInstance() {
        if (handler == null) {
            handler = new ManagedUserHandler();
        }
        return handler;
    }

    /**
     * Each call returns a new query, so callers can add joins and criteria without affecting one
     * another. The inner join drops any assignment whose device has no ManagedDevice row.
     */
    private static SelectQuery userDeviceQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedUserToDevice"));
        query.addJoin(new Join("ManagedUserToDevice", "ManagedDevice", new String[]{"MANAGED_DEVICE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedUserToDevice", "MANAGED_USER_ID"));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        return query;
    }

    /** The number of users of the customer with at least one managed device. */
    public int getManagedUsersWithDevicesCount(Long customerId) {
        // A set, so a user with several managed devices counts once: rows (user 5, device 1),
        // (user 5, device 2) and (user 7, device 3) give a count of 2.
        Set<Object> users = new HashSet<Object>();
        try {
            SelectQuery query = userDeviceQuery();
            // The device's Resource row holds CUSTOMER_ID, so this extra join is what lets the
            // customer filter apply.
            query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), ManagedDeviceHandler.MANAGED, QueryConstants.EQUAL)));
            Iterator rows = MDMUtil.getPersistence().get(query).getRows("ManagedUserToDevice");
            while (rows.hasNext()) {
                Object userId = ((Row) rows.next()).get("MANAGED_USER_ID");
                // Rows with no user id are skipped and do not add to the count.
                if (userId != null) {
                    users.add(userId);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting the managed users of customer " + customerId, ex);
        }
        return users.size();
    }

    /** The managed devices assigned to the users. */
    public List<Long> getManagedDevicesListForManagedUsers(List userIds) {
        List<Long> devices = new ArrayList<Long>();
        // Returns before any query is built when there are no user ids, so no IN criterion with an
        // empty value list is ever created.
        if (userIds == null || userIds.isEmpty()) {
            return devices;
        }
        try {
            SelectQuery query = userDeviceQuery();
            query.setCriteria(new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_USER_ID"), userIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), ManagedDeviceHandler.MANAGED, QueryConstants.EQUAL)));
            Iterator rows = MDMUtil.getPersistence().get(query).getRows("ManagedUserToDevice");
            while (rows.hasNext()) {
                // The cast requires MANAGED_DEVICE_ID values to be Long.
                devices.add((Long) ((Row) rows.next()).get("MANAGED_DEVICE_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the devices of users " + userIds, ex);
        }
        return devices;
    }

    /**
     * The user the device is assigned to: MANAGED_USER_ID, NAME and DOMAIN_NETBIOS_NAME (its
     * Resource), EMAIL_ADDRESS, DISPLAY_NAME, FIRST_NAME, LAST_NAME and PHONE_NUMBER; empty when the
     * device has no user.
     */
    public HashMap getManagedUserDetailsForDevice(Long resourceId) {
        HashMap details = new HashMap();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedUserToDevice"));
            query.addJoin(new Join("ManagedUserToDevice", "ManagedUser", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.INNER_JOIN));
            // The user's MANAGED_USER_ID is also its Resource id, and that Resource row supplies
            // NAME and DOMAIN_NETBIOS_NAME.
            query.addJoin(new Join("ManagedUser", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Selecting every column keeps the full ManagedUser and Resource rows in the returned
            // DataObject.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL));
            DataObject dataObject = MDMUtil.getPersistence().get(query);
            // Only the first ManagedUser and Resource rows are read, so if the device has several
            // matches, one is picked without any ordering.
            if (!dataObject.isEmpty()) {
                Row user = dataObject.getFirstRow("ManagedUser");
                Row resource = dataObject.getFirstRow("Resource");
                details.put("MANAGED_USER_ID", user.get("MANAGED_USER_ID"));
                details.put("NAME", resource.get("NAME"));
                details.put("DOMAIN_NETBIOS_NAME", resource.get("DOMAIN_NETBIOS_NAME"));
                for (String column : new String[]{"EMAIL_ADDRESS", "DISPLAY_NAME", "FIRST_NAME", "LAST_NAME", "PHONE_NUMBER"}) {
                    // Null columns are left out of the map rather than stored, so a missing key
                    // means the value is unset.
                    if (user.get(column) != null) {
                        details.put(column, user.get(column));
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the user of device " + resourceId, ex);
        }
        return details;
    }
}
