/*
 * Groups the integer report identifiers of the inventory module into one class of compile-time
 * constants that cannot be instantiated. The values are not assigned in declaration order and are
 * not all distinct, so callers should compare by value rather than by position.
 * InventoryReportDataConstants reads many of these values to build its list of reports that show a
 * filter. Each field is a static final int with a constant initializer, so javac inlines the value
 * into every class that references it. A changed number therefore reaches those classes only after
 * they are recompiled.
 */
package com.adventnet.sym.server.inventory;

public class InventoryReportConstants {
	
	/**
	 * Ids 1110 through 1119 are not declared in numeric order: MAPPED_LOGICAL_DISKS takes 1119,
	 * while the three fields after it take 1116 to 1118. Check a new id in this run against all of
	 * these fields.
	 */
	public static final int COMPUTERS_BY_OS =  1110;
	public static final int COMPUTERS_BY_MANUFACTURER = 1111;
	public static final int COMPUTERS_BY_MEMORY = 1112;
	public static final int COMPUTERS_BY_DISK_USAGE = 1113;
	public static final int COMPUTERS_BY_AGE = 1114;
	public static final int COMPUTERS_BY_DEVICE_TYPE = 1115;
	public static final int MAPPED_LOGICAL_DISKS = 1119;
	public static final int HARDWARE_MANUFACTURERS = 1116;
	public static final int HARDWARE_TYPES = 1117;
	public static final int COMPUTERS_BY_DEVICE_TYPE_DETAIL = 1118;
	/**
	 * These two ids lie far outside the 1110 run. Both appear in
	 * InventoryReportDataConstants.inventoryReportsToDisplayFilter, so reports with either id are
	 * treated as filter-showing.
	 */
	public static final int WINDOWS_11_COMPATIBILITY = 200027;
	public static final int WIN_11_COMP = 200028;

	/**
	 * Ids 1135 and 1136 of this numbering run are declared further down under the SWM group, as
	 * LICENSE_BY_COMPLIANCE and LICENSE_TO_RENEW_SUMMARY.
	 */
	public static final int SOFTWARE_VENDORS_BY_VOL = 1130;
	public static final int SOFTWARE_BY_MANUFACTURER = 1131;
	public static final int RECENTLY_INSTALLED_SW = 1132;
	public static final int PROHIBITED_SW = 1133;
	public static final int SOFTWARE_USAGE=1134;
	public static final int MS_SW_WITH_KEY = 1137;
	public static final int COMPUTERS_BY_SW = 1138;
	
	
	//SWM Reports
	public static final int INV_SWM_REPORT_RULES_SUMMARY = 1200;
	public static final int USER_SPECIFIC_SW_SUMMARY = 1201;
	public static final int USER_SPECIFIC_SW = 1202;
	public static final int LICENSE_BY_COMPLIANCE = 1135;
	public static final int LICENSE_TO_RENEW_SUMMARY = 1136;
	public static final int LICENSE_TO_RENEW = 1144;
	public static final int SYSTEM_GRP_USER_LIST = 1150;
	public static final int SHARES_DETAILS_REPORT = 1909;
	public static final int INV_USERS_DETAILS = 1903;
	//service detail 
	public static final int INV_SERVICE_DETAIL = 1907;
	public static final int INV_GROUP_MEMBERS_DETAILS = 1908;
	public static final int LICENSES_SUMMARY = 2171;
	public static final int LICENSES_DETAILS = 2172;
	public static final int SOON_TO_EXPIRE_WARRANTY = 2301;
	public static final int EXPIRED_WARRANTY = 2302;
	public static final int UNIDENTIFIED_WARRANTY = 2303;
	public static final int SOM_UNMANAGED_COMPUTER = 2304;
	/**
	 * SWM_RULES and INV_SWM_RULES_SUMMARY both hold 2480. Code that receives the int cannot tell
	 * which name produced it, and a switch statement cannot carry both as case labels.
	 */
	public static final int SWM_RULES = 2480;
	public static final int SWM_COMP_WISE_SUMMARY = 2481;
	public static final int SWM_COMP_WISE_METERING = 2482;
	public static final int INV_SWM_RULES_SUMMARY = 2480;
	public static final int INV_COMP_WITH_METERED_SOFTWARE = 11091;
	public static final int INV_USER_WITH_METERED_SOFTWARE = 11092;
	
	public static final int LICENSE_BY_COMPLIANCE_DETAILS = 1139;
	public static final int LICENSE_BY_ALL_COMPLIANCE_DETAILS = 1143;
	/**
	 * LICENSE_DETAILS_SUMMARY holds the same value as COMPUTER_DETAILS, 1140, so the same limits
	 * apply as for the 2480 pair above.
	 */
	public static final int LICENSE_DETAILS_SUMMARY = 1140;
	public static final int LICENSE_TO_RES_MAPPING = 1141;
	public static final int LICENSE_MULTI_DELETE = 1142;
	//License
	public static final int INVENTORY_PURCHASED_LICENSE = 332;
	public static final int INVENTORY_ASSOCIATED_COMPUTERS = 333;
	//Hardware
	public static final int HARDWARE_BY_MANUFACTURER = 4110;
	public static final int COMPUTERS_BY_HARDWARE = 4111;
	public static final int HARDWARE_BY_TYPE = 4113;
	public static final int COMPUTERS_BY_SOFTWARE = 4202;
	
