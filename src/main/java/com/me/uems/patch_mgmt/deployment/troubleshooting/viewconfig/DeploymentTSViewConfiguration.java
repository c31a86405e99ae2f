/*
 * Builds the map the deployment troubleshooting screen renders for one collection, from static
 * lookup tables that the static initializer fills once per class load.
 * getJsonForIndividualErrorGroup gets failure counts per deployment type and error group from
 * DeploymentTroubleshootingUtil. For each group it assembles a map of count, translated name and
 * description, view name, KB link, fix menu handler and distribution text. It also adds graph
 * fields through graphHandlingFroErrorGroup and, for "tabView" groups, per-request copies of
 * sub-tab templates through getComponents. Instances share the static tables, which the methods
 * shown only read after initialization.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.viewconfig;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants.*;

/**
 * Holds only the two instance lists; every lookup table below is static and shared by all
 * instances.
 */
public class DeploymentTSViewConfiguration{
	/**
	 * Error group ID to the i18n key of its display name; getJsonForIndividualErrorGroup also uses
	 * this key as the graph title.
	 */
	private static final HashMap<Integer,String> errorGroupIdWithKey=new HashMap<>();
	/**
	 * Only groups present here get graph fields, and presence alone sets "isGraphAvailable"; the
	 * value is sent to the client as "graphUrl".
	 */
	private static final HashMap<Integer,String> errorGroupIdWithGraph=new HashMap<>();
	private static final HashMap<Integer,String> errorGroupIdWithDescription=new HashMap<>();
	/**
	 * Sub-tab templates per "tabView" group, in tab order; getComponents copies them before adding
	 * request data, so these maps keep their untranslated keys.
	 */
	private static final HashMap<Integer,List<HashMap>> errorGroupIDWithComponents=new HashMap<>();
	/**
	 * Every group put into errorGroupIdWithKey also gets "tabView" or "tableView" here;
	 * getJsonForIndividualErrorGroup calls equals on the looked-up value, so a group ID missing
	 * from this table throws NullPointerException.
	 */
	private static final HashMap<Integer,String> errorGroupIdComponentType=new HashMap<>();
	/**
	 * Per-group "viewID" and "pageID" pair; the detailed-view templates hold these same inner map
	 * objects under "filterIDs", not copies.
	 */
	private static final HashMap<Integer,HashMap<String,Integer>> advancedFilerData=new HashMap<>();
	/**
	 * Keyed 1 to 12 so that LocalDateTime.getMonthValue can index it directly, e.g. month 3 gives
	 * the "mar" key.
	 */
	private static final HashMap<Integer,String> monthI18Keys= new HashMap<>();
	/**
	 * Numbered from Sunday as 1 through Saturday as 7, unlike java.time's ISO numbering where
	 * Monday is 1.
	 */
	private static final HashMap<Integer,DayOfWeek> dayOfWeek= new HashMap<>();
	private static final HashMap<Integer,String> deploymentTypeKey=new HashMap<>();
	/**
	 * Keys are the fix ID's string form followed by "button"; lookups must build the same
	 * concatenation, as REBOOT_FIX_ID+"button" does, or they return null.
	 */
	private static final HashMap<String,String> clientComponet=new HashMap<>();
	/**
	 * Client reference name per deployment type; it is also the value placed in "defaultTab".
	 */
	private static final HashMap<Integer,String> prePostRefNameForClient=new HashMap<>();
	/**
	 * Three groups map to an empty string, and that empty string is sent unchanged as "viewName".
	 */
	private static final HashMap<Integer,String> erroGroupWithViewName=new HashMap<>();
	/**
	 * Only sub-tabs whose "name" is in this list get a fix menu handler in getComponents; these
	 * are the machine-view tabs of four groups, so "installFailuresView" gets none.
	 */
	private List<String> viewNameForActions=Arrays.asList("cbsCorruptionView","appCorruptView","dotNetCorruptView","appAlreadyRunningView");
	/**
	 * Groups whose top-level entry gets the translated distribution server text as
	 * "distributionDescription".
	 */
	private List<Integer> distributionDescriptionErrorGroup=Arrays.asList(AGENT_UPGRADE_FAILURE_ID,DISTRIBUTION_SERVER_FAILURE_ID,AGENT_NOT_CONTACTED_ID,DISK_SPACE_PROBLEM_ID,REBOOT_PENDING_MACHINE_ID,NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID);
	private static final Logger logger=Logger.getLogger("PatchManagementLogger");

