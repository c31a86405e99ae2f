/*
 * Defines the shared names for the inventory service's v1 API layer. These are camelCase keys such
 * as resourceID, column-style names such as GENERAL_Resource__NAME or InvBios__VERSION, literal
 * texts such as Yes, ok and --, and two int codes. The class has no methods and no state: every
 * member is a public static final constant, read as InventoryServiceConstants.NAME or through a
 * static import. Many topics appear twice, once as a camelCase key and once as an upper-case or
 * column-style name, and the two texts are never equal. Each field is a compile-time constant, so
 * Java copies its value into every class that reads it. A changed value therefore only takes
 * effect in classes recompiled after the change.
 */
package com.me.dc.inventory.api.v1.service;

/**
 * The class is neither final nor given a private constructor, so it keeps the implicit public
 * no-argument constructor; an instance would carry no data of its own. Each field is initialised
 * from a String or int literal, which makes it a constant expression. Such a value may be used as
 * a switch case label or in an annotation attribute, and javac inlines it into callers instead of
 * reading the field at run time.
 */
public class InventoryServiceConstants {

	// Jsonkeys
	public static final String YES = "Yes";
	/**
	 * Both texts are lowercase: the same text String.valueOf(boolean) produces, and text
	 * Boolean.parseBoolean reads back (it ignores case). They are Strings, so equals against a
	 * Boolean object is always false. A flag has to be compared in text form, for example
	 * TRUE.equals(String.valueOf(flag)).
	 */
	public static final String FALSE = "false";
	public static final String TRUE = "true";
	public static final String NOT_AVAILABLE = "Not Available";
	/**
	 * Yes and No are capitalised, unlike true and false above, and String.equals is
	 * case-sensitive. "yes".equals(YES) is false, so incoming text must match the capital letter
	 * exactly, or be checked with equalsIgnoreCase.
	 */
	public static final String NO = "No";
	/**
	 * ok, success and failure are lowercase value texts, while status, statusMessage and
	 * failureMessage beside them are key names. FAILURE ("failure") and FAILURE_MESSAGE
	 * ("failureMessage") are different strings, so one cannot stand in for the other in an
	 * equality check.
	 */
	public static final String OK = "ok";
	public static final String STATUS = "status";
	public static final String STATUS_MESSAGE = "statusMessage";
	public static final String FAILURE_MESSAGE = "failureMessage";
	public static final String IS_PRIMARY = "isprimary";
	public static final String SUCCESS= "success";
	public static final String FAILURE= "failure";
	/**
	 * Unknown, Not Available (with a space) and -- (DEFAULT_STRING_VALUE) are three different
	 * strings. A test for one of them does not match the others, so code that must treat all three
	 * alike has to check each text.
	 */
	public static final String UNKNOWN= "Unknown";
	public static final String RESOURCE_IDS= "resourceIDs";
	/**
	 * This is the four-character text null, not the null reference. NULL.equals(x) is false when x
	 * is null, and x == null is false when x holds this text. A check for a missing value must
	 * test both forms if both can occur. String.valueOf((Object) null) returns exactly this text.
	 */
	public static final String NULL = "null";
	public static final String UNINSTALLATION_STATUS = "uninstallationStatus";
	public static final String GENERAL_SUMMARY = "generalSummary";
	public static final String SILENT_SWITCHES = "silentSwitches";
	public static final String SILENT_SWITCHES_UPDATE_STATUS = "silentSwitchesUpdateStatus";
	public static final String SILENT_SWITCH = "silentSwitch";
	public static final String UNINSTALL_STRING = "uninstallString";
	public static final String DEFAULT_STRING_VALUE = "--";
	public static final String UPDATED_MODE = "updatedMode";
	public static final String SOFTWARE_ID = "softwareID";
	/**
	 * SOFTWARE_IDS and RESOURCE_IDS differ from SOFTWARE_ID and RESOURCE_ID only by a trailing s
	 * in their texts. Exact string equality keeps each plural key apart from its singular one.
	 */
	public static final String SOFTWARE_IDS = "softwareIDs";

	public static final String ASSET_SUMMARY = "assetSummary";
	public static final String OS_SUMMARY = "osSummary";
	public static final String HARDWARE_SUMMARY = "hardwareSummary";
	public static final String DISK_USAGE_SUMMARY = "diskUsageSummary";
	/**
	 * The constant name says AGE_EXPIRY but the text is ageWarrantySummary. A search of sources
	 * for the constant name and a search of payloads for the key will turn up different words; the
	 * text is what matches at run time.
	 */
	public static final String AGE_EXPIRY_SUMMARY = "ageWarrantySummary";
	public static final String RESOURCE_ID = "resourceID";
	public static final String RESOURCE_TYPE = "resourceType";
	public static final String RESOURCE_NAME = "resourceName";
	public static final String CUSTOMER_ID = "customerID";
	public static final String DOMAIN_NAME = "domainName";
	public static final String DOMAIN_ID = "domainID";
	public static final String IP_ADDRESS = "ipAddress";
	public static final String MAC_ADDRESS = "macAddress";
	public static final String PRIMARY_OWNER_NAME = "primaryOwnerName";
	public static final String LICENSE_STATUS = "licenseStatus";
	public static final String OS_LANGUAGE = "osLanguage";
    public static final String OS_PLATFORM = "osPlatform";
    /**
     * Pairs by topic with GENERAL_MAC_SIP_ENABLED further down, whose text is
     * GENERAL_InvComputerExtn__MAC_SIP_ENABLED. The camelCase key spells the words out as
     * macSystemIntegrityProtection, while the column-style text keeps the short form.
     */
    public static final String MAC_SIP_ENABLED = "macSystemIntegrityProtection";
	/**
	 * These count keys have bare upper-case counterparts among HARDWARE_COUNT through
	 * MISSING_PATCH_COUNT. For example, STORE_APPS_COUNT (windowsStoreAppsCount) sits where
	 * METRO_APPS_COUNT sits in that list. DESKTOP_APPS_COUNT holds desktopAppsCount, while
	 * DESKTOP_APPLICATIONS_COUNT holds DESKTOP_APPS_COUNT, so two similarly named constants carry
	 * different texts.
	 */
	public static final String TOTAL_HARDWARES_COUNT = "totalHardwaresCount";
	public static final String TOTAL_SOFTWARES_COUNT = "totalSoftwaresCount";
	public static final String STORE_APPS_COUNT = "windowsStoreAppsCount";
	public static final String DESKTOP_APPS_COUNT = "desktopAppsCount";
	public static final String COMMERCIAL_SOFTWARES_COUNT = "commercialSoftwaresCount";
	public static final String NONCOMMERCIAL_SOFTWARES_COUNT = "noncommercialSoftwaresCount";
	public static final String PROHIBITED_SOFTWARES_COUNT = "prohibitedSoftwaresCount";
	public static final String MISSING_PATCHES_COUNT = "missingPatchesCount";
	public static final String OPERATING_SYSTEM = "operatingSystem";
	public static final String OPERATING_SYSTEM_ID = "operatingSystemID";
	public static final String IS_SCANNED = "isScanned";
	public static final String IS_SERVER_OS = "isServerOS";
	public static final String IS_VM_ENABLED = "isVMEnabled";
	public static final String SHOW_MODERN_MANAGEMENT_INFO = "showModernManagementInfo";
	public static final String IS_CLOSED_NETWORK = "isClosedNetwork";
	public static final String IS_PROXY_DEFINED = "isProxyDefined";
	public static final String METRO_APP_SCAN_STATUS = "metroAppScanStatus";
	public static final String IS_HP_MACHINE = "isHPMachine";
	public static final String IS_WARRANTY_EXPIRED = "isWarrantyExpired";
	/**
	 * PROXY_DEFINED is snake_case (proxy_defined) while IS_PROXY_DEFINED is camelCase
	 * (isProxyDefined). They are distinct strings and cannot be swapped for each other.
	 */
	public static final String PROXY_DEFINED = "proxy_defined";
	public static final String OS_VERSION = "osVersion";
	public static final String REGISTERED_TO = "registeredTO";
	public static final String PRODUCT_ID = "productID";
	public static final String LICENSE_TYPE = "licenseType";
	public static final String INSTALLED_SYSTEM_DRIVE = "installedSystemDrive";
	public static final String OS_CD_KEY = "osCDKey";
	public static final String COMPUTER_MANUFACTURER = "computerManufacturer";
	public static final String MANUFACTURER_SHORT_NAME = "manufacturerShortName";
	public static final String COMPUTER_MODEL = "computerModel";
	public static final String COMPUTER_TYPE = "computerType";
	public static final String RAM_MEMORY = "ramMemory";
	public static final String PRODUCT_NUMBER = "productNumber";
	public static final String SHIPPING_DATE= "shippingDate";
	/**
	 * Each date has two separate keys: shippingDate next to epochShippingDate, and
	 * warrantyExpiryDate next to epochWarrantyExpiryDate. A reader of one key never sees the
	 * other. Their column-style counterparts are likewise separate:
	 * GENERAL_InvComputerExtn__SHIPPING_DATE beside GENERAL_EPOCH_SHIPPING_DATE, and the same for
	 * the warranty expiry date.
	 */
	public static final String EPOCH_SHIPPING_DATE = "epochShippingDate";
	public static final String WARRANTY_EXPIRY_DATE = "warrantyExpiryDate";
	public static final String EPOCH_WARRANTY_EXPIRY_DATE = "epochWarrantyExpiryDate";
	public static final String COMPUTER_AGE = "computerAge";
	public static final String DAYS_TO_WARRANTY_EXPIRY = "daysToWarrantyExpiry";
	public static final String SERVICE_TAG = "serviceTag";
	public static final String PROCESSOR_NAMES = "processorNames";
	public static final String PROCESSOR_ARCHITECTURE = "processorArchitecture";
	public static final String ASSET_TAG = "assetTag";
	/**
	 * Each disk figure has two keys, for example diskSize beside totalSize and diskUsedPercentage
	 * beside percentUsed. They are different strings, not aliases, so a reader must use the one
	 * the writer used.
	 */
	public static final String DISK_SIZE = "diskSize";
	public static final String TOTAL_SIZE = "totalSize";
	public static final String DISK_FREE_SIZE = "diskFreeSize";
	public static final String FREE_SPACE = "freeSpace";
	public static final String DISK_USED_SIZE = "diskUsedSize";
	public static final String USED_SPACE = "usedSpace";
	public static final String DISK_USED_PERCENTAGE = "diskUsedPercentage";
	public static final String PERCENT_USED = "percentUsed";
	public static final String DISK_FREE_PERCENTAGE = "diskFreePercentage";
	public static final String PERCENT_FREE = "percentFree";
	public static final String OS_SERVICE_PACK = "osServicePack";
	public static final String OS_BUILD_NUMBER = "osBuildNumber";

