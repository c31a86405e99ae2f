/*
 * Supplies URL path pieces as string constants, so callers build request paths by joining them
 * instead of retyping literals. Most pieces start with a slash and can be appended directly after
 * a base such as INVENTORY or COMPUTERS. The rest have no leading slash: they work as first
 * segments, or need SLASH placed before them. Every field is static final and set from literals or
 * other constants, so javac copies the values into each class that reads them, and a changed value
 * reaches those classes only after they are recompiled.
 */
package com.me.dc.inventory.api.v1.utils;

public class InvAPIPaths {

	/**
	 * These three have no leading separator, so putting one after another piece needs SLASH; for
	 * example, SLASH + SMP gives /smp.
	 */
	public static final String SMP = "smp";
	public static final String SOM = "som";
	public static final String TOOLS = "tools";
	/**
	 * Unlike the segments above, these start with a slash, so SOM + INITIATE already yields
	 * som/initiate.
	 */
	public static final String SYSTEM_MANAGER = "/systemManager";
	public static final String INITIATE = "/initiate";
	public static final String INVENTORY = "inventory";
	/**
	 * A lone separator for joining two slashless pieces; for example, SOFTWARE + SLASH +
	 * SOFTWARE_METERING_SETTINGS gives inventory/software/softwareMeteringSettings.
	 */
	public static final String SLASH = "/";
	
