/*
 * Holds the shared string keys, numeric ids and two lookup tables used to build and read
 * deployment-troubleshooting data: JSON and request-parameter keys, view names paired with numeric
 * view ids, error group ids, status codes and report ids. Most members are static final primitives
 * or Strings set from constant expressions, so Java copies their values into each class that reads
 * them at compile time, and changing one requires recompiling those readers. The Integer, Long,
 * List and array members are not compile-time constants and are read from this class at run time.
 * The only state filled at run time is the two HashMaps, which the static block loads once when
 * the class is first initialized.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.constants;

import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static and is meant to be read through the class name; no member depends on an
 * instance.
 */
public class DeploymentTSConstants
{
    public static final String TS_DEPLOY_ENABLE_COUNT = "TS_DEPLOY_ENABLE_COUNT";
    public static final String TS_DEPLOY_PM_COUNT  = "TS_DEPLOY_PROBLEMATIC_COUNT";
    public static final String TS_CRAWLER_UPDATEDTIME  = "tsMachineCountUpdatedTime";
    public static final String ERROR_GROUP_ID = "ERROR_GROUP_ID";
    public static final String DISK_SPACE_AVALIABLE = "DISK_SPACE_AVAILABLE";
    /**
     * Pre- and post-deployment types are 1 and 2, so any other value, including 0, matches
     * neither.
     */
    public static final Integer EPM_PRE_DEPLOYMENT_TYPE = 1;
    public static final Integer EPM_POST_DEPLOYMENT_TYPE = 2;
    public static final String VIEW_JSON_COUNT = "count" ;
    public static final String VIEW_JSON_URL = "viewName";
    public static final String VIEW_READ_KB_URL = "readKBUrl";
    public static final String VIEW_JSON_IS_GRAPH_AVAILABLE = "isGraphAvailable";
    public static final String VIEW_JSON_DESCRIPTION = "description";
    public static final String VIEW_JSON_GRAPH_URL = "graphUrl";
    public static final String VIEW_JSON_COMPONENTS = "components";
    public static final String GraphTitle = "graphTitle";
    public static final String LastContactedDate = "lastContactedDate";
    public static final String VIEW_JSON_COMPONENT_TYPE = "componentType";
    public static final String VIEW_JSON_COMPONENTNAME = "componentName";
    public static final String VIEW_JSON_TABNAME = "tabName";
    /**
     * Holds the same "viewName" string as VIEW_JSON_URL, so writing both into one JSON object
     * leaves a single key holding whichever value was written last.
     */
    public static final String VIEW_JSON_VIEWNAME = "viewName";
    /**
     * Zero is below the lowest error group id (AGENT_UPGRADE_FAILURE_ID is 1), so this default
     * never matches a real group in the id block further down.
     */
    public static final int PRE_ERROR_GROUP_DEFAULT_VALUE = 0;
    public static final String PAYLOAD="payload";
    public static final String FILTER_PARAMS="filterParams";
    public static final String PROPERTIES="properties";
    public static final String COLLECTION_ID = "collectionID";

    /**
     * Differs from ERROR_GROUP_ID in both case and text, and string keys match case-sensitively,
     * so the two keys are not interchangeable.
     */
    public static final String errorGroupId = "errorGroupID";
    public static final String DISPLAY_NAME = "displayName";
    public static final Integer REBOOT_FIX_ID = 1;
    public static final Integer DEPLOYMENT_FIX_ID = 2;
    public static final String SHUT_RES = "shut_res";
    public static final String MENU_HANDLER_TEMPLATE = "menuHandlerTemplate";
    public static final String NAME = "name";
    public static final String VIEW_JSON_COMPONENT = "component";
    public static final String SUBLISTOPTIONS = "subListOptions";
    /**
     * Holds the same "component" string as VIEW_JSON_COMPONENT, so either constant reads and
     * writes the same key.
     */
    public static final String PRE_POST_COMPONENT = "component";
    public static final String DEFAULT_TAB = "defaultTab";
	public static final String LAST_SYNC_TIME = "lastSyncTime";
    public static final String ID = "id";
    public static final String ACTIVE = "active";
    public static final String BUTTON = "button";
    public static final String TROUBLESHOOTDATA = "troubleshootData";

