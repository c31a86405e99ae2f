/*
 * Gathers parameter and key names, built-in sizes, error codes, date patterns, filter expressions
 * and request path fragments for the vulnerability-scanner integrations. Most strings are names of
 * stored parameters or map keys, not values. A few, such as the error messages, filter expressions
 * and endpoint paths, are content that is used directly. Integer groups reuse the small numbers 1,
 * 2 and 3 for unrelated meanings, so a value only makes sense together with the group it came
 * from. The class has no methods or instance state; everything is read as static fields.
 */
package com.me.dc.integration.core.vulnintegration;

import java.util.HashMap;

public class VulnIntegrationConstants {

    /**
     * Name passed to Logger.getLogger. Every class that uses it, such as the filter fetcher in
     * this package, writes to the same named logger.
     */
    public static final String THREAT_SCANNER_LOGGER = "ThreatScannerIntegrationLogger";
    /**
     * The field name and the stored string can differ: assetsExportTenableIOEnabled stores
     * "assetTransferFromDC" and threatScannerApiKey stores "apiKey". When tracing stored data,
     * search by the string, not the field name.
     */
    public static final String vulnIntegrationEnabled = "vulnIntegrationEnabled";
    public static final String assetsExportTenableIOEnabled = "assetTransferFromDC";
    public static final String threatScannerSyncStatus = "threatScannerSyncStatus";
    public static final String tenableIOSyncErrorCode = "tenableIOSyncErrorCode";
    public static final String threatScannerBaseUrl = "threatScannerBaseUrl";
    public static final String isnewVulnDetected = "isnewVulnDetected";
    public static final String firstSyncTotalTime = "firstSyncTotalTime";
    public static final String lastSyncTotalTime = "lastSyncTotalTime";
    public static final String threatScannerApiKey = "apiKey";
    public static final String threatScannerSecretKey = "secretKey";
    public static final String integAuthKeys = "authKeys";
    public static final String integratedProductId = "integratedProductId";
    /**
     * Holds a full base address rather than a key name, unlike the fields around it.
     */
    public static final String tenableIOBaseUrl = "https://cloud.tenable.com";
    public static final String tenableIOLastAssetExportTime = "tenableIOLastAssetExportTime";
    public static final String tenableIOLastVulnExportTime = "tenableIOLastVulnExportTime";
    public static final String threatScannerLastSuccessfulSyncTime = "threatScannerLastSuccessfulSyncTime";
    public static final String tenableIODCResourceExportTime = "tenableIODCResourceExportTime";
    public static final String showThreatScannerSettings = "showThreatScannerSettings";
    public static final String tenableSCLastAssetVulnExportTime = "tenableSCLastAssetVulnExportTime";
    public static final String vendor = "ManageEngine";
    public static final String product = "EndpointCentral";
    public static final String version = "Build/1.0";
    /**
     * These are key names, not messages; the message texts are the *_ERROR_STRING and similar
     * constants.
     */
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_STRING = "errorString";
    public static final String REFERENCE_URI = "referenceURI";
    /**
     * Human-readable texts; they sit beside the numeric codes below but are separate constants, so
     * changing one does not change the other.
     */
    public static final String TENABLEIO_API_AUTH_ERROR_STRING = "Tenable API Authentication failed";
    public static final String TENABLEIO_API_PERMISSION_ERROR_STRING = "Administrator Privilege Required";
    public static final String TENABLEIO_API_COMMON_ERROR = "Unable to reach Tenable server unknown error";
    public static final String NO_VIEW_PERMISSIONS = "No view permissions";
    public static final String vulnIntegrationSchedulerParam = "vulnIntegrationScheduler";
    public static final String syncDetailsParam = "syncDetails";
    public static final String tenableIOAssetExportType = "assets";
    public static final String tenableIOVulnExportType = "vulns";
    public static final int VULN_INTEG_SCHEDULER = 10504;
    /**
     * Error codes run from 110050 to 110063, and each number is used once. 110060 is not in this
     * block: it is defined further down as CROWDSTRIKE_API_AUTH_FAILED. Check a new code against
     * the whole class, not just this block.
     */
    public static final int TENABLEIO_API_AUTH_FAILED = 110052;
    public static final int TENABLEIO_INSUFFICIENT_PERMISSION = 110051;
    public static final int TENABLEIO_API_COMMON_ERRORCODE = 110050;
    public static final int UNMANAGED_ASSETS = 110053;
    public static final int TENABLEIO_UNKNOWN_ERRORCODE = 110054;
    public static final int CERTIFICATE_NOT_TRUSTED_ERRORCODE = 110055;
    public static final int SERVER_NOT_REACHABLE_ERRORCODE = 110056;
    public static final int TENABLESC_INSUFFICIENT_PERMISSION = 110057;
    public static final int THREATSCANNER_INPROGRESS_ERRORCODE = 110058;
    public static final int TENABLEIO_NO_VIEW_ACCESS = 110059;
    public static final int NO_DATA_AVAILABLE_ERRORCODE = 110061;
    public static final int THREATSCANNER_URL_INCORRECT = 110062;
    public static final int INSIGHTVMOP_NO_ASSET_PERMISSION = 110063;
    /**
     * The quoted 'T' is literal text, and the pattern has no zone or offset field, so the
     * formatter or the caller must supply the zone.
     */
    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Built-in sizes. Each has a *_PARAMNAME string below that spells its own identifier as text.
     */
    public static final int TENABLEIO_ASSET_CHUNK_SIZE = 1000;
    public static final int TENABLEIO_VULN_NUM_ASSETS = 250;
    public static final String TENABLEIO_ASSET_CHUNK_PARAMNAME = "TENABLEIO_ASSET_CHUNK_SIZE";
    public static final String TENABLEIO_VULN_NUM_ASSETS_PARAMNAME = "TENABLEIO_VULN_NUM_ASSETS";
    public static final int TENABLEIO_SYNC_TIME_PERIOD = 38551308;
    /**
     * Family names are held as exact text, including the colon in the bulletin name and the
     * trailing dot in "Misc."; a lookup keyed on them fails if spacing or punctuation differs.
     */
    public static final String TENABLEIO_WINDOWS_FAMILY = "Windows";
    public static final String TENABLEIO_WINDOWS_BULLETIN_FAMILY = "Windows : Microsoft Bulletins";
    public static final String TENABLEIO_MISC_FAMILY = "Misc.";
    public static final String TENABLEIO_DATABASES_FAMILY = "Databases";
    public static final String LANDED_IN_TP_VULN_INTEGRATION_PAGE = "LandedInTPVulnIntegrationPage";