	/**
	 * Column-style texts take the form GENERAL_ plus a segment, a double underscore and an
	 * upper-case column part. For example, GENERAL_Resource__NAME splits at the double underscore
	 * into GENERAL_Resource and NAME. The mixed case in the segment is part of the value. A
	 * constant name does not always follow its text: GENERAL_COMPUTER_PROCESSOR_ARCHITECTURE holds
	 * GENERAL_ProcessorArchType__PROCESSOR_ARCH_NAME.
	 */
	public static final String GENERAL_INVCOMPUTEROSREL_OS_BUILD_NUMBER = "GENERAL_InvComputerOSRel__BUILD_NUMBER";
	public static final String GENERAL_COMPUTER_OS_SERVICE_PACK = "GENERAL_Computer__SERVICE_PACK";
	public static final String GENERAL_RESOURCE_RESOURCE_ID = "GENERAL_Resource__RESOURCE_ID";
	public static final String GENERAL_RESOURCE_RESOURCE_TYPE = "GENERAL_Resource__RESOURCE_TYPE";
	public static final String GENERAL_RESOURCE_NAME = "GENERAL_Resource__NAME";
	public static final String GENERAL_RESOURCE_CUSTOMER_ID = "GENERAL_Resource__CUSTOMER_ID";
	public static final String GENERAL_RESOURCE_DOMAIN_NETBIOS_NAME = "GENERAL_Resource__DOMAIN_NETBIOS_NAME";
	public static final String GENERAL_RESOURCEMACIP_IP_ADDRESS = "GENERAL_ResourceMACIP__IP_ADDRESS";
	public static final String GENERAL_RESOURCEMACIP_MAC_ADDRESS = "GENERAL_ResourceMACIP__MAC_ADDRESS";
	/**
	 * The _ALL variants are separate texts from GENERAL_ResourceMACIP__IP_ADDRESS and
	 * __MAC_ADDRESS. Both forms exist, and choosing one of them decides which entry is read or
	 * written.
	 */
	public static final String GENERAL_RESOURCEMACIP_IP_ADDRESS_ALL = "GENERAL_ResourceMACIP__IP_ADDRESS_ALL";
	public static final String GENERAL_RESOURCEMACIP_MAC_ADDRESS_ALL = "GENERAL_ResourceMACIP__MAC_ADDRESS_ALL";
	public static final String GENERAL_INVCOMPUTER_PRIMARY_OWNER_NAME = "GENERAL_InvComputer__PRIMARY_OWNER_NAME";
	public static final String GENERAL_INVOSLICENSESTATUS_LICENSE_STATUS = "GENERAL_InvOSLicenseStatus__LICENSE_STATUS";
	public static final String GENERAL_INVOSLANGUAGE_DESCRIPTION = "GENERAL_InvOSLanguage__DESCRIPTION";
	public static final String GENERAL_MAC_SIP_ENABLED = "GENERAL_InvComputerExtn__MAC_SIP_ENABLED";
	public static final String HARDWARE_COUNT = "HARDWARE_COUNT";
	public static final String TOTAL_SW_COUNT = "TOTAL_SW_COUNT";
	public static final String METRO_APPS_COUNT = "METRO_APPS_COUNT";
	public static final String DESKTOP_APPLICATIONS_COUNT = "DESKTOP_APPS_COUNT";
	public static final String COMM_SW_COUNT = "COMM_SW_COUNT";
	public static final String NONCOMM_SW_COUNT = "NONCOMM_SW_COUNT";
	public static final String PROHIBITEDSW_COUNT = "PROHIBITEDSW_COUNT";
	public static final String MISSING_PATCH_COUNT = "MISSING_PATCH_COUNT";
	public static final String GENERAL_COMPUTER_OS_NAME = "GENERAL_Computer__OS_NAME";
	public static final String GENERAL_COMPUTER_OS_VERSION = "GENERAL_Computer__OS_VERSION";
	public static final String GENERAL_INVCOMPUTEROSREL_REGISTERED_USER = "GENERAL_InvComputerOSRel__REGISTERED_USER";
	public static final String GENERAL_INVSWINSTALLEDCDKEY_PRODUCT_ID = "GENERAL_InvSWInstalledCDKey__PRODUCT_ID";
	public static final String GENERAL_INVCOMPUTEROSREL_LICENSE_TYPE = "GENERAL_InvComputerOSRel__LICENSE_TYPE";
	public static final String GENERAL_INVCOMPUTEROSREL_SYSTEM_DRIVE = "GENERAL_InvComputerOSRel__SYSTEM_DRIVE";
	public static final String GENERAL_INVSWINSTALLEDCDKEY_CD_KEY = "GENERAL_InvSWInstalledCDKey__CD_KEY";
	public static final String GENERAL_INVMANUFACTURER_MANUFACTURER_NAME = "GENERAL_InvManufacturer__MANUFACTURER_NAME";
	public static final String GENERAL_INVCOMPUTER_MODEL = "GENERAL_InvComputer__MODEL";
	public static final String GENERAL_COMPUTERTYPE_DISPLAY_LABEL = "GENERAL_ComputerType__DISPLAY_LABEL";
	public static final String GENERAL_INVCOMPUTER_TOTAL_RAM_MEMORY = "GENERAL_InvComputer__TOTAL_RAM_MEMORY";
	public static final String GENERAL_INVCOMPUTEREXTN_PRODUCT_NUMBER = "GENERAL_InvComputerExtn__PRODUCT_NUMBER";
	public static final String GENERAL_INVCOMPUTEREXTN_SHIPPING_DATE = "GENERAL_InvComputerExtn__SHIPPING_DATE";
	public static final String GENERAL_INVCOMPUTEREXTN_WARRANTY_EXPIRY_DATE = "GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE";
	public static final String GENERAL_INVCOMPUTER_SERVICETAG = "GENERAL_InvComputer__SERVICETAG";
	public static final String GENERAL_COMPUTER_PROCESSOR_ARCHITECTURE = "GENERAL_ProcessorArchType__PROCESSOR_ARCH_NAME";
	public static final String GENERAL_INVCOMPUTER_ASSET_TAG = "GENERAL_InvComputer__ASSET_TAG";
	/**
	 * These four texts begin with GENERAL_ but contain no double underscore. Code that splits a
	 * name at __ into segment and column would find no column part in them.
	 */
	public static final String GENERAL_EPOCH_SHIPPING_DATE = "GENERAL_EPOCH_SHIPPING_DATE";
	public static final String GENERAL_EPOCH_WARRANTY_EXPIRY_DATE = "GENERAL_EPOCH_WARRANTY_EXPIRY_DATE";
	public static final String GENERAL_DAYS_TO_EXPIRY = "GENERAL_DAYS_TO_EXPIRY";
	public static final String GENERAL_COMPUTER_AGE = "GENERAL_COMPUTER_AGE";


	public static final String DETAIL_HASH = "detailHash";
	public static final String HD_HASH = "hdHash";

	//battery
	public static final String BATTERY_DETAILS = "batteryDetails";

	//Bios
	public static final String BIOS_RELEASED_DATE = "biosReleasedDate";
	/**
	 * The bios keys follow the same order as the InvBios__ names under the column block: release
	 * date, then the installed id, then version, year of installation and SMBIOS version.
	 * biosInstalledId therefore sits where InvBios__COMPONENT_ID sits, while the other four share
	 * their column's words.
	 */
	public static final String BIOS_INSTALLED_ID = "biosInstalledId";
	public static final String BIOS_VERSION = "biosVersion";
	public static final String BIOS_YEAR_OF_INSTALLATION = "biosYearOfInstallation";
	public static final String BIOS_SMBIOS_VERSION = "biosSMBIOSVersion";
	public static final String BIOS_DETAILS = "biosDetails";

	//CDRom
	public static final String CDROM_DRIVE_NAME = "cdromDriveName";
	/**
	 * Each device group here ends with a key whose text ends in Details, such as biosDetails,
	 * cdromDetails and diskDriveDetails. These texts are distinct from every field key in their
	 * group.
	 */
	public static final String CDROM_DETAILS = "cdromDetails";

	//HD
	public static final String DISK_DRIVE_NAME = "diskDriveName";
	/**
	 * These nine keys run in the same order as the nine InvDiskDrive__ names further down.
	 * diskDriveName is first, where InvDiskDrive__CAPTION is, and serialNumber is last, matching
	 * InvDiskDrive__SERIAL_NUMBER.
	 */
	public static final String BYTES_PER_SECTOR = "bytesPerSector";
	public static final String SECTOR_PER_TRACK = "sectorPerTrack";
	public static final String TOTAL_SIZE_IN_BYTES = "totalSizeInBytes";
	public static final String TOTAL_CYLINDERS = "totalCylinders";
	public static final String TOTAL_SIZE_IN_GB = "totalSizeInGB";
	/**
	 * Bytes and gigabytes are kept under separate keys: totalSizeInBytes with totalSizeInGB, and
	 * freeSpaceInBytes with freeSizeInGB. The free-space pair uses Space for bytes but Size for
	 * GB, so each text has to be copied exactly.
	 */
	public static final String FREE_SIZE_IN_GB = "freeSizeInGB";
	public static final String FREE_SPACE_IN_BYTES = "freeSpaceInBytes";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String DISK_DRIVE_DETAILS = "diskDriveDetails";

