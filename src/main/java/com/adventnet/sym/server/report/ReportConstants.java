/*
 * Holds the numeric ids that name report views across the product, grouped by area: Active
 * Directory, inventory, patch, GPO, logon tracking, MDM and others. It also holds a few text
 * values for operating-system names. Because the type is an interface, every field is implicitly
 * public, static and final, and any class that implements it, directly or through
 * SoMReportConstants, can use the names unqualified. The ids are compile-time constants, so Java
 * copies their values into each class that reads them, and changing a number means recompiling
 * those classes too. Values are not unique across groups, so a number alone does not always pick
 * one report.
 */
package com.adventnet.sym.server.report;

/**
 * Extends SoMReportConstants, so that interface's constants also reach implementers of this one; a
 * field declared here with the same name as one there would hide it for code that reads it through
 * this interface.
 */
public interface ReportConstants extends SoMReportConstants{
    public static final int COMPUTER_LIST = 2;
    public static final int GPO_LIST = 78;
    /**
     * Written as a sum, the value is 1 + 9 = 10.
     */
    public static final int DOMAIN_REPORTS = 1+9;
    public static final int USER_LOGON_TRACKING_LIST = 79;
    /**
     * Base for INVENTORY_WORKSTATION, INVENTORY_HARDWARE and INVENTORY_SOFTWARE (201 to 203); its
     * own value of 200 equals ALL_COMPUTER_LIST, so the two ids cannot be told apart by number.
     */
    public static final int INVENTORY_LIST = 200;    
    /**
     * Base for MDM_INNER_VIEW_LIST (40010) and DEVICES_BY_APP (40020). The MDM report ids below
     * use 401xx for apps, 402xx for models, 403xx for device security state, 404xx for passcode,
     * enrollment and activity, and 405xx for location.
     */
    public static final int MDM_LIST = 40000;
    /**
     * Every value from here to 40403 except 40304 is declared again under a second name in the MDM
     * type block near the end, such as APP_BY_DEVICE, so both names yield the same report id.
     */
    public static final int MDM_APPS_BY_DEVICE = 40101;
    public static final int MDM_DEVICES_WITH_SPECIFIC_APP = 40102;	
    public static final int MDM_BALACKLISTED_APP_SUMMARY = 40103;
    public static final int MDM_DEVICES_WITH_BLACK_LISTED_APP = 40104;
    public static final int MDM_NEW_APP_DISCOVERED = 40105;
    public static final int MDM_DEVICES_BY_MODEL = 40201;
    public static final int MDM_ROOTED_DEVICE = 40301;
    public static final int MDM_DEVICES_BY_ENCY = 40302;
    public static final int MDM_JAIL_BROKEN_DEVICES = 40303;
    public static final int MDM_CLOUD_BACKUPED_DEVICES = 40304;
    public static final int MDM_DEVICES_BY_PASSCODE = 40401;
    public static final int MDM_DEVICES_BY_ENTROLLMENT_TIME = 40402;	
    public static final int MDM_INACTIVE_DEVICES = 40403;
    public static final int MDM_DEVICES_BY_RECENT_LOCATION = 40501;
    public static final int MDM_DEVICES_BY_GEO_STATUS = 40502;
    public static final int MDM_DEVICES_BY_LOCATION_DETAILS = 40503;
    /**
     * Base for USB_REPORT_VIEW (1500 + 21 = 1521) and USB_POLICY_REPORT_VIEW (1500 + 22 = 1522).
     */
    public static final int USB_LIST = 1500;
    //Inventory
    public static final int INVENTORY_WORKSTATION = INVENTORY_LIST+1;
    public static final int INVENTORY_HARDWARE = INVENTORY_LIST+2;
    public static final int INVENTORY_SOFTWARE = INVENTORY_LIST+3; 
    
    //Active Directory 
    public static final int ACTIVE_DIR_PRINTERS = 7;
    public static final int ACTIVR_DIR_DOMIAN = 5;
    public static final int ACTIVE_DIR_SITES = 4;
    public static final int GPCO_LIST = 9;
    /**
     * The 800 range holds one id per container and object-type pairing, from 800 to 803 without
     * gaps.
     */
    public static final int USERS_IN_USERCONTAINER_LIST = 800;
    public static final int GROUPS_IN_USERCONTAINER_LIST = 801;
    public static final int COMP_IN_COMPCONTAINER_LIST = 802;
    public static final int GROUPS_IN_BUILDIN_CONTAINER_LIST = 803;
    
