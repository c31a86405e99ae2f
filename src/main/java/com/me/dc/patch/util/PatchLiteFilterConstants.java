/*
 * Defines one public string constant per filter attribute, such as patch type, approval status,
 * branch office, BIOS status, language, download status and superseded status. Each value is the
 * camel-case key text for that attribute, for example "patchType" or "downloadStatus". The
 * exception is LEGACY_OS, whose value is the short key "os". The class has no methods or state, so
 * these keys are shared as fixed text only.
 */
package com.me.dc.patch.util;

public class PatchLiteFilterConstants {

    public static final String PATCH_TYPE = "patchType";
    public static final String APPLICATION = "application";
    public static final String FAMILY = "family";
    public static final String PLATFORM = "platform";
    public static final String PATCH_STATUS = "patchStatus";
    public static final String AGENT_LIVE_STATUS = "liveStatus";
    public static final String REMOTE_OFFICE = "remoteOffice";
    public static final String LEGACY_OS = "os"; // NO I18N
    public static final String ESU_STATUS = "esuStatus";
    public static final String APPROVE_STATUS = "approveStatus";
    public static final String TASK_TYPE = "taskType";
    public static final String DEPLOYMENTSTATUSID = "depStatusId";
    public static final String CREATED_BY = "createdBy";
    public static final String VENDOR_LIST = "vendorList";
    public static final String CUSTOM_GROUP_CATEGORY = "customGroupCategory";
    public static final String BIOS_STATUS = "biosStatus";
    public static final String CREDENTIAL_MAPPED_STATUS = "credentialMappedStatus";
    public static final String UPLOAD_STATUS = "uploadStatus";
    public static final String SCAN_STATUS = "scanStatus";
    public static final String LANGUAGE = "language";
    public static final String DOWNLOAD_STATUS = "downloadStatus";
    public static final String SUPERSEDED_STATUS = "supersededStatus";
}