	//LogicalDisk
	public static final String FREE_SPACE_VALUE ="FREE_SPACE";
	/**
	 * In this group each camelCase key is followed by an upper-case text:
	 * associatedDiskDriveDeviceID then HD_DEVICE_ID, logicalDiskName then NAME. Where an
	 * upper-case constant would clash with an existing constant name, it takes a _VALUE suffix.
	 * FREE_SPACE already holds freeSpace, so FREE_SPACE_VALUE holds FREE_SPACE; PERCENT_USED and
	 * PERCENT_USED_VALUE work the same way.
	 */
	public static final String ASSOCIATED_DISK_DRIVE_DEVICE_ID = "associatedDiskDriveDeviceID";
	public static final String HD_DEVICE_ID = "HD_DEVICE_ID";
	public static final String LOGICAL_DISK_NAME = "logicalDiskName";
	public static final String NAME = "NAME";
	public static final String DISK_MEDIA_TYPE = "diskMediaType";
	public static final String MEDIA_TYPE = "MEDIA_TYPE";
	public static final String LOGICAL_DISK_COMPONENT_ID = "logicalDiskComponentID";
	public static final String COMPONENT_ID = "COMPONENT_ID";
	/**
	 * When no constant already uses the plain name, the upper-case text takes the name directly,
	 * with no suffix. NAME, MEDIA_TYPE, COMPONENT_ID, SIZE_GB, DRIVE_TYPE and SIZE each equal
	 * their own constant name.
	 */
	public static final String SIZE_GB = "SIZE_GB";
	public static final String LOGICAL_DISK_DRIVE_TYPE = "logicalDiskDriveType";
	public static final String DRIVE_TYPE = "DRIVE_TYPE";
	public static final String USED_SPACE_PERCENTAGE = "usedSpacePercentage";
	public static final String PERCENT_USED_VALUE = "PERCENT_USED";
	public static final String FILE_SYSTEM = "fileSystem";
	public static final String FILE_SYSTEM_VALUE = "FILE_SYSTEM";
	public static final String VOLUME_SERIAL_NUMBER = "volumeSerialNumber";
	public static final String VOLUME_SERIAL_NUMBER_VALUE = "VOLUME_SERIAL_NUMBER";
	public static final String FREE_SPACE_PERCENTAGE = "freeSpacePercentage";
	public static final String PERCENT_FREE_VALUE = "PERCENT_FREE";
	public static final String USED_SPACE_IN_BYTES = "usedSpaceInBytes";
	public static final String USED_SPACE_VALUE = "USED_SPACE";
	public static final String SIZE = "SIZE";
	public static final String LOGICAL_DISK_DETAILS = "logicalDiskDetails";

	//Keyboard
	public static final String KEYBOARD_DETAILS = "keyboardDetails";

	//Modem
	public static final String MODEM_DETAILS = "modemDetails";

	//Monitor
	public static final String INSTALLED_YEAR = "installedYear";
	public static final String HORIZONTAL_PIXELS_PER_INCH = "horizontalPixelsPerInch";
	public static final String SCREEN_WIDTH = "screenWidth";
	public static final String SCREEN_HEIGHT = "screenHeight";
	public static final String INSTALLED_WEEK = "installedWeek";
	public static final String MONITOR_TYPE = "monitortype";
	public static final String VERTICAL_PIXELS_PER_INCH = "verticalPixelsPerInch";
	public static final String PMP_DEVICE_ID = "pmpDeviceID";
	public static final String MONITOR_SIZE = "monitorSize";
	public static final String MONITOR_DETAILS = "monitorDetails";

	//Network
	public static final String CONNECTION_STATUS = "connectionStatus";
	/**
	 * The network keys match the InvNetworkAdapter__ names by words, with connectionStatus
	 * standing for NET_CONNECTION_STATUS. InvNetworkAdapter__IS_PRIMARY and __IP_ADDR have no key
	 * in this group. The nearest keys by name are IS_PRIMARY and IP_ADDRESS at the top of the
	 * class.
	 */
	public static final String DNS_SERVER_SEARCH_ORDER = "dnsServerSearchOrder";
	public static final String IS_DHCP_ENABLED = "isDHCPEnabled";
	public static final String INDEX = "index";
	public static final String DNS_DOMAIN = "dnsDomain";
	public static final String DEFAULT_IP_GATEWAY = "defaultIPGateway";
	public static final String IP_SUBNET = "ipSubnet";
	public static final String DNS_HOST_NAME = "dnsHostName";
	public static final String DHCP_SERVER = "dhcpServer";
	public static final String DHCP_LEASE_OBTAINED = "dhcpLeaseObtained";
	public static final String DHCP_EXPIRED = "dhcpExpired";
	public static final String NETWORK_ADAPTER_DETAILS = "networkAdapterDetails";

	//pysical memory
	public static final String CAPACITY = "capacity";
	/**
	 * The physical memory group uses the same _VALUE rule as the logical disk group. CAPACITY
	 * holds capacity and CAPACITY_VALUE holds CAPACITY; NO_OF_SLOTS, USED_SLOTS, MEMORY_TYPE and
	 * LOCATION each pair with a _VALUE constant in the same way.
	 */
	public static final String CAPACITY_VALUE = "CAPACITY";
	public static final String NO_OF_SLOTS = "noOfSlots";
	public static final String USED_SLOTS = "userSlots";
	public static final String NO_OF_SLOTS_VALUE = "NO_OF_SLOTS";
	public static final String USED_SLOTS_VALUE = "USED_SLOTS";
	public static final String MEMORY_TYPE = "memoryType";
	public static final String MEMORY_TYPE_VALUE = "MEMORY_TYPE";
	public static final String LOCATION = "location";
	public static final String LOCATION_VALUE = "LOCATION";
	public static final String PHYSICAL_MEMORY_DETAILS = "physicalMemoryDetails";

	//PCMCIA(controller devices)
	public static final String PCMCIA_DETAILS = "pcmciaDetails";

	//ConfigManagerErrorCode
	public static final String CONFIG_MANAGER_ERROR_CODE = "configManagerErrorCode";

	//ConfigManagerUserConfig
	public static final String CONFIG_MANAGER_USER_CONFIG = "configManagerUserConfig";

	//physical memory
	public static final String SPEED = "speed";
	/**
	 * This second physical memory group holds speed, deviceLocator, the frequency key and
	 * bankLabel, matching InvPhysicalMemory__SPEED, __DEVICE_LOCATOR, __FREQUENCY and
	 * __BANK_LABEL. The capacity and memory type keys for the same columns are the ones defined in
	 * the group above.
	 */
	public static final String DEVICE_LOCATOR = "deviceLocator";
	public static final String FREQUENCT = "frequency";
	public static final String BANK_LABEL = "bankLabel";
	public static final String PHYSICAL_MEMORY_SLOT_DETAILS = "physicalMemorySlotDetails";

	//PointingHandedness
	public static final String HANDEDNESS = "handedness";

	//PointingDevType
	public static final String POINTING_DEVIE_TYPE = "pointingDeviceType";

	//Mouse pointing device
	public static final String DEVICE_INTERFACE = "deviceInterface";
	/**
	 * The mouse keys run in the same order as the six InvMouse__ names. mouseID sits where
	 * InvMouse__HARDWARE_ID sits, and the other five share their column's words, for example
	 * locationPath with InvMouse__LOCATION_PATH.
	 */
	public static final String LOCATION_INFORMATION = "locationInformation";
	public static final String DRIVER_INF_DATE = "driverInfDate";
	public static final String NUMBER_OF_BUTTONS = "numberOfButtons";
	public static final String MOUSE_ID = "mouseID";
	public static final String LOCATION_PATH = "locationPath";
	public static final String POINTING_DEVICE_DETAILS = "pointingDeviceDetails";

	//Printer
	public static final String PRINTER_CAPTION = "printerCaption";
	public static final String PRINTER_LOCATION = "printerLocation";
	public static final String IS_SHARED_PRINTER = "isSharedPrinter";
	public static final String DRIVER_NAME = "driverName";
	public static final String IS_NETWORK_PRINTER = "isNetworkPrinter";
	public static final String PRINTER_SERVER_NAME = "printerServerName";
	public static final String IS_LOCAL_PRINTER = "isLocalPrinter";
	public static final String IS_DEFAULT_PRINTER = "isDefaultPrinter";
	public static final String PRINTER_STATUS = "printerStatus";
	public static final String HORIZONTAL_RESOLUTION = "horizontalResolution";
	/**
	 * adapterRam, videoProcessor and adapterCompatibility sit in the printer group but match only
	 * InvVideoController__ names. horizontalResolution and verticalResolution have column-style
	 * counterparts under both InvPrinter__ and InvVideoController__, so one key serves both lists.
	 */
	public static final String ADAPTER_RAM = "adapterRam";
	public static final String VIDEO_PROCESSOR = "videoProcessor";
	public static final String PORT_NAME = "portName";
	public static final String PRINTER_STATE = "printerState";
	public static final String VERTICAL_RESOLUTION = "verticalResolution";
	public static final String PRINTER_TYPE = "printerType";
	public static final String ADAPTER_COMPATIBILITY = "adapterCompatibility";
	public static final String PRINTER_DETAILS = "printerDetails";

	//Processor
	public static final String CLOCK_SPEED = "clockSpeed";
	public static final String VOLTAGE_CAPABILITY = "voltageCapability";
	public static final String NO_OF_CORES = "noOfCores";
	public static final String PROCESSOR_STEPPING = "processorStepping";
	public static final String PROCESSOR_FAMILY = "processorFamily";
	public static final String PROCESSOR_VERSION = "processorVersion";
	/**
	 * The key text is chipSocketDesignation, even though both this constant and
	 * INVPROCESSOR_CHIP_SOCKET_TYPE end in CHIP_SOCKET_TYPE. Only the text matters at run time.
	 */
	public static final String CHIP_SOCKET_TYPE = "chipSocketDesignation";
	public static final String PROCESSOR_DETAILS = "processorDetails";

	//Serial Port
	public static final String IS_BINARY_DATA_TRANSFERRED = "isBinaryDataTransferred";
	public static final String SERIAL_PORT_DEVICE_ID= "serialPortDeviceID";
	public static final String SERIAL_PORT_MAX_BAUD_RATE="seriapPortMaxBaudRate";
	public static final String SERIAL_PORT_DETAILS = "serialPortDetails";

	//Parallel port
	public static final String PARALLEL_PORT_DETAILS = "parallelPortDetails";

	//Sound Device
	public static final String SOUND_DEVICE_DETAILS = "soundDeviceDetails";

	//Video Controller
	public static final String VIDEO_CONTROLLER_DETAILS = "videoControllerDetails";

	//USB Controller Details
	public static final String USB_CONTROLLER_DETAILS = "usbControllerDetails";

	//USB Hub Details
	public static final String USB_HUB_DETAILS = "usbHubDetails";

	// Motherboard
	public static final String VERSION = "version";
	/**
	 * installedDate is the key whose words match InvMotherboard__INSTALL_DATE and
	 * InvVideoController__INSTALL_DATE. The only constant with the text serialNumber is
	 * SERIAL_NUMBER in the hard disk group, so InvMotherboard__SERIAL_NUMBER has no key of its own
	 * here.
	 */
	public static final String INSTALLED_DATE = "installedDate";
	public static final String DRIVER_VERSION = "driverVersion";
	public static final String HOSTING_BOARD = "hostingBoard";
	public static final String PART_NUMBER = "partNumber";
	public static final String MOTHER_BOARD_MODEL = "motherBoardModel";
	public static final String SECONDARY_BUS_TYPE = "secondaryBusType";
	public static final String PRIMARY_BUS_TYPE = "primaryBusType";
	public static final String PRODUCT = "product";
	public static final String MOTHER_BOARD_DETAILS = "motherBoardDetails";