    //Active Directory - Users
    public static final int ALL_USERS_LIST = 100;
    public static final int INACTIVE_USER_REPORT_LIST = 101;
    public static final int ACTIVE_USER_LIST = 102;
    public static final int UNUSED_USER_LIST = 103;
    public static final int DISABLED_USER_LIST = 104;
    public static final int LOCKED_USER_LIST = 105;
    public static final int ADMIN_USER_LIST = 106;
    public static final int NO_PSWD_USER_LIST = 107;
    public static final int PSWD_TO_EXPIRE_USER_LIST = 108;
    public static final int PSWD_EXPIRED_USER_LIST = 109;
    public static final int PSWD_NEVER_EXPIRE_USER_LIST = 110;
    public static final int CANT_CHANGE_PSWD_USER_LIST = 111;
    public static final int RECENT_LOGON_USER_LIST = 112;
    public static final int RECENTLY_CREATED_USER_LIST = 113;
    public static final int LAST_LOGON_FAILED_USER_LIST = 114;
    public static final int NO_LOGON_SCRIPT_USER_LIST = 115;
    public static final int DIAL_IN_USER_LIST = 116;
    public static final int MULTIPLE_GROUP_USER_LIST = 117;
    public static final int DUPLICATE_USER_LIST = 118;
    public static final int DELETED_USER_LIST = 119;
    public static final int RECENTLY_MODIFIED_USER_LIST = 120;
    public static final int USER_ACC_NEVER_EXPIRE_LIST = 121;
    public static final int USER_ACC_EXPIRED_LIST = 122;

    //Active Directory - Computers
    public static final int ALL_COMPUTER_LIST = 200;
    public static final int WORKSTATION_COMPUTER_LIST = 201;
    public static final int SERVER_COMPUTER_LIST = 202;
    public static final int MEMBER_SERVER_COMPUTER_LIST = 203;
    public static final int DC_COMPUTER_LIST = 204;
    public static final int SP_BASED_COMPUTER_LIST = 210;
    public static final int RECENTLY_CREATED_COMPUTER_LIST = 211;
    public static final int RECENT_LOGON_COMPUTER_LIST = 212;
    public static final int UNUSED_COMPUTER_LIST = 213;
    public static final int DISABLED_COMPUTER_LIST = 214;
    public static final int RECENTLY_MODIFIED_COMPUTER_LIST = 215;
    public static final int BY_OU_COMPUTER_LIST = 216;
    /**
     * Text values rather than report ids; unlike the int constants around them, they take part in
     * no numbering.
     */
    public static final String WINDOWS_SERVER = "Server";
    public static final String WINDOWS_2000 = "2000"; 
    public static final String WINDOWS_XP = "XP"; 
    public static final String WINDOWS_VISTA = "Vista"; 
    public static final String WINDOWS_7 = "Windows 7"; 
    public static final String WINDOWS_8 = "Windows 8"; 
    public static final String WINDOWS_10 = "Windows 10"; 
    public static final String CENT_OS = "CentOS"; 
    public static final String UBUNTU = "Ubuntu"; 
    public static final String FEDORA = "Fedora"; 
    public static final String MAC_OS = "Mac OS"; 

    //Active Directory - Groups
    public static final int ALL_GROUPS_LIST = 300;
    public static final int WITH_MEMBER_DET_GROUP_LIST = 301;
    public static final int NESTED_GROUP_LIST = 302;
    public static final int MAX_MEMBER_GROUP_LIST = 303;
    public static final int NO_MEMBER_GROUP_LIST = 304;
    public static final int SECURITY_GROUP_LIST = 305;
    public static final int DISTRIBUTION_GROUP_LIST = 306;
    public static final int BY_OU_GROUP_LIST = 307;
    public static final int RECENTLY_CREATED_GROUP_LIST = 308;
    public static final int RECENTLY_MODIFIED_GROUP_LIST = 309;
    public static final int COMPUTER_ONLY_REPORTS = 310;
    public static final int USER_ONLY_REPORTS = 311;
    //Active Directory - OU
    public static final int ALL_OU = 600;
    public static final int WITH_MEMBER_DET_OU_LIST = 601;
    public static final int NO_OBJECT_OU_LIST = 602;
    public static final int RECENTLY_CREATED_OU_LIST = 603;
    public static final int RECENTLY_MODIFIED_OU_LIST = 604;
    public static final int COMPUTER_ONLY_OU = 606;
    public static final int USER_ONLY_OU = 605;
    public static final int NESTED_OU = 607;