	public static final int COMPUTERS_SUMMARY = 2102;
	public static final int ALL_COMPUTERS_SUMMARY = 2103;
	public static final int HARDWARE_SUMMARY = 2111;
	public static final int SOFTWARE_SUMMARY = 2121;
	public static final int SCAN_SYSTEMS = 2131;
	public static final int SOFTWARE_CATEGORIES = 2141;
	public static final int SOFTWARE_BY_CATEGORY = 2142;
	public static final int ALERTS_VIEW = 2151;
	public static final int SCOPED_ALERTS_VIEW = 2202;
	public static final int MANAGE_SW_GROUPS = 2161;
	public static final int COMPUTER_DETAILS = 1140;
	public static final int CONFIGURE_PROHIBITED_SW_VIEW = 2181;
	public static final int COMPUTERS_BY_PROHIBITED_SW = 2182;
	public static final int PROHIBITED_USER_REQUEST = 2183;
	public static final int PROHIBITED_AUDIT_TAB = 2184;
	public static final int COMPUTER_WISE_PROHIBITED_SOFTWARE = 2185;
	public static final int UNINSTALL_SW_DETAILS = 2187;
	public static final int UNINSTALL_SW_SUMMARY = 2188;
	public static final int MAPPED_LOGICAL_DISK_BY_COMPUTERS = 2201;
	//Printer Scan system view
	public static final int PRINTER_BY_COMPUTERS = 2501;
	//Security status report
	public static final int ANTIVIRUS_REPORT = 6100;
	public static final int BITLOCKER_REPORT = 6101;
	public static final int FIREWALL_REPORT = 6102;
	public static final int TPM_REPORT = 30002;
	public static final int FILEVAULT_REPORT = 30004;
	public static final int TPM_STATUS_REPORT = 30020;
	public static final int FILE_SCAN_RULES_REPORT = 6103;
	public static final int FILE_TYPES_REPORT = 6104;
	
	//Certificate report 
	public static final int CERTIFICATE_EXPIRED_REPORT = 30006;
	public static final int CERTIFICATE_EXPIRING_REPORT = 30007;
	public static final int CERTIFICATE_SMALL_KEY_REPORT = 30008;
	public static final int CERTIFICATE_WEAK_ALG_REPORT = 30009;
	public static final int COMPUTER_BY_CERTIFICATE_REPORT = 30010;
	

	public static final int PROHIBITED_SW_DETAILS = 30012;
	public static final int INV_USER_SPECIFIC_SOFTWARE = 30013;
	

	/**
	 * None of the ids 6200 to 6205 appears in inventoryReportsToDisplayFilter.
	 */
	public static final int AD_LOCAL_USER_ACCOUNT_COMPUTER_REPORT = 6200;
	public static final int DISABLED_USER_ACCOUNT_COMPUTER_REPORT = 6201;
	public static final int PWD_NOT_REQUIRED_COMPUTER_REPORT = 6202;
	public static final int GUEST_USER_ACCOUNT_COMPUTER_REPORT = 6203;
	public static final int ADMIN_USER_ACCOUNT_COMPUTER_REPORT = 6204;
	public static final int PWD_NOT_CHANGEABLE_COMPUTER_REPORT = 6205;


	// ### SUMMARY PAGE REPORTS BEGIN ###//

	        public static final int COMPUTERS_SUMMARY_SS = 200000;
	        public static final int ALL_COMPUTERS_SUMMARY_SS = 200001;
	        public static final int SOFTWARE_SUMMARY_SS = 200002;
	        public static final int COMPUTERS_BY_SOFTWARE_SS = 200003;
			public static final int LICENSES_SUMMARY_SS = 200004;
			public static final int LICENSES_SUMMARY_PS = 200018;

			public static final int INVENTORY_PURCHASED_LICENSE_SS = 200019;
			public static final int PROBE_LICENSE_SUMMARY = 200020;
			public static final int INVENTORY_PURCHASED_LICENSE_PS = 200021;
        	public static final int SOFTWARE_CATEGORIES_PS = 200005;
        	public static final int SOFTWARE_BY_CATEGORY_SS = 200006;
        	public static final int SOFTWARE_BY_CATEGORY_PS = 200007;
        	public static final int MANAGE_SW_GROUPS_PS = 200008;
        	public static final int COMPUTERS_BY_MANUFACTURER_SS = 200009;
        	public static final int SOFTWARE_BY_MANUFACTURER_SS = 200010;
        	public static final int RECENTLY_INSTALLED_SW_SS = 200011;
        	public static final int COMPUTERS_BY_SW_SS = 200012;
        	public static final int USER_SPECIFIC_SW_SUMMARY_SS = 200013;
        	public static final int SOON_TO_EXPIRE_WARRANTY_SS = 200014;
        	public static final int EXPIRED_WARRANTY_SS = 200015;
        	public static final int UNIDENTIFIED_WARRANTY_SS = 200016;
        	public static final int USER_SPECIFIC_SW_SS = 200017;
        	public static final int LICENSE_SUMMARY_SS = 200022;
       		public static final int LICENSE_TO_RENEW_SS = 200023;
        	public static final int LICENSE_TO_RENEW_DETAILS_SS = 200024;
        	public static final int INV_COMPUTERS_SUMMARY_BY_PROBE = 200025;

    // ### SUMMARY PAGE REPORTS END ###//

    //MacOS Reports
	public static final int MACS_VULNERABLE_TO_CATALINA_UPGRADE = 3264;
	public static final int MACS_VULNERABLE_TO_CATALINA_UPGRADE_DETAIL = 6432;

	/**
	 * The private constructor prevents instantiation, so all access goes through the static
	 * fields.
	 */
	private InventoryReportConstants() {}
}
