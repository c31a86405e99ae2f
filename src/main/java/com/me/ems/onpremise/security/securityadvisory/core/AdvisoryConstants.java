/*
 * String keys, messages, form settings, event IDs and status codes shared by the security advisory
 * classes. The key names serve as keys of the advisory Properties that are posted to the old form
 * and written to the DB, so renaming one changes what both sides read. The class holds only static
 * members.
 */
package com.me.ems.onpremise.security.securityadvisory.core;

public class AdvisoryConstants {
	
	public static final String UEM_CUSTOM_ADVISORY_FORM = "UEM_Custom_Advisory_Data";
	public static final String INSTALLATION_ID = "installationID";
	public static final String ORGANIZATION = "organization";
	public static final String EMAIL = "emailAddresses";
	public static final String PHONE = "phone";
	public static final String COUNTRY = "country";
	public static final String STATE = "state";
	
	public static final String IS_SILENT_UPDATE_ENABLED = "isSilentUpdateEnabled";
	public static final String SGS_VERSION = "SGS_Version";
	/**
	 * Before posting to the old form, AdvisoryOldFlowManager moves this value under
	 * DOMAIN_ADDRESS, and moves it back after a successful post, so the DB keeps it under this
	 * key.
	 */
	public static final String NAT_ADDRESS = "NAT_Address";
	public static final String IS_PUBLIC_NAT = "isPublicNat";

	public static final String MESSAGE_DETAILS_UPDATED = "Details Successfully Updated";
	public static final String MESSAGE_DETAILS_NOT_UPDATED = "Details Not Updated";
	
	/**
	 * Posted as a CREATOR_DATE_FORMAT string, then replaced by the millisecond time as a string
	 * before the DB update.
	 */
	public static final String SECURITY_ADVISORY_LAST_UPDATE_TIME = "Last_Update_Time";
	public static final String SECURITY_ADVISORY_STATUS = "securityAdvisoryStatus";
	public static final String MAIL_MODIFIED_STATUS = "mailModifiedStatus";
	public static final String DC_SYSTEM_USER = "DC-SYSTEM-USER";
	
	public static final String SECURITY_ADVISORY_OLD_FORM_URL = "https://creatorapp.zoho.com/publishapi/v2/sampleowner/ems-security-management/form/inputSecurityAdvisoryEmailCollection?privatelink=YOUR_PRIVATE_LINK";
	public static final String UNIQUE_ID = "UniqueID";
	/**
	 * A unique ID equal to this placeholder makes AdvisoryOldFlowManager skip the old-form update
	 * entirely.
	 */
	public static final String DEFAULT_UNIQUE_FORM_ID = "--";
	public static final String BUILD_VERSION = "Build_Version";
	public static final String PRODUCT_NAME = "Product_Name";
	public static final String DOMAIN_ADDRESS = "Domain_Address";
	/**
	 * Added only for the old-form post and removed again before the DB update.
	 */
	public static final String IP_ADDRESS_FIELD = "IP_Address";
	/**
	 * SimpleDateFormat pattern: two-digit day, month name abbreviated in the default locale,
	 * four-digit year and 24-hour time with seconds.
	 */
	public static final String CREATOR_DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss";
	public static final String JSON_KEY_EMAIL = "emailAddress";
	
	public static final int MAIL_SERVICE_MODIFIED = 1;
	public static final int MAIL_SERVICE_ON = 2;
	public static final int REVIEW_PERIOD_DURATION = 90;
	
	public static final int SECURITY_ADVISORY_DB_UPDATE_EVENT_ID = 11101;
	public static final int SECURITY_ADVISORY_CREATOR_UPDATE_SUCCESS_EVENT_ID = 11102;
	public static final int SECURITY_ADVISORY_CREATOR_UPDATE_FAILURE_EVENT_ID = 11103;
	
	/**
	 * Status codes 0 to 3 for add, modify, review and a failed form update.
	 */
	public static final int SECURITY_ADVISORY_STATUS_ADD = 0;
	public static final int SECURITY_ADVISORY_STATUS_MODIFY = 1;
	public static final int SECURITY_ADVISORY_STATUS_REVIEW = 2;
	public static final int SECURITY_ADVISORY_STATUS_CREATOR_FAIL = 3;
	public static final String OFFLINE_SECURITY_ADVISORY_MAIL_PROVIDED = "mailIDsProvided";
	public static final String OFFLINE_SECURITY_ADVISORY_MAIL_COUNT = "mailIDsCount";
	public static final int OFFLINE_ADVISORY_MAIL_ADD_EVENT_ID = 11104;
	public static final int OFFLINE_ADVISORY_MAIL_UPDATE_EVENT_ID = 11105;
	public static final int OFFLINE_ADVISORY_MAIL_REVIEW_EVENT_ID = 11106;
	public static final String JSON_KEY_NOTIFICATION_MESSAGE = "notificationMessage";
	public static final String UPDATE_STATUS = "updateStatus";
	public static final String MESSAGE_EMAIL_NOT_PRESENT = "Email Id not present";
	
	public static final int ADVISORY_CONNECT_EXCEPTION = 1000;
	public static final int ADVISORY_SOCKET_EXCEPTION = 1003;
	
	public static final String EOS_SCHEDULER_FAIL_MAIL_CONFIGURE = "EOSNotifySchedulerFail_MailConfig";
	public static final String EOS_SCHEDULER_FAIL_EMPTY_TO_ADDRESS = "EOSNotifySchedulerFail_EmptyToAddress";
	public static final String EOS_SCHEDULER_FAIL_UNKNOWN = "EOSNotifySchedulerFail_Unknown";
	
	/**
	 * Private so the class is never instantiated.
	 */
	private AdvisoryConstants() {
		
	}
	
}