    //Details Report types
    public static final int DETAILS_REPORT = 1000;
    public static final int USER_DETAILS = 11;
    public static final int COMPUTER_DETAILS = 12;
    public static final int GROUP_DETAILS = 13;
    public static final int SITE_DETAILS = 14;
    public static final int DOMAIN_CONTROLLER_DETAILS = 15;
    /**
     * Same value as ACTIVR_DIR_DOMIAN above; writing final static in this order on an interface
     * field changes nothing, since it is implicitly public static final anyway.
     */
    public final static int DOMAIN_CONTROLLER_LIST  =   5;
    public static final int OU_DETAILS = 16;
    public static final int PRINTER_DETAILS = 17;
    public static final int CONTAINER_DETAILS = 18;
    public static final int FOREIGN_SECURITY_PRINCIPAL_DETAILS = 19;
    public static final int GPO_DETAILS = 20;
    public static final int CONTAINER_GPO_DETAILS = 30;
    public static final int USER_MEMBER_OF_DETAILS = 40;
  
    
    //GroupPolicy Report
    public static final int CONFIGURATION_BY_USER           = 21;
    public static final int CONFIGURATION_BY_COMPUTER       = 22;
    public static final int CONFIGURATION_BY_TYPE           = 23;
    public static final int CONFIGURATION_BY_USER_DETAILS   = 24;
    public static final int CONFIGURATION_BY_COMPUTER_DETAILS   = 25;
    public static final int CONFIGURATION_BY_USER_FILTER    = 26;
    public static final int CONFIGURATION_BY_COMPUTER_FILTER   = 27;
    public static final int INVENTORY_MSI    = 31;
    public static final int INVENTORY_SCRIPT    = 32;
	public static final int SOM_LIST = 41;
	/**
	 * Separate from INACTIVE_USER_REPORT_LIST (101) in the user range; the two names carry
	 * different numbers.
	 */
	public static final int INACTIVE_USER_LIST = 42;
	public static final int CUSTOMERS_LIST = 44;
	public static final int CUSTOMER_SUMMARY = 45;
	public static final int SOM_MSP_LIST = 410;
	public static final int AD_SOM_SYNC_COM_ADDED = 431;
	public static final int AD_SOM_SYNC_COM_DELETED = 432;
	public static final int SOM_CONFIG_REPLICATION_SUMMARY = 401;
	public static final int REMOTE_IP_LIST = 46;
	
	/**
	 * Software Deployment
	 **/
	public static final int CONFIGURATION_LIST = 51;
	public static final int CONFIGURATION_DETAILS = 52;
	public static final int CONFIGURATION_STATUS_DETAILS = 53;
	public static final int CONFIGURATION_STATUS_VIEW_DETAILS = 54;
	public static final int TRASH_VIEW =55;
	public static final int CONFIGURATION_TEMPLATE_LIST = 56;
	
	public static final int COMP_CONFIG_STATUS_DETAIL = 8211;
	public static final int USER_CONFIG_STATUS_DETAIL = 8212;
	public static final int COMP_COLLECTION_STATUS_DETAIL = 8213;
	public static final int USER_COLLECTION_STATUS_DETAIL = 8214;
	
	public static final int CONFIG_REPLICATION_SUMMARY = 8216;
	
	/**
	 * Patch Report starts
	 */
	 public static final int PATCH_LIST = 500;

     /**
      * The small patch ids run from 61 to 77, and several of them are reached a second time
      * through the UNAPPROVED_MISSING_PATCH_REPORT arithmetic further down.
      */
     public static final int APPLICABLE_PATCH_LIST = 61;

     public static final int MISSING_PATCH_LIST = 62;

     public static final int LATEST_PATCH_LIST = 63;
     
     /**
      * The download-related ids use 17011 to 17016 and 17021 to 17022, with 17012 not used in this
      * interface.
      */
     public static final int DOWNLOADED_PATCH_LIST = 17011;

     public static final int LINUX_DEPENDENCY_DOWNLOAD_STATUS = 17013;

     public static final int LINUX_DEPENDENCY_DOWNLOAD_STATUS_SW = 17014;

