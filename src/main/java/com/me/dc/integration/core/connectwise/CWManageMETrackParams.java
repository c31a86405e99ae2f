/*
 * Holds the string keys under which integration usage figures are reported. There are five
 * lower-case group names, one format template for per-error counts, and flat keys in several
 * families: integration settings, asset mapping and creation counts, asset update and status
 * update counts, customer mapping counts, and HTR counts. Most count keys come with a key for the
 * last failure response, and several have a bare failure name without the CW_ prefix. All members
 * are constants, so the class only supplies names and keeps no state.
 */
package com.me.dc.integration.core.connectwise;

/**
 * ManageEngineTrack parameters for DC-CW Integration
 */
@SuppressWarnings("PMD.SingularField")
public class CWManageMETrackParams {
    /**
     * These group names use lower snake case, unlike the CW_ prefixed keys below, so the two kinds
     * of name cannot collide.
     */
    public static final String CW_GENERAL_PROPERTIES = "cw_general_properties";
    public static final String CW_CUSTOMER_PROPERTIES = "cw_customer_properties";
    public static final String CW_ASSET_PROPERTIES = "cw_asset_properties";
    public static final String CW_TICKET_PROPERTIES = "cw_ticket_properties";
    public static final String CW_OTHER_PROPERTIES = "cw_other_properties";


    /**
     * Takes two positional arguments. For example, String.format with "CreateAssetFailure" and
     * "CWM004" yields "CW_Error_CreateAssetFailure_CWM004_Count".
     */
    public static final String CW_ERROR_COUNT_TEMPLATE = "CW_Error_%1$s_%2$s_Count";
    public static final String CW_INTEG_ENABLED = "CW_IntegrationEnabled";
    public static final String CW_INV_ENABLED = "CW_InvEnabled";
    public static final String CW_ENABLED_TIME = "CW_EnabledTime";
    public static final String CW_HTR_ENABLED = "CW_HtrEnabled";
    public static final String CW_ASSET_DEL_ACTION = "CW_AssetDeleteAction";
    public static final String CW_ASSET_DEL_STATUS_ID = "CW_AssetDeleteStatusID";
    public static final String CW_ASSET_DEL_STATUS_NAME = "CW_AssetDeleteStatusName";
    public static final String CW_LICENSE_STATUS_ON_ENABLE = "CW_ECLicenseStatusOnEnable";
    /**
     * The total sits next to separate counts for mapping by service tag, by name and by custom
     * condition.
     */
    public static final String TOTAL_ASSETS_MAPPED = "CW_TotalAssetsMapped";
    public static final String ASSETS_MAPPED_BY_SERVICETAG = "CW_AssetsMappedByServiceTag";
    public static final String ASSETS_MAPPED_BY_NAME = "CW_AssetsMappedByName";
    public static final String ASSETS_MAPPED_BY_CUSTOM_CONDITION = "CW_AssetsMappedByCustomCondition";
    public static final String CW_CUSTOM_CONDITION_ENABLED = "CW_CustomConditionEnabled";
    public static final String ASSETS_CREATED_IN_CW = "CW_AssetsCreatedInCW";
    /**
     * Failure names such as this one carry no CW_ prefix, unlike the count and last-response keys
     * around them.
     */
    public static final String CREATE_ASSET_FAILURE = "CreateAssetFailure";
    public static final String LAST_CREATE_FAILURE_RESPONSE = "CW_LastCreateFailureResponse";
    public static final String UPDATE_ASSET_COUNT = "CW_UpdateAssetCount";
    public static final String UPDATE_ASSET_FAILURE = "UpdateAssetFailure";
    public static final String LAST_UPDATE_FAILURE_RESPONSE = "CW_LastUpdateFailureResponse";
    public static final String UPDATE_ASSET_STATUS_COUNT = "CW_UpdateAssetStatusCount";
    public static final String UPDATE_ASSET_STATUS_FAILURE = "UpdateAssetStatusFailure";
    public static final String LAST_UPDATE_STATUS_FAILURE_RESPONSE = "CW_LastUpdateStatusFailureResponse";
    public static final String TOTAL_CW_CUSTOMERS = "CW_TotalCustomers";
    public static final String TOTAL_MAPPED_CUSTOMERS = "CW_TotalMappedCustomers";
    /**
     * Customer mapping is counted separately by source: chosen from a suggestion or matched by
     * identifier.
     */
    public static final String CX_MAPPED_FROM_SUGGESTION_COUNT = "CW_cxMappedFromSuggestionCount";
    public static final String CX_MAPPED_BY_IDENTIFIER_COUNT = "CW_cxMappedByIdentifierCount";
    public static final String CW_DISSOCIATED_CX_COUNT = "CW_DissociatedCxCount";
    public static final String HTR_COUNT = "CW_HtrCount";
    public static final String HTR_FAILURE = "HtrFailure";
    public static final String LAST_HTR_FAILURE_RESPONSE = "CW_LastHtrFailureResponse";
    /**
     * HTR counts are split into plain, without-mapping, asset, screenshot and video variants, each
     * with its own key.
     */
    public static final String HTR_WITHOUT_MAPPING_COUNT = "CW_HtrWithoutMappingCount";
    public static final String HTR_ASSET_FAILURE = "HtrAssetFailure";
    public static final String LAST_HTR_ASSET_FAILURE_RESPONSE = "CW_LastHtrAssetFailureResponse";
    public static final String HTR_SCREENSHOT_COUNT = "CW_HtrScreenshotCount";
    public static final String HTR_SCREENSHOT_FAILURE = "HtrScreenshotFailure";
    public static final String LAST_HTR_SCREENSHOT_FAILURE_RESPONSE = "CW_LastHtrScreenshotFailureResponse";
    public static final String HTR_VIDEO_COUNT = "CW_HtrVideoCount";
}
