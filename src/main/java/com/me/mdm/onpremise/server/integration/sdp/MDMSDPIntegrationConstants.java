/*
 * Holds the shared names used by the SDP and Asset Explorer integration: map and request keys,
 * operation names, fixed field values, analytics counter keys, log labels, and the keystore
 * locations used for certificates. Apart from two char arrays and one Long, every member is a
 * String constant, and callers store or match its value, not the constant's name. Only the
 * keystore paths depend on runtime state: server.home is read once when the class is initialized,
 * and the directories and paths are then built from it in declaration order.
 */
package com.me.mdm.onpremise.server.integration.sdp;

import java.io.File;

/**
 * All members are static and the class holds no instance state, so code uses its fields directly
 * without creating an instance.
 */
public class MDMSDPIntegrationConstants {

    //MDM App details from SDP
    public static final String APPNAME = "APPNAME";
    public static final String SERVER = "SERVER";
    public static final String PORT = "PORT";
    public static final String PROTOCOL = "PROTOCOL";
    //Asset Status
    public static final String ASSET_STATUS_DISPOSED_ID = "5";
    //Resource client state
    public static final String DEPROVISION = "deprovision";
    /**
     * DEPROVISION and REMOVE are lower-case strings, while the SDP_MDM_ keys that follow are
     * upper-case and equal to their own constant names.
     */
    public static final String REMOVE = "remove";
    public static final String SDP_MDM_ASSET_DEL_STATE_VALUE = "SDP_MDM_ASSET_DEL_STATE_VALUE";
    public static final String SDP_MDM_ASSET_DISPOSE_VALUE = "SDP_MDM_ASSET_DISPOSE_VALUE";
    public static final String SDP_MDM_ASSET_DISPOSE_STATE_VALUE = "SDP_MDM_ASSET_DISPOSE_STATE_VALUE";
    //App/Screen details of SDP
    public static final String SDP_APP_NAME = "HelpDesk";
    /**
     * AUTHENTICATION_KEY and AUTHENDICATION_KEY are two distinct keys with different strings, so a
     * value put under one cannot be read back with the other.
     */
    public static final String AUTHENTICATION_KEY = "AUTHENTICATION_KEY";
    public static final String AUTHENDICATION_KEY = "AUTHENDICATION_KEY";
    public static final String OPERATION_NAME = "OPERATION_NAME";
    /**
     * The SDP and MSP variants differ: "INPUT_DATA" versus "data", and further down "Details"
     * versus "details". Java string keys compare case-sensitively, so the variant used must match
     * the side that reads the payload.
     */
    public static final String INPUT_DATA_SDP = "INPUT_DATA";
    public static final String INPUT_DATA_SDP_MSP = "data";
    public static final String ADD_REQUEST = "ADD_REQUEST";
    public static final String TECHNICIAN_KEY = "TECHNICIAN_KEY";
    public static final String TYPE_OF_OPERATION = "TYPE_OF_OPERATION";
    public static final String IS_NOT_TRAIL = "IS_NOT_TRAIL";

    //Hardcoded common value
    public static final String SMART_PHONE = "Smart Phone";
    public static final String TABLET = "Tablet";
    /**
     * These values contain spaces and capitals, for example "In store", so equality checks need
     * the exact spelling.
     */
    public static final String ASSET_STATUS_IN_STORE = "In store";
    /**
     * The text "Disposed" is separate from ASSET_STATUS_DISPOSED_ID, which is held as the String
     * "5". Neither equals the other, and "5" does not equal an Integer 5.
     */
    public static final String ASSET_STATUS_DISPOSED = "Disposed";

    //MDM Asset Fields
    public static final String ASSET = "asset";
    public static final String USERNAME = "username";

    public static final String MESSAGE = "message";
    public static final String OPERATION = "operation";
    public static final String DETAILS = "Details";
    public static final String DETAILS_MSP = "details";
    public static final String PARAMETER = "parameter";
    public static final String NAME = "name";
    public static final String VALUE = "value";
    /**
     * LOGINANME holds "loginname", which is spelled differently from the constant's name, so use
     * the constant rather than retyping the key.
     */
    public static final String LOGINANME = "loginname";
    public static final String DOMAIN_NAME_LOWER = "domainname";


    public static final String GET_ALL = "GET_ALL";

