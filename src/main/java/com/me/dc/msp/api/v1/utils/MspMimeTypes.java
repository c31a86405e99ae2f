/*
 * Defines the media type strings of the v1 API. All but two follow the pattern
 * "application/<name>.v1+json": the "+json" suffix marks a JSON body and ".v1" ties the type to
 * this API version. The two exceptions are the standard multipart and raw byte types. The class
 * holds no state and no methods, and each field is a static final String literal, so it is a
 * compile-time constant usable in annotation attributes and switch labels as well as ordinary
 * code.
 */
package com.me.dc.msp.api.v1.utils;

/**
 * Renaming a constant changes only Java references, but changing a value changes the exact string
 * peers must send or accept, so values should stay stable within v1.
 */
public class MspMimeTypes {
	/**
	 * The subtype is usually the constant's name in camel case plus ".v1+json", and singular and
	 * plural pairs such as customerDetail and customerDetails are two distinct types.
	 */
	public static final String CUSTOMER_DETAILS = "application/customerDetails.v1+json";
	public static final String CUSTOMER_DETAIL = "application/customerDetail.v1+json";
	public static final String IMPORT_CUSTOMER_STATUS = "application/importCustomerStatus.v1+json";
	public static final String TIMEZONES = "application/timezones.v1+json";
	public static final String MAIL_SERVER_ENABLED_STATUS = "application/mailServerEnabledStatus.v1+json";
	public static final String GET_CONFIGURE_ALERTS = "application/getConfigureAlerts.v1+json";
	public static final String USERS = "application/users.v1+json";
	public static final String CUSTOM_LOGO = "application/customLogo.v1+json";
	public static final String GET_CUSTOM_FIELD_VALUES = "application/getCustomFieldValues.v1+json";
	public static final String CUSTOMER_NAME_STATUS = "application/customerNameStatus.v1+json";
	public static final String CUSTOMER_CREATED_STATUS = "application/customerCreatedStatus.v1+json";
	/**
	 * Standard type for form uploads, carrying no version suffix, so it stays the same across API
	 * versions.
	 */
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	/**
	 * The value reads "customerUpdatedStatus" rather than matching the constant's name, so
	 * anything matching on the wire must use this literal.
	 */
	public static final String CUSTOMER_UPDATE_STATUS = "application/customerUpdatedStatus.v1+json";
	public static final String CUSTOMER_BILLING_STATUS = "application/customerBillingStatus.v1+json";
	public static final String CUSTOMER_DELETED_STATUS = "application/customerDeletedStatus.v1+json";
	public static final String TEMPLATE_DETAILS = "application/templateDetails.v1+json";
	public static final String UPDATE_CONFIGURE_ALERTS_STATUS = "application/updateConfigureAlertsStatus.v1+json";
	public static final String UPDATE_CONFIGURE_ALERTS = "application/updateConfigureAlerts.v1+json";
	public static final String MEDIUM_DETAILS = "application/mediumDetails.v1+json";
	public static final String BASIC_DATA_TYPES = "application/basicDataTypes.v1+json";
	public static final String CUSTOM_COLUMN_DETAILS = "application/customColumnDetails.v1+json";
	public static final String CUSTOM_COLUMN_NAME_EXISTS = "application/customColumnNameExists.v1+json";
	public static final String ADD_CUSTOM_COLUMN_STATUS = "application/addCustomColumnStatus.v1+json";
	public static final String FILES = "application/files.v1+json";
	public static final String FILE_DETAILS = "application/fileDetails.v1+json";
	public static final String IMPORT_FAILED_CUSTOMERS = "application/importFailedCustomers.v1+json";
	/**
	 * Standard unversioned type for an arbitrary byte stream rather than a JSON document.
	 */
	public static final String OCTET_STREAM = "application/octet-stream";
	public static final String IMPORT_CUSTOMER_SUMMARY_STATUS = "application/importCustomerSummaryStatus.v1+json";
	public static final String GETTING_STARTED_STATUS = "application/gettingStartedStatus.v1+json";
	public static final String SERVICE_PLANS = "application/servicePlans.v1+json";
	public static final String PLAN_ASSOCIATED_STATUS = "application/planAssociatedStatus.v1+json";
	public static final String CURRENCY_DETAILS = "application/currencyDetails.v1+json";
	public static final String PLAN_EXISTS_STATUS = "application/planExistsStatus.v1+json";
	public static final String ADD_SERVICE_PLAN = "application/addServicePlan.v1+json";
	public static final String SERVICE_PLAN_DETAILS = "application/servicePlanDetails.v1+json";
	public static final String UPDATE_SERVICE_PLAN = "application/updateServicePlan.v1+json";
	public static final String DELETE_SERVICE_PLAN = "application/deleteServicePlan.v1+json";
	public static final String REBRAND_PROMO_ACCESS_STATUS = "application/rebrandPromoAccessStatus.v1+json";
	public static final String CUSTOMER_BILLING_DETAILS = "application/customerBillingDetails.v1+json";
	public static final String ASSOCIATED_PLAN_DETAILS = "application/associatedPlanDetails.v1+json";
	/**
	 * Differs from ASSOCIATED_PLAN_DETAILS by one letter in both name and value, so
	 * "associatePlanDetails" and "associatedPlanDetails" are separate types that must not be
	 * swapped.
	 */
	public static final String ASSOCIATE_PLAN_DETAILS = "application/associatePlanDetails.v1+json";
	public static final String CUSTOMER_LIST = "application/customerList.v1+json";
	public static final String BILLING_MAIL_DETAILS = "application/billingMailDetails.v1+json";
	public static final String OTHER_AMOUNT_DETAILS = "application/otherAmountDetails.v1+json";
	public static final String ADD_OTHER_AMOUNT_STATUS = "application/addOtherAmountStatus.v1+json";
	public static final String BILLING_DETAILS = "application/billingDetails.v1+json";
	public static final String UPDATE_OTHER_AMOUNT_STATUS = "application/updateOtherAmountStatus.v1+json";
	public static final String DELETE_OTHER_AMOUNT_STATUS = "application/deleteOtherAmountStatus.v1+json";
	/**
	 * The subtype keeps the capitalised "ID" as written, so a case-sensitive string comparison
	 * must use this exact spelling.
	 */
	public static final String BILLING_ID_LIST = "application/billingIDList.v1+json";
}
