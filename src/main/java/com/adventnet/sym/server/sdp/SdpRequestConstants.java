/*
 * Holds the fixed names, codes and paths shared by code that builds service desk request
 * documents, reads their responses and keys usage and failure counters. Every field in an
 * interface is implicitly public, static and final, so implementing classes or static imports read
 * them unqualified, and each value is set once when the interface is first initialized. Many keys
 * come in pairs that differ only by case or by an _MSP suffix, giving the spelling each target
 * expects. A few constants share one string outright. Nothing else holds state, and no call order
 * is needed.
 */
package com.adventnet.sym.server.sdp;

import java.io.File;

public interface SdpRequestConstants
{
    //Constants for srequest xml generation
    String OPERATION = "Operation";
    String OPERATION_MSP = "operation";
    String NOTES_MSP     = "notes";
    String NOTE_MSP      = "note";
    String OPERATION_NAME = "OPERATION_NAME";
    String FORMAT = "format";
    String DETAILS = "Details";
    String DETAILS_MSP = "details";

    String ASSET = "asset";
    String REQUESTER = "requester";
    String SUBJECT = "subject";
    /**
     * Uppercase twin of SUBJECT above. The two are different keys, because "SUBJECT" does not
     * equal "subject".
     */
    String SDPODSUBJECT = "SUBJECT";
    String INPUT_DATA_SDP = "INPUT_DATA";
    String INPUT_DATA_SDP_MSP = "data";

    String DESCRIPTION = "DESCRIPTION";
    String CALLBACKURL = "callbackURL";
    String PRIORITY = "priority";
    String SITE = "site";
    String GROUP = "group";
    String TECHNICIAN = "technician";
    String TECHNICIAN_KEY = "TECHNICIAN_KEY";

    String LEVEL = "level";
    /**
     * Holds the same string as TICKET_STATUS_MSP and SDP_STATUS, so a lookup by any of the three
     * reads the same key.
     */
    String STATUS = "status";    
    /**
     * These status codes are strings, not ints, so they must be compared with equals against text.
     * For example, "2".equals(OPEN) is true, but the int 2 never equals this field.
     */
    String CLOSED = "0";
    String ONHOLD = "1";
    String OPEN = "2";
    String RESOLVED = "3";

    String SERVICE = "service";
    String REQUEST_TEMPLATE  = "reqTemplate";
    String TITLE   = "title";
    String RESOLUTION = "resolution";
    String REQUESTER_EMAIL = "requesterEmail";
    String MODE = "mode";
    String URGENCY = "urgency";
    String IMPACT = "impact";

    String IMPACT_DETAILS = "impactDetails";
    String REQUEST_TYPE = "requesttype";

    String CATEGORY = "category";
    String SUB_CATEGORY = "subcategory";
    String ITEM = "item";
    String TECHNICIAN_EMAIL = "technicianEmail";

    /**
     * Holds the same value as USERNAME further down, so the two constants can be swapped without
     * changing the key written.
     */
    String USER_NAME = "username";
    String PASSWORD = "password";
    String DOMAIN_NAME = "DOMAIN_NAME";
    String TARGET_URL = "targetURL";
    String LOGON_DOMAIN_NAME = "logonDomainName";

    String PARAMETER = "parameter";
    String NAME = "name";
    String VALUE = "value";

    String WORK_MINUTES = "workMinutes";
    String WORK_HOURS = "workHours";
    String WORKLOGS = "Worklogs";
    String WORKLOG = "Worklog";

    String ACCOUNT = "account";

    String WORKORDERID = "WORKORDERID";
    String WORKORDERID_MSP = "workorderid";
    String REQUESTID = "REQUESTID";
    String CLOSECOMMENT = "closeComment";
    String APPROVAL_STATUS = "APPROVAL_STATUS";
    String APPROVAL_STATUS_MSP = "approval_status";
    /**
     * Uppercase form of the status key. TICKET_STATUS_MSP and STATUS hold the lowercase "status".
     */
    String TICKET_STATUS = "STATUS";
    String TICKET_STATUS_MSP = "status";

    String ADD_NOTE = "ADD_NOTE";
    String NOTES = "Notes";
    String NOTE = "Note";
    String IS_PUBLIC = "isPublic";
    String NOTES_TEXT = "notesText";
    String NOTES_TEXT_MSP = "notestext";
    String IS_PUBLIC_TRUE = "true";
    String OPERATIONAL_MINUTES = "operationalminutes";
    String OPERATIONAL_HOURS = "operationalhours";