	//MappedLogicalDisk
	public static final String ACCESS_MASK = "accessMask";
	public static final String CONNECTION_STATE = "connectionState";
	public static final String PERSISTENT = "persistent";
	public static final String DISK_TYPE = "diskType";
	/**
	 * freeSpaceGB and totalSizeGB are different texts from freeSizeInGB and totalSizeInGB in the
	 * hard disk group. Each group must use its own pair.
	 */
	public static final String FREE_SPACE_GB = "freeSpaceGB";
	/**
	 * The key ends in Id, lowercase d, while keys such as hardwareDeviceID and serialPortDeviceID
	 * end in ID. String equality is case-sensitive, so deviceID would not match it.
	 */
	public static final String DEVICE_ID = "deviceId";
	public static final String REMOTE_PATH = "remotePath";
	public static final String TOTAL_SIZE_GB = "totalSizeGB";
	public static final String PROVIDER_NAME = "providerName";
	public static final String DISPLAY_TYPE = "displayType";
	public static final String CONNECTED_USER_NAME = "connectedUserName";
	public static final String MAPPED_LOGICAL_DISK_DETAILS = "mappedLogicalDiskDetails";

	//TPM Details
	public static final String TPM_MANUFACTURER_VERSION = "tpmManufacturerVersion";
    public static final String MEMORY_INFO = "memoryInfo";
    /**
     * The TPM keys differ in wording from their columns: tpmActivated for InvTPM__IS_ACTIVATED and
     * tpmIsEnabled for InvTPM__IS_ENABLED. isOwned carries no tpm prefix, so it is not tied to TPM
     * by its text alone.
     */
    public static final String TPM_ACTIVATED = "tpmActivated";
    public static final String IS_OWNED = "isOwned";
    public static final String TPM_SPEC_VERSION = "tpmSpecVersion";
    public static final String TPM_IS_ENABLED = "tpmIsEnabled";
    public static final String TPM_DETAILS = "tpmDetails";

	//Hardware Summary Details
    public static final String HARDWARE_TYPE_ID = "hardwareTypeID";
	public static final String HARDWARE_DETECTED_TIME = "hardwareDetectdTime";
	/**
	 * The twelve hardware summary keys run in the same order as the twelve column-style names
	 * under the hardware summary heading of the column block. Those names mix four segments:
	 * InvHW__, InvHWComponent__, InvManufacturer__ and InvHardwareType__. For example,
	 * hardwareType sits where InvHardwareType__DESCRIPTION sits, and hardwareInstalledComputerID
	 * sits where InvHWComponent__COMPUTER_ID sits.
	 */
	public static final String HARDWARE_NAME = "hardwareName";
	public static final String HARDWARE_MANUFACTURER = "hardwareManufacturer";
	public static final String HARDWARE_MANUFACTURER_ID = "hardwareManufacturerID";
	public static final String HARDWARE_DESCRIPTION = "hardwareDescription";
	public static final String HARDWARE_ID = "hardwareID";
	public static final String HARDWARE_INSTALLED_COMPUTER_ID = "hardwareInstalledComputerID";
	public static final String HARDWARE_DEVICE_ID = "hardwareDeviceID";
	public static final String HARDWARE_STATUS_DESCRIPTION = "hardwareStatusDescription";
	public static final String HARDWARE_TYPE = "hardwareType";
	public static final String HARDWARE_STATUS = "hardwareStatus";

