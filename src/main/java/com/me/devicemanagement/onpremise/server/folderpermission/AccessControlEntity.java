package com.me.devicemanagement.onpremise.server.folderpermission;

/**
 * One permission on a folder: the account (name and SID), the inheritance flags and the rights in
 * icacls' form, e.g. "(OI)(CI)" and "X,RD,WD", whether it denies, and which machine it is for.
 */
public class AccessControlEntity {

    private final String folderKey;
    private final String principalName;
    private final String securityId;
    private final String inheritance;
    private final String permissions;
    private final boolean deny;
    private String permissionFor;
    private String folderPath;

    public AccessControlEntity(String folderKey, String principalName, String securityId, String inheritance, String permissions, boolean deny) {
        this.folderKey = folderKey;
        this.principalName = principalName;
        this.securityId = securityId;
        this.inheritance = inheritance;
        this.permissions = permissions;
        this.deny = deny;
    }

    public String getFolderKey() {
        return folderKey;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public String getSecurityId() {
        return securityId;
    }

    public String getInheritance() {
        return inheritance;
    }

    public String getPermissions() {
        return permissions;
    }

    public boolean isDeny() {
        return deny;
    }

    public String getPermissionFor() {
        return permissionFor;
    }

    public void setPermissionFor(String permissionFor) {
        this.permissionFor = permissionFor;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }
}
