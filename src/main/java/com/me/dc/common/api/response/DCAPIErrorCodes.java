/*
 * Holds the numeric codes that error answers carry in their errorCode member. Nothing here runs,
 * so what a code means lies only in where it is raised. Each number is 20000, plus a hundred times
 * the group's place in the alphabetical order of first words, plus the code's place within its
 * group. Clients match on these numbers, so changing a value changes the API's answer even though
 * nothing else in the code moves.
 */
package com.me.dc.common.api.response;

/**
 * The error codes the DC REST API answers with, in the "errorCode" member of an error body
 * (see DCAPIResponse). Each code is one Long object, so a code read back from a DCAPIException
 * is the same object as the constant it was raised with. The codes are grouped by the first word
 * of their name, a hundred to a group.
 */
public class DCAPIErrorCodes {

    /**
     * This is the first group and its first code: 20000 + 1 × 100 + 1 = 20101. Each later group
     * adds 100, so ADUPDATE, second in the order, starts at 20201.
     */
    public static final Long ACCESS_DENIED = 20101L;

    /**
     * Every value here lies outside the range -128 to 127 that Long.valueOf caches. A Long that is
     * equal to a code but made elsewhere, for example parsed from a request, is therefore a
     * different object, so compare codes with equals, not ==.
     */
    public static final Long ADUPDATE_TASK_ALREADY_RUNNING = 20201L;

    public static final Long AMS_BEFORE_PERPETUAL = 20301L;

    public static final Long ASSET_STATE_NOT_UPDATED = 20401L;
    /**
     * A group's second code ends in 02. dcSuccessResponse accepts any Long as its successCode, so
     * nothing in these classes limits a code from this class to error answers.
     */
    public static final Long ASSET_STATE_UPDATED_SUCCESSFULLY = 20402L;

    public static final Long ASSOCIATE_USERS_REMOVAL_FAILED = 20501L;

    public static final Long BACKUP_INFO_ERROR = 20601L;

    public static final Long BILLS_IN_PROGRESS_STATUS = 20701L;
    public static final Long BILLS_NOT_OF_SAME_CUSTOMERS = 20702L;
    public static final Long BILLS_NOT_STARTED_STATUS = 20703L;

    public static final Long BLANK_CSV = 20801L;

    public static final Long BUILD_INCOMPATIBLE = 20901L;
    public static final Long BUILD_NOT_ALLOWED = 20902L;

    /**
     * BUILDNO counts as a whole first word, so it forms its own group 210 after BUILD at 209
     * rather than joining it.
     */
    public static final Long BUILDNO_NOT_UPDATED = 21001L;

    public static final Long CALL_INIT_AGENT_BUSY = 21101L;
    public static final Long CALL_INIT_INCOMPAT_BROWSER = 21102L;

    public static final Long CG_INVALID_DETAILS_TO_UPDATE = 21201L;

    public static final Long COMPUTER_LIMIT_ALLOCATION_FAILED = 21301L;
    public static final Long COMPUTER_LIMIT_EXCEED = 21302L;
    public static final Long COMPUTER_LIMIT_GET_FAILED = 21303L;
    public static final Long COMPUTER_LIMIT_LESS_THAN_MANAGED = 21304L;

    public static final Long CONFIG_DEPLOY_POLICY_INVALID = 21401L;
    public static final Long CONFIG_FORM_INPUT_MISSING = 21402L;
    public static final Long CONFIG_INTERNAL_ERROR = 21403L;
    public static final Long CONFIG_INVALID_INPUT_DATA = 21404L;
    public static final Long CONFIG_INVALID_MAIN_TARGET_TYPE = 21405L;
    public static final Long CONFIG_NATIVE_EXCEPTION = 21406L;
    public static final Long CONFIG_NWSHARE_CREDENTIAL_MISSING = 21407L;
    public static final Long CONFIG_PRE_DEFINED_SERVICE = 21408L;
    public static final Long CONFIG_TARGET_OUT_OF_SCOPE = 21409L;

    public static final Long CONNECTION_ERROR = 21501L;
    public static final Long CONNECTION_FAILURE = 21502L;

    public static final Long CREDENTIAL_DELETE_ERROR = 21601L;
    public static final Long CREDENTIAL_NAME_EXISTS = 21602L;
    public static final Long CREDENTIAL_PARAM_MISSING = 21603L;
    public static final Long CREDENTIAL_UPDATE_ERROR = 21604L;
    public static final Long CREDENTIAL_VALIDATION_ERROR = 21605L;

    /**
     * CUSTOM and CUSTOMER are likewise two separate groups, 217 and 218.
     */
    public static final Long CUSTOM_FIELD_NOT_FOUND = 21701L;

