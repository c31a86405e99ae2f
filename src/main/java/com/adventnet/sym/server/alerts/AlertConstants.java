/*
 * Alert names, the setting parameter names the alert settings are keyed by, network alert type IDs
 * and module IDs, added to the constants inherited from SoMAlertConstants.
 */
package com.adventnet.sym.server.alerts;

/**
 * All alert constants
 *
 */
public class AlertConstants extends SoMAlertConstants {
	public static final String COMPLIACE_ALERT_NAME = "compliance-alert";
	public static final String QUARANTINE_COMPLIANCE_ALERT_NAME = "quarantine-alert";
	/**
	 * Both names hold "TASK_ID", so "apd-alert" and "apd-task-alert" resolve to the same
	 * parameter.
	 */
	public static final String APD_ALERT_PARAM_NAME = "TASK_ID";
	public static final String ALERT_PARAM_NAME_FOR_APD = "TASK_ID";
	public static final String APD_DAILY_ALERT_PARAM_NAME = "APD_TASK_ID";
	public static final String CONFIG_ALERT_PARAM_NAME = "COLLECTION_ID";
	public static final String TG_ALERT_NAME = "test-group-alert";
	
// Used while Raising Alert for Discovery, Deploymnet and Device Scan Failures
	public static final Long NETWORK_DISCOVERY = 701L;
	public static final Long NETWORK_DEVICE_SCAN = 702L;
	public static final Long NETWORK_DEVICE_DEPLOY = 703L;
	
	public static final Integer INVENTORY_MODULE_ID = new Integer(5);
	
	public static final Integer BITLOCKER_MODULE_ID = new Integer(13);
}