    /**
     * A 0/1 pair. An int field left at Java's default of 0 reads as PATCH_NOT_AVAILABLE.
     */
    public static final int PATCH_AVAILABLE = 1;
    public static final int PATCH_NOT_AVAILABLE = 0;

    /**
     * Integration ids are spread across the class: tenableIO 1, tenableSC 2, CROWDSTRIKE 3,
     * INSIGHTVM_OP 4, INSIGHTVM_CLOUD 5. The next unused id is 6.
     */
    public static final int tenableIO = 1;
    public static final int tenableSC = 2;

    /**
     * HTTP method names, kept upper case as HTTP requires.
     */
    public static final String apiMethodGet = "GET";
    public static final String apiMethodPost = "POST";
    public static final String cumulativeVulnType = "cumulative";
    public static final String patchedVulnType = "patched";
    public static final String filterName = "filterName";
    public static final String operator = "operator";
    public static final String type = "type";
    /**
     * The key sent is "id", not "familyId", so the field name and the wire key differ.
     */
    public static final String familyId = "id";
    public static final String value = "value";
    public static final String sortField = "sortField";
    public static final String FILTER_NAME_LASTSSEEN = "lastSeen";
    public static final String FILTER_NAME_LAST_MITIGATED = "lastMitigated";
    public static final String vulnType = "vuln";
    public static final String BodyContent_Tool = "tool";
    public static final String BodyContent_SourceType = "sourceType";
    public static final String startOffset = "startOffset";
    public static final String endOffset = "endOffset";
    public static final String filters = "filters";
    public static final String query = "query";
    public static final String tenableSCServerTime = "tenableSCServerTime";
    /**
     * Message texts, not keys, so they are compared or shown as they are written.
     */
    public static final String CERTIFICATE_NOT_TRUSTED = "Certificate not trusted";
    public static final String SERVER_NOT_REACHABLE = "Sever not reachable";
    public static final String isTenbaleSCCertified = "isTenbaleSCCertified";
    /**
     * Each of these eight Linux family names appears both in TENABLEIO_SUPPORTED_FAMILIES and in
     * linux_Family, so adding a distribution means updating both.
     */
    public static final String CentOS_Local_Security_Checks = "CentOS Local Security Checks";
    public static final String Debian_Local_Security_Checks = "Debian Local Security Checks";
    public static final String Oracle_Linux_Local_Security_Checks = "Oracle Linux Local Security Checks";
    public static final String Red_Hat_Local_Security_Checks = "Red Hat Local Security Checks";
    public static final String Rocky_Linux_Local_Security_Checks = "Rocky Linux Local Security Checks";
    public static final String SuSE_Local_Security_Checks = "SuSE Local Security Checks";
    public static final String Ubuntu_Local_Security_Checks = "Ubuntu Local Security Checks";
    public static final String Amazon_Linux_Local_Security_Checks = "Amazon Linux Local Security Checks";
    public static final String Linux = "linux";
    /**
     * Twelve entries: the Windows, bulletin, misc and database families, then the eight Linux
     * ones. The plain "linux" key from linux_Family is not in this array.
     */
    public static final String[] TENABLEIO_SUPPORTED_FAMILIES = new String[]{TENABLEIO_WINDOWS_FAMILY, TENABLEIO_WINDOWS_BULLETIN_FAMILY, TENABLEIO_MISC_FAMILY, TENABLEIO_DATABASES_FAMILY, CentOS_Local_Security_Checks, Debian_Local_Security_Checks, Oracle_Linux_Local_Security_Checks, Red_Hat_Local_Security_Checks, Rocky_Linux_Local_Security_Checks, SuSE_Local_Security_Checks, Ubuntu_Local_Security_Checks, Amazon_Linux_Local_Security_Checks};
    /**
     * Used as a set: every key maps to (byte) 1, so only a key's presence carries meaning. get
     * returns 1 for the nine listed names (the eight families plus "linux") and null for any other
     * name, such as "Windows". It is filled by an instance-initializer block on an anonymous
     * HashMap subclass when the class loads.
     */
    public static final HashMap<String, Byte> linux_Family = new HashMap() {{
        put(VulnIntegrationConstants.CentOS_Local_Security_Checks, (byte) 1);
        put(VulnIntegrationConstants.Debian_Local_Security_Checks, (byte) 1);
        put(VulnIntegrationConstants.Oracle_Linux_Local_Security_Checks, (byte) 1);
        put(VulnIntegrationConstants.Red_Hat_Local_Security_Checks, (byte) 1);
        put(VulnIntegrationConstants.Rocky_Linux_Local_Security_Checks, (byte) 1);
        put(VulnIntegrationConstants.SuSE_Local_Security_Checks, (byte) 1);
        put(VulnIntegrationConstants.Ubuntu_Local_Security_Checks, (byte) 1);
        put(VulnIntegrationConstants.Amazon_Linux_Local_Security_Checks, (byte) 1);
        put(VulnIntegrationConstants.Linux, (byte) 1);
    }};

