/*
 * Collects the string keys, resource-bundle keys and lookup tables that inventory report code uses
 * to label a report's filters. Filter names such as DOMAIN or SW_NAME are keys into
 * filterNameToI18NKeys. Raw filter values, such as operator strings, integer status codes and
 * service states, are translated through the smaller maps. applicableFiltersWithoutI18N marks
 * filter names that have no label entry, and inventoryReportsToDisplayFilter lists the
 * InventoryReportConstants ids of reports that show filters. Every field is implicitly public,
 * static and final. Each collection is filled once, through a double-brace anonymous subclass,
 * when the interface is initialized, and is then shared by every class that reads it.
 */
package com.adventnet.sym.server.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public interface InventoryReportDataConstants {
    String VALUES = "VALUES";
    String CRIT = "CRIT";
    String DOMAIN = "domain";
    String DOMAIN_BRANCH_FILTER = "domainBranchFilter";
    String BRANCH_OFFICE = "branchOffice";
    String CUSTOM_GROUP = "customGroup";
    String RULE_NAME = "ruleName";
    String SW_NAME = "swName";
    String SW_CRITERIA = "swCriteria";
    String CRITERIA_LIST = "criteriaList";
    String SW_MANUFACTURER = "swManufacturer";
    String SW_ARCHITECTURE = "swArchitecture";
    String ARCHITECTURE = "architecture";
    String USAGE = "usage";
    String TYPE = "type";
    String SW_WITH_CD_KEY = "swWithCDKey";
    String SW_ID = "swID";
    String SOFTWARE_ID = "softwareID";
    String MEMBER_SOFTWARE = "memberSoftware";
    String LIVE_STATUS = "liveStatus";
    String MANUFACTURER = "manufacturer";
    String OS_NAME = "osName";
    String PROTECTION_STATUS = "pStatus";
    String APP_DEF_ID = "appDefID";
    String ACCESS_TYPE = "accessType";
    String PERIOD = "period";
    String START_DATE = "startDate";
    String END_DATE = "endDate";
    String INCOMPATIBLE_HARDWARE = "inCompatibleHW";
    String COMPUTER_TYPE = "computerType";
    String YEAR = "year";
    /**
     * The request keys for the disk filters differ from the constant names; for example,
     * MINIMUM_DISK_CAPACITY is "totalLValue". A search for the field name alone will not find
     * places that use the raw string.
     */
    String MINIMUM_DISK_CAPACITY = "totalLValue";
    String MAXIMUM_DISK_CAPACITY = "totalHValue";
    String MINIMUM_FREE_DISK_SPACE = "freeLValue";
    String MAXIMUM_FREE_DISK_SPACE = "freeHValue";
    String MEMORY_RANGE = "memRange";
    String AVAILABLE_STATUS = "availableStatus";
    String EXPIRING_IN = "expiringIn";
    String CERTIFICATE_CRITERIA = "certCrit";
    String CERTIFICATE_ISSUED_BY = "certIssuedBy";
    String DAYS_LEFT = "daysLeft";
    /**
     * These two keys begin with an uppercase letter, unlike most filter names here, and HashMap
     * lookups are case-sensitive.
     */
    String CERT_EXP_IN = "CertificateExpiresIn";
    String WARRANTY_EXP_IN ="WarrantyExpiresIn";
    String ACCOUNT_TYPE = "accountType";
    String GROUP_NAME = "groupName";
    String GROUP_CRITERIA = "groupCriteria";
    String LOCAL_ACCOUNT = "Local_Account";
    String DOMAIN_ACCOUNT = "Domain_Account";
    String START_MODE_NAME = "startModeName";
    String STATE_NAME = "stateName";
    String SERVICE_DISPLAY_NAME = "serviceDisplayName";
    String COMPLIANCE = "compliance";
    String DAYS = "days";
    String LICENSE_EXPIRY_PERIOD = "licenseExpiryPeriod";
	String FILE_SCAN_DRIVES = "fileScanDrives";
	String CATEGORY = "category";
	String FILE_EXTENSIONS = "FileExtensions";
    
    /**
     * The operator strings below are lowercase with no separator, and logicalOperatorI18NKeys
     * matches them exactly. A lookup with "not_equal" or "NotEqual" therefore returns null.
     */
    String LOG_OPERATOR = "logOperator";
    	
    	// logical operators
    		String LIKE = "like";
    		String NOT_LIKE = "notlike";
    		String EQUAL = "equal";
    		String NOT_EQUAL = "notequal";
    		String AND = "and";
    		String OR = "or";

    // static constants
    	String ENABLED = "Enabled";
    	String DISABLED = "Disabled";
    	String UNKNOWN = "unknown";
    	String AUTOMATIC = "Automatic";
    	String MANUAL = "Manual";
    	String STOPPED = "Stopped";
    	String RUNNING = "Running";
    	String PAUSED = "Paused";


	// i18n keys - constants to store the whole i18n keys
		String GREATER_THAN_I18N = "dc.rep.customReport.greater_than";
		String LESS_THAN_I18N = "dc.rep.customReport.less_than";
		
		String AGENT_LIVE_I18N = "dc.common.live";
		String AGENT_DOWN_I18N = "dc.common.down";
		String TOTAL_CAPACITY_I18N = "dc.inv.views.common.Total_Capacity_(GB)";
		String FREE_DISK_SPACE_I18N = "dc.admin.fos.free_disk_space";
		
		String DISK_SPACE_I18N = "dc.wc.inv.common.Disk_Space";
		String CRITERIA_I18N = "dc.common.viewFilter.Filter_Criteria";
		String GB_I18N = "dc.common.GB";
		String TO_I18N = "desktopcentral.common.small_to";
		String ENABLED_I18N = "dc.common.ENABLED";
		String DISABLED_I18N = "dc.common.DISABLED";


		String LOCAL_ACCOUNT_I18N = "desktopcentral.inventory.systemGrpRep.LOCAL_ACCOUNTS";
		String DOMAIN_ACCOUNT_I18N = "desktopcentral.inventory.systemGrpRep.DOMAIN_ACCOUNTS";
		
		/**
		 * Each Last_ key pairs with a bare-duration key in the next block, from 5 days up to 2
		 * months, in matching order.
		 */
		String LAST_5_DAYS_I18N = "dc.inv.common.Last_5days";
		String LAST_1_WEEK_I18N = "dc.inv.common.Last_1week";
		String LAST_2_WEEK_I18N = "dc.inv.common.Last_2week";
		String LAST_3_WEEK_I18N = "dc.inv.common.Last_3week";
		String LAST_1_MONTH_I18N = "dc.inv.common.Last_1Month";
		String LAST_2_MONTHS_I18N = "desktopcentral.common.Last2Month";
		
		String FIVE_DAYS_I18N = "dc.inv.common.5_Days";
		String ONE_WEEK_I18N = "dc.inv.common.1_Week";
		String TWO_WEEK_I18N = "dc.inv.common.2_Weeks";
		String THREE_WEEK_I18N = "dc.inv.common.3_Weeks";
		String ONE_MONTH_I18N = "dc.inv.common.1_Month";
		String TWO_MONTHS_I18N = "dc.inv.common.2_Months";
		String EXPIRED_I18N = "dc.common.EXPIRED";

    // map to hold the filter name with its i18n key
	    public static HashMap<String, String> filterNameToI18NKeys = new HashMap<String, String>() {{
        put(DOMAIN,                     "dc.common.DOMAIN");
        put(DOMAIN_BRANCH_FILTER,       "dc.common.DOMAIN");
        put(CUSTOM_GROUP,               "dc.admin.cg.CG");
        put(RULE_NAME,                  "dc.common.RULE_NAME");
        put(SW_NAME,                    "dc.common.SOFTWARE_NAME");
        put(BRANCH_OFFICE,              "dc.common.REMOTE_OFFICE");
        put(SW_MANUFACTURER,            "dc.common.SOFTWARE_MANUFACTURER");
        put(SW_ARCHITECTURE,            "dc.common.SOFTWARE_ARCHITECTURE");
        put(ARCHITECTURE,               "dc.common.SOFTWARE_ARCHITECTURE");
        put(SW_WITH_CD_KEY,             "dc.common.SOFTWARE_NAME");
        put(SOFTWARE_ID,                "dc.common.SOFTWARE_NAME");
        put(SW_ID,                      "dc.common.SOFTWARE_NAME");
        put(MEMBER_SOFTWARE,            "dc.common.MEMBER_SOFTWARE");
        put(ACCESS_TYPE,                "dc.inv.common.ACCESS_TYPE");
        put(TYPE,                       "dc.common.LICENSE_TYPE");
        put(PERIOD,                     "desktopcentral.inventory.softwarereports.period");
        put(START_DATE,                 "dc.common.START_DATE");
        put(END_DATE,                   "dc.admin.logdatenTime.End_Date");
        put(USAGE,                      "dc.common.USAGE");
        put(LIVE_STATUS,                "dc.som.allSoMComputers.liveStatus");
        put(INCOMPATIBLE_HARDWARE,      "dc.inv.incompatibility");
        put(COMPUTER_TYPE,              "dc.inv.common.Computer_Type");
        put(YEAR,                       "dc.common.YEAR");
        put(MEMORY_RANGE,               "dc.wc.inv.common.Memory_Range");
        put(MANUFACTURER,               "dc.common.MANUFACTURER");
        put(OS_NAME,                    "dc.common.OS_NAME");
        put(AVAILABLE_STATUS,           "blm.TPM_AVAILABLE");
        put(PROTECTION_STATUS,          "dc.inv.PROTECTION_STATUS");
        put(CERT_EXP_IN,  "Certificate expires in");
        put(WARRANTY_EXP_IN,                  "dc.inv.jsp.warranty.WARRANTY_EXPIRES_IN");
        put(ACCOUNT_TYPE,               "dc.inv.common.ACC_TYPE");
        put(GROUP_NAME,                 "dc.common.GROUP_NAME");
        put(SERVICE_DISPLAY_NAME,       "dc.inv.views.common.Service_Display_Name");
        put(COMPLIANCE,                 "dc.inv.common.COMPLIANCE_STATUS");
        put(LICENSE_EXPIRY_PERIOD,      "desktopcentral.common.license.LICENSE_EXPIRY_PERIOD");
        put(FILE_SCAN_DRIVES,           "desktopcentral.inventory.computerDetails.hardware.DRIVE");
        put(CATEGORY,               "dc.inv.cat.CATEGORY");
        put(CERTIFICATE_ISSUED_BY,      "dc.inv.rep.COMP_WITH_CERT_DESC");
        put(START_MODE_NAME,            "dc.common.START_MODE");
        put(STATE_NAME,                 "dc.common.STATE");
        put(FILE_EXTENSIONS, "dc.inv.FILE_EXTENSIONS");
    }};

    /**
     * None of these six names has an entry in filterNameToI18NKeys: the four disk bounds plus
     * CRITERIA_LIST and GROUP_CRITERIA. A HashSet gives constant-time contains checks, and adding
     * a name already present leaves the set unchanged.
     */
    Set<String> applicableFiltersWithoutI18N = new HashSet<String>() {{
    	 add(MINIMUM_FREE_DISK_SPACE);
    	 add(MAXIMUM_FREE_DISK_SPACE);
    	 add(MINIMUM_DISK_CAPACITY);
    	 add(MAXIMUM_DISK_CAPACITY);
    	 add(CRITERIA_LIST);
    	 add(GROUP_CRITERIA);
    }};

    // a map to hold the logical operator with its i18n key
    HashMap<String, String>  logicalOperatorI18NKeys = new HashMap<String, String>() {{
        put(EQUAL,          "dc.rep.log.operator.equal");
        put(NOT_EQUAL,      "dc.rep.log.operator.not_equal");
        put(LIKE,           "dc.rep.log.operator.like");
        put(NOT_LIKE,       "dc.rep.log.operator.not_like");
        put(AND,            "dc.rep.customReport.AND");
        put(OR,             "dc.rep.customReport.OR");
    }};

    // a map to hold the software type to its i18n constant
    HashMap<Integer, String> softwareTypeI18NKeyConstants = new HashMap<Integer, String>() {{
    	put(0,   "dc.common.UNIDENTIFIED");
    	put(1,   "dc.inv.sw.COMMERCIAL");
    	put(2, "dc.common.NON_COMMERCIAL");
    }};

    /**
     * Has the same shape as the software-type map, keyed 0 to 2, but its labels are for the
     * ACCESS_TYPE filter values.
     */
    HashMap<Integer, String> accessTypeI18NKeyConstants = new HashMap<Integer, String>() {{
    	put(0,   "dc.common.NOT_ASSIGNED");
    	put(1,   "dc.inv.sw.ALLOWED");
    	put(2, "dc.common.PROHIBITED");
    }};
    
    /**
     * Codes start at 1, so get(0) returns null. Codes 1 through 5 each select one Windows 11
     * requirement label: RAM, disk space, TPM, firmware and processor.
     */
    HashMap<Integer, String> incompatibleHardwareToI18NConstantsMap =  new HashMap<Integer, String>(){{
    	put(1, "dc.inv.win11.filter.ram");
    	put(2, "dc.inv.win11.filter.disk_space");
    	put(3, "dc.inv.win11.filter.tpm");
    	put(4, "dc.inv.win11.filter.firmware");
    	put(5, "dc.inv.win11.filter.processor");
        }};
    
    /**
     * Holds the same four disk-bound names as the start of applicableFiltersWithoutI18N, but as an
     * ordered list: index 0 is the minimum free space and index 3 is the maximum capacity.
     * contains here is a linear scan instead of a hash lookup.
     */
    ArrayList<String> diskSpaceCriteriaConstants =	new ArrayList<String>() {{
    	add(MINIMUM_FREE_DISK_SPACE);
    	add(MAXIMUM_FREE_DISK_SPACE);
    	add(MINIMUM_DISK_CAPACITY);
    	add(MAXIMUM_DISK_CAPACITY);
    	}};
    
    /**
     * The first two values equal ENABLED_I18N and DISABLED_I18N.
     */
    HashMap<String, String> protectionStatusConstantsToI18NMap = new HashMap<String, String>() {{
        put(ENABLED,   "dc.common.ENABLED");
        put(DISABLED,   "dc.common.DISABLED");
        put(UNKNOWN, "dc.common.UNKNOWN");
    }};
    
    /**
     * Code 0 gives the available label and 1 the not-available label; any other code gives null.
     */
    HashMap<Integer, String> availableStatusConstants = new HashMap<Integer, String>() {{
        put(0,   "dc.common.AVAILABLE");
        put(1,   "dc.common.NOT_AVAILABLE");
    }};
    
    /**
     * The keys include both the service state strings and the start-mode strings. Since they do
     * not overlap, one map can translate values for both the STATE_NAME and START_MODE_NAME
     * filters.
     */
    HashMap<String, String> modeToI18NConstants = new HashMap<String, String>() {{
    	put(STOPPED,   "dc.common.STOPPED");
    	put(RUNNING,   "dc.common.RUNNING");
    	put(PAUSED, "dc.inv.common.Paused");
    	put(AUTOMATIC, "dc.common.AUTOMATIC");
    	put(MANUAL, "dc.common.MANUAL");
    	
    }};
    
    /**
     * Keyed by the integer compliance code 0 to 2. Any other code, including a negative one,
     * returns null.
     */
    HashMap<Integer, String> complianceStatusToI18NConstants = new HashMap<Integer, String>() {{
        put(0, "dc.common.UNDER_LICENSE");
        put(1, "dc.common.OVER_LICENSED");
        put(2, "dc.common.IN_COMPLIANCE");
    }};

	/**
	 * Lists the InventoryReportConstants ids of reports for which a filter is shown. contains(id)
	 * autoboxes the int and scans the list with Integer.equals. For example, contains(1131) is
	 * true through SOFTWARE_BY_MANUFACTURER, while contains(6200) is false.
	 */
	ArrayList<Integer> inventoryReportsToDisplayFilter = new ArrayList<Integer>() {{
		add(InventoryReportConstants.SOFTWARE_BY_MANUFACTURER);
		add(InventoryReportConstants.RECENTLY_INSTALLED_SW);
		add(InventoryReportConstants.PROHIBITED_SW);
		add(InventoryReportConstants.PROHIBITED_SW_DETAILS);
		add(InventoryReportConstants.SOFTWARE_USAGE);
		add(InventoryReportConstants.MS_SW_WITH_KEY);
		add(InventoryReportConstants.COMPUTERS_BY_SW);
		add(InventoryReportConstants.INV_USER_SPECIFIC_SOFTWARE);
		add(InventoryReportConstants.USER_SPECIFIC_SW_SUMMARY);
		add(InventoryReportConstants.MACS_VULNERABLE_TO_CATALINA_UPGRADE);
		add(InventoryReportConstants.MACS_VULNERABLE_TO_CATALINA_UPGRADE_DETAIL);
		add(InventoryReportConstants.COMPUTERS_BY_SOFTWARE);
		add(InventoryReportConstants.SWM_COMP_WISE_SUMMARY);
		add(InventoryReportConstants.INV_COMP_WITH_METERED_SOFTWARE);
		add(InventoryReportConstants.INV_USER_WITH_METERED_SOFTWARE);
		add(InventoryReportConstants.WINDOWS_11_COMPATIBILITY);
		add(InventoryReportConstants.WIN_11_COMP);
		add(InventoryReportConstants.MAPPED_LOGICAL_DISKS);
		add(InventoryReportConstants.COMPUTERS_BY_DEVICE_TYPE);
		add(InventoryReportConstants.COMPUTERS_BY_MEMORY);
		add(InventoryReportConstants.COMPUTERS_BY_AGE);
		add(InventoryReportConstants.COMPUTERS_BY_DISK_USAGE);
		add(InventoryReportConstants.COMPUTERS_BY_DEVICE_TYPE_DETAIL);
		add(InventoryReportConstants.COMPUTERS_BY_MANUFACTURER);
		add(InventoryReportConstants.COMPUTERS_BY_OS);
		add(InventoryReportConstants.ANTIVIRUS_REPORT);
		add(InventoryReportConstants.BITLOCKER_REPORT);
		add(InventoryReportConstants.TPM_REPORT);
		add(InventoryReportConstants.TPM_STATUS_REPORT);
		add(InventoryReportConstants.FIREWALL_REPORT);
		add(InventoryReportConstants.FILEVAULT_REPORT);
		add(InventoryReportConstants.CERTIFICATE_EXPIRING_REPORT);
		add(InventoryReportConstants.COMPUTER_BY_CERTIFICATE_REPORT);
		// EXPIRED_WARRANTY is the only warranty id here. SOON_TO_EXPIRE_WARRANTY and
		// UNIDENTIFIED_WARRANTY are added at the end of the list, which makes no difference to
		// contains.
		add(InventoryReportConstants.EXPIRED_WARRANTY);
		add(InventoryReportConstants.SYSTEM_GRP_USER_LIST);
		add(InventoryReportConstants.INV_SERVICE_DETAIL);
		add(InventoryReportConstants.SHARES_DETAILS_REPORT);
		add(InventoryReportConstants.LICENSE_BY_COMPLIANCE);
		add(InventoryReportConstants.LICENSE_BY_ALL_COMPLIANCE_DETAILS);
		add(InventoryReportConstants.LICENSE_TO_RENEW_SUMMARY);
		add(InventoryReportConstants.LICENSE_TO_RENEW);
		add(InventoryReportConstants.FILE_SCAN_RULES_REPORT);
		add(InventoryReportConstants.FILE_TYPES_REPORT);
		add(InventoryReportConstants.SOM_UNMANAGED_COMPUTER);
		add(InventoryReportConstants.SOON_TO_EXPIRE_WARRANTY);
		add(InventoryReportConstants.UNIDENTIFIED_WARRANTY);
	}};
}
