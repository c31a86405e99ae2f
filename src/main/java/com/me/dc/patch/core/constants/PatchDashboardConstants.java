/*
 * Collects the string keys that identify the patch home dashboard and its cards, on top of those
 * inherited from DashboardConstants, plus a set of integer severity levels. The dashboard code
 * matches card names against these keys. PatchCountDataProducerImpl switches on the four top-count
 * names, and PatchChartJSONGeneratorImpl picks heatmap axes and legend colours for the two matrix
 * names.
 */
package com.me.dc.patch.core.constants;

public class PatchDashboardConstants extends DashboardConstants{
	public static final String PATCH_HOME_DASHBOARD = "patch-home";
	
	/**
	 * Each of these four values is a case label in PatchCountDataProducerImpl.getCountDataArray,
	 * so changing one changes which card receives which count.
	 */
	public static final String CARD_NAME_TOP_DEPLOYMENT_FAILED_SYSTEMS = "deployment_failed_systems_for_topcount";
	public static final String CARD_NAME_TOP_REBOOT_REQUIRED_SYSTEMS = "reboot_required_systems_for_topcount";
	public static final String CARD_NAME_TOP_UNAPPROVED_MISSING_PATCH_COUNT = "patch_unapproved_missing_patch_count";
	public static final String CARD_NAME_TOP_APD_COUNT = "patch_apd_count";
	public static final String CARD_NAME_SECURITY_FEED = "patch_security_feed";
	
	public static final String CARD_NAME_MISSING_PATCHES_BY_RELEASED_TIME_MATRIX = "missing_patches_by_released_time_matrix";
	public static final String CARD_NAME_MISSING_PATCHES_BY_APPROVAL_TIME_MATRIX = "missing_patches_by_approval_time_matrix";
	
	public static final String CARD_NAME_SYSTEMS_BY_OS = "systems_by_os";
	public static final String CARD_NAME_PATCH_SEVERITY = "severity_counts";
	
	public static final String CARD_NAME_NETWORK_PATCH_STATUS_SUMMARY = "patch_status_summary";
	public static final String CARD_NAME_SYSTEM_HEALTH_COMPLIANCE_SUMMARY = "overall_system_status";
	
	public static final String CARD_NAME_WINDOWS10_SYSTEMS_BY_VERSION = "windows10_systems_by_version";
	
	public static final String CARD_NAME_SYSTEM_HEALTH_SUMMARY = "system_health_summary";
	public static final String CARD_NAME_SYSTEM_COMPLIANCE_SUMMARY = "system_compliance_graph";
	/**
	 * Severity levels rise from 0 for unspecified to 4 for critical, and INFO takes 5, outside
	 * that ascending order.
	 */
	public static final Integer UNSPECIFIED = 0;
	public static final Integer LOW = 1;
	public static final Integer MODERATE = 2;
	public static final Integer IMPORTANT = 3;
	public static final Integer CRITICAL = 4;
	public static final Integer INFO = 5;
}
