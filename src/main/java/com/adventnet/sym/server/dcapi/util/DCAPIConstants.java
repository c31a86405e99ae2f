/*
 * Holds the DC API's shared string constants: JSON key names for error and paged-response bodies,
 * error codes kept as strings, the texts that go with them, and parameter names for integration
 * requests. Because the class extends SoMDCAPIConstants, callers reach the inherited constants and
 * these through one class name. A code and its text are separate fields, so a caller pairs them by
 * name, for example TABLE_NOT_AVAILABLE with TABLE_NOT_AVAILABLE_MESSAGE. Each field is a
 * compile-time constant that the compiler copies into the classes using it, so a changed value
 * only takes effect once those classes are recompiled.
 */
package com.adventnet.sym.server.dcapi.util;

import com.me.dc.som.core.SoMDCAPIConstants;

public class DCAPIConstants extends SoMDCAPIConstants{
	
	
	/**
	 * Key names for the code and the description of an error in a response body.
	 */
	public static final String ERROR_CODE								= "error_code";
	public static final String ERROR_DESCRIPTION						= "error_description";
	
	/**
	 * Codes are strings, so they go into JSON as quoted text; DCAPIException takes an int code, so
	 * one of these has to be parsed first, e.g. "15003" gives 15003.
	 */
	public static final String TEMPLATE_NOT_AVAILABLE					= "6001";
	public static final String USER_NOT_IN_ROLE_FOR_CONFIG              = "6002";
	public static final String UNKNOWN_ERROR_CONFIG                     = "6003";
	public static final String MANDATORY_FIELD_NOT_AVAIL				= "6004";
	public static final String TABLE_ID_NULL							= "15000";
	public static final String MODULE_ID_NULL							= "15001";
	public static final String USER_RESTRICTED_TO_MODULE				= "15002";
	public static final String TABLE_NOT_AVAILABLE						= "15003";
	public static final String CONSENT_NOT_ENABLED						= "15004";
	/**
	 * 15007 is declared between 15004 and 15005, so declaration order says nothing about the
	 * values; a new code only needs a value not already used above.
	 */
	public static final String CONSENT_ALREADY_ENABLED					= "15007";
	public static final String NOT_SUPPORTED_FOR_MSP					= "15005";
	public static final String MODULE_NAME_NULL							= "15006";
	
	/**
	 * Most texts from here on end in _DESC or _MESSAGE after the name of the code they explain,
	 * but TEMPLATE_ID_IS_EMPTY, INVALID_TEMPLATE_ID and PLATFORM_NAME_IS_EMPTY have no code field
	 * of their own in this class.
	 */
	public static final String TEMPLATE_ID_IS_EMPTY                     = "Template Id is Empty or invalid";
	public static final String INVALID_TEMPLATE_ID                      = "Invalid Template_id.";
	public static final String USER_NOT_CONTAIN_CONFIG_WRITE_ROLE_DESC	= "User is not authenticated to add Configuration";
	public static final String UNKNOWN_ERROR_CONFIG_DESC                = "Unknown error while deploying configuration.";
	public static final String PLATFORM_NAME_IS_EMPTY                   = "OS Name is Empty or invalid";
	public static final String TABLE_ID_NULL_MESSAGE					= "TableID is not present in the request";
	public static final String MODULE_ID_NULL_MESSAGE					= "TableID is invalid";
	public static final String USER_RESTRICTED_TO_MODULE_MESSAGE		= "User does not have privileges over this table";
	public static final String TABLE_NOT_AVAILABLE_MESSAGE				= "Table is not available in this version";
	public static final String CONSENT_NOT_ENABLED_MESSAGE				= "Report API Consent not enabled. Please enable and continue";
	public static final String CONSENT_ALREADY_ENABLED_MESSAGE			= "The Report API Consent has already been enabled for another admin user. Please integrate with that admin account.";
	
	/**
	 * No code constant in this class is paired with this text.
	 */
	public static final String CUSTOMER_NOT_VALID_MESSAGE				= "Access denied - Customer ID is invalid";
	
