/*
 * Plain holder of string constants with no methods. It defines request keys paired with the values
 * each key accepts, numeric error codes kept as strings, and readable error messages whose names
 * mostly mirror those codes. Every value is a compile-time constant, so the compiler copies it
 * into any class that references it.
 */
package com.adventnet.sym.webclient.sdp;

/**
 * Provides constants needed for Software deployment API
 */

public class SWDConstants{
	/**
	 * Keys and allowed values are grouped together: a key constant such as FILE_TYPE is followed
	 * by the constants for the values it can take, here EXE_TYPE and MSI_TYPE.
	 */
	public static final String PACKAGE_NAME = "packageName";
	public static final String FILE_TYPE = "fileType";
	public static final String EXE_TYPE = "exe";
	public static final String MSI_TYPE = "msi";
	public static final String SELECTED_PACKAGE_ID = "packageIds";
	public static final String RUN_AS = "runAs";
	public static final String USER_NAME = "userName";
	public static final String PASSWORD = "password";
	public static final String CONFORM_PASSWORD = "conformPassword";
	/**
	 * OPERATION_MSI and OPERATION_EXE both hold "operation", so both name the same request key and
	 * cannot be told apart by value.
	 */
	public static final String OPERATION_MSI = "operation";
	/**
	 * OPERATION_ASSIGN and OPERATION_REMOVE hold the same strings as INSTALL and UNINSTALL below,
	 * so a string comparison treats them as the same value.
	 */
	public static final String OPERATION_ASSIGN = "install";
	public static final String OPERATION_PUBLISH = "advertise";
	public static final String OPERATION_REDEPLOY = "redeploy";
	public static final String OPERATION_REMOVE = "uninstall";
	public static final String OPERATION_EXE = "operation";
	public static final String INSTALL = "install";
	public static final String UNINSTALL = "uninstall";
	public static final String COPY_OPTION = "copyOption";
	public static final String COPY_NONE = "none";
	public static final String COPY_FILE = "file";
	public static final String COPY_FOLDER = "folder";
	public static final String CONFIG_TYPE = "configType";	
	public static final String COMPUTER = "computer";
	public static final String USER = "user";
	public static final String EXECUTION_OPTION = "executionOption";
	public static final String DURING_STARTUP = "duringStartup";
	public static final String AFTER_STARTUP = "afterStartup";
	public static final String AT_EARLIER = "atEarlier";
	public static final String DURING_LOGIN = "duringLogin";
	public static final String AFTER_LOGIN = "afterLogin";
	public static final String SW_REBOOT_REQUIRED = "swRebootOption";
	public static final String DO_NOT_REBOOT = "noReboot";
	public static final String FORCE_TO_REBOOT = "forceToReboot";
	public static final String FORCE_TO_SHUTDOWN = "forceToShutdown";
	public static final String SKIP_REBOOT = "skipReboot";
	public static final String SKIP_SHUTDOWN = "skipShutdown";
	public static final String SCHEDULE_TIME = "scheduleTime";
	public static final String ENVIRONMENT_VALUE = "environmentValue";
	public static final String ENVIRONMENT_TYPE = "environmentType";
	public static final String INCLUDE_VALUE = "includeValue";
	public static final String INCLUDE_TYPE = "includeType";
	/**
	 * The value starts with a capital letter, unlike most keys here, so any exact-string lookup
	 * must keep that case.
	 */
	public static final String CALLBACK_URL = "CallbackURL";