	//DC Columns
	//BIOS
	public static final String INVBIOS_RELEASE_DATE = "InvBios__RELEASE_DATE";
	public static final String INVBIOS_COMPONENT_ID = "InvBios__COMPONENT_ID";
	public static final String INVBIOS_VERSION = "InvBios__VERSION";
	public static final String INVBIOS_YEAR_OF_INSTALLATION = "InvBios__YEAR_OF_INSTALLATION";
	public static final String INVBIOS_SMBIOS_VERSION = "InvBios__SMBIOS_VERSION";
	//CDROM
	public static final String INVCDROMDRIVE_DRIVE_NAME = "InvCDROMDrive__DRIVE_NAME";
	//Disk Drive
	public static final String INVDISKDRIVE_CAPTION = "InvDiskDrive__CAPTION";
	public static final String INVDISKDRIVE_BYTES_PER_SECTOR = "InvDiskDrive__BYTES_PER_SECTOR";
	public static final String INVDISKDRIVE_SECTOR_PER_TRACK = "InvDiskDrive__SECTOR_PER_TRACK";
	public static final String INVDISKDRIVE_TOTAL_SIZE = "InvDiskDrive__TOTAL_SIZE";
	public static final String INVDISKDRIVE_TOTAL_CYLINDERS = "InvDiskDrive__TOTAL_CYLINDERS";
	public static final String INVDISKDRIVE_TOTAL_SIZE_GB = "InvDiskDrive__TOTAL_SIZE_GB";
	public static final String INVDISKDRIVE_FREE_SPACE_GB = "InvDiskDrive__FREE_SPACE_GB";
	public static final String INVDISKDRIVE_FREE_SPACE = "InvDiskDrive__FREE_SPACE";
	public static final String INVDISKDRIVE_SERIAL_NUMBER = "InvDiskDrive__SERIAL_NUMBER";
	//Monitor
	public static final String INVMONITOR_INSTALLED_YEAR = "InvMonitor__INSTALLED_YEAR";
	public static final String INVMONITOR_PIXELS_PER_INCH_HORIZONTAL = "InvMonitor__PIXELS_PER_INCH_HORIZONTAL";
	public static final String INVMONITOR_SCREEN_WIDTH = "InvMonitor__SCREEN_WIDTH";
	public static final String INVMONITOR_SCREEN_HEIGHT = "InvMonitor__SCREEN_HEIGHT";
	public static final String INVMONITOR_INSTALLED_WEEK = "InvMonitor__INSTALLED_WEEK";
	public static final String INVMONITOR_MONITOR_TYPE = "InvMonitor__MONITOR_TYPE";
	public static final String INVMONITOR_PIXELS_PER_INCH_VERTICAL = "InvMonitor__PIXELS_PER_INCH_VERTICAL";
	public static final String INVMONITOR_PNP_DEVICE_ID = "InvMonitor__PNP_DEVICE_ID";
	public static final String INVMONITOR_MONITOR_SIZE = "InvMonitor__MONITOR_SIZE";
	public static final String INVMONITOR_SERIAL_NUMBER = "InvMonitor__SERIAL_NUMBER";
	//Network
	public static final String INVNETWORKADAPTER_NET_CONNECTION_STATUS = "InvNetworkAdapter__NET_CONNECTION_STATUS";
	public static final String INVNETWORKADAPTER_DNS_SERVER_SEARCH_ORDER = "InvNetworkAdapter__DNS_SERVER_SEARCH_ORDER";
	public static final String INVNETWORKADAPTER_IS_PRIMARY = "InvNetworkAdapter__IS_PRIMARY";
	public static final String INVNETWORKADAPTER_IP_ADDR = "InvNetworkAdapter__IP_ADDR";
	public static final String INVNETWORKADAPTER_IS_DHCP_ENABLED = "InvNetworkAdapter__IS_DHCP_ENABLED";
	public static final String INVNETWORKADAPTER_INDEX = "InvNetworkAdapter__INDEX";
	public static final String INVNETWORKADAPTER_DNS_DOMAIN = "InvNetworkAdapter__DNS_DOMAIN";
	public static final String INVNETWORKADAPTER_DEFAULT_IP_GATEWAY = "InvNetworkAdapter__DEFAULT_IP_GATEWAY";
	public static final String INVNETWORKADAPTER_IP_SUBNET = "InvNetworkAdapter__IP_SUBNET";
	public static final String INVNETWORKADAPTER_DNS_HOST_NAME = "InvNetworkAdapter__DNS_HOST_NAME";
	public static final String INVNETWORKADAPTER_DHCP_SERVER = "InvNetworkAdapter__DHCP_SERVER";
	public static final String INVNETWORKADAPTER_DHCP_LEASE_OBTAINED = "InvNetworkAdapter__DHCP_LEASE_OBTAINED";
	public static final String INVNETWORKADAPTER_DHCP_EXPIRED = "InvNetworkAdapter__DHCP_EXPIRED";
	//Physical Memory
	public static final String INVPHYSICALMEMORY_SPEED = "InvPhysicalMemory__SPEED";
	public static final String INVPHYSICALMEMORY_DEVICE_LOCATOR = "InvPhysicalMemory__DEVICE_LOCATOR";
	public static final String INVPHYSICALMEMORY_CAPACITY = "InvPhysicalMemory__CAPACITY";
	public static final String INVPHYSICALMEMORY_FREQUENCY = "InvPhysicalMemory__FREQUENCY";
	public static final String INVPHYSICALMEMORY_BANK_LABEL = "InvPhysicalMemory__BANK_LABEL";
	public static final String INVPHYSICALMEMORY_MEMORY_TYPE = "InvPhysicalMemory__MEMORY_TYPE";
	//PCMCIA Controller Devices
	public static final String INVPCMCIACONTROLLER_IS_USER_CONFIG = "InvPCMCIAController__IS_USER_CONFIG";
	//PCMCIA Error Codes
	public static final String PCMCIAERRORCODE_DISPLAY_LABEL = "PCMCIAErrorCode__DISPLAY_LABEL";
	//PointingDevHandedness
	public static final String POINTINGDEVHANDEDNESS_DISPLAY_LABEL = "PointingDevHandedness__DISPLAY_LABEL";
	//PointingDevType
	public static final String POINTINGDEVTYPE_DISPLAY_LABEL = "PointingDevType__DISPLAY_LABEL";
	//Mouse
	public static final String INVMOUSE_DEVICE_INTERFACE = "InvMouse__DEVICE_INTERFACE";
	public static final String INVMOUSE_LOCATION_INFORMATION = "InvMouse__LOCATION_INFORMATION";
	public static final String INVMOUSE_DRIVER_INF_DATE = "InvMouse__DRIVER_INF_DATE";
	public static final String INVMOUSE_NUMBER_OF_BUTTONS = "InvMouse__NUMBER_OF_BUTTONS";
	public static final String INVMOUSE_HARDWARE_ID = "InvMouse__HARDWARE_ID";
	public static final String INVMOUSE_LOCATION_PATH = "InvMouse__LOCATION_PATH";
	//Printer
	public static final String INVPRINTER_CAPTION = "InvPrinter__CAPTION";
	public static final String INVPRINTER_LOCATION = "InvPrinter__LOCATION";
	public static final String INVPRINTER_IS_SHARED_PRINTER = "InvPrinter__IS_SHARED_PRINTER";
	public static final String INVPRINTER_DRIVER_NAME = "InvPrinter__DRIVER_NAME";
	public static final String INVPRINTER_NETWORK = "InvPrinter__NETWORK";
	public static final String INVPRINTER_SERVER_NAME = "InvPrinter__SERVER_NAME";
	public static final String INVPRINTER_LOCAL = "InvPrinter__LOCAL";
	public static final String INVPRINTER_DEFAULT = "InvPrinter__DEFAULT";
	public static final String INVPRINTER_PRINTER_STATUS = "InvPrinter__PRINTER_STATUS";
	public static final String INVPRINTER_HORIZONTAL_RESOLUTION = "InvPrinter__HORIZONTAL_RESOLUTION";
	public static final String INVPRINTER_PORT_NAME = "InvPrinter__PORT_NAME";
	public static final String INVPRINTER_PRINTER_STATE = "InvPrinter__PRINTER_STATE";
	public static final String INVPRINTER_VERTICAL_RESOLUTION = "InvPrinter__VERTICAL_RESOLUTION";
	/**
	 * This is the only Inv-prefixed column-style text whose column part is camelCase (userName);
	 * every other one here is upper-case after the double underscore.
	 */
	public static final String INVPRINTER_USER_NAME = "InvPrinter__userName";
	// Processor
	public static final String INVPROCESSOR_CLOCK_SPEED = "InvProcessor__CLOCK_SPEED";
	public static final String INVPROCESSOR_VOLTAGE_CAPABILITY = "InvProcessor__VOLTAGE_CAPABILITY";
	public static final String INVPROCESSOR_NO_OF_CORES = "InvProcessor__NO_OF_CORES";
	public static final String INVPROCESSOR_STEPPING = "InvProcessor__STEPPING";
	public static final String INVPROCESSOR_FAMILY = "InvProcessor__FAMILY";
	public static final String INVPROCESSOR_VERSION = "InvProcessor__VERSION";
	public static final String INVPROCESSOR_CHIP_SOCKET_TYPE = "InvProcessor__CHIP_SOCKET_TYPE";
	//Serial Port
	public static final String INVSERIALPORT_IS_BINARY_DATA_TRANSFERED = "InvSerialPort__IS_BINARY_DATA_TRANSFERED";
	public static final String INVSERIALPORT_DEVICE_ID = "InvSerialPort__DEVICE_ID";
	public static final String INVSERIALPORT_MAX_BAUD_RATE = "InvSerialPort__MAX_BAUD_RATE";
	//Motherboard
	public static final String INVMOTHERBOARD_VERSION = "InvMotherboard__VERSION";
	public static final String INVMOTHERBOARD_INSTALL_DATE = "InvMotherboard__INSTALL_DATE";
	public static final String INVMOTHERBOARD_HOSTING_BOARD = "InvMotherboard__HOSTING_BOARD";
	public static final String INVMOTHERBOARD_PART_NUMBER = "InvMotherboard__PART_NUMBER";
	public static final String INVMOTHERBOARD_MODEL = "InvMotherboard__MODEL";
	public static final String INVMOTHERBOARD_SECONDARY_BUS_TYPE = "InvMotherboard__SECONDARY_BUS_TYPE";
	public static final String INVMOTHERBOARD_SERIAL_NUMBER = "InvMotherboard__SERIAL_NUMBER";
	public static final String INVMOTHERBOARD_PRIMARY_BUS_TYPE = "InvMotherboard__PRIMARY_BUS_TYPE";
	public static final String INVMOTHERBOARD_PRODUCT = "InvMotherboard__PRODUCT";
	// Mapped Logical Disk
	public static final String INVMAPPEDLOGICALDISK_ACCESS_MASK = "InvMappedLogicalDisk__ACCESS_MASK";
	public static final String INVMAPPEDLOGICALDISK_FREE_SPACE = "InvMappedLogicalDisk__FREE_SPACE";
	public static final String INVMAPPEDLOGICALDISK_SIZE = "InvMappedLogicalDisk__SIZE";
	public static final String INVMAPPEDLOGICALDISK_CONNECTION_STATE = "InvMappedLogicalDisk__CONNECTION_STATE";
	public static final String INVMAPPEDLOGICALDISK_PERSISTENT = "InvMappedLogicalDisk__PERSISTENT";
	public static final String INVMAPPEDLOGICALDISK_RESOURCE_TYPE = "InvMappedLogicalDisk__RESOURCE_TYPE";
	public static final String INVMAPPEDLOGICALDISK_FREE_SPACE_GB = "InvMappedLogicalDisk__FREE_SPACE_GB";
	public static final String INVMAPPEDLOGICALDISK_DEVICE_ID = "InvMappedLogicalDisk__DEVICE_ID";
	public static final String INVMAPPEDLOGICALDISK_REMOTE_PATH = "InvMappedLogicalDisk__REMOTE_PATH";
	public static final String INVMAPPEDLOGICALDISK_SIZE_GB = "InvMappedLogicalDisk__SIZE_GB";
	public static final String INVMAPPEDLOGICALDISK_FILE_SYSTEM = "InvMappedLogicalDisk__FILE_SYSTEM";
	public static final String INVMAPPEDLOGICALDISK_PROVIDER_NAME = "InvMappedLogicalDisk__PROVIDER_NAME";
	public static final String INVMAPPEDLOGICALDISK_DISPLAY_TYPE = "InvMappedLogicalDisk__DISPLAY_TYPE";
	public static final String INVMAPPEDLOGICALDISK_USER_NAME = "InvMappedLogicalDisk__USER_NAME";
	// TPM Details
	public static final String INVTPM_MANUFACTURER_VERSION = "InvTPM__MANUFACTURER_VERSION";
	public static final String INVTPM_IS_ACTIVATED = "InvTPM__IS_ACTIVATED";
	public static final String INVTPM_IS_OWNED = "InvTPM__IS_OWNED";
	public static final String INVTPM_SPEC_VERSION = "InvTPM__SPEC_VERSION";
	public static final String INVTPM_IS_ENABLED = "InvTPM__IS_ENABLED";
	// Hardware Summary Details
	public static final String INVHW_COMPONENT_TYPE = "InvHW__COMPONENT_TYPE";
	public static final String INVHW_DETECTED_TIME = "InvHW__DETECTED_TIME";
	public static final String INVHW_HW_NAME = "InvHW__HW_NAME";
	/**
	 * This text equals GENERAL_INVMANUFACTURER_MANUFACTURER_NAME's text minus the GENERAL_ prefix.
	 * The two are different strings, so each matches only the form it spells.
	 */
	public static final String INVMANUFACTURER_MANUFACTURER_NAME = "InvManufacturer__MANUFACTURER_NAME";
	public static final String INVMANUFACTURER_MANUFACTURER_ID = "InvManufacturer__MANUFACTURER_ID";
	public static final String INVHWCOMPONENT_COMPONENT_DESC = "InvHWComponent__COMPONENT_DESC";
	public static final String INVHW_HW_ID = "InvHW__HW_ID";
	public static final String INVHWCOMPONENT_COMPUTER_ID = "InvHWComponent__COMPUTER_ID";
	public static final String INVHWCOMPONENT_DEVICE_ID = "InvHWComponent__DEVICE_ID";
	public static final String INVHWCOMPONENT_COMPONENT_STATUS_DESCRIPTION = "InvHWComponent__COMPONENT_STATUS_DESCRIPTION";
	public static final String INVHARDWARETYPE_DESCRIPTION = "InvHardwareType__DESCRIPTION";
	public static final String INVHWCOMPONENT_COMPONENT_STATUS = "InvHWComponent__COMPONENT_STATUS";

	//Security Details
	public static final String SECURITY_LOGICAL_DRIVE = "LOGICAL_DRIVE";
	/**
	 * The security texts drop the SECURITY_ prefix of their constant names; for example,
	 * SECURITY_LOCK_STATUS holds LOCK_STATUS. The prefix keeps the names apart from camelCase
	 * constants such as LOCK_STATUS (lockStatus) and LICENSE_STATUS (licenseStatus).
	 */
	public static final String SECURITY_LOCK_STATUS = "LOCK_STATUS";
	public static final String SECURITY_ENCRYPTION_STATUS = "ENCRYPTION_STATUS";
	public static final String SECURITY_PROTECTION_STATUS = "PROTECTION_STATUS";
	public static final String SECURITY_ENCRYPTION_METHOD = "ENCRYPTION_METHOD";
	public static final String SECURITY_VOLUME_TYPE = "VOLUME_TYPE";
	public static final String SECURITY_RECOVERY_KEY_STATUS = "RECOVERY_KEY_STATUS";
	/**
	 * SECURITY_VERSION_VALUE and VERSION_VALUE both hold VERSION, and SECURITY_MANUFACTURER_VALUE
	 * and MANUFACTURER_VALUE both hold MANUFACTURER. Equal texts are interchangeable at run time,
	 * so changing one constant of a pair alone makes them diverge.
	 */
	public static final String SECURITY_VERSION_VALUE = "VERSION";
	public static final String SECURITY_INSTALLATION_PATH = "INSTALLATION_PATH";
	public static final String SECURITY_LICENSE_STATUS = "LICENSE_STATUS";
	public static final String SECURITY_LAST_ACCESS_TIME = "LAST_ACCESS_TIME";
	public static final String SECURITY_MANUFACTURER_VALUE = "MANUFACTURER";

