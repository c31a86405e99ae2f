/*
 * Defines the shared vocabulary of component PPM handling: integer codes for where a sync came
 * from and for download and install progress, the key names under which ComponentPPMHandler and
 * its helpers store parameters and timestamps, and the path of the componentppm.conf file.
 */
package com.me.ems.onpremise.componentppm;

import java.io.File;

public class ComponentPPMConstants {

	/**
	 * The Component PPM Sync Status for Configuration
	 */
	public static final int SYNC_SERVER_CODE_DEFAULT_ENABLED = -1;
	/**
	 * Sync server codes run from -1 to 4 with no gaps, and DIRECT_UPLOAD_SYNC belongs to the same
	 * sequence, so a new code must not reuse one of these values.
	 */
	public static final int SYNC_SERVER_CODE_PPM = 0;
	public static final int SYNC_SERVER_CODE_CRS = 1;
	public static final int SYNC_SERVER_CODE_MES = 2;
	public static final int DIRECT_UPLOAD_SYNC = 3;
    public static final int SYNC_SERVER_CODE_OLD_BUILD = 4;

	/**
	 * The Component PPM Sync Status
	 */
	public static final int STATUS_UNKNOWN = -1;
	/**
	 * Download states use the 1000 range and install states the 2000 range;
	 * ComponentPPMHandler.doInit branches on each pair and shuts its scheduler down on
	 * INSTALL_SUCCESS.
	 */
	public static final int DOWNLOAD_NOT_INITIATED = 1000;
	public static final int DOWNLOAD_INPROGRESS = 1001;
	public static final int DOWNLOAD_SUCCESS = 1002;
	public static final int DOWNLOAD_FAILED = 1003;
	public static final int INSTALL_INPROGRESS = 2000;
	public static final int INSTALL_SUCCESS = 2001;
	public static final int INSTALL_FAILED = 2002;

	public static final String POST_UPGRADE_LISTENER_CALL_NEED = "post_upgrade_listener_call_need";
	public static final String POST_UPGRADE_SUMMARY = "post_upgrade_summary";

	public static final String COMPONENTPPM_PARAMS_CACHE_NAME = "COMPONENTPPMPARAMS";
	public static final String COMPONENTPPM_SYNC_REMARKS = "componentppm_sync_remarks";
	public static final String COMPONENTPPMSTATUS = "componentppmstatus";
	public static final String COMPONENTPPMINSTALLED = "componentppminstalled";
	public static final String COMPONENTPPM_INSTALL_REMARKS = "componentppm_install_remarks";
	public static final String COMPONENTPPM_SYNC_SERVER_CODE = "componentppm_sync_server_code";
	/**
	 * This is stored as a remark value, not as a key: onProductStart writes it when it resets an
	 * in-progress status to failed.
	 */
	public static final String STATUS_RESET_ON_STARTUP = "reset_on_startup";
	public static final String INSTALLATION_ATTEMPT_DONE = "Ins_Attempt_Done";

	public static final String COMPONENT_PPM_POST_LISTENERS_MAIN = "COMPONENT_PPM";
	public static final String COMPONENT_PPM_POST_LISTENERS = "POST_LISTENERS";
	public static final String COMPONENT_PPM_INSTALLATION_RETRY = "INSTALLATION_RETRY";
	public static final String COMPONENT_PPM_MES_SERVER_URL = "COMPONENT_PPM_MES_SERVER_URL";
	public static final String IMPLEMENTATIONKIT= "ImplementationKit";

	public static final String EXE_COMPONENT_DOWNLOAD_STATUS = "exeComponentDownloadStatus";
	public static final String SERVICE_FIRST_STARTUP_TIME = "serviceFirstStartupTime";
	public static final String CPPM_DOWNLOAD_SUCCESS_TIME = "cppmDownloadSuccessTime";
	public static final String CPPM_INSTALLED_TIME = "cppmInstalledTime";
	public static final String PROXY_LISTENER_INVOKED_TIME = "proxyListenerInvokedTime";

	/**
	 * Built once, when the class loads, from the server.home system property, so the property must
	 * be set before first use; if it is missing, string concatenation puts the text null at the
	 * front of the path.
	 */
	public static final String COMPONENTPPMCONFPATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "user-conf" + File.separator + "componentppm.conf";
}