    /**
     * Criteria levels: 1 is patch or product only, 2 adds CVE, and 3 is CVE only. These numbers
     * overlap with the platform ids and the integration ids, so keep each kind in its own
     * variable.
     */
    public static final int PATCH_OR_PRODUCT_CRIT = 1;
    public static final int PATCH_OR_PRODUCT_AND_CVE_CRIT = 2;
    public static final int CVE_CRIT = 3;

    /**
     * Platform ids 1 to 3; LINUX_PLATFORM_ID has the same value as CVE_CRIT and CROWDSTRIKE.
     */
    public static final int WINDOWS_PLATFORM_ID = 1;
    public static final int MAC_PLATFORM_ID = 2;
    public static final int LINUX_PLATFORM_ID = 3;

    public static final String SupportedFamiliesCount = "SupportedFamiliesCount";
    public static final String EnableFullAssetVulnSync = "EnableFullAssetVulnSync";

    //tenableSC - Onpremise
    public static final String TENABLESC_API_PERMISSION_ERROR_STRING = "Security Manager Privilege Required";

    /**
     * An int, unlike several string-typed sizes below, so it needs no parsing.
     */
    public static final int THREATSCANNER_OFFSET_LIMIT = 4000;
    //CrowdStrike
    public static final int CROWDSTRIKE = 3;
    public static final String CROWDSTRIKE_ACCESS_TOKEN = "access_token";
    public static final String ACCESS_TOKEN_EXPIRY_TIME = "tokenExpiryTime";
    public static final String CROWDSTRIKE_LAST_VULNASSET_EXPORT_TIME = "crowdStrikeLastAssetVulnExportTime";
    /**
     * Filter expressions used as text. The severity filter lists four levels, and the two status
     * filters split open/reopen from closed/expired, so a status outside these four matches
     * neither.
     */
    public static final String CROWDSTRIKE_SEVERITY_FILTER = "cve.severity:['LOW','MEDIUM','HIGH','CRITICAL']";
    public static final String CROWDSTRIKE_STATUS_OPEN_FILTER = "status:['open','reopen']";
    public static final String CROWDSTRIKE_STATUS_CLOSED_FILTER = "status:['closed','expired']";
    /**
     * Only the plain value "open". A record whose status is "reopen" does not equal it, even
     * though the open filter above selects both.
     */
    public static final String STATUS_OPEN = "open";
    public static final String CROWDSTRIKE_RESPONSE_RESOURCES = "resources";
    public static final String EXPLT_STATUS_UNPROVEN = "Unproven";
    public static final String EXPLT_STATUS_MEDIUM = "Medium";
    public static final String EXPLT_STATUS_HIGH = "High";
    public static final String EXPLT_STATUS_CRITICAL = "Critical";
    /**
     * Held as the text "2", so it must be parsed before any numeric comparison. It has no link to
     * the length of TENABLEIO_SUPPORTED_FAMILIES, which is 12.
     */
    public static final String crowdStrikeSupportedFamiliesCount = "2";
    public static final String FIRST_THREATSCAN_INTEG_TIME = "firstThreatScanIntegTime";
    public static final String CROWDSTRIKE_AUTH_FAILED = "Spotlight falcon Authentication failed";
    /**
     * Fills the 110060 slot in the error-code run defined above.
     */
    public static final int CROWDSTRIKE_API_AUTH_FAILED = 110060;
    public static final String THREATSCANNER_API_PERMISSION_ERROR_STRING = "API permissions Required";

