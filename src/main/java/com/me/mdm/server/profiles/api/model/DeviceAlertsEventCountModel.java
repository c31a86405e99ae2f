/*
 * Counts of device alerts by kind (SIM, passcode failure, passcode change, location service and
 * reboot) plus a total, serialized under snake_case keys and tolerant of unknown input keys. Each
 * field is a primitive int, so NON_NULL never hides one: a count that was never set is written as
 * 0, and a key missing from the input JSON leaves 0.
 */
package com.me.mdm.server.profiles.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceAlertsEventCountModel extends BaseAPIModel {
    
    @JsonProperty("sim_alert_count")
    private int simAlertCount;
    
    @JsonProperty("passcode_fail_alert_count")
    private int passcodeFailAlertCount;
    
    @JsonProperty("passcode_change_alert_count")
    private int passcodeChangeAlertCount;
    
    @JsonProperty("location_service_alert_count")
    private int locationServiceAlertCount;
    
    @JsonProperty("reboot_alert_count")
    private int rebootAlertCount;

    /**
     * The total is stored, not derived, and setting the per-kind counts does not change it. For
     * example, counts of 2, 1, 0, 3 and 1 still show total_count 0 until setTotalCount(7) is
     * called.
     */
    @JsonProperty("total_count")
    private int totalCount;
    
    public int getSimAlertCount() {
        return simAlertCount;
    }

    public void setSimAlertCount(int simAlertCount) {
        this.simAlertCount = simAlertCount;
    }

    public int getPasscodeFailAlertCount() {
        return passcodeFailAlertCount;
    }

    public void setPasscodeFailAlertCount(int passcodeFailAlertCount) {
        this.passcodeFailAlertCount = passcodeFailAlertCount;
    }

    public int getPasscodeChangeAlertCount() {
        return passcodeChangeAlertCount;
    }

    public void setPasscodeChangeAlertCount(int passcodeChangeAlertCount) {
        this.passcodeChangeAlertCount = passcodeChangeAlertCount;
    }

    public int getLocationServiceAlertCount() {
        return locationServiceAlertCount;
    }

    public void setLocationServiceAlertCount(int locationServiceAlertCount) {
        this.locationServiceAlertCount = locationServiceAlertCount;
    }

    public int getRebootAlertCount() {
        return rebootAlertCount;
    }

    public void setRebootAlertCount(int rebootAlertCount) {
        this.rebootAlertCount = rebootAlertCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

}
