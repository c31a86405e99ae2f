/*
 * Holds shared names for the RemoteAccessPlus add-on, with no behaviour of its own: string keys,
 * status values, permission names and numeric codes. Changing a string value changes the key that
 * every user of the constant reads or writes.
 */
package com.me.dc.tools.common.api.v1.service;

public class RAPAddonConstants {

    public static final String RAP_ADDON = "RemoteAccessPlus";
    public static final String RAP_ADDON_LICENSE_TYPE = "RAPAddonLicenseType";
    public static final String RAP_ADDON_EXPIRY_DATE = "RAPaddonExpiryDate";
    public static final String ADDON_EXPIRY_DAYS = "addonExpiryDays";
    public static final String DISPLAY_ADDON_TOUR = "isToolsTabTourShown";
    public static final String RAP_ADDON_PROMOTION = "RAPAddonPromotion";
    public static final String RAP_ADDON_STATUS = "isRAPAddonEnabled";

    public static final String ADDON_NAME = "addonName";
    public static final String ADDON_STATUS = "addonStatus";

    public static final String RAP_ADDON_PROMOTION_BANNER_SKIP = "RAPAddOnBannerSkippedTime";
    public static final String RAP_ADDON_PROMOTION_BANNER_NEVER = "RAPAddOnBannerNeverShowAgain";
    public static final String RAP_ADD_ON_HANDLED = "RAP_ADD_ON_HANDLED";

    /**
     * Three string states for add-on applicability; comparisons against them are exact text
     * matches.
     */
    public static final String ADD_ON_APPLICABLE = "APPLICABLE";
    public static final String ADD_ON_NOT_APPLICABLE = "NOT_APPLICABLE";
    public static final String ADD_ON_NEXT_APPLICABLE = "NEXT_APPLICABLE";
    public static final String RAP_COMPLIMENT_PROVIDED = "isRAPComplimentProvided";
    public static final String COMPLIMENT = "Compliment";
    public static final String LICENSED = "Licensed";

    /**
     * ADDON_DISABLED/ADDON_ENABLED reuse the same 0 and 1 as ADDON_EXPIRED/ADDON_NOT_EXPIRED
     * further down, so a bare int does not reveal which pair it came from.
     */
    public static final int ADDON_DISABLED = 0;
    public static final int ADDON_ENABLED = 1;
    public static final String RAP_ADDON_DOWNGRADE_SHOWN = "isRAPAddonDowngradeShown";
    public static final String RAP_ADDON_EXPIRY_STATUS = "RAP_ADDON_EXPIRY_STATUS";
    public static final int ADDON_EXPIRED = 0;
    public static final int ADDON_NOT_EXPIRED = 1;
    public static final String ADDON_NOT_RENEWED_COUNT = "RAP_Addon_Not_Renewed_Count";
    public static final String ADDON_SKIPPED_USER_COUNT = "RAP_Addon_Skipped_User_Count";

    /**
     * Permission name strings whose values do not always mirror the constant name. For example,
     * TOOLS_RDS_READ holds "Tool_RDS_Read" with a singular Tool, while TOOLS_READ holds
     * "Tools_Read".
     */
    public static final String TOOLS_RDS_READ= "Tool_RDS_Read";
    public static final String TOOLS_RDS_WRITE= "Tool_RDS_Write";
    public static final String TOOLS_RDS_ADMIN= "Tool_RDS_Admin";
    public static final String TOOLS_READ= "Tools_Read";
    public static final String TOOLS_WRITE= "Tools_Write";
    public static final String TOOLS_ADMIN= "Tools_Admin";
    public static final String TOOLS_RDSSCRREC_EPR= "RDSScrRec_Epr";
    public static final String TOOLS_CALL_EPR= "ToolsCall_Epr";

    /**
     * Four consecutive int codes from 32000 to 32003, each distinct from the others.
     */
    public static final int RAP_ADDON_ENABLED= 32000;
    public static final int RAP_ADDON_DISABLED= 32001;
    public static final int RAP_ADDON_EXPIRED= 32002;
    public static final int RAP_ADDON_LICENSE= 32003;
    public static final String RAP_ADDON_DETAILS="RAP_ADDON_DETAILS";
    public static final String RAP_ADDON_PROMOTION_SHOWN="RAP_ADDON_PROMOTION_SHOWN";
    public static final String RAP_ADDON_SKIPPED="RAP_ADDON_SKIPPED";
    public static final String RAP_ADDON_SUBSCRIPTION_RENEWED_COUNT="RAP_ADDON_SUBSCRIPTION_RENEWED_COUNT";
    /**
     * Distinct from RAP_ADDON_STATUS: that constant holds "isRAPAddonEnabled", while this one
     * holds "RAP_ADDON_STATUS". Likewise, ADDON_LICENSE_TYPE below differs from
     * RAP_ADDON_LICENSE_TYPE.
     */
    public static final String RAPADDON_STATUS="RAP_ADDON_STATUS";
    public static final String ADDON_LICENSE_TYPE="RAP_ADDON_LICENSE_TYPE";

}
