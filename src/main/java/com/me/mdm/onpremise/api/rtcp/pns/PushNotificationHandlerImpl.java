/*
 * Receives expired-token callbacks from the RTCP push platform. For an iOS token it finds the
 * managed device and the app notification message linked to that token. It then reports that
 * device as a notification failure for that message through IOSPushNotificationProcessor.
 */
package com.me.mdm.onpremise.api.rtcp.pns;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.zohocorp.onpremise.rtcplatform.api.PushNotificationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushNotificationHandlerImpl extends PushNotificationHandler {

    private static Logger logger = Logger.getLogger("MDMLogger");

    /**
     * Returns a new instance on each call rather than a shared one.
     */
    public static PushNotificationHandlerImpl getInstance(){
        return new PushNotificationHandlerImpl();
    }

    @Override
    public void handleExpiredIOSToken(String deviceToken, String appBundleId, String notificationConfigType){
        try{
            // The joins link NotificationDetails to ManagedDeviceNotification by
            // NOTIFICATION_DETAILS_ID, then to DeviceAppNotification where the managed device id
            // equals RESOURCE_ID, so one token leads to a device and its message rows.
            SelectQuery notificationDetailsQuery = new SelectQueryImpl(Table.getTable("NotificationDetails"));

            Join deviceNotificationJoin = new Join("NotificationDetails", "ManagedDeviceNotification",
                    new String[]{"NOTIFICATION_DETAILS_ID"}, new String[]{"NOTIFICATION_DETAILS_ID"}, 2);
            Join messageDetailJoin = new Join("ManagedDeviceNotification", "DeviceAppNotification",
                    new String[]{"MANAGED_DEVICE_ID"}, new String[]{"RESOURCE_ID"}, 2);

            notificationDetailsQuery.addJoin(deviceNotificationJoin);
            notificationDetailsQuery.addJoin(messageDetailJoin);

            // Only rows whose stored token equals the given token and whose notification type is
            // 102 are read.
            Criteria deviceTokenCrit = new Criteria(Column.getColumn("NotificationDetails", "NOTIFICATION_TOKEN_ENCRYPTED"), deviceToken, 0);
            Criteria notificationTypeCrit = new Criteria(Column.getColumn("ManagedDeviceNotification", "NOTIFICATION_TYPE"), 102, 0);
            notificationDetailsQuery.setCriteria(deviceTokenCrit.and(notificationTypeCrit));

            notificationDetailsQuery.addSelectColumn(Column.getColumn("NotificationDetails", "*"));
            notificationDetailsQuery.addSelectColumn(Column.getColumn("ManagedDeviceNotification", "*"));
            notificationDetailsQuery.addSelectColumn(Column.getColumn("DeviceAppNotification", "*"));

            DataObject DO = MDMUtil.getPersistence().get(notificationDetailsQuery);
            // getRow returns a single row, so when several devices or messages match, only one
            // device and one message are handled.
            Row deviceNotificationRow = DO.getRow("ManagedDeviceNotification");

            if(deviceNotificationRow != null){
                // The cast needs the column to hold a Long; any other type throws and ends in the
                // catch below.
                long resourceId = (long)deviceNotificationRow.get("MANAGED_DEVICE_ID");

                Row messageDetailRow = DO.getRow("DeviceAppNotification");
                long messageId = (long)messageDetailRow.get("MESSAGE_ID");

                List<Long> failedResourceList = new ArrayList<>();
                failedResourceList.add(resourceId);

                // The map uses the same NotificationFailureList key that pushMessageNotification
                // returns on failure, so the expired device is processed like a failed send of one
                // resource for this message.
                HashMap resourceMap = new HashMap();
                resourceMap.put("NotificationFailureList", failedResourceList);

                new IOSPushNotificationProcessor().processNotificationResult(resourceMap, messageId);
                logger.log(Level.INFO, "RTCP PNS : Expired iOS Token : ResourceId {0} <=> BundleId {1} <=> ConfigType {2}", new Object[]{resourceId, appBundleId, notificationConfigType});
            }else{
                logger.log(Level.INFO, "RTCP PNS : Expired iOS Token : No resourceId found for the given token");
            }

        }catch(Exception e){
            // Any exception from the query or the casts is logged at SEVERE and not rethrown, and
            // the exception itself is not included in the log.
            logger.log(Level.SEVERE, "RTCP PNS : PushNotificationHandlerImpl : Exception in fetching resource ids from device token");
        }
    }

    @Override
    public void handleExpiredAndroidToken(String deviceToken, String appBundleId, String notificationConfigType){

    }

}