     public static final int FILE_DOWNLOAD_FAILED_LIST = 17015;

     public static final int PATCH_DOWNLOAD_FAILED_LIST = 17016;

     public static final int CONFIG_DOWNLOADED_PATCH_LIST = 17021;

     public static final int DS_DOWNLOADED_PATCH_LIST = 17022;

     public static final int PATCH_SCAN_LIST = 64;

     public static final int PATCH_VULNERABILITY_LIST = 65;

     public static final int PATCH_HEALTHY_LIST = 73;

     public static final int PATCH_MODVUL_LIST = 74;

     public static final int PATCH_HIGHVUL_LIST = 75;

     public static final int PATCH_SUMMARY = 66;

     public static final int ALL_PATCHES = 67;

     public static final int INSTALLED_PATCH_LIST =  68;

     public static final int PARTIAL_PATCH_LIST =  69;

     public static final int STATUS_UNKNOWN_PATCH_LIST = 70;

     public static final int VULNERABLE_PATCH_REPORT = 71;

     public static final int MS_RELEASED_PATCH_REPORT = 72;

     public static final int VULNERABLE_SYSTEM_REPORT = 76;

     public static final int TASK_STATUS_REPORT = 77;

     /**
      * Equal to PATCH_HEALTHY_LIST (73). The ids derived from it also land on numbers already
      * named: summary 75 (PATCH_HIGHVUL_LIST), MSP 76 (VULNERABLE_SYSTEM_REPORT), customer 77
      * (TASK_STATUS_REPORT) and reboot pending 74 (PATCH_MODVUL_LIST).
      */
     public static final int UNAPPROVED_MISSING_PATCH_REPORT = 73;

     public static final int UNAPPROVED_MISSING_PATCH_SUMMARY_REPORT = UNAPPROVED_MISSING_PATCH_REPORT + 2;

     public static final int MSP_UNAPPROVED_MISSING_PATCH_REPORT = UNAPPROVED_MISSING_PATCH_REPORT + 3;

     /**
      * Built on the MSP id rather than the base, giving 73 + 3 + 1 = 77.
      */
     public static final int MISSING_PATCH_CUSTOMER_REPORT = MSP_UNAPPROVED_MISSING_PATCH_REPORT + 1;

     /**
      * Declared last in this group but worth 73 + 1 = 74, the slot between the base and the
      * summary id.
      */
     public static final int REBOOT_PENDING_SYSTEM_REPORT = UNAPPROVED_MISSING_PATCH_REPORT + 1;

     public static final int RO_SUMMARY_REPORT= 81;

     /**
      * Derived from RO_SUMMARY_REPORT, giving 81 + 1 = 82.
      */
     public static final int RO_SUMMARY_PATCH_REPORT= RO_SUMMARY_REPORT + 1;

     public static final int PATCH_SCAN_REPORT = 10001;

     public static final int PATCH_REPORT = 17001;

     public static final int DECLINED_PATCH_REPORT = 17002;

     /**
      * Written as an offset, giving 17302 + 49 = 17351, and PATCH_DETAILS below is 17302 + 50 =
      * 17352.
      */
     public static final int PATCH_EXEC_STATUS = 17302 + 49;

     public static final int PATCH_DETAILS = 17302 + 50;        
     
     /**
      * Evaluates to 500 + 80500 = 81000. The test-group views add small offsets to it, giving
      * 81002, 81003, 81013, 81005, 81008, 81007, 81006 and 81010 in declaration order, so 81001,
      * 81004, 81009, 81011 and 81012 are unused in this interface.
      */
     public static final int TESTGROUP_DETAILS = PATCH_LIST+80500;

     public static final int TESTGROUP_PATCH_VIEW = TESTGROUP_DETAILS+2;
     
     public static final int TESTGROUP_PATCH_VIEW_FOR_MAIL = TESTGROUP_DETAILS+3;
     
     public static final int TESTGROUP_DS_PATCH_VIEW_FOR_MAIL = TESTGROUP_DETAILS+13;

     public static final int TESTGROUP_APPROVED_PATCH_VIEW = TESTGROUP_DETAILS+5;

     public static final int TESTGROUP_DEPENDENCY_PATCH_VIEW = TESTGROUP_DETAILS+8;

     public static final int TESTGROUP_DEPENDENCY_PACKAGE_VIEW =  TESTGROUP_DETAILS+7;

