/*
 * Chooses which notification a user sees and records the user's reaction to it. On each read it
 * loads all notification metas and keeps those whose per-user last-shown time plus the listener's
 * frequency has passed. It then orders their listeners by priority and returns the first non-empty
 * NotificationData. On an action, it stores the current instant as that notification's last-shown
 * time for the user and forwards the action data to the matching listener. That stored time keeps
 * the notification hidden until its frequency elapses again.
 */
package com.me.ems.framework.server.notification.core;

import com.me.devicemanagement.framework.server.notification.NotificationData;
import com.me.devicemanagement.framework.server.notification.NotificationListener;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

public class NotificationListenerHandler {
    private static final Logger LOGGER = Logger.getLogger(NotificationListenerHandler.class.getName());
    /**
     * The user whose parameters are checked and who is handed to listeners.
     * updateNotificationAction stores under its own user argument, which the controller sets to
     * this same user.
     */
    private final User dcUser;// can be used in handleNotificationSpecificActions

    public NotificationListenerHandler(User dcUser) {
        this.dcUser = dcUser;
    }

    public NotificationData invokeNotificationListeners() {
        final Queue<NotificationListener> notificationListenerQueue = createNotificationQueue();
        // Polls listeners in priority order and stops at the first one that returns data, so
        // lower-ranked listeners are then never called.
        while (!notificationListenerQueue.isEmpty()) {
            final Optional<NotificationData> data = notificationListenerQueue.poll().getNotificationData(dcUser);
            if (data.isPresent()) {
                return data.get();
            }
        }
        // Placeholder returned when no listener is due or none has data.
        return NotificationData.getDummyInstance();
    }


    /**
     * Only due listeners enter the queue, and the comparator puts the smallest getPriority value
     * at the head. The capacity is taken from a separate, second load of the metadata.
     */
    private Queue<NotificationListener> createNotificationQueue() {
        // PriorityQueue requires an initial capacity of at least 1
        return new NotificationJSONDeserializer().getAllModuleNotificationMetaData().stream().filter(this::canAddNotificationListener).map(NotificationMeta::getListener).collect(Collectors.toCollection(() -> new PriorityQueue<>(Math.max(1, new NotificationJSONDeserializer().getAllModuleNotificationMetaData().size()), Comparator.comparing(NotificationListener::getPriority))));
    }


    private boolean canAddNotificationListener(final NotificationMeta metadata) {
        try {
            final String lastShownTimeStr = SyMUtil.getUserParameter(dcUser.getUserID(), metadata.getName() + NotificationListenerConstants.LAST_SHOWN_TIME_SUFFIX);
            // No stored time means the notification was never acted on for this user, so it is due
            // at once.
            if (lastShownTimeStr == null)
                return true;
            // The stored text is an Instant in ISO form, as written by updateNotificationAction.
            // Example: with a one-day frequency and a last-shown time one hour ago, the next time
            // lies 23 hours ahead, so the check below returns false.
            final Instant nextScheduledTime = Instant.parse(lastShownTimeStr).plus(metadata.getListener().getFrequency(dcUser));
            LOGGER.log(Level.FINE, () -> String.format("Next scheduled time for the notification listener - %s for userID : %d is %s", metadata.getName(), dcUser.getUserID(), nextScheduledTime));
            return Instant.now().isAfter(nextScheduledTime);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex, () -> String.format("Exception while handling metadata for %s", metadata));
        }
        // Any failure, such as an unparseable time or a null listener, leaves the notification
        // out.
        return false;
    }

    public Response updateNotificationAction(User user, final String notificationName, final String notificationAction, Map<String, Object> additionalActionData) throws APIException {
        try {
            // Both query values are required; the catch below rethrows this APIException
            // unchanged.
            if (notificationName == null || notificationName.isEmpty() || notificationAction == null || notificationAction.isEmpty()) {
                throw new APIException("IAM0003");
            }
            // The time is written before the name is looked up, so a name with no matching meta
            // still gets a stored time before the APIException.
            SyMUtil.updateUserParameter(user.getUserID(), notificationName + NotificationListenerConstants.LAST_SHOWN_TIME_SUFFIX, String.valueOf(Instant.now()));
            if (additionalActionData == null)
                additionalActionData = new HashMap<>();
            // Merges the action name into the caller's data under "action", replacing any such key
            // sent in the body.
            additionalActionData.put("action", notificationAction);
            handleNotificationSpecificActions(notificationName, additionalActionData);
        } catch (APIException apiEx) {
            LOGGER.log(Level.SEVERE, "Exception while updating notification last shown time", apiEx);
            throw apiEx;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while updating notification last shown time", ex);
            // Other failures answer 304 Not Modified instead of an error.
            return Response.notModified().build();
        }
        return Response.ok().build();
    }

    public void handleNotificationSpecificActions(final String notificationName, Map<String, Object> actionData) throws APIException {
        // Names are unique across the loaded metas, so at most one can match. The metadata is
        // reloaded from disk for this lookup.
        final Optional<NotificationMeta> notificationListener = new NotificationJSONDeserializer().getAllModuleNotificationMetaData().stream().filter(notificationMeta -> notificationMeta.getName().equals(notificationName)).findFirst();
        if (notificationListener.isPresent()) {
            notificationListener.get().getListener().handleNotificationAction(dcUser, actionData);
        } else {
            LOGGER.log(Level.SEVERE, String.format("The notification with name %s does not exist, please check the request", notificationName));
            throw new APIException("IAM0003");
        }
    }
}
