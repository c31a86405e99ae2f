package com.adventnet.sym.server.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Who gets a module's alerts as push notifications on the mobile app: PushNotificationDetails holds,
 * for each alert (MODULE_NAME) or alert setting (PUSH_NOTIFICATION_ID), the comma separated user ids.
 */
public class DCPushNotificationUtil {

    private static Logger logger = Logger.getLogger("PushNotificationLogger");

    private static DCPushNotificationUtil pushNotificationUtil = null;

    public static synchronized DCPushNotificationUtil getInstance() {
        if (pushNotificationUtil == null) {
            pushNotificationUtil = new DCPushNotificationUtil();
        }
        return pushNotificationUtil;
    }

    private static Criteria byModule(String moduleName) {
        return new Criteria(Column.getColumn("PushNotificationDetails", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
    }

    private static Criteria byId(Long notificationId) {
        return new Criteria(Column.getColumn("PushNotificationDetails", "PUSH_NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL);
    }

    private static String users(Criteria criteria) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("PushNotificationDetails", criteria);
            if (!dataObject.isEmpty()) {
                return (String) dataObject.getFirstValue("PushNotificationDetails", "PUSH_NOTIFICATION_USERS");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading push notification users", ex);
        }
        return null;
    }

    /** The module's users; "" when the module has none. */
    public String getPushNotifyUsersByModuleName(String moduleName) {
        String users = users(byModule(moduleName));
        return users == null ? "" : users;
    }

    public String getPushNotifyUsersByNotificationId(Long notificationId) {
        return users(byId(notificationId));
    }

    /** Stores the users of a new notification of the module and returns its id; null when it cannot be stored. */
    public Long addPushNotifyUsersByModuleName(String pushNotifyUsers, String moduleName) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            Row row = new Row("PushNotificationDetails");
            row.set("MODULE_NAME", moduleName);
            row.set("PUSH_NOTIFICATION_USERS", pushNotifyUsers);
            dataObject.addRow(row);
            dataObject = persistence.add(dataObject);
            return (Long) dataObject.getFirstValue("PushNotificationDetails", "PUSH_NOTIFICATION_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while adding push notification users of " + moduleName, ex);
        }
        return null;
    }

    /** Sets the module's users; the module gets a notification when it has none. */
    public void updatePushNotifyUsersByModuleName(String pushNotifyUsers, String moduleName) {
        if (!setUsers(byModule(moduleName), pushNotifyUsers)) {
            addPushNotifyUsersByModuleName(pushNotifyUsers, moduleName);
        }
    }

    /** Adds the users to the module's list, keeping those already there. */
    public void updateTechPushNotifyUsers(String pushNotifyUsers, String moduleName) {
        Set<String> users = split(getPushNotifyUsersByModuleName(moduleName));
        users.addAll(split(pushNotifyUsers));
        updatePushNotifyUsersByModuleName(String.join(",", users), moduleName);
    }

    /**
     * Stores the users of an alert setting and returns the notification's id. An administrator sets
     * the whole list; any other user only adds or removes their own id (added when pushNotifyUsers
     * holds it), so the others' choices stay.
     */
    public Long addOrUpdatePushNotifyUsers(Object notificationIdValue, String pushNotifyUsers, String techCheckBoxStatus, String currentUserId, Boolean isAdmin, String alertName) {
        Long notificationId = notificationIdValue == null ? null : Long.valueOf(String.valueOf(notificationIdValue));
        String existing = notificationId == null ? null : getPushNotifyUsersByNotificationId(notificationId);
        String users = pushNotifyUsers;
        if (!Boolean.TRUE.equals(isAdmin)) {
            Set<String> merged = split(existing);
            merged.remove(currentUserId);
            if (split(pushNotifyUsers).contains(currentUserId)) {
                merged.add(currentUserId);
            }
            users = String.join(",", merged);
        }
        if (notificationId != null && setUsers(byId(notificationId), users)) {
            return notificationId;
        }
        return addPushNotifyUsersByModuleName(users, alertName);
    }

    /** Ties the collection's alert (AlertSettings, ALERT_PARAM_ID the collection) to the notification. */
    public void updatePushNotifyUsersByCollectionId(Long collectionId, String alertName, Long pushNotificationId) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("AlertSettings", new Criteria(Column.getColumn("AlertSettings", "ALERT_PARAM_ID"), collectionId, QueryConstants.EQUAL));
            Row row = dataObject.getRow("AlertSettings");
            if (row != null) {
                row.set("PUSH_NOTIFICATION_ID", pushNotificationId);
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while tying collection " + collectionId + " to notification " + pushNotificationId, ex);
        }
    }

    /** Takes the users out of the notification's list. */
    public void removeTechPushNotifyUsers(String userIdStr, Long notificationId) {
        Set<String> users = split(getPushNotifyUsersByNotificationId(notificationId));
        users.removeAll(split(userIdStr));
        setUsers(byId(notificationId), String.join(",", users));
    }

    /** Takes the users out of the module's list. */
    public void removeTechPushNotifyUsersByModuleName(String userIdStr, String moduleName) {
        Set<String> users = split(getPushNotifyUsersByModuleName(moduleName));
        users.removeAll(split(userIdStr));
        setUsers(byModule(moduleName), String.join(",", users));
    }

    public void deletePushNotifyUsersByModuleName(String moduleName) {
        delete(byModule(moduleName));
    }

    public void deletePushNotifyUsersByNotificationId(Long notificationId) {
        delete(byId(notificationId));
    }

    private static void delete(Criteria criteria) {
        try {
            SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while deleting push notification users", ex);
        }
    }

    /** Sets the users of the matching notification; false when there is none. */
    private static boolean setUsers(Criteria criteria, String users) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("PushNotificationDetails", criteria);
            Row row = dataObject.getRow("PushNotificationDetails");
            if (row == null) {
                return false;
            }
            row.set("PUSH_NOTIFICATION_USERS", users);
            dataObject.updateRow(row);
            persistence.update(dataObject);
            return true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating push notification users", ex);
        }
        return false;
    }

    private static Set<String> split(String users) {
        Set<String> set = new LinkedHashSet<String>();
        if (users != null) {
            for (String user : users.split(",")) {
                if (!user.trim().isEmpty()) {
                    set.add(user.trim());
                }
            }
        }
        return set;
    }
}