    /**
     * This group has thirteen codes, 21801 to 21813, so a new CUSTOMER code takes 21814. Two
     * digits allow up to 99 codes in a group before the next group's hundred is reached.
     */
    public static final Long CUSTOMER_ALREADY_MAPPED = 21801L;
    public static final Long CUSTOMER_CREATION_ASSOCIATE_USER_FAILED = 21802L;
    public static final Long CUSTOMER_CREATION_FAILED = 21803L;
    public static final Long CUSTOMER_DELETION_FAILED = 21804L;
    public static final Long CUSTOMER_EVENT_LISTENER_INVOKE_FAILED = 21805L;
    public static final Long CUSTOMER_HEADER_MISSING = 21806L;
    public static final Long CUSTOMER_IMPORT_IN_PROGRESS = 21807L;
    public static final Long CUSTOMER_LIMIT_EXCEEDED = 21808L;
    public static final Long CUSTOMER_NAME_ALREADY_AVAILABLE = 21809L;
    public static final Long CUSTOMER_NOT_FOUND = 21810L;
    public static final Long CUSTOMER_NOT_MAPPED_WITH_INTEGRATED_CUSTOMER = 21811L;
    public static final Long CUSTOMER_RESOURCE_MISMATCH = 21812L;
    public static final Long CUSTOMER_UPDATE_FAILED = 21813L;

    public static final Long DEVICE_LIMIT_ALLOCATION_FAILED = 21901L;
    public static final Long DEVICE_LIMIT_EXCEED = 21902L;
    /**
     * This code ends in 03 while COMPUTER_LIMIT_LESS_THAN_MANAGED ends in 04, because the COMPUTER
     * group has GET_FAILED in between. The last two digits do not line up across groups whose
     * names look alike.
     */
    public static final Long DEVICE_LIMIT_LESS_THAN_MANAGED = 21903L;

    public static final Long DISASSOCIATE_PACKAGE = 22001L;

    public static final Long DOMAIN_VALIDATION_ERROR = 22101L;

    public static final Long DOWNLOAD_FAILED = 22201L;

    public static final Long EMPTY_CSV_FILE = 22301L;

    public static final Long EXTRA_PARAM = 22401L;

    public static final Long FILE_UPLOAD_FAILED = 22501L;

    public static final Long FIREWALL_PORT_ALREADY_EXISTS = 22601L;

    public static final Long FREE_LICENSE_COMPUTER_LIMIT_ALLOCATION = 22701L;
    public static final Long FREE_LICENSE_DEVICE_LIMIT_ALLOCATION = 22702L;

    public static final Long GET_ASSOCIATE_USERS_FAILED = 22801L;

    public static final Long HAS_CUSTOM_PPM = 22901L;

    public static final Long HELPDESK_INPUT_MISSING = 23001L;
    public static final Long HELPDESK_INVALID_INPUT_DATA = 23002L;

    public static final Long IMPORT_FAILED_FILE_NOT_FOUND = 23101L;
    public static final Long IMPORT_HEADER_MISSING = 23102L;
    public static final Long IMPORT_IN_PROGRESS = 23103L;

    /**
     * IN_DEMO_MODE has IN as its first word, which sorts before INCOMPATIBLE, so it holds group
     * 232 alone.
     */
    public static final Long IN_DEMO_MODE = 23201L;

    public static final Long INCOMPATIBLE_LICENSE = 23301L;
    public static final Long INCOMPATIBLE_PRODUCT_LICENSE = 23302L;

    public static final Long INCORRECT_CUSTOMER_FOR_USER = 23401L;
    public static final Long INCORRECT_REQUEST_DATA = 23402L;

    /**
     * DCAPIResponse.missingParamErrorResponse and missingHeaderErrorResponse both answer 400 with
     * this code. A missing parameter and a missing header therefore share one code and differ only
     * in the message key, which is filled with the name.
     */
    public static final Long INSUFFICIENT_DATA = 23501L;
    public static final Long INSUFFICIENT_ROLE = 23502L;

    public static final Long INTEGRATED_APP_DISABLE_SPC = 23601L;

    /**
     * DCAPIException(Throwable) puts this code on any wrapped failure that is not itself a
     * DCAPIException, and the e-mail template controller answers it with 500 on its own failures.
     * INTERNAL_SERVER_ERROR below is a different value, 23702, so code checks must name the one
     * actually raised.
     */
    public static final Long INTERNAL_ERROR = 23701L;
    public static final Long INTERNAL_SERVER_ERROR = 23702L;

