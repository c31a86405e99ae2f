/*
 * Keys, name-format placeholder tokens and integer codes shared by the custom group code built on
 * AD objects.
 */
package com.me.devicemanagement.framework.server.customgroup;

public class CGBasedOnADConstants {

    public static final String CG_SYNC_TARGET_TYPES = "cgSyncTargetType";
    public static final String ALL_CG_SYNC_TARGETS = "allCGSyncTargets";
    public static final String IS_AD_GROUP = "isADGroup";
    public static final String IS_OU = "isOU";
    public static final String CG_NAME_FORMAT = "cgNameFormat";
    public static final String CG_SYNC_TARGETS = "cgSyncTargets";
    public static final String MODIFIED_CG_NAMES = "modifiedCGNames";

    public static final String AD_OBJ_GUID = "guid";
    public static final String AD_DOMAIN_NAME = "domainName";
    public static final String AD_OBJECT_NAME = "adObjectName";

    /**
     * Default name format built from the three placeholder tokens below, separated by underscores.
     */
    public static final String DEFAULT_CG_NAME_FORMAT = "$objectName$_$parentObjectName$_$domainName$";
    public static final String CG_OBJECT_NAME_FORMAT = "$objectName$";
    public static final String CG_PARENT_OBJ_NAME_FORMAT = "$parentObjectName$";
    public static final String CG_DOMAIN_NAME_FORMAT = "$domainName$";

    public static final int USER_CREATED_CG = 1;
    public static final int AUTOMATED_CG = 2;

    public static final int CG_FROM_SYNC_SETTINGS = 3;

    public static final int CG_BASED_ON_DOMAIN = 5;
    public static final int CG_BASED_ON_OU = 6;
    public static final int CG_BASED_ON_AD_GROUPS = 7;
    /**
     * Has the same value 1 as USER_CREATED_CG, so the two cannot be told apart by value.
     */
    public static final int MANUALLY_CREATED_CG = 1;


    /**
     * These change states are strings, unlike the int codes above.
     */
    public static final String TO_BE_ADDED = "1";
    public static final String NO_CHANGES = "2";
    public static final String TO_BE_DELETED = "3";

}