    /**
     * Parameter names for on/off flags and progress markers; their stored values are read and
     * written through these names.
     */
    public static final String ENABLE_CROWD_STRIKE = "showCrowdStrikeInteg";
    public static final String ENABLE_INSIGHTVM_OP = "showInsightVMOPInteg";
    public static final String IS_TPTHREATSCANNER_CONIFG_ATTEMPTED = "isThreatScannerConfigAttempted";
    public static final String ENABLE_TENABLESC_UUID_FULL_SYNC = "TenablescUUIDFullSync";
    public static final String IS_PROXY_REQUIRED = "IsProxyRequired";
    public static final String IsProxySkipped = "IsProxySkipped";

    //InsightVM OnPremise
    public static final int INSIGHTVM_OP = 4;
    public static final String INSIGHTVM_INTEGRATED_USER = "InsightVMOPIntegratedUserName";
    public static final String IS_TFA_Enabled = "isTFAEnabled";
    public static final String isInsightVMOPCertTrusted = "isInsightVMOPCertTrusted";
    public static final String InsightVMOP_LAST_VULNASSET_EXPORT_TIME = "InsightVMOPLastAssetVulnExportTime";
    public static final String InsightVMOP_LATEST_SCAN_TIME = "insightVMOPLatestScanTime";
    public static final String INSIGHTVMOP_LAST_REPORT_ID = "insightVMOPLastReportID";
    public static final String INSIGHTVM_UNIQUE_REPORTID = "insightVMUniqueReportID";

