package com.adventnet.sym.server.inventory;

/**
 * Integer codes grouped by the value they describe: scan status, licence compliance, software type
 * and origin, access type, component change, usage, install format, uninstallability, approval,
 * manual or automatic mode, certificate state and hardware requirement kind. Values repeat across
 * groups (2 is SCAN_SUCCESS, LICENCE_IN_COMPLIANCE, NON_COMMERCIAL_SW and more), so a code has
 * meaning only alongside the field it is stored in.
 */
public class InvStatusConstants {	
	
	/**
	 * The numbers do not follow the order of a scan's stages (initiated 3, in progress 1, success
	 * 2), so these codes can only be compared for equality.
	 */
	public static final int SCAN_NOT_DONE = -1;
	public static final int SCAN_SUCCESS = 2;
	public static final int SCAN_FAILED = 0;
	public static final int SCAN_IN_PROGRESS = 1;
	public static final int SCAN_INITIATED = 3;
	public static final int AGENT_CONNECTION_FAILED = 4;
	public static final int QUEUE_IN_PROGRESS = 5;
	
	/**
	 * Compliance runs from 0 (under) to 2 (in compliance), with -1 when no figure is available.
	 */
	public static final int LICENCE_IN_COMPLIANCE = 2;
	public static final int OVER_LICENSED = 1;
	public static final int UNDER_LICENSED = 0;
	public static final int COMPLIANCE_NOT_AVAILABLE = -1;
	
	public static final int SW_TYPE_UN_IDENTIFIED = 0;
	public static final int COMMERCIAL_SW = 1;
	public static final int NON_COMMERCIAL_SW = 2;
	
	public static final int SW_ADDED_AUTOMATICALLY = 0;
	public static final int SW_ADDED_MANUALLY = 1;
	public static final int SW_MANUAL_TO_AUTOMATIC = 2;   // Manual packages got detected automatically 
	
	public static final int ACCESS_TYPE_NOT_ASSIGNED = 0;
	public static final int ACCESS_TYPE_ALLOWED = 1;
	public static final int ACCESS_TYPE_PROHIBITED = 2;
	
	public static final int COMPONENT_ADDED = 1;
	public static final int COMPONENT_UPDATED =2;
	public static final int COMPONENT_REMOVED = 3;
	public static final int COMPONENT_NEWLY_ADDED = 4;
	
	
	public static final int FREQUENTLY_USED_SW = 1;
	public static final int OCCASIONALLY_USED_SW = 2;
	public static final int RARELY_USED_SW = 3;
	public static final int SW_USAGE_NOT_KNOWN = 4;
	
	public static final int INSTALLED_FORMAT_MSI = 1;
	public static final int INSTALLED_FORMAT_EXE = 2;
	public static final int INSTALLED_FORMAT_UNKNOWN = 0;
	
	public static final int SW_IS_UNINSTALLABLE = 1;
	public static final int SW_IS_NOT_UNINSTALLABLE = 2;
	public static final int UNINSTALLABLE_STATUS_UNKNOWN = 0;
	
	/**
	 * Codes 3 and 4 cover the SDP hand-off and 5 marks a deleted entry, next to the plain approve
	 * and reject outcomes.
	 */
	public static final int APPROVED=1;
	public static final int REJECTED=2;
	public static final int WAITING_FOR_APPROVAL=0;
	public static final int WAITING_FOR_APPROVAL_FROMSDP=3;
	public static final int SENDING_FAILED_TOSDP=4;
	public static final int DELETED=5;
	
	public static final int MANUAL =0;
	public static final int AUTOMATIC=1;
	public static final int UNDEFINED=2;
	
	/**
	 * Certificate state by date: 0 valid, 1 expired, -1 not yet started.
	 */
	public static final int CERT_EXPIRED = 1;
	public static final int CERT_VALID = 0;
	public static final int CERT_YET_TO_START = -1;
	
	/**
	 * Hardware requirement kinds are numbered from 1, so 0 is not one of them.
	 */
	public static final int RAM = 1;
	public static final int DISK_SPACE = 2;
	public static final int TPM_VERSION = 3;
	public static final int FIRMWARE_TYPE = 4;
	public static final int PROCESSOR = 5;

	
}