    public static final String DISTRIBUTION_SERVER_DESCRIPTION = "distributionDescription";

    public static final long MULTILANGUAGEID = 0l;
    /**
     * This is a long, while PATCH_REPLICATION_FAILURE_ID below is an Integer with the same value
     * 5; compare them by numeric value, because Integer.valueOf(5).equals(5L) is false.
     */
    public static final long REPLICATION_ERROR_GROUP_ID = 5l;
    public static final String PRE_ERROR_GROUP_COLUMN = "PRE_ERROR_GROUP_ID";
    public static final int IS_NOT_SUPERCEDED = 0;
    /**
     * MANUAL_DEPLOYMENT is 1 and APD is 2, but COLLECTION_TYPES is indexed from zero, so "MANUAL"
     * sits at index 0 and "APD" at index 1.
     */
    public static final int MANUAL_DEPLOYMENT = 1;
    public static final int APD = 2;
    public static final String PATCH_REPLICATION_RESOURCE_VIEW = "PatchReplicationResourceView";
    public static final String FILE_REPLICATION_RESOURCE_VIEW = "FileReplicationResourceView";
    public static final String PATCH_REPLICATION_BRANCH_OFFICE_VIEW = "PatchReplicationBOView";
    public static final String PATCH_REPLICATION_PATCH_VIEW = "PatchReplicationPatchView";
    public static final String FILE_REPLICATION_FILE_VIEW = "FileReplicationFileView";
    public static final String FILE_REPLICATION_BO_VIEW = "FileReplicationBOView";
    public static final String REPLICATION_RESOURCE_VIEW = "ReplicationResourceView";
    public static final String PATCH_DOWNLOAD_FAILED_TS_VIEW = "PatchDownloadFailedTSView";
    public static final String FILE_DOWNLOAD_FAILED_TS_VIEW = "FileDownloadFailedTSView";
    public static final String PATCH_DOWNLOAD_FAILED_RESOURCE_TS_VIEW = "PatchDownloadFailedResourceTSView";
    public static final String FILE_DOWNLOAD_FAILED_RESOURCE_TS_VIEW = "FileDownloadFailedResourceTSView";
    public static final String PATCH_DOWNLOAD_FAILED_IN_AGENT = "PatchDownloadFailedInAgentView";
    public static final String REBOOT_PENDING_MACHINES_VIEW = "RebootPendingMachinesView";
    public static final String PATCH_DOWNLOAD_FAILURE_IN_AGENT_PATCH_VIEW = "PatchDownloadFailureInAgentPatchView";
    public static final String REBOOT_PENDING_MACHINES_PATCH_VIEW = "RebootPendingMachinesPatchView";
    /**
     * Both this and PMPATCH_TYPE are 0, so a switch cannot use both as case labels.
     */
    public static final int PATCH_DOWNLOAD_FAILED_PM_PATCH_TYPE = 0;
    public static final int PMPATCH_TYPE = 0;
    /**
     * FILE_REPLICATION_FAILED_STATUS has the same value 223, so a status check cannot tell patch
     * replication from file replication by this code alone.
     */
    public static final int REPLICATION_FAILED_STATUS = 223;
    public static final int FILE_REPLICATION_FAILED_STATUS = 223;
    public static final String PATCH_COUNT = "Patch_Count";
    public static final String FILE_COUNT = "File_Count";
    public static final String RESOURCE_COUNT = "Resource_Count";

