package com.me.dc.uac.api.v1.model;

import java.util.List;

/**
 * A user role as the role API shows it: its ID, name and description, whether it is the default
 * administrator role, and the names of the permissions (AAA roles) it grants.
 */
public class RoleDetail {

    private Long roleID;
    private String roleName;
    private String roleDescription;
    private boolean defaultAdminRole;
    private List<String> aaaRoleList;

    public Long getRoleID() {
        return roleID;
    }

    public void setRoleID(Long roleID) {
        this.roleID = roleID;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleDescription() {
        return roleDescription;
    }

    public void setRoleDescription(String roleDescription) {
        this.roleDescription = roleDescription;
    }

    public boolean isDefaultAdminRole() {
        return defaultAdminRole;
    }

    public void setDefaultAdminRole(boolean defaultAdminRole) {
        this.defaultAdminRole = defaultAdminRole;
    }

    public List<String> getAaaRoleList() {
        return aaaRoleList;
    }

    public void setAaaRoleList(List<String> aaaRoleList) {
        this.aaaRoleList = aaaRoleList;
    }
}