    /**
     * This first word is spelled differently from INVALID, so by the numbering rule it takes group
     * 238, one before INVALID's 239.
     */
    public static final Long INVAILD_FIPS_PROTOCOL = 23801L;

    /**
     * INVALID is the largest group, with nineteen codes from 23901 to 23919.
     */
    public static final Long INVALID_ARGUMENT = 23901L;
    public static final Long INVALID_AUTH_KEY = 23902L;
    public static final Long INVALID_CONTAINER_TYPE = 23903L;
    public static final Long INVALID_CREDENTIAL = 23904L;
    public static final Long INVALID_CSV_HEADER = 23905L;
    public static final Long INVALID_DATA = 23906L;
    public static final Long INVALID_DATE = 23907L;
    public static final Long INVALID_ENTITY = 23908L;
    public static final Long INVALID_IMPL_CALL = 23909L;
    public static final Long INVALID_LICENSE = 23910L;
    public static final Long INVALID_LICENSE_EXPIRED = 23911L;
    public static final Long INVALID_LOGIN_ID = 23912L;
    /**
     * The e-mail template controller raises this code with 404 for an event code it cannot map,
     * and with 400 for a body lacking subject or description. The code alone therefore does not
     * fix the HTTP status.
     */
    public static final Long INVALID_PARAMS = 23913L;
    public static final Long INVALID_PATCH_ID = 23914L;
    public static final Long INVALID_PLATFORM_ID = 23915L;
    public static final Long INVALID_PRODUCT_ID_TO_INTEGRATE = 23916L;
    public static final Long INVALID_QUERY = 23917L;
    public static final Long INVALID_RESOURCE_ID = 23918L;
    public static final Long INVALID_SCOPE_FOR_CUSTOMER = 23919L;

    public static final Long LICENSE_READ_FAILED = 24001L;
    public static final Long LICENSE_UPGRADE_ERROR = 24002L;

    public static final Long MAIL_SERVER_NOT_CONFIGURED = 24101L;

    public static final Long MAINTENANCE_TASKS_FAILED = 24201L;

    public static final Long MEETING_STATUS_ERROR = 24301L;

    public static final Long MIGRATION_FILE_GENERATION_ERROR = 24401L;
    public static final Long MIGRATION_GET_DETAILS_ERROR = 24402L;
    public static final Long MIGRATION_REVERT_ERROR = 24403L;
    public static final Long MIGRATION_SAVE_ERROR = 24404L;

    public static final Long MSG_NOT_CLOSABLE = 24501L;

    public static final Long NAT_OR_APNS_NOT_CONFIURED = 24601L;

    public static final Long NO_BILLING_IDS_PROVIDED = 24701L;
    public static final Long NO_BILLS_FOR_CUSTOMER = 24702L;
    /**
     * DCAPIException.noDataAvailable pairs this code with status 204 No Content and the message
     * key dc.rest.api_no_data_available.
     */
    public static final Long NO_CONTENT = 24703L;
    public static final Long NO_CUSTOMERS_AVAILABLE_FOR_USER = 24704L;
    public static final Long NO_INTERNET = 24705L;
    public static final Long NO_MANAGED_DOMAIN = 24706L;
    public static final Long NO_OTHER_CHARGES_FOR_BILL = 24707L;
    public static final Long NO_SUCH_DOMAIN = 24708L;

    /**
     * NOT is a first word apart from NO and NS, so this group is 248, sitting between them at 247
     * and 249.
     */
    public static final Long NOT_FOUND = 24801L;
    public static final Long NOT_INTEGRATED = 24802L;
    public static final Long NOT_MODIFIED = 24803L;

    public static final Long NS_DATA_FETCH_ERROR = 24901L;

    public static final Long PATH_NOT_FOUND = 25001L;

    public static final Long PKIX_PATH_BUILDING_FAILED = 25101L;

    public static final Long PROXY_NOT_DEFINED = 25201L;

    public static final Long REBRAND_AGENT_PATH_FETCH_FAILED = 25301L;
    public static final Long REBRAND_APPLY_FAILED = 25302L;
    public static final Long REBRAND_GET_DETAILS_ERROR = 25303L;
    public static final Long REBRAND_LOGO_CHANGE_TRAY_ICON__FAILED = 25304L;
    public static final Long REBRAND_LOGO_MOVE_FAILED = 25305L;
    public static final Long REBRAND_LOGO_SAVE_FAILED = 25306L;
    public static final Long REBRAND_PARAM_MISSING = 25307L;
    public static final Long REBRAND_RESET_AGENT_ERROR = 25308L;
    public static final Long REBRAND_RESET_WEBCONSOLE_ERROR = 25309L;
    public static final Long REBRAND_VALIDATION_FAILED = 25310L;

