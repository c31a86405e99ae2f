/*
 * Carries an Android agent's enrollment report as an immutable object that is serialized to JSON.
 * Callers fill a Builder through chained setters and call build. The private constructor copies
 * the builder's values and puts defaults in most unset fields. Getters expose the final values,
 * and toJSON turns every field, including the nested DeviceInfoModel, into an org.json JSONObject
 * keyed by the annotated names.
 */
package com.me.mdm.agent.Model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

public final class EnrollmentMessage {

    @JsonProperty("MessageVersion")
    private final String messageVersion;

    @JsonProperty("DevicePlatform")
    private final String devicePlatform;

    @JsonProperty("AGENT_TYPE")
    private final String agentType;

    @JsonProperty("AgentVersion")
    private final String agentVersion;

    @JsonProperty("RegistrationID")
    private final String registrationID;

    @JsonProperty("MsgRequestType")
    private final String msgRequestType;

    @JsonProperty("UDID")
    private final String udid;

    @JsonProperty("EmailAddress")
    private final String emailAddress;

    @JsonProperty("Remarks")
    private final String remarks;

    @JsonProperty("MessageType")
    private final String messageType;

    @JsonProperty("DeviceName")
    private final String deviceName;

    /**
     * Serialized under the key ErrorMsg even though the field is named errorMessage.
     */
    @JsonProperty("ErrorMsg")
    private final String errorMessage;

    @JsonProperty("EnrollmentReqID")
    private final Long enrollmentReqID;

    @JsonProperty("AgentVersionCode")
    private final Long agentVersionCode;

    /**
     * A primitive, so it is 0 when the builder never sets it.
     */
    @JsonProperty("ErrorCode")
    private final int errorCode;

    /**
     * Serialized under DeviceEnrolledDate and set to 0 when the builder leaves it null.
     */
    @JsonProperty("DeviceEnrolledDate")
    private final Long deviceEnrolledTime;

    /**
     * Written as a nested JSON object under DeviceInfo, or as null when no model was supplied.
     */
    @JsonProperty("DeviceInfo")
    private final DeviceInfoModel deviceInfoModel;

    /**
     * A null builder field is replaced by a default. An empty builder yields MessageVersion "1.0",
     * DevicePlatform "Android", AGENT_TYPE "2", AgentVersion and UDID "--", RegistrationID,
     * EmailAddress and ErrorMsg as empty strings, and AgentVersionCode and DeviceEnrolledDate as
     * 0.
     */
    private EnrollmentMessage(Builder builder) {
        this.messageVersion = builder.messageVersion!=null? builder.messageVersion : "1.0";
        this.devicePlatform = builder.devicePlatform!=null? builder.devicePlatform:"Android";
        this.agentType =builder.agentType!=null? builder.agentType: String.valueOf(2);
        this.agentVersion = builder.agentVersion!=null? builder.agentVersion:"--";
        this.registrationID = builder.registrationID!=null? builder.registrationID :"";
        // Both the request type and the message type are fixed to "Enrollment", so values given to
        // setMsgRequestType or setMessageType are never read.
        this.msgRequestType = "Enrollment";
        this.udid = builder.udid!=null? builder.udid :"--";
        this.emailAddress = builder.emailAddress!=null? builder.emailAddress :"";
        // The given string is used as remarks when the builder has none.
        this.remarks = builder.remarks!=null? builder.remarks :"dc.mdm.db.agent.enroll.agent_enroll_finished";
        this.messageType = "Enrollment";
        // Copied without a default, so the device name can be null in the message and in its JSON.
        this.deviceName = builder.deviceName;
        this.errorMessage = builder.errorMessage!=null? builder.errorMessage : "";
        // Stays null when unset, unlike the other Long fields, which fall back to 0.
        this.enrollmentReqID = builder.enrollmentReqID!=null? builder.enrollmentReqID : null ;
        this.agentVersionCode =builder.agentVersionCode!=null? builder.agentVersionCode : 0L;
        this.errorCode = builder.errorCode;
        // Stays null when unset, so getDeviceInfoModel can return null.
        this.deviceInfoModel = builder.deviceInfoModel!=null? builder.deviceInfoModel : null;
        this.deviceEnrolledTime = builder.deviceEnrolledTime!=null? builder.deviceEnrolledTime : 0L;
    }

    public String getMessageVersion() {
        return messageVersion;
    }

    public String getDevicePlatform() {
        return devicePlatform;
    }

    public String getAgentType() {
        return agentType;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getRegistrationID() {
        return registrationID;
    }

    public String getMsgRequestType() {
        return msgRequestType;
    }

    public String getUdid() {
        return udid;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Long getEnrollmentReqID() {
        return enrollmentReqID;
    }

    public Long getAgentVersionCode() {
        return agentVersionCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Long getDeviceEnrolledTime() {
        return deviceEnrolledTime;
    }

    public DeviceInfoModel getDeviceInfoModel() {
        return deviceInfoModel;
    }

    // Builder class for constructing EnrollmentMessage instances
    public static class Builder {
        /**
         * Builder fields start null, or 0 for errorCode, which lets the constructor tell unset
         * values from set ones and apply its defaults.
         */
        private String messageVersion;
        private String devicePlatform;
        private String agentType;
        private String agentVersion;
        private String registrationID;
        /**
         * Kept for the chained setters, but the constructor ignores this field and messageType and
         * always writes "Enrollment".
         */
        private String msgRequestType;
        private String udid;
        private String emailAddress;
        private String remarks;
        private String messageType;
        private String deviceName;
        private String errorMessage;
        private Long enrollmentReqID;
        private Long agentVersionCode;
        private int errorCode;
        private Long deviceEnrolledTime;
        private DeviceInfoModel deviceInfoModel;

        public Builder setMessageVersion(String messageVersion) {
            this.messageVersion = messageVersion;
            return this;
        }

        public Builder setDevicePlatform(String devicePlatform) {
            this.devicePlatform = devicePlatform;
            return this;
        }

        public Builder setAgentType(String agentType) {
            this.agentType = agentType;
            return this;
        }

        public Builder setAgentVersion(String agentVersion) {
            this.agentVersion = agentVersion;
            return this;
        }

        public Builder setRegistrationID(String registrationID) {
            this.registrationID = registrationID;
            return this;
        }

        public Builder setMsgRequestType(String msgRequestType) {
            this.msgRequestType = msgRequestType;
            return this;
        }

        public Builder setUdid(String udid) {
            this.udid = udid;
            return this;
        }

        public Builder setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        public Builder setRemarks(String remarks) {
            this.remarks = remarks;
            return this;
        }

        public Builder setMessageType(String messageType) {
            this.messageType = messageType;
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder setEnrollmentReqID(Long enrollmentReqID) {
            this.enrollmentReqID = enrollmentReqID;
            return this;
        }

        public Builder setAgentVersionCode(Long agentVersionCode) {
            this.agentVersionCode = agentVersionCode;
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder setDeviceEnrolledTime(Long deviceEnrolledTime) {
            this.deviceEnrolledTime = deviceEnrolledTime;
            return this;
        }

        public Builder setDeviceInfoModel(DeviceInfoModel deviceInfoModel) {
            this.deviceInfoModel = deviceInfoModel;
            return this;
        }

        /**
         * Each call creates a separate message from the builder's current values, so one builder
         * can produce several messages.
         */
        public EnrollmentMessage build() {
            return new EnrollmentMessage(this);
        }
    }

    public JSONObject toJSON() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        String json = objectMapper.writeValueAsString(this);
        return new JSONObject(json);
    }

}
