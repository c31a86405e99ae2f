package com.me.devicemanagement.framework.server.notification;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.server.notification.core.NotificationMeta;
import com.me.ems.framework.uac.api.v1.model.User;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

/**
 * A subclass fixes its name, priority and lookup frequency at construction and returns per-user
 * notification data.
 */
public abstract class NotificationListener {

  /**
   * The Listener name.
   */
  private final String listenerName;

  /**
   * The Priority type
   */
  private final NotificationMeta.PriorityType priority;

  /**
   * The lookup frequency
   */
  private final Optional<Duration> frequency;

  /**
   * Instantiates a new notification listener.
   *
   */
  protected NotificationListener(String listenerName, NotificationMeta.PriorityType priority, Optional<Duration> frequency) {
    // frequency must be a non-null Optional, because getFrequency() calls orElse on it.
    this.listenerName = listenerName;
    this.priority = priority;
    this.frequency = frequency;
  }

  /**
   * Gets the notification data for the given user, if any.
   *
   * @param user User object
   * @return Notification Data object
   */
  public abstract Optional<NotificationData> getNotificationData(User user);


  /**
   * Gets the listener name.
   *
   * @return the listener name
   */
  public final String getListenerName() {
    // Final, so subclasses cannot change how they are identified.
    return listenerName;
  }

  /**
   * Gets the priority.
   *
   * @return the priority
   */
  public NotificationMeta.PriorityType getPriority() {
    return priority;
  }

  /**
   * Gets the {@code Duration} for the listener Frequency.
   * Defaults to 1 day when no frequency was given.
   *
   * @return the frequency
   */
  public Duration getFrequency(User user) {
    // An empty frequency falls back to one day. The user argument is ignored here; overriding lets
    // a subclass vary it per user.
    return frequency.orElse(Duration.ofDays(1));
  }

  /**
   * Handle the Notification Action like Button type Action. If the Subclass allows Button Action, it must Implement this method
   *
   * @param user User object
   * @param actionData Action data from UI
   * @throws APIException Throw APIException if the any exception occurred while execute the action
   */
  public void handleNotificationAction(User user, Map<String ,Object> actionData) throws APIException {}
}
