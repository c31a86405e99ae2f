/*
 * Holds the error codes, error messages and success messages that inventory API operations report.
 * They sit in three blocks that line up by name stem, so ERROR_MOVE_CATEGORY_CODE goes with
 * ERROR_MOVE_CATEGORY_MESSAGE and SUCCESS_MOVE_CATEGORY_MESSAGE. Interface fields are implicitly
 * public, static and final, and any class that implements the interface can use them without
 * qualification. Nothing here links a code to its message at run time; the pairing rests on the
 * names alone.
 */
package com.me.dc.inventory.constants;

public interface InvAPIExplorerConstants
{   
    //ErrorCodes  
    public static final String ERROR_MOVE_LICENSE_TYPE_CODE = "1010";
    public static final String ERROR_MOVE_CATEGORY_CODE = "1011";
    public static final String ERROR_MOVE_ACCESS_TYPE_CODE = "1012";
    public static final String ERROR_UNINSTALL_SOFTWARE_CODE = "1013";
    public static final String ERROR_PROHIBIT_SOFTWARE_CODE = "1014";
    public static final String ERROR_WHITELIST_SOFTWARE_CODE = "1015";
    public static final String ERROR_REMOVE_BLOCKED_POLICY_CODE ="1016";
    public static final String ERROR_INITIATE_WARRANTY_SCAN_CODE ="1017";
    public static final String ERROR_GET_WARRANTY_INFO_CODE ="1018";
    public static final String ERROR_DELETE_METERING_RULE_CODE ="1023";
    public static final String ERROR_ENABLE_METERING_RULE_CODE ="1024";
    public static final String ERROR_DISABLE_METERING_RULE_CODE ="1025";
    public static final String ERROR_ADD_LICENSE_CODE ="1026";
    public static final String ERROR_DELETE_SOFTWARE_GROUP_CODE ="1029";
    public static final String ERROR_UNINSTALL_NOT_SUPPORTED_CODE = "1031";
    public static final String ERROR_SOFTWARE_GROUP_NOT_FOUND_CODE = "1032";
    public static final String ERROR_SOFTWARE_CATEGORY_NOT_FOUND_CODE = "1033";
    public static final String ERROR_PROXY_NOT_CONFIGURED_CODE = "1034";
	/**
	 * Pairs with ERROR_SOFTWARENOT_FOUND_MESSAGE, which has no underscore between SOFTWARE and
	 * NOT, so a search by this code's stem misses its message.
	 */
	public static final String ERROR_SOFTWARE_NOT_FOUND_CODE = "1035";
	/**
	 * Pairs with ERROR_SOFTWARENOT_MANAGED_MESSAGE; unlike its neighbours, this name has no _CODE
	 * suffix.
	 */
	public static final String ERROR_SOFTWARE_NOT_MANAGED = "1036";
	public static final String ERROR_METERING_RULE_NOT_MANAGED_CODE = "1037";
    
    // Error Messages
    public static final String ERROR_MOVE_LICENSE_TYPE_MESSAGE = "Problem in assigning license type for the for the given softwares.";
    public static final String ERROR_MOVE_CATEGORY_MESSAGE = "Problem in moving softwares to given category.";
    public static final String ERROR_MOVE_ACCESS_TYPE_MESSAGE = "Problem in assigning access type for the given software.";
    public static final String ERROR_UNINSTALL_SOFTWARE_MESSAGE = "Problem in initiating unistallation for the given software.";
    public static final String ERROR_PROHIBIT_SOFTWARE_MESSAGE = "Problem in prohibiting the given softwares.";
    public static final String ERROR_WHITELIST_SOFTWARE_MESSAGE = "Problem in whitelisting the given softwares.";
    public static final String ERROR_REMOVE_BLOCKED_POLICY_MESSAGE ="Unable to remove the give policy from blocking.";
    public static final String ERROR_INITIATE_WARRANTY_SCAN_MESSAGE ="Could not fetch warranty for the given devices from their manufacturers website.";
    /**
     * Warranty lookup has an error code and message here but no SUCCESS_ entry in the block below.
     */
    public static final String ERROR_GET_WARRANTY_INFO_MESSAGE ="Could not fetch warranty for the given machine from the database.";
    public static final String ERROR_DELETE_METERING_RULE_MESSAGE ="Unable to remove the given metering rules.";
    public static final String ERROR_ENABLE_METERING_RULE_MESSAGE ="Could not enable the given metering rules.";
    public static final String ERROR_DISABLE_METERING_RULE_MESSAGE ="Could not disable the given metering rules.";
    public static final String ERROR_ADD_LICENSE_MESSAGE ="Problem in associating the given license information.";
    public static final String ERROR_DELETE_SOFTWARE_GROUP_MESSAGE ="Could not remove the given software group.";
    public static final String ERROR_UNINSTALL_NOT_SUPPORTED_MESSAGE = "Uninstallation supported only for software that can be uninstalled with msi extension.";
    public static final String ERROR_SOFTWARE_GROUP_NOT_FOUND_MESSAGE = "Given software group is not found in database. PLease provide correct group name.";
    public static final String ERROR_SOFTWARE_CATEGORY_NOT_FOUND_MESSAGE = "Given software category is not found in database. PLease provide correct software category name.";
    public static final String ERROR_PROXY_NOT_CONFIGURED_MESSAGE = "Proxy has not been configured for the network. Please configure proxy.";
    public static final String ERROR_SOFTWARENOT_FOUND_MESSAGE = "Given software is not found in database. PLease provide correct software name.";
    public static final String ERROR_SOFTWARENOT_MANAGED_MESSAGE = "Given software is not managed by the user.";
    public static final String ERROR_METERING_RULE_NOT_MANAGED_MESSAGE = "Given Software Metering rule is not managed by the user.";
    
    // Success Messages
    public static final String SUCCESS_MOVE_LICENSE_TYPE_MESSAGE = "Successfully assigned license type for the for the given softwares.";
    public static final String SUCCESS_MOVE_CATEGORY_MESSAGE = "Successfully moved softwares to given category.";
    public static final String SUCCESS_MOVE_ACCESS_TYPE_MESSAGE = "Successfully assigned access type for the given softwares.";
    public static final String SUCCESS_UNINSTALL_SOFTWARE_MESSAGE = "Successfully initiated unistallation for the given software.";
    public static final String SUCCESS_PROHIBIT_SOFTWARE_MESSAGE = "Successfully moved the given softwares to prohibited state.";
    public static final String SUCCESS_WHITELIST_SOFTWARE_MESSAGE = "Successfully whitelisted the given softwares.";
    public static final String SUCCESS_REMOVE_BLOCKED_POLICY_MESSAGE = "Successfully unblocked the executables.";
    public static final String SUCCESS_INITIATE_WARRANTY_SCAN_MESSAGE = "Successfully initiated warranty scan for the given devices.";
    public static final String SUCCESS_DELETE_METERING_RULE_MESSAGE = "Successfully removed the given metering rules.";
    public static final String SUCCESS_ENABLE_METERING_RULE_MESSAGE = "Successfully enabled the given metering rules.";
    public static final String SUCCESS_DISABLE_METERING_RULE_MESSAGE = "Successfully disabled the given metering rules.";
    public static final String SUCCESS_ADD_LICENSE_MESSAGE = "Successfully associated the given license information.";
    public static final String SUCCESS_DELETE_SOFTWARE_GROUP_MESSAGE = "Successfully removed the given software group.";


}
