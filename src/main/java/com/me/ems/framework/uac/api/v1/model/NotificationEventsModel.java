/*
 * Holds notification settings for user-management events, one Integer per event, where null means
 * unset, 0 means DISABLE and 1 means ENABLE (the STATUS ordinals). The row-iterator constructor
 * fills the fields from stored rows by mapping each NOTIFICATION_TYPE to a field and converting
 * NOTIFICATION_VALUE from a STATUS name to its ordinal. The values are read back as booleans
 * through the is* methods, or as a map of type names to STATUS names through
 * getNotificationEventDetailsMap. The AD sync and license-limit events are only taken from rows,
 * and only put into the map, when the AD user provisioning API exists and reports the feature
 * applicable. JSON output comes from Jackson, using the field annotations, and toString returns
 * that JSON.
 */
package com.me.ems.framework.uac.api.v1.model;

import com.adventnet.persistence.Row;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * With NON_NULL, events that were never set are left out of the JSON instead of being written as
 * null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationEventsModel {

    /**
     * Only toString uses this logger, to report a failed JSON conversion.
     */
    Logger logger = Logger.getLogger("UserManagementLogger");

    /**
     * Every event field uses the same encoding: null is unset, 0 is DISABLE, 1 is ENABLE, and any
     * other number breaks the map conversion.
     */
    @JsonProperty("resetPasswordByUser")
    private Integer resetPasswordByUser;

    @JsonProperty("disabledDueToInvalidAttempts")
    private Integer disabledDueToInvalidAttempts;

    @JsonProperty("disabledDueToInactivity")
    private Integer disabledDueToInactivity;

    @JsonProperty("reactivatedByAdmin")
    private Integer reactivatedByAdmin;

    @JsonProperty("disabledByAdmin")
    private Integer disabledByAdmin;

    @JsonProperty("userAdded")
    private Integer userAdded;

    @JsonProperty("userDeleted")
    private Integer userDeleted;

    @JsonProperty("adUserSyncPerformed")
    private Integer adUserSyncPerformed;

    @JsonProperty("userLicenseLimitReached")
    private Integer userLicenseLimitReached;

    /**
     * The stored integers are these ordinals, so reordering or inserting constants would change
     * what existing 0 and 1 values mean.
     */
    public enum STATUS {
        DISABLE,
        ENABLE;

        /**
         * This overloads equals rather than overriding Object.equals. A null argument matches no
         * constant and returns false.
         */
        public boolean equals(Integer adUserProvEnabled) {
            return adUserProvEnabled != null && adUserProvEnabled.intValue() == ordinal();
        }
    }

    /**
     * This getter and the four like it below are private, so outside code reads these values only
     * through the is* methods or the map, and Jackson takes their names from the field
     * annotations.
     */
    private Integer getResetPasswordByUser() {
        return resetPasswordByUser;
    }

    public void setResetPasswordByUser(Integer resetPasswordByUser) {
        this.resetPasswordByUser = resetPasswordByUser;
    }

    private Integer getDisabledDueToInvalidAttempts() {
        return disabledDueToInvalidAttempts;
    }

    public void setDisabledDueToInvalidAttempts(Integer disabledDueToInvalidAttempts) {
        this.disabledDueToInvalidAttempts = disabledDueToInvalidAttempts;
    }

    private Integer getDisabledDueToInactivity() {
        return disabledDueToInactivity;
    }

    public void setDisabledDueToInactivity(Integer disabledDueToInactivity) {
        this.disabledDueToInactivity = disabledDueToInactivity;
    }

    private Integer getReactivatedByAdmin() {
        return reactivatedByAdmin;
    }

    public void setReactivatedByAdmin(Integer reactivatedByAdmin) {
        this.reactivatedByAdmin = reactivatedByAdmin;
    }

    private Integer getDisabledByAdmin() {
        return disabledByAdmin;
    }

    public void setDisabledByAdmin(Integer disabledByAdmin) {
        this.disabledByAdmin = disabledByAdmin;
    }

    public Integer getUserAdded() {
        return userAdded;
    }

    public void setUserAdded(Integer userAdded) {
        this.userAdded = userAdded;
    }

    public Integer getUserDeleted() {
        return userDeleted;
    }

    public void setUserDeleted(Integer userDeleted) {
        this.userDeleted = userDeleted;
    }

    public Integer getAdUserSyncPerformed() {
        return adUserSyncPerformed;
    }

    public void setAdUserSyncPerformed(Integer adUserSyncPerformed) {
        this.adUserSyncPerformed = adUserSyncPerformed;
    }

    public Integer getUserLicenseLimitReached() {
        return userLicenseLimitReached;
    }

    public void setUserLicenseLimitReached(Integer userLicenseLimitReached) {
        this.userLicenseLimitReached = userLicenseLimitReached;
    }

    public NotificationEventsModel() {

    }

    @JsonIgnore
    public boolean isAdUserSyncPerformed() {
        // Only the value 1 gives true; null, 0 or any other number gives false.
        return STATUS.ENABLE.equals(adUserSyncPerformed);
    }

    @JsonIgnore
    public boolean isUserLicenseLimitReached() {
        return STATUS.ENABLE.equals(userLicenseLimitReached);
    }

    @JsonIgnore
    public boolean isResetPasswordByUser() {
        return STATUS.ENABLE.equals(resetPasswordByUser);
    }

    @JsonIgnore
    public boolean isDisabledDueToInvalidAttempts() {
        return STATUS.ENABLE.equals(disabledDueToInvalidAttempts);
    }

    @JsonIgnore
    public boolean isDisabledDueToInactivity() {
        return STATUS.ENABLE.equals(disabledDueToInactivity);
    }

    @JsonIgnore
    public boolean isReactivatedByAdmin() {
        return STATUS.ENABLE.equals(reactivatedByAdmin);
    }

    @JsonIgnore
    public boolean isDisabledByAdmin() {
        return STATUS.ENABLE.equals(disabledByAdmin);
    }

    @JsonIgnore
    public boolean isUserAdded() {
        return STATUS.ENABLE.equals(userAdded);
    }

    @JsonIgnore
    public boolean isUserDeleted() {
        return STATUS.ENABLE.equals(userDeleted);
    }

    /**
     * Rows are applied in iteration order, so if two rows share a NOTIFICATION_TYPE the later one
     * wins; events with no row stay null.
     */
    public NotificationEventsModel(Iterator<Row> eventIter) {
        while (eventIter.hasNext()) {
            Row notifyEventRow = eventIter.next();
            // A null NOTIFICATION_TYPE makes the string switch below throw a NullPointerException.
            String notifyEventKey = (String) notifyEventRow.get("NOTIFICATION_TYPE");
            // The value is converted before the type is checked, so even rows of an unknown type
            // must hold "DISABLE" or "ENABLE". For example, "ENABLE" gives 1, while any other name
            // throws IllegalArgumentException and a null value throws NullPointerException.
            Integer notifyEventValue = STATUS.valueOf((String) notifyEventRow.get("NOTIFICATION_VALUE")).ordinal();
            switch (notifyEventKey) {
                case "RESET_PASSWORD_BY_USER":
                    setResetPasswordByUser(notifyEventValue);
                    break;
                case "DISABLED_DUE_TO_INVALID_ATTEMPTS":
                    setDisabledDueToInvalidAttempts(notifyEventValue);
                    break;
                case "DISABLED_DUE_TO_INACTIVITY":
                    setDisabledDueToInactivity(notifyEventValue);
                    break;
                case "REACTIVATED_BY_ADMIN":
                    setReactivatedByAdmin(notifyEventValue);
                    break;
                case "DISABLED_BY_ADMIN":
                    setDisabledByAdmin(notifyEventValue);
                    break;
                case "USER_ADDED":
                    setUserAdded(notifyEventValue);
                    break;
                case "USER_DELETED":
                    setUserDeleted(notifyEventValue);
                    break;
                case "AD_USER_SYNC_PERFORMED":
                    // When the provisioning API is absent or not applicable, the row is skipped,
                    // the field stays null, isAdUserSyncPerformed returns false and the map leaves
                    // the key out.
                    if (ApiFactoryProvider.getAdUserProvisioningAPI() != null && ApiFactoryProvider.getAdUserProvisioningAPI().isFeatureApplicable()) {
                        setAdUserSyncPerformed(notifyEventValue);
                    }
                    break;
                case "USER_LICENSE_LIMIT_REACHED":
                    if (ApiFactoryProvider.getAdUserProvisioningAPI() != null && ApiFactoryProvider.getAdUserProvisioningAPI().isFeatureApplicable()) {
                        setUserLicenseLimitReached(notifyEventValue);
                    }
                    break;

                // Types with no matching case are ignored without error.
                default:
                    break;
            }
        }
    }

    @JsonIgnore
    public Map<String, String> getNotificationEventDetailsMap() {
        // Builds a map from event type to STATUS name for the events that are set; for example,
        // userAdded = 1 and userDeleted = 0 give {USER_ADDED=ENABLE, USER_DELETED=DISABLE}.
        Map<String, String> serverPolicyMap = new HashMap<>();

        if (getResetPasswordByUser() != null) {
            // values()[n] turns the ordinal back into its constant, so a value outside 0..1 (for
            // example 2, set through the setter) throws ArrayIndexOutOfBoundsException.
            serverPolicyMap.put("RESET_PASSWORD_BY_USER", STATUS.values()[getResetPasswordByUser()].toString());
        }
        if (getDisabledDueToInvalidAttempts() != null) {
            serverPolicyMap.put("DISABLED_DUE_TO_INVALID_ATTEMPTS", STATUS.values()[getDisabledDueToInvalidAttempts()].toString());
        }
        if (getDisabledDueToInactivity() != null) {
            serverPolicyMap.put("DISABLED_DUE_TO_INACTIVITY", STATUS.values()[getDisabledDueToInactivity()].toString());
        }
        if (getReactivatedByAdmin() != null) {
            serverPolicyMap.put("REACTIVATED_BY_ADMIN", STATUS.values()[getReactivatedByAdmin()].toString());
        }
        if (getDisabledByAdmin() != null) {
            serverPolicyMap.put("DISABLED_BY_ADMIN", STATUS.values()[getDisabledByAdmin()].toString());
        }
        if (getUserAdded() != null) {
            serverPolicyMap.put("USER_ADDED", STATUS.values()[getUserAdded()].toString());
        }
        if (getUserDeleted() != null) {
            serverPolicyMap.put("USER_DELETED", STATUS.values()[getUserDeleted()].toString());
        }

        // The feature check is repeated here because these two fields can also be filled through
        // their setters or from JSON, not only through the row constructor; when the feature is
        // not applicable, both keys are left out even if the fields hold values.
        if (ApiFactoryProvider.getAdUserProvisioningAPI() != null && ApiFactoryProvider.getAdUserProvisioningAPI().isFeatureApplicable()) {

            if (getAdUserSyncPerformed() != null) {
                serverPolicyMap.put("AD_USER_SYNC_PERFORMED", STATUS.values()[getAdUserSyncPerformed()].toString());
            }
            if (getUserLicenseLimitReached() != null) {
                serverPolicyMap.put("USER_LICENSE_LIMIT_REACHED", STATUS.values()[getUserLicenseLimitReached()].toString());
            }
        }

        return serverPolicyMap;
    }

    @Override
    public String toString() {
        String value = "";
        try {
            // The is* methods are marked JsonIgnore, so the JSON holds only the Integer event
            // properties, for example {"userAdded":1}.
            value = new ObjectMapper().writeValueAsString(this);
        } catch(Exception e) {
            // On a conversion failure the method logs a warning and returns an empty string
            // instead of throwing.
            logger.log(Level.WARNING, "Can't able to convert the notification event object to string ",e);
        }
        return value;
    }
}