    String ADD_RESOLUTION = "ADD_RESOLUTION";
    String RESOLUTIONTEXT = "resolutiontext";

    String VALIDATE_KEY = "VALIDATE_KEY";
    String LOGINANME = "loginname";

    String DOMAIN_NAME_LOWER = "domainname";

    //Constants for swResponse xml parsing
    String MESSAGE = "message";
    /**
     * Holds the same string as SDP_RESPONSE_SUCCESS, so both name one key.
     */
    String SUCCESS = "success";
    
    //SDP Constants for request xml generation
    String GET_ALL = "GET_ALL";
    /**
     * Duplicates USER_NAME. Changing one value without the other would split a single key into
     * two.
     */
    String USERNAME = "username";
    String ADD_REQUEST = "ADD_REQUEST";
    String EDIT_REQUEST = "EDIT_REQUEST";
    String GET_REQUEST = "GET_REQUEST";
    String CLOSE_REQUEST = "CLOSE_REQUEST";
    String ADD_CHAT_REQUEST = "ADD_CHAT_REQUEST";
    String DELETE_REQUEST = "DELETE_REQUEST";
    String ADD_WORKLOG = "ADD_WORKLOG";
    String ADD_ALERT = "ADD_ALERT";
    String ADD_ATTACHMENT = "ADD_ATTACHMENT";

    String AUTHENTICATION_KEY = "AUTHENTICATION_KEY";
    String TYPE_OF_OPERATION = "TYPE_OF_OPERATION";
    String IS_NOT_TRAIL = "IS_NOT_TRAIL";
    String IS_WORKLOG_ENABLED = "IS_WORKLOG_ENABLED";
    
    //HTR Status
    String HTR_SUCCESS_COUNT = "HTR_Succ";
    String HTR_FAILURE_COUNT = "HTR_Fail";
    String CHAT_HTR_SUCCESS_COUNT = "CHTR_Succ";
    String CHAT_HTR_FAILURE_COUNT = "CHTR_Fail";

    //Alert status
    String ALERT_HTR_SUCCESS_COUNT = "AHTR_Succ";
    String ALERT_HTR_FAILURE_COUNT = "AHTR_Fail";

    //Integration status
    String WORKLOG_SUCCESS_COUNT = "Wlog_Succ";
    String WORKLOG_FAILURE_COUNT = "Wlog_Fail";
    String NOTES_SUCCESS_COUNT = "Notes_Succ";
    String NOTES_FAILURE_COUNT = "Notes_Fail";
    String RESOLUTION_SUCCESS_COUNT = "Resol_Succ";
    String RESOLUTION_FAILURE_COUNT = "Resol_Fail";

    //RDS Usage status
    String RDS_USAGE_COUNT = "RDS_Usage";
    String RDS_SETTINGS_USAGE_COUNT = "RDS_Setting";

    //Auto sync package
    String AUTO_SYNC_PACKAGE = "Auto_Sync_Pack";

    String TOTAL_COUNT = "TotalCount";
    String SUCCESS_COUNT = "SuccessCount";

    String DIFF_NOFILES_ATTACHED_COUNT = "DiffNoFilesAttachedCount";
    String INVALID_XML_FORMAT_COUNT = "InvalidXMLFormatCount";
    String MAXIMAM_SIZE_REACHED_COUNT = "MaxSizeReachedCount";
    String EMPTY_FILE_COUNT = "EmptyFileCount";
    String FULLSCAN_FAILURE_COUNT = "FullScanFailCount";
    String DIFFSCAN_FAILURE_COUNT = "DiffScanFailCount";
    String COMPUTER_NOTAVAILABLE_COUNT = "CompNACount";
    String FAILURE_COUNT = "FailCount";



    /**
     * These counter names carry an SDPOD prefix, so they stay separate from the unprefixed keys
     * above, such as FailCount and CompNACount.
     */
    String SDPOD_FAILURE_COUNT = "SDPODFailCount";
    String SDPOD_INVAILDXML_COUNT = "SDPODInvalidXMLCount";
    String SDPOD_ASSETNOTFOUND_COUNT =  "SDPODCompNACount";
    String SDPOD_INTERNALERROR_COUNT = "SDPODInternalErrCnt";
    String SDPOD_LICENSELIMITREACHED_COUNT = "SDPODLicenseLmtReachedCnt";
    String SDPOD_TOTAL_COUNT = "SDPODTotalCount";
    String SDPOD_DCEXCEPTION_COUNT = "SDPODDCExceptionCount";

