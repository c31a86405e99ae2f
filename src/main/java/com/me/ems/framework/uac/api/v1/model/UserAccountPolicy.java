/*
 * Carries account and session policy settings between key/value persistence rows, JSON and a map
 * keyed by policy name. The row constructor fills five settings from POLICY_KEY/POLICY_VALUE
 * string pairs, getNotificationEventDetailsMap writes those same five back under the same keys,
 * and NON_NULL omits unset fields from JSON. The remaining fields are set only through setters or
 * JSON binding.
 */
package com.me.ems.framework.uac.api.v1.model;

import com.adventnet.persistence.Row;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserAccountPolicy {

    Logger logger = Logger.getLogger("UserManagementLogger");

    private Integer actionType;
    private Integer invalidAttemptsCount;
    private Integer lockoutDuration;
    private Integer inactiveAfter;
    /**
     * Derived in the row constructor as inactiveAfter > 0 rather than read from a row of its own.
     */
    private Boolean inactiveAfterConfigure;
    private Integer sessionExpiry; // store in minutes
    /**
     * Exposed to Jackson as isSessionExpiryConfigurable because of its getter name.
     */
    private Boolean isSessionExpiryConfigurable;
    private Integer maxSessionsAllowed;
    private Integer sessionValidity;
    private Boolean hideLoginDomainList;
    private String defaultDomainName;

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public Integer getInvalidAttemptsCount() {
        return invalidAttemptsCount;
    }

    public void setInvalidAttemptsCount(Integer invalidAttemptsCount) {
        this.invalidAttemptsCount = invalidAttemptsCount;
    }

    public Integer getLockoutDuration() {
        return lockoutDuration;
    }

    public void setLockoutDuration(Integer lockoutDuration) {
        this.lockoutDuration = lockoutDuration;
    }

    public Integer getInactiveAfter() {
        return inactiveAfter;
    }

    public void setInactiveAfter(Integer inactiveAfter) {
        this.inactiveAfter = inactiveAfter;
    }

    public Integer getSessionExpiry() {
        return sessionExpiry;
    }

    public void setSessionExpiry(Integer sessionExpiry) {
        this.sessionExpiry = sessionExpiry;
    }

    public Boolean getIsSessionExpiryConfigurable() {
        return isSessionExpiryConfigurable;
    }

    public void setIsSessionExpiryConfigurable(Boolean sessionExpiryConfigurable) {
        isSessionExpiryConfigurable = sessionExpiryConfigurable;
    }

    public Integer getMaxSessionsAllowed() {
        return maxSessionsAllowed;
    }

    public void setMaxSessionsAllowed(Integer maxSessionsAllowed) {
        this.maxSessionsAllowed = maxSessionsAllowed;
    }

    public Integer getSessionValidity() {
        return sessionValidity;
    }

    public void setSessionValidity(Integer sessionValidity) {
        this.sessionValidity = sessionValidity;
    }

    public Boolean getHideLoginDomainList() {
        return hideLoginDomainList;
    }

    public void setHideLoginDomainList(Boolean hideLoginDomainList) {
        this.hideLoginDomainList = hideLoginDomainList;
    }

    public String getDefaultDomainName() {
        return defaultDomainName;
    }

    public void setDefaultDomainName(String defaultDomainName) {
        this.defaultDomainName = defaultDomainName;
    }

    public Boolean getInactiveAfterConfigure() {
        return inactiveAfterConfigure;
    }

    public void setInactiveAfterConfigure(Boolean inactiveAfterConfigure) {
        this.inactiveAfterConfigure = inactiveAfterConfigure;
    }

    /**
     * Always returns exactly these five keys, matching the POLICY_KEY names the row constructor
     * reads; unlike NotificationEventsModel it keeps null values, which HashMap allows, so an
     * unset setting appears as a key mapped to null.
     */
    @JsonIgnore
    public Map<String, Object> getNotificationEventDetailsMap() {
        Map<String, Object> serverPolicyMap = new HashMap<>();

        serverPolicyMap.put("ACTION_TYPE", getActionType());
        serverPolicyMap.put("INACTIVE_AFTER", getInactiveAfter());
        serverPolicyMap.put("SESSION_EXPIRY", getSessionExpiry());
        serverPolicyMap.put("IS_SESSION_EXPIRY_CONFIGURABLE", getIsSessionExpiryConfigurable());
        serverPolicyMap.put("HIDE_LOGIN_DOMAIN_LIST", getHideLoginDomainList());

        return serverPolicyMap;
    }

    public UserAccountPolicy() {

    }

    /**
     * Every value arrives as a String and is parsed per key; other keys are ignored and a repeated
     * key overwrites the earlier value. Fields with no handled key stay null and are left out of
     * JSON.
     */
    public UserAccountPolicy(Iterator<Row> userPolicyIter) {
        while (userPolicyIter.hasNext()) {
            Row userAccountPolicyRow = userPolicyIter.next();
            String userPolicyKey = (String) userAccountPolicyRow.get("POLICY_KEY");
            switch (userPolicyKey) {
                case "ACTION_TYPE":
                    // Integer.parseInt throws NumberFormatException on a non-numeric value, which
                    // aborts construction; the same holds for INACTIVE_AFTER and SESSION_EXPIRY.
                    setActionType(Integer.parseInt((String) userAccountPolicyRow.get("POLICY_VALUE")));
                    break;
                case "INACTIVE_AFTER":
                    Integer inactiveAfter = Integer.parseInt((String) userAccountPolicyRow.get("POLICY_VALUE"));
                    // A value of 30 gives inactiveAfter 30 and inactiveAfterConfigure true; 0
                    // gives 0 and false.
                    setInactiveAfterConfigure(inactiveAfter > 0);
                    setInactiveAfter(inactiveAfter);
                    break;
                case "SESSION_EXPIRY":
                    Integer sessionExpiryInMins = Integer.parseInt((String) userAccountPolicyRow.get("POLICY_VALUE"));
                    setSessionExpiry(sessionExpiryInMins);
                    break;
                case "IS_SESSION_EXPIRY_CONFIGURABLE":
                    // Boolean.parseBoolean yields true only for "true" in any letter case; any
                    // other text, or null, yields false.
                    setIsSessionExpiryConfigurable(Boolean.parseBoolean((String) userAccountPolicyRow.get("POLICY_VALUE")));
                    break;
                case "HIDE_LOGIN_DOMAIN_LIST":
                    setHideLoginDomainList(Boolean.parseBoolean((String) userAccountPolicyRow.get("POLICY_VALUE")));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Renders the object as JSON the same way NotificationEventsModel does, logging a warning and
     * returning the empty string if serialization fails; the package-private logger has no getter,
     * so Jackson does not serialize it.
     */
    @Override
    public String toString() {
        String value = "";
        try {
            value = new ObjectMapper().writeValueAsString(this);
        } catch(Exception e) {
            logger.log(Level.WARNING, "Can't able to convert the notification event object to string ", e);
        }
        return value;
    }
}
