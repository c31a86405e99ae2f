/*
 * Jackson binds this bean to and from a JSON object with the keys email_id and user_name, ignores
 * unknown keys when reading, and leaves out null fields when writing.
 */
package com.me.mdm.server.profiles.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A mail address that receives device alerts, as kept in the alert policy's alert_email_ids.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceAlertEmailIdsModel {
    /**
     * Nothing checks the address's form or presence; a null address is dropped from the written
     * JSON.
     */
    @JsonProperty("email_id")
    private String emailId;
    @JsonProperty("user_name")
    private String userName;

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
