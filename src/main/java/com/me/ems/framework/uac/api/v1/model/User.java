package com.me.ems.framework.uac.api.v1.model;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user of a REST request, the principal of its security context: ids, names, the way
 * the user signed in, and the roles the user holds.
 */
public class User implements Principal {

    /** Holders of these roles administer the product (the technician scope treats them as admins). */
    private static final List<String> ADMIN_ROLES = List.of("Common_Write", "CA_Write");

    private Long userID;
    private Long loginID;
    private String name;
    private String displayName;
    private String domainName;
    private String email;
    private String authType;
    private List<String> roles = new ArrayList<>();

    public Long getUserID() {
        return this.userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Long getLoginID() {
        return this.loginID;
    }

    public void setLoginID(Long loginID) {
        this.loginID = loginID;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The display name, else the login name. */
    public String getDisplayName() {
        return this.displayName != null ? this.displayName : this.name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDomainName() {
        return this.domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAuthType() {
        return this.authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public List<String> getAllRoles() {
        return new ArrayList<>(this.roles);
    }

    public void setAllRoles(List<String> roles) {
        this.roles = roles == null ? new ArrayList<>() : new ArrayList<>(roles);
    }

    public boolean isUserInRole(String role) {
        return this.roles.contains(role);
    }

    public boolean isAdminUser() {
        for (String role : ADMIN_ROLES) {
            if (this.roles.contains(role)) {
                return true;
            }
        }
        return false;
    }

}