    /**
     * The raw List holds autoboxed Integers and rejects add or remove with
     * UnsupportedOperationException; contains(6) matches, but contains(6L) is false because a Long
     * never equals an Integer.
     */
    public static final List COLLECTION_STATUS_CRITERIA = Collections.unmodifiableList(Arrays.asList(
            5,
            6,
            75
            ));
    /**
     * Holds the same statuses as COLLECTION_STATUS_CRITERIA except 6, so a status of 6 passes the
     * general criteria but not the APD ones.
     */
    public static final List APD_COLLECTION_STATUS_CRITERIA = Collections.unmodifiableList(Arrays.asList(
            5,
            75
            ));
    public static final String[] COLLECTION_TYPES = {"MANUAL","APD"};

    public static final String[] COLLECTION_JOINS =  new String[] {"Superceded","Not_Supported"};

    public static final String EPM_ERROR_ID="EPM_ERROR_ID";
    /**
     * Holds 0, the same value as PRE_ERROR_GROUP_DEFAULT_VALUE, along with 9 and 14, which equal
     * the two ids in COLLECTION_BASED_ERROR_GROUPS.
     */
    public static final int[] POST_COLLECTION_CRITERIA = new int[]{0, 9, 14};
    public static final String isDCViewFilter="isDCViewFilter";
    public static final String viewID="viewID";
    public static final String pageID="pageID";
    public static final String filterIDs="filterIDs";

    //UI components
    public static final String tableView = "tableView";
    public static final String tabView = "tabView";

    //view names
       // PreDep
    public static final String AGENT_UPGRADE_VIEW                    = "agentUpgradeFailureView";
    public static final String DS_PROBLEM_VIEW                       = "dsProblemView";
    public static final String DS_PROBLEM_COMP_VIEW = "dsProblemCompView";
    public static final String AGENT_NOT_IN_CONTACT_VIEW             = "agentNotInContactView";
    public static final String DISK_SPACE_PROBLEM_MACHINE_VIEW = "diskSpacePblmView";
    public static final String DISK_SPACE_PROBLEM_PATCH_VIEW = "diskSpacePblmPatchView";
    /**
     * Holds the same string as PATCH_DOWNLOAD_FAILED_IN_AGENT above, so both constants name one
     * view.
     */
    public static final String PATCH_DOWNLOAD_FAILED_MACHINE_VIEW = "PatchDownloadFailedInAgentView";
    public static final String NOT_LIVE_DURING_DEPLOYMENT_VIEW = "notLiveInDeployWindowView";
        // PostDep
    public static final String REBOOT_PENDING_MACHINE_VIEW           = "RebootPendingMachinesView";
    public static final String CBS_CORRUPTION_MACHINE_VIEW           = "cbsCorruptionView";
    public static final String APP_ALREADY_RUNNING_MACHINE_VIEW      = "appAlreadyRunningView";
    public static final String DOT_NET_CORRUPTION_MACHINE_VIEW       = "dotNetCorruptView";
    public static final String APP_CORRUPTION_MACHINE_VIEW           = "appCorruptView";
    public static final String USER_SKIPPED_DEPLOYMENT_MACHINE_VIEW  = "userSkippedDeploymentView";
        // Drill down views
    public static final String CBS_CORRUPTION_DETAILED_VIEW          = "cbsCorruptDetailView";               //Post Deployment
    public static final String DOT_NET_CORRUPTION_DETAILED_VIEW      = "dotNetCorruptDetailView";            //Post Deployment
    public static final String APP_CORRUPTION_DETAILED_VIEW          = "appCorruptDetailView";               //Post Deployment
    public static final String APP_ALREADY_RUNNING_DETAILED_VIEW     = "appAlreadyRunningDetailView";        //Post Deployment

    public static final String OTHER_INSTALLATION_FAILURE_MACHINE_VIEW           = "installFailuresView";                //Post Deployment
    public static final String OTHER_INSTALLATION_FAILURE_DETAILED_VIEW                = "installFailureDetailView";
    public static final String OTHER_INSTALLATION_FAILURE_REASON_VIEW               = "installFailureReasonView";          //Post Deployment

