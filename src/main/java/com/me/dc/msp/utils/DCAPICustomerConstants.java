/*
 * Holds string keys and literals for the customer management API code, plus a three-value
 * allocation status enum. The class has no methods. Each string is a compile-time constant, so
 * code that uses one gets the literal inlined and must be recompiled when a value changes. Because
 * the class extends APICustomerConstants, both its own constants and the inherited ones can be
 * reached through this one class name.
 */
package com.me.dc.msp.utils;

import com.me.ems.framework.common.core.APICustomerConstants;

public class DCAPICustomerConstants extends APICustomerConstants{

	/**
	 * String comparison in Java is case-sensitive, so errorCode and ErrorCode would be two
	 * different keys.
	 */
	public static final String RESPONSE_ERROR_CODE = "errorCode"; 
	public static final String RESPONSE_ERROR_MSG = "errorMsg";

	/**
	 * Several FUN_ values differ from their constant names; for example, FUN_LICENSE_LIMIT is
	 * allotLimit and FUN_REBRAND_CUSTOMER is rebrand. Search by value when tracing where they are
	 * used.
	 */
	public static final String FUN_CREATE_CUSTOMER = "createCustomer";
	public static final String FUN_UPDATE_CUSTOMER = "updateCustomer";
	public static final String FUN_DELETE_CUSTOMER = "deleteCustomer";
	public static final String FUN_INVOKE_LISTENER = "invokeListener";
	public static final String FUN_LICENSE_LIMIT = "allotLimit";
	public static final String FUN_ASSOCIATE_USERS = "associateUsers";
	public static final String FUN_REMOVE_ASSOCIATED_USERS = "removeUsers";
	public static final String FUN_REBRAND_CUSTOMER = "rebrand";
	public static final String FUN_SCHEDULE_DOMAIN_SYNC = "scheduleSync";
	
	public static final String PARAM_CUSTOMER_NAME = "customerName";
	/**
	 * SCOPE and IS_DC_CUSTOMER have no PARAM_ prefix although they sit in this group, so a search
	 * on the prefix misses them.
	 */
	public static final String SCOPE = "scope";
	public static final String PARAM_CUSTOMER_EMAIL = "customerEmail";
	public static final String PARAM_COMPANY_NAME = "companyName";
	public static final String PARAM_ACCOUNT_HEAD_NAME = "accountHeadName";
	public static final String PARAM_DESCRIPTION = "description";
	public static final String PARAM_DOOR_NO = "doorNo";
	public static final String PARAM_CITY = "city";
	public static final String PARAM_COUNTRY = "country";
	public static final String PARAM_FAX = "fax";
	public static final String PARAM_PHONE_NO = "phoneNo";
	public static final String PARAM_LANDMARK = "landmark";
	public static final String PARAM_POSTAL_CODE = "postalCode";
	public static final String PARAM_STATE = "state";
	public static final String IS_DC_CUSTOMER = "isDCCustomer";
	public static final String PARAM_STREET = "street";
	
	public static final String PARAM_ADDRESS = "address";
	public static final String PARAM_WEBSITE = "website";
	public static final String PARAM_COMPUTER_LIMIT = "computerLimit";
	public static final String PARAM_MOBILE_DEVICE_LIMIT = "mobileDeviceLimit";
	public static final String PARAM_ASSOCIATED_USER = "associatedUser";
	public static final String PARAM_ASSIGNED_USER = "assignedUsers";
	public static final String PARAM_TIME_ZONE = "timeZone";
	public static final String PARAM_CUSTOMER_ID = "customerID";
	public static final String PARAM_MDM_CUSTOMER_ID = "mdmCustomerID";
	/**
	 * PARAM_ASSOCIATE_USER_ID and PARAM_USER_ID share the value userID. Both therefore address the
	 * same key and cannot be told apart at run time.
	 */
	public static final String PARAM_ASSOCIATE_USER_ID = "userID";
	public static final String PARAM_USER_ROLE = "userRole";
	public static final String PARAM_USER_NAME = "userName";
	public static final String PARAM_USER_ID = "userID";
	public static final String PARAM_ONLY_CUSTOMER = "onlyCustomer";
	
	public static final String PARAM_LOGO_FILE_NAME = "customerLogo";
	public static final String PARAM_CUSTOMER_LOGO_REBRANDED = "isCustomerLogoRebranded";
	public static final String PARAM_AGENT_LOGO_REBRANDED = "isAgentLogoRebranded";
	/**
	 * This constant's value is resetWebServerLogo, a name unlike the constant's own, so search by
	 * value when tracing it.
	 */
	public static final String PARAM_RESET_CUSTOM_LOGO = "resetWebServerLogo";
	public static final String PARAM_RESET_AGENT_ICON = "resetAgentIcon";
	