    String SDP_NOTREACHABLE_COUNT = "SDPNotReachableCount";
    String DCEXCEPTION_COUNT = "DCExceptionCount";
    

    String SCREENSHOT_COUNT = "ScreenShotCount";
    String VIDEO_COUNT = "VideoCount";
    String SDP_STATUS_COUNT = "SdpStatusCount";
    String SDP_WORKLOG_COUNT = "SdpWorklogCount";
    String SDP_NOTES_COUNT = "SdpNotesCount";
    String SDP_RESOLUTION_COUNT = "SdpResolutionCount";
    
    String SHUTDOWN_ACTION_COUNT = "ShutdownCount";
    String RESTART_ACTION_COUNT = "RestartCount";
    String HIBERNATE_ACTION_COUNT = "HibernateCount";
    String LOCK_ACTION_COUNT = "LockCount";
    String TOTAL_SHUTDOWN_COUNT = "TotalShutdownCount";
    String TOTAL_RESTART_COUNT = "TotalRestartCount";
    String TOTAL_HIBERNATE_COUNT = "TotalHibernateCount";
    String TOTAL_CHAT_COUNT = "TotalChatCount";
    String TOTAL_SYSTEMMANAGER_COUNT = "TotalSystemManagerCount";
    String TOTAL_LOCK_COUNT = "TotalLockCount";
    String CHAT_ACTION_COUNT = "ToolsChatCount";
    String SYSTEMMANAGER_ACTION_COUNT =  "ToolsSystemManagerCount";
    
   //Tools summary Count 
    String TOOLS_ACTION_COUNT = "ToolsActionCount";
    String ASSET_TOOLS_COUNT = "ToolsCountfromAsset";
    
   
    String SDP_SD_COUNT = "SdpSDCount";
    String SDP_ANNOUNCEMENT_COUNT = "SdpAnnouncementCount";
    String SDP_RUNSCRIPT_COUNT = "SdpRunScriptCount";
    String SDPRUNSC_LAST_ACCESS_TIME = "SdpRunScLastAccessTime";
    
   //SDP, SDPOD
    String EMAILS_TO_NOTIFY_SDP = "interestedParty";
    String EMAILS_TO_NOTIFY_SDPOD = "EMAILS_TO_NOTIFY";
    String SUGGESTEDOWNER = "SUGGESTEDOWNER";
    
    
    String ASSIGNTOUSER = "ASSIGNTOUSER";
    String LASTLOGGEDEMAIL = "LastLoggedEmail";
    
    String ASSIGNTOUSERFULLSCAN = "AssignToUser";
    
    String REQUEST_REMOTECONTROL_COUNT = "RequestRemoteControlCount";
    String REQUEST_LOCK_COUNT = "RequestLockCount";
    String REQUEST_SHUTDOWN_COUNT = "RequestShutdownCount";
    String REQUEST_RESTART_COUNT = "RequestRestartCount";
    String REQUEST_HIBERNATE_COUNT = "RequestHibernateCount";
    String REQUEST_STANDBY_COUNT = "RequestStandbyCount";//STAND BY
    String REQUEST_SYSMANAGER_COUNT = "RequestSysmanagerCount";//System manager
    String REQUEST_WAKEONLAN_COUNT = "RequestWakeonlanCount";
    
    
    String WORKSTATION_IN_SDP = "Workstation";
    String WORKSTATION_IN_SDPOD = "workstations";
    
    //Scan Success- Full and Diff
    int FULL_SCAN = 0;
    int DIFF_SCAN = 2;
    
    //Full Scan status
    int FULL_SCAN_NEEDED = 1;
    
    //Integration Error
    int SDP_SCANNEDXML_FAIL = 4010;

