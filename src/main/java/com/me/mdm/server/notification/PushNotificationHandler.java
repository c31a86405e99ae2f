package com.me.mdm.server.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The push notification tokens of managed devices: each device's token of a notification type is a row of
 * NotificationDetails, linked to the device by ManagedDeviceNotification.
 */
public class PushNotificationHandler {

    /**
     * The notification type of the agent app's notifications on Apple devices, sent through the product's own
     * push notification service.
     */
    private static final int IOS_APP_PUSH_NOTIFICATION_TYPE = 102;

    public static int getiOSPushNotificationType() {
        return IOS_APP_PUSH_NOTIFICATION_TYPE;
    }

    /**
     * The tokens of the devices for the notification type, by device UDID and then resource id. A device with
     * no token of the type is left out; one whose token is empty is given with it.
     */
    public static Map<String, Map<Long, String>> getNotificationDetails(List resourceList, int notificationType) throws Exception {
        Map<String, Map<Long, String>> details = new HashMap<>();
        if (resourceList == null || resourceList.isEmpty()) {
            return details;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDeviceNotification"));
        query.addJoin(new Join("ManagedDeviceNotification", "NotificationDetails", new String[]{"NOTIFICATION_DETAILS_ID"},
                new String[]{"NOTIFICATION_DETAILS_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDeviceNotification", "ManagedDevice", new String[]{"MANAGED_DEVICE_ID"}, new String[]{"RESOURCE_ID"},
                Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("ManagedDeviceNotification", "MANAGED_DEVICE_ID"), resourceList.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ManagedDeviceNotification", "NOTIFICATION_TYPE"), notificationType, QueryConstants.EQUAL)));
        query.addSelectColumn(Column.getColumn("ManagedDeviceNotification", "*"));
        query.addSelectColumn(Column.getColumn("NotificationDetails", "*"));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "UDID"));
        DataObject dataObject = DataAccess.get(query);
        Iterator links = dataObject.getRows("ManagedDeviceNotification");
        while (links.hasNext()) {
            Row link = (Row) links.next();
            Long resourceID = (Long) link.get("MANAGED_DEVICE_ID");
            Row device = dataObject.getRow("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            Row token = dataObject.getRow("NotificationDetails", new Criteria(Column.getColumn("NotificationDetails", "NOTIFICATION_DETAILS_ID"),
                    link.get("NOTIFICATION_DETAILS_ID"), QueryConstants.EQUAL));
            if (device == null || token == null) {
                continue;
            }
            details.computeIfAbsent((String) device.get("UDID"), udid -> new HashMap<>())
                    .put(resourceID, (String) token.get("NOTIFICATION_TOKEN_ENCRYPTED"));
        }
        return details;
    }
}