	public static final String SECURITY_ANTIVIRUS_NAME= "ANTIVIRUS_NAME";
	public static final String SECURITY_DOMAIN_PROFILE_STATUS= "DOMAIN_PROFILE_STATUS";
	public static final String SECURITY_STANDARD_PROFILE_STATUS= "STANDARD_PROFILE_STATUS";
	public static final String SECURITY_IS_EXTERNAL_FIREWALL_ENABLED= "IS_EXTERNAL_FIREWALL_ENABLED";
	public static final String SECURITY_PUBLIC_PROFILE_STATUS= "PUBLIC_PROFILE_STATUS";
	public static final String SECURITY_EXTERNAL_FIREWALL_NAME= "EXTERNAL_FIREWALL_NAME";
	public static final String SECURITY_FIREWALL_NAME= "FIREWALL_NAME";
	public static final String SECURITY_LAST_UPDATED_TIME= "LAST_UPDATED_TIME";
    public static final String MANUFACTURER= "manufacturer";
    public static final String LOGICAL_DRIVE_NAME= "logicalDriveName";
    public static final String LOCK_STATUS= "lockStatus";
    public static final String ENCRYPTION_STATUS= "encryptionStatus";
    public static final String PROTECTION_STATUS= "protectionStatus";
    public static final String LAST_UPDATED_TIME= "lastUpdatedTime";
    public static final String ENCRYPTION_METHOD= "encryptionMethod";
    public static final String LOGICAL_DISK_TYPE= "logicalDiskType";
    public static final String RECOVERY_KEY_STATUS= "recoveryKeyStatus";
    public static final String BITLOCKER_DETAILS= "bitLockerDetails";
    /**
     * Both constant names start with BITLOCKER, but the texts are recoveryKeyAccessible and, for
     * the section, bitLockerDetails. RECOVERY_KEY_STATUS (recoveryKeyStatus) is a third, separate
     * key.
     */
    public static final String BITLOCKER_KEY_ACCESSIBLE= "recoveryKeyAccessible";

    public static final String ANTIVIRUS_INSTALLED_PATH="antiVirusInstalledPath";
    public static final String ANTIVIRUS_VERSION= "antiVirusVersion";
    public static final String MAC_FILEVAULT_DETAILS= "macFileVaultDetails";
    public static final String MAC_FILEVAULT_NAME= "fileVaultName";
    public static final String MAC_FILEVAULT_HAS_PRIVATE_KEY= "hasPrivateKey";
    public static final String MAC_FILEVAULT_HAS_INSTITUTIONAL_KEY= "hasInstitutionalKey";
    public static final String MAC_FILEVAULT_AUTHENTICATED_USERS= "authenticatedUsers";
    public static final String MAC_FILEVAULT_SUPPORT_AUTH_RESTART= "supportForAuthRestart";

    public static final String MAC_FIREWALL_DETAILS= "macFirewallDetails";
    /**
     * MAC_FIREWALL_NAME and FIREWALL_NAME both hold firewallName. A payload keyed by this text
     * cannot tell which constant was used to write it.
     */
    public static final String MAC_FIREWALL_NAME= "firewallName";
    public static final String MAC_FIREWALL_GLOBAL_STATE= "globalState";
    public static final String MAC_FIREWALL_STEALTH_ENABLED= "stealthEnabled";
    public static final String MAC_FIREWALL_ALLOW_DOWNLOAD_SIGNED= "allowDownloadSigned";

    public static final String LAST_ACCESSED_TIME= "lastAccessedTime";
    public static final String ANTIVIRUS_NAME= "antiVirusName";
    public static final String ANTIVIRUS_DETAILS= "antiVirusDetails";
    public static final String FIREWALL_NAME= "firewallName";
    public static final String FIREWALL_VERSION= "firewallVersion";
    public static final String PUBLIC_PROFILE_STATUS="publicProfileStatus";
    public static final String EXTERNAL_FIREWALL_NAME= "externalFirewallName";
    public static final String WINDOWS_FIREWALL_DETAILS= "windowsFirewallDetails";
    public static final String INSTALLATION_PATH= "installationPath";
    public static final String EXTERNAL_FIREWALL_DETAILS= "externalFirewallDetails";
    public static final String DOMAIN_PROFILE_STATUS= "domainProfileStatus";
    /**
     * Despite the constant name, the key text is privateProfileStatus, while
     * SECURITY_STANDARD_PROFILE_STATUS holds STANDARD_PROFILE_STATUS. The pair links the
     * upper-case STANDARD text to the camelCase private key.
     */
    public static final String STANDARD_PROFILE_STATUS= "privateProfileStatus";
    public static final String IS_EXTERNAL_FIREWALL_ENABLED= "isExternalFirewallEnabled";

	//Video Controller
	public static final String INVVIDEOCONTROLLER_HORIZONTAL_RESOLUTION = "InvVideoController__HORIZONTAL_RESOLUTION";
	public static final String INVVIDEOCONTROLLER_ADAPTER_RAM = "InvVideoController__ADAPTER_RAM";
	public static final String INVVIDEOCONTROLLER_VIDEO_PROCESSOR = "InvVideoController__VIDEO_PROCESSOR";
	/**
	 * The video controller names share the words of the existing keys: INSTALL_DATE and
	 * DRIVER_VERSION match installedDate and driverVersion from the motherboard group. The
	 * resolution names match the printer group's horizontalResolution and verticalResolution.
	 */
	public static final String INVVIDEOCONTROLLER_INSTALL_DATE = "InvVideoController__INSTALL_DATE";
	public static final String INVVIDEOCONTROLLER_DRIVER_VERSION = "InvVideoController__DRIVER_VERSION";
	public static final String INVVIDEOCONTROLLER_VERTICAL_RESOLUTION = "InvVideoController__VERTICAL_RESOLUTION";
	public static final String INVVIDEOCONTROLLER_COMPATIBILITY = "InvVideoController__COMPATIBILITY";
	//Modem File Columns
	public static final String INVPOTSMODEM_TYPE = "InvPOTSModem__TYPE";
	/**
	 * The five InvPOTSModem__ names line up by order with the five modem keys below: TYPE with
	 * modemType, ATTACHED_TO_PORT with attachedTo, the two baud rates with baudRateToPhone and
	 * baudRateToPort, and MODEL with modemModel.
	 */
	public static final String INVPOTSMODEM_ATTACHED_TO_PORT = "InvPOTSModem__ATTACHED_TO_PORT";
	public static final String INVPOTSMODEM_MAX_BAUD_RATE_TO_PHONE = "InvPOTSModem__MAX_BAUD_RATE_TO_PHONE";
	public static final String INVPOTSMODEM_MAX_BAUD_RATE_TO_PORT = "InvPOTSModem__MAX_BAUD_RATE_TO_PORT";
	public static final String INVPOTSMODEM_MODEL = "InvPOTSModem__MODEL";
	//ModemBean DetailKeys
	public static final String MODEM_TYPE = "modemType";
	public static final String ATTACHED_TO = "attachedTo";
	public static final String BAUD_RATE_TO_PHONE = "baudRateToPhone";
	public static final String BAUD_RATE_TO_PORT = "baudRateToPort";
	public static final String MODEM_MODEL = "modemModel";


	//Service Summary
	public static final String SERVICE_COMPONENT_ID ="serviceComponentID";
	public static final String SERVICE_DISPLAY_NAME = "serviceDisplayName";
	public static final String SERVICE_DESCRIPTION = "serviceDescription";
	public static final String SERVICE_NAME = "serviceName";
	public static final String SERVICE_ID = "serviceID";
	public static final String SERVICE_PATH = "servicePath";
	public static final String SERVICE_TYPE = "serviceType";
	public static final String SERVICE_START_MODE = "serviceStartMode";
	public static final String LOGON_NAME = "logonName";
	public static final String SERVICE_STATE = "serviceState";

	//User Summary
	public static final String USER_COMPONENT_ID = "userComponentID";
	public static final String ACCOUNT_TYPE = "accountType";
	public static final String USER_FULL_NAME_WITH_DOMAIN = "userFullNameWithDomain";
	public static final String DESCRIPTION = "description";
	public static final String IS_DISABLED = "isDisabled";
	public static final String USER_DOMAIN = "userDomain";
	public static final String USER_FULL_NAME = "userFullName";
	public static final String IS_LOCAL_ACCOUNT = "isLocalAccount";
	public static final String IS_LOCKED_OUT = "isLockedOut";
	public static final String USER_NAME = "userName";
	public static final String USER_ID = "userID";
	public static final String IS_PASSWORD_CHANGEABLE = "isPasswordChangeable";
	public static final String PASSWORD_EXPIRES = "passwordExpires";
	public static final String IS_PASSWORD_REQUIRED = "isPasswordRequired";
	public static final String USER_SID = "userSID";
	public static final String USER_SID_TYPE = "userSidType";
	public static final String USER_STATUS = "userStatus";
	/**
	 * Active, Degraded, Disabled and Enabled are capitalised value texts, like Yes and No. They
	 * differ from the key texts such as isDisabled and userStatus, and equality against them is
	 * case-sensitive.
	 */
	public static final String ACTIVE = "Active";
	public static final String DEGRADED = "Degraded";
	public static final String DISABLED = "Disabled";
	public static final String ENABLED = "Enabled";

	//Group Summary
	public static final String GROUP_COMPONENT_ID = "groupComponentID";
	public static final String GROUP_DESCRIPTION = "groupDescription";
	public static final String GROUP_NAME = "groupName";
	public static final String GROUP_ID = "groupID";
	public static final String GROUP_DOMAIN = "groupDomain";
	public static final String IS_LOCAL_GROUP = "isLocalGroup";
	public static final String GROUP_SID = "groupSID";
	public static final String GROUP_STATUS = "groupStatus";
	public static final String GROUP_INFO = "groupInfo";
	public static final String GROUP_MEMBERS_DETAILS = "groupMembersDetails";

	//Shared Permissions Summary
	public static final String SHARED_USER_NAME = "sharedUserName";
	public static final String HAS_READ_ACCESS = "hasReadAccess";
	public static final String HAS_WRITE_ACCESS = "hasWriteAccess";
	public static final String HAS_FULL_CONTROL = "hasFullControl";
	public static final String SHARE_NAME = "shareName";
	public static final String SHARE_ID = "shareID";
	public static final String SHARE_PATH = "sharePath";
	public static final String MAX_ALLOWED = "maxAllowed";
	public static final String SHARE_DETAILS = "shareDetails";
	public static final String SHARED_PERMISSIONS_DETAILS = "sharedPermissionsDetails";