     public static final int TESTGROUP_VIEW_FOR_SYSTEM = TESTGROUP_DETAILS+6;

     public static final int TESTGROUP_DS_PATCH_VIEW = TESTGROUP_DETAILS+10;   

     /**
      * System-level patch reports use 15009 to 15012 and 15015, while patch-level ones use the
      * 170xx range.
      */
     public static final int ALL_MANAGED_SYS_REPORT = 15009;

     public static final int HEALTHY_SYS_REPORT = 15010;

     public static final int VUL_SYSTEM_REPORT = 15011;

     public static final int HIGHLY_VUL_SYS_REPORT = 15012;

     public static final int LATEST_PATCH_REPORT = 17054;

     public static final int ALL_PATCH_REPORT = 17055;

     public static final int AFFECTED_SYSTEMS =  17081;

     public static final int INSTALLED_SYSTEMS =  17082;

     public static final int MISSING_SYSTEMS =  17083;     

     public static final int FAILED_SYSTEMS =  17084;

     public static final int PATCH_COMPLIANCE_REPORT = 91018;
     
     public static final int SYSTEM_COMPLIANCE_REPORT = 15015;

     /**
      * Decline ids are 17201, 17203, 17205 and 17206, declared out of numeric order.
      */
     public static final int APP_DECLINE = 17201;
     
     public static final int FAM_DECLINE = 17206;
 
     public static final int PATCH_DECLINE_CG = 17203;

     public static final int PATCH_DECLINE = 17205;

     /**
      * Base for the next four ids: 17252 installed, 17253 applicable, 17254 missing by computer
      * and 17255 installed by computer.
      */
     public static final int MISSING_PATCH = 17251;

     public static final int INSTALLED_PATCH = MISSING_PATCH + 1;

     public static final int APPLICABLE_PATCH = MISSING_PATCH + 2;

     public static final int MISSING_PATCH_BY_COMP= MISSING_PATCH + 3;

     public static final int INSTALLED_PATCH_BY_COMP = MISSING_PATCH + 4;

     /**
      * A literal 17261 rather than an offset from MISSING_PATCH, so moving that base does not move
      * this id.
      */
     public static final int APPLICABLE_PATCH_BY_COMP = 17261;

     public static final int PATCH_DETAILED_VIEW = 17262;

     public static final int APPLICABLE_PATCH_CUSTOMERS = 17264;

     /**
      * The detailed views 17258 and 17259 fall between the derived ids that end at 17255 and the
      * literal 17261.
      */
     public static final int PATCH_MISSING_DETAILED_VIEW = 17258;

     public static final int PATCH_INSTAlLED_DETAILED_VIEW = 17259;
     
    
	/**
	 * Patch Report Ends
	 */
	
	/**
	 * GPO Report starts
	 */
	
	 public static final int ALL_GPO_LIST = 700;
	 public static final int UNUSED_GPO_LIST = 701;
	 public static final int BY_OU_GPO_LIST = 702;
	 public static final int BY_DOMAIN_GPO_LIST = 703;
	 public static final int BY_SITE_GPO_LIST = 704;
	 public static final int USER_LINKED_GPO_LIST = 705;
	 public static final int COMPUTER_LINKED_GPO_LIST = 706;
	 public static final int USER_COMP_LINKED_GPO_LIST = 707;
	 public static final int DISABLED_GPO_LIST = 708;
	 public static final int RECENTLY_CREATED_GPO_LIST = 709;
	 public static final int RECENTLY_MODIFIED_GPO_LIST = 710;
	 public static final int OU_WITH_BLOCK_INHERITENCE_GPO = 711;
	 public static final int DOMAIN_WITH_BLOCK_INHERITENCE_GPO = 712;
	 public static final int SITE_WITH_BLOCK_INHERITENCE_GPO = 713;
	 public static final int MOST_MODIFIED_USER_SETTINGS_GPO = 714;
	 public static final int MOST_MODIFIED_COMPUTER_SETTINGS_GPO = 715;
	 public static final int MOST_MODIFIED_USER_COMP_SETTINGS_GPO = 716;
	 public static final int GPO_FOR_OU = 717;
	 public static final int ENFORCED_GPO_LIST = 718;
	
