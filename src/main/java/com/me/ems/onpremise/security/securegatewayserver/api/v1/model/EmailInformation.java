/*
 * Jackson bean for the email notification settings. With NON_NULL, a field left null is left out
 * of the JSON, so an unset address list gives only the flag.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Secure Gateway Server's email notification settings: whether it is on and the comma
 * separated addresses it goes to.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmailInformation {

    /**
     * Boolean, not boolean, so an absent flag stays null and is omitted rather than sent as false.
     */
    @JsonProperty("enableEmailNotification")
    private Boolean enableEmailNotification;

    @JsonProperty("emailAddresses")
    private String emailAddresses;

    public Boolean getEnableEmailNotification() {
        return enableEmailNotification;
    }

    public void setEnableEmailNotification(Boolean enableEmailNotification) {
        this.enableEmailNotification = enableEmailNotification;
    }

    public String getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(String emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    @Override
    public String toString() {
        // Includes the addresses themselves, so logging this object logs them.
        return "EmailInformation{enableEmailNotification=" + enableEmailNotification + ", emailAddresses=" + emailAddresses + "}";
    }
}
