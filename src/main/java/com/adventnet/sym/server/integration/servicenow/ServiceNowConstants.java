/*
 * Holds the shared names and values for the ServiceNow integration, so that callers agree on them.
 * It covers SOAP operation, parameter and response element names, table namespace URIs with their
 * matching SOAP post paths, REST import endpoints, and import-set field names. It also holds
 * status strings and messages, settings keys with batch defaults, data source names, and the
 * numeric codes for table and payload types. Being interface fields, all are implicitly public
 * static final compile-time constants.
 */
package com.adventnet.sym.server.integration.servicenow;

public interface ServiceNowConstants {


    /**
     * Operation names of the ServiceNow SOAP web service (getRecords, insertMultiple, insert,
     * update, deleteRecord), each spelled exactly as the service expects.
     */
    String GET_RECORDS = "getRecords";
    String INSERT_MULTIPLE = "insertMultiple";
    String INSERT_RECORD = "insert";
    String SYS_ID = "sys_id";
    /**
     * Double-underscore names are ServiceNow's extended query parameters for getRecords; LIMIT
     * further down belongs to the same group.
     */
    String ENCODED_QUERY = "__encoded_query";
    String EXCLUDE_COLUMNS = "__exclude_columns";
    String FIRST_ROW = "__first_row";
    String ORDER_BY = "__order_by";
    String RECORD = "record";
    String DELETE_RECORD = "deleteRecord";
    String CMDB = "cmdb";
    /**
     * Response element names follow ServiceNow's pattern of operation name plus "Response", so
     * each one pairs with an operation above.
     */
    String GET_RECORD_RESPONSE = "getRecordsResponse";
    String ERROR_RESPONSE = "errorResponse";
    String ERROR_CODE = "errorCode";
    String ERROR_STRING = "errorString";
    String INSERT_MULTIPLE_RESPONSE = "insertMultipleResponse";
    String INSERT_RESPONSE = "insertResponse";
    String UPDATE_RESPONSE = "updateResponse";
    String DELETE_RECORD_RESPONSE = "deleteRecordResponse";
    /**
     * Namespace URIs end in the ServiceNow table name, and each one matches a "/<table>.do?SOAP"
     * post path defined below.
     */
    String COMPUTER_TABLE = "http://www.service-now.com/cmdb_ci_computer";
    String DB_OBJECT = "http://www.service-now.com/sys_db_object";
    String WINDOWS_SERVER_CLASSNAME = "cmdb_ci_win_server";
    String SOFTWARE_TABLE = "http://www.service-now.com/cmdb_ci_spkg";
    String SOFTWARE_INSTALLATIONS_TABLE = "http://www.service-now.com/cmdb_software_instance";
    String MANUFACTURER_TABLE = "http://www.service-now.com/core_company";
    String ASSIGNED_TO = "u_assigned_to";
    String NETWORK_ADAPTER_TABLE="http://www.service-now.com/cmdb_ci_network_adapter";
    String UPDATE_RECORD = "update";
    /**
     * Each path names a table's .do processor, and the SOAP query flag selects its SOAP endpoint;
     * the paths start with "/" to follow an instance base URL.
     */
    String COMPUTER_POST_URI = "/cmdb_ci_computer.do?SOAP";
    String DB_OBJECT_POST_URI = "/sys_db_object.do?SOAP";
    String MANUFACTURER_POST_URI = "/core_company.do?SOAP";
    String SOFTWARE_POST_URI = "/cmdb_ci_spkg.do?SOAP";
    String SOFTWARE_INS_POST_URI = "/cmdb_software_instance.do?SOAP";
    String NETWORK_ADAPTER_POST_URI = "/cmdb_ci_network_adapter.do?SOAP";
    String LIMIT = "__limit";
    String COMPUTER_CREATED_TIME = "COMPUTER_CREATED_TIME";
    String SOFTWARE_CREATED_TIME = "SOFTWARE_CREATED_TIME";
    String SOFTWARE_INSTALLATION_CREATED_TIME = "SOFTWARE_INSTALLATION_CREATED_TIME";
    String MANUFACTURER_CREATED_TIME = "MANUFACTURER_CREATED_TIME";
    String NETWORK_ADAPTER_CREATED_TIME = "NETWORK_ADAPTER_CREATED_TIME";
    String PACKAGE_NAME = "package_name";
    String SOFTWARE_ID="software_id";
    String SOFTWARE="software";
    String NAME = "name";
    String COMPONENT_ID = "component_id";
    String COMPONENT_TYPE = "component_type";
    String SOFTWARE_NAME = "software_name";
    String OS_NAME = "os_name";
    String SOFTWARE_VERSION = "software_version";
    String INSTALLED_DATE = "installed_date";
    String UNINSTALL_STRING = "uninstall_string";
    String INSTALLED_ON = "installed_on";
    String SERVICENOW_SW_SYS_ID = "servicenow_sw_sys_id";
    String SERVICENOW_COMPONENT_SYS_ID = "servicenow_component_sys_id";
    String SERVICENOW_MANUFACTURER_SYS_ID = "servicenow_manufacturer_sys_id";
    String MANUFACTURER_NAME = "manufacturer_name";
    String MANUFACTURER_ID = "manufacturer_id";
    /**
     * Long messages are shown to users, while short tokens like "Success" and "Failed" serve as
     * status values.
     */
    String UNAUTHORIZED_ACCESS = "Unauthorized access to ServiceNow database. Please provide a valid servicenow credentials..";
    String SUCCESSFUL_ACCESS = "Success";
    String FAILED_ACCESS = "Failed";
    String SGC_PLUGIN_VALIDATION_FAILED = "sgcPluginValidationFailed";
    String SGC_VALIDATION_FAILED = "sgcValidationFailed";
    String SHOW_SGC_BANNER = "showSGCBanner";
    String WS_ACCESS = "ws_access";
    String INSERT_MULTIPLE_SUCCESSFUL_ACCESS = "MultipleSuccess";
    String RESTRICTED_PRIVILEGE = "User successfully authenticated but does not have access to create, modify and delete records using SOAP model.";
    /**
     * Both record limits are strings rather than ints (1000 and 2500), so numeric use needs
     * Integer.parseInt.
     */
    String RECORD_LIMIT = "1000";
    String DEFAULT_RECORD_LIMIT = "2500";
    String USER_VALIDATION = "USER_VALIDATION";
    String PRIVILEGE_VALIDATION = "PRIVILEGE_VALIDATION";
    String MULTIPLE_PLUGIN = "MULTIPLE_PLUGIN";
    String IS_DATA_SYNC_FAILED = "IS_DATA_SYNC_FAILED";
    String IS_SERVICE_NOW_ENABLED = "IS_SERVICE_NOW_ENABLED";
    String MODELID_POSTING_NEWFLOW = "MODELID_POSTING_NEWFLOW";
    String ASSET_LIMIT = "ASSET_LIMIT";
    String IS_SWITCH_TO_SERVER = "IS_SWITCH_TO_SERVER";
    String MODIFY_PERIODIC_TIME = "MODIFY_PERIODIC_TIME";
    String IS_SAM_ENABLED = "SERVICENOW_IS_SAM_ENABLED";
    String LAST_SOFTWARE_USAGE_UPDATE = "SERVICENOW_LAST_SOFTWARE_USAGE_UPDATE";
    String SERVICE_GRAPH_CONNECTOR_ENABLED_TIME = "SERVICE_GRAPH_CONNECTOR_ENABLED_TIME";
    String IS_SOFTWARE_DATA_POSTED = "IS_SOFTWARE_DATA_POSTED";
    String TABLE_ACCESS = "TABLE_ACCESS";
    String IS_DISABLED = "IS_DISABLED";
    /**
     * String forms of the booleans, for places that store or compare text; they are unrelated to
     * java.lang.Boolean.
     */
    String TRUE = "true";
    String FALSE = "false";
    String COMPUTER_ACCESS_NOT_ENABLED = "ComputerAccessNotEnabled";
    String IS_SERVICE_GRAPH_CONNECTOR = "IS_SERVICE_GRAPH_CONNECTOR";