    public static final String DS_NOT_APPLICABLE                     = "dc.patch.common.ds_not_applicable";
    public static final String PATCH_NOT_AVAILABLE_IN_DS             = "dc.patch.common.patch_not_available_in_ds";
    public static final String PATCH_DOWNLOAD_SUCCESS_IN_DS          = "dc.patch.common.patch_download_success_in_ds";
    public static final String PATCH_DOWNLOAD_FAILURE_IN_DS          = "dc.patch.common.patch_download_failure_in_ds";

    public static final String PATCH_TS_RESOURCE_ID_FILTER           = "resourceId";
    public static final String TS_PRIORITY_TIME_CHANGED_CRAWLER      = "EPM_ERROR_GROUP_PRIORITY_UPDATED_TIME";
    public static final String TS_PRIORITY_TIME_CHANGED_SERVER       = "EPM_ERROR_UPDATED_TIME";
    public static final String PATCH_TS_IS_TROUBLESOOTING_ENABLED    = "isTroubleShootingEnabled";
    public static final String PATCH_TS_ENABLEOR_DISABLE_UPDATEDTIME = "tsEnableModifiedTime";
    public static final String PATCH_DEPLOYMENT_TS_AVAILABLE_AFTER_TIME = "deploymentTroubleShootApplicableTime";

    //Error group id constants

    public static final Integer AGENT_UPGRADE_FAILURE_ID =1;
    public static final Integer DISTRIBUTION_SERVER_FAILURE_ID =2;
    public static final Integer AGENT_NOT_CONTACTED_ID = 3;
    public static final Integer PATCH_DOWNLOAD_FAILURE_ID = 4;
    public static final Integer PATCH_REPLICATION_FAILURE_ID = 5;
    public static final Integer DISK_SPACE_PROBLEM_ID = 6;
    public static final Integer PATCH_DOWNLOAD_FAILED_IN_AGENT_ID = 7;
    public static final Integer REBOOT_PENDING_MACHINE_ID = 8;
    public static final Integer NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID = 9;
    public static final Integer CBS_CORRUPTION_ID = 10;
    public static final Integer DOT_NET_CORRUPTION_ID = 11;
    public static final Integer APPLICATION_CORRUPTION_ID = 12;
    public static final Integer APPLICATION_ALREADY_RUNNING_ID = 13;
    public static final Integer USER_SKIPPED_DEPLOYMENT_ID = 14;
    /**
     * Because 999 lies outside the 1 to 14 run, code that sizes an array by the largest id or
     * loops over consecutive ids will not reach this group.
     */
    public static final Integer OTHER_INSTALLATION_FAILURE_ID = 999;

    //Patch Status Constants
    public static final Integer APPROVED_PATCH_STATUS = 211;
    /**
     * The values 9 and 14 equal NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID and
     * USER_SKIPPED_DEPLOYMENT_ID, so those two groups are the ones listed here.
     */
    public static final int[] COLLECTION_BASED_ERROR_GROUPS = {9, 14};
    public static final String PATCH_WRITE_ROLE ="PatchMgmt_Write";
    public static final String TS_ERROR_MSG = "dc.patch.ts_not_available";
    public static final String RESOURCE_TABLE_ALIAS = "DsResource";
    public static final String RESOURCE_TABLE_ALIAS_NAME_COLUMN = "NAME";
    public static final String NO_OF_PBLM_MACHINE_COUNT ="no_of_machine_pblm_count";
    public static final String TROUBLESHOOT_REQUEST_PARAMS="troubleShootRequestParams";

    /**
     * Keys 1 to 12 follow java.time.Month.getValue(); java.util.Calendar.MONTH counts from 0, so a
     * Calendar month needs 1 added first, for example Calendar.JANUARY (0) looks up key 1.
     */
    public static HashMap<Integer, String> MONTHI18KEY = new HashMap<>();
    /**
     * Keys use Calendar.DAY_OF_WEEK numbering, where 1 is Sunday, not DayOfWeek.getValue(), where
     * Monday is 1; for example, key 2 returns MONDAY, whose getValue() is 1, so feeding getValue()
     * back in shifts the day by one.
     */
    public static final HashMap<Integer, DayOfWeek> DAYOFWEEK = new HashMap<>();
    public static final String RESOURCE_ID_STR_ALIAS = "RESOURCE_ID";