	/**
	 * These repeat the values of ACTIVE_DIR_SITES (4) and ACTIVE_DIR_PRINTERS (7), so either name
	 * gives the same id.
	 */
	public static final int SITE_LIST = 4;
	public static final int PRINTER_LIST = 7;
	public static final int DNS_LIST = 8;
	
	 /*
	  * User Logon Tracking starts here
	  *  */

    public static final int CURRENTLY_USER_LOGON = 901;
    public static final int USER_LOGON_FREQUENTLY_IN_DOMAIN = 902;
    public static final int USER_LOGON_RARELY_IN_DOMAIN = 903;
    public static final int USERS_WITH_NOLOGON = 904;
    public static final int USER_LOGON_FREQUENTLY_BY_COMPUTER = 905;
    public static final int USER_LOGON_RARELY_BY_COMPUTER = 906;
    public static final int COMPUTERS_WITH_NOUSER_LOGON = 907;

    public static final int USER_LOGON_HISTORY_BY_DOMAIN = 908;
    public static final int USER_LOGON_HISTORY_BY_COMPUTER = 909;
    public static final int USER_LOGON_HISTORY_BY_DC = 910;
    public static final int USER_LOGON_HISTORY_BY_LOGONSERVER = 911;
    public static final int USER_LOGON_TO_DOMAIN_HISTORY = 912;
    public static final int USER_LOGON_TO_COMPUTER_HISTORY = 913;
    public static final int USER_LOGON_TO_DC_HISTORY = 914;

    public static final int CURRENTLY_COMPUTER_LOGON = 920;
    public static final int COMPUTER_HISTORY_DETAIL_VIEW = 930;

    /*
    *  User Logon Tracking ends here
    *
    */

    
    public static final int COMMON_USER_LOGON_TRACKING_LIST = 179;
    public static final int COMMON_CURRENTLY_USER_LOGON = 9010;
    public static final int COMMON_USER_LOGON_FREQUENTLY_IN_DOMAIN = 9020;
    public static final int COMMON_USER_LOGON_RARELY_IN_DOMAIN = 9030;
    public static final int COMMON_USERS_WITH_NOLOGON = 9040;
    public static final int COMMON_COMPUTERS_WITH_NOUSER_LOGON = 9070;
    
    public static final int COMMON_USER_LOGON_HISTORY_BY_DOMAIN = 9080;
    public static final int COMMON_USER_LOGON_HISTORY_BY_COMPUTER = 9090;
    public static final int COMMON_USER_LOGON_HISTORY_BY_DC = 9100;
    public static final int COMMON_USER_LOGON_HISTORY_BY_LOGONSERVER = 9110;
    public static final int COMMON_USER_LOGON_TO_DOMAIN_HISTORY = 9120;
    public static final int COMMON_USER_LOGON_TO_COMPUTER_HISTORY = 9130;
    public static final int COMMON_USER_LOGON_TO_DC_HISTORY = 9140;

    public static final int COMMON_CURRENTLY_COMPUTER_LOGON = 9200;
    public static final int COMMON_COMPUTER_HISTORY_DETAIL_VIEW = 9300;

    
    /**
     * Not report ids but a state code from 0 to 3, built as offsets of ALL_SETTINGS_ENABLED: user
     * settings disabled is 1, computer settings disabled is 2 and all settings disabled is 3.
     */
    public static final int ALL_SETTINGS_ENABLED = 0;
    public static final int USER_SETTINGS_DISABLED = ALL_SETTINGS_ENABLED+1;
    public static final int COMPUTER_SETTINGS_DISABLED = ALL_SETTINGS_ENABLED+2;
    public static final int ALL_SETTINGS_DIABLED = ALL_SETTINGS_ENABLED+3;
    
    /**
     * GPO Report Ends
     */
    public static final int CONFIGURATION_REPORTS = 2000;
    public static final int  PATCH_REPORTS = 3000;
    public static final int TOOLS_REPORTS = 4000; 
    public static final int REGISTRY_EXPORT_HISTORY = TOOLS_REPORTS + 1;
    
    /**
     * These sit directly after DETAILS_REPORT (1000).
     */
    public static final int TASK_STATUS_DETAILS = 1001;
    public static final int TASK_HISTORY = 1002;
    

    /*
    * ReportConstants starts here
    */      
 