	/**
	 * Returns a new instance on every call rather than a shared one; this is cheap because all the
	 * configuration data is static.
	 */
	public static DeploymentTSViewConfiguration getInstance() {
		return new DeploymentTSViewConfiguration();
	}
	static {
		// Any Exception or Throwable here is logged at INFO and class loading continues, so a
		// failure partway leaves the tables after that point partly filled and their lookups
		// return null.
		try {
			// for main list name ==> id bean
			errorGroupIdWithKey.put(AGENT_UPGRADE_FAILURE_ID, "dc.pmp.deployment.ts.agent_upgrade_failer");
			errorGroupIdWithKey.put(DISTRIBUTION_SERVER_FAILURE_ID, "dc.pmp.deployment.ts.distribution_problem");
			errorGroupIdWithKey.put(AGENT_NOT_CONTACTED_ID, "dc.pmp.deployment.ts.agent_not_in_contact");
			errorGroupIdWithKey.put(PATCH_DOWNLOAD_FAILURE_ID, "dc.pmp.deployment.ts.patch_download_failed");
			errorGroupIdWithKey.put(PATCH_REPLICATION_FAILURE_ID, "dc.pmp.deployment.ts.patch_replication_failed");
			errorGroupIdWithKey.put(DISK_SPACE_PROBLEM_ID, "dc.pmp.deployment.ts.disk_space_problem");
			errorGroupIdWithKey.put(PATCH_DOWNLOAD_FAILED_IN_AGENT_ID, "dc.pmp.deployment.ts.patch_dl_failed_in_agent");
			errorGroupIdWithKey.put(REBOOT_PENDING_MACHINE_ID, "dc.pmp.deployment.ts.reboot_pending_machines");
			errorGroupIdWithKey.put(NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID, "dc.pmp.deployment.ts.not_live_at_deployment_window");
			errorGroupIdWithKey.put(CBS_CORRUPTION_ID, "dc.pmp.deployment.ts.cbs_corruption");
			errorGroupIdWithKey.put(DOT_NET_CORRUPTION_ID, "dc.pmp.deployment.ts.dot_net_corruption");
			errorGroupIdWithKey.put(APPLICATION_CORRUPTION_ID, "dc.pmp.deployment.ts.application_corrupted");
			errorGroupIdWithKey.put(APPLICATION_ALREADY_RUNNING_ID, "dc.pmp.deployment.ts.application_already_running");
			errorGroupIdWithKey.put(USER_SKIPPED_DEPLOYMENT_ID, "dc.pmp.deployment.ts.user_skipped_deployment");
			errorGroupIdWithKey.put(OTHER_INSTALLATION_FAILURE_ID, "dc.pmp.deployment.ts.other_installation_failure");
			//filter key for graph
			errorGroupIdWithGraph.put(AGENT_NOT_CONTACTED_ID,"agent_not_in_contact_summary");
			
			//for Description
			errorGroupIdWithDescription.put(AGENT_UPGRADE_FAILURE_ID, "dc.pmp.deployment.ts.des.agent_upgrade_failer");
			errorGroupIdWithDescription.put(DISTRIBUTION_SERVER_FAILURE_ID, "dc.pmp.deployment.ts.des.distribution_problem");
			errorGroupIdWithDescription.put(AGENT_NOT_CONTACTED_ID, "dc.pmp.deployment.ts.des.agent_not_in_contact");
			errorGroupIdWithDescription.put(PATCH_DOWNLOAD_FAILURE_ID, "dc.pmp.deployment.ts.des.patch_download_failed");
			errorGroupIdWithDescription.put(PATCH_REPLICATION_FAILURE_ID, "dc.pmp.deployment.ts.des.patch_replication_failed");
			errorGroupIdWithDescription.put(DISK_SPACE_PROBLEM_ID, "dc.pmp.deployment.ts.des.disk_space_problem");
			errorGroupIdWithDescription.put(PATCH_DOWNLOAD_FAILED_IN_AGENT_ID, "dc.pmp.deployment.ts.des.patch_dl_failed_in_agent");
			errorGroupIdWithDescription.put(REBOOT_PENDING_MACHINE_ID, "dc.pmp.deployment.ts.des.reboot_pending_machines");
			errorGroupIdWithDescription.put(NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID, "dc.pmp.deployment.ts.des.not_live_during_dep_win");
			errorGroupIdWithDescription.put(CBS_CORRUPTION_ID, "dc.pmp.deployment.ts.des.cbs_corruption");
			errorGroupIdWithDescription.put(DOT_NET_CORRUPTION_ID, "dc.pmp.deployment.ts.des.dot_net_corruption");
			errorGroupIdWithDescription.put(APPLICATION_CORRUPTION_ID, "dc.pmp.deployment.ts.des.application_corrupted");
			errorGroupIdWithDescription.put(APPLICATION_ALREADY_RUNNING_ID, "dc.pmp.deployment.ts.des.application_alr_running");
			errorGroupIdWithDescription.put(USER_SKIPPED_DEPLOYMENT_ID, "dc.pmp.deployment.ts.des.user_skipped_deployment");
			errorGroupIdWithDescription.put(OTHER_INSTALLATION_FAILURE_ID, "dc.pmp.deployment.ts.des.other_install_failure");
			
			//filter Data 
			HashMap<String,Integer> cbsCorruption= new HashMap<>();
			// These filter maps must be stored before the component block below reads them into
			// the detailed-view templates; moving this block later would put null under
			// "filterIDs".
			cbsCorruption.put("viewID",9100029);
			cbsCorruption.put("pageID", 1004);
			advancedFilerData.put(CBS_CORRUPTION_ID, cbsCorruption);
			
			HashMap<String,Integer> dotNetCorruption= new HashMap<>();
			dotNetCorruption.put("viewID",9100023);
			dotNetCorruption.put("pageID", 1004);
			advancedFilerData.put(DOT_NET_CORRUPTION_ID, dotNetCorruption);
			
			HashMap<String,Integer> appCorrupted= new HashMap<>();
			appCorrupted.put("viewID",9100022);
			appCorrupted.put("pageID", 1004);
			advancedFilerData.put(APPLICATION_CORRUPTION_ID, appCorrupted);
			
			HashMap<String,Integer> appAlreadyRun= new HashMap<>();
			appAlreadyRun.put("viewID", 9100021);
			appAlreadyRun.put("pageID", 1004);
			advancedFilerData.put(APPLICATION_ALREADY_RUNNING_ID, appAlreadyRun);
			
			HashMap<String,Integer> instalationFailure= new HashMap<>();
			instalationFailure.put("pageID", 1004);
			instalationFailure.put("viewID", 9100020);
			advancedFilerData.put(OTHER_INSTALLATION_FAILURE_ID, instalationFailure);
			
			//Components add 
			HashMap patchDownloadFailedComponent= new HashMap<>();
			patchDownloadFailedComponent.put("name", "PatchDownloadFailedTSView");
			patchDownloadFailedComponent.put("displayName", "dc.pmp.deployment.ts.patch_download_failure");
			patchDownloadFailedComponent.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			
			HashMap fileDownloadFailedComponent= new HashMap<>();
			fileDownloadFailedComponent.put("displayName", "dc.pmp.deployment.ts.file_download_failure");
			fileDownloadFailedComponent.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			fileDownloadFailedComponent.put("name", "FileDownloadFailedTSView");
			
			List<HashMap> patchDownlaodFailure = new ArrayList<>();
			patchDownlaodFailure.add(patchDownloadFailedComponent);
			patchDownlaodFailure.add(fileDownloadFailedComponent);
			errorGroupIDWithComponents.put(PATCH_DOWNLOAD_FAILURE_ID, patchDownlaodFailure);
			
			HashMap patchReplicationFailedComponent= new HashMap<>();
			patchReplicationFailedComponent.put("displayName", "dc.pmp.deployment.ts.patch_replication_failed");
			patchReplicationFailedComponent.put("name", "PatchReplicationBOView");
			patchReplicationFailedComponent.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			// The stored value is only a marker: getComponents checks that the key exists and then
			// overwrites it with the translated text of the same key.
			patchReplicationFailedComponent.put("distributionDescription", "dc.admin.RO.DS_DistributionServer");
			
			HashMap fileReplicationFailedComponent= new HashMap<>();
			fileReplicationFailedComponent.put("displayName", "dc.pmp.deployment.ts.file_replication_failed");
			fileReplicationFailedComponent.put("name", "FileReplicationBOView");
			fileReplicationFailedComponent.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			fileReplicationFailedComponent.put("distributionDescription", "dc.admin.RO.DS_DistributionServer");
			
			List<HashMap> replicationFailure= new ArrayList<>();
			replicationFailure.add(patchReplicationFailedComponent);
			replicationFailure.add(fileReplicationFailedComponent);
			errorGroupIDWithComponents.put(PATCH_REPLICATION_FAILURE_ID, replicationFailure);
			
			
			HashMap cbsCorruptionMachineView= new HashMap<>();
			cbsCorruptionMachineView.put("displayName", "dc.pmp.deployment.ts.machine_View");
			cbsCorruptionMachineView.put("name", "cbsCorruptionView");
			cbsCorruptionMachineView.put("component", "deployment/troubleshoot/failure-category/sub-tabs");

			
			HashMap cbsCorruptionDetailed= new HashMap<>();
			cbsCorruptionDetailed.put("displayName", "dc.pmp.deployment.ts.detailed_View");
			cbsCorruptionDetailed.put("name", "cbsCorruptDetailView");
			cbsCorruptionDetailed.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			
			// Fetched by reference, so this template and advancedFilerData share one map, and a
			// change to either is seen through both.
			HashMap<String,Integer> filterIDS=advancedFilerData.get(CBS_CORRUPTION_ID);
			cbsCorruptionDetailed.put("isDCViewFilter", true);
			cbsCorruptionDetailed.put("filterIDs", filterIDS);
			
			// Created here but filled only after the application-already-running block; it works
			// because the same object is later added to otherInstallationError.
			HashMap otherInstallationFailure= new HashMap<>();
			List<HashMap> cbsCorrption=new ArrayList<>();
			cbsCorrption.add(cbsCorruptionMachineView);
			cbsCorrption.add(cbsCorruptionDetailed);
			// List order is tab order: the machine view comes first, then the detailed view with
			// its filter.
			errorGroupIDWithComponents.put(CBS_CORRUPTION_ID, cbsCorrption);
			
			HashMap dotCorruptionMachineView= new HashMap<>();
			dotCorruptionMachineView.put("displayName", "dc.pmp.deployment.ts.machine_View");
			dotCorruptionMachineView.put("name", "dotNetCorruptView");
			dotCorruptionMachineView.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			
			HashMap dotCorruptionDetailed= new HashMap<>();
			dotCorruptionDetailed.put("displayName", "dc.pmp.deployment.ts.detailed_View");
			dotCorruptionDetailed.put("name", "dotNetCorruptDetailView");
			dotCorruptionDetailed.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			
			filterIDS=advancedFilerData.get(DOT_NET_CORRUPTION_ID);
			dotCorruptionDetailed.put("isDCViewFilter", true);
			dotCorruptionDetailed.put("filterIDs", filterIDS);
			
			List<HashMap> dotCorruption=new ArrayList<>();
			dotCorruption.add(dotCorruptionMachineView);
			dotCorruption.add(dotCorruptionDetailed);
			errorGroupIDWithComponents.put(DOT_NET_CORRUPTION_ID, dotCorruption);
			
			HashMap appCorruptionMachineView= new HashMap<>();
			appCorruptionMachineView.put("displayName", "dc.pmp.deployment.ts.machine_View");
			appCorruptionMachineView.put("name", "appCorruptView");
			appCorruptionMachineView.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			
			HashMap appCorruptionDetailed= new HashMap<>();
			appCorruptionDetailed.put("displayName", "dc.pmp.deployment.ts.detailed_View");
			appCorruptionDetailed.put("name", "appCorruptDetailView");
			appCorruptionDetailed.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			
			 filterIDS=advancedFilerData.get(APPLICATION_CORRUPTION_ID);
			appCorruptionDetailed.put("isDCViewFilter", true);
			appCorruptionDetailed.put("filterIDs", filterIDS);
			
			List<HashMap> appCorruption=new ArrayList<>();
			appCorruption.add(appCorruptionMachineView);
			appCorruption.add(appCorruptionDetailed);
			errorGroupIDWithComponents.put(APPLICATION_CORRUPTION_ID, appCorruption);
			
			HashMap appAlrRunningMachineView= new HashMap<>();
			appAlrRunningMachineView.put("displayName", "dc.pmp.deployment.ts.machine_View");
			appAlrRunningMachineView.put("name", "appAlreadyRunningView");
			appAlrRunningMachineView.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			
			HashMap appAlrRunningDetailed= new HashMap<>();
			appAlrRunningDetailed.put("displayName", "dc.pmp.deployment.ts.detailed_View");
			appAlrRunningDetailed.put("name", "appAlreadyRunningDetailView");
			appAlrRunningDetailed.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			
			filterIDS=advancedFilerData.get(APPLICATION_ALREADY_RUNNING_ID);
			appAlrRunningDetailed.put("isDCViewFilter", true);
			appAlrRunningDetailed.put("filterIDs", filterIDS);
			
			List<HashMap> appAlrRunning= new ArrayList<>();
			appAlrRunning.add(appAlrRunningMachineView);
			appAlrRunning.add(appAlrRunningDetailed);
			errorGroupIDWithComponents.put(APPLICATION_ALREADY_RUNNING_ID, appAlrRunning);
			
			
			
			// Fills the map created earlier for the first tab of the other-installation-failure
			// group.
			otherInstallationFailure.put("displayName", "dc.pmp.deployment.ts.machine_View");
			otherInstallationFailure.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			otherInstallationFailure.put("name", "installFailuresView");
			 
			
			HashMap otherInstallationFailureDetailedView= new HashMap<>();
			otherInstallationFailureDetailedView.put("displayName", "dc.pmp.deployment.ts.detailed_View");
			otherInstallationFailureDetailedView.put("name", "installFailureDetailView");
			otherInstallationFailureDetailedView.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			
			 filterIDS=advancedFilerData.get(OTHER_INSTALLATION_FAILURE_ID);
			otherInstallationFailureDetailedView.put("isDCViewFilter", true);
			otherInstallationFailureDetailedView.put("filterIDs", filterIDS);
			 
			
			HashMap otherInstallationFailureReasonsView= new HashMap<>();
			otherInstallationFailureReasonsView.put("displayName", "dc.pmp.deployment.ts.reason_View");
			otherInstallationFailureReasonsView.put("name", "installFailureReasonView");
			otherInstallationFailureReasonsView.put("component", "deployment/troubleshoot/failure-category/sub-tabs");
			
			// This is the only group with three tabs: machine view, detailed view and reason view,
			// in that order.
			List<HashMap> otherInstallationError=new ArrayList<>();
			otherInstallationError.add(otherInstallationFailure);
			otherInstallationError.add(otherInstallationFailureDetailedView);
			otherInstallationError.add(otherInstallationFailureReasonsView);
			errorGroupIDWithComponents.put(OTHER_INSTALLATION_FAILURE_ID, otherInstallationError);
			
			// "tabView" groups get sub-tab components from getComponents; "tableView" groups get
			// null components and may carry a group-level fix menu handler instead.
			errorGroupIdComponentType.put(AGENT_UPGRADE_FAILURE_ID, "tableView");
			errorGroupIdComponentType.put(DISTRIBUTION_SERVER_FAILURE_ID, "tableView");
			errorGroupIdComponentType.put(AGENT_NOT_CONTACTED_ID, "tableView");
			errorGroupIdComponentType.put(PATCH_DOWNLOAD_FAILURE_ID, "tabView");
			errorGroupIdComponentType.put(PATCH_REPLICATION_FAILURE_ID, "tabView");
			errorGroupIdComponentType.put(DISK_SPACE_PROBLEM_ID, "tableView");
			errorGroupIdComponentType.put(PATCH_DOWNLOAD_FAILED_IN_AGENT_ID, "tableView");
			errorGroupIdComponentType.put(REBOOT_PENDING_MACHINE_ID, "tableView");
			errorGroupIdComponentType.put(NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID, "tableView");
			errorGroupIdComponentType.put(CBS_CORRUPTION_ID, "tabView");
			errorGroupIdComponentType.put(DOT_NET_CORRUPTION_ID, "tabView");
			errorGroupIdComponentType.put(APPLICATION_CORRUPTION_ID, "tabView");
			errorGroupIdComponentType.put(APPLICATION_ALREADY_RUNNING_ID, "tabView");
			errorGroupIdComponentType.put(USER_SKIPPED_DEPLOYMENT_ID, "tableView");
			errorGroupIdComponentType.put(OTHER_INSTALLATION_FAILURE_ID,"tabView");
			
			
			// May uses a key with a different prefix from the other eleven months.
			monthI18Keys.put(1,"dc.common.scheduler.jan");
			monthI18Keys.put(2,"dc.common.scheduler.feb");
			monthI18Keys.put(3,"dc.common.scheduler.mar");
			monthI18Keys.put(4,"dc.common.scheduler.apr");
			monthI18Keys.put(5,"dc.common.MAY");
			monthI18Keys.put(6,"dc.common.scheduler.jun");
			monthI18Keys.put(7,"dc.common.scheduler.jul");
			monthI18Keys.put(8,"dc.common.scheduler.aug");
			monthI18Keys.put(9,"dc.common.scheduler.sep");
			monthI18Keys.put(10,"dc.common.scheduler.oct");
			monthI18Keys.put(11,"dc.common.scheduler.nov");
			monthI18Keys.put(12,"dc.common.scheduler.dec");
			
			dayOfWeek.put(1,DayOfWeek.SUNDAY);
			dayOfWeek.put(2,DayOfWeek.MONDAY);
			dayOfWeek.put(3,DayOfWeek.TUESDAY);
			dayOfWeek.put(4,DayOfWeek.WEDNESDAY);
			dayOfWeek.put(5,DayOfWeek.THURSDAY);
			dayOfWeek.put(6,DayOfWeek.FRIDAY);
			dayOfWeek.put(7,DayOfWeek.SATURDAY);
			
			// Deployment type to the i18n key of its tab label, translated in
			// getJsonForIndividualErrorGroup.
			deploymentTypeKey.put(EPM_PRE_DEPLOYMENT_TYPE,"dc.patch.troubleshoot.pre_deployment");
			deploymentTypeKey.put(EPM_POST_DEPLOYMENT_TYPE,"dc.patch.troubleshoot.post_deployment");

			// Client menu-handler component for each fix action, looked up when an error group has
			// that action assigned.
			clientComponet.put(REBOOT_FIX_ID.toString()+"button","patch-mgmt/view-components/menu-handler");
			clientComponet.put(DEPLOYMENT_FIX_ID.toString()+"button","deployment/troubleshoot/menu-handler/fix-failed-patches");
			
			prePostRefNameForClient.put(DeploymentTSConstants.EPM_PRE_DEPLOYMENT_TYPE, "preDeploymentFailures");
			prePostRefNameForClient.put(DeploymentTSConstants.EPM_POST_DEPLOYMENT_TYPE, "postDeploymentFailures");
			// View name sent per group as "viewName"; the four tab-view machine names here also
			// appear in viewNameForActions.
			erroGroupWithViewName.put(AGENT_UPGRADE_FAILURE_ID, "agentUpgradeFailureView");
			erroGroupWithViewName.put(DISTRIBUTION_SERVER_FAILURE_ID, "dsProblemView");
			erroGroupWithViewName.put(AGENT_NOT_CONTACTED_ID, "agentNotInContactView");
			erroGroupWithViewName.put(PATCH_DOWNLOAD_FAILURE_ID, "");
			erroGroupWithViewName.put(PATCH_REPLICATION_FAILURE_ID, "");
			erroGroupWithViewName.put(DISK_SPACE_PROBLEM_ID, "diskSpacePblmView");
			erroGroupWithViewName.put(PATCH_DOWNLOAD_FAILED_IN_AGENT_ID, "PatchDownloadFailedInAgentView");
			erroGroupWithViewName.put(REBOOT_PENDING_MACHINE_ID, "RebootPendingMachinesView");
			erroGroupWithViewName.put(NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID, "notLiveInDeployWindowView");
			erroGroupWithViewName.put(CBS_CORRUPTION_ID, "cbsCorruptionView");
			erroGroupWithViewName.put(DOT_NET_CORRUPTION_ID, "dotNetCorruptView");
			erroGroupWithViewName.put(APPLICATION_CORRUPTION_ID, "appCorruptView");
			erroGroupWithViewName.put(APPLICATION_ALREADY_RUNNING_ID, "appAlreadyRunningView");
			erroGroupWithViewName.put(USER_SKIPPED_DEPLOYMENT_ID, "userSkippedDeploymentView");
			erroGroupWithViewName.put(OTHER_INSTALLATION_FAILURE_ID, "");
			
		} catch (Exception e) {
			// INFO level is used even though a failure here leaves later lookups null.
			logger.log(Level.INFO, "Exception While loading DeploymentTSViewConfiguration files : ", e);
		}catch(Throwable t) {
			logger.log(Level.INFO, "Throwable Exception While loading DeploymentTSViewConfiguration files : ", t);
		}
	}
	
