/*
 * Holds the shared string constants for the ConnectWise PSA integration: map keys for server
 * details and status responses, query-parameter and field names, module codes, reachability labels
 * and URL fragments. CWManageDAO imports them statically, so changing a value changes the keys its
 * maps are read and written with. PUBLIC_KEY, PRIVATE_KEY and COMPANY_NAME equal the literal keys
 * that getParamsFromAuthToken writes, so a decoded map can be passed back into
 * constructApplnServerSettingsRow.
 */
package com.me.dc.integration.core.connectwise;

/**
 * Holds only static final String fields, with no instance state and no methods.
 */
public class CWManageConstants {

    /**
     * CWManageDAO uses this name for its logger, so any other class that calls Logger.getLogger
     * with the same name gets the same java.util.logging logger.
     */
    public static final String LOGGER = "CWManageLogger";
    /**
     * CWManageDAO also uses this as the integration name whose id scopes customer mappings, and as
     * the product argument in its event log entries.
     */
    public static final String PRODUCT_NAME = "ConnectWise PSA";
    /**
     * CWManageDAO keeps the client id under this key as an extension setting, apart from the
     * ApplnServerSettings row.
     */
    public static final String CLIENT_ID = "clientid";
    //Keys
    public static final String SERVER_URL = "serverURL";
    public static final String IS_SUCCESS = "isSuccess";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MSG = "errorMsg";
    /**
     * Holds a full media type with a version parameter, the form of an HTTP Accept header value
     * rather than a map key.
     */
    public static final String CW_ACCEPT_2022_1 = "application/vnd.connectwise.com+json; version=2022.1";

    /**
     * getServerDetailsWithEncodedKey returns the still-encoded "Basic ..." value under this key.
     */
    public static final String AUTH_KEY = "authKey";
    /**
     * The placeholder has a fixed length, so a masked value shows nothing of the real value's
     * length.
     */
    public static final String MASKED_STR = "*******************";
    public static final String MAPPED_CUSTOMERS_DETAILS = "mappedCustomersDetails";
    public static final String MAPPED_CUSTOMERS = "mappedCustomers";
    public static final String TOTAL_CUSTOMERS = "totalCustomers";
    public static final String MAPPED_CUSTOMERS_COUNT = "mappedCustomersCount";
    public static final String UNMAPPED_CUSTOMERS_COUNT = "unmappedCustomersCount";
    public static final String SERVER_STATUS = "serverStatus";
    public static final String KEY_STATUS = "keyStatus";
    public static final String STATUS_CODE = "statusCode";
    public static final String CONSENT_LIST = "consentList";
    public static final String CONSENT_DETAILS = "consentDetails";

    public static final String CONFIG_STATUS_DETAILS = "configStatusDetails";
    public static final String CONFIG_STATUS_ID = "configStatusID";
    public static final String CONFIG_STATUS_NAME = "configStatusName";
    public static final String NONE = "NONE";
    public static final String UPDATE_STATUS = "UPDATE_STATUS";

    //URL
    public static final String API_PREFIX = "api-";
    /**
     * constructApplnServerSettingsRow strips exactly this many characters (8) from the front of
     * the server URL before storing it.
     */
    public static final String HTTPS_PREFIX = "https://";
    public static final String ALL = "All";
    
    // Queue name
    public static final String CW_MANAGE_QUEUE = "cw-manage-data";
    
    //CW Asset config response
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String CONFIG_TYPE_ID = "configTypeID";
    public static final String CONFIG_TYPE = "configType";
    public static final String IDENTIFIER = "identifier";
    public static final String ID = "id";
    
    public static final String COMPANY = "company";
    public static final String COMPANY_NAME = "companyName";
    
    // Other Constants
    public static final String PUBLIC_KEY = "publicKey";
    public static final String PRIVATE_KEY = "privateKey";
    public static final String DEFAULT_CODEBASE = "/v4_6_release";

    public static final String APIS_V3 = "/apis/3.0";
    //CW Query params
    public static final String PAGE = "page";
    public static final String PAGE_SIZE = "pageSize";
    /**
     * Kept as a String rather than a number, so it can be passed straight through as a
     * query-parameter value.
     */
    public static final String DEFAULT_PAGE_SIZE = "1000";
    public static final String DELETED_FLAG = "deletedFlag";
    public static final String CONDITIONS = "conditions";
    public static final String CHILD_CONDITIONS = "childConditions";
    public static final String IS_CLOUD = "IsCloud";
    
    public static final String DESCRIPTION = "description";
    public static final String CW_MANAGED_WORKSTATION = "Managed Workstation";
    public static final String CW_MANAGED_SERVER = "Managed Server";
    public static final String CW_MOBILE_DEVICE = "Mobile Device";
    
    public static final String INACTIVE_FLAG = "inactiveFlag";
    public static final String STATUS = "status";
    /**
     * Holds a slash-separated path rather than a single field name such as COMPANY or ID.
     */
    public static final String COMPANY_ID = "company/id";

    public static final String MODULE_FN_ID = "moduleFunctionIdentifier";
    public static final String CONFIG_MOD_ID = "cmcfg";
    public static final String SERVICE_TICKET_MOD_ID = "srent";
    public static final String TABLE_SETUP_MOD_ID = "saset";
    public static final String ATTACHMENTS_MOD_ID = "dmdoc";
    public static final String COMPANY_MOD_ID = "cmcom";
    /**
     * Holds the same text as CONFIG_MOD_ID, so a comparison against one also matches the other.
     */
    public static final String CLOSETICKET_MOD_ID = "cmcfg";
    public static final String ADD_LEVEL = "addLevel";
    public static final String EDIT_LEVEL = "editLevel";
    public static final String DELETE_LEVEL = "deleteLevel";
    public static final String INQUIRE_LEVEL = "inquireLevel";

    public static final String REACHABLE = "REACHABLE";
    public static final String NOT_REACHABLE = "NOT_REACHABLE";

    public static final String IP_ADDRESS = "ipAddress";
    public static final String MAC_ADDRESS = "macAddress";
    public static final String DEFAULT_GATEWAY = "defaultGateway";
    public static final String OS_TYPE = "osType";
    public static final String OS_INFO = "osInfo";
    public static final String RAM = "ram";
    public static final String SERIAL_NO = "serialNumber";
    public static final String MODEL_NO = "modelNumber";
    public static final String LAST_LOGIN_NAME = "lastLoginName";
    public static final String MANUFACTURER = "manufacturer";
    public static final String CPU_SPEED = "cpuSpeed";
    public static final String MANAGEMENT_LINK = "managementLink";
    public static final String REMOTE_LINK = "remoteLink";
    public static final String LOCAL_HARD_DRIVES = "localHardDrives";
    public static final String PURCHASE_DATE = "purchaseDate";
    public static final String WARRANTY_EXPIRATION_DATE = "warrantyExpirationDate";

    public static final String SUMMARY = "summary";
    public static final String INITIAL_DESCRIPTION = "initialDescription";
    public static final String CONTACT_EMAIL_ADDRESS = "contactEmailAddress";
    public static final String CONTACT_EMAIL_LOOKUP = "contactEmailLookup";
    public static final String AUTO_EMAIL_CC = "automaticEmailCc";

    public static final String RECORD_ID = "recordId";
    public static final String RECORD_TYPE = "recordType";
    public static final String FILE = "file";

    public static final String TICKET_RECORD = "Ticket";
}
