package com.me.mdm.server.notification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wakes managed devices through one push notification service, so that they contact the server for their
 * pending commands. A processor reports what the service answered to {@link #processWakeUpResults(Map)}:
 * NotificationSuccessList, NotificationFailureList, NotificationReRegisterList (devices whose token the
 * service no longer knows), NotificationError, NotificationType and NotificationDeviceIdentifiers.
 */
public abstract class WakeUpProcessor {

    protected static final Logger WAKEUP_LOGGER = Logger.getLogger("MDMWakeUpLogger");

    /**
     * The platform of the devices the processor wakes.
     */
    protected int platform;

    /**
     * Sends the wake-up to the devices; the results go to {@link #processWakeUpResults(Map)}.
     */
    public abstract HashMap wakeUpDevices(List resourceList, int notificationType);

    /**
     * Makes the devices register their push token again; a service without tokens has nothing to do.
     */
    protected void reRegisterPushNotificationToken(List reRegResourceList, int notificationType) {
        WAKEUP_LOGGER.log(Level.INFO, "No token re-registration for notification type {0}: {1}", new Object[]{notificationType, reRegResourceList});
    }

    /**
     * Logs the wake-up of each device of the list with the given status.
     */
    protected void printWakeUpLog(List resourceList, Map<Long, String> resIdUdidMap, Integer notificationType, String status, String error) {
        if (resourceList == null || resourceList.isEmpty()) {
            return;
        }
        for (Object resourceID : resourceList) {
            String udid = resIdUdidMap == null ? null : resIdUdidMap.get(resourceID);
            WAKEUP_LOGGER.log(Level.INFO, "WAKEUP {0} platform={1} type={2} resource={3} udid={4} error={5}",
                    new Object[]{status, this.platform, notificationType, resourceID, udid, error});
        }
    }

    /**
     * Acts on the service's answer: devices whose token is no longer known are asked to register again.
     */
    protected void processWakeUpResults(Map notificationData) {
        List success = (List) notificationData.get("NotificationSuccessList");
        List failure = (List) notificationData.get("NotificationFailureList");
        List reRegister = (List) notificationData.get("NotificationReRegisterList");
        Integer notificationType = (Integer) notificationData.get("NotificationType");
        WAKEUP_LOGGER.log(Level.INFO, "Wake-up of type {0}: {1} sent, {2} failed, {3} to re-register", new Object[]{notificationType,
                success == null ? 0 : success.size(), failure == null ? 0 : failure.size(), reRegister == null ? 0 : reRegister.size()});
        if (reRegister != null && !reRegister.isEmpty() && notificationType != null) {
            this.reRegisterPushNotificationToken(reRegister, notificationType);
        }
    }
}
