/*
 * Holds a registration reply with an insid, a status string and a notification ID, mapped by
 * Jackson under the names given in the field annotations.
 */
package com.me.ems.framework.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RegistrationResponse {

    @JsonProperty("insid")
    private String insid;

    @JsonProperty("status")
    private String status;

    /**
     * A boxed Long, so a reply without a notification ID leaves this null rather than 0.
     */
    @JsonProperty("notificationID")
    private Long notificationID;

    public String getInsid() { return insid; }

    public String getStatus() { return status; }

    public Long getNotificationID() { return notificationID; }


    public void setInsid(String insid) { this.insid = insid; }

    public void setStatus(String status) { this.status = status; }

    public void setNotificationID(Long notificationID) { this.notificationID = notificationID; }

}
