/*
 * Holds the signed-in user's profile on top of User: role kinds, scopes, phone number, login and
 * password flags, and the time, date, locale and time zone preferences used for display. Every
 * setter except setRoles only stores its field. setRoles also flattens the role map into User's
 * all-roles list. toString is overridden to show only the user ID, login ID and name.
 */
package com.me.dc.uac.api.v1.model;

import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The signed-in user of a DC REST request (the principal of DCSecurityContext), with what the DC
 * pages show of the user. The roles come grouped by kind ("read", "write", "admin", "general");
 * every role in them counts for isUserInRole and getAllRoles.
 */
public class DCUser extends User {

    /**
     * Role names grouped by kind. The map itself is stored as given and getRoles returns that same
     * map.
     */
    private Map<String, ? extends Collection<String>> roles;
    private String roleName;
    private Long scope;
    private Long mdmScope;
    private String phoneNumber;
    private boolean localAuth;
    private String timeFormat;
    private String dateFormat;
    private Locale userLocale;
    private TimeZone userTimeZone;
    private Map<String, Object> passwordChange;
    private boolean isPasswordChangeRequired;
    private boolean firstLogin;
    private boolean sdpUser;

    public Map<String, ? extends Collection<String>> getRoles() {
        return roles;
    }

    /**
     * Keeps the map and rebuilds the flat role list from scratch on every call. The list is built
     * only here, so later edits to the map are not reflected in the list handed to setAllRoles;
     * pass a new map to change roles.
     */
    public void setRoles(Map<String, ? extends Collection<String>> roles) {
        this.roles = roles;
        List<String> allRoles = new ArrayList<>();
        // A null map still calls setAllRoles, with an empty list, so roles from an earlier call
        // are cleared.
        if (roles != null) {
            for (Collection<String> kind : roles.values()) {
                // Kinds are concatenated in the map's iteration order and nothing is removed. For
                // example, {"read":[A,B], "admin":[B,C]} gives [A,B,B,C].
                allRoles.addAll(kind);
            }
        }
        setAllRoles(allRoles);
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public Long getScope() {
        return scope;
    }

    public void setScope(Long scope) {
        this.scope = scope;
    }

    public Long getMdmScope() {
        return mdmScope;
    }

    public void setMdmScope(Long mdmScope) {
        this.mdmScope = mdmScope;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isLocalAuth() {
        return localAuth;
    }

    public void setLocalAuth(boolean localAuth) {
        this.localAuth = localAuth;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Locale getUserLocale() {
        return userLocale;
    }

    public void setUserLocale(Locale userLocale) {
        this.userLocale = userLocale;
    }

    public TimeZone getUserTimeZone() {
        return userTimeZone;
    }

    public void setUserTimeZone(TimeZone userTimeZone) {
        this.userTimeZone = userTimeZone;
    }

    public Map<String, Object> getPasswordChange() {
        return passwordChange;
    }

    public void setPasswordChange(Map<String, Object> passwordChange) {
        this.passwordChange = passwordChange;
    }

    public boolean getIsPasswordChangeRequired() {
        return isPasswordChangeRequired;
    }

    public void setIsPasswordChangeRequired(boolean isPasswordChangeRequired) {
        this.isPasswordChangeRequired = isPasswordChangeRequired;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public boolean isSdpUser() {
        return sdpUser;
    }

    public void setSdpUser(boolean sdpUser) {
        this.sdpUser = sdpUser;
    }

    @Override
    public String toString() {
        // Only the identifiers and name are printed; roles, phone number and preferences stay out
        // of the text.
        return "DCUser[userID=" + getUserID() + ", loginID=" + getLoginID() + ", name=" + getName() + "]";
    }
}
