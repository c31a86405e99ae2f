/*
 * Looks up the relation row by device token and reuses the first row found, so a known token is
 * re-pointed at the given user rather than duplicated. A new token adds a row. Either way the
 * platform code, model, name and registration time are written, and the device id is read from the
 * data object the persistence call returns.
 */
package com.me.devicemanagement.framework.server.pushnotification.device.devicemap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.pushnotification.common.NotificationPlatform;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Maps a mobile device registered for push notifications to its user.
 */
public class UserDeviceMapper {

    /**
     * Records the device for the user; a device already registered with the token moves to this user.
     * Returns the device's id.
     */
    public Long mapNewDevice(Long userID, String deviceToken, NotificationPlatform platform, String model, String deviceName) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().get("UserToNotificationDeviceRel",
                new Criteria(Column.getColumn("UserToNotificationDeviceRel", "DEVICE_TOKEN"), deviceToken, QueryConstants.EQUAL));
        // Kept in a variable because dataObject is replaced by the persistence result below, and
        // its emptiness would no longer tell the two cases apart.
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row("UserToNotificationDeviceRel") : dataObject.getFirstRow("UserToNotificationDeviceRel");
        row.set("USER_ID", userID);
        row.set("DEVICE_TOKEN", deviceToken);
        row.set("PLATFORM", platform.getCode());
        row.set("MODEL", model);
        row.set("DEVICE_NAME", deviceName);
        // The registration time is reset on every call, so re-registering a known token refreshes
        // it.
        row.set("REGISTERED_TIME", System.currentTimeMillis());
        if (isNew) {
            dataObject.addRow(row);
            dataObject = SyMUtil.getPersistence().add(dataObject);
        } else {
            dataObject.updateRow(row);
            dataObject = SyMUtil.getPersistence().update(dataObject);
        }
        // Read from the object returned by add or update, which holds NOTIFICATION_DEVICE_ID even
        // though this method never sets it.
        return (Long) dataObject.getFirstValue("UserToNotificationDeviceRel", "NOTIFICATION_DEVICE_ID");
    }
}