	//Scan History Summary
	public static final String AUDIT_TIME = "auditTime";
	public static final String AUDIT_ID = "auditID";
	public static final String SCAN_TYPE = "scanType";
	public static final String HARDWARE_ADDED_COUNT = "hardwareAddedCount";
	public static final String HARDWARE_REMOVED_COUNT = "hardwareRemovedCount";
	public static final String SOFTWARE_ADDED_COUNT = "softwareAddedCount";
	public static final String SOFTWARE_REMOVED_COUNT = "softwareRemovedCount";
	public static final String SCAN_HISTORY_DETAILS   = "scanHistoryDetails";
	/**
	 * Two spellings coexist for the scan history lists and counts: hwAddedList and
	 * hardwareAddedList, and swAddedCount and softwareAddedCount. The hw/sw keys and the
	 * hardware/software keys never match each other.
	 */
	public static final String HW_ADDED_LIST = "hwAddedList";
	public static final String HW_REMOVED_LIST = "hwRemovedList";
	public static final String HW_ADDED_COUNT = "hwAddedCount";
	public static final String HW_REMOVED_COUNT = "hwRemovedCount";
	public static final String SW_ADDED_LIST = "swAddedList";
	public static final String SW_REMOVED_LIST = "swRemovedList";
	public static final String SW_ADDED_COUNT = "swAddedCount";
	public static final String SW_REMOVED_COUNT = "swRemovedCount";
	public static final String HARDWARE_ADDED_LIST = "hardwareAddedList";
	public static final String HARDWARE_REMOVED_LIST = "hardwareRemovedList";
	public static final String SOFTWARE_ADDED_LIST = "softwareAddedList";
	public static final String SOFTWARE_REMOVED_LIST = "softwareRemovedList";
	/**
	 * The _VALUE rule again: each of these equals its constant name without the suffix.
	 * HARDWARE_TYPE_VALUE holds HARDWARE_TYPE, and LICENSE_TYPE_VALUE holds LICENSE_TYPE, while
	 * LICENSE_TYPE holds licenseType.
	 */
	public static final String HARDWARE_NAME_VALUE ="HARDWARE_NAME";
	public static final String	MANUFACTURER_VALUE ="MANUFACTURER";
	public static final String	HARDWARE_TYPE_VALUE ="HARDWARE_TYPE";
	public static final String	MESSAGE_VALUE="MESSAGE";
	public static final String	LICENSE_TYPE_VALUE="LICENSE_TYPE";
	public static final String	SOFTWARE_NAME_VALUE ="SOFTWARE_NAME";
	public static final String	VERSION_VALUE ="VERSION";
	public static final String	ACCESS_TYPE_VALUE ="ACCESS_TYPE";
	public static final String	INSTALLED_DATE_VALUE="INSTALLED_DATE";
	public static final String	USAGE_VALUE ="USAGE";
	public static final String SOFTWARE_MANUFACTURER	= "softwareManufacturer";
	public static final String SOFTWARE_NAME			= "softwareName";
	public static final String SOFTWARE_VERSION		= "softwareVersion";
	public static final String SOFTWARE_TYPE			= "softwareType";
	public static final String EDITION_TYPE			= "editionType";
	public static final String ACCESS_TYPE				= "accessType";
	/**
	 * Three texts cover access type: accessType (ACCESS_TYPE), accessTypeInString
	 * (ACCESS_TYPE_STRING) and ACCESS_TYPE (ACCESS_TYPE_VALUE). Each is matched separately.
	 */
	public static final String ACCESS_TYPE_STRING		= "accessTypeInString";
	public static final String SOFTWARE_USAGE			= "softwareUsage";
	public static final String MESSAGE = "message";;


	//General Summary
	public static final String LAST_SCAN_INITIATED_TIME = "lastScanInitiatedTime";
	public static final String LAST_SUCCESSFUL_SCAN_TIME = "lastSuccessfulScanTime";
	public static final String LAST_BOOT_TIME = "lastBootTime";
	public static final String LAST_LOGGED_USER = "lastLoggedUser";
	public static final String CURRENT_LOGGED_USER = "currentLoggedUser";

	//License Summary
	public static final String TOTAL_INSTALLATIONS = "totalInstallations";
	public static final String MANAGED_INSTALLATIONS = "managedInstallations";
	public static final String LICENSE_OWNER = "licenseOwner";
	/**
	 * SOFTWARE_ID_VALUE holds SOFTWARE_ID, while SOFTWARE_ID holds softwareID and SOFTWARE_IDS
	 * holds softwareIDs. This follows the _VALUE rule even though the constant sits in the license
	 * group.
	 */
	public static final String SOFTWARE_ID_VALUE = "SOFTWARE_ID";
	public static final String LICENSE_DETAILS_ID = "licenseDetailsID";
	public static final String LICENSE_NAME = "licenseName";
	public static final String LICENSED_TO	= "licensedTo";
	public static final String NO_OF_COPIES_PURCHASED = "noOfCopiesPurchased";
	public static final String PURCHASED_DATE = "purchasedDate";
	public static final String EXPIRY_DATE	= "expiryDate";
	public static final String INVOICE_FILE_NAME	= "invoiceFileName";
	public static final String LICENSE_FILE_NAME	= "licenseFileName";
	public static final String INVOICE_FILE		= "invoiceFile";
	public static final String LICENSE_FILE		= "licenseFile";
	public static final String PO_FILE	= "purchaseOrderCopy";
	public static final String LICENSE_COST	= "licenseCost";
	public static final String INVOICE_NUMBER	= "invoiceNumber";
	public static final String PO_NUMBER = "purchaseOrderNumber";
	public static final String LIC_REF_NUMBER = "licenseReferenceNumber";
    /**
     * The key text is just vendor, with none of the license prefix that the neighbouring keys such
     * as licenseEdition and licenseKey carry.
     */
    public static final String LICENSE_VENDOR= "vendor";
    public static final String LICENSE_EDITION= "licenseEdition";
    public static final String REMARKS="remarks";
    public static final String LICENSE_KEY="licenseKey";
    public static final String LICENSE_EDITION_NAME="licenseEditionName";
    public static final String LICENSE_METRIC="licenseMetric";
    public static final String LICENSE_SUBSCRIPTION_TYPE="licenseSubscriptionType";
    public static final String LICENSE_EDITION_IN_USE="licenseEditionInUse";
    public static final String ASSOCIATED_COMPUTERS="associatedComputers";
    public static final String MAPPED_COMPUTER_COUNT="mappedComputerCount";
    public static final String COMPLIANCE_STATUS="complianceStatus";
    public static final String COMPLIANCE_STATUS_TYPE="complianceStatusType";
    public static final String LICENSE_DETAILS="licenseDetails";
    public static final String IS_INVENTORY_SCAN_DONE="isInventoryScanDone";
    public static final String DRIVE_NAME="driveName";



    //Hardware And Software Changes Alert
	public static final String ALERT_TYPE = "alertType";
	/**
	 * In these alert constants the text equals the constant name. For example, LIC_EXPIRED holds
	 * LIC_EXPIRED, so the run-time text reads the same as the identifier in the source.
	 */
	public static final String PROHIBITED_SW = "PROHIBITED_SW";
	public static final String PROHIBITED_SOFTWARE_ALERT = "PROHIBITED_SOFTWARE_ALERT";
	public static final String LIC_EXPIRED = "LIC_EXPIRED";
	public static final String EXPIRED_LICENSE_ALERT = "EXPIRED_LICENSE_ALERT";
	public static final String LICENSE_ABT_TO_EXPIRE = "LICENSE_ABT_TO_EXPIRE";
	public static final String UNDER_LICENSE_ALERT = "UNDER_LICENSE_ALERT";
	public static final String UNDER_LICENSED = "UNDER_LICENSED";
	public static final String COUNT = "count";
	public static final String PARAM_NAME = "paramName";
	public static final String SHOW_ALERT = "showAlert";
	public static final String EXPIRED_LICENSE_MESSAGE = "expiredLicenseMessage";
	public static final String LICENSE_ABT_TO_EXPIRE_MESSAGE = "licenseAbtToExpireMessage";
	public static final String UNDER_LICENSED_MESSAGE = "underLicensedMessage";
	public static final String PROHIBITED_SOFTWARE_MESSAGE = "prohibitedSoftwareMessage";
	public static final String PARENT_SOFTWARE_ID = "parentSoftwareID";

	//License Summary Extension
	public static final String  LICENSEDITIONID			= "licenseEditionID";


	//KeysforAddInstallation
	public static final String SELECTED_COMPUTERS_LIST = "selectedComputerList";
	public static final String CSV_FILE	= "csvFile";
	public static final String	ENABLE_AUTO_GROUP		= "enableAutoGroup";
	public static final String	VERSION_REGEX		= "versionRegex";
	public static final String	PREVIOUS_PARENT_SOFTWARE_ID		= "previousParentSoftwareID";

	//Store

	public static final String	STORE_ID		= "storeID";
	public static final String	STORE_NAME		= "storeName";
	public static final String	SCAN_COMPLETED		= "scanCompleted";
	public static final String DOMAINS = "domains";
	/**
	 * CLIENTS and TECHNICIAN_ID are upper-case texts among camelCase keys such as storeID and
	 * ruleName. They follow the bare upper-case form, not the camelCase one.
	 */
	public static final String CLIENTS = "CLIENTS";
	public static final String TECHNICIAN_ID = "TECHNICIAN_ID";
	public static final String RULE_ID ="ruleID";
	public static final String RULE_NAME = "ruleName";
	// App_Control
	public static final String FILE_EXTENSIONS = "fileExtensions";
	/**
	 * Custom group names come in three forms. The upper-case texts are CUSTOM_GP_ID and
	 * CUSTOM_GP_NAME. The camelCase keys are customGroupID and customGroupName. The short
	 * camelCase keys cgId and cgName sit at the end of the class. None of these texts equals
	 * another.
	 */
	public static final String CUSTOM_GP_ID		= "CUSTOM_GP_ID";
	public static final String CUSTOM_GP_NAME		= "CUSTOM_GP_NAME";
	public static final String	CUSTOM_GROUP_NAME		= "customGroupName";
	public static final String CUSTOM_GROUP_ID = "customGroupID";
	public static final String POLICY_DESCRIPTION = "policyDescription";
	public static final String EXISTING_APP_IDS = "existingAppIDs";
	public static final String DELETED_APP_IDS = "deletedAppIDs";
	public static final String NEW_APPLICATIONS = "newApplications";
	public static final String EDITED_APPLICATIONS = "editedApplications";
	public static final String COLLECTION_ID = "collectionId";
	public static final String TARGET_CHANGED = "targetChanged";
	public static final String TIME = "time";
	public static final String NEW_POLICY_MSG = "newPolicyMsg";
	public static final String APPLICATION_ID = "applicationID";
	public static final String APPLICATION_NAME = "applicationName";
	public static final String APPLICATION_VERSION = "applicationVersion";
	public static final String BLOCK_METHOD = "blockMethod";
	public static final String LAST_MODIFIED_TIME = "lastModifiedTime";
	public static final String CREATED_TIME = "createdTime";
	/**
	 * lastModifiedTimeInMs is its own key beside lastModifiedTime. A reader of one key does not
	 * get the other's value.
	 */
	public static final String LAST_MODIFIED_TIME_IN_MS = "lastModifiedTimeInMs";
	public static final String PATHRULEDATA = "pathRuleData";
	public static final String PATH = "path";
	public static final String HASH = "hash";
	public static final String HASHRULEDATA = "hashRuleData";
	public static final String EXECUTABLENAME = "executableName";
	public static final String FILESIZE = "fileSize";
	public static final String MD5HASH = "md5Hash";
	public static final String SHA256HASH = "sha256Hash";
	public static final String IS_ERROR_RECORD = "isErrorRecord";
	/**
	 * Unlike the two constants below it, whose texts equal their names, IS_EDITED_APP holds
	 * IS_EDITED.
	 */
	public static final String IS_EDITED_APP = "IS_EDITED";
	public static final String IS_POLICY_DESCRIPTION_PRESENT="IS_POLICY_DESCRIPTION_PRESENT";
	public static final String IS_VERSION_PRESENT="IS_VERSION_PRESENT";
	public static final String	ENABLE_SW_LICENSE_ALERT		= "ENABLE_SW_LICENSE_ALERT";
	//Alerts
	public static final String SHOW_SDP_CONFIGURE_MSG_ALERT 	 = "SHOW_SDP_CONFIGURE_MSG_ALERT";
	public static final String SHOW_PENDING_MSG_ALERT 				= "SHOW_PENDING_MSG_ALERT";
	public static final String SHOW_AUTO_UNINSTALL_ALERT 		= "SHOW_AUTO_UNINSTALL_ALERT";