    public static final int COMP_BY_OS = 1110;
    public static final int COMP_BY_MANUFACTURER = 1111;
    public static final int COMP_BY_MEMORY = 1112;
    public static final int COMP_BY_AGE = 1113;
    public static final int COMP_BY_DEVICE_TYPE = 1114;
    public static final int COMP_BY_HARDWARES = 1115;    
    public static final int COMP_BY_HARDWARE_TYPE = 1116;    
    public static final int MAPPED_LOGICAL_DISKS = 1119;
    public static final int COMP_BY_SOFTWARE = 1130;    
    public static final int COMP_BY_SOFTWARE_VENDOR = 1131;      
    public static final int COMP_BY_SOFTWARE_VOLUME = 1132;      
    public static final int SOFTWARE_USAGE_BY_COMPUTER = 1134;      
    public static final int SOFTWARE_PRODUCT_KEYS = 1137; //NO I18N    
    public static final int COMPUTER_WITH_OR_WITHOUT_SOFTWARE = 1138;
    public static final int PROHIBITED_SOFTWARE = 1135;
    public static final int INVENTORY_DETAILS = 1140;
    public static final int INVENTORY_SERVICES_DETAILS = 1902;
    public static final int INVENTORY_SYS_USERS_DETAILS = 1903;
    public static final int INVENTORY_GROUPS_DETAILS = 1904;
    public static final int INVENTORY_SW_DETAILS = 1905;
    public static final int INVENTORY_SHARE_DETAILS = 1906;
    /**
     * Written as offsets, giving 35000 + 107 = 35107 here and 35108 for COLLECTION_EXEC_STATUS.
     */
    public final static int SW_EXEC_STATUS = 35000+107 ;
    public final static int COLLECTION_EXEC_STATUS = 35000+108 ;
    
    public static final int INVENTORY_SYSTEM_GROUP_USERS = 1150;
    public static final int SOFTWARE_INV_SUB_CATEGORY = 1101;
    public static final int PROHIBITED_SOFTWARE_REPORT_VIEW = 1133;
    public static final int SW_METERING_REPORT_VIEW = 1200;
    /**
     * Derived from SW_METERING_REPORT_VIEW, giving 1200 + 1 = 1201.
     */
    public static final int USER_SPECIFIC_SOFTWARE = SW_METERING_REPORT_VIEW + 1;
    /**
     * Derived from PROHIBITED_SOFTWARE_REPORT_VIEW, giving 1133 + 11 = 1144.
     */
    public static final int LICENCES_TO_BE_RENEWED = PROHIBITED_SOFTWARE_REPORT_VIEW + 11;
    public static final int COMPUTER_BY_SERVICES = 1907;
    /**
     * Derived from INVENTORY_SHARE_DETAILS, giving 1906 + 3 = 1909, two past COMPUTER_BY_SERVICES
     * (1907).
     */
    public static final int SHARE_DETAILS = INVENTORY_SHARE_DETAILS+3;
    /**
     * Warranty and computer-identification ids run from 2301 to 2304.
     */
    public static final int SOON_TO_EXPIRE_WARRANTY = 2301;
    public static final int EXPIRED_WARRANTY = 2302;
    public static final int UNIDENTIFIED_COMPUTER = 2303;
    public static final int UNMANAGED_COMPUTER = 2304;

	/**
	 * The security and file ids run contiguously from 6100 to 6104.
	 */
	public static final int ANTIVIRUS_DETAILS = 6100;

	public static final int BITLOCKER_DETAILS = 6101;

	
	public static final int FIREWALL_DETAILS = 6102;

	public static final int FILE_BY_CATEGORY = 6103;
	
	public static final int FILE_BY_EXTENSION = 6104;
    
	/**
	 * INV_ ids live in the 21xx range, separate from the INVENTORY_ ids at 201 to 203.
	 */
	public static final int INV_WORKSTATION = 2102;
    public static final int INV_HARDWARE = 2111;
    public static final int INV_SOFTWARE = 2121;
    public static final int INV_SOFTWARE_DETAIL = 2122;
    public static final int INV_SCAN_STATUS = 2131;
    
    /*
     * ReportConstants End Here
     */

    /*
     * EventLog starts here
     */
    public static final int ACTION_LOG_VIEWER = 10000;
    public static final int ALL_EVENT_VIEWER = 10100;
    
    /*
     * Event Log ends here
     */
    public static final int POWER_TRACKING_LIST = 12101;
    public static final int POWER_HISTORY_REPORT = 12134;
    public static final int POWER_COMPUTER_VIEW = 5372 ;
    public static final int POWER_DATE_VIEW = 5373 ;
    public static final int POWER_DETAIL_DATE_VIEW = 5374 ;
    
