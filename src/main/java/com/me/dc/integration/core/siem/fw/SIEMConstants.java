/*
 * Holds the shared keys and codes of the SIEM integration: ELA_-prefixed setting names, the
 * property names that SIEMIntegrationFWUtil reads through static imports, and integer status and
 * validation codes.
 */
package com.me.dc.integration.core.siem.fw;

public class SIEMConstants {
	public static final String LOG360 = "ELA";
	public static final String DATA_TRANSFER_INTERVAL = "ELA_dataTransferInterval";
	
	public static final String UPDATED_USER = "ELA_updatedUser";
	
	public static final String LAST_EVENT_ID = "ELA_lastEventId";
	public static final String LAST_SYNC_TIME = "ELA_lastSyncTime";
	public static final String APP_KEY = "ELA_appKey";
	public static final String LAST_MODIFIED_TIME = "ELA_lastModifiedTime";
	public static final String MAIL_RETRY = "ELA_mailRetry";

	/**
	 * These plain names serve as keys in both server-detail maps and Properties, though
	 * constructURL checks upper-case SERVER, PORT and PROTOCOL first.
	 */
	public static final String SERVER_NAME = "serverName";
	public static final String SERVER_PORT = "serverPort";
	public static final String SERVER_PROTOCOL = "serverProtocol";
	public static final String AUTH_KEY = "authKey";
	public static final String DATA_TRANSFER_INTERVAL_PROP = "dataTransferInterval";
	public static final String LAST_MODIFIED_BY_PROP = "lastModifiedBy";
	public static final String LAST_MODIFIED_TIME_PROP = "lastModifiedTime";
	public static final String LAST_SYNC_TIME_PROP = "lastSyncTIme";
	public static final String ENABLE_ALERT = "enableAlert";
	public static final String IS_ENABLED = "isEnabled";

	public static final String ELA_DEVICE_NAME = "deviceName";
	public static final String ELA_PRODUCT_NAME = "productName";
    
	/**
	 * The four status codes are distinct, 0 to 3, but VALID_CODE and INVALID_CODE reuse 0 and 1,
	 * so a code only makes sense within its own group.
	 */
	public static final int RUNNING = 0;
	public static final int NOT_RUNNING = 1;
	public static final int APPLICATION_DISABLED = 2;
	public static final int DEVICE_DISABLED = 3;
	public static final int VALID_CODE = 0;
	public static final int INVALID_CODE = 1;
	
	public static final int ELA_ID = 15;
}
