/*
 * Holds string constants shared by the Endpoint Intelligence code: names for the add-on, module
 * and tab, role-style names for three modules, event and operation names, and the logger names
 * that the listeners pass to Logger.getLogger.
 */
package com.me.intelligence.core.constants;

public class EIDCConstants
{
    /**
     * The three add-on names are distinct strings (a short app name, a display name with a space,
     * and a name without spaces) and are not interchangeable where a lookup compares text.
     */
    public static final String INTEL_DMAPP_NAME = "EI";
    public static final String INTEL_MODULE_NAME = "Endpoint Intelligence";
    public static final String INTEL_ADDON_NAME = "EndpointIntelligence";
    public static final String SHOW_INTEL_TAB = "showIntelTab";
    /**
     * The metadata key and the JSON file name are separate values, so renaming the file leaves the
     * key unchanged.
     */
    public static final String EI_ADDON_RESOURCES_META_DATA_KEY = "EI-Addon-Resources";
    public static final String EI_ADDON_RESOURCES_META_FILE = "ei-addon-resources.json";

    /**
     * These follow a prefix_Admin, prefix_Write, prefix_Read pattern, which is repeated below for
     * the workflow and sensor modules.
     */
    public static final String INTEL_ADMIN = "EndpointIntelligence_Admin";
    public static final String INTEL_WRITE = "EndpointIntelligence_Write";
    public static final String INTEL_READ = "EndpointIntelligence_Read";

    /**
     * The value is the same text as the constant's name.
     */
    public static final String INTEL_ADDON_STATUS = "INTEL_ADDON_STATUS";

    /**
     * Most values repeat, letter for letter, the name of a method on
     * EndpointIntelligenceCommonAPI. Renaming such a method does not rename its constant, so both
     * must be edited together.
     */
    public static final String ADD_COMPUTERS                  = "addComputers";
    public static final String REMOVE_COMPUTERS               = "removeComputers";
    public static final String MANAGE_COMPUTERS               = "manageComputers";
    public static final String UNMANAGE_COMPUTERS             = "unmanageComputers";
    public static final String CUSTOM_GROUP_ADDED             = "customGroupAdded";
    public static final String CUSTOM_GROUP_DELETED           = "customGroupDeleted";
    public static final String CUSTOM_GROUP_MODIFIED          = "customGroupModified";
    public static final String DOMAIN_DELETED                 = "domainsDeleted";
    public static final String DOMAIN_NOT_MANAGED             = "domainsNotManaged";
    public static final String RO_ADDED                       = "remoteOfficeAdded";
    public static final String RO_MODIFIED                    = "remoteOfficeModified";
    public static final String RO_DELETED                     = "remoteOfficeDeleted";
    public static final String LICENSE_CHANGED                = "licenseChanged";
    public static final String CUSTOMER_ADDED                 = "customerAdded";
    public static final String CUSTOMER_DELETED               = "customerDeleted";
    public static final String CUSTOMER_UPDATED               = "customerUpdated";
    public static final String FIRST_CUSTOMER_ADDED           = "firstCustomerAdded";
    public static final String USER_ADDED                     = "userAdded";
    public static final String USER_MODIFIED                  = "userModified";
    public static final String USER_DELETED                   = "userDeleted";
    public static final String USER_MANAGED_COMPUTER_CHANGED  = "userManagedComputerChanged";
    public static final String ADMIN_USER_DELETED             = "adminUserDeleted";
    public static final String ROLE_ADDED                     = "roleAdded";
    public static final String ROLE_UPDATED                   = "roleUpdated";
    public static final String ROLE_DELETED                   = "roleDeleted";
    /**
     * Of these three values, only isEndpointIntelligenceAddonEnabled is also a method name on
     * EndpointIntelligenceCommonAPI. The populate and set-status names have no same-named method
     * there.
     */
    public static final String POPULATE_EI_TABLES             = "populateEITables";
    public static final String SET_EI_STATUS                  = "setEndpointIntelligenceModuleStatus";
    public static final String IS_EI_ADDON_ENABLED            = "isEndpointIntelligenceAddonEnabled";

    public static final String INTELLIGENCE = "intelligence";

    /**
     * Every listener in com.me.intelligence.core.listener gets its two loggers from these names,
     * so changing either value moves their output to a different java.util.logging logger.
     */
    public static final String EA_LOGGER = "EAServerLogger";
    public static final String EA_EXCEPTION_LOGGER = "EAExceptionLogger";

    public static final String UEMSWORKFLOW_DMAPP_NAME = "WORKFLOW";
    public static final String UEMSWORKFLOW_ADMIN      = "UEMSWorkflow_Admin";
    public static final String UEMSWORKFLOW_WRITE      = "UEMSWorkflow_Write";
    public static final String UEMSWORKFLOW_READ       = "UEMSWorkflow_Read";

    public static final String SENSORS_DMAPP_NAME = "SENSOR";
    public static final String SENSORS_ADMIN      = "Sensor_Admin";
    public static final String SENSORS_WRITE      = "Sensor_Write";
    public static final String SENSORS_READ       = "Sensor_Read" ;

    /**
     * Past-tense forms, kept separate from ADD_COMPUTERS and the others above, which use the
     * method-name spelling.
     */
    public static final String COMPUTERS_ADDED     = "computersAdded";
    public static final String COMPUTERS_REMOVED   = "computersRemoved";
    public static final String COMPUTERS_MANAGED   = "computersManaged";
    public static final String COMPUTERS_UNMANAGED = "computersUnManaged";
}
