package com.me.mdm.agent.handlers;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;

import java.util.HashMap;

/**
 * One request from a managed device (or a response built for one): the device, the kind of request and the
 * data it carries.
 */
public class DeviceRequest {

    public String udid;

    public Long resourceID;

    /**
     * The kind of request, e.g. discover, checkin or wpserver for Windows devices.
     */
    public String deviceRequestType;

    /**
     * The request data: the body as text, or the JSON built for a response.
     */
    public Object deviceRequestData;

    public byte[] deviceRequestDatabytes;

    /**
     * The request's parameters by name.
     */
    public HashMap<String, Object> requestMap = new HashMap<>();

    /**
     * The repository the data is queued to.
     */
    public int repositoryType;

    public String templateToken;

    /**
     * Ties the request to the managed device of the UDID.
     */
    public void initDeviceRequest(String udid) throws Exception {
        this.udid = udid;
        this.resourceID = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(udid);
    }

    @Override
    public String toString() {
        return "DeviceRequest{udid=" + this.udid + ", resourceID=" + this.resourceID + ", type=" + this.deviceRequestType
                + ", repositoryType=" + this.repositoryType + ", params=" + this.requestMap.keySet() + "}";
    }
}