	/**
	 * The ALLOTTED constants map to allocated values; for example, PARAM_ALLOTTED_COMPUTER_COUNT
	 * is allocatedComputerCount.
	 */
	public static final String PARAM_ALLOTTED_COMPUTER_COUNT = "allocatedComputerCount";
	public static final String PARAM_ALLOTTED_DEVICE_COUNT = "allocatedDeviceCount";
	public static final String PARAM_ALLOTTED_ENDPOINT_COUNT = "allocatedEndpointCount";
	public static final String PARAM_MANAGED_COMPUTER_COUNT = "managedComputerCount";
	public static final String PARAM_REMAINING_COMPUTER_COUNT = "remainingComputerCount";
	public static final String PARAM_REMAINING_ENDPOINT_COUNT = "remainingEndpointCount";
	public static final String PARAM_OTHER_MANAGED_COMPUTER_COUNT = "otherManagedComputerCount";
	public static final String PARAM_OTHER_MANAGED_ENDPOINT_COUNT = "otherManagedEndpointCount";
	/**
	 * Unlike the other count keys, the LICENSE values start with an upper-case letter, as in
	 * LicenseComputerCount. The same word with a lower-case first letter would be a different key.
	 */
	public static final String PARAM_LICENSE_COMPUTER_LIMIT = "LicenseComputerCount";
	public static final String PARAM_MANAGED_DEVICE_COUNT = "managedDeviceCount";
	public static final String PARAM_MANAGED_ENDPOINT_COUNT = "managedEndpointCount";
	public static final String PARAM_DEPLOYED_OSD_WORKSTATION_COUNT = "deployedOSDWorkstationCount";
	public static final String PARAM_DEPLOYED_OSD_SERVER_COUNT = "deployedOSDServerCount";
	public static final String PARAM_REMAINING_OSD_WORKSTATION_COUNT = "remainingOSDWorkstationCount";
	public static final String PARAM_REMAINING_OSD_SERVER_COUNT = "remainingOSDServerCount";

	public static final String PARAM_REMAINING_DEVICE_COUNT = "remainingDeviceCount";
	public static final String PARAM_OTHER_MANAGED_DEVICE_COUNT = "otherManagedDeviceCount";
	public static final String PARAM_LICENSE_DEVICE_COUNT = "LicenseDeviceCount";
	public static final String PARAM_LICENSE_ENDPOINT_COUNT = "LicenseEndpointCount";
	public static final String PARAM_LICENSE_OSD_WORKSTATION_COUNT = "LicenseOSDWorkstationCount";
	public static final String PARAM_LICENSE_OSD_SERVER_COUNT = "LicenseOSDServerCount";
	
	public static final String PARAM_CUSTOMER_NAME_AVAILABLE = "isCustomerNameAvailable";
	public static final String PARAM_DEFAULT_CUSTOM_LOGO = "defaultCustomLogo";
	
	/**
	 * The enum has no fields or methods. Its ordinals follow declaration order (OK is 0,
	 * LESS_THAN_MANAGED is 1, INVALID is 2), so reordering the values changes any value derived
	 * from an ordinal.
	 */
	public static enum AllocationStatus {
		OK, 
		LESS_THAN_MANAGED, 
		INVALID
	}
	public static final String PARAM_LICENSE_LIMIT_EXCEEDED = "isLicenseLimitExceeded";
	public static final String DEFAULT_RO_ID = "defaultROID";
	public static final String IS_ALLOCATION_LIMIT_MODEL = "isAllocationLimitModel";
	public static final String IS_ADDON_ENABLED = "isAddonEnabled";
	public static final String CUSTOMER_MODULE = "Customer_Mgmt";
	public static final String FILE_ID = "fileID";
	public static final String CAP_USER_LIST = "userList";
	public static final String CAP_ASSOCIATED_USER_LIST = "associatedUserList";
	
	/**
	 * The fully qualified class name is held as text, so the compiler does not check it. Renaming
	 * or moving that class leaves this value stale.
	 */
	public static final String IMPORT_TASK_CLASS_NAME = "com.adventnet.sym.server.admin.task.AsynImportFromCSVTask";
	public static final String IS_EMPTY_CSV_FILE = "isEmptyCSVFile";
	public static final String CSV_IMPORT_SUMMARY = "csvImportSummary";
	public static final String CSV_IMPORT_IN_PROGRESS = "csvImportInProgress";
	/**
	 * The import count values are plain successCount, totalCount and failureCount, without the
	 * customer wording of their constant names.
	 */
	public static final String CUSTOMER_IMPORT_SUCCESS_COUNT = "successCount";
	public static final String CUSTOMER_IMPORT_TOTAL_COUNT = "totalCount";
	public static final String CUSTOMER_IMPORT_FAILURE_COUNT = "failureCount";
	public static final String CONTENT = "content";
	public static final String IS_SUMMARY_CLEARED = "isSummaryCleared";
	public static final String CSV_READER = "reader";
	public static final String OPERATION_TYPE = "operationType";
	public static final String SCHEDULER_TIME = "schedulerTime";
	/**
	 * In the pattern letters of SimpleDateFormat and DateTimeFormatter, HH is the hour from 00 to
	 * 23, mm the minutes and ss the seconds. Half past two in the afternoon therefore renders as
	 * 14:30:00.
	 */
	public static final String USER_TIME_FORMAT = "HH:mm:ss";
	public static final String PARAM_REMOTEOFFICE_COUNT = "roCount";
}