    public static final String STATUS = "status";
    public static final String SUCCESS = "success";

    public static final String DISPOSE = "dispose";
    public static final String DELETE = "delete";
    public static final String FORMAT = "format";

    /**
     * These operation names equal their constant names, but REQUEST_TEMPLATE breaks that pattern
     * with the camel-case value "reqTemplate".
     */
    public static final String ADD_WORKLOG = "ADD_WORKLOG";
    public static final String EDIT_REQUEST = "EDIT_REQUEST";
    public static final String GET_REQUEST = "GET_REQUEST";
    public static final String CLOSE_REQUEST = "CLOSE_REQUEST";
    public static final String REQUEST_TEMPLATE = "reqTemplate";

    /**
     * Several counter keys are abbreviated strings rather than their constant names. For example,
     * COMPUTER_NOTAVAILABLE_COUNT is "CompNACount" and MAXIMAM_SIZE_REACHED_COUNT is
     * "MaxSizeReachedCount", so anything that reads these counts by literal must use the value.
     */
    public static final String SDP_NOTREACHABLE_COUNT = "SDPNotReachableCount";
    public static final String TOTAL_COUNT = "TotalCount";
    public static final String SUCCESS_COUNT = "SuccessCount";
    public static final String DIFF_NOFILES_ATTACHED_COUNT = "DiffNoFilesAttachedCount";
    public static final String INVALID_XML_FORMAT_COUNT = "InvalidXMLFormatCount";
    public static final String MAXIMAM_SIZE_REACHED_COUNT = "MaxSizeReachedCount";
    public static final String EMPTY_FILE_COUNT = "EmptyFileCount";
    public static final String FULLSCAN_FAILURE_COUNT = "FullScanFailCount";
    public static final String DIFFSCAN_FAILURE_COUNT = "DiffScanFailCount";
    public static final String COMPUTER_NOTAVAILABLE_COUNT = "CompNACount";
    public static final String FAILURE_COUNT = "FailCount";


    public static final String IS_WORKLOG_ENABLED = "IS_WORKLOG_ENABLED";
    /**
     * Log field keys in lower camel case. They are separate from the readable operation labels
     * below, which use spaces and a slash.
     */
    public static final String CUSTOMER_NAME_IN_LOG = "customerName";
    public static final String OPERATION_NAME_IN_LOG = "operationName";
    public static final String DEVICE_NAME_IN_LOG = "deviceName";
    public static final String UDID_IN_LOG = "udid";

    /**
     * Labels such as "Add/Update Asset Data" contain spaces and a slash, so they are display text
     * and are never identical to the upper-case operation keys.
     */
    public static final String ADD_UPDATE_ASSET_DATA_OP_IN_LOG = "Add/Update Asset Data";
    public static final String UPDATE_ASSET_OWNER_OP_IN_LOG = "Update Asset Owner";
    public static final String UPDATE_ASSET_OP_IN_LOG = "Update Asset Status";
    public static final String DELETE_ASSET_OP_IN_LOG = "Delete Asset";

    public static final String ASSET_QUEUE_DATA = "ASSET_QUEUE_DATA";
    /*Asset Explorer params*/
    public static final String SDP_AND_AE = "SDP_AND_AE";
    /**
     * Holds the same string "HelpDesk" as SDP_APP_NAME, so either constant matches the same stored
     * value.
     */
    public static final String SDP_APPNAME = "HelpDesk";
    public static final String AE_APPNAME = "AssetExplorer";
    public static final String IS_FEATURE_UPDATE_ONLY = "IS_FEATURE_UPDATE_ONLY";

