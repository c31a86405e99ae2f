/*
 * Holds a device's name, token, model, platform code, OS info and insid, with Jackson keys fixed
 * by the annotations on the fields. All fields are plain mutable values with no checks.
 */
package com.me.ems.framework.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceInfo {

        @JsonProperty("device_name")
        private String deviceName;

        @JsonProperty("device_token")
        private String deviceToken;

        @JsonProperty("model")
        private String model;

        /**
         * Primitive int, so when platform is never set or is absent from the input, it reads as 0
         * rather than null.
         */
        @JsonProperty("platform")
        private int platform;

        /**
         * The JSON key os_info comes from this annotation, while the accessors use the camel-case
         * names getOsInfo and setOsInfo.
         */
        @JsonProperty("os_info")
        private String os_info;

        @JsonProperty("insid")
        private String insid;

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceToken() {
            return deviceToken;
        }

        public String getModel() {
            return model;
        }

        public int getPlatform() {
            return platform;
        }

        public String getInsid() { return insid; }

        public String getOsInfo() {
            return os_info;
        }

        public void setDeviceName(String device_name) {
            this.deviceName = device_name;
        }

        public void setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setPlatform(int platform) {
            this.platform = platform;
        }

        public void setInsid(String insid) {
            this.insid = insid;
        }

        public void setOsInfo(String os_info) {
            this.os_info = os_info;
        }
}