    public static final String THREATSCANNER_VULN_ASSET_REL_SIZE = "threatScannerVulnAssetRelSize";
    /**
     * Both are numbers held as strings ("150" here and "500" for MAX_ROWS_FETCH_LIMIT), so
     * Integer.parseInt or similar is needed before arithmetic.
     */
    public static final String THREATSCANNER_VULN_ASSET_SIZE = "150";
    public static final String UNMANAGED_ASSETS_COUNT = "UnmanagedAssetsCount";
    public static final String TOTAL_ASSETS_COUNT = "totalAssetsCount";
    public static final String INSIGHTVMOP_NO_SINGLE_ASSET_PERMISSION = "No permission to atleast single asset";

    //InsightVM Cloud
    public static final int INSIGHTVM_CLOUD = 5;
    public static final String MAX_ROWS_FETCH_LIMIT = "500";
    public static final String INSIGHTVM_MAX_ROW_FETCH_LIMIT = "InsightVM_rowLimit";
    /**
     * 'Z' is quoted, so it is a literal letter, not a parsed offset. The first pattern requires
     * three millisecond digits, so text without them only matches the seconds-only pattern.
     */
    public static final String DATETIME_FORMAT_WITH_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String DATETIME_FORMAT_WITH_SEC = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * {region} is a placeholder in braces that must be replaced with a region name before the
     * address is used.
     */
    public static final String INSIGHTVM_CLOUD_BASEURL = "https://{region}.api.insight.rapid7.com";
    /**
     * Relative paths with no leading slash, and the base address ends without one, so joining them
     * needs a "/" in between.
     */
    public static final String HEALTH = "vm/admin/health";
    public static final String ASSETURL = "vm/v4/integration/assets";
    public static final String VULNERABILITYURL = "vm/v4/integration/vulnerabilities";
    /**
     * A ready-made query fragment sorting by id ascending. SIZE holds only the parameter name, not
     * a size.
     */
    public static final String SORTPARAM = "sort=id,asc";
    public static final String SIZE = "size";
    public static final String AVAILABLE = "Available";
    public static final String NOT_AVAILABLE = "Not Available";
    public static final String INSIGHTVM_CLOUD_ASSET_COMPARISION_TIME = "comparisonTime";
    public static final String INSIGHTVM_CLOUD_ASSET_CURRENT_TIME = "currentTime";
    public static final String ASSET_LAST_DETECTED_TIME = "assetLastDetectedTime";
    /**
     * Marker strings for connection failures, compared as text rather than as exception types.
     */
    public static final String UNKNOWN_HOST = "UNKNOWN_HOST";
    public static final String URL_CONNECTION_FAILED = "URL_CONNECTION_FAILED";
    public static final int VULN_TO_PATCH_MAPPING_QUERY = 60013;
    public static final int VULN_TO_PATCH_MAPPING_CVE_PATCHNAME_QUERY = 60014;

}