	//CustomerConstants
	public static final String CUSTOMER_CREATION_FAILED                 = "7001";
	/**
	 * Customer-field limits exist here only as numbers written inside the texts, e.g. 100
	 * characters for a customer name and 250 for a company name, so a changed limit has to be
	 * edited into the text by hand.
	 */
	public static final String CUSTOMER_NAME_MANDATORY_DESC				= "Customer name is mandatory";
	public static final String CUSTOMER_NAME_LENGTH_LIMIT				= "Customer Name should not exceed 100 characters";
	public static final String CUSTOMER_NAME_INVALID_CHAR				= "Customer Name contains an invalid combination of symbols and alphanumeric characters. Please make a different entry";
	public static final String COMPANY_NAME_LENGTH_LIMIT				= "Company Name should not exceed 250 characters";
	public static final String DESCRIPTION_LENGTH_LIMIT					= "Description should not exceed more than 250 characters.";
	public static final String EMAILID_LENGTH_LIMIT						= "Email ID cannot exceed 50 characters";
	public static final String INVALID_CUSTOMER_EMAIL					= "Specify a valid Email-ID";
	public static final String WEBSITE_LENGTH_LIMIT						= "Website cannot exceed 100 characters";
	public static final String DOOR_NO_LENGTH_LIMIT						= "Door No. cannot exceed 50 characters";
	public static final String STREET_LENGTH_LIMIT						= "Street cannot exceed 50 characters";
	public static final String LANDMARK_LENGTH_LIMIT					= "Landmark cannot exceed 50 characters";
	public static final String CITY_LENGTH_LIMIT						= "City cannot exceed 50 characters";
	public static final String POSTALCODE_LENGTH_LIMIT					= "PostalCode cannot exceed 20 characters";
	public static final String INVALID_POSTALCODE						= "Specify a valid Postal Code";
	public static final String STATE_LENGTH_LIMIT						= "State cannot exceed 50 characters";
	public static final String COUNTRY_LENGTH_LIMIT						= "Country cannot exceed 50 characters";
	public static final String LANDLINE_LENGTH_LIMIT					= "Landline cannot exceed 30 characters";
	public static final String FAX_LENGTH_LIMIT							= "Fax cannot exceed 30 characters";
	public static final String INVALID_LANDLINE							= "Specify a valid Landline";
	public static final String INVALID_FAX								= "Specify a valid fax";
	public static final String CUSTOMER_EMAIL_MANDATORY_DESC			= "Customer Email ID is mandatory";
	
	/**
	 * The first pair covers a limit value that is invalid, the second pair any limit given in a
	 * Free Edition.
	 */
	public static final String COMPUTER_LIMIT_INVALID_DESC				= "Mentioned Computer Limit is invalid";
	public static final String MOBILE_DEVICE_LIMIT_INVALID_DESC			= "Mentioned Mobile device limit is invalid";
	public static final String CUSTOMER_CREATION_FAILED_DESC            = "Unknown error occurred while creating the customers";
	
	
	public static final String COMPUTER_LIMIT_NOT_FREE_EDITION			= "Computers limit cannot be allocated in a Free Edition";
	public static final String MOBILEDEVICE_NOT_FREE_EDITION			= "Mobile devices limit cannot be allocated in a Free Edition";
	
	/**
	 * Code 10003 has two texts, a _COMMON one telling the caller to use version 1.3 and an _INTEG
	 * one telling it to upgrade the app; which one is sent is up to the caller.
	 */
	public static final String API_DISCOVER_DEPRECATED					="10003";
	public static final String API_DISCOVER_DEPRECATED_DESC_COMMON		="Requested API has been deprecated in versions lower than 1.3. Use the API in Version 1.3";
	public static final String API_DISCOVER_DEPRECATED_DESC_INTEG		="Requested API has been deprecated in versions lower than 1.3. Upgrade the app to proceed";
	
