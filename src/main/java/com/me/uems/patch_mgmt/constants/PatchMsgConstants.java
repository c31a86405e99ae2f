/*
 * Message keys for patch, vulnerability, compliance and license notices. Each key is a string
 * constant, and in most cases its value equals its own field name. Because they are static final
 * String literals, they are compile-time constants that the compiler copies into every class that
 * uses them. A changed value therefore takes effect only once those classes are recompiled.
 */
package com.me.uems.patch_mgmt.constants;

import com.adventnet.sym.webclient.message.SoMMsgConstants;

/**
 * Extends SoMMsgConstants, so the inherited keys can also be reached through PatchMsgConstants,
 * and a field declared here with the same name as an inherited one would hide it.
 */
public class PatchMsgConstants extends SoMMsgConstants {

    public static final String SUPERSEDED_PATCH_SUPPORT_EXTENSION_ENABLED   = "SUPERSEDED_PATCH_SUPPORT_EXTENSION_ENABLED";
    /**
     * Keys for patch summary, scan, reboot, deployment failure, domain validation, support, Patch
     * Tuesday and Linux support messages, each value equal to its field name.
     */
    public static final String PATCH_SUMMARY_PAGE           = "PATCH_SUMMARY_MSG";
    public static final String PATCH_SCAN_OS_DETAILS        = "PATCH_SCAN_OS_DETAILS";
    public static final String PATCH_SCAN_DETAILS           = "PATCH_SCAN_DETAILS";
    public static final String PATCH_REBOOT_REQUIRED        = "PATCH_REBOOT_REQUIRED";
    public static final String PATCH_DEPLOY_FAILED          = "PATCH_DEPLOY_FAILED";
    public static final String PATCH_DOMAIN_VAL_FAILED      = "PATCH_DOMAIN_VAL_FAILED";
    public static final String PATCH_SUPPORT_MSG            = "PATCH_SUPPORT_MSG";
    public static final String PATCH_TUESDAY_MSG            = "PATCH_TUESDAY_MSG";
    public static final String PROB_SYNC_PATCH_DB           = "PROB_SYNC_PATCH_DB";
    public static final String PATCH_NEW_LINUX_SUPPORT      = "PATCH_NEW_LINUX_SUPPORT";
    /**
     * Vulnerability database and email setting keys; NO_EMAIL_VUL_DB and NO_EMAIL_PATCH_DEPLOY are
     * distinct strings, so matching one never matches the other.
     */
    public static final String VUL_DB_NOT_SCHEDULE          = "VUL_DB_NOT_SCHEDULE";
    public static final String NO_EMAIL_VUL_DB              = "NO_EMAIL_VUL_DB";
    public static final String NO_EMAIL_PATCH_DEPLOY        = "NO_EMAIL_PATCH_DEPLOY";
    public static final String VUL_DB_NOT_UPTODATE          = "VUL_DB_NOT_UPTODATE";
    public static final String ADD_COMPUTERS_EVALUATION_CG  = "ADD_COMPUTERS_EVALUATION_CG";
    public static final String SUPERSEDE_PATCH_SUPPORT_MSG  = "SUPERSEDE_PATCH_SUPPORT_MSG";
    public static final String SSP_PATCH_MSG_DC             = "SSP_PATCH_MSG_DC";
    public static final String SSP_PATCH_MSG_PMP            = "SSP_PATCH_MSG_PMP";
    public static final String PATCH_DB_SYNC_FAILED         = "PATCH_DB_SYNC_NOW";
    public static final String PATCH_DB_SYNC_NOW            = "PATCH_DB_SYNC_NOW";
    public static final String UPDATE_NETWORK_SHARED_LOCATION = "UPDATE_NETWORK_SHARED_LOCATION";
    /**
     * Failure keys for the SQL, ZIP and checksum stages of patch database sync and for the
     * matching downloads, each kept apart only by its value text.
     */
    public static final String PATCH_DB_SQL_SYNC_FAILED          = "PATCH_DB_SQL_SYNC_FAILED";
    public static final String PATCH_DB_ZIP_SYNC_FAILED          = "PATCH_DB_ZIP_SYNC_FAILED";
    public static final String PATCH_DB_SQL_DUMB_FAILED          = "PATCH_DB_SQL_DUMB_FAILED";
    public static final String SQL_DOWNLOAD_FAILED            = "SQL_DOWNLOAD_FAILED";
    public static final String SYNC_DOWNLOAD_FAILED           ="SYNC_DOWNLOAD_FAILED";
    public static final String ZIP_DOWNLOAD_FAILED            = "ZIP_DOWNLOAD_FAILED";
    public static final String PATCH_DB_SYNC_CHECKSUM_MISMATCH   = "PATCH_DB_SYNC_CHECKSUM_MISMATCH";
    /**
     * CVE, declined threat and VMP role keys, with the admin role as a key of its own.
     */
    public static final String CVE_DETAILS               = "CVE_DETAILS";
    public static final String DECLINE_THREATS           = "DECLINE_THREATS";
    public static final String VMP_ROLE_MSG              = "VMP_ROLE_MSG";
    public static final String VMP_ADMIN_ROLE_MSG        = "VMP_ADMIN_ROLE_MSG";
    /**
     * Keys for copying an old server package, sync download failure, Red Hat subscription and SUSE
     * scans, scan failure details and failed products.
     */
    public static final String COPY_OLD_SERVER_PACKAGE   = "COPY_OLD_SERVER_PACKAGE";
    public static final String PATCH_DB_SYNC_DOWNLOAD_FAILED ="PATCH_DB_SYNC_DOWNLOAD_FAILED";
    public static final String REDHAT_SUBSCRIPTION_SCAN_MSG  ="REDHAT_SUBSCRIPTION_SCAN_MSG";
    public static final String PATCH_SCAN_FAILURE_DETAILS    ="PATCH_SCAN_FAILURE_DETAILS";
    public static final String SUSE_PATCH_SCAN_MSG           ="SUSE_PATCH_SCAN_MSG";
    public static final String PATCH_PRODUCTS_FAILED_MSG     ="PATCH_PRODUCTS_FAILED_MSG";
    /**
     * Keys for sync failure caused by space, old sync, database update progress, approval,
     * exclusion and health policy setup, patch store change, deadlines and the Mac and uninstall
     * introductions.
     */
    public static final String SYNC_FAILED_BY_SPACE          = "SYNC_FAILED_BY_SPACE";
    public static final String PATCH_DB_OLD_SYNC_NOW         = "PATCH_DB_OLD_SYNC_NOW";
    public static final String VUL_DB_UPDATE_PROGRESS        = "VUL_DB_UPDATE_PROGRESS";
    public static final String PATCH_APPROVAL_NOT_DONE       = "PATCH_APPROVAL_NOT_DONE";
    public static final String EXCLUDE_PATCH_NOT_CONFIGURED  = "EXCLUDE_PATCH_NOT_CONFIGURED";
    public static final String HEALTH_POLICY_NOT_CONFIGURED  = "HEALTH_POLICY_NOT_CONFIGURED";
    public static final String PATCH_STORE_CHANGE            = "PATCH_STORE_CHANGE";
    public static final String DEADLINE_FOR_DEPLOYMENT       = "DEADLINE_FOR_DEPLOYMENT";
    public static final String MAC_PATCH_INTRO               = "MAC_PATCH_INTRO";
    public static final String UNINSTALL_PATCH_INTRO         = "UNINSTALL_PATCH_INTRO";
    public static final String PATCH_DB_SETTINGS             ="PATCH_DB_SETTINGS";
    public static final String COPY_OLD_SERVER_PATCHES       ="COPY_OLD_SERVER_PATCHES";
    /**
     * Unlike most keys here, the value is not the field name: it reads UPLOAD_PATCH_INFO, which is
     * the text any stored or compared key must use.
     */
    public static final String UPLOAD_PATCHES_INFO           = "UPLOAD_PATCH_INFO";
    /**
     * Keys ending in _WRITE, several beside an unsuffixed twin such as PATCH_STORE_CHANGE or
     * PATCH_DB_SETTINGS; the suffix is part of the value, so the twins are different keys.
     */
    public static final String MAIL_SERVER_NOT_CONFIGURED_WRITE = "MAIL_SERVER_NOT_CONFIGURED_WRITE";
    public static final String VMP_LINUX_SUPPORT_MSG            = "VMP_LINUX_SUPPORT_MSG";
    public static final String VUL_DB_NOT_SCHEDULE_PATCH_WRITE  = "VUL_DB_NOT_SCHEDULE_PATCH_WRITE";
    public static final String PATCH_STORE_CHANGE_WRITE         = "PATCH_STORE_CHANGE_WRITE";
    public static final String PATCH_DB_SETTINGS_WRITE          = "PATCH_DB_SETTINGS_WRITE";
    public static final String SUSE_FEATURE_MSG                 = "SUSE_FEATURE_MSG";
    public static final String DC_SERVER_MINIMUM_REQUIREMENT    ="DC_SERVER_MINIMUM_REQUIREMENT";
    public static final String MIGRATE_DC_TO_64_BIT = "MIGRATE_DC_TO_64_BIT";
    /**
     * CIS compliance keys, one of them for Linux, plus quarantine compliance and CIS database
     * freshness and sync failure.
     */
    public static final String CIS_COMPLIANCE            ="CIS_COMPLIANCE";
    public static final String CIS_LINUX_COMPLIANCE      ="CIS_LINUX_COMPLIANCE";
    public static final String QUARANTINE_COMPLIANCE     ="QUARANTINE_COMPLIANCE";
    public static final String CIS_DB_NOT_UPTODATE       ="CIS_DB_NOT_UPTODATE";
    public static final String CIS_DB_SYNC_FAILED        ="CIS_DB_SYNC_FAILED";
    /**
     * Keys about SDP users, one for hidden users and one for users without TFA.
     */
    public static final String HIDDEN_SDP_USERS_MSG      = "HIDDEN_SDP_USERS_MSG";
    public static final String NO_TFA_FOR_SDP_USERS_MSG  = "NO_TFA_FOR_SDP_USERS_MSG";
    /**
     * Network device module and DLL update keys.
     */
    public static final String NETWORKDEVICE_MGMT_MODULE  = "NETWORKDEVICE_MGMT_MODULE";
    public static final String NETWORKDEVICE_DLLS_UPDATE  = "NETWORKDEVICE_DLLS_UPDATE";
    /**
     * One feature message key per platform named in its value, plus the Mac AD key.
     */
    public static final String ORACLE_FEATURE_MSG  = "ORACLE_FEATURE_MSG";
    public static final String PARDUS_FEATURE_MSG = "PARDUS_FEATURE_MSG";
    public static final String ROCKY_FEATURE_MSG = "ROCKY_FEATURE_MSG";
    public static final String MAC_AD_MSG = "MAC_AD_MSG";
    /**
     * Security add-on, screen recording storage, and license shortfall and overflow keys.
     */
    public static final String SECURITY_ADDON_LIMITED_LICENSE_PURCHASED = "SECURITY_ADDON_LIMITED_LICENSE_PURCHASED";
    public static final String SCREEN_REC_STORAGE                       = "SCREEN_REC_STORAGE";
    public static final String LICENSE_SHORTFALL_MESSAGE           = "LICENSE_SHORTFALL_MESSAGE";
    public static final String LICENSE_OVERFLOW_MESSAGE             = "LICENSE_OVERFLOW_MESSAGE";
}
