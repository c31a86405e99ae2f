/*
 * Declares numeric alert IDs for mail templates and alerts, set out in groups headed by short
 * comments. No constant is computed; each is a literal. AlertMandatoryVariableValidator uses the
 * platform enrollment mail IDs and ANDROID_ADP_ENROLLMENT_MAIL_TEMPLATE as keys for its
 * placeholder rules. Every constant but one is a boxed Long.
 */
package com.me.mdm.server.alerts;

public class MDMAlertConstants {
	// Enrollment related alerts
	public static final Long IOS_ENROLLMENT_MAIL_TEMPLATE_FOR_NO_AUTH = 10200L;
	/**
	 * Every value here lies outside the Long cache range of -128 to 127, so two boxed IDs obtained
	 * separately must be compared with equals, not ==.
	 */
	public static final Long IOS_ENROLLMENT_MAIL_TEMPLATE_FOR_PASSCODE = 10201L;
	public static final Long IOS_ENROLLMENT_MAIL_TEMPLATE_FOR_AD = 10202L;
	public static final Long IOS_ENROLLMENT_MAIL_TEMPLATE_FOR_BOTH = 10203L;
	/**
	 * The Android no-auth ID is 10214, outside the 10204 to 10206 run of the other Android
	 * enrollment IDs, so one ID cannot be derived from another by a fixed offset.
	 */
	public static final Long ANDROID_ENROLLMENT_MAIL_TEMPLATE_FOR_NO_AUTH = 10214L;
	public static final Long ANDROID_ENROLLMENT_MAIL_TEMPLATE_FOR_PASSCODE = 10204L;
	public static final Long ANDROID_ENROLLMENT_MAIL_TEMPLATE_FOR_AD = 10205L;
	public static final Long ANDROID_ENROLLMENT_MAIL_TEMPLATE_FOR_BOTH = 10206L;
	public static final Long IOS_APP_DISTRIBUTION_MAIL_TEMPLATE = 10207L;
	public static final Long ANDROID_APP_DISTRIBUTION_MAIL_TEMPLATE = 10208L;
	public static final Long WINDOWS_APP_DISTRIBUTION_MAIL_TEMPLATE = 10212L;
	public static final Long VPP_INVITATION_MAIL = 10209L;
	public static final Long IOS_APP_UPGRADATION_MAIL_TEMPLATE = 10210L;
	public static final Long ANDROID_APP_UPGRADATION_MAIL_TEMPLATE = 10211L;
	public static final Long SELF_ENROLLMENT_MAIL_TEMPLATE = 10301L;
	public static final Long ENROLLMENT_AUTHENTICATION_TEMPLATE = 10401L;
	public static final Long ENROLLMENT_AUTHENTICATION_WINDOWS_TEMPLATE = 10402L;
	public static final Long ENROLLMENT_AUTHENTICATION_WINDOWS_DOWNLOAD_TEMPLATE = 10403L;
	/**
	 * Windows no-auth is 10515 and platform-neutral no-auth below is 10516, each placed after the
	 * other IDs of its group.
	 */
	public static final Long WINDOWS_ENROLLMENT_MAIL_TEMPLATE_FOR_NOAUTH = 10515L;
	public static final Long WINDOWS_ENROLLMENT_MAIL_TEMPLATE_FOR_PASSCODE = 10502L;
	public static final Long WINDOWS_ENROLLMENT_MAIL_TEMPLATE_FOR_AD = 10503L;
	public static final Long WINDOWS_ENROLLMENT_MAIL_TEMPLATE_FOR_BOTH = 10504L;
	/**
	 * The three Windows app-based IDs have no entry in AlertMandatoryVariableValidator, so its
	 * validate returns without checking them.
	 */
	public static final Long WINDOWS_APP_BASED_ENROLLMENT_MAIL_TEMPLATE_FOR_PASSCODE = 10505L;
	public static final Long WINDOWS_APP_BASED_ENROLLMENT_MAIL_TEMPLATE_FOR_AD = 10506L;
	public static final Long WINDOWS_APP_BASED_ENROLLMENT_MAIL_TEMPLATE_FOR_BOTH = 10507L;
	public static final Long PLATFORM_NEUTRAL_ENROLLMENT_MAIL_TEMPLATE_FOR_PASSCODE = 10508L;
	public static final Long PLATFORM_NEUTRAL_ENROLLMENT_MAIL_TEMPLATE_FOR_AD = 10509L;
	public static final Long PLATFORM_NEUTRAL_ENROLLMENT_MAIL_TEMPLATE_FOR_BOTH = 10510L;
	public static final Long PLATFORM_NEUTRAL_ENROLLMENT_MAIL_TEMPLATE_FOR_NO_AUTH = 10516L;
	public static final Long INACTIVE_DEVICE_MAIL_NOTIFICATION_TEMPLATE = 10514L;
	public static final Long DEVICE_UNMANAGED_NOTIF_MAIL_TEMPLATE = 11001L;
	//Alert templates for Blacklist
	public static final Long USER_BLACK_LIST =  805L;
	/**
	 * Distinct from USER_BLACK_LIST: 801 versus 805, so a check against one never matches the
	 * other.
	 */
	public static final Long USER_BLACK_LIST_OLD =  801L;
	