	/**
	 * Device-token codes run from 925001 to 925009, and the _DESC block below lists their texts in
	 * the same order; pair them by name, not by position.
	 */
	public static final String ERROR_NO_USER_ID_FOR_DEVICE				= "925001";
	public static final String ERROR_NO_DEVICE_TOKEN					= "925002";
	public static final String ERROR_ADDING_DEVICE						= "925003";
	public static final String ERROR_CLASS_CAST_EXCEPTION				= "925004";
	public static final String ERROR_DEVICE_TOKEN_ALREADY_EXISTS		= "925005";
	public static final String ERROR_REMOVING_DEVICE					= "925006";
	public static final String ERROR_UPDATING_DEVICE_TOKEN				= "925007";
	public static final String ERROR_NO_OLD_DEVICE_TOKEN				= "925008";
	public static final String ERROR_DEVICE_TOKEN_DOES_NOT_EXIST		= "925009";
	
	public static final String ERROR_NO_USER_ID_FOR_DEVICE_DESC		= "No User ID found to map the device to";
	public static final String ERROR_NO_DEVICE_TOKEN_DESC				= "No Device Token sent";
	public static final String ERROR_ADDING_DEVICE_DESC					= "Error occurred while adding device token. Check DCAPI Log";
	public static final String ERROR_CLASS_CAST_EXCEPTION_DESC			= "Error parsing data. Check whether correct input data is sent";
	public static final String ERROR_DEVICE_TOKEN_ALREADY_EXISTS_DESC	= "Error device token already exists";
	public static final String ERROR_REMOVING_DEVICE_DESC				= "Error occurred while removing device token. Check DCAPI Log";
	public static final String ERROR_UPDATING_DEVICE_DESC				= "Error occurred while updating device token. Check DCAPI Log";
	public static final String ERROR_NO_OLD_DEVICE_TOKEN_DESC			= "No Old Device Token sent";
	public static final String ERROR_DEVICE_TOKEN_DOES_NOT_EXIST_DESC	= "Device token does not exist";
	
	/**
	 * Plain success texts, with no code attached.
	 */
	public static final String DEVICE_UPDATED_SUCCESSFULLY				= "Device updated successfully";
	public static final String DEVICE_REMOVED_SUCCESSFULLY				= "Device removed successfully";
	
	//Integration param
	public static final String PARAM_INTEGRATION_PRODUCT_ID				= "integrationProductId";
	/**
	 * Literal parameter keys for an integration product and customer.
	 */
	public static final String PARAM_INTEGRATION_PRODUCT_CODE			= "integrationProductCode";
	public static final String PARAM_INTEGRATION_PRODUCT_DISPLAY_NAME	= "integrationProductDisplayName";
	
	public static final String PARAM_INTEGRATION_CUSTOMER_ID			= "integrationCustomerId";
	public static final String PARAM_INTEGRATION_CUSTOMER_NAME			= "integrationCustomerName";
	
    /**
     * Keys for the message and metadata parts of a response.
     */
    public static final String MESSAGE_TYPE = "message_type";
	public static final String MESSAGE_RESPONSE = "message_response";
	public static final String METADATA = "metadata";
	/**
	 * PAGE_START_INDEX holds "pageIndex", not a name derived from the field, so match requests
	 * against the string values.
	 */
	public static final String PAGE = "page";
	public static final String PAGE_LIMIT = "pageLimit";
	public static final String PAGE_START_INDEX = "pageIndex";
	public static final String TOTAL_RECORDS = "totalRecords";
	public static final String TOTAL_RECORDS_COUNT = "totalRecordsCount";
	public static final String TOTAL_PAGES = "totalPages";
	public static final String IS_NEXT_PAGE_AVAILABLE = "isNextPageAvailable";
	/**
	 * Keys for links to the previous and next page.
	 */
	public static final String LINKS = "links";
	public static final String PREV = "prev";
	public static final String NEXT = "next";
	public static final String RESPONSE_CODE = "response_code";
}
