/*
 * Finds every managed Android device of a customer with one joined query. It then queues a single
 * LocationConfiguration command for all of them in one AndroidCommandRepository and sends a
 * wake-up notification to that repository's resource list. Nothing is queued or sent when the
 * customer has no such device. No state is kept between calls, so each settings change runs the
 * whole query again.
 */
package com.me.mdm.server.settings.location;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.AndroidCommandRepository;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands a customer's changed location settings to the devices: each managed Android device of the customer
 * gets the LocationConfiguration command, which carries the tracking settings that now apply to it, and is
 * woken to fetch it.
 */
public class LocationSettingsRequestHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLocationLogger");

    /**
     * Platform type 2 both selects the devices and tells NotificationHandler which platform to
     * wake, so the two uses must stay the same value.
     */
    private static final int ANDROID = 2;

    public static void handleLocationSettingChanges(Long customerId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        // The inner join to Resource is needed only because the customer id is on Resource and not
        // on ManagedDevice.
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "*"));
        // All three conditions must hold: the customer's rows, Android only, and MANAGED status
        // only. A device in any other status is left out.
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), ANDROID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), ManagedDeviceHandler.MANAGED, QueryConstants.EQUAL)));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        List<Long> devices = new ArrayList<>();
        Iterator rows = dataObject.getRows("ManagedDevice");
        while (rows.hasNext()) {
            // Each ManagedDevice row gives one resource id, in the order the DataObject returns
            // the rows.
            devices.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
        }
        // Without this return, a repository would be built and a notification sent for no device
        // at all.
        if (devices.isEmpty()) {
            return;
        }
        AndroidCommandRepository commandRepository = new AndroidCommandRepository(devices);
        commandRepository.addDeviceCommand("LocationConfiguration");
        // The notification goes to the repository's resource list, read after the command was
        // added, and not to the local list.
        NotificationHandler.getInstance().SendNotification(commandRepository.getResourceList(), ANDROID);
        LOGGER.log(Level.INFO, "Location settings of customer {0} sent to devices {1}", new Object[]{customerId, devices});
    }
}
