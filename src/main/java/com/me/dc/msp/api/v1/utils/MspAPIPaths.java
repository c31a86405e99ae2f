/*
 * Route segment constants for the MSP v1 REST API, kept in one place so handlers and callers build
 * the same paths. Most values start with a slash and are meant to be appended to a base segment;
 * CUSTOMERS, EMS_API, CUSTOM_FIELDS and BILLING_WO_SLASH carry none.
 */
package com.me.dc.msp.api.v1.utils;

/**
 * Holds only static constants and is never instantiated in the shown code.
 */
public class MspAPIPaths {
	public static final String CUSTOMERS = "customers";
	public static final String CUSTOMER = "/customer";
	public static final String IMPORT_STATUS = "/importStatus";
	public static final String EMS_API = "emsapi";
	public static final String FILES = "/files";
	public static final String TIMEZONES = "/timezones";
	public static final String MAIL_SERVER = "/mailServer";
	public static final String STATUS = "/status";
	public static final String CONFIGURE_ALERTS = "/configureAlerts";
	public static final String ALERTS = "/alerts";
	public static final String USERS = "/users";
	/**
	 * The constant name and its value differ in wording, and the value string is what a request
	 * path must match.
	 */
	public static final String CUSTOMER_LOGO_PATH = "/customLogoPath";
	public static final String CUSTOM_FIELDS = "customFields";
	public static final String VALUES = "/values";
	public static final String AVAILABLE = "/available";
	public static final String BILLING_STATUS = "/billingStatus";
	public static final String EVENT = "/event";
	public static final String DEFAULT_MEDIUM_DATE = "/defaultMediumData";
	public static final String CUSTOMER_TEMPLATE = "/customerTemplate";
	public static final String CUSTOM_COLUMN = "/customColumn";
	public static final String BASIC_DATA_TYPES = "/basicDataTypes";
	public static final String CUSTOM_COLUMN_PAGE = "/customColumnPage";
	public static final String CUSTOM_COLUMN_NAME_EXISTS = "/customColumnNameExists";
	public static final String ADD_CUSTOM_COLUMN = "/addCustomColumn";
	public static final String IMPORT = "/import";
	public static final String FAILED_FAIL_CONTENT = "/failedFileContent";
	public static final String DOWNLOAD_FAILED_FILE = "/downloadFailedFile";
	public static final String CLEAR_SUMMARY = "/clearSummary";
	/**
	 * BILLING and BILLING_WO_SLASH hold the same segment with and without the leading slash, so
	 * code that joins paths must pick whichever avoids a doubled or missing separator.
	 */
	public static final String BILLING = "/billing";
	public static final String BILLING_WO_SLASH = "billing";
	public static final String GETTING_STARTED_STATUS = "/gettingStartedStatus";
	public static final String SERVICE_PLANS = "/servicePlans";
	public static final String HAS_PLANS_ASSOCIATED_TO_CUSTOMERS = "/hasPlansAssociatedToCustomers";
	public static final String CURRENCIES = "/currencies";
	public static final String SERVICE_PLAN = "/servicePlan";
	public static final String PLAN_EXISTS = "/planExists";
	public static final String REBRAND_PROMO_ACCESS_STATUS = "/rebrandPromoAccessStatus";
	public static final String ASSOCIATE_CUSTOMER = "/associateCustomers";
	public static final String DISASSOCIATE_CUSTOMER = "/disassociateCustomers";
	public static final String DOWNLOAD_BILLS = "/downloadBills";
	public static final String MAIL_BILLS = "/mailBills";
	public static final String OTHER_AMOUNTS = "/otherAmounts";
}
