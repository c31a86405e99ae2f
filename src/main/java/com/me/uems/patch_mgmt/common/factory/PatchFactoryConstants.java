/*
 * Holds the strings that PatchAPIFactoryProvider uses to find implementations: final lookup keys
 * for ApiFactoryProvider, and fully qualified class names for reflective loading, grouped by
 * summary, probe and standalone variants.
 */
package com.me.uems.patch_mgmt.common.factory;

public class PatchFactoryConstants {

    /**
     * Each value is passed as-is to ApiFactoryProvider.getImplClassInstance, so renaming one
     * changes which implementation is found.
     */
    public static final String DC_PATCH_DATABASE_SETTINGS_API_CLASS_NAME = "DC_PATCH_DATABASE_SETTINGS_API_CLASS";
    public static final String DC_OFFICE_CTR_SETTINGS_API_CLASS_NAME = "DC_OFFICE_CTR_SETTINGS_API_CLASS";
    public static final String DOWNLOAD_SETTINGS_API_CLASS_NAME = "DOWNLOAD_SETTINGS_API_CLASS";
    public static final String AUTOPATCH_API_CLASS_NAME = "AUTOPATCH_API_CLASS";
    public static final String TESTGROUP_API_CLASS_NAME = "TESTGROUP_API_CLASS";
    public static final String PATCH_STORE_CLEANUP_API_CLASS_NAME = "PATCH_STORE_CLEANUP_API_CLASS";
    public static final String DOWNLOAD_API_CLASS_NAME = "DOWNLOAD_API_CLASS";
    public static final String REDHAT_SETTINGS_API_CLASS_NAME = "REDHAT_SETTINGS_API_CLASS";

    /**
     * These fields are not final, so code can reassign them at runtime; the provider reads them on
     * each call, so a change takes effect on the next lookup.
     */
    public static   String ssPatchDBSyncClass = "com.me.uems.patch_mgmt.summaryserver.summary.task.PatchDBSyncTaskImpl";
    public static   String probePatchDBSyncClass = "com.me.uems.patch_mgmt.summaryserver.probe.task.PatchDBSyncTaskImpl";
    public static   String standalonePatchDBSyncClass = "com.me.uems.patch_mgmt.task.PatchDBSyncTaskImpl";

    public static   String ssPatchReportGenerationClass = "com.me.uems.patch_mgmt.summaryserver.summary.task.PatchReportGenerationImpl";
    public static   String probePatchReportGenerationClass="com.me.uems.patch_mgmt.summaryserver.probe.task.PatchReportGenerationImpl";
    public static   String standalonePatchReportGenerationClass="com.me.uems.patch_mgmt.task.PatchReportGenerationImpl";

    /**
     * The ss-prefixed name is chosen when SyMUtil.isSummaryServer() is true; patchDataUtilClass
     * serves both probe and standalone servers.
     */
    public static   String ssPatchDataUtilClass = "com.adventnet.sym.server.patch.summaryserver.summary.util.SSPatchDataUtilImpl";
    public static   String patchDataUtilClass="com.adventnet.sym.server.patch.util.PatchDataUtilImpl";
    public static   String externalDownloadToolUtilClass = "com.adventnet.sym.server.patch.util.ExtenalDownloadToolUtilImpl";
    public static   String ssExternalDownloadToolUtilClass = "com.adventnet.sym.server.patch.summaryserver.summary.util.SSExternalDownloadToolUtilImpl";

    /**
     * getDownloadUtilProvider picks between these two values only.
     */
    public static   String ssDBSyncDownloadUtilClass = "com.me.uems.patch_mgmt.summaryserver.summary.util.SSPatchSyncDownloadUtil";
    public static   String patchDBSyncDownloadUtilClass = "com.adventnet.sym.server.crawler.DBSyncDownloadUtil";


}
