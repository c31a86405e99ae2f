package com.me.mdm.server.enrollment.deprovision;

import java.util.List;

/**
 * A request to deprovision (retire) devices of a customer: who asks (the user's id and name; none
 * for a deprovision the server starts itself, e.g. for a user deleted from the directory), the
 * deprovision type, the wipe reason, the remarks kept with the devices, and the devices.
 */
public class DeprovisionRequest {

    private final Long customerId;
    private final Long userId;
    private final String userName;
    private final int deprovisionType;
    private final int wipeReason;
    private final String remarks;
    private final List<Long> deviceIds;

    public DeprovisionRequest(Long customerId, Long userId, String userName, int deprovisionType, int wipeReason, String remarks, List<Long> deviceIds) {
        this.customerId = customerId;
        this.userId = userId;
        this.userName = userName;
        this.deprovisionType = deprovisionType;
        this.wipeReason = wipeReason;
        this.remarks = remarks;
        this.deviceIds = deviceIds;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getDeprovisionType() {
        return deprovisionType;
    }

    public int getWipeReason() {
        return wipeReason;
    }

    public String getRemarks() {
        return remarks;
    }

    public List<Long> getDeviceIds() {
        return deviceIds;
    }
}
