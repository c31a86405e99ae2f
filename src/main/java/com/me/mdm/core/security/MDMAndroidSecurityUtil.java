/*
 * notifyAgents selects the customer's Android devices with managed status 2 and queues the command
 * named by type for them. It then wakes the same devices through the notification handler.
 */
package com.me.mdm.core.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.command.AndroidCommandRepository;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The security utilities of Android (platform 2), whose agent is told of a security change by a
 * command of that name, queued for the customer's managed Android devices, which are then woken.
 */
public class MDMAndroidSecurityUtil extends MDMDefaultSecurityUtil {

    @Override
    public void notifyAgents(Long customerId, String type) {
        Criteria androidDevices = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), 2, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        List<Long> resourceIds = new ArrayList<>();
        for (Map device : ManagedDeviceHandler.getInstance().getManagedDeviceList(androidDevices)) {
            // The id goes through its string form, so any numeric type the map holds becomes a
            // Long.
            resourceIds.add(Long.valueOf(String.valueOf(device.get("RESOURCE_ID"))));
        }
        // With no devices there is no command, no notification and no log line.
        if (resourceIds.isEmpty()) {
            return;
        }
        // The command is queued before the notification, so it is already waiting for each device
        // that is woken.
        new AndroidCommandRepository(resourceIds).addDeviceCommand(type);
        new NotificationHandler().SendNotification(resourceIds);
        logger.log(Level.INFO, "{0} sent to {1} Android devices of customer {2}", new Object[]{type, resourceIds.size(), customerId});
    }
}
