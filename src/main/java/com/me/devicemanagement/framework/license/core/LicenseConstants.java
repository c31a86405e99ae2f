/*
 * Shared license constants: two integer machine-type codes plus many string keys, literal values
 * and full product names, all public static final.
 */
package com.me.devicemanagement.framework.license.core;

public class LicenseConstants
{
    /**
     * SERVER_MACHINE is 1 and WORKSTATION is 2, two distinct int codes; any other value matches
     * neither.
     */
    public static final int SERVER_MACHINE = 1;
    public static final int WORKSTATION = 2;
    /**
     * "licenseUpgradeStatus" is the same literal the RMM upgrade service writes into the details
     * map before upgrading, so a lookup with this constant finds that entry.
     */
    public static final String LICENSE_UPGRADE_STATUS = "licenseUpgradeStatus";
    public static final String NO_OF_TECHNICIANS ="noOfTechnicians";
    public static final String LICENSE_TYPE = "licenseType";
    public static final String LICENSE_CATEGORY = "licenseCategory";
    public static final String LICENSE_VERSION ="licenseVersion";
    public static final String PRODUCT_TYPE = "productType";
    public static final String LICENSE_EXPIRY = "licenseExpiry";
    public static final String NO_OF_ENDPOINTS = "noOfEndpoints";
    public static final String MANAGED_END_POINTS = "managedEndpoints";
    public static final String NO_OF_SYSTEMS = "noOfSystems";
    /**
     * The constant name says MANAGED_SYSTEMS, but the key text is "noOfManagedSystems", and map
     * lookups match only the string value.
     */
    public static final String MANAGED_SYSTEMS = "noOfManagedSystems";
    public static final String MULTILANGUAGE_PACK_ENABLED = "multilanguagePackEnabled";
    public static final String FAIL_OVER_SERVICE_ENABLED = "failOverServiceEnabled";
    public static final String SECURE_GATEWAY_SERVER_ENABLED = "secureGatewayServerEnabled";
    public static final String NO_OF_MOBILE_DEVICES = "noOfMobileDevices";
    public static final String NO_OF_MANAGED_MOBILE_DEVICES = "noOfManagedMobileDevices";
    public static final String MIGRATED = "migrated";
    public static final String IS_MIGRATED_SETUP = "isMigratedSetup";
    public static final String MACHINE_NAME = "machineName";
    public static final String AMAZON = "amazon";
    public static final String AZURE = "azure";
    public static final String FREE_MIGRATION = "freeMigration";
    /**
     * Every free-edition count key begins with "noOfFreeEdition", so the prefix alone does not
     * tell them apart.
     */
    public static final String FREE_EDITION_COMPUTERS = "noOfFreeEditionComputers";
    public static final String FREE_EDITION_COMPUTERS_SERVER_BASED = "noOfFreeEditionComputersServerBased";
    public static final String FREE_EDITION_SERVERS = "noOfFreeEditionServers";
    public static final String FREE_EDITION_MOBILE_DEVICES = "noOfFreeEditionMobileDevices";
    public static final String FREE_EDITION_USERS = "noOfFreeEditionUsers";
    public static final String FREE_EDITION_SERVER_MACHINE_DEPLOYMENTS = "noOfFreeEditionServerMachineDeployments";
    public static final String FREE_EDITION_WORKSTATION_MACHINE_DEPLOYMENTS = "noOfFreeEditionWorkstationMachineDeployments";
    /**
     * These keys start with a capital letter, as in "NumberOfServerMachines", while most others
     * are camelCase. String keys are case sensitive, so "numberOfServerMachines" would not match.
     */
    public static final String NO_OF_SERVER_MACHINES = "NumberOfServerMachines";
    public static final String NO_OF_WORKSTATION_MACHINES = "NumberOfWorkstationMachines";
    public static final String NO_OF_ENDPOINT_MACHINES = "NumberOfEndpointMachines";
    public static final String NO_OF_SERVER_MACHINE_DEPLOYMENTS = "noOfServerMachineDeployments";
    public static final String NO_OF_WORKSTATION_MACHINE_DEPLOYMENTS = "noOfWorkstationMachineDeployments";
    public static final String NUMBER_OF_ENDPOINT = "NumberOfEndpoint";
    public static final String NUMBER_OF_SERVERS = "NumberOfServers";
    public static final String AMS_EXPIRY = "amsExpiry";
    public static final String PRODUCT_CATEGORY = "productCategory";
    public static final String STORE_URL = "storeUrl";
    /**
     * "Unlimited" is capitalized, so String.equals against "unlimited" is false; input in other
     * cases needs equalsIgnoreCase.
     */
    public static final String UNLIMITED = "Unlimited";
    public static final String COUNT_DETAILS_MAP = "countDetailsMap";
    public static final String COUNT_DETAILS = "countDetails";
    public static final String SERVERS = "servers";
    public static final String COMPUTERS = "computers";
    public static final String OSD_SERVERS = "osdServers";
    public static final String OSD_COMPUTERS = "osdComputers";
    public static final String MDM_DEVICES = "mdmDevices";
    public static final String SYSTEMS = "systems";
    public static final String MDM = "mdm";
    public static final String OSD_SYSTEMS = "osdSystems";
    public static final String ENDPOINTS = "endpoints";
    public static final String USERS = "users";
    public static final String SEC_ADDON = "secAddon";
    public static final String TYPE = "type";
    public static final String MANAGED = "managed";
    public static final String PURCHASED = "purchased";
    public static final String SHORTFALL = "shortfall";
    public static final String IS_ENABLED = "isEnabled";
    public static final String LICENSE_EDITION = "licenseEdition";
    public static final String MDM_LICENSE_EDITION = "mdmLicenseEdition";
    public static final String OSD_LICENSE_EDITION = "osdLicenseEdition";
    public static final String PRODUCT_NAME = "productName";
    public static final String BUILD_NUMBER = "buildNumber";
    public static final String INSTALLATION_DATE = "installationDate";
    public static final String LICENSE_EXPIRY_DATE = "licenseExpiryDate";
    public static final String AMS_EXPIRY_DATE = "amsExpiryDate";
    public static final String LICENSED_TO = "licensedTo";
    public static final String ADDON_DETAILS = "addonDetails";
    public static final String EVAL_DAYS_LEFT = "evaluationDaysLeft";
    public static final String ENDPOINT_SECURITY_DEVICES = "endpointSecurityDevices";
    public static final String COMPONENTS = "components";
    /**
     * VERSION_11 is the string "11", not a number, so equals against an Integer 11 or against
     * "11.0" gives false.
     */
    public static final String VERSION_11 = "11";
    public static final String LICENSE_PATH = "licensePath";
    public static final String IS_DOWNGRADE_CONFIRMED = "isDowngradeConfirmed";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String IS_DOWNGRADE = "isDowngrade";
    public static final String PRODUCT = "product";
    public static final String EDITION = "edition";
    public static final String EDITION_DOWNGRADE = "editionDowngrade";
    public static final String PRODUCT_MIGRATE = "productMigration";
    public static final String INTERNAL = "internal";
    public static final String CONVERSION_STATUS = "conversionStatus";
    /**
     * These are full display names that include the vendor prefix, so an exact equals check
     * against a shorter form such as "Desktop Central" fails.
     */
    public static final String PMP = "ManageEngine Patch Manager Plus";
    public static final String VMP = "ManageEngine Vulnerability Manager Plus";
    public static final String DC = "ManageEngine Desktop Central";
    public static final String DC_MSP = "ManageEngine Desktop Central MSP";
    public static final String ENDPOINT_CENTRAL = "ManageEngine Endpoint Central";
    public static final String ENDPOINT_CENTRAL_MSP = "ManageEngine Endpoint Central MSP";
    /**
     * Any code that passes these names to Logger.getLogger gets the single named logger shared by
     * every caller using the same name.
     */
    public static final String LICENSE_LOGGER = "LicenseLogger";
    public static final String LICENSE_HISTORY_LOGGER = "LicenseHistoryLogger";
    public static final String LICENSE_MODULE = "License";
    /**
     * The constant name mentions the security add-on, but the key text is "licensedModules".
     */
    public static final String SEC_ADDON_LICENSE_MODULE = "licensedModules";
    public static final String SOM_MANAGED_DEVICES = "somManagedDevices";
    public static final String PRODUCT_DISPLAY_NAME = "productDisplayName";
    /**
     * "MinimumBuild" is a prefix of "MinimumBuildDisplayValue", so a prefix match on
     * "MinimumBuild" would hit both keys.
     */
    public static final String MINIMUM_BUILD = "MinimumBuild";
    public static final String MINIMUM_BUILD_DISPLAY_VALUE = "MinimumBuildDisplayValue";
    /**
     * "isAMSRenewal" keeps "AMS" in capitals, unlike "amsExpiry" and "amsExpiryDate", so the exact
     * casing must be copied.
     */
    public static final String IS_AMS_RENEWAL = "isAMSRenewal";
}
