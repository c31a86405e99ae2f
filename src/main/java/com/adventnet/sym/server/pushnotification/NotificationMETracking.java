/*
 * Builds JSON summaries of push-notification activity. getNotificationUserCount fetches six
 * tracking buckets through FcmMETrackerUtil, covering success, failure and not-registered for both
 * Android and iOS. getModuleData counts PushNotificationDetails rows per module with a grouped
 * query. Both methods are static, share only the logger, and return a JSONObject that leaves out
 * anything with no data.
 */
package com.adventnet.sym.server.pushnotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.onpremise.server.pushnotification.FcmMETrackerUtil;
import com.me.devicemanagement.onpremise.server.pushnotification.notifiers.android.AndroidFCMNotifier;
import com.me.devicemanagement.onpremise.server.pushnotification.notifiers.ios.iOSFCMNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handles only aggregated me tracking data
 */
public class NotificationMETracking {
    private static final Logger logger = Logger.getLogger("PushNotificationLogger");
    
    /**
     * Each bucket is stored under its own notifier constant, and only when non-empty. With no data
     * in any of the six, the result is {}.
     */
    public static JSONObject getNotificationUserCount() {
        JSONObject notificationUserData = new JSONObject();
        JSONObject androidSuccessMeTrackingData = FcmMETrackerUtil.fetchMeTrackingData(AndroidFCMNotifier.FCM_ANDROID_SUCCESS);
        JSONObject iosSuccessMeTrackingData = FcmMETrackerUtil.fetchMeTrackingData(iOSFCMNotifier.FCM_IOS_SUCCESS);
        JSONObject androidFailureMeTrackingData = FcmMETrackerUtil.fetchMeTrackingData(AndroidFCMNotifier.FCM_ANDROID_FAILURE);
        JSONObject iosFailureMeTrackingData = FcmMETrackerUtil.fetchMeTrackingData(iOSFCMNotifier.FCM_IOS_FAILURE);
        JSONObject androidNotRegisteredMeTrackingData = FcmMETrackerUtil.fetchMeTrackingData(AndroidFCMNotifier.FCM_ANDROID_NOT_REGISTERED);
        JSONObject iosNotRegisteredMeTrackingData = FcmMETrackerUtil.fetchMeTrackingData(iOSFCMNotifier.FCM_IOS_NOT_REGISTERED);
        
        // Checking length() here means a missing or empty bucket leaves its key absent, rather
        // than present with an empty object.
        if (androidSuccessMeTrackingData.length() != 0) {
            notificationUserData.put(AndroidFCMNotifier.FCM_ANDROID_SUCCESS, androidSuccessMeTrackingData);
        }
        if (iosSuccessMeTrackingData.length() != 0) {
            notificationUserData.put(iOSFCMNotifier.FCM_IOS_SUCCESS, iosSuccessMeTrackingData);
        }
        if (androidFailureMeTrackingData.length() != 0) {
            notificationUserData.put(AndroidFCMNotifier.FCM_ANDROID_FAILURE, androidFailureMeTrackingData);
        }
        if (iosFailureMeTrackingData.length() != 0) {
            notificationUserData.put(iOSFCMNotifier.FCM_IOS_FAILURE, iosFailureMeTrackingData);
        }
        if (androidNotRegisteredMeTrackingData.length() != 0) {
            notificationUserData.put(AndroidFCMNotifier.FCM_ANDROID_NOT_REGISTERED, androidNotRegisteredMeTrackingData);
        }
        if (iosNotRegisteredMeTrackingData.length() != 0) {
            notificationUserData.put(iOSFCMNotifier.FCM_IOS_NOT_REGISTERED, iosNotRegisteredMeTrackingData);
        }
        
        return notificationUserData;
    }
    
    /**
     * fetch the notification count in each module
     */
    public static JSONObject getModuleData() {
        // The query is equivalent to SELECT MODULE_NAME, COUNT(PUSH_NOTIFICATION_ID) AS
        // ActionCount FROM PushNotificationDetails GROUP BY MODULE_NAME. For example, three rows
        // for module A and one for B give {"A":3,"B":1}.
        JSONObject moduleData = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PushNotificationDetails"));
            selectQuery.addSelectColumn(Column.getColumn("PushNotificationDetails", "MODULE_NAME"));
            Column userCount  = new Column("PushNotificationDetails", "PUSH_NOTIFICATION_ID");
            // count() returns a new column, so the result must be reassigned before the alias is
            // set. The alias is the name later read back with ds.getValue.
            userCount     = userCount.count();
            userCount .setColumnAlias("ActionCount");
            selectQuery.addSelectColumn(userCount);
            List list = new ArrayList();
            Column groupByCol = new Column("PushNotificationDetails", "MODULE_NAME");
            list.add(groupByCol);
            GroupByClause memberGroupBy = new GroupByClause(list);
            selectQuery.setGroupByClause(memberGroupBy);
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            // A null dataset is treated the same as an empty one, and the result stays {}.
            while (ds != null && ds.next())
            {
                String moduleName = (String) ds.getValue("MODULE_NAME");
                // The count is unboxed from an Integer. A null count or a value of another type
                // throws, and the catch handles it.
                int moduleUserCount = (Integer) ds.getValue("ActionCount");
                moduleData.put(moduleName, moduleUserCount);
            }
        }
        catch (Exception e) {
            // An exception halts the loop, but the modules already added stay in the returned
            // object, so the caller may get partial data.
            logger.log(Level.WARNING,"Exception thrown while updating the notification module specific ME Tracking data: ",e);
        }
        return moduleData;
    }
    
}
