/*
 * Mutable holder for one distributed server's name, IP address, DNS name, customer ID, branch
 * office name and remote office ID, all kept as strings. The getters and setters do no validation
 * or conversion, so every field stays null until it is set.
 */
package com.me.galderel.server.dao;

public class DistributedServerInfoDao {
    private String dsName;
    private String dsIPAddress;
    /**
     * The customer and remote office IDs are plain strings here, so callers must parse them if
     * they need numbers.
     */
    private String customerID;
    private String dsDnsName;
    private String branchOfficeName;
    private String remoteOfficeID;

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public String getDsIPAddress() {
        return dsIPAddress;
    }

    public void setDsIPAddress(String dsIPAddress) {
        this.dsIPAddress = dsIPAddress;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public String getDsDnsName() {
        return dsDnsName;
    }

    public void setDsDnsName(String dsDnsName) {
        this.dsDnsName = dsDnsName;
    }

    public String getBranchOfficeName() {
        return branchOfficeName;
    }

    public void setBranchOfficeName(String branchOfficeName) {
        this.branchOfficeName = branchOfficeName;
    }

    public String getRemoteOfficeID() {
        return remoteOfficeID;
    }

    public void setRemoteOfficeID(String remoteOfficeID) {
        this.remoteOfficeID = remoteOfficeID;
    }
}