	public static final String AGENTSETTINGS = "/agentsettings";
	public static final String AGENTS = "/agents";
	public static final String EMSAPI = "emsapi";
	/**
	 * Built from INVENTORY, as are HARDWARE and SOFTWARE, so changing that segment moves all
	 * three; COMPUTERS + SCAN_COMPUTER yields inventory/computers/scanComputer.
	 */
	public static final String COMPUTERS = INVENTORY + "/computers";
	public static final String HARDWARE = INVENTORY+"/hardware";
	public static final String SCAN_COMPUTER = "/scanComputer";
	public static final String SCAN_STATUS = "/scanStatus";
	public static final String SCAN = "/scan";
	public static final String STATUS = "/status";
	public static final String SCHEDULE_SCAN = "/scheduleScan";
	public static final String ENABLE = "/enable";
	public static final String DISABLE = "/disable";
	public static final String IS_CONFIGURED = "/isConfigured";
	public static final String SUMMARY = "/summary";
	public static final String SOFTWARE = INVENTORY+"/software";
	public static final String METERING = "/metering";
	/**
	 * The value is plural, /rules, though the constant name is singular.
	 */
	public static final String RULE = "/rules";
	public static final String SOFTWARE_METERING_SETTINGS = "softwareMeteringSettings";
	public static final String AVAILABLE_HARDWARE = "/availableHardware";
	/**
	 * Each name from here down to PCMCIA is a single slash-led segment; appending PROCESSOR to
	 * HARDWARE, for example, yields inventory/hardware/processor.
	 */
	public static final String BATTERY = "/battery";
	public static final String BIOS = "/bios";
	public static final String CDROM = "/cdrom";
	public static final String HARDDISK = "/harddisk";
	public static final String KEYBOARD = "/keyboard";
	public static final String MODEM = "/modem";
	public static final String MONITOR = "/monitor";
	public static final String MOTHERBOARD = "/motherboard";
	public static final String NETWORK = "/network";
	public static final String PHYSICAL_MEMORY = "/physicalmemory";
	public static final String POINTING_DEVICE = "/pointingdevice";
	public static final String PROCESSOR = "/processor";
	public static final String SERIAL_PORT = "/serialport";
	public static final String SOUND = "/sound";
	public static final String TPM = "/tpm";
	public static final String VIDEO = "/video";
	public static final String USB_CONTROLLER = "/usbcontroller";
	public static final String USB = "/usb";
	public static final String PCMCIA = "/pcmcia";
	public static final String BITLOCKER = "/bitlocker";
	public static final String FILE_VAULT = "/macFileVault";
	public static final String ANTIVIRUS = "/antivirus";
	public static final String FIREWALL = "/firewall";
	public static final String MAC_FIREWALL = "/macFirewall";
	public static final String LICENSE = "/license";
	public static final String LICENSE_EDITION = "/licenseEdition";
	public static final String LICENSE_EDITIONS = "/licenseEditions";
	public static final String GROUP = "/group";
	public static final String IMPORT = "/import";
	public static final String ASSOCIATE = "/associate";
	public static final String FILE = "file";
	public static final String SOFTWARE_MESSAGE_BOX_INFO = "/softwareMessageBoxInfo";
	public static final String AVAILABLE_DOMAINS = "/availableDomains";
	public static final String IMPORT_CSV = "/importCSV";
	public static final String OPERATING_SYSTEM = "/operatingSystem";
	/**
	 * FILESCANRULES, EXTENSIONS and NEXT_SCHEDULE_TIME have no leading slash, like FILE above, so
	 * SLASH must come before them when they follow another piece.
	 */
	public static final String FILESCANRULES = "fileScanRules";
	public static final String EXTENSIONS = "extensions";
	public static final String NEXT_SCHEDULE_TIME 	= "nextScheduledTime";
	public static final String FILE_SCAN_CONFIGURED = "/fileScanConfigured";
	public static final String FILE_SCAN_DETAILS = "/fileScanDetails";
	public static final String PROHIBIT = "/prohibit";
	public static final String EXCLUSIONS = "/exclusions";
	public static final String DOMAINS = "/domains";
	public static final String EXCLUDED_RESOURCES = "/excludedResources";
	public static final String SEND_TEST_MAIL = "/sendTestMail";
	public static final String EMAIL_ALERTS = "/emailAlerts";
	public static final String AUTO_UNINSTALL_POLICY = "/autoUninstallPolicy";
	public static final String SYSTEMS_WITH_SOFTWARE = "/systemsWithSoftware";
	public static final String AVAILABLE_RESOURCES = "/availableResources";
	/**
	 * Same word as CUSTOM_GROUPS further down but without the slash, for places where the segment
	 * comes first or SLASH is added separately.
	 */
	public static final String CUSTOM_GROUP_WITHOUTSLASH = "customGroups";
	/**
	 * Written out as a literal rather than built from INVENTORY, so it does not follow a change to
	 * that constant.
	 */
	public static final String BLOCK_EXECUTABLE = "inventory/block";
	public static final String FIRST_POLICY = "/firstPolicy";
	public static final String CUSTOM_GROUPS = "/customGroups";
	public static final String POLICY_EXISTS = "/policyExists";
	public static final String EXECUTABLE_PRESENT = "/isExecutablePresent";
	public static final String POLICY_DETAILS = "/details";
	public static final String EXECUTABLES = "/executables";
	public static final String MESSAGE_POLICY = "/messageForNewPolicy";
	public static final String SOFTWARE_CATEGORIES = "/softwareCategories";
	public static final String LICENSE_TYPE = "/licenseType";
	public static final String ACCESS_TYPE = "/accessType";
	/**
	 * The value is singular, /comment.
	 */
	public static final String COMMENTS = "/comment";
	public static final String SILENT_SWITCHES = "/silentSwitches";
	public static final String UNINSTALL = "/uninstall";
	public static final String HELP_DESK_REQUEST_STATUS = "/helpDeskRequestStatus";
	public static final String CONFIGURE_ALERTS = "/configureAlerts";
	/**
	 * Holds two segments at once, so appending it adds both uac and allusers; ALERTS_EVENT below
	 * works the same way.
	 */
	public static final String UAC_ALL_USERS = "/uac/allusers";
	public static final String MAIL_SERVER = "/mailServer";
	public static final String SMS = "/sms";
	public static final String SETTINGS = "/settings";
	public static final String ALERTS_EVENT = "/alerts/event";
	public static final String TEMPLATE = "/template";
	public static final String DEFAULT_MEDIUM_DATA = "/defaultMediumData";
	/**
	 * Holds the same string as SOFTWARE_CATEGORIES, and editing one leaves the other unchanged.
	 */
	public static final String SOFTWARE_CATEGORY = "/softwareCategories";
	public static final String CATEGORY = "/category";
	/**
	 * These four have no leading slash, so SLASH goes before them when they are appended.
	 */
	public static final String SCAN_SETTINGS = "scanSettings";
	public static final String CUSTOM_COLUMN = "customColumn";
	public static final String CUSTOM_FIELDS = "customFields";
	public static final String UPDATE = "update";
	public static final String GENERATE_INVENTORY_HOME_SUMMARY = "/generateInventoryHomeSummary";
	public static final String SUMMARY_GENERATION_STATUS = "/summaryGenerationStatus";
	public static final String INVENTORY_SCAN = "/inventoryScan";
	public static final String WARRANTIES = "/warranties";
	public static final String RECENT_INSTALLATION = "/recentInstallation";
	public static final String SCAN_HISTORY = "/scanHistory";
	public static final String HISTORY = "/history";
	public static final String AGENT_UPGRADE_INPROGRESS = "/agentUpgradeInProgress";
	public static final String USB_AUDIT_TRACKING_ENABLE_STATUS = "/usbAuditTrackingEnableStatus";
	public static final String USB_AUDIT = "/usbAudit";
	public static final String COUNT = "/count";
	public static final String USER = "/user";
	public static final String GROUPS = "/groups";
	public static final String SERVICE = "/service";
	public static final String SHARE = "/share";
	/**
	 * The value is plural, /permissions.
	 */
	public static final String PERMISSION = "/permissions";
	public static final String CERTIFICATE = "/certificate";
	public static final String STORE_SCAN_STATUS = "/storeScanStatus";
	
	public static final String WINDOWS = "windows";
	public static final String ADD_PACKAGE = "/swDeployment/addPackage";
	/**
	 * A complete slash-led path that repeats emsapi as a literal instead of reusing EMSAPI.
	 */
	public static final String FILES = "/emsapi/files";
	/**
	 * Spells out windows itself rather than using WINDOWS, so it has to be edited on its own.
	 */
	public static final String DEPLOY_WINDOWS_PATH = "/configuration/windows/software/deploy";


}
