/*
 * Jackson-mapped holder for two app feedback flags, read and written through plain getters and
 * setters. Null fields are left out of serialized JSON, and unknown keys are ignored on read, so a
 * partial payload binds without error.
 */
package com.me.mdm.server.apps.config.feedback.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppFeedbackSettingsModel {

    /**
     * Boxed Boolean, so a key missing from the input stays null and is then omitted on output
     * instead of showing as false.
     */
    @JsonProperty("enable_feedback")
    private Boolean enableFeedback;

    @JsonProperty("device_feedback_collected")
    private Boolean deviceFeedbackCollected;

    public Boolean getEnableFeedback() {
        return enableFeedback;
    }

    public void setEnableFeedback(Boolean enableFeedback) {
        this.enableFeedback = enableFeedback;
    }

    public Boolean getDeviceFeedbackCollected() {
        return deviceFeedbackCollected;
    }

    public void setDeviceFeedbackCollected(Boolean deviceFeedbackCollected) {
        this.deviceFeedbackCollected = deviceFeedbackCollected;
    }

}