    /*Enablement Param*/
    public static final String SDP_INTEGRATION_ENABLED = "SDP_INTEGRATION_ENABLED";
    /**
     * Every enablement key in this block has a value equal to its constant name, so the stored key
     * text and the constant name can be searched interchangeably.
     */
    public static final String AE_INTEGRATION_ENABLED = "AE_INTEGRATION_ENABLED";
    public static final String SDP_MDM_POST_OWNER = "SDP_MDM_POST_OWNER";
    public static final String SDP_MDM_ASSET_DEL_VALUE = "SDP_MDM_ASSET_DEL_VALUE";
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String SDP_BUILD_NUMBER = "SDP_BUILD_NUMBER";
    public static final String SDP_MDM_INV_INTEGRATION = "SDP_MDM_INV_INTEGRATION";
    public static final String AE_MDM_INV_INTEGRATION = "AE_MDM_INV_INTEGRATION";
    public static final String INV_SCAN_SCHEDULED_TIME = "INV_SCAN_SCHEDULED_TIME";
    public static final String SDP_MDM_UI_INTEGRATION = "SDP_MDM_UI_INTEGRATION";
    public static final String SDP_MDM_UI_INTEGRATION_PARAMS = "SDP_MDM_UI_INTEGRATION_PARAMS";
    public static final String SDP_MDM_ACTION_INTEGRATION_PARAMS = "SDP_MDM_ACTION_INTEGRATION_PARAMS";
    public static final String SDP_MDM_HELPDESK_ALERT = "SDP_MDM_HELPDESK_ALERT";
    public static final String SDP_MDM_HELPDESK_NEW_APP_ALERT = "SDP_MDM_HELPDESK_NEW_APP_ALERT";
    public static final String SDP_MDM_HELPDESK_BLACKLIST_APP_ALERT = "SDP_MDM_HELPDESK_BLACKLIST_APP_ALERT";
    public static final String SDP_MDM_HELPDESK_UNMANAGED_CERTIFICATE_ALERT = "SDP_MDM_HELPDESK_UNMANAGED_CERTIFICATE_ALERT";

    /*SDP Cert Params*/
    public static final String MDM_SERVER_HOME = System.getProperty("server.home");
    /**
     * Built from MDM_SERVER_HOME, so it must stay declared after it, because static fields
     * initialize in textual order. System.getProperty returns null when server.home is unset, and
     * string concatenation then writes "null", so every path here would start with that text. With
     * server.home=/opt/mdm and a "/" separator, this is /opt/mdm/conf/sslcerts and the path below
     * is /opt/mdm/conf/sslcerts/servicedeskplus.keystore.
     */
    public static final String SDP_KEYSTORE_DIR = MDM_SERVER_HOME + File.separator + "conf" + File.separator + "sslcerts";
    public static final String SDP_KEYSTORE_PATH = SDP_KEYSTORE_DIR + File.separator + "servicedeskplus.keystore";
    /**
     * Stored as a char array rather than a String. Because final fixes only the reference, every
     * use shares this one array instance.
     */
    public static final char[] SDP_KEYSTORE_PASSPHRASE = "sdppassphrase".toCharArray();
    public static final String SDP_CERTIFICATE_ALIAS = "sdpCertificate";
    
    /*Asset Explorer Cert Params*/
    public static final String AE_KEYSTORE_DIR = MDM_SERVER_HOME + File.separator + "conf" + File.separator + "sslcerts";
    /**
     * Built on SDP_KEYSTORE_DIR, whose string equals AE_KEYSTORE_DIR. Both keystores therefore sit
     * in the same sslcerts directory and differ only by file name.
     */
    public static final String AE_KEYSTORE_PATH = SDP_KEYSTORE_DIR + File.separator + "assetexplorer.keystore";
    public static final char[] AE_KEYSTORE_PASSPHRASE = "aepassphrase".toCharArray();
    public static final String AE_CERTIFICATE_ALIAS = "aeCertificate";
    
    /*Common for all params*/
    public static final String BASE_URL = "BASE_URL";
    /**
     * Connection setting keys whose values equal their constant names. KEYSTORE_PATH and
     * KEYSTORE_PASSPHRASE name entries and are distinct from the SDP_ and AE_ path and passphrase
     * values above.
     */
    public static final String COMPLETE_URL = "COMPLETE_URL";
    public static final String URL = "URL";
    public static final String CONTENT_TYPE = "CONTENT_TYPE";
    public static final String IS_DO_INPUT = "IS_DO_INPUT";
    public static final String IS_DO_OUTPUT = "IS_DO_OUTPUT";
    public static final String IS_FOR_DATA_POST = "IS_FOR_DATA_POST";
    public static final String KEYSTORE_PATH = "KEYSTORE_PATH";
    public static final String KEYSTORE_PASSPHRASE = "KEYSTORE_PASSPHRASE";
    public static final String NO_CONTENT_TYPE = "NO_CONTENT_TYPE";

