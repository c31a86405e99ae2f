/*
 * Collects the numeric class and property IDs, status strings, table names and column names that
 * inventory code uses for security and virtual-machine data. The IDs follow one scheme: a property
 * ID is its class ID times 100 plus a small index, so dividing a property ID by 100 with integer
 * division gives its class. The table and column strings name database tables and columns, and the
 * plain key strings repeat the same column text. There are no methods or mutable state, and every
 * member is a static final constant.
 */
package com.adventnet.sym.server.inventory;

public class InvSecurityConstants {
/**
 * Class IDs are boxed Integers, so compare them with equals; only values from -128 to 127 are
 * guaranteed to share a cached instance under ==, and the property IDs below lie outside that
 * range.
 */
public static final Integer BITLOCKER_STATUS_CLASS_ID = 38;
public static final Integer ANTIVIRUS_STATUS_CLASS_ID = 39;
public static final Integer WINDOWS_FIREWALL_STATUS_CLASS_ID = 41;
public static final Integer FIREWALL_STATUS_CLASS_ID = 40;
public static final Integer BITLOCKER_REVOVERY_KEY_CLASS_ID = 44;
public static final Integer MAC_FILEVAULT_STATUS_CLASS_ID = 45;
public static final Integer MAC_FIREWALL_STATUS_CLASS_ID = 46;
public static final Integer VM_COMPUTER_SYSTEM_CLASS_ID = 48;
public static final Integer VM_MEMORY_CLASS_ID = 49;
public static final Integer VM_PROCESSOR_CLASS_ID = 50;
public static final Integer VM_NETWORK_CLASS_ID = 51;
public static final Integer VM_OS_CLASS_ID = 52;

/**
 * BitLocker status properties take 3801 to 3807, which is class 38 times 100 plus the indexes 1 to
 * 7.
 */
public static final Integer VOLUME_TYPE_PROPERTY = 3801;
public static final Integer LOGICAL_DRIVE_PROPERTY = 3802;
public static final Integer ENCRYPTION_METHOD_PROPERTY = 3803;
public static final Integer ENCRYPTION_STATUS_PROPERTY = 3804;
public static final Integer BITLOCKER_PROTECTION_STATUS_PROPERTY = 3805;
public static final Integer LOCK_STATUS_PROPERTY = 3806;
public static final Integer RECOVERY_KEY_STATUS_PROPERTY = 3807;

/**
 * Recovery-key properties take 4401 to 4403 under class 44, a different class from the BitLocker
 * status properties.
 */
public static final Integer DRIVE_NAME_PROPERTY = 4401;
public static final Integer RECOVERY_ID_PROPERTY = 4402;
public static final Integer RECOVERY_KEY_PROPERTY = 4403;


/**
 * These status strings must be matched exactly, and NOT_AVAILABLE contains a space rather than an
 * underscore.
 */
public static final String AVAILABLE = "AVAILABLE";
public static final String NOT_AVAILABLE = "NOT AVAILABLE";
public static final String UNKNOWN = "UNKNOWN";

/**
 * Antivirus properties take 3901 to 3907, under class 39.
 */
public static final Integer ANTIVIRUS_NAME_PROPERTY = 3901;
public static final Integer ANTIVIRUS_INSTALLED_PATH_PROPERTY = 3902;
public static final Integer ANTIVIRUS_LAST_ACCESS_TIME_PROPERTY = 3903;
public static final Integer ANTIVIRUS_MANUFACTURER_PROPERTY = 3904;
public static final Integer ANTIVIRUS_VERSION_PROPERTY = 3905;
public static final Integer ANTIVIRUS_PROTECTION_STATUS_PROPERTY = 3906;
public static final Integer ANTIVIRUS_LICENSE_STATUS_PROPERTY = 3907;

/**
 * Windows firewall properties take 4102 to 4106 under class 41, starting at index 2 rather than 1.
 */
public static final Integer STANDARD_PROFILE_STATUS_PROPERTY = 4102;
public static final Integer DOMAIN_PROFILE_STATUS_PROPERTY = 4103;
public static final Integer PUBLIC_PROFILE_STATUS_PROPERTY = 4104;
public static final Integer EXTERNAL_FIREWALL_ENABLED_PROPERTY = 4105;
public static final Integer EXTERNAL_FIREWALL_NAME_PROPERTY = 4106;

/**
 * Generic firewall properties take 4001 to 4006 under class 40.
 */
public static final Integer FIREWALL_NAME_PROPERTY = 4001;
public static final Integer FIREWALL_INSTALLED_PATH_PROPERTY = 4002;
public static final Integer FIREWALL_LAST_ACCESS_TIME_PROPERTY = 4003;
public static final Integer FIREWALL_MANUFACTURER_PROPERTY = 4004;
public static final Integer FIREWALL_VERSION_PROPERTY = 4005;
public static final Integer FIREWALL_PROTECTION_STATUS_PROPERTY = 4006;

/**
 * Mac firewall properties use the 46xx block of class 46, and FileVault properties use the 45xx
 * block of class 45, even though the firewall group is listed first.
 */
public static final Integer MAC_FIREWALL_NAME_PROPERTY = 4601;
public static final Integer MAC_FIREWALL_GLOBAL_STATE_PROPERTY = 4602;
public static final Integer MAC_FIREWALL_STEALTH_PROPERTY = 4603;
public static final Integer MAC_FIREWALL_DOWNLOAD_SIGNED_PROPERTY = 4604;
public static final Integer MAC_FILEVAULT_NAME_PROPERTY = 4501;
public static final Integer MAC_FILEVAULT_STATUS_PROPERTY = 4502;
public static final Integer MAC_FILEVAULT_HAS_PRIVATE_KEY_PROPERTY = 4503;
public static final Integer MAC_FILEVAULT_HAS_INSTITUTE_KEY_PROPERTY = 4504;
public static final Integer MAC_FILEVAULT_AUTH_USERS_PROPERTY = 4505;
public static final Integer MAC_FILEVAULT_AUTH_RESTART_PROPERTY = 4506;

/**
 * Each VM group uses its class ID as the prefix: computer system 48xx, memory 49xx, processor
 * 50xx, network 51xx and OS 52xx. For example, 5003 divided by 100 gives 50, the processor class.
 */
public static final Integer VM_GUID = 4801;
public static final Integer VM_PLATFORM = 4802;
public static final Integer VM_CAPTION = 4803;
public static final Integer VM_NAME = 4804;
public static final Integer VM_INSTALLED_DATE = 4805;
public static final Integer VM_UP_TIME = 4806;
public static final Integer VM_HEALTH_STATE = 4807;
public static final Integer VM_ENABLED_STATE = 4808;
public static final Integer VM_NOTES = 4809;
public static final Integer VM_SUB_TYPE = 4810;
public static final Integer VM_MEMORY_INSTANCE_ID = 4901;
public static final Integer VM_MEMORY_GUID = 4902;
public static final Integer VM_ALLOCATED_MEMORY = 4903;
public static final Integer VM_IS_DYNAMIC_MEMORY = 4904;
public static final Integer VM_MEMORY_LIMIT = 4905;
public static final Integer VM_RESERVATION = 4906;
public static final Integer VM_WEIGHT = 4907;
public static final Integer VM_PROCESSOR_INSTANCE_ID = 5001;
public static final Integer VM_PROCESSOR_GUID = 5002;
public static final Integer VM_PROCESSOR_COUNT = 5003;
public static final Integer VM_PROCESSOR_LIMIT = 5004;
public static final Integer VM_PROCESSOR_RESERVATION = 5005;
public static final Integer VM_PROCESSOR_WEIGHT = 5006;
public static final Integer VM_MAC_ADDRESS = 5101;
public static final Integer VM_NETWORK_GUID = 5102;
public static final Integer VM_IS_STATIC_MAC_ENABLE = 5103;
public static final Integer VM_DEVICE_NAME = 5201;
public static final Integer VM_OS_GUID = 5202;
public static final Integer VM_IP_ADDRESS = 5203;
public static final Integer VM_OS_NAME = 5204;
public static final Integer VM_OS_VERSION = 5205;


/**
 * These are the four status table names that go with the BitLocker, antivirus, Windows firewall
 * and generic firewall classes.
 */
public static final String INV_BITLOCKER_STATUS_TABLE = "InvBitlockerStatus";
public static final String INV_ANTIVIRUS_STATUS_TABLE = "InvAntivirusStatus";
public static final String INV_WINDOWS_FIREWALL_STATUS_TABLE = "InvWindowsFirewallStatus";
public static final String INV_FIREWALL_STATUS_TABLE = "InvFirewallStatus";

/**
 * Column names are given without a table prefix, so the same constant serves every status table
 * that has a column of that name, such as COMPUTER_ID.
 */
public static final String COMPUTER_ID_COL = "COMPUTER_ID";
public static final String VERSION_COL = "VERSION";
public static final String MANUFACTURER_COL = "MANUFACTURER";
public static final String LICENSE_STATUS_COL = "LICENSE_STATUS";
public static final String INSTALLATION_PATH_COL = "INSTALLATION_PATH";
public static final String LAST_ACCESS_TIME_COL = "LAST_ACCESS_TIME";
public static final String LOGICAL_DRIVE_COL = "LOGICAL_DRIVE";
public static final String PROTECTION_STATUS_COL = "PROTECTION_STATUS";
public static final String ENCRYPTION_STATUS_COL = "ENCRYPTION_STATUS";
public static final String ENCRYPTION_METHOD_COL = "ENCRYPTION_METHOD";
public static final String LOCK_STATUS_COL = "LOCK_STATUS";
public static final String VOLUME_TYPE_COL = "VOLUME_TYPE";
public static final String ANTIVIRUS_NAME_COL = "ANTIVIRUS_NAME";
public static final String STANDARD_PROFILE_STATUS_COL = "STANDARD_PROFILE_STATUS";
public static final String DOMAIN_PROFILE_STATUS_COL = "DOMAIN_PROFILE_STATUS";
public static final String PUBLIC_PROFILE_STATUS_COL = "PUBLIC_PROFILE_STATUS";
public static final String IS_EXTERNAL_FIREWALL_ENABLED_COL = "IS_EXTERNAL_FIREWALL_ENABLED";
public static final String EXTERNAL_FIREWALL_NAME_COL = "EXTERNAL_FIREWALL_NAME";
public static final String FIREWALL_NAME_COL = "FIREWALL_NAME";

/**
 * These keys hold exactly the same text as the matching column constants, so at runtime the two
 * sets are interchangeable.
 */
public static final String LOGICAL_DRIVE = "LOGICAL_DRIVE";
public static final String VOLUME_TYPE = "VOLUME_TYPE";
public static final String PROTECTION_STATUS = "PROTECTION_STATUS";
public static final String ENCRYPTION_STATUS = "ENCRYPTION_STATUS";
public static final String ENCRYPTION_METHOD = "ENCRYPTION_METHOD";
public static final String LOCK_STATUS = "LOCK_STATUS";
public static final String ANTIVIRUS_NAME = "ANTIVIRUS_NAME";
public static final String VERSION ="VERSION";
public static final String MANUFACTURER ="MANUFACTURER";
public static final String LICENSE_STATUS ="LICENSE_STATUS";
public static final String INSTALLATION_PATH ="INSTALLATION_PATH";
public static final String LAST_ACCESS_TIME ="LAST_ACCESS_TIME";
public static final String FIREWALL_NAME = "FIREWALL_NAME";
public static final String STANDARD_PROFILE_STATUS = "STANDARD_PROFILE_STATUS";
public static final String DOMAIN_PROFILE_STATUS = "DOMAIN_PROFILE_STATUS";
public static final String PUBLIC_PROFILE_STATUS = "PUBLIC_PROFILE_STATUS";

/**
 * This name is separate from the antivirus status table name, so the two must not be swapped.
 */
public static final String INVENTORY_ANTIVIRUS_LIST = "InvAntivirusList";

}