    /**
     * ERROR_CODE and ERROR_MESAGE hold the two lower-case key names "errorcode" and
     * "errormessage".
     */
    public static final String ERROR_CODE = "errorcode";
    /**
     * Codes are strings, not ints, so they must be compared with equals rather than as numbers.
     */
    public static final String CUSTOMER_NOT_AVAILABLE = "2001";
	public static final String PACKAGE_NOT_AVAILABLE = "1001";
	public static final String DOMAIN_NOT_AVAILABLE = "1002";
	public static final String DOMAIN_CERTENCIAL_NOT_AVAILABLE = "1003";
	public static final String COMPUTER_NOT_AVAILABLE = "1004";
	public static final String COMPUTER_NOT_MANAGED = "1005";
	public static final String USER_NOT_AVAILABLE = "1006";
	public static final String UNINSTALL_CMD_NOT_AVAILABLE = "1007";
	public static final String INSTALL_CMD_NOT_AVAILABLE = "1008";
	/**
	 * OTHERS has no matching message constant in this class.
	 */
	public static final String OTHERS = "1009";
	public static final String SCRIPT_NOT_AVAILABLE = "2000";
	public static final String NOT_AD_DOMAIN = "1010";
	public static final String DOMAIN_CERTENCIAL_NOT_PROPER = "1011";
	public static final String LICENSE_NOT_COMPATIBLE = "3030";
	public static final String SS_CONFIG_FEATURE_NOT_AVAILABLE = "95000";
    public static final String ERROR_MESAGE = "errormessage";

    public static final String LICENSE_NOT_COMPATIBLE_MESSAGE = "Purchase Professional/Enterprise Edition to avail this feature";
    public static final String CUSTOMER_NOT_AVAILABLE_MESSAGE = "Customer is not available in Endpoint central";
    public static final String PACKAGE_NOT_AVAILABLE_MESSAGE = "Package is not available in Endpoint Central";
	public static final String DOMAIN_NOT_AVAILABLE_MESSAGE = "Domain is not available in Endpoint Central";
	public static final String DOMAIN_CERTENCIAL_NOT_AVAILABLE_MESSAGE = "Domain is not managed by Endpoint Central";
	public static final String COMPUTER_NOT_MANAGED_MESSAGE = "Computer is not managed by Endpoint Central";
	/**
	 * The plural messages such as COMPUTERS_NOT_MANAGED_MESSAGE have no code of their own and pair
	 * with the singular code constants.
	 */
	public static final String COMPUTERS_NOT_MANAGED_MESSAGE = "Computers are not managed by Endpoint Central";
	public static final String COMPUTER_NOT_AVAILABLE_MESSAGE = "Computer is not available in Endpoint Central";
	public static final String COMPUTERS_NOT_AVAILABLE_MESSAGE = "Computers are not available in Endpoint Central";
	public static final String USER_NOT_AVAILABLE_MESSAGE = "User is not available in Endpoint Central";
	public static final String USERS_NOT_AVAILABLE_MESSAGE = "Users are not available in Endpoint Central";
	public static final String UNINSTALL_CMD_NOT_AVAILABLE_MESSAGE = "Uninstall Command is not configured for the selected package!";
	public static final String INSTALL_CMD_NOT_AVAILABLE_MESSAGE = "Install Command is not configured for the selected package!";
	public static final String NOT_AD_DOMAIN_MESSAGE = "Domain is not managed as AD domain in Endpoint Central";
	public static final String SCRIPT_NOT_AVAILABLE_MESSAGE = "Script is not available in Endpoint Central";
	public static final String SS_CONFIG_FEATURE_NOT_AVAILABLE_MESSAGE = "Configuration / Software Deployment Feature not supported in DC - Summary Server";
    public static final String LOGON_USER_NAME = "loginName";
    public static final String SDP_SYSTEM_USER = "SDP-SYSTEM-USER";
	public static final String CONFIG_NAME = "configName";
	public static final String STATE = "state";
	public static final String SCRIPT_PROVIDER = "scriptProvider";
	public static final String INVENTORY_FILE = "inventoryFile";
	public static final String SCRIPT_ARGS = "scriptArgs";
	public static final String EXECUTE = "execute";
    /**
     * MAC_NOT_SUPPORTED is defined away from the other codes and has no message constant here.
     */
    public static final String MAC_NOT_SUPPORTED = "1050";
	public static final String ACCOUNT_NAME = "accountName";
	
}