    //View ids
    public static final int AGENT_UPGRADE_FAILURE_VIEW_ID = 9100013;
    public static final int DS_PROBLEM_VIEW_ID_ID = 9100017;
    public static final int DS_PROBLEM_COMP_VIEW_ID = 9100018;
    public static final int AGENT_NOT_IN_CONTACT_VIEW_ID = 9100014;
    public static final int PATCH_DOWNLOAD_FAILED_VIEW_ID = 9100006;
    public static final int PATCH_DOWNLOAD_FAILED_RESOURCE_TS_VIEW_ID = 9100007;
    public static final  int FILE_DOWNLOAD_FAILED_VIEW_ID = 9100008;
    public static final int PATCH_REPLICATION_BO_VIEW_ID = 9100003;
    public static final int PATCH_REPLICATION_PATCH_VIEW_ID = 9100002;
    public static final int PATCH_REPLICATION_RESOURCE_VIEW_ID = 9100001;
    public static final int FILE_REPLICATION_BO_VIEW_ID = 9100004;
    public static final int FILE_REPLICATION_FILE_VIEW_ID = 9100005;
    public static final int FILE_DOWNLOAD_FAILED_RESOURCE_TS_VIEW_ID = 9100033;
    public static final int DISK_SPACE_PBLM_VIEW_ID = 9100015;
    public static final int DISK_SPACE_PBLM_PATCH_VIEW_ID = 9100016;
    public static final int PATCH_DOWNLOAD_FAILURE_IN_AGENT_VIEW_ID = 9100009;
    public static final int PATCH_DOWNLOAD_FAILURE_IN_AGENT_PATCH_VIEW_ID = 9100010;
    public static final int REBOOT_PENDING_MACHINED_VIEW_ID = 9100011;
    public static final int REBOOT_PENDING_MACHINES_PATCH_VIEW_ID = 9100012;
    public static final int NOT_LIVE_IN_DEPLOYMENT_WINDOW_VIEW_ID = 9100030;
    public static final int CBS_CORRUPTION_VIEW_ID = 9100028;
    public static final int CBS_CORRUPTION_DETAIL_VIEW_ID = 9100029;
    public static final int DOT_NET_CORRUPT_VIEW_ID = 9100026;
    public static final int DOT_NET_CORRUPT_DETAIL_VIEW_ID = 9100023;
    public static final int APP_CORRUPT_VIEW_ID = 9100019;
    public static final int APP_CORRUPT_DETAIL_VIEW_ID = 9100022;
    public static final int APP_ALREADY_RUNNING_VIEW_ID = 9100024;
    public static final int APP_ALREADY_RUNNING_DETAIL_VIEW_ID = 9100021;
    public static final int USER_SKIPPED_DEPLOYMENT_VIEW_ID = 9100031;
    public static final int INSTALl_FAILURES_VIEW_ID = 9100025;
    public static final int INSTALL_FAILURES_REASON_VIEW_ID = 9100027;
    public static final int INSTALL_FAILURES_DETAIL_VIEW_ID = 9100020;
    public static final int FILE_REPLICATION_RESOURCE_VIEW_ID  = 9100032;

