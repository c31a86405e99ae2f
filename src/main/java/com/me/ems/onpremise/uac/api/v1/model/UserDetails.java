/*
 * Carries a user's details between the user settings and UserAccountServiceImpl. The scope ints
 * choose which group list is sent: computerScopeType 0 means all managed computers, 1 the
 * staticComputerGroups and 2 the remoteOfficeGroups. deviceScopeType 0 means all mobile devices
 * and 1 the mobileDeviceGroups.
 */
package com.me.ems.onpremise.uac.api.v1.model;

import java.util.List;

/**
 * A user to add or modify: the login, the way it signs in, its role, and the computers, devices and
 * network devices it is scoped to (scope type and the groups of that scope). Its field names are the
 * keys of the user details the user settings hold.
 */
public class UserDetails {

    private String userName;
    /**
     * null, empty or "-" mark a local user; any other value makes addUser create a directory login
     * and getUserDetails answer adAuthentication.
     */
    private String domainName;
    /**
     * Sent on as USER_EMAIL_ID only when it is not null and not empty.
     */
    private String mailID;
    /**
     * Filled in by addUser once the login exists; modifyUser needs it to find the user.
     */
    private Long loginID;
    /**
     * Kept as text; it is sent as role_ID and its role list is added to the user's roles.
     */
    private String roleID;
    private String authType;
    private Integer addedType;
    private String language;
    private boolean adminApprovalNeeded;
    /**
     * Being a primitive, an unset value reads 0, which the service treats as all managed computers
     * and so adds the All_Managed_Computer role.
     */
    private int computerScopeType;
    /**
     * Also 0 when unset, which adds All_Managed_Mobile_Devices. getUserDetails answers 1 whenever
     * the user has any mobile device group.
     */
    private int deviceScopeType;
    private int networkDeviceScopeType;
    /**
     * Sent as cgList only when computerScopeType is 1; for any other scope it is ignored.
     */
    private List<String> staticComputerGroups;
    /**
     * Sent as roList only when computerScopeType is 2; getUserDetails leaves it out when the
     * product returns null.
     */
    private List<String> remoteOfficeGroups;
    private List<String> mobileDeviceGroups;
    private List<String> networkDeviceGroups;

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDomainName() {
        return this.domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getMailID() {
        return this.mailID;
    }

    public void setMailID(String mailID) {
        this.mailID = mailID;
    }

    public Long getLoginID() {
        return this.loginID;
    }

    public void setLoginID(Long loginID) {
        this.loginID = loginID;
    }

    public String getRoleID() {
        return this.roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    public String getAuthType() {
        return this.authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public Integer getAddedType() {
        return this.addedType;
    }

    public void setAddedType(Integer addedType) {
        this.addedType = addedType;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isAdminApprovalNeeded() {
        return this.adminApprovalNeeded;
    }

    public void setAdminApprovalNeeded(boolean adminApprovalNeeded) {
        this.adminApprovalNeeded = adminApprovalNeeded;
    }

    public int getComputerScopeType() {
        return this.computerScopeType;
    }

    public void setComputerScopeType(int computerScopeType) {
        this.computerScopeType = computerScopeType;
    }

    public int getDeviceScopeType() {
        return this.deviceScopeType;
    }

    public void setDeviceScopeType(int deviceScopeType) {
        this.deviceScopeType = deviceScopeType;
    }

    public int getNetworkDeviceScopeType() {
        return this.networkDeviceScopeType;
    }

    public void setNetworkDeviceScopeType(int networkDeviceScopeType) {
        this.networkDeviceScopeType = networkDeviceScopeType;
    }

    public List<String> getStaticComputerGroups() {
        return this.staticComputerGroups;
    }

    public void setStaticComputerGroups(List<String> staticComputerGroups) {
        this.staticComputerGroups = staticComputerGroups;
    }

    public List<String> getRemoteOfficeGroups() {
        return this.remoteOfficeGroups;
    }

    public void setRemoteOfficeGroups(List<String> remoteOfficeGroups) {
        this.remoteOfficeGroups = remoteOfficeGroups;
    }

    public List<String> getMobileDeviceGroups() {
        return this.mobileDeviceGroups;
    }

    public void setMobileDeviceGroups(List<String> mobileDeviceGroups) {
        this.mobileDeviceGroups = mobileDeviceGroups;
    }

    public List<String> getNetworkDeviceGroups() {
        return this.networkDeviceGroups;
    }

    public void setNetworkDeviceGroups(List<String> networkDeviceGroups) {
        this.networkDeviceGroups = networkDeviceGroups;
    }
}