	/**
	 * Returns {"troubleshootData": [...], "defaultTab", "lastSyncTime"}, or an empty map when the
	 * util reports no failures at all. Outer entries follow the util's deployment-type order and
	 * inner entries its group order, since both are LinkedHashMaps. Example: pre-deployment groups
	 * A and B plus post-deployment group C give two entries; A is active, B and C are not, and
	 * "defaultTab" is the pre-deployment name.
	 */
	public LinkedHashMap getJsonForIndividualErrorGroup(long collectionID, long loginId,boolean isApd) {
		LinkedHashMap troubleShootData = new LinkedHashMap();
		List troubleShootDataList = new ArrayList();
		// Shared across both loops, so exactly one group is marked active: the first in the first
		// deployment type.
		boolean active = true;
		LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>>  errorGroupsWithFailureCounts = DeploymentTroubleshootingUtil.getInstance().getPrePostErrorGroupIdsWithMachineCount(collectionID, loginId);
		HashMap<Integer, Integer> actionForView= new HashMap<>();
		if(errorGroupsWithFailureCounts.containsKey(DeploymentTSConstants.EPM_POST_DEPLOYMENT_TYPE)) {	
		}
		// Group ID to assigned fix action ID; groups absent from this map get no menu handler.
		actionForView=DeploymentTroubleshootingUtil.getInstance().actionForErrorGroups();
 	    // Groups with no usable KB URL get no "readKBUrl" field; the check for that is further
 	    // down.
 	    HashMap<Integer, String> errorGroupWithViewUrls= DeploymentTroubleshootingUtil.getInstance().getReadKbUrlForErrorGroupId(errorGroupsWithFailureCounts.keySet());
		for (Integer prePostId : errorGroupsWithFailureCounts.keySet()) {
			LinkedHashMap<Integer, Integer> errorGroupWithFailureCounts =errorGroupsWithFailureCounts.get(prePostId);
			LinkedHashMap prePostData = new LinkedHashMap();
			prePostData.put("name", prePostRefNameForClient.get(prePostId));
			prePostData.put("displayName", I18N.getMsg(deploymentTypeKey.get(prePostId)));
			List subListOption = new ArrayList();
			for (Integer errorGroupId : errorGroupWithFailureCounts.keySet()) {
				LinkedHashMap json = new LinkedHashMap();
				json.put("id", errorGroupId.toString());
				json.put("active", active);
				// Cleared after the first group, so every later group, including those under the
				// next deployment type, is sent as inactive.
				active = false;
				json.put("count",errorGroupWithFailureCounts.get(errorGroupId));
				json.put("viewName",erroGroupWithViewName.get(errorGroupId));
				HashMap payload = new HashMap();
				// Sent as a String here, while getComponents puts the raw long into its payloads.
				payload.put("collectionID", String.valueOf(collectionID));
				payload.put("errorGroupID", errorGroupId);
				json.put("filterParams", payload);
				boolean isGraphApplicable=errorGroupIdWithGraph.containsKey(errorGroupId);
				if(isGraphApplicable) {
					json.put("graphTitle", I18N.getMsg(errorGroupIdWithKey.get(errorGroupId)));
					json.put("graphUrl", errorGroupIdWithGraph.get(errorGroupId));
					// Runs after the graph title and URL are set; for the agent-not-contacted
					// group it adds "lastContactedDate".
					json=this.graphHandlingFroErrorGroup(errorGroupId, json, isApd, collectionID);
				}
				json.put("isGraphAvailable",isGraphApplicable);
				json.put("description",I18N.getMsg(errorGroupIdWithDescription.get(errorGroupId)));
				// 0 stands for no action when the group has no entry in actionForView.
				int componentForNonSubView=(actionForView.get(errorGroupId)==null)?0 : actionForView.get(errorGroupId);
				// Only "tabView" groups get components; getComponents itself returns null if no
				// templates exist for the group.
				List<HashMap> components=(errorGroupIdComponentType.get(errorGroupId).equals("tabView"))?this.getComponents(collectionID, errorGroupId, actionForView):null;
				// The group-level menu handler is set only when there are no sub-tab components;
				// with components, getComponents attaches it to the matching sub-tab instead.
				if(components==null) {
				if(componentForNonSubView==REBOOT_FIX_ID) {
					// The reboot fix additionally sets "shut_res"; the deployment fix sets only
					// the template.
					json.put("shut_res", true);
					json.put("menuHandlerTemplate",clientComponet.get(REBOOT_FIX_ID+"button"));
				}
				else if(componentForNonSubView==DEPLOYMENT_FIX_ID) {
					json.put("menuHandlerTemplate",clientComponet.get(DEPLOYMENT_FIX_ID+"button"));
				}
				}
				// "components" is always written, even as null, so the client always sees the key.
				json.put("componentType", errorGroupIdComponentType.get(errorGroupId));
				json.put("components",components);
				String kbUrl = errorGroupWithViewUrls.get(errorGroupId);
				// "--" is treated like a missing or empty URL and omitted.
				if(kbUrl != null && !kbUrl.equals("--") && !kbUrl.isEmpty()) {
					json.put("readKBUrl", kbUrl);
				}
				if(distributionDescriptionErrorGroup.contains(errorGroupId)) {
					json.put("distributionDescription", I18N.getMsg("dc.admin.RO.DS_DistributionServer"));
				} 	
				json.put("displayName",I18N.getMsg(errorGroupIdWithKey.get(errorGroupId)));
 
				// error group 4 is listed only when DS direct download is disabled
				if (errorGroupId != 4) {
					subListOption.add(json);
				} else {
					if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
						subListOption.add(json);
					}
				}
					
			}
	
			// A deployment type whose groups were all filtered out still appears, with an empty
			// "subListOptions" list.
			prePostData.put("subListOptions", subListOption);
			troubleShootDataList.add(prePostData);
		}
		