    public static final String RENDER_DATA = "renderData";
    public static final String ORDER_DATA = "orderData";
    public static final String COLLECTION_DATA = "collectionData";
    public static final String PRE_DEPLOYMENT_SUMMARY_DATA = "preDeploymentSummaryData";
    public static final String POST_DEPLOYMENT_SUMMARY_DATA = "postDeploymentSummaryData";
    public static final String CATEGORY_DATA = "categoryData";
    public static final String HEADER_DATA = "headerData";
    public static final String PATCH_DOWNLOAD_FAILED_IN_AGENT_EXPORT_VIEW = "PatchDownloadFailedInAgentExportView";
    public static final String REBOOT_PENDING_MACHINE_EXPORT_VIEW = "RebootPendingMachineExportView";
    public static final String PATCH_DOWNLOAD_FAILED_EXPORT_TS_VIEW = "PatchDownloadFailedExportTSView";
    public static final String FILE_DOWNLOAD_FAILED_EXPORT_TS_VIEW = "FileDownloadFailedExportTSView";
    public static final String DISK_SPACE_PROBLEM_EXPORT_VIEW = "diskSpacePblmExportView";
    public static final String PATCH_REPLICATION_EXPORT_PATCH_VIEW = "patchReplicationExportPatchView";
    public static final String FILE_REPLICATION_EXPORT_FILE_VIEW = "fileReplicationExportFileView";
    public static final String DS_PROBLEM_COMP_EXPORT_VIEW = "dsProblemCompExportView";
   //machine status
    public static final int SUCCESS = 1;
    public static final int FAILED = 0;
    public static final int IN_PROGRESS = 2;
    /**
     * 2629800000 ms divided by 86400000 ms per day gives 30.4375 days, which is 365.25 / 12.
     * Multiplying this Long by an int unboxes it and stays in long, so 3 months gives 7889400000,
     * beyond Integer.MAX_VALUE, without overflow.
     */
    public static final Long MONTH_IN_MILLISECONDS = 2629800000L;
    static{
        try
        {
            // Each put boxes its int key to an Integer, so lookups must also use int or Integer
            // keys, because a Long key finds nothing.
            DeploymentTSConstants.DAYOFWEEK.put(1, DayOfWeek.SUNDAY);
            DeploymentTSConstants.DAYOFWEEK.put(2, DayOfWeek.MONDAY);
            DeploymentTSConstants.DAYOFWEEK.put(3, DayOfWeek.TUESDAY);
            DeploymentTSConstants.DAYOFWEEK.put(4, DayOfWeek.WEDNESDAY);
            DeploymentTSConstants.DAYOFWEEK.put(5, DayOfWeek.THURSDAY);
            DeploymentTSConstants.DAYOFWEEK.put(6, DayOfWeek.FRIDAY);
            DeploymentTSConstants.DAYOFWEEK.put(7, DayOfWeek.SATURDAY);
            MONTHI18KEY.put(1,"dc.common.scheduler.jan");
            MONTHI18KEY.put(2,"dc.common.scheduler.feb");
            MONTHI18KEY.put(3,"dc.common.scheduler.mar");
            MONTHI18KEY.put(4,"dc.common.scheduler.apr");
            MONTHI18KEY.put(5,"dc.common.MAY");
            MONTHI18KEY.put(6,"dc.common.scheduler.jun");
            MONTHI18KEY.put(7,"dc.common.scheduler.jul");
            MONTHI18KEY.put(8,"dc.common.scheduler.aug");
            MONTHI18KEY.put(9,"dc.common.scheduler.sep");
            MONTHI18KEY.put(10,"dc.common.scheduler.oct");
            MONTHI18KEY.put(11,"dc.common.scheduler.nov");
            MONTHI18KEY.put(12,"dc.common.scheduler.dec");
        }
        catch (Throwable t)
        {
            // Catching Throwable lets class initialization finish even if a put fails, so in that
            // case the maps can be left partly filled and lookups for the missing keys return null
            // rather than failing at class load.
            Logger.getLogger(DeploymentTSConstants.class.toString()).log(Level.WARNING, "Exception DeploymentTSConstants : ", t);
        }
    }

    //DeploymentReports Connectors
    public static final int DEPLOYMENT_TS_REPORT_ID = 911000;
    public static final int DEPLOYMENT_TS_REPORTS_ACTIONS = 3128;

}
