package com.me.devicemanagement.framework.server.pushnotification.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The mobile devices registered for push notifications (UserToNotificationDeviceRel: the device's id,
 * its user, token, platform, model and name).
 */
public class DeviceTableHandler {

    /** The ids of the devices registered by the users. */
    public List<Long> getDeviceIdsForUsers(List<Long> userIDs) throws Exception {
        List<Long> deviceIDs = new ArrayList<>();
        if (userIDs == null || userIDs.isEmpty()) {
            return deviceIDs;
        }
        DataObject dataObject = SyMUtil.getPersistence().get("UserToNotificationDeviceRel",
                new Criteria(Column.getColumn("UserToNotificationDeviceRel", "USER_ID"), userIDs.toArray(), QueryConstants.IN));
        Iterator rows = dataObject.getRows("UserToNotificationDeviceRel");
        while (rows.hasNext()) {
            deviceIDs.add((Long) ((Row) rows.next()).get("NOTIFICATION_DEVICE_ID"));
        }
        return deviceIDs;
    }

    /** The device registered with the token; null when none is. */
    public Row getDeviceRow(String deviceToken) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().get("UserToNotificationDeviceRel",
                new Criteria(Column.getColumn("UserToNotificationDeviceRel", "DEVICE_TOKEN"), deviceToken, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("UserToNotificationDeviceRel");
    }

    /** Drops the device registered with the token. */
    public void removeDevice(String deviceToken) throws Exception {
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("UserToNotificationDeviceRel", "DEVICE_TOKEN"), deviceToken, QueryConstants.EQUAL));
    }

    /** Moves the device registered with the old token to its new token (the push service renewed it); nothing when none is. */
    public void updateDeviceToken(String oldDeviceToken, String newDeviceToken) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().get("UserToNotificationDeviceRel",
                new Criteria(Column.getColumn("UserToNotificationDeviceRel", "DEVICE_TOKEN"), oldDeviceToken, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            return;
        }
        Iterator rows = dataObject.getRows("UserToNotificationDeviceRel");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("DEVICE_TOKEN", newDeviceToken);
            dataObject.updateRow(row);
        }
        SyMUtil.getPersistence().update(dataObject);
    }
}
