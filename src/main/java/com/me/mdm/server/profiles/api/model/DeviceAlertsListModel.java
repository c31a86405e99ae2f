/*
 * Response envelope that wraps a list of DeviceAlertsBasicDetailsModel entries under
 * "device_alerts". A null list is dropped by NON_NULL, while an empty list is still written as [].
 */
package com.me.mdm.server.profiles.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)

public class DeviceAlertsListModel extends BaseAPIModel {

    @JsonProperty("device_alerts")
    private List<DeviceAlertsBasicDetailsModel> deviceAlerts;

    public List<DeviceAlertsBasicDetailsModel> getDeviceAlerts() {
        return deviceAlerts;
    }

    public void setDeviceAlerts(List<DeviceAlertsBasicDetailsModel> deviceAlerts) {
        this.deviceAlerts = deviceAlerts;
    }
   
}