    public static final int RDS_HISTORY_VIEW = 7102;
    
    //MDM type
    public static final int APP_BY_DEVICE       = 40101;
    public static final int DEVICE_WITH_OR_WITHOUT_APP    = 40102;
    public static final int BLACKLIST_APP = 40103;
    public static final int DEVICE_BY_BLACKLIST_APP = 40104;
    public static final int NEW_APP = 40105;
    public static final int DEVICE_BY_MODEL = 40201;
    public static final int ROOTED_DEVICES = 40301;
    public static final int DEVICES_BY_ENCRYPTION = 40302;
    public static final int JAIL_BROKEN_DEVICES = 40303;
    public static final int DEVICE_BY_PASSCODE_TYPE = 40401;
    public static final int DEVICE_BY_ENROLLMENT_TIME = 40402;
    public static final int INACIVE_DEVICES = 40403;
    /**
     * Derived from MDM_LIST, giving 40000 + 10 = 40010; DEVICES_BY_APP is 40000 + 20 = 40020.
     */
    public static final int MDM_INNER_VIEW_LIST = MDM_LIST+ 10;
    public static final int DEVICES_BY_APP = MDM_LIST+ 20;
    public static final int CHAT_HISTORY_VIEW = 50021;
    public final static int WOL_TASK_RESOURCE_VIEW = 121001;
    public final static int SHUTDOWN_TASK_RESOURCE_VIEW = 111001;
    
    public final static int USB_REPORT_VIEW = USB_LIST +21 ;
    public final static int USB_POLICY_REPORT_VIEW = USB_LIST +22 ;
    
    /**
     * Package and announcement ids run from 3002 to 3007, just above PATCH_REPORTS (3000).
     */
    public final static int ANNOUNCEMENT_DETAILS = 3002;
    public final static int PACKAGE_DETAILS = 3003;
    public final static int PUBLISHED_PACKAGE_DETAILS = 3004;
    public final static int PACKAGE_SUMMARY = 3005;
    public final static int AUTOUPDATE_SUMMARY = 3006;
    public final static int AUTOUPDATE_CREATED_PKG_DETAILS = 3007;
    
    public final static int POLICY_DETAILS = 2200;
 
    
    public final static int FILE_SCAN_SUMMARY = 30001;
    /**
     * Page ids use 1600 and 1601, then 1203, 1205 and 1206, with ALL_NETWORKDEVICE_PAGE_ID further
     * down at 1800.
     */
    public final static int REPORT_PAGE_ID = 1600;
    public final static int ACTIVE_DIR_REPORT_PAGE_ID = 1601;
    public final static int PATCH_SCAN_SYSTEM_PAGE_ID = 1206;
    public final static int ALL_PATCHES_PAGE_ID = 1205;
    public final static int ALL_SYSTEMS_PAGE_ID = 1203;
    
    /**
     * Local account ids run contiguously from 6200 to 6205.
     */
    public final static int ADCOMPUTER_LOCAL = 6200;
    public final static int COMPUTER_DISABLED_USER_ACCOUNTS = 6201;
    public final static int COMPUTER_USER_ACCOUNTS_NO_PASS = 6202;
    public final static int COMPUTER_GUEST_ACCOUNT_ENABLED = 6203;
    public final static int COMPUTER_DEFAULT_ADMIN_ENABLED = 6204;
    public final static int COMPUTER_USER_ACCOUNTS_HAVING_NON_CHANGEABLE_PASS = 6205;
    
    /**
     * Both app list ids fall inside the MDM range, above MDM_LIST (40000) and below the 40101 app
     * reports.
     */
    public final static int MDM_ANDROID_APP_LIST_REPORT = 40037;
    public final static int MDM_APP_LIST_REPORT = 40034;
    public final static int ALL_NETWORKDEVICE_PAGE_ID = 1800;
    
    
    /**
     * Values 1512 to 1514 fall between USB_LIST (1500) and USB_REPORT_VIEW (1521) and are declared
     * out of order.
     */
    public final static int NWDEVICE_VULNERABILITY = 1513;
    public final static int NWDEVICE_DEPLOYMENT_STATUS = 1512;
    public final static int NWDEVICE_DEPLOYMENT_SUMMARY = 1514;
}