    //Rest Based Constants
    String COMPUTER_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_computer/insertMultiple";
    /**
     * Import-set endpoints follow /api/now/import/<staging table>/insertMultiple, one per staging
     * table; the two paths after them sit under the scoped /api/x_manen_sgec API instead.
     */
    String NETWORK_ADAPTER_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_network_adapter/insertMultiple";
    String SOFTWARE_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_software/insertMultiple";
    String REMOVED_SOFTWARE_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_removed_software/insertMultiple";
    String SOFTWARE_USAGE_INSERT_MULTIPLE_URI = "/api/x_manen_sgec/software_usage/updateSoftwareUsage";
    String SAM_ENABLED_URI = "/api/x_manen_sgec/software_usage/isSAMEnabled";

    // Rest based field names
    String COMPUTER_DNS_DOMAIN = "u_computer_dns_domain";
    /**
     * Import-set field names carry ServiceNow's u_ prefix for custom columns; NAME_SGC is
     * "u_name", unlike NAME, which is the plain "name".
     */
    String COMPUTER_NAME = "u_computer_name";
    String CUSTOM_COLUMN = "u_custom_column";
    String DISCOVERY_SOURCE = "u_discovery_source";
    String RESOURCE_ID = "u_resource_id";
    String SERIAL_NUMBER = "u_serial_number";
    String DNS_DOMAIN = "u_dns_domain";
    String ASSET_TAG = "u_asset_tag";
    String BASE_BOARD_SERIAL_NUMBER = "u_base_board_serial_number";
    String CPU_CORE_COUNT = "u_cpu_core_count";
    String CPU_COUNT = "u_cpu_count";
    String CPU_MANUFACTURER = "u_cpu_manufacturer";
    String CPU_NAME = "u_cpu_name";
    String CPU_SPEED = "u_cpu_speed";
    String CPU_TYPE = "u_cpu_type";
    String CHASSIS_TYPE = "u_chassis_type";
    String DISK_SPACE = "u_disk_space";
    String FIRST_DISCOVERED = "u_first_discovered";
    String IP_ADDRESS = "u_ip_address";
    String LAST_DISCOVERED = "u_last_discovered";
    String MAC_ADDRESS = "u_mac_address";
    String MANUFACTURER = "u_manufacturer";
    String MODEL = "u_model";
    String NAME_SGC = "u_name";
    String OS = "u_os";
    String OS_DOMAIN = "u_os_domain";
    String OS_SERVICE_PACK = "u_os_service_pack";
    String OS_VERSION = "u_os_version";
    String RAM = "u_ram";
    String WARRANTY_EXPIRATION = "u_warranty_expiration";
    String DHCP_ENABLED= "u_dhcp_enabled";
    String IP_DEFAULT_GATEWAY= "u_ip_default_gateway";
    String MAC_MANUFACTURER= "u_mac_manufacturer";
    String NETMASK= "u_netmask";
    String SOFTWARE_INSTALLED_DATE = "u_installed_date";
    String SOFTWARE_UNINSTALL_STRING= "u_uninstall_string";
    String VERSION= "u_version";
    /**
     * These two are settings keys in upper case, not u_ fields, despite sitting among the field
     * names.
     */
    String CUSTOM_ASSET_TAG_FIELD = "CUSTOM_ASSET_TAG_FIELD";
    String CUSTOM_ASSIGNED_TO_FIELD = "CUSTOM_ASSIGNED_TO_FIELD";
    String MEDIA_TYPE = "u_media_type";
    String VOLUME_ID = "u_volume_id";
    String TYPE = "u_type";
    String SECONDARY_NAME = "u_secondary_name";
    String SERIAL_NO = "u_serial_no";
    String SERIAL_NO_TYPE = "u_serial_no_type";