	//Email Alert
	public static final String EXCLUDED_CUSTOM_GROUPS = "excludedCustomGroups";
	public static final String EXCLUDED_COMPUTERS = "excludedComputers";
	public static final String SEND_EMAIL_TO = "sendEmailTo";
	public static final String SUBJECT = "subject";
	public static final String SENDER_NAME = "senderName";
	public static final String EMAIL_ENABLED = "emailEnabled";
	public static final String EMPTY_STRING	 = "";
	public static final String ADMIN_MAIL_DETAILS = "adminMailDetails";
	public static final String USER_MAIL_DETAILS = "userMailDetails";
	public static final String USER = "user";

	public static final String PROHIBITED = "prohibited";

	public static final String ENABLE_AUTO_UNINSTALLATION			= "enableAutoUninstallation";
	public static final String STARTUP_UNINSTALL_SOFTWARE_COUNT	= "startupUninstallSoftwareCount";
	public static final String ENABLE_NATIVE_ALERT					= "enableNativeAlert";
	public static final String NATIVE_UNINSTALL_MESSAGE			= "nativeUninstallMessage";
	public static final String NO_OF_DAYS_TO_WAIT_TO_UNINSTALL			= "noOfDaysToWaitToUninstall";
	public static final String PRODUCT_NAME							= "productName";

	/**
	 * FILE_NAME here and FILENAME in the software audit group both hold fileName. They are
	 * interchangeable at run time.
	 */
	public static final String FILE_NAME							= "fileName";
	public static final String ORIGINAL_FILE_NAME					= "originalFileName";
	public static final String FILE_VERSION						= "fileVersion";
	public static final String COMMENTS							= "comments";
    public static final String USAGE_COUNT="usageCount";
    public static final String USAGE_TIME_HRS="usageTimeHrs";
    //licenseImport
    public static final String IMPORT_LICENSE_COUNT="importLicenseCount";
    public static final String IMPORT_SUCCESS_COUNT="importSuccessCount";
    //licenseDelete
    public static final String DELETE_SUCCESS_COUNT="deleteSuccessCount";
    public static final String DELETE_TOTAL_COUNT="deleteTotalCount";
    public static final String ADDED="added";
    public static final String REMOVED="removed";
    public static final String SOFTWARE="software";
    public static final String HARDWARE="hardware";
    public static final String LICENSE="license";
    /**
     * These single-word keys are lowercase or camelCase: software, hardware, license, diskSpace
     * and certificate. They differ from the upper-case names such as HARDWARE_COUNT.
     */
    public static final String DISKSPACE="diskSpace";
    public static final String CERTIFICATE="certificate";
    //Alert Config

    public static final String LICENSE_USAGE_LIMIT="licenseUsageLimit";
    /**
     * logicalDiskFreeSpace and hardDiskFreeSpace are separate keys, just as logicalPartition and
     * hardDisk are separate device keys further down.
     */
    public static final String LOGICAL_DISK_FREE_SPACE="logicalDiskFreeSpace";
    public static final String HARD_DISK_FREE_SPACE="hardDiskFreeSpace";
    public static final String CERTIFICATE_EXPIRY="certificateExpiry";
    public static final String EXPIRY_ALERT_DAYS="expiryAlertDays";
    public static final String LICENSE_PERCENT="licensePercent";
    public static final String ALERT_ID="alertID";
    public static final String ALERT_NAME="alertName";
    public static final String HARDWARE_ADDED="hardwareAdded";
    public static final String MONITOR="monitor";
    public static final String KEYBOARD="keyboard";
    public static final String SOUND_DEVICE="soundDevice";
    public static final String POINTING_DEVICE="pointingDevice";
    public static final String PRINTER="printer";
    public static final String HARD_DISK="hardDisk";
    public static final String CDROM_DRIVE="cdromDrive";
    public static final String LOGICAL_PARTITION="logicalPartition";
    public static final String MAPPED_LOGICAL_DISK="mappedLogicalDisk";
    public static final String PHYSICAL_MEMORY="physicalMemory";
    public static final String USB_CONTROLLER="usbController";
    public static final String VIDEO_CONTROLLER="videoController";
    public static final String IDE_CONTROLLER="ideController";
    public static final String PCMCIA_CONTROLLER="pcmciaController";
    public static final String NETWORK_ADAPTER="networkAdapter";
    public static final String MODEM="modem";
    public static final String SERIAL_PORT="serialPort";
    public static final String PARALLER_PORT="parallerPort";
    public static final String USB_HUB="usbHub";
    public static final String BIOS="bios";
    public static final String PROCESSOR="processor";
    public static final String MOTHER_BOARD="motherBoard";
    public static final String BATTERY="battery";
    public static final String HARDWARE_REMOVED="hardwareRemoved";
    //App Control
    public static final String ALL_SOFTWARE="allSoftware";
    public static final String COMMERCIAL_SOFTWARE="commercialSoftware";
    public static final String PROHIBITED_SOFTWARE="prohibitedSoftware";
    /**
     * UNDER_LICENSE holds underLicense, while UNDER_LICENSED holds UNDER_LICENSED and
     * UNDER_LICENSE_ALERT holds UNDER_LICENSE_ALERT. These are three distinct texts despite the
     * near-identical names.
     */
    public static final String UNDER_LICENSE="underLicense";
    public static final String USED_AFTER_EXPIRY="usedAfterExpiry";
    public static final String COMPUTER_ID="computerID";
    public static final String COMPUTER_NAME="computerName";
    public static final String LICENSE_EXPIRY="licenseExpiry";
    public static final String WARNING_ALERT_DAYS="warningAlertDays";

    public static final String CATEGORY_ID="categoryId";
    public static final String CHILD_SW_IDS="childSWIDs";
    // App Allow
    public static final String LICENSE_ID="licenseID";
    public static final String SUMMARY_SERVER_REQUEST="summaryServerRequest";
    public static final String LICENSE_CONTROL="licenseControl";
	//DC Software Audit logs
	public static final String  FILENAME			= "fileName";
	/**
	 * swName is a separate key from softwareName (SOFTWARE_NAME) and from the upper-case
	 * SOFTWARE_NAME (SOFTWARE_NAME_VALUE).
	 */
	public static final String  SW_NAME			    = "swName";
	public static final String  COMPUTER_DETAILS    = "computerDetails";
	//Agent Deployment Configuration
	public static final String	SCHEDULE_DISABLED			= "schedulerDisabled";
	/**
	 * The schedule keys are grouped by time and detail: weeklyTime and daysOfWeek for weekly
	 * schedules, and the monthly keys below for monthly ones. Each is a separate key, so no key
	 * sets both.
	 */
	public static final String	TASKTIMEZONE				= "taskTimeZone";
	public static final String	SCHEDULETYPE				= "scheduleType";
	public static final String	WEEKLY_TIME				= "weeklyTime";
	public static final String	DAYS_OF_WEEK				= "daysOfWeek";
	public static final String	NOTIFICATION_EMAIL			= "notificationEmail";

	public static final String	MONTHLY_TIME				= "monthlyTime";
	public static final String	MONTHLY_PERFORM			= "monthlyPerform";
	public static final String	MONTHS_LIST				= "monthsList";
	public static final String	MONTHLY_WEEK_NUM			= "monthlyWeekNum";
	public static final String	MONTHLY_WEEK_DAY			= "monthlyWeekDay";
	public static final String	MONTHLY_DAY				= "monthlyDay";

	//Query Params List
	public static final String RESOURCE_IDS_ARRAY = "resourceIDsArray";
	/**
	 * resourceIDsArray and domainsArray are separate texts from resourceIDs and domains. A reader
	 * looking for one key will not find the other.
	 */
	public static final String DOMAINS_ARRAY = "domainsArray";



	/**
	 * These are the only non-String constants, with distinct values 0 and 1. As compile-time int
	 * constants they can serve as case labels in one switch without clashing.
	 */
	public static final int clientsList=0;
	public static final int domainsList=1;

	/**
	 * Filter and paging keys are plain camelCase texts; the key for SORTING_ORDER is sortOrder,
	 * shorter than the constant name.
	 */
	public static final String DOMAIN_FILTER = "domainFilter";
	public static final String COMPUTER_FILTER = "computerFilter";
	public static final String RANGE_INDEX = "rangeIndex";
	public static final String LIMIT = "limit";
	public static final String SORTING_ORDER = "sortOrder";
	public static final String COMPUTER_COUNT = "computerCount";

	// Application Rule
	public static final String DOMAIN_HEADER= "Domain Name";
	/**
	 * These header texts are title-cased and contain spaces, unlike the key texts. Domain Name and
	 * Domain are both provided, and a match on one does not match the other.
	 */
	public static final String DOMAIN_HEADER_OPTIONAL= "Domain";
	public static final String COMPUTER_HEADER= "Computer Name";

	public static final String IS_INSTALLED = "isInstalled";

	// Custom Field
	public static final String COMPUTER_CUSTOM_FIELD_FILE = "computerCustomFieldFile";
	public static final String FAILED_CONTENT = "failedContent";
	/**
	 * cgName and cgId are distinct from customGroupName and customGroupID declared earlier. The
	 * two spellings never equal each other.
	 */
	public static final String CG_NAME = "cgName";
	public static final String CG_ID = "cgId";
}