    //SSL Keystore constants
    String DC_SERVER_HOME = System.getProperty("server.home"  );
    /**
     * With server.home set to /opt/dc on a system whose separator is "/", the directory is
     * /opt/dc/conf/sslcerts, and the keystore path below becomes
     * /opt/dc/conf/sslcerts/servicedeskplus.keystore.
     */
    String SDP_KEYSTORE_DIR      = DC_SERVER_HOME + File.separator + "conf" + File.separator + "sslcerts";
    String SDP_KEYSTORE_PATH  	 = SDP_KEYSTORE_DIR + File.separator + "servicedeskplus.keystore";
	char []   SDP_KEYSTORE_PASSPHRASE = "<KEYSTORE_PASSPHRASE>".toCharArray();
	String SDP_CERTIFICATE_ALIAS = "sdpCertificate";

	//SDP response keys
    String SDP_RESPONSE_STATUS = "response_status";
    String SDP_STATUS = "status";
    String SDP_RESPONSE_SUCCESS = "success";
    String SDP_RESPONSE_STATUSCODE = "status_code";
    String SDP_RESPONSE_MESSAGES = "messages";

    //Authendication Key Type Constants
    String SDP_AUTHENDICATION_KEY = "AUTHENDICATION_KEY";
    String SDP_SW_REQUEST = "SDP_SSP";
    String SDP_INCIDENT_REQUEST = "SDP_INCIDENT";
    /**
     * The value drops the PROHIBIT part of the name. The matching template, type, inactive and
     * mandated keys below follow the same SDP_REQUEST base.
     */
    String SDP_PROHIBIT_SW_REQUEST = "SDP_REQUEST"; // No I18N
    String SDP_CHAT_REQUEST = "SDP_CHAT_REQUEST";
    
    String SDP_INCIDENT_TEMPL = "SDP_INCIDENT_TEMPLATE"; // No I18N
    String SDP_PROHIBITED_TEMPL = "SDP_REQUEST_TEMPLATE"; // No I18N
    String SDP_SSP_TEMPL = "SDP_SSP_TEMPLATE"; // No I18N
    
    String SDP_PROHIBITED_TYPE = "SDP_REQUEST_TYPE";
    String SDP_SSP_TYPE = "SDP_SSP_TYPE";
    
    
    /**
     * Each request kind has an INACTIVE and a MANDATED key, built as its base string plus a
     * suffix. For example, SDP_SSP becomes SDP_SSP_INACTIVE and SDP_SSP_MANDATED.
     */
    String SDP_INCIDENT_INACTIVE = "SDP_INCIDENT_INACTIVE";
    String SDP_INCIDENT_MANDATED = "SDP_INCIDENT_MANDATED";
    String SDP_SSP_INACTIVE = "SDP_SSP_INACTIVE";
    String SDP_SSP_MANDATED = "SDP_SSP_MANDATED";
    String SDP_PROHIBITSW_INACTIVE = "SDP_REQUEST_INACTIVE"; // No I18N
    String SDP_PROHIBITSW_MANDATED = "SDP_REQUEST_MANDATED"; // No I18N
    String SDP_TEMPLATE = "TEMPLATE";
    
    /**
     * These are boxed Long values outside the small cached range. Comparing them with another Long
     * must use equals, because == compares object identity.
     */
    Long EVENT_INCIDENT_MANDATED = 5006L;
	Long EVENT_TEMPLATE_DELETED = 5007L;
	Long EVENT_SERVICE_MANDATED = 5008L;
	Long EVENT_APIKEY_FAILED = 5000L;
	Long EVENT_CONNECTION_FAILED = 5001L;
	Long EVENT_USERROLE_FAILED = 5003L;
	
	//Integration Error Notifier
	String INTEGRATION_ERROR = "IntegrationErrorNotifier";  // No I18N
	String ERROR_FEATURE = "FEATURE"; // No I18N
	String ERROR_REMARKS = "REMARKS";  // No I18N
	String ERROR_CODE = "ERROR_CODE"; // No I18N
	String ERROR_STATUS = "ERROR_STATUS"; // No I18N
	
	String ERROR = "IntegrationError";  // No I18N
	
	//First SDP MSP build compatible with the v3 api
	Long SDP_MSP_V3_COMPATIBLE_BUILD = 10600L;
	
	//restapi v3 strings
	String RESULT = "result";
	String VERSION_3 = "v3";
	/**
	 * Completes the set of int scan codes 0 to 3 declared after DIFF_SCAN. It sits apart from them
	 * but shares their range of values.
	 */
	int FULL_SCAN_REQUESTED = 3;
}
