/*
 * Constants for switching a device between work modes: numeric status values for a switch, i18n
 * keys for remarks and agent error text, and the supported native agent version per platform.
 */
package com.me.mdm.server.switchmodes;

public class SwitchWorkModeConstants {
	
	public static final int YET_TO_APPLY = 12;
	/**
	 * The device handler's pre-check compares this with ResourceToModeRel.CURRENT_STATUS. There it
	 * marks a switch that was sent to the device but has not yet completed.
	 */
	public static final int IN_PROGRESS = 3;
	public static final int SUCCEEDED = 6;
	public static final int FAILED = 7;
	
	public static final String DEPLOYMENT_IN_PROGRESS_REMARKS = "mdm.device.switch_work_mode.deployment_in_progress";
	public static final String DEPLOYMENT_COMPLETED_REMARKS = "mdm.device.switch_work_mode.deployment_success";
	public static final String ERROR_OCCUR_REMARKS = "mdm.device.switch_work_mode.error";
	public static final String NATIVE_AGENT_NOT_COMPATIBLE = "mdm.device.switch_work_mode.agent_incompatible";
	public static final String NATIVE_AGENT_NOT_INSTALLED = "mdm.device.switch_work_mode.agent_not_installed";
	public static final String AGENT_COMMON_ERROR_MESSAGE = "dc.common.something_went_wrong";
	
	public static final String SUPPORTED_NATIVE_AGENT_VERSION_IOS = "23.09.01";
	public static final String SUPPORTED_NATIVE_AGENT_VERSION_ANDROID = "--";
}