		// With no deployment types the response stays empty, with no default tab and no sync time.
		if(!errorGroupsWithFailureCounts.isEmpty()) {
		troubleShootData.put("troubleshootData",troubleShootDataList);
		// Pre-deployment is the default tab whenever it has failures; otherwise post-deployment is
		// chosen, even though post may not be present either.
		troubleShootData.put("defaultTab",errorGroupsWithFailureCounts.containsKey(DeploymentTSConstants.EPM_PRE_DEPLOYMENT_TYPE) ? prePostRefNameForClient.get(EPM_PRE_DEPLOYMENT_TYPE) : prePostRefNameForClient.get(EPM_POST_DEPLOYMENT_TYPE));
		// Sync time comes from when the util last calculated pre-deployment data for this
		// collection and is formatted by Utils.getEventTime.
		troubleShootData.put("lastSyncTime",Utils.getEventTime(DeploymentTroubleshootingUtil.getInstance().tsPreDataLastCalculatedTime(collectionID)));
		}
		logger.log(Level.INFO, "TroubleShootResponseData : {0}",troubleShootData);
		return troubleShootData;
	}
	/**
	 * Returns per-request copies of the group's templates, with a payload, translated labels and
	 * any fix handler added; returns null when the group has no templates. Both the list and each
	 * map are copied, shallowly, so the static templates stay untouched, but nested values such as
	 * "filterIDs" remain shared with advancedFilerData.
	 */
	public List<HashMap> getComponents(long collectionId,int errorGroupId,HashMap<Integer,Integer> actionForFix){
		List<HashMap> components=errorGroupIDWithComponents.get(errorGroupId);
		if(components!=null) {
		// The list is copied so that components.set below replaces elements only in this copy.
		components=new ArrayList<>(components);
		for (int i = 0; i < components.size(); i++) {
			// The map is copied so that the translated "displayName" and the payload do not
			// overwrite the stored i18n key; without the copy, the second request would try to
			// translate already-translated text.
			HashMap component= new HashMap(components.get(i));
			HashMap payloadData= new HashMap<>();
			// The payload carries the long collection ID and the group ID, which the client passes
			// when loading the sub-tab.
			payloadData.put("collectionID", collectionId);
			payloadData.put("errorGroupID",errorGroupId );
			component.put("payload", payloadData);
			component.put("displayName", I18N.getMsg(component.get("displayName").toString()));
			if(component.containsKey("distributionDescription")) {
				component.put("distributionDescription", I18N.getMsg("dc.admin.RO.DS_DistributionServer"));
			}
			
			// Both conditions are needed: the group must have an action, and this sub-tab must be
			// a machine view named in viewNameForActions. For example, a CBS corruption group with
			// the reboot fix gets the handler on "cbsCorruptionView" only, not on its detailed
			// view.
			if(actionForFix.containsKey(errorGroupId) && viewNameForActions.contains(component.get("name"))) {
				Integer actionID=actionForFix.get(errorGroupId);
				if(actionID==REBOOT_FIX_ID) {
					component.put("shut_res", true);
					component.put("menuHandlerTemplate",clientComponet.get(REBOOT_FIX_ID+"button"));
				}
				else if(actionID==DEPLOYMENT_FIX_ID) {
					component.put("menuHandlerTemplate",clientComponet.get(DEPLOYMENT_FIX_ID+"button"));
				}
			}
			
			components.set(i, component);
		}
		}
		return components;
	}
	
	/**
	 * Adds "lastContactedDate" only for the agent-not-contacted group and returns the same map it
	 * was given, unchanged for any other group.
	 */
	public LinkedHashMap graphHandlingFroErrorGroup(int errorGroupId,LinkedHashMap json,boolean isApd,long collectionID) {
		if (errorGroupId == AGENT_NOT_CONTACTED_ID) {
				// Seven days (604,800,000 ms) are subtracted from the util's last-contacted time
				// before formatting, so the shown date is a week earlier.
				long lastContactedTime = DeploymentTroubleshootingUtil.getInstance().lastContactedTime(collectionID,isApd )-TimeUnit.DAYS.toMillis(7);
				LocalDateTime localDateTime = Instant.ofEpochMilli(lastContactedTime).atZone(ZoneOffset.UTC).toLocalDateTime();
				// Formatted as translated month, day, comma and year, e.g. "<month> 5, <year>",
				// with the calendar date taken in UTC rather than server-local time.
				json.put("lastContactedDate", I18N.getMsg(monthI18Keys.get(localDateTime.getMonthValue())) + " "+ localDateTime.getDayOfMonth() + ", " + localDateTime.getYear());	
		}
		return json;
	}
	

	/**
	 * Returns the static table itself rather than a copy, so any change a caller makes affects
	 * every later response.
	 */
	public HashMap getErrorGroupIdsWithKeys() {
		return errorGroupIdWithKey ;
	}

}
