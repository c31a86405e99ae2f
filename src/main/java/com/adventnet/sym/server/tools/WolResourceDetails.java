package com.adventnet.sym.server.tools;

/**
 * The computers to wake on one broadcast address of a branch office: their resource ids, IP and
 * MAC addresses as comma separated lists (each computer set adds its values to the lists), and
 * the broadcast address and subnet mask they share.
 */
public class WolResourceDetails {

    private String resourceId;
    private String ipAddress;
    private String macAddress;
    private String bcAddress;
    private String subnetMask;

    private static String addToList(String list, String value) {
        return list == null ? value : list + "," + value;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = addToList(this.resourceId, resourceId);
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = addToList(this.ipAddress, ipAddress);
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = addToList(this.macAddress, macAddress);
    }

    public String getBcAddress() {
        return bcAddress;
    }

    public void setBcAddress(String bcAddress) {
        this.bcAddress = bcAddress;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }
}
