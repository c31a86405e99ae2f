package com.me.devicemanagement.framework.server.authentication;

/**
 * Constants of the framework's users. The login scope codes are the ones DCCoreUserHandler.getScopeInString
 * reads: 0 is all managed computers, 1 is custom groups.
 */
public class DCUserConstants {

    /** Login scope of a user who manages all computers. */
    public static final Long ALL_MGD_USER = 0L;

    /** Login scope of a user mapped to custom groups. */
    public static final Long CG_MAPPED_USER = 1L;

    /** Queue data type of a bulk deletion of users (after 1 to 3, the other user changes). */
    public static final int BULK_USER_DELETION = 4;

    /**
     * Event codes of the alerts about user accounts; NEW_USER_ACCOUNT_ACTIVATION opens their range, which the user
     * provisioning alerts (ADUserProvisionFWConstant.UserAlert) close.
     */
    public static class UserAlertConstant {

        public static final Long NEW_USER_ACCOUNT_ACTIVATION = 11101L;
        public static final Long ACCOUNT_CREATED_BY_ADMIN_NOTIFY_ADMIN = 11102L;
        public static final Long ACCOUNT_DELETED_BY_ADMIN_NOTIFY_ADMIN = 11103L;
        public static final Long ACCOUNT_DELETED_BY_ADMIN_NOTIFY_TECH = 11104L;
        public static final Long ACCOUNT_LOCKED_BY_INVALID_ATTEMPTS_NOTIFY_ADMIN = 11105L;
        public static final Long ACCOUNT_LOCKED_BY_INVALID_ATTEMPTS_NOTIFY_TECH = 11106L;
        public static final Long ACCOUNT_REACTIVATED_BY_ADMIN_NOTIFY_ADMIN = 11107L;
        public static final Long ACCOUNT_REACTIVATED_BY_ADMIN_NOTIFY_TECH = 11108L;
        public static final Long ACCOUNT_REACTIVATION_INITIATED = 11109L;
        public static final Long ACCOUNT_SUSPENDED_BY_ADMIN_NOTIFY_ADMIN = 11110L;
        public static final Long ACCOUNT_SUSPENDED_BY_ADMIN_NOTIFY_TECH = 11111L;
        public static final Long ACCOUNT_SUSPENDED_BY_INVALID_ATTEMPTS_NOTIFY_ADMIN = 11112L;
        public static final Long ACCOUNT_SUSPENDED_BY_INVALID_ATTEMPTS_NOTIFY_TECH = 11113L;
        public static final Long ACCOUNT_SUSPENDED_ON_INACTIVITY = 11114L;
        public static final Long ACCOUNT_WILL_BE_SUSPENDED_ON_INACTIVITY = 11115L;
        public static final Long AD_USER_ACCOUNT_ACTIVATION = 11116L;
        public static final Long CHANGE_PASSWORD_FOR_TECH = 11117L;
        public static final Long NOTIFY_AFTER_PASSWORD_EXPIRY = 11118L;
        public static final Long NOTIFY_BEFORE_PASSWORD_EXPIRY = 11119L;
        public static final Long NOTIFY_USER_ON_ACCOUNT_SUSPENDED_ON_INACTIVITY = 11120L;
        public static final Long NOTIFY_USER_ON_ACCOUNT_SUSPENDED_ON_INVALID_ATTEMPT = 11121L;
        public static final Long PASSWORD_POLICY_CHANGED_BY_ADMIN = 11122L;
        public static final Long PASSWORD_RESET_NOTIFY_ADMIN = 11123L;
        public static final Long PASSWORD_RESET_NOTIFY_TECH = 11124L;
        public static final Long RESET_PASSWORD_ON_EXPIRY = 11125L;
        public static final Long THIRD_PARTY_RESET_PASSWORD = 11126L;
        public static final Long USER_ACCOUNT_ACTIVATION_WITHOUT_DOMAIN = 11127L;
        public static final Long USER_ACCOUNT_PASSWORD_RESET = 11128L;
    }

    /**
     * Password policy values. DEFAULT_PWD_EXPIRY_IN_DAYS is the number of days before a password expires that its
     * user is told (the NOTIFY_BEFORE_PASSWORD_EXPIRY notice); the tree does not hold the product's own figure, so
     * this is the plainest working one, a week.
     */
    public static class PasswordPolicy {
        public static final int DEFAULT_PWD_EXPIRY_IN_DAYS = 7;
    }
}
