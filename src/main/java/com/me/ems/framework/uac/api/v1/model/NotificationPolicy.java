/*
 * Groups a list of e-mail addresses, a list of user IDs and a NotificationEventsModel into one
 * JSON object; NON_NULL leaves out any member never set.
 */
package com.me.ems.framework.uac.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationPolicy {

    @JsonProperty("notificationMails")
    private List<String> notificationMails;

    @JsonProperty("appNotifyUserIDs")
    private List<Long> appNotifyUserIDs;

    /**
     * Serialized through NotificationEventsModel's own annotations, so its null-skipping and
     * AD-feature rules apply inside this object too.
     */
    @JsonProperty("notificationEvents")
    private NotificationEventsModel notificationEvents;

    public List<String> getNotificationMails() {
        return notificationMails;
    }

    public void setNotificationMails(List<String> notificationMails) {
        this.notificationMails = notificationMails;
    }

    public List<Long> getAppNotifyUserIDs() {
        return appNotifyUserIDs;
    }

    public void setAppNotifyUserIDs(List<Long> appNotifyUserIDs) {
        this.appNotifyUserIDs = appNotifyUserIDs;
    }

    public NotificationEventsModel getNotificationEvents() {
        return notificationEvents;
    }

    public void setNotificationEvents(NotificationEventsModel notificationEvents) {
        this.notificationEvents = notificationEvents;
    }
}
