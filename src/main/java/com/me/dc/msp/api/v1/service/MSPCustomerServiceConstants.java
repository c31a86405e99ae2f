/*
 * Collects the string constants of the MSP customer service in one class of static final fields.
 * Most are key names for maps and JSON payloads, such as status, resource, domain, license-usage
 * and alert fields. The rest are display words and default customer values.
 */
package com.me.dc.msp.api.v1.service;

public class MSPCustomerServiceConstants {
    /**
     * YES, NO, NOT_AVAILABLE and UNKNOWN are capitalised display words, unlike the lower-case key
     * and flag strings.
     */
    public static final String YES = "Yes";
    /**
     * FALSE and TRUE are the text forms of booleans, for comparing or writing string values; they
     * are not Boolean objects.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    public static final String NOT_AVAILABLE = "Not Available";
    public static final String NO = "No";
    public static final String OK = "ok";
    public static final String STATUS = "status";
    public static final String ENABLED = "enabled";
    public static final String STATUS_MESSAGE = "statusMessage";
    public static final String FAILURE_MESSAGE = "failureMessage";
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String UNKNOWN = "Unknown";
    public static final String RESOURCE_IDS = "resourceIDs";
    /**
     * NULL is the four-letter text "null", not a null reference; it equals what String.valueOf
     * produces for a null value.
     */
    public static final String NULL = "null";
    public static final String EMPTY_STRING = "";
    public static final String RESOURCE_ID = "resourceID";
    public static final String RESOURCE_TYPE = "resourceType";
    public static final String RESOURCE_NAME = "resourceName";
    public static final String CUSTOMER_ID = "customerID";
    public static final String DOMAIN_NAME = "domainName";
    public static final String DOMAIN_ID = "domainID";
    public static final String LICENSE_STATUS = "licenseStatus";
    public static final String CONFIGURE_STATUS = "configureStatus";
    public static final String ALLOCATION_LIMIT_STATUS = "allocationLimitStatus";
    /**
     * Limit and limit-exceeded each have their own status key and medium-info key, so the two
     * settings are kept apart in a payload.
     */
    public static final String ALLOCATION_LIMIT_EXCEED_STATUS = "allocationLimitExceedStatus";
    public static final String LIMIT_MEDIUM_INFO = "limitMediumInfo";
    public static final String LIMIT_EXCEED_MEDIUM_INFO = "limitExceedMediumInfo";
    public static final String LICENSE = "license";
    public static final String LICENSE_USAGE = "licenseUsage";
    public static final String LICENSE_EXCEED = "licenseExceed";
    public static final String LICENSE_USAGE_LIMIT = "licenseUsageLimit";
    public static final String LICENSE_EXCEED_LIMIT = "licenseExceedLimit";
    public static final String LICENSE_PERCENT = "licensePercent";
    public static final String ALERT_ID = "alertID";
    public static final String ALERT_NAME = "alertName";
    public static final String NOTIFICATION_EMAIL = "notificationEmail";
    public static final String NOTIFICATION_USER = "notificationUser";
    public static final String UNDER_LICENSE = "underLicense";
    public static final String IS_OTHER_PRODUCT_CUSTOMER = "isOtherProductCustomer";
    /**
     * DEFAULT_CUST_NAME and DEFAULT_CUST_EMAIL hold the default customer display name and email
     * text.
     */
    public static final String DEFAULT_CUST_NAME = "My Org";
    public static final String DEFAULT_CUST_EMAIL = "myorg@mail.com";
}