	public static final Long ADMIN_BLACK_LIST =  802L;
	public static final Long NEW_APP_DISCOVERED =  803L;
	public static final Long BLACKLIST_SUMMARY_MAIL = 804L;
	public static final Long MDM_UNINSTALL_BLACKLIST = 10500L;
	public static final Long MDM_DISABLE_BLACKLIST = 10501L;
	//Alert templates for Reset Passcode
	public static final Long MDM_RESET_PASSCODE_USER = 10601L;
	public static final Long MDM_RESET_PASSCODE_ADMIN_SUCCESS = 10602L;
	public static final Long MDM_RESET_PASSCODE_ADMIN_FAILED = 10603L;
	public static final Long MDM_REMOTE_DEBUG_ALERT=  106041L;
	// Alert templates for Android Knox
	public static final Long MDM_ANDROID_KNOX_LICENSE_ABOUT_TO_EXPIRY = 10700L;
	public static final Long MDM_ANDROID_KNOX_LICENSE_EXPIRED = 10701L;
	public static final Long MDM_ANDROID_KNOX_LICENSE_ABOUT_TO_EXHAUST = 10702L;
	public static final Long MDM_ANDROID_KNOX_LICENSE_EXHAUSTED = 10703L;
	//EAS Advance Command Execution
	public static final Long MDM_EAS_NOTIFY_USER = 10801L;
	public static final Long MDM_EAS_UNAUTHORISED_DEVICE = 10802L;
	//Lost Mode
	public static final Long LOST_MODE_CHANGE_LOC = 10901L;
	//License
	public static final Long DEVICE_ALLOCATED_LIMIT_REACHED_TO_CUSTOMER = 10904L;
	public static final Long DEVICE_ALLOCATION_LIMIT_REACHED_MAIL_TO_ADMIN = 10903L;
	public static final Long DEVICE_LICENSE_LIMIT_REACHED_MAIL_TO_ADMIN = 10902L;

	//SDP alert template
	public static final Long SDP_NEW_APP_DISCOVERED_ALERT = 11101L;
	public static final Long SDP_ADMIN_BLACK_LIST_ALERT =  11102L;
	public static final Long SDP_UNMANAGED_CERTIFICATE_ALERT =  11103L;
	public static final Long DEVICE_LOCK_PIN_ALERT =  11104L;
	public static final Long GENERIC_APP_DISTRIBUTION_MAIL_TEMPLATE =  11105L;

	/**
	 * Declared int, unlike every other constant here, so it is not interchangeable with the Long
	 * IDs: Long.equals on it boxes to Integer and returns false, and it finds nothing in
	 * Long-keyed maps.
	 */
	public static final int MDM_ALERTS = 12;
	public static final Long NON_COMPLIANT_DEVICE_ALERT = 12001L;
	public static final Long TEM_DATA_LIMIT_ALERT =  10951L;

	public static final Long GOOGLE_AGENT_APP_DISTRIBUTION_MAIL_TEMPLATE = 12002L;

	/**
	 * The one ID outside the 102xx to 105xx enrollment ranges that AlertMandatoryVariableValidator
	 * registers.
	 */
	public static final Long ANDROID_ADP_ENROLLMENT_MAIL_TEMPLATE = 12100L;
	public static final Long RAP_AGENT_ENROLLMENT_MAIL_TEMPLATE_WITH_OTP = 12201L;
	public static final Long RAP_AGENT_ENROLLMENT_MAIL_TEMPLATE_WITHOUT_OTP = 12202L;
}