    /*Analytics Count for SDP Settings and Asset Explorer Settings*/
    public static final String SDP_SETTINGS_PAGE_VISIT_COUNT = "SDP_SETTINGS_PAGE_VISIT_COUNT";
    /**
     * Page-visit analytics keys whose values equal their constant names.
     */
    public static final String ASSET_EXPLORER_SETTINGS_PAGE_VISIT_COUNT = "ASSET_EXPLORER_SETTINGS_PAGE_VISIT_COUNT";

    /*SDP action analytics counts*/
    public static final String MDMP_SDP_ASSIGN_GROUP_COUNT = "MDMP_SDP_ASSIGN_GROUP_COUNT";
    /**
     * Action analytics keys, grouped into assignment counts here and device action counts below.
     * Each value equals its constant name.
     */
    public static final String MDMP_SDP_ASSIGN_PROFILE_GROUP_COUNT = "MDMP_SDP_ASSIGN_PROFILE_GROUP_COUNT";
    public static final String MDMP_SDP_ASSIGN_PROFILE_DEVICE_COUNT = "MDMP_SDP_ASSIGN_PROFILE_DEVICE_COUNT";
    public static final String MDMP_SDP_ASSIGN_APP_GROUP_COUNT = "MDMP_SDP_ASSIGN_APP_GROUP_COUNT";
    public static final String MDMP_SDP_ASSIGN_APP_DEVICE_COUNT = "MDMP_SDP_ASSIGN_APP_DEVICE_COUNT";
    public static final String MDMP_SDP_ASSIGN_STAGED_DEVICE_COUNT = "MDMP_SDP_ASSIGN_STAGED_DEVICE_COUNT";

    public static final String MDMP_SDP_DEPROVISION_DEVICE_COUNT = "MDMP_SDP_DEPROVISION_DEVICE_COUNT";
    public static final String MDMP_SDP_LOCATE_DEVICE_COUNT = "MDMP_SDP_LOCATE_DEVICE_COUNT";
    public static final String MDMP_SDP_LOCK_DEVICE_COUNT = "MDMP_SDP_LOCK_DEVICE_COUNT";
    public static final String MDMP_SDP_ALARM_DEVICE_COUNT = "MDMP_SDP_ALARM_DEVICE_COUNT";
    public static final String MDMP_SDP_CORPORATE_WIPE_DEVICE_COUNT = "MDMP_SDP_CORPORATE_WIPE_DEVICE_COUNT";
    public static final String MDMP_SDP_COMPLETE_WIPE_DEVICE_COUNT = "MDMP_SDP_COMPLETE_WIPE_DEVICE_COUNT";
    public static final String MDMP_SDP_CLEAR_PASSCODE_DEVICE_COUNT = "MDMP_SDP_CLEAR_PASSCODE_DEVICE_COUNT";
    public static final String MDMP_SDP_LOST_MODE_DEVICE_COUNT = "MDMP_SDP_LOST_MODE_DEVICE_COUNT";

    /**
     * Node names in mixed styles: "Computer_Info" uses an underscore, "OperatingSystem" is camel
     * case and "isLaptop" is lower camel. Lookups must match each spelling exactly.
     */
    public static final String DOC_ROOT = "DocRoot";
    public static final String NODE = "Node";
    public static final String COMPUTER_NAME = "ComputerName";
    public static final String MAC_ADDRESS = "MacAddress";
    public static final String COMPUTER_INFO = "Computer_Info";
    public static final String HARDWARE_INFO = "Hardware_Info";
    public static final String SOFTWARE_INFO = "Software_Info";
    public static final String COMPUTER = "Computer";
    public static final String OS = "OperatingSystem";
    public static final String NAME_COMMON = "Name";
    public static final String MODEL = "Model";
    public static final String IS_LAPTOP = "isLaptop";
    public static final String BUILD_NUMBER = "BuildNumber";
    public static final String VERSION = "Version";
    public static final String SERIAL_NUMBER = "SerialNumber";

    /**
     * Declared as a boxed Long rather than long. Using == against another Long compares object
     * identity, so compare with equals, compareTo or after unboxing. Unboxing a null Long to
     * compare with it throws NullPointerException.
     */
    public static final Long SDP_MSP_V3_COMPATIBLE_BUILD = 10600L;
}
