/*
 * String keys and numeric codes shared across the plugin code as public static final constants, so
 * that callers that build or read requests and responses use the same literals. The strings act as
 * parameter or map keys and action names, the ints as scope flags and result codes. The class
 * holds no state and has no methods.
 */
package com.adventnet.sym.server.plugin;

public class DCPluginConstants   {

    
     /**
      * The remote-office keys below carry "OFFIE" in their constant names, while their values
      * spell "Office", so a search by value finds them where a search by name may not.
      */
     public static final String UPDATE_MAIL_SETTINGS = "updateMailSettings";
     public static final String ADD_REMOTE_OFFIE = "addRemoteOffice";
     public static final String REMOTE_OFFIE_NAME = "remoteOfficeName";
     /**
      * ACCOUNT_NAME and CUSTOMER_NAME both hold "accountName", so either constant reads or writes
      * the same entry.
      */
     public static final String ACCOUNT_NAME = "accountName";
     public static final String OLD_REMOTE_OFFIE_NAME = "oldRemoteOfficeName";
     public static final String DEFAULT_SITE = "defaultSite";
     public static final String REMOTE_OFFICE_ID = "remoteOfficeId";
    
     public static final String ADD_CUSTOMER = "addAccount";
     public static final String UPDATE_CUSTOMER = "updateAccount";
     public static final String CUSTOMER_NAME = "accountName";
     public static final String OLD_ACCOUNT_NAME = "oldAccountName";
     public static final String EMAIL_ID = "supportEmail";
     public static final String CUSTOMER_DETAIL = "accountDetail";
    
     public static final String INTEGRATED_CUSTOMER_ID = "integratedCustomerId";
     public static final String INTEGRATED_RO_ID = "integratedROId";
     public static final String SCOPE = "scope";
     /**
      * Scope values: 2 marks SDP scope and 1 marks EC scope, and both are stored under the SCOPE
      * key.
      */
     public static final int SDP_SCOPED = 2;
     public static final int EC_SCOPED  = 1;
     public static final String IS_ACTIVE = "isActive"; 

     public static final String CUSTOMER_ID = "customerId";
     public static final String INTEGRATED_RO_NAME  = "integratedROName";
     public static final String INTEGRATED_CUSTOMER_NAME  = "integratedCustomerName";
     public static final String REPLICATION_POLICY_ID  = "replicationPolicyID";
     public static final String CUSTOMER_ACTION  = "action";
     public static final String PRODUCT_NAME = "productName";
     public static final String UPDATE_MAPPING = "updateMapping";
     public static final String DELETE_MAPPING = "deleteMapping";
     /**
      * Success is reported as -1 rather than 0, so a check for success must compare against this
      * constant rather than test for zero.
      */
     public static final int SUCCESS_ERROR_CODE = -1;
     /**
      * The failure codes run from 2000 to 2005, but they are declared out of numeric order, with
      * 2002 and 2003 further down after 95000.
      */
     public static final int FAILURE_ERROR_CODE = 2000;
     public static final int USER_LIMIT_REACHED_ERROR_CODE = 2001;
     public static final int USER_ALREADY_PRESENT_IN_EC = 2004;
     public static final int SDP_USERMAPPING_REMOVAL_ERROR_CODE = 2005;
     public static final int FEATURE_NOT_AVAILABLE_ERROR_CODE = 95000; 
     public static final int INTEGRATION_NOT_ENABLED = 2002;
     public static final int INVENTORY_NOT_ENABLED = 2003;
     /**
      * OPERATIONSTATUS and MESSAGE are upper-case keys, while STATUS and MESSAGE further down are
      * lower-case keys, so the two sets name different entries.
      */
     public static final String STRING_OPERATIONSTATUS = "OPERATIONSTATUS"; 
     public static final String STRING_SUCCESS = "Success"; 
     public static final String STRING_FAILURE = "Failure";   
     public static final String STRING_MESSAGE = "MESSAGE";
     public static final String DC_SERVER_START = "DCServerStart";
     public static final String REQUEST_ID = "requestID";
     public static final String STATUS = "status";
     public static final String MESSAGE = "message";
     public static final String STRING_FAILED = "Failed";
     /**
      * The value is "isPuginLogin", missing an "l", and any lookup must use this exact string.
      */
     public static final String IS_PLUGIN_LOGIN_STARING = "isPuginLogin";
     public static final String PLUGIN_LOGIN = "PLUGIN_LOGIN";
     public static final String MSP_BUNDLED  = "MSP_BUNDLED";
     public static final String SKIP_CUSTOMER_ASSOCIATION = "SKIP_CUSTOMER_ASSOCIATION";
     public static final String FAILURE_ASSETSCAN_POSTING_COUNT = "FAILURE_ASSETSCAN_POSTING_COUNT";
    
}
