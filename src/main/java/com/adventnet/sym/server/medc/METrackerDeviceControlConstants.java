/*
 * Holds the string keys, labels and view-name lists for device control tracking data. Every member
 * is a public static final constant with no logic. The String fields are compile-time constants,
 * which Java copies into each class that uses them, so a changed value only takes effect in those
 * classes once they are rebuilt.
 */
package com.adventnet.sym.server.medc;

public class METrackerDeviceControlConstants {

	/**
	 * Top-level section names. Values often differ from the field names, e.g.
	 * TEMPORARY_ACCESS_STATUS is "TA_Status" and RSD_ADVANCED_SETTINGS is "RSD_ADVANCED_SETTING",
	 * so copy the exact value when matching a key.
	 */
	public static final String TRUSTED_DEVICE_DETAILS = "Trusted_Device";
	public static final String ALERT_TYPE = "Alert_Type";
	public static final String POLICY_STATUS_BY_TECH = "Policy_Status_By_Tech";
	public static final String TEMPORARY_ACCESS_STATUS = "TA_Status";
	public static final String NEW_DEVICE_DETAILS = "NewDevice_Details";
	public static final String OVERALL_POLICY_STATUS = "OverallPolicy_Status";
    public static final String UNIQUE_DEVICE_DETAILS = "UniqueDevice";
    public static final String DEVICE_AUDIT_BY_TYPE = "DeviceAudit_By_Type";
    public static final String FILE_AUDIT_BY_EVENT = "FileAudit_By_Event";
    public static final String REPORT_SETTINGS = "Report_Settings";
    public static final String EXTENSION_GROUPING = "Ext_Grouping";
    public static final String RSD_ADVANCED_SETTINGS= "RSD_ADVANCED_SETTING";
    public static final String PAGE_CLICKS = "Page_Clicks";
    public static final String AGENT_DETAILS = "Agent_Details";
    
    /**
     * Lists the audio and video group twice, once with the HTML entity &amp; and once with a plain
     * ampersand, so a check against this array matches either spelling of that name.
     */
    public static final String[] DEFAULT_EXTENSION_GROUPS={"OfficeDocs Files","Executables Files","Compressed Files","Database Files","Programming Files","Audio &amp; Video Files","Image Files","Audio & Video Files"};
    /**
     * Report view names: device audit and restricted device audit views, each plain, as a summary
     * and grouped by type, computer, user or group, then file audit views and the file shadow
     * view. Matching against them is by exact, case-sensitive text.
     */
    public static final String[] DCP_REPORT_VIEWS={"DeviceAuditView","RestrictedDeviceAuditView","DeviceAuditSummaryView","RestrictedDeviceAuditSummaryView","DeviceAuditByTypeView","RestrictedDeviceAuditByTypeView","DeviceAuditByComputerView",
    "DeviceAuditByUserView","DeviceAuditByGroupView","RestrictedDeviceAuditByComputerView","RestrictedDeviceAuditByUserView","RestrictedDeviceAuditByGroupView","FileAuditView","FileAuditByEventView", 
    "FileAuditSummaryView","FileAuditByComputerView","FileAuditByUserView","FileAuditByGroupView","FileAuditByExtnGrpView","FileAuditByExtnView","FileShadowAuditView"};
    //DeviceControl Policies View
    public static final String[] DCP_VIEWS={"SystemPolicyListView","PolicySystemView","PolicyListView","PolicyListTrashView","AppliedPolicyView","WhiteListView","WhiteListTrashView","GroupPolicyListView",
    "ManagedSystemsView","TemporaryAccessPolicyListView","TemporaryAccessPolicyTrashListView","SystemGroupView","SystemPolicyListView","AppliedWhiteListView","GroupPolicySummaryView","GroupSystemSummaryView","PolicyGroupView","ScheduleReportView"};