    public static final Long REMOTE_OFFICE_ALREADY_MAPPED = 25401L;
    public static final Long REMOTE_OFFICE_ID_MISSING = 25402L;

    public static final Long REPORT_UNAUTHORIZED = 25501L;

    public static final Long REQTEMPLATE_HAS_MANDATORY_FEILDS = 25601L;
    public static final Long REQTEMPLATE_INACTIVE = 25602L;

    public static final Long REQUESTED_RESOURCE_NOT_AUTHORIZED = 25701L;

    public static final Long RESERVED_FOR_SCHEDULED_DB_BACKUP = 25801L;

    public static final Long RESOURCE_ID_NOT_SAME = 25901L;
    public static final Long RESOURCE_NOT_ACCESSIBLE = 25902L;
    public static final Long RESOURCE_NOT_AVAILABLE = 25903L;
    public static final Long RESOURCE_NOT_IN_SCOPE = 25904L;
    public static final Long RESOURCE_TYPE_MISMATCH = 25905L;

    public static final Long RMC_TRIAL_EXPIRED = 26001L;

    public static final Long SAML_CSV_NO_DATA_TO_IMPORT = 26101L;
    public static final Long SAML_INVALID_CERT = 26102L;
    public static final Long SAML_MULTIPLE_CERTS = 26103L;
    public static final Long SAML_SAVE_SETTINGS_PARAMS_MISSING = 26104L;

    public static final Long SCAN_CLIENTS_LIMIT_EXCEEDED = 26201L;

    public static final Long SDP_INVALID_TEMPLATE_NAME = 26301L;
    public static final Long SDP_INVALID_USER = 26302L;
    public static final Long SDP_KEY_INVALID = 26303L;
    public static final Long SDP_NOPERMISSION_REQUEST_ERROR = 26304L;
    public static final Long SDP_REQUEST_INVALID_USER = 26305L;
    public static final Long SDP_TEMPLATE_NAME_EXIST = 26306L;

    public static final Long SDPOD_INVALID_CLIENT = 26401L;
    public static final Long SDPOD_KEY_INVALID = 26402L;
    public static final Long SDPOD_NOPERMISSION_REQUEST_ERROR = 26403L;
    public static final Long SDPOD_PROXY_ERROR = 26404L;

    public static final Long SERVICE_DISPLAY_NAME_ALREADY_EXISTS = 26501L;
    public static final Long SERVICE_NAME_ALREADY_EXISTS = 26502L;
    public static final Long SERVICE_NOT_AVAILABLE = 26503L;
    public static final Long SERVICE_PLAN_ALREADY_EXISTS = 26504L;
    public static final Long SERVICE_PLAN_DOESNOT_EXISTS = 26505L;

    /**
     * SOME forms its own group, 26601 to 26604, by its first word alone. It stays apart from BILLS
     * at 207 even though the names share a word.
     */
    public static final Long SOME_BILLS_IN_PROGRESS_PAID_STATUS = 26601L;
    public static final Long SOME_BILLS_IN_PROGRESS_UNPAID_STATUS = 26602L;
    public static final Long SOME_BILLS_NOT_STARTED_DOWNLOAD_STATUS = 26603L;
    public static final Long SOME_BILLS_NOT_STARTED_MAIL_STATUS = 26604L;

    public static final Long SS_INTERNAL_ERROR = 26701L;

    /**
     * SS and SSL are separate groups, 267 and 268.
     */
    public static final Long SSL_HANDSHAKE_ERROR = 26801L;

    public static final Long STOP_VERSION_MSG = 26901L;

    public static final Long SW_INTERNAL_ERROR = 27001L;

    public static final Long TC_PRE_CHECKS_FAILED = 27101L;

    public static final Long UAC_UNAUTHENTICATED = 27201L;
    public static final Long UAC_UNAUTHORIZED = 27202L;

    public static final Long UEMS_AE_BUILD_INVALID = 27301L;
    public static final Long UEMS_BUILD_STANDARD_EDITION = 27302L;
    public static final Long UEMS_SDP_BUILD_INVALID = 27303L;

    public static final Long UNAUTHORIZED_ACCESS = 27401L;
    public static final Long UNAUTHORIZED_KEY = 27402L;

    public static final Long USER_AUTH_FAILED = 27501L;
    public static final Long USER_DETAILS_FETCH_FAILED = 27502L;

    /**
     * WEBSOCKET is the 76th and last group, so a new first word sorting after it would take 27701.
     * A new first word sorting between existing groups has no free hundred, because the groups run
     * without gaps from 201 to 276.
     */
    public static final Long WEBSOCKET_GATWAY_NOT_STARTED = 27601L;
}
