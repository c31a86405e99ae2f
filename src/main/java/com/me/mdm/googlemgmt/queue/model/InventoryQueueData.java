package com.me.mdm.googlemgmt.queue.model;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A device command queued for the Android Management API (a scan, a wipe ...): the devices by
 * UDID, the user who asked (null for a compliance action) and, for a wipe, the reason shown on the
 * device.
 */
public class InventoryQueueData extends BaseQueueData {

    private List<String> udids;

    private String wipeReason;

    private Long userID;

    /**
     * Fills the command for the devices: their ids, and their UDIDs, which the API names devices
     * by.
     */
    public void initInventoryProcessorQueue(List<Long> resourceIds, String commandName, Long customerID, Long userID) {
        setResourceIds(resourceIds);
        setCommandName(commandName);
        setCustomerID(customerID);
        this.userID = userID;
        this.udids = new ArrayList<>(ManagedDeviceHandler.getInstance().getResourceID_UDID(resourceIds).values());
    }

    public List<String> getUdids() {
        return udids;
    }

    public void setUdids(List<String> udids) {
        this.udids = udids;
    }

    public String getWipeReason() {
        return wipeReason;
    }

    public void setWipeReason(String wipeReason) {
        this.wipeReason = wipeReason;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }
}