    /**
     * Policy status labels. The MAC block further down repeats most of them with a MAC_ prefix,
     * e.g. PUBLISH is "Published" and MAC_PUBLISH is "MAC_Published".
     */
    public static final String TRASH = "Trashed";
	public static final String PUBLISH = "Published";
	public static final String DECLINED = "Declined";
	public static final String DRAFT = "Draft";
	public static final String YET_TO_PUBLISH = "Yet_To_Publish";
	public static final String PENDING = "Pending";
	public static final String DEVICES = "Devices";
	/**
	 * Short keys: DN is the value for device name and DIP for device instance path.
	 */
	public static final String DEVICE_NAME = "DN";
	public static final String DEVICE_INSTANCE_PATH = "DIP";
	/**
	 * Audit settings come in pairs of an enabled flag and a retention day count: device and file
	 * here, file shadow and archive further down.
	 */
	public static final String DEVICE_ENABLED = "Device_Enabled";
	public static final String DEVICE_RETENTION_DAYS = "Device_Retention_Days";
	public static final String FILE_ENABLED = "File_Enabled";
	public static final String FILE_RETENTION_DAYS = "File_Retention_Days";
	public static final String EMAIL_CONFIGURED = "EMail_Configured";
	public static final String TA_EMAIL_CONFIGURED = "TA_EMail_Configured";
	public static final String EXTENSION_GROUP_COUNT = "Extension_Group_Count";
	public static final String EXTENSION_GROUPS = "Extension_Groups";
	public static final String NAME = "Name";
	public static final String EXT = "Ext";
	public static final String CLICK = "Clk";
	public static final String LAST = "Last";
	public static final String POLICY_COUNT = "Policy_count";
	/**
	 * Policy action labels, from no change and block through full or read-only access to file copy
	 * limits by extension and size.
	 */
	public static final String NO_CHANGE = "No_change";
	public static final String BLOCK = "Block";
	public static final String ALLOW = "Allow";
	public static final String FULL_ALLOW = "Full_Allow";
	public static final String READ_ONLY = "Read_Only";
	public static final String BLOCK_FILE_COPY = "Block_File_Copy";
	public static final String FILE_EXTENSION = "File_Extension";
	public static final String FILE_SIZE = "File_Size";
	/**
	 * The values here are upper case and differ from the field names: ARCHIVE_ENABLED and
	 * ARCHIVE_RETENTION_DAYS.
	 */
	public static final String ARCHIVE_SETTINGS_ENABLED= "ARCHIVE_ENABLED";
	public static final String ARCHIVE_FILE_RETENTION_DAYS="ARCHIVE_RETENTION_DAYS";
	public static final String POLICY_WT_ASSOCIATION = "POLICY_WT_ASSOCIATION";
	public static final String POLICY_WT_CG_ASSOCIATION = "POLICY_WT_CG_ASSOCIATION";
	public static final String EMBER_TABLE_VIEW_COUNT = "EMBER_TABLE_VIEW_COUNT";
	public static final String CLICK_COUNT = "ClickCount";
	public static final String LAST_CLICK_TIME = "LastClickTime";
	public static final String TECHNICIAN_REQUEST = "Tech_Req";
	public static final String APPROVED = "Approved";
	public static final String ASSOCIATED_POLICY = "Associated_Policy";
	/**
	 * Lower-case values, unlike the policy labels above, so compare by exact text.
	 */
	public static final String MANUAL_INSTALL ="manual_install";
	public static final String DOMAIN_INSTALL = "domain_install";
	public static final String CLOSE_INSTALL_WIZARD= "close_install_wizard";  
	public static final String REFRESH_CYCLE= "refresh_cycle";
	public static final String FILESHADOW_POLICY_COUNT = "FileShadow_Policy_Count";
	public static final String FILESHADOW_POLICY_DEPLOYMENT_COUNT = "FileShadow_Policy_Deployment_Count";
	public static final String FILESHADOW_ENABLED = "FileShadow_Enabled";
	public static final String FILESHADOW_RETENTION_DAYS = "FileShadow_Retention_Days";
	public static final String FILESHADOW_AUDIT_BY_EVENT = "FileShadowAudit_By_Event";
    /**
     * Temporary access keys are lower case; their MAC forms below keep that lower-case part after
     * the prefix, e.g. "MAC_ta_all_instance".
     */
    public static final String TA_DEVICE_INSTANCE_PATH = "ta_device_instance_path";
    public static final String TA_ALL_INSTANCE = "ta_all_instance";
    public static final String TA_FAS_COUNT = "ta_fas_count";
    public static final String TA_USER_COUNT = "ta_user_count";

	/**
	 * MAC counterparts of the status and temporary access labels. Not every label above has one:
	 * there is no MAC form of DEVICES or of the TA fas and user counts.
	 */
	public static final String MAC_PUBLISH = "MAC_Published";
	public static final String MAC_DRAFT = "MAC_Draft";
	public static final String MAC_YET_TO_PUBLISH = "MAC_Yet_To_Publish";
	public static final String MAC_PENDING = "MAC_Pending";
	public static final String MAC_DECLINED = "MAC_Declined";
	public static final String MAC_TRASH = "MAC_Trashed";
	public static final String MAC_ASSOCIATED_POLICY = "MAC_Associated_Policy";
	public static final String MAC_APPROVED = "MAC_Approved";
	public static final String MAC_TECHNICIAN_REQUEST = "MAC_Tech_Req";
	public static final String MAC_TA_DEVICE_INSTANCE_PATH = "MAC_ta_device_instance_path";
    public static final String MAC_TA_ALL_INSTANCE = "MAC_ta_all_instance";
    /**
     * These two carry no MAC prefix; the first value starts with a lower-case letter.
     */
    public static final String DYNAMIC_CG_ASSOCIATED_POLICY = "dynamic_Cg_Associated_Policy";
    public static final String DEV_AUDIT_SELECTED_DEVICE_TYPES = "Selected_Device_Types";
}
