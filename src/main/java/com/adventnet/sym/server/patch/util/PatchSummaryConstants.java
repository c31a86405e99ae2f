/*
 * Holds the shared string constants for patch summary generation: a logger name, parameter and
 * cache names, names of summary-generation entry points, and keys for properties passed with those
 * requests. The class has no behavior. Each value is a literal that other code matches as an exact
 * string, so editing a value changes which key is read or written.
 */
package com.adventnet.sym.server.patch.util;

/**
 * Every member is a public static final String, so each value is a compile-time constant inlined
 * into the classes that reference it. Changing one only takes effect once those classes are
 * recompiled.
 */
public class PatchSummaryConstants {
    
    public static final String PATCH_SUMMARY_LOGGER = "PatchSummaryLogger"; 
    
    /**
     * This constant and the next are names under which values are looked up, not the values
     * themselves.
     */
    public static final String INTERVAL_PARAM_NAME = "PatchSummaryInterval";
    
    public static final String LAST_PATCH_RESOURCE_GEN_TIME_PARAM_NAME = "LastSummaryGenTime";
    
    public static final String ONLY_SUMMARY_GEN_CACHE_NAME = "onlySummaryGen";
    
    /**
     * The INITIATE_ values are camel-case identifiers rather than upper-case keys, so any code
     * matching them must use the exact case.
     */
    public static final String INITIATE_RESOURCE_SUMMARY_GEN = "initiateResourceSummaryGen";
    
    public static final String NO_UPDATE_PATCH_REPORTS = "noUpdatePatchReport";
    
    public static final String INITIATE_RESOURCE_AND_DEPLOYMENT_SUMMARY_GEN_BY_RES = "initiateResourceAndDeploymentSummaryGenByRes";
    
    public static final String INITIATE_RESOURCE_AND_DEPLOYMENT_SUMMARY_GEN_FOR_CG = "initiateResourceAndDeploymentSummaryGenForCustomGroup";
    
    public static final String INITIATE_RESOURCE_AND_DEPLOYMENT_SUMMARY_GEN_FOR_ALL_RESOURCE = "initiateResourceAndDeploymentSummaryGenForAllResources";
    
    public static final String INITIATE_RESOURCE_AND_DEPLOYMENT_SUMMARY_GEN_BY_PATCH = "initiateResourceAndDeploymentSummaryGenByPatch";
    
    public static final String INITIATE_RESOURCE_AND_DEPLOYMENT_SUMMARY_FOR_COLLECTION_ID = "initiateResourceAndDeploymentSummaryForCollectionID";
    
    public static final String INITIATE_RESOURCE_AND_DEPLOYMENT_SUMMARY_FOR_RESOURCE_ID = "initiateResourceAndDeploymentSummaryForResourceID";
    
    /**
     * METHOD_EXECUTOR and IS_ONLY_SUMMARY_GEN are upper-case, while the list and ID keys after
     * them are camel-case. Both styles serve as property keys, so copy each value exactly.
     */
    public static final String METHOD_EXECUTOR_PROPS = "METHOD_EXECUTOR";
    
    public static final String IS_ONLY_SUMMARY_GEN_PROPS = "IS_ONLY_SUMMARY_GEN";
    
    public static final String RESOURCE_ID_LIST_PROPS = "resourceIdList";
    
    public static final String PATCH_ID_LIST_PROPS = "patchIdList";
    
    public static final String CUSTOM_GROUP_ID_PROPS = "customGroupID";
    
    public static final String COLLECTION_ID_PROPS = "collectionID";
    
    public static final String IS_SCAN = "isScan";
    
    public static final String IS_ONLY_DEPLOYMENT_SUMMARY = "isOnlyDeploymentSummary";
    
    public static final String IS_CREATE_APD_FUNCTION = "isCreateAPDFunction";
    
    public static final String CHECK_AND_UPDATE_APD_COUNT_DATA = "checkAndUpdateApdCountData";
    
    public static final String IS_NEWLY_MANAGED_RESOURCE = "isNewlyManagedResource";
    
    public static final String TRIGGER_DEPLOYMENT_SUMMARY = "triggerDeploymentSummary";
    
    public static final String NO_RESOURCE_SUMMARY_SCHEDULER_EXEC = "noResourceSummarySchedulerExec";
    
    public static final String FALL_BACK = "fallBackResSummary";
    
    /**
     * The last four values equal their own constant names, unlike most entries above, whose values
     * differ from the identifier.
     */
    public static final String PATCH_REPORT_DETAILS_CACHE_NAME = "PATCH_REPORT_DETAILS_CACHE_NAME";
    
    public static final String LAST_PATCH_REPORT_DETAILS_CACHE_DB_WRITE_BACK = "LAST_PATCH_REPORT_DETAILS_CACHE_DB_WRITE_BACK";
    
    public static final String IS_PATCH_SUMMARY_GENERATION_IN_PROGRESS = "IS_PATCH_SUMMARY_GENERATION_IN_PROGRESS";
    
    public static final String LAST_PATCH_SCHEDULER_LOCKED_TIME = "LAST_PATCH_SCHEDULER_LOCKED_TIME";
}
