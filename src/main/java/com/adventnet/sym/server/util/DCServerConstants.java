/*
 * Holds integer codes prefixed AUT_ and two image file names, added to everything inherited from
 * SoMServerConstants, so callers reach both sets through this one class.
 */
package com.adventnet.sym.server.util;

public class DCServerConstants extends SoMServerConstants {

	public static final String REBRANDED_AGENT_LOGO = "rebranded-agent-logo.gif";
	public static final String REBRANDED_SSP_ICON = "rebranded-ssp-icon.ico";

	/**
	 * The codes are not in numeric order and leave gaps, and AUT_CRED_MANAGER at 19 sits last.
	 * Check every code here before adding one so that no value repeats.
	 */
	public static final int AUT_COLLECTION = 0;
	public static final int AUT_DEPLOYMENT_TEMPLATE = 4;
	public static final int AUT_APD_SETTING = 5;
	public static final int AUT_TEST_GROUP = 6;
	public static final int AUT_SW_METERING = 7;
	public static final int AUT_BLOCK_POLICY = 8;
	public static final int AUT_WOL_TOOL = 9;
	public static final int AUT_ANNOUNCEMENT = 10;
	public static final int AUT_DECLINE_GROUP = 11;
	public static final int AUT_CUSTOM_GROUP = 12;
	public static final int AUT_CONFIG_DATA = 13;
	public static final int AUT_SCHEDULED_TASK = 14;
	public static final int AUT_PATCH_RESOURCE = 16;
	public static final int AUT_BRANCH_OFFICE = 17;
	public static final int AUT_TOOL_TASK = 18;
	public static final int AUT_TOOL_RESOURCE = 20;
	public static final int AUT_CONFIG_DETAILS = 71;
	public static final int AUT_SCRIPT_REPOSITORY = 72;
	public static final int AUT_USER_DEFINED_DETAILS = 73;
	public static final int AUT_SW_PACKAGE_DETAILS = 101;
	public static final int AUT_SW_PUBLISH_GROUP = 102;
	public static final int AUT_SW_INIT_CONFIG = 103;
	public static final int AUT_CRED_MANAGER = 19;

}