    /**
     * Plain lower-case values without the u_ prefix, so they are not field names like their
     * neighbours.
     */
    String BIOS = "bios";
    String BASE_BOARD = "baseboard";
    String IP_VERSION = "u_ip_version";
    String IPV4 = "ipv4";
    String IPV6 = "ipv6";


    //Batch Constants
    int DEFAULT_BATCH_SIZE = 2000;
    /**
     * The int defaults sit beside the string keys SGC_BATCH_SIZE and SGC_BATCH_SCHEDULER_INTERVAL
     * that name the matching settings.
     */
    int DEFAULT_BATCH_SCHEDULER_INTERVAL = 15;
    String SGC_BATCH_SIZE = "SGC_BATCH_SIZE";
    String SGC_BATCH_SCHEDULER_INTERVAL = "SGC_BATCH_SCHEDULER_INTERVAL";
    String SGC_BATCH_DISABLE_TIME = "SGC_BATCH_DISABLE_TIME";
    String SGC_BATCH_SCHEDULER_STATUS = "SGC_BATCH_SCHEDULER_STATUS";

    //Data source names
    String COMPUTER_DATA_SOURCE = "computer";
    /**
     * Data source names, listed in the same order as the five REST endpoints above: computer,
     * network adapter, software, removed software and usage.
     */
    String NETWORK_DATA_SOURCE = "network";
    String SOFTWARE_DATA_SOURCE = "software";
    String REMOVED_SOFTWARE_DATA_SOURCE = "removedSoftware";
    String SOFTWARE_USAGE_DATA_SOURCE = "usage";

    String HW_UPDATED_MAP = "hwUpdatedMap";
    String MAPPED_NW_ADAPTERS = "mappedNwAdapters";

    /**
     * A SimpleDateFormat-style pattern with a 24-hour clock, no milliseconds and no time zone.
     */
    String FULL_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    //table data types
    int COMPUTER_DATA = 1;
    /**
     * Table type codes run from 1 to 5 with no repeats.
     */
    int SOFTWARE_DATA = 2;
    int SOFTWARE_INSTALLATION_DATA = 3;
    int MANUFACTURER_DATA = 4;
    int NETWORK_ADAPTER_DATA = 5;

    /**
     * These codes overlap with each other and with the table codes: XML_FULL_DATA and DELETE are
     * both 1, as is COMPUTER_DATA. A value is meaningful only together with its group.
     */
    int XML_FULL_DATA = 1;
    int JSON_FULL_DATA = 6;
    int JSON_DIFF_DATA = 3;
    int ADD_OR_UPDATE = 2;
    int DELETE = 1;

    String LAST_POSTED_USER="LAST_POSTED_USER";
    String SERVICENOW_SERVER_DETAILS="SERVICENOW_SERVER_DETAILS";
    String BASE_URL="baseURL";
    String ENCRYPTED_AUTH_KEY="encryptedAuthKey";
    /**
     * A String.format template whose %1$s is the first argument:
     * String.format(USER_DEFAULT_CRITERIA, "admin") gives "user_name=admin".
     */
    String USER_DEFAULT_CRITERIA = "user_name=%1$s";
    /**
     * A comma-separated list of user table fields, sys_id first.
     */
    String USER_DEFAULT_FIELDS = "sys_id,user_name,first_name,last_name,email";

    String ASSET_SYNC_CUST_IDS = "ASSET_SYNC_CUST_IDS";
}
