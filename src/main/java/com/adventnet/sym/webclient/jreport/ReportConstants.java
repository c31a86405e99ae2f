/*
 * Declares integer codes that name report kinds. They are shared through an interface, so any
 * implementing or importing class can use them as compile-time constants. Codes fall in bands by
 * tens digit, one band per report family, and every value is distinct.
 */
package com.adventnet.sym.webclient.jreport;

public interface ReportConstants {
	
	/**
	 * Directory object detail reports occupy 11 through 17.
	 */
	public static final int USER_DETAILS = 11;
	public static final int COMPUTER_DETAILS = 12;
	public static final int GROUP_DETAILS = 13;
	public static final int SITE_DETAILS = 14;
	public static final int DOMAIN_CONTROLLER_DETAILS = 15;
	public static final int OU_DETAILS = 16;
	public static final int PRINTER_DETAILS = 17;
	
	/**
	 * Configuration views use 21 through 25.
	 */
	public static final int CONFIGURATION_BY_USER = 21;
	public static final int CONFIGURATION_BY_COMPUTER = 22;
	public static final int CONFIGURATION_BY_TYPE = 23;
	public static final int CONFIGURATION_BY_USER_DETAILS = 24;
	public static final int CONFIGURATION_BY_COMPUTER_DETAILS = 25;
	
	public static final int INVENTORY_MSI = 31;
	public static final int INVENTORY_SCRIPT = 32;
	
	public static final int SOM_LIST = 41;
	public static final int INACTIVE_USER_LIST = 42;
	
	
	public static final int CONFIGURATION_LIST = 51;
	public static final int CONFIGURATION_DETAILS = 52;
	public static final int CONFIGURATION_STATUS_DETAILS = 53;
	
	/**
	 * Patch reports span 61 to 77 but are declared out of numeric order, with 73 to 75 placed
	 * after 65, so check the whole block before choosing a new value.
	 */
	public static final int APPLICABLE_PATCH_LIST = 61;
	public static final int MISSING_PATCH_LIST = 62;
	public static final int LATEST_PATCH_LIST = 63;
	public static final int PATCH_SCAN_LIST = 64;
	public static final int PATCH_VULNERABILITY_LIST = 65;
	public static final int PATCH_HEALTHY_LIST = 73;
	public static final int PATCH_MODVUL_LIST = 74;
	public static final int PATCH_HIGHVUL_LIST = 75;
	public static final int PATCH_SUMMARY = 66;
	public static final int ALL_PATCHES = 67;
	public static final int INSTALLED_PATCH_LIST = 68;
	public static final int PARTIAL_PATCH_LIST = 69;
	public static final int STATUS_UNKNOWN_PATCH_LIST = 70;
	public static final int VULNERABLE_PATCH_REPORT = 71;
	public static final int MS_RELEASED_PATCH_REPORT = 72;
	public static final int VULNERABLE_SYSTEM_REPORT = 76;
	public static final int TASK_STATUS_REPORT = 77;
	
	/**
	 * Compliance reports use five-digit codes outside the two-digit bands.
	 */
	public static final int SYSTEM_COMPLIANCE_REPORT=15015;
	public static final int REMOTE_OFFICE_COMPLIANCE_REPORT=15016;
}
