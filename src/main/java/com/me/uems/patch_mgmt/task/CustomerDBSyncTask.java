/*
 * Runs the customer-side follow-up after a patch and vulnerability database sync, driven by the
 * per-platform execution statuses in a PatchDBSyncBean. performCustomerSpecificSync first
 * refreshes metadata and schedules background tasks. When the database changed, it cleans
 * install-status data, finds the newly released patches and sorts them per customer into approved
 * and unapproved sets. It then records the outcome as success, in-sync or failure, and runs a tail
 * of notification, cleanup and crawler-driven settings steps. The fields newPatchIdList and
 * latestPatchIdMap carry state between performCustomerSpecificSync and the approval helpers.
 * newPatchIdList must be filled before generateSummaryReports runs, and latestPatchIdMap must be a
 * fresh map for each customer.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtilCore;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.epm.EPMQueryProvider;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchDBUtil;
import com.adventnet.sym.server.patch.util.PatchDownloadUtil;
import com.adventnet.sym.server.patch.util.PatchResourceSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.patch.util.SecurityFeedsNotificationUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.dc.patch.core.utils.DBSyncUtil;
import com.me.dc.patch.util.PatchTuesdayUtil;
import com.me.dc.vulnerability.api.v1.service.NetworkDevicesService;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.dc.vulnerability.core.summary.VulSummaryHandler;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.eventlog.EventConstant;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.EMailAddressHandler;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomNotificationPayload;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomPayload;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.decline_patch.core.PatchDeclineHandler;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Extends CustomerDBSyncUtil, which supplies onException and deleteOldSWAlertData used below; the
 * instance fields make each object single-use per sync run rather than shareable across threads.
 */
@SuppressWarnings("rawtypes")
public class CustomerDBSyncTask extends CustomerDBSyncUtil {
	private static Logger logger = Logger.getLogger("PatchManagementLogger");
	private static Logger reportlogger = Logger.getLogger("PatchReportsLogger");
	private static Logger actionLogger = Logger.getLogger("PatchActionLogger");
	public static Logger autopatchlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
	private static Logger crsLogger = Logger.getLogger("CRSLogger");
	/**
	 * Keys of the per-customer map built by approvePatches; each maps to a HashSet of patch IDs.
	 */
	public static final String APPROVED = "approved";
	public static final String UNAPPROVED = "unapproved";
	/**
	 * Maps a customer ID to a HashMap keyed by APPROVED/UNAPPROVED; recreated for each customer in
	 * the summary loop and set back to null after it, so it is only non-null while that loop runs.
	 */
	public HashMap latestPatchIdMap = null;
	/**
	 * Patch IDs returned by getLatestPatchList; shared by every customer in the summary loop and
	 * cleared once the loop ends.
	 */
	public ArrayList newPatchIdList = null;

	/**
	 * Copied from the bean at the start of performCustomerSpecificSync and reused for task-detail
	 * updates, remark generation, mail properties and the software-template alert.
	 */
	private Long taskId = null;

	/**
	 * Works in two phases: a guarded sync-result phase whose exceptions go to onException, and a
	 * tail of separately guarded post-processing steps that run whatever the outcome. Execution
	 * status 0 means data changed, 1 means already in sync, and any other value is handled as
	 * failure. The overall executionStatus can be overwritten by the Windows status when
	 * vulnerability management is enabled, then by the Mac status. Example: Windows 0 and Mac 1
	 * end as 0 (success); Windows 0 and Mac 2 end as 2 (failure).
	 */
	public PatchDBSyncBean performCustomerSpecificSync(PatchDBSyncBean dbSyncProps) throws Exception {
		PatchUtil patchUtil = PatchUtil.getInstance();
		// Marked as running here and as completed at the very end; if a step after the guarded
		// blocks throws, the method exits and the completed value is never written.
		SyMUtil.updateSyMParameter("customerDbsyncStatus", "dc.patch.customer_sync_running");
		int windowsexecutionStatus = dbSyncProps.getWindowsexecutionStatus();
		int netdevexecutionStatus = dbSyncProps.getNetworkDeviceexecutionStatus();
		int macexecutionStatus = dbSyncProps.getMacexecutionStatus();
		int executionStatus = dbSyncProps.getExecutionStatus();
		int linuxExecutionStatus = dbSyncProps.getLinuxexecutionStatus();
		int networkdevicedllExecutionStatus = dbSyncProps.getNetworkdevicedllExecutionStatus();
		int networkdeviceScandataExecutionStatus = dbSyncProps.getNetworkdeviceScandataExecutionStatus();
		dbSyncProps.isOfflineMetaGenReq();
		boolean isVulnerabilityDBChanged = dbSyncProps.isVulnerabilityDBChanged();
		String userName = dbSyncProps.getUserName();
		// Stored in the field because the helper calls and the second phase both read taskId.
		taskId = dbSyncProps.getTaskID();
		try {
			// The progress message is hidden as soon as customer processing starts, before any
			// result is known.
			MessageProvider.getInstance().hideMessage("VUL_DB_UPDATE_PROGRESS");
			
			// Trigger the package upgrade task asynchronously
			HashMap packageTaskInfoMap = new HashMap();
			// The package upgrade task is scheduled asynchronously as the system user before any
			// result handling, so it is queued on every run that reaches this point.
			packageTaskInfoMap.put("taskName", "AutoPackageUpgradeTask");
			packageTaskInfoMap.put("schedulerTime", System.currentTimeMillis());
			
			Properties packageUserProps = new Properties();			
			Long userID = DMUserHandler.getUserID(EventConstant.DC_SYSTEM_USER);
			// loginID is not used for the package task; it is passed to the network device scans
			// further down.
			Long loginID = DMUserHandler.getLoginId(EventConstant.DC_SYSTEM_USER);
			packageUserProps.put("userName", EventConstant.DC_SYSTEM_USER);
			packageUserProps.put("userId", userID);
			
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.swpackage.task.AutoPackageUpgradeTask",packageTaskInfoMap, packageUserProps, "asynchThreadPool");
			
			Boolean osVersionSyncStatus = dbSyncProps.getOsVersionSyncStatus();
			new VMPApplicationAddOnHandler();
			// getOsVersionSyncStatus must not return null, because the if unboxes the Boolean.
			if (osVersionSyncStatus) {
				String osVersionFilePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "OSDetection.json.gz";
				PatchAPIFactoryProvider.getPatchDBSyncApi().addEntryForCustomer("OS-Detection", "OSDetection.json.gz", DCMetaDataUtil.OS_DETECTION_DATA, osVersionFilePath, "OSVersionBlockID");
			}
			Boolean uploadPatchesJSONSyncStatus = dbSyncProps.getUploadPatchesJSONSyncStatus();
			if (uploadPatchesJSONSyncStatus) {
				// The path variable is reused here for the upload-patches file; only the file name
				// differs from the OS detection entry.
				String osVersionFilePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "upload-patches.json";
				PatchAPIFactoryProvider.getPatchDBSyncApi().addEntryForCustomer("upload-patches", "upload-patches.json",DCMetaDataUtil.UPLOAD_PATCHES_DATA, osVersionFilePath,
						"UploadPatchesBlockID");
			}
			
			// Platform 1 is refreshed when either the Windows content or the antivirus update
			// content changed (status 0).
			if (windowsexecutionStatus == 0 || dbSyncProps.getAvUpdateExecutionStatus() == 0) {
				PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] { 1 }, false);
			}
			if(VMPApplicationAddOnHandler.isVulnerabilityEnabled()) {
				// Any Windows status other than "in sync" (0 or a failure code) becomes the
				// overall status and triggers a technical summary that skips the trend update.
				if (windowsexecutionStatus != 1) {
					executionStatus = windowsexecutionStatus;
					Properties taskProps = new Properties();
					taskProps.put("performMatrixSummary", true);
					taskProps.put("updateVulTrend", false);
					taskProps.put("reason", "Via DB Sync");
					VulSummaryHandler.getInstance().performTechSummary(taskProps);
				}
			}
			if(NetworkDevicesUtil.getInstance().isNetworkDevicesEnabled()) {
				// A rescan runs when any of the three network-device statuses reports a change.
				if(netdevexecutionStatus == 0 || networkdevicedllExecutionStatus == 0 || networkdeviceScandataExecutionStatus == 0) {
					Long[] customerIds = CustomerInfoUtilCore.getInstance().getCustomerIdsFromDB();
					Map configFieldsMap = new HashMap();
					Persistence persistence = (Persistence) SyMUtil.getPersistence();  
					DataObject nwScanDetailsDO = persistence.get("NWScanDetails", (Criteria)null);
					Iterator rowIterator = nwScanDetailsDO.getRows("NWScanDetails");
					List nwresourceIDs = new ArrayList();
					// Every resource ID from NWScanDetails is gathered with a null criteria, so
					// all recorded network devices are rescanned.
					while(rowIterator.hasNext()) {
						Row nwScanDetailsRow = (Row) rowIterator.next();
						nwresourceIDs.add(nwScanDetailsRow.get("RESOURCE_ID"));
					}
					configFieldsMap.put("resIds", nwresourceIDs);
					configFieldsMap.put("dbsync", true);
					// No scans are started when there are no recorded devices or no customer IDs;
					// otherwise the full ID list is scanned once per customer.
					if(!nwresourceIDs.isEmpty() && customerIds!=null && customerIds.length>0) {
						for(Long customerID : customerIds) {
							NetworkDevicesService.getInstance().scanNetworkDevices(nwresourceIDs, customerID, loginID,configFieldsMap);
						}
					}
				}
			}
			// A Mac status other than 1 overrides whatever overall status was set from Windows
			// above.
			if (macexecutionStatus != 1) {
				PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] { 2 }, false);
				executionStatus = macexecutionStatus;
			}
			if (linuxExecutionStatus == 0) {
				PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] { 3 }, false);
			}
			// A successful sync forces the report-generation block below even when the bean did
			// not flag a vulnerability database change.
			if(executionStatus == 0) {
				isVulnerabilityDBChanged = true;
				dbSyncProps.setVulnerabilityDBChanged(Boolean.TRUE);
			}
			// APD targets are updated here only when target population distribution is turned off.
			if(!PatchAPIFactoryProvider.getPatchDBSyncApi().isAPDTargetPopulationDistributionEnabled()){
				APDUtil.updateAPDTargets(2);
			}
			PatchDownloadUtil.getInstance().setAVPatchesInCache();
			APDUtil.createAPDUpdateTargetVersionScheduler();
			PatchAPIFactoryProvider.getPatchDBSyncApi().updateDiffDOPatchFullScanOverride();
			// Everything in this block recomputes patch data and reports; it runs only when the
			// database content changed.
			if (isVulnerabilityDBChanged) {
				logger.log(Level.INFO,"Vul DB Changed. Hence generating reports");
				String isRetryInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("DB_SYNC_RETRY_INPROGRESS");
				// A pending retry is cleared and forces a full summary, which the full-summary
				// branch further down then picks up and resets.
				if ("true".equals(isRetryInProgress)) {
					DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_RETRY_INPROGRESS", "false");
					PatchSummaryUtil.getInstance().updatePatchReportDetails("IS_FULL_SUMMARY_REQUIRED", "true");
				}
				EPMPatchUtil.getInstance().removeValNotRequiredPatches();
				// Install-status rows of superseded patches are archived and pruned before any
				// summaries are produced from them.
				invokePatchInstallDataCleanup();
				logger.log(Level.INFO,"DB Changes took place,so started generating reports.");
				HashMap lastReleaseTimeMap = getLastReleaseTimeMap();
				Properties taskProps = new Properties();
				String windowsLastReleaseTime = (String) lastReleaseTimeMap.get("WINDOWS_LAST_RELEASE_TIME");
				// getLastReleaseTimeMap substitutes "0" for missing values, so this property is
				// never the text "null".
				taskProps.setProperty("WINDOWS_LAST_RELEASE_TIME", String .valueOf(windowsLastReleaseTime));

				HashMap taskInfoMap = new HashMap();
				taskInfoMap.put("taskName", "DeploymentTSTask");
				taskInfoMap.put("schedulerTime", System.currentTimeMillis());
				if(dbSyncProps.isPostSyncCalculationRequired()){
					taskProps.setProperty("FULL_SYNC_BASED_ON_PRIORITY", "true");
				}
				// The troubleshooting task gets the Windows release time and, when post-sync
				// calculation is requested, the priority flag; it runs asynchronously on the
				// default pool.
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(
						"com.me.uems.patch_mgmt.deployment.troubleshooting.task.DeploymentTSTask", taskInfoMap, taskProps, null);
				// platform id -> flavor id of the synced platforms
				HashMap<Integer,Integer> platformDetailsMap = new HashMap<>();
				List syncList = dbSyncProps.getSyncList();
				if (syncList != null && !syncList.isEmpty()) {
					// Only the first flavor seen for each platform is kept. Example: entries
					// (1,4), (1,7), (2,1) give {1=4, 2=1}. A missing or non-numeric platform or
					// flavorId makes parseInt throw, which ends up in the catch below.
					for (int i = 0; i < syncList.size(); i++) {
						Properties props = (Properties) syncList.get(i);
						int platform =  Integer.parseInt(props.getProperty("platform"));
						int flavorId =  Integer.parseInt(props.getProperty("flavorId"));
						if(!(platformDetailsMap.containsKey(platform))){
							platformDetailsMap.put(platform,flavorId);
						}
					}
				}
				
				logger.info("Changes start time "+System.currentTimeMillis());
				// The latest patch list is computed once for all customers; approvePatches reads
				// it through the field, not through the parameter.
				newPatchIdList =  getLatestPatchList(platformDetailsMap);
				
				ArrayList custList = (ArrayList) CustomerInfoUtilCore.getInstance().getCustomerInfoList();
				Iterator itr = custList.iterator();
				
				while(itr.hasNext()){
					// A fresh map per customer keeps one customer's approval sets from leaking
					// into the next.
					latestPatchIdMap = new HashMap();
					Properties custProp = (Properties) itr.next();
					Long customerId = (Long) custProp.get("CUSTOMER_ID");
					generateSummaryReports(platformDetailsMap, customerId,newPatchIdList);
					latestPatchIdMap = null;
				}
				newPatchIdList = null;
				// lastReleaseTimeMap still holds the times read before updateLastReleaseTime runs
				// on the next lines.
				PatchAPIFactoryProvider.getPatchDBSyncApi().downloadAVUpdates(lastReleaseTimeMap);
				logger.info("Changes end time "+System.currentTimeMillis());
				PatchDBUtil.getInstance().updateLastReleaseTime(dbSyncProps.getSyncList());
				writeVmwareDetailsFile();
				writeAntivirusConfFile();
				PatchUtil.getInstance().updateDiffScanSettingsXML();
				
				HashMap taskMapInfo = new HashMap();
				taskMapInfo.put("schedulerTime", System.currentTimeMillis());
				Properties props = new Properties();
				props.put("METHOD_EXECUTOR","initiateResourceAndDeploymentSummaryGenForAllResources");
				props.put("isScan", Boolean.FALSE);
				props.put("checkAndUpdateApdCountData",Boolean.TRUE);
				String fallBack = PatchResourceSummaryUtil.getPatchReportDetails("fallBackResSummary");
				// Absent parameter means false; otherwise Boolean.parseBoolean accepts only "true"
				// in any case.
				Boolean fallBackFlag = fallBack == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(fallBack);				
				Logger patchSummaryLogger = Logger.getLogger("PatchSummaryLogger");
				patchSummaryLogger.log(Level.INFO, "Initiating Full RDS Summary :: TriggerPoint: DBSync");
				// The full summary regenerates everything and then clears
				// IS_FULL_SUMMARY_REQUIRED; the other branch passes the earliest release time so
				// only newer data is processed.
				if (PatchSummaryUtil.getInstance().isFullSummaryRequired()) { // fullsummary is required
					logger.log(Level.INFO, "Going to generate full summary after DB sync");
					props.put("userName", EventConstant.DC_SYSTEM_USER);
					props.put("IS_FULL_SUMMARY", "true");
					ApiFactoryProvider.getSchedulerAPI()
							.executeAsynchronously("com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask", taskMapInfo, props,"patchPool");
					if(fallBackFlag){
						PatchReportHandler reportHandler = new PatchReportHandler();
						// With the fallback flag, patch status is also updated synchronously with
						// the same properties used for the scheduled task.
						reportHandler.updatePatchStatus(props);
					}
					PatchSummaryUtil.getInstance().updatePatchReportDetails("IS_FULL_SUMMARY_REQUIRED", "false");
				} else {
					PatchReportHandler reportHandler = new PatchReportHandler();
					Long minReleaseTime = PatchDBUtil.getInstance().getReleaseTime(1);
					Long macReleaseTime = PatchDBUtil.getInstance().getReleaseTime(2);
					Long linuxReleaseTime = PatchDBUtil.getInstance().getReleaseTime(3);
					// Picks the smallest positive release time among the three platforms, starting
					// from platform 1. Example: 1000, 800, 0 gives 800 because the zero Linux time
					// is skipped. A zero platform-1 value stays, since nothing is less than zero.
					if (minReleaseTime > macReleaseTime && macReleaseTime > 0) {
						minReleaseTime = macReleaseTime;
					}
					if (minReleaseTime > linuxReleaseTime && linuxReleaseTime > 0) {
						minReleaseTime = linuxReleaseTime;
					}
					reportlogger.log(Level.INFO, "Generating patch summary after updating DB: Last sync time:" + minReleaseTime);
					props.put("IS_DB_SYNC_SUMMARY","true");
					props.put("LAST_SYNC_TIME",minReleaseTime.toString());
					ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask",taskMapInfo, props, "patchPool");
					if(fallBackFlag){
						reportHandler.updatePatchStatus(props);
					}
				}

			}
			// Stale failure details from earlier runs are removed once a sync ends in success or
			// in sync.
			if (executionStatus == 0 || executionStatus == 1) { //to delete old details during success and failure cases.
				DBCrawlerSyncUtil.deleteStaticCrawlerParam("DOWNLOAD_FAILED_CRS_URL");
				DBCrawlerSyncUtil.deleteStaticCrawlerParam("CHECKSUM_MISMATCH_CRS_URL");
				SyMUtil.deleteSyMParameter("SYNC_FAILED_BY_DISK_SPACE");
			}
			// The console state is only reset when isSAS() is false and the bean's sync type is
			// false.
			if (!CustomerInfoUtilCore.isSAS() 
					&& !dbSyncProps.getSyncType()) { 
				PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams("console_state", "4");
				MessageProvider.getInstance().hideMessage("CONSOLE_MSG");
			}
			String remarks;
			// Success branch: records completion, stamps both the latest and last-successful
			// update times, and rebuilds the counts that the notification check later reads.
			if (executionStatus == 0) {
				// Deployment stop files are regenerated only when the bean reports that sync files
				// changed.
				if (dbSyncProps.getSyncFileStatus()) {
					DBSyncUtil dbSyncUtil = new DBSyncUtil();
					dbSyncUtil.generateDeploymentStopFiles(true);
					logger.log(Level.INFO, "Deployment Files Changed During Customer Sync");
				}				
				 UpdateDBTaskUtil.getInstance().handleForDirectDownload();

				dbSyncProps.setVulnerabilityDBChanged(Boolean.TRUE);
				remarks = "dc.patch.updatedb.Patch_info_update_success";
				Properties prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "COMPLETED", true, I18N.getMsg(remarks),userName);
				UpdateDBTaskUtil.getInstance().updateTaskDetails(taskId, prop);
				
				patchUtil.updatePatchReportParameter("LATEST_DB_UPDATED_TIME", new Long(System.currentTimeMillis()).toString());
				patchUtil.updatePatchReportParameter("LAST_SUCCESSFUL_DB_UPDATED_TIME",new Long(System.currentTimeMillis()).toString());
				patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.SUCCESS");
				// hide the failed msg when finally success comes
				UpdateDBTaskUtil.getInstance().hideSyncFailedMsg(); 
				patchUtil.updatePatchReportParameter("LAST_UPDATE_REPORT", "[i18n]" + remarks + "[/i18n]");

				DBCrawlerSyncUtil.updateStaticCrawlerParam("db_update", "true");
				// once the DB sync is successful, clear the old counts and details so they are regenerated.
				patchUtil.deletePatchReportParam("PATCH_COUNT");
				patchUtil.deletePatchReportParam("APPLICATIONS_COUNT");
				patchUtil.deleteSeverityCount();
				patchUtil.deleteTypeCount();
				patchUtil.deletePlatformCount();
				String lastpatchsupportedtime = dbSyncProps.getLastPatchSupportedTime();
				String lastappsupportedtime = dbSyncProps.getLastAppSupportedTime();
				
				// When the bean lacks a supported time, the value saved by an earlier run is used
				// and written back into the bean; a null there skips that count.
				if(lastpatchsupportedtime == null){
					lastpatchsupportedtime = SyMUtil.getSyMParameter("LAST_PATCH_SUPPORT_TIME");
					dbSyncProps.setLastPatchSupportedTime(lastpatchsupportedtime);
				}
				if(lastappsupportedtime == null){
					lastappsupportedtime = SyMUtil.getSyMParameter("LAST_APPLICATION_SUPPORT_TIME");
					dbSyncProps.setLastAppSupportedTime(lastappsupportedtime);
				}
				if (lastpatchsupportedtime != null) {
					//generate the patches count, with details.
					PatchUtil.getInstance().generatePatchesCountPostDBSync(lastpatchsupportedtime);
				}

				if (lastappsupportedtime != null) {
					// Generate the applications count, with details.
					PatchUtil.getInstance().generateAppsCountPostDBSync(lastappsupportedtime);
				}
				MessageProvider.getInstance().hideMessage("VUL_DB_NOT_UPTODATE");
				PatchUtil.addOrUpdateVulDBRemarksHash("Sync Status","Success");
				MessageProvider.getInstance().hideMessage("MAC_PATCH_INTRO");
				MessageProvider.getInstance().hideMessage("UNINSTALL_PATCH_INTRO");
				
				PatchAPIFactoryProvider.getPatchDBSyncApi().updateDefaultProxyDetails();
				PatchAPIFactoryProvider.getDownloadAPI().reDownloadUpdatedPatchesAndFiles();
										
				ArrayList notSupportedPatches = EPMPatchUtil.getInstance().getNotSupportedPatches();
				// The not-supported lists are cached only when non-empty and below 500 entries;
				// otherwise the cache key is not written.
				if(!notSupportedPatches.isEmpty() && notSupportedPatches.size()< 500){
					CacheAccess.getListImpl().OrgCache.key("NON_SUPPORTED_PATCHES").set(notSupportedPatches);
				}
				
				ArrayList notSupportedProducts = EPMPatchUtil.getInstance().getNotSupportedProducts();
				if(!notSupportedProducts.isEmpty() && notSupportedProducts.size()< 500){
					CacheAccess.getListImpl().OrgCache.key("NON_SUPPORTED_PRODUCTS").set(notSupportedProducts);
				}
				
				// Download requests for patches that have no location are dropped after the
				// re-download call above.
				removeNonSupportedPatchesFromPatchDownloadRequest();
				
			} else if(executionStatus == 1) {
				remarks = "dc.patch.PATCH_DB_IN_SYNC";
				 UpdateDBTaskUtil.getInstance().handleForDirectDownload();				
				Properties prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "COMPLETED", true, I18N.getMsg(remarks),userName);
				UpdateDBTaskUtil.getInstance().updateTaskDetails(taskId, prop);
								
				patchUtil.updatePatchReportParameter("LATEST_DB_UPDATED_TIME", new Long(System.currentTimeMillis()).toString());
				patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.SUCCESS");
				// hide the failed msg when finally success comes				
				UpdateDBTaskUtil.getInstance().hideSyncFailedMsg();
				patchUtil.updatePatchReportParameter("LAST_UPDATE_REPORT", "[i18n]" + remarks+ "[/i18n]");

				DBCrawlerSyncUtil.updateStaticCrawlerParam("db_update", "true");
				MessageProvider.getInstance().hideMessage("VUL_DB_NOT_UPTODATE");
				PatchUtil.addOrUpdateVulDBRemarksHash("CHECK_FOR_UPDATES","Completed");
				PatchUtil.addOrUpdateVulDBRemarksHash("Sync Status","Sync");
				PatchAPIFactoryProvider.getPatchDBSyncApi().updateDefaultProxyDetails();
			} else {
				 // Failure branch: the status, remarks and task details record failure, and the
				 // error details from the sync result are stored with defaults of "-1" for the
				 // code and empty strings otherwise.
				 UpdateDBTaskUtil.getInstance().handleForDirectDownload();
				remarks = "dc.patch.common.PATCH_VUL_DB_UPDATE_FAILED";
				patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS","dc.common.FAILURE");
				PatchAPIFactoryProvider.getPatchDBSyncApi().sendPatchDbSyncFailMsg(null,I18N.getMsg(remarks),true);

				patchUtil.updatePatchReportParameter("LAST_UPDATE_REPORT", "[i18n]"+ remarks + "[/i18n]");				
				Properties prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "FAILED", true, I18N.getMsg(remarks), userName);
				UpdateDBTaskUtil.getInstance().updateTaskDetails(taskId, prop);				
				PatchUtil.addOrUpdateVulDBRemarksHash("CHECK_FOR_UPDATES","Failed");
				PatchUtil.addOrUpdateVulDBRemarksHash("Sync Status","failed");
				Properties syncResult = dbSyncProps.getSyncResult();
				if(syncResult != null){
					patchUtil.updatePatchReportParameter("LAST_UPDATE_ERROR_CODE",syncResult.getProperty("LAST_UPDATE_ERROR_CODE", "-1")); // Execution Status Code
					patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_KEY",syncResult.getProperty("LAST_DB_UPDATE_ERROR_MSG_KEY", "")); //storing error remarks for localisation
					patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_ARGS",syncResult.getProperty("LAST_DB_UPDATE_ERROR_MSG_ARGS", "")); //storing error remarks for localisation
					patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL",syncResult.getProperty("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", ""));
				}								
			}			
			// The remark key is kept on the bean so the second phase can tell an in-sync run from
			// others.
			dbSyncProps.setRemarks(remarks);
			crsLogger.log(Level.INFO, "Patch DB Sync completed with remarks : {0}", I18N.getMsg(remarks));
		} catch (Exception excep) {
			// Any exception in the result phase is handed to onException and the bean is marked
			// not running; the method then continues with the post-processing below.
			onException(excep, userName);
			dbSyncProps.setUpdateRunning(Boolean.FALSE);
		}
		
		try {
			// The in-progress flag is cleared before the task cleanup below, which checks for the
			// value "false".
			DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress", "false");
			patchUtil.checkToShowSyncNowMsg();
			String patchMgmtUpdatesServer = PatchUtil.getInstance().getPatchDBParameter("patch_tuesday_last_modified_time");
			String fileVersionForPatchMgmtUpdates = PatchTuesdayUtil.getLastModifiedTimeForPatchMgmt();

			// Patch Tuesday data is refreshed when no stored time exists, or when the file time is
			// known and differs from the stored one ignoring case; a null file time with a stored
			// value skips it.
			if (patchMgmtUpdatesServer == null || (fileVersionForPatchMgmtUpdates != null && !patchMgmtUpdatesServer.equalsIgnoreCase(fileVersionForPatchMgmtUpdates))) {
				PatchTuesdayUtil patchTuesdayUtil = new PatchTuesdayUtil();
				patchTuesdayUtil.updateTuesdayParamsAndRoadmaps();
			}
			
			// Update the task details when no task remarks were generated
			Properties taskStatusProps = new Properties();
			String taskRemarks = patchUtil.generateTaskRemarks(taskId);
			
			// Without generated remarks the task is marked complete with a default remark.
			if (taskRemarks == null || taskRemarks.equals("")) {
				taskRemarks = "Task is successfully completed";
				taskStatusProps.put("STATUS","COMPLETED");   
				taskStatusProps.put("COMPLETIONTIME",new Long(System.currentTimeMillis()));
				taskStatusProps.put("REMARKS",taskRemarks);
				// Reads the isSAS field directly rather than calling isSAS(); task details are
				// written only when it is false.
				if (!CustomerInfoUtilCore.isSAS) {
					DeviceMgmtTaskUtil.getInstance().updateTaskDetails(taskId,taskStatusProps);
				}
				String dbupdate_inprogress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
				// The flag was written as false at the start of this block; the extra UpdateDB
				// task rows are deleted only while it still reads false.
				if (dbupdate_inprogress != null && dbupdate_inprogress.equalsIgnoreCase("false")) {
					// remove the UpdateDB task entries other than the scheduled one
					Long TaskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("AutoUpdateDBScheduler");
					// Matches TaskDetails rows named UpdateDB of type 5 whose ID differs from the
					// task of the AutoUpdateDBScheduler schedule, so the scheduled task row itself
					// is kept.
					Criteria deleteCriteria = new  Criteria(Column.getColumn("TaskDetails", "TASK_ID"), TaskId, QueryConstants.NOT_EQUAL);
						deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("TaskDetails", "TASKNAME"), "UpdateDB", QueryConstants.EQUAL));
						deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("TaskDetails", "TYPE"), new Integer(5), QueryConstants.EQUAL));
					try {
						DataAccess.delete(deleteCriteria);
					}catch(DataAccessException ex) {
						Logger.getLogger(PatchGeneralTaskExecutor.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}

			Properties mailProps = null;
			if (taskId != null) {
				// Mail properties are only fetched when a task ID exists; otherwise mailProps
				// stays null and is only logged.
				mailProps = patchUtil.getMailContentProperties(taskId, 5);
			}

			logger.log(Level.INFO, "CustomerDBSyncTask:Mail:Initiating:"+ executionStatus);
			
			boolean status = canTriggerNotification();
			String lastSyncTime = PatchUtil.getInstance().getPatchReportParameter("LATEST_DB_UPDATED_TIME");
			
			logger.log(Level.INFO, "CustomerDBSyncTask:Mail:Initiating:"+ dbSyncProps+"####LastSync:"+lastSyncTime);
			// triggerNotification receives the bean, the result of canTriggerNotification and the
			// latest stored update time.
			PatchAPIFactoryProvider.getPatchDBSyncApi().triggerNotification(dbSyncProps, status,lastSyncTime);
			
			// Turns a missing remark into an empty string, so the check below never sees null.
			String remarks = Optional.ofNullable(dbSyncProps.getRemarks()).orElse("");
			// Reset syncInitiated/ForceSync
			PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams("ForceSync", "false");
			PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams("syncInitiated", "false");
			
			String swTemplateEmail = EMailAddressHandler.getInstance().getEMailAddress("LatestSWTemplateNotifyTask");
			if(swTemplateEmail != null && (!swTemplateEmail.isEmpty())) {
				// The software-template alert goes out after success and failure, but not when the
				// database was already in sync.
				if(remarks == null || !remarks.equals("dc.patch.PATCH_DB_IN_SYNC")) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("TaskID",taskId);
					jsonObj.put("Email",swTemplateEmail);
					// Old alert data is removed before the new alert is sent.
					deleteOldSWAlertData();       
					DCEMailAlertsHandler.getInstance().sendEMailAlerts("update-sw-template-alert", "LatestSWTemplateNotifyTask", jsonObj);
				}
			}
			
			Properties patchReportDetails = patchUtil.getPatchReportDetails();
	        String updateStatus = (String) patchReportDetails.get("LAST_UPDATE_STATUS");

	        // Compares the stored status with the localized success text, not with the raw message
	        // key.
	        if (updateStatus != null && updateStatus.equalsIgnoreCase(I18N.getMsg("dc.common.SUCCESS"))) {
	  
	        		updateApdTaskToApplicationTable();

	        		Long lastPatchSupportedTime = null;
	        		Long lastAppSupportedTime = null;
	        		
	        		// The newest SUPPORTEDTIME across all PatchDetails rows is saved; the success
	        		// branch of a later run falls back to it when its bean carries no time.
	        		lastPatchSupportedTime = (Long)DBUtil.getMaxOfValue("PatchDetails", "SUPPORTEDTIME", (Criteria)null);

	                if (lastPatchSupportedTime != null){
	                    SyMUtil.updateSyMParameter("LAST_PATCH_SUPPORT_TIME",lastPatchSupportedTime.toString());
	                }	  

	        		lastAppSupportedTime = (Long) DBUtil.getMaxOfValue("DCSupportedApplications","SUPPORTEDTIME", (Criteria) null);

	        		if (lastAppSupportedTime != null) {
	        			SyMUtil.updateSyMParameter("LAST_APPLICATION_SUPPORT_TIME",lastAppSupportedTime.toString());
	        		}    		 	          	
	        	}

			logger.log(Level.INFO,"Successfully sent mail with mail properties : "+ mailProps);
			PatchAPIFactoryProvider.getPatchDBSyncApi().createSuseTokenScheduler();	
			try {
				logger.log(Level.INFO,"Updating Quick scheduler time initiated");
				// A failure in the quick scheduler update is printed and does not stop the
				// remaining second-phase steps.
				checkAndUpdateQuickScheduler();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception ee) {
			logger.log(Level.INFO, "Caught Exception : ", ee);
		}
		// Each of the next two steps has its own try, so a failure in one does not skip the other
		// or the steps after them.
		try {
			new PatchDBHandler().updateStaticVariables(null);
		} catch (Exception e) {
			logger.log(Level.INFO, "Caught Exception : ", e);
		}
		try {
			// Both counts are written to the patch report details regardless of how the sync
			// ended.
			PatchSummaryUtil.getInstance().updatePatchReportDetails("NEW_PATCHES_COUNT", EPMPatchUtil.getInstance().getNewPatchesCount());
			PatchSummaryUtil.getInstance().updatePatchReportDetails("ALL_PATCHES_COUNT", EPMPatchUtil.getInstance().getAllPatchesCount());
		} catch (Exception e) {
			logger.log(Level.INFO, "Caught Exception : ", e);
		}

		// These three settings are updated only when isSAS() is false.
		if(!CustomerInfoUtilCore.isSAS()) {
			PatchAPIFactoryProvider.getPatchDBSyncApi().updateROSummaryStatus();
			PatchAPIFactoryProvider.getPatchDBSyncApi().updateAcceptPatchFromStoreParam();
			PatchAPIFactoryProvider.getPatchDBSyncApi().updateOfflineMetaDloadFrequency();
		}

		// The remaining calls are not wrapped in a try, so an exception from any of them leaves
		// this method and skips the completed status update.
		deploymentTroubleShootEnableOrDisable();

		updateCollectionVersionAndGenerateXML();
		updateNewGZipFlowStatus();

		disableDSLogSwitch();
		updateBIOSPasswordProtectionSettings();
		
		String product = ProductUrlLoader.getInstance().getValue("productcode");
		CustomerInfoUtilCore.getInstance();
		// The security feed alert is sent only when isSAS() is true, using the product code read
		// from the URL loader.
		if (CustomerInfoUtilCore.isSAS()) {
			SecurityFeedsNotificationUtil.getInstance().sendSecurityFeedEmailAlert(product);
		}

		// Superseded patch and CVE mismatch updates run at the end of every sync that reaches this
		// line.
		VulnIntegrationUtil.getInstance().updateSupercededPatches();
		VulnIntegrationUtil.getInstance().getMismatchedCVEs();
		
		SyMUtil.updateSyMParameter("customerDbsyncStatus", "dc.patch.customer_sync_completed");
		return dbSyncProps;
	}

	/**
	 * Removes APD task links to products that no longer appear in DCSupportedApplications. The
	 * left join leaves PRODUCTID null for such products, their IDs are collected, and every
	 * APDTaskToApplications row with one of those IDs is deleted. Example: links for products 5
	 * and 9 where only 5 is supported delete the rows for 9. Errors are logged as warnings and not
	 * rethrown.
	 */
	@SuppressWarnings("unchecked")
	private static void updateApdTaskToApplicationTable() {
	    try {
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTaskToApplications"));
	        selectQuery.addSelectColumn(new Column("APDTaskToApplications", "*"));
	        selectQuery.addJoin(new Join("APDTaskToApplications", "DCSupportedApplications", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCTID"}, Join.LEFT_JOIN));
	        selectQuery.setCriteria(new Criteria(Column.getColumn("DCSupportedApplications", "PRODUCTID"), null, QueryConstants.EQUAL));

	        DataObject dataObject = DataAccess.get(selectQuery);

	        if (!dataObject.isEmpty()) {
	            Iterator<Row> iterator = dataObject.getRows("APDTaskToApplications");
	            if (iterator != null) {
	                // A set removes duplicate product IDs, since many tasks can link the same
	                // product.
	                HashSet<Integer> prodIds = new HashSet<>();

	                while(iterator.hasNext()) {
	                	Row row = iterator.next();
	                    prodIds.add((Integer) row.get("PRODUCT_ID"));
	                }

	                if (!prodIds.isEmpty()) {
	                    DeleteQuery deleteQuery = new DeleteQueryImpl("APDTaskToApplications");
	                    deleteQuery.setCriteria(new Criteria(Column.getColumn("APDTaskToApplications", "PRODUCT_ID"), prodIds.toArray(), QueryConstants.IN));
	                    DataAccess.delete(deleteQuery);
	                    logger.log(Level.INFO, "Successfully updated ApdTaskToApplication table");
	                    logger.log(Level.INFO, "Removed Not Supporting Applications: "+ prodIds);
	                }
	            }
	        }
	    } catch (Exception e) {
	    	logger.log(Level.WARNING, "Exception while updating ApdTaskToApplication table", e);
	    }
	}

	/**
	 * Builds the notification summary from the stored patch and application counts, using "0" when
	 * a count is missing, for example after the success branch deleted them and before they were
	 * rebuilt.
	 */
	private Map getCustomPayLoad(){
		Map customMap = new HashMap();
		PatchUtil patchUtil = PatchUtil.getInstance();
		Properties patchReportDetails = patchUtil.getPatchReportDetails();
		String patch_count = (String) patchReportDetails.get("PATCH_COUNT");
		if (patch_count == null) {
			patch_count = "0";
		}
		String apps_count = (String) patchReportDetails.get("APPLICATIONS_COUNT");
		if (apps_count == null) {
			apps_count = "0";
		}
		customMap.put("newApplications", apps_count);
		customMap.put("newPatches", patch_count);
		return customMap;
	}
	
	/**
	 * Sends a push notification with the new patch and application counts to the users configured
	 * for the AutoUpdateDBTask module.
	 */
	public void sendForceSyncNotification(boolean isForceSync) {
		String userIds = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("AutoUpdateDBTask");
		// Empty entries are dropped. Example: "12,,15" gives [12, 15] and "" gives an empty list.
		// This runs outside the try, so a non-numeric ID throws to the caller.
		List<Long> userIdList = Stream.of(userIds.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
		try {
			Map customMap = getCustomPayLoad();
			CustomPayload customPayload = new CustomPayload.Builder(CustomPayload.NotificationType.INFORMATION).withSummary(customMap).build();
			String title = "Patch DataBase Sync Completed";
			
			// A forced sync rebuilds the payload with a documentation link and a different title;
			// the counts stay the same.
			if(isForceSync){  
				customPayload = new CustomPayload.Builder(CustomPayload.NotificationType.INFORMATION).withSummary(customMap).withLink("https://docs.vendor.example/patch-database-sync.html").build();
				title = "Patch DB sync initiated by Examplesoft";
			}
			String message = "Completed on "+ SyMUtil.getCurrentTimeWithDate();
			CustomNotificationPayload customNotificationPayload = new CustomNotificationPayload.Builder().withTitle(title).withMessage(message).withPayload(customPayload).build();
			PushNotificationUtil.getInstance().sendPushNotificationWithCustomPayload(userIdList, customNotificationPayload);
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception on sending mobile Notification for DB Sync", e);
		}
	}
	
	/**
	 * Writes the same two counts as getCustomPayLoad into a JSON object instead of a map, logging
	 * rather than throwing on failure.
	 */
	private void updateCustomPayLoad(JSONObject customPayLoad) {
		try {
			PatchUtil patchUtil = PatchUtil.getInstance();
			Properties patchReportDetails = patchUtil.getPatchReportDetails();
			String patch_count = (String) patchReportDetails.get("PATCH_COUNT");
			if (patch_count == null) {
				patch_count = "0";
			}
			String apps_count = (String) patchReportDetails.get("APPLICATIONS_COUNT");
			if (apps_count == null) {
				apps_count = "0";
			}
			customPayLoad.put("newApplications", apps_count);
			customPayLoad.put("newPatches", patch_count);
		} catch (Exception e) {
			logger.log(Level.WARNING, "UpdateDBTaskUtil - Exception in updateCustomPayLoad " + e);
		}
	}

	
	
	/**
	 * Rebuilds InstallPatchStatus in four steps that must run in order. First, rows of superseded
	 * patches are copied into SupercededInstallPatchStatus. Next, those rows are deleted from
	 * InstallPatchStatus, and install-status data is then reinserted from the SQL that PatchDBUtil
	 * provides. Finally, backup rows are removed for patches that are no longer superseded.
	 * Copying first keeps the data before the delete removes it. An exception in any step skips
	 * the later steps and is only logged.
	 */
	private void invokePatchInstallDataCleanup() {
	
		Connection conn = null;
		PreparedStatement insertSipsStatement = null;
		PreparedStatement deleteIpsStatement = null;
		PreparedStatement ipsInsertStatement = null;
		PreparedStatement deleteSipsStatement = null;
		
		try{
			//Take backup of install patch data
			//For installpatchstatus
			conn = RelationalAPI.getInstance().getConnection();
			//Step 1
			String sql = insertIntoSupercededInstallPatchStatus();
			// The insert text combines the target table with the column list and select from
			// insertIntoSupercededInstallPatchStatus, and runs on this method's own connection.
			String supercededIPSInsert=DBUtil.getInsertIntoSelectQuery("SupercededInstallPatchStatus",sql);
			insertSipsStatement = conn.prepareStatement(supercededIPSInsert);
			logger.info("inserting into supercededIPS using the query: "+supercededIPSInsert);
			int insertSipsStatus = RelationalAPI.getInstance().executeUpdate(insertSipsStatement);
			logger.info("inserting into supercededIPS status: "+insertSipsStatus);
			
			//Step 2
			DeleteQuery deleteIPS= new DeleteQueryImpl("InstallPatchStatus");
			deleteIPS.addJoin(new Join("InstallPatchStatus","Patch",new String[] { "PATCH_ID" }, new String[] { "PATCHID" },Join.INNER_JOIN));
			// Rows are deleted for any patch whose ISSUPERCEDED is not 0; with the extension
			// enabled, only those also matching the older-than-extension-month criteria are
			// deleted.
			Criteria installPatchSupercedCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0,QueryConstants.NOT_EQUAL);
			if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
				Join patchDetailsJoin= new Join("Patch","PatchDetails",new String[] { "PATCHID" }, new String[] { "PATCHID" },Join.INNER_JOIN);
				deleteIPS.addJoin(patchDetailsJoin);
				Criteria patchSuperceded = PatchDBHandler.getCriForSupersededPatchesOlderThanExtensionMonth();
				deleteIPS.setCriteria(installPatchSupercedCrit.and(patchSuperceded));
			}
			else{
				deleteIPS.setCriteria(installPatchSupercedCrit);
			}
			// The delete SQL is only built for logging; the delete itself goes through DataAccess.
			String deleteIPSQuery=RelationalAPI.getInstance().getDeleteSQL(deleteIPS);
			logger.info("deleting from IPS using the query: "+deleteIPSQuery);
			DataAccess.delete(deleteIPS);
			
			//Step 3
			String ipsInsert = DBUtil.getInsertIntoSelectQuery("InstallPatchStatus", PatchDBUtil.getInstance().getPatchInsertInstallPatchStatusDataSQL());
			ipsInsertStatement = conn.prepareStatement(ipsInsert);
			logger.info("inserting into IPS using the query: "+ipsInsert);
			int insertIpsStatus = RelationalAPI.getInstance().executeUpdate(ipsInsertStatement);
			logger.info("inserting into IPS status: "+insertIpsStatus);
			
			
			//Step 4
			DeleteQuery deleteSupercededIPS= new DeleteQueryImpl("SupercededInstallPatchStatus");
			deleteSupercededIPS.addJoin(new Join("SupercededInstallPatchStatus","Patch",new String[] { "PATCH_ID" }, new String[] { "PATCHID" },Join.INNER_JOIN));
			// Backup rows are removed for patches with ISSUPERCEDED equal to 0; with the extension
			// enabled, rows whose RELEASEDTIME is after the value from getSupersededMonthsInMills
			// are removed as well.
			Criteria deletePatchSupercedCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0,QueryConstants.EQUAL);
			if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
				Join patchDetailsJoin= new Join("Patch","PatchDetails",new String[] { "PATCHID" }, new String[] { "PATCHID" },Join.INNER_JOIN);
				deleteSupercededIPS.addJoin(patchDetailsJoin);
				Criteria patchSuperceded = new Criteria(new Column("PatchDetails", "RELEASEDTIME"), PatchDBHandler.getSupersededMonthsInMills(), QueryConstants.GREATER_THAN);
				deleteSupercededIPS.setCriteria(deletePatchSupercedCrit.or(patchSuperceded));
			}
			else{
				deleteSupercededIPS.setCriteria(deletePatchSupercedCrit);
			}
			String deleteSIPSQuery=RelationalAPI.getInstance().getDeleteSQL(deleteSupercededIPS);
			logger.info("deleting from supercededIPS using the query: "+deleteSIPSQuery);
			DataAccess.delete(deleteSupercededIPS);
			
		}
		catch(Exception e){
			e.printStackTrace();
			logger.info(e.getMessage());
		} finally {
			// Closes whichever statements were prepared; a failure closing one skips closing the
			// rest, but the connection is still closed in its own try.
			try {
				if (insertSipsStatement!= null) {
					insertSipsStatement.close();
				}
				if (deleteIpsStatement != null) {
					deleteIpsStatement.close();
				}
				if (ipsInsertStatement != null) {
					ipsInsertStatement.close();
				}
				if (deleteSipsStatement != null) {
					deleteSipsStatement.close();
				}
			} catch (SQLException sqex) {
				logger.severe("Cannot close statement during invoke patch clean up.");
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException sqex) {
				logger.severe("Cannot close connection during invoke patch clean up.");
			}
		}
	}
	
	
	/**
	 * Returns the target column list followed by the select from PatchDBUtil; if that lookup
	 * throws, only the column list is returned after a warning.
	 */
	private String insertIntoSupercededInstallPatchStatus(){
		String sql = "(RESOURCE_ID,PATCH_ID,DEPLOY_STATUS,DEPLOY_STATUS_ID,REMARKS,REMARKS_ARGS,INSTALLED_TIME,ERROR_CODE,UPDATED_TIME,COLLECTION_ID) ";
		try {
			sql = sql + PatchDBUtil.getInstance().getPatchInsertSupercededInstallPatchStatusDataSQL();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught Exception : ", e);
		}
		return sql;
	}
	
	
	/**
	 * Collects the PATCHID of every PatchDetails row matching the per-platform latest-release
	 * criteria combined with the default latest-patch criteria. Any error is logged and whatever
	 * was collected so far, possibly an empty list, is returned.
	 */
	public ArrayList getLatestPatchList(HashMap<Integer,Integer> platformDetailsMap){
		DataObject newPatchesDO;
		ArrayList newPatchList = new ArrayList();
		try {
			Criteria releaseTimePlatformCriteria = PatchDBUtil.getInstance().getPlatformLatestTimeCriteria(platformDetailsMap);
			releaseTimePlatformCriteria = releaseTimePlatformCriteria.and(PatchDBUtil.getInstance().getLatestPatchDefaultCriteria());
			SelectQuery selectQuery =  new EPMQueryProvider().getLatestPatchQuery(releaseTimePlatformCriteria,true);
			logger.info("Latest Patch query... "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
			newPatchesDO = (DataObject) SyMUtil.getPersistence().get(selectQuery);
			if(newPatchesDO != null && !newPatchesDO.isEmpty()){
				Iterator it = newPatchesDO.getRows("PatchDetails");
				while (it.hasNext()) {
					Row newPatchRow = (Row) it.next();
					Long patchId = (Long) newPatchRow.get("PATCHID");
					newPatchList.add(patchId);
				}
			}
		} catch (Exception e) {
			logger.severe("Error while getting the latest patches "+e);
		}
		return newPatchList;
	}

	/**
	 * Called once per customer; the superseded-patch removal therefore also runs once per
	 * customer. New patches are recorded as declined for the customer before approval sorting, and
	 * both steps are skipped when the list is empty.
	 */
	public void generateSummaryReports(HashMap<Integer, Integer> platformDetailsMap,
			Long customerId,ArrayList newPatchIdList){
		try {
			PatchUtil.getInstance().removeSupersededPatches();
			PatchDeclineHandler patchHandler = new PatchDeclineHandler();
			if(!newPatchIdList.isEmpty()){
				patchHandler.addToDeclinedPatch(customerId,newPatchIdList);
				approvePatches(platformDetailsMap, customerId);
			}
		} catch (Exception e) {
			logger.severe("Error while generating summary "+e);
		}
	}
	/**
	 * Stores this customer's approval sets in latestPatchIdMap, which the caller must have set to
	 * a map first. With manual approval the approved and unapproved sets stay separate; without it
	 * the unapproved patches are merged into the approved set. Example: approved {10}, unapproved
	 * {11, 12}, manual approval off gives approved {10, 11, 12}. Nothing is stored when both sets
	 * are absent or empty.
	 */
	private void approvePatches(HashMap<Integer, Integer> platformDetailsMap,
			Long custId) {
		try {
			HashMap patchdetails = new HashMap();
			boolean isManualPatchApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId,"PATCH_APPROVAL");
			// Reads the newPatchIdList field, which is the same list the summary loop passes to
			// generateSummaryReports.
			HashMap latestPatchMap = PatchDBUtil.getInstance().getLatestPatches(custId,platformDetailsMap,newPatchIdList);
			HashSet unapprovePatchSet = (HashSet) latestPatchMap .get(UNAPPROVED);
			HashSet approvePatchSet = (HashSet) latestPatchMap.get(APPROVED);
			// A missing approved set is replaced by an empty one, so the merge below has a target.
			if (approvePatchSet == null) {
				approvePatchSet = new HashSet();
			} else {
				patchdetails.put(APPROVED, approvePatchSet);
			}
			if (unapprovePatchSet != null && !unapprovePatchSet.isEmpty()) {
				if (isManualPatchApprovalEnabled) {
					patchdetails.put(APPROVED, approvePatchSet);
					patchdetails.put(UNAPPROVED, unapprovePatchSet);
				} else {
					approvePatchSet.addAll(unapprovePatchSet);
					patchdetails.put(APPROVED, approvePatchSet);
				}
			}
			if (patchdetails != null && !patchdetails.isEmpty()) {
				latestPatchIdMap.put(custId, patchdetails);
			}
		} catch (Exception e) {
			logger.severe("Error while approving the unapproved Patches "+e);
		}
	}
	/**
	 * Returns the collection IDs that must be versioned for this customer's new patches:
	 * test-group collections for unapproved patches, but only when manual approval is on, plus APD
	 * collections for approved patches. A null or empty latestPatchIdMap, or no entry for the
	 * customer, gives an empty list. Errors are logged and the partial list is returned.
	 */
	private ArrayList<Long> updateCollectionVersion(Long custId){
		ArrayList<Long> collections = new ArrayList<>();
		try {
			if(latestPatchIdMap != null && !latestPatchIdMap.isEmpty()){
				HashMap customerPatchDetails =(HashMap)  latestPatchIdMap.get(custId);
				if(customerPatchDetails != null && !customerPatchDetails.isEmpty()){
					boolean isManualPatchApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
					if(isManualPatchApprovalEnabled){
						HashSet unapprovedPatchList =(HashSet) customerPatchDetails.get(UNAPPROVED);
						if(unapprovedPatchList != null && !unapprovedPatchList.isEmpty()){
							Long[] unApprovedNewPatches = (Long[])  unapprovedPatchList.toArray(new Long[0]);
							
							logger.log(Level.INFO,"Modifying test group collection version after DB Sync");
									
							ArrayList<Long> testGroupCollections = TestGroupUtil.getTestGroupCollections(unApprovedNewPatches, custId);
							collections.addAll(testGroupCollections);
							
							logger.log(Level.INFO, "Updated Collection Version for test group collection version of unApprovedNewPatches Patches = {0}", Arrays.toString(unApprovedNewPatches));
							logger.log(Level.INFO, "Updated Collection Version for testGroupCollections Collections = {0}" , testGroupCollections);
						}
					}
					
					HashSet approvedPatchList =(HashSet) customerPatchDetails.get(APPROVED);
					if(approvedPatchList != null && !approvedPatchList.isEmpty()){
						logger.log(Level.INFO,"Modifying apd collection version after DB Sync");
									
						Long[] approvedNewPatches = (Long[])  approvedPatchList.toArray(new Long[0]);
						ArrayList<Long> apdCollections = APDUtil.getAPDCollections(approvedNewPatches,  custId, 0, false);
						
						collections.addAll(apdCollections);
						
						logger.log(Level.INFO, "Updated Collection Version for apd collection version  of ApprovedNewPatches Patches = {0}", Arrays.toString(approvedNewPatches));
						logger.log(Level.INFO, "Updated Collection Version for apdCollections Collections = {0}" , apdCollections);
					}
				}
			}
		} catch (Exception e) {
			logger.severe("Error while updating the collection version "+e);
		}
		return collections;
	}
	
	/**
	 * Like updateCollectionVersion, except that unapproved patches also contribute their APD
	 * collections. The result can contain the same collection ID more than once. It reads
	 * latestPatchIdMap, so it returns an empty list whenever that field is null.
	 */
	private ArrayList<Long> updateCollectionVersionForCrawlerParams(Long custId){
		ArrayList<Long> collections = new ArrayList<>();
		try {
			if(latestPatchIdMap != null && !latestPatchIdMap.isEmpty()){
				HashMap customerPatchDetails =(HashMap)  latestPatchIdMap.get(custId);
				if(customerPatchDetails != null && !customerPatchDetails.isEmpty()){
					boolean isManualPatchApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
					if(isManualPatchApprovalEnabled){
						HashSet unapprovedPatchList =(HashSet) customerPatchDetails.get(UNAPPROVED);
						if(unapprovedPatchList != null && !unapprovedPatchList.isEmpty()){
							Long[] unApprovedNewPatches = (Long[])  unapprovedPatchList.toArray(new Long[0]);
							
							logger.log(Level.INFO,"Modifying test group collection version after DB Sync");
									
							ArrayList<Long> testGroupCollections = TestGroupUtil.getTestGroupCollections(unApprovedNewPatches, custId);
							collections.addAll(testGroupCollections);
							ArrayList<Long> apdCollections = APDUtil.getAPDCollections(unApprovedNewPatches,  custId, 0, false);
							collections.addAll(apdCollections);
							logger.log(Level.INFO, "Updated Collection Version for test group collection version of unApprovedNewPatches Patches = {0}", Arrays.toString(unApprovedNewPatches));
							logger.log(Level.INFO, "Updated Collection Version for TestGroupCollections & APD Collections = {0}" , testGroupCollections);
						}
					}
					
					HashSet approvedPatchList =(HashSet) customerPatchDetails.get(APPROVED);
					if(approvedPatchList != null && !approvedPatchList.isEmpty()){
						logger.log(Level.INFO,"Modifying apd collection version after DB Sync");
									
						Long[] approvedNewPatches = (Long[])  approvedPatchList.toArray(new Long[0]);
						ArrayList<Long> apdCollections = APDUtil.getAPDCollections(approvedNewPatches,  custId, 0, false);
						
						collections.addAll(apdCollections);
						
						logger.log(Level.INFO, "Updated Collection Version for apd collection version  of ApprovedNewPatches Patches = {0}", Arrays.toString(approvedNewPatches));
						logger.log(Level.INFO, "Updated Collection Version for apdCollections Collections = {0}" , apdCollections);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,"Error while updating the collection version : ",e);
		}
		return collections;
	}
	
	/**
	 * Triggers an update of collection versions based on the patch crawler parameter.
	 */
	public void updateCollectionVersionAndGenerateXML() {
		// The crawler value is a comma-separated list of "version-fromBuild-toBuild" tokens.
		// Example: "3-100-200,4-201-300" at build 150 applies only version 3, and collections are
		// updated only if the stored version differs from "3". A token that cannot be parsed is
		// logged and the others are still processed. A build number that cannot be parsed throws
		// from outside the loop.
		String crawlerStatus = PatchUtil.getPatchCrawlerParameter("UPDATE_ALL_COLLECTION_VERSION", "");
		if (!crawlerStatus.isEmpty()) {
			String[] tokens0 = crawlerStatus.split(",");
			long currentBuildNo = Long.parseLong(SyMUtil.getProductProperty("buildnumber"));
			for (String token : tokens0) {
				String[] tokens1 = token.split("-");
				try {
					String paramUpdatedVerison = tokens1[0];
					Long fromBuild = Long.parseLong(tokens1[1]);
					Long toBuild = Long.parseLong(tokens1[2]);
					if (fromBuild <= currentBuildNo && currentBuildNo <= toBuild) {
						String patchDBCollnVersion = PatchUtil.getPatchDBParameter("UPDATE_ALL_COLLECTION_VERSION", "0");
						if (!paramUpdatedVerison.equals(patchDBCollnVersion)) {
							// Collections from all managed customers are gathered into one list
							// before being written, and the version is recorded afterwards, so a
							// later run skips the same version.
							Long[] customerIds = CustomerInfoUtil.getInstance().getManagedCustomers();
							ArrayList<Long> collectionIds = new ArrayList<>();
							for(Long customerId :customerIds) {
								collectionIds.addAll(updateCollectionVersionForCrawlerParams(customerId));
							}
							addToVersionChangedCollection(collectionIds.toArray(new Long[0]));
							PatchSummaryUtil.addOrUpdatePatchDBDetails("UPDATE_ALL_COLLECTION_VERSION", paramUpdatedVerison);
						}
					}
				} catch (Exception ex) {
					logger.log(Level.WARNING, "Caught Exception in updateCollectionVersionAndGenerateXML", ex);
				}
			}
		}
	}

	/**
	 * Inserts a VersionChangedColln row for each given collection ID that has no row yet. Existing
	 * rows are loaded in one IN query, each ID is then looked up in that data object, and the
	 * whole object is persisted with a single add. Errors are logged as severe and not rethrown.
	 */
	public void addToVersionChangedCollection(Long[] collectionIds) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("VersionChangedColln"));
			Column col = Column.getColumn("VersionChangedColln", "COLLECTION_ID");
			Criteria criteria = new Criteria(col,collectionIds, QueryConstants.IN);
			selectQuery.addSelectColumn(Column.getColumn("VersionChangedColln", "*"));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = (DataObject) SyMUtil.getPersistence().get(selectQuery);
			Row row;
			for(Long collectionId : collectionIds) {
				Criteria critForCollectionId = new  Criteria(col,collectionId, QueryConstants.EQUAL);
				row = dataObject.getRow("VersionChangedColln",critForCollectionId);
				if(row == null) {
					row = new Row("VersionChangedColln");
					row.set("COLLECTION_ID",collectionId);
					dataObject.addRow(row);
					logger.log(Level.INFO, "CollectionId added to VERSIONCHANGEDCOLLN table are :"+collectionId);
				}
			}
			SyMUtil.getPersistence().add(dataObject);
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception while adding collection ID to VersionChangedColln",ex);
		}
	}
	
	/**
	 * Parses the three stored release times, using 0 when absent, and gathers the collections
	 * holding superseded patches updated after those times, for platforms 1, 2 and 3 in that
	 * order. The lists are appended only at the end, so any exception, including a non-numeric
	 * time, returns an empty list.
	 */
	private ArrayList<Long> updateCollectionVersionForSupercededPatches(HashMap lastReleaseTimeMap){
		ArrayList<Long> collectionIdList = new ArrayList<Long>();
		try {
			Object time = null;
			String windowslastReleaseTime = null;		
			String maclastReleaseTime = null;			
			String linuxlastReleaseTime = null;
			time = lastReleaseTimeMap.get("WINDOWS_LAST_RELEASE_TIME");
			if(time != null) {
				windowslastReleaseTime = (String)time;
			}
			time = lastReleaseTimeMap.get("MAC_LAST_RELEASE_TIME");
			if(time != null) {
				maclastReleaseTime = (String)time;
			}
			
			time = lastReleaseTimeMap.get("LINUX_LAST_RELEASE_TIME");
			if(time != null) {
				linuxlastReleaseTime = (String)time;
			}
			
			Long lastWindowsTime = 0l;
			Long lastMacTime = 0l;
			Long lastLinuxTime = 0l;
			if(windowslastReleaseTime !=null) {
				lastWindowsTime = Long.parseLong(windowslastReleaseTime);
			}
			if(maclastReleaseTime != null) {
				lastMacTime = Long.parseLong(maclastReleaseTime);
			}
			if(linuxlastReleaseTime != null) {
				lastLinuxTime = Long.parseLong(linuxlastReleaseTime);
			}
			Hashtable<String,ArrayList<Long>> windowsHash = getCollectionIDList(lastWindowsTime,1);
			ArrayList WindowscollectionIdList = windowsHash.get("collectionIdList");
			ArrayList WindowsPatchIdList = windowsHash.get("patchIdList");
			autopatchlogger.log(Level.INFO, "Superseded windows Patches {0}",WindowsPatchIdList);
			autopatchlogger.log(Level.INFO, "Colln Version has been changes for the collection while superseding  windows patches {0}  ",WindowscollectionIdList);
			Hashtable<String,ArrayList<Long>> macHash = getCollectionIDList(lastMacTime,2);
			ArrayList maccollectionIdList = macHash.get("collectionIdList");			
			ArrayList MacPatchIdList = macHash.get("patchIdList");
			autopatchlogger.log(Level.INFO, "Superseded mac Patches {0}",MacPatchIdList);
			autopatchlogger.log(Level.INFO, "Colln Version has been changes for the collection while superseding  mac patches {0}  ",maccollectionIdList);
			Hashtable<String,ArrayList<Long>> linuxHash = getCollectionIDList(lastLinuxTime,3);
			ArrayList LinuxcollectionIdList = linuxHash.get("collectionIdList");
			ArrayList linuxPatchIdList = linuxHash.get("patchIdList");
			autopatchlogger.log(Level.INFO, "Superseded linux Patches {0}",linuxPatchIdList);
			autopatchlogger.log(Level.INFO, "Colln Version has been changes for the collection while superseding  linux patches {0}  ",LinuxcollectionIdList);
			collectionIdList.addAll(WindowscollectionIdList);
			collectionIdList.addAll(maccollectionIdList);
			collectionIdList.addAll(LinuxcollectionIdList);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return collectionIdList;
	}
	
	/**
	 * Queries collections of the given platform that contain patches marked superseded and updated
	 * after lastReleaseTime, limited to configurations whose CONFIG_ID is in the fixed list.
	 * Collection and patch IDs are deduplicated separately. If an exception happens before the
	 * puts, the returned table lacks both keys.
	 */
	private Hashtable<String,ArrayList<Long>> getCollectionIDList(Long lastReleaseTime,int platFormID) {
		Hashtable <String, ArrayList<Long>> collnPatchHash = new Hashtable <String, ArrayList<Long>>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
			query.addJoin(new Join("CollectionToPatch", "Patch", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Patch", "PatchDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Patch", "PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CollectionToPatch", "CfgDataToCollection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, Join.INNER_JOIN));			
			Criteria crit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),1,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("PatchDetails", "UPDATED"), lastReleaseTime, QueryConstants.GREATER_THAN));
			crit = crit.and(new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), platFormID, QueryConstants.EQUAL));
			 int [] configId = new int[] { 163, 461, 804, 154, 454, 854 };
			crit = crit.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.IN));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
			query.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
			DataObject dataObject =  SyMUtil.getPersistence().get(query);
			ArrayList <Long> collectionIdList = new ArrayList<>();
			ArrayList <Long> patchIdList = new ArrayList<>();
			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("CollectionToPatch");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					Long collectionId = (Long) r.get("COLLECTION_ID");
					Long patchId = (Long) r.get("PATCHID");
					// List.contains keeps the first-seen order while dropping repeats; each check
					// scans the list.
					if (!collectionIdList.contains(collectionId)) {
						collectionIdList.add(collectionId);
					}
					if (!patchIdList.contains(patchId)) {
						patchIdList.add(patchId);
					}
				}
			}
			collnPatchHash.put("collectionIdList", collectionIdList);
			collnPatchHash.put("patchIdList", patchIdList);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return collnPatchHash;
	}
	
	/**
	 * Enable/Disable NewGZipFlow status from patch crawler parameter.
	 *
	 */
	public void updateNewGZipFlowStatus() {
		DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
		// An empty crawler value means no switch is configured, so nothing changes.
		String crawlerStatus = PatchUtil.getPatchCrawlerParameter("NewGZipFlow", "");
		if (crawlerStatus.isEmpty()) {
			return;
		}
		// A customer that never stored the flag is treated as "true", so a matching "true" token
		// leaves everything untouched.
		String customerStatus = PatchUtil.getPatchDBParameter("NewGZipFlow", "true");
		String[] tokens0 = crawlerStatus.split(",");
		long currentBuildNo = Long.parseLong(SyMUtil.getProductProperty("buildnumber"));
		// Tokens use the form "status-fromBuild-toBuild". Example: "false-100-200" at build 150,
		// with the stored value "true", writes false and regenerates master metadata for all
		// customers. Every matching token is compared with the value read before the loop, so two
		// matching tokens can both write.
		for (String token : tokens0) {
			String[] tokens1 = token.split("-");
			try {
				String status = tokens1[0];
				Long fromBuild = Long.parseLong(tokens1[1]);
				Long toBuild = Long.parseLong(tokens1[2]);
				// Both build bounds are inclusive.
				if (fromBuild <= currentBuildNo && currentBuildNo <= toBuild) {
					if (!status.equals(customerStatus)) {
						PatchUtil.getInstance().setPatchDBParam("NewGZipFlow", status);
						dcMetaDataUtil.addOrUpdateMasterMetaDataParamForAllCustomers("NewGZipFlow", status); // No I18N
						dcMetaDataUtil.generateMasterMetaDataForAllCustomers();
					}
				}
			}
			catch(Exception ex) {
				logger.log(Level.WARNING, null, ex);
			}
		}
	}

	
	/**
	 * Enable/Disable BIOS Password Protection Settings from patch crawler parameter.
	 *
	 */
	public void updateBIOSPasswordProtectionSettings() {
		DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
		String crawlerStatus = PatchUtil.getPatchCrawlerParameter("BIOSPasswordProtectionSettings", "");
		if(crawlerStatus.equals("")){
			return;
		}
		// Same token format as the gzip switch, but the default is "true" and the change goes to
		// customer metadata rather than master metadata.
		String customerStatus = PatchUtil.getPatchDBParameter("BIOSPasswordProtectionSettings", "true");
		String[] tokens0 = crawlerStatus.split(",");
		long currentBuildNo = Long.parseLong(SyMUtil.getProductProperty("buildnumber"));
		for (String token : tokens0) {
			String[] tokens1 = token.split("-");
			try {
				String status = tokens1[0];
				Long fromBuild = Long.parseLong(tokens1[1]);
				Long toBuild = Long.parseLong(tokens1[2]);
				if (fromBuild <= currentBuildNo && currentBuildNo <= toBuild) {
					if (!customerStatus.equals(status)) {
						PatchUtil.getInstance().setPatchDBParam("BIOSPasswordProtectionSettings", status);
						dcMetaDataUtil.addOrUpdateCustomerMetaDataParamForAllCustomers("BIOSPasswordProtectionSettings", status); // No I18N
						dcMetaDataUtil.generateCustomerMetaDataForAllCustomers();
						logger.log(Level.INFO, "addMetaParams for key = BIOSPasswordProtectionSettings"+ "addMetaParams for value = "+status);
					}
				}
			}
			catch(Exception ex) {
				logger.log(Level.WARNING, null, ex);
			}
		}
	}

	
	public void disableDSLogSwitch(){
		DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
		// Same token format again; the stored default is "false" and a change updates and
		// regenerates master metadata for all customers.
		String crawlerStatus = PatchUtil.getPatchCrawlerParameter("DisableDSLogSwitch", "");
		if (crawlerStatus.isEmpty()) {
			return;
		}
		String customerStatus = PatchUtil.getPatchDBParameter("DisableDSLogSwitch", "false");
		String[] tokens0 = crawlerStatus.split(",");
		long currentBuildNo = Long.parseLong(SyMUtil.getProductProperty("buildnumber"));
		for (String token : tokens0) {
			String[] tokens1 = token.split("-");
			try {
				String status = tokens1[0];
				Long fromBuild = Long.parseLong(tokens1[1]);
				Long toBuild = Long.parseLong(tokens1[2]);
				if (fromBuild <= currentBuildNo && currentBuildNo <= toBuild) {
					if (!status.equals(customerStatus)) {
						PatchUtil.getInstance().setPatchDBParam("DisableDSLogSwitch", status);
						dcMetaDataUtil.addOrUpdateMasterMetaDataParamForAllCustomers("DisableDSLogSwitch", status); // No I18N
						dcMetaDataUtil.generateMasterMetaDataForAllCustomers();
					}
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, null, e);
			}
		}
	}

	// Drops download requests for patches that have no patch location
	private void removeNonSupportedPatchesFromPatchDownloadRequest() {
		try {
			// The left join leaves PMLOCATIONID null for requests whose patch has no location row,
			// and only those requests are deleted; errors are logged.
			DeleteQuery deleteQuery = new DeleteQueryImpl("PatchDownloadRequest");
			deleteQuery.addJoin(new Join("PatchDownloadRequest", "PMPatchLocation", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.LEFT_JOIN));
			deleteQuery.setCriteria(new Criteria(Column.getColumn("PMPatchLocation", "PMLOCATIONID"), null, QueryConstants.EQUAL));
			DataAccess.delete(deleteQuery);
		} catch (Exception ex) {
			logger.warning("Exception occurred in removeNonSupportedPatchesFromPatchDownloadRequest : " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the three stored release times and substitutes "0" for any that are missing, so every
	 * key always maps to a non-null string.
	 */
	private HashMap getLastReleaseTimeMap() {
		HashMap lastReleaseTimeMap = new HashMap();
		String macLastReleaseTimeStr = PatchAPIFactoryProvider.getPatchDBSyncApi().getLastReleaseTime("MAC_LAST_RELEASE_TIME");
		String linuxLastReleaseTimeStr = PatchAPIFactoryProvider.getPatchDBSyncApi().getLastReleaseTime("LINUX_LAST_RELEASE_TIME");
		String windowsLastReleaseTimeStr = PatchAPIFactoryProvider.getPatchDBSyncApi().getLastReleaseTime("WINDOWS_LAST_RELEASE_TIME");
		macLastReleaseTimeStr = macLastReleaseTimeStr != null ? macLastReleaseTimeStr : "0";
		linuxLastReleaseTimeStr = linuxLastReleaseTimeStr != null ? linuxLastReleaseTimeStr : "0";
		windowsLastReleaseTimeStr = windowsLastReleaseTimeStr != null ? windowsLastReleaseTimeStr : "0";
		lastReleaseTimeMap.put("MAC_LAST_RELEASE_TIME", macLastReleaseTimeStr);
		lastReleaseTimeMap.put("LINUX_LAST_RELEASE_TIME", linuxLastReleaseTimeStr);
		lastReleaseTimeMap.put("WINDOWS_LAST_RELEASE_TIME", windowsLastReleaseTimeStr);
		return lastReleaseTimeMap;
	}

	// re-evaluate deployment troubleshooting when the crawler's machine count time has changed
	private void deploymentTroubleShootEnableOrDisable() {
		// Runs only while troubleshooting is disabled and the crawler reports a machine-count
		// time. A stored time older than the crawler's, or none at all, triggers a re-check.
		// Example: crawler "2000" and stored "1500" triggers it. The new time is stored only when
		// the check returns true, so a false result is checked again on the next sync. Non-numeric
		// times throw to the caller.
		if(! DeploymentTroubleshootingUtil.getInstance().isTroubleShootEnabled()) {
			String crawlerUpdatedTimeForTSMachineCount = EPMPatchUtil.getInstance().getPatchCrawlerParamsValue("tsMachineCountUpdatedTime");
			if(crawlerUpdatedTimeForTSMachineCount != null) {
				String lastCrawlerUpdatedTime = PatchUtil.getInstance().getPatchDBParameter("tsMachineCountUpdatedTime");  
				boolean isMachineCountUpdated = false;
					if(lastCrawlerUpdatedTime != null){
						if (Long.parseLong(crawlerUpdatedTimeForTSMachineCount) > Long.parseLong(lastCrawlerUpdatedTime)) {
							isMachineCountUpdated = true;
						}
					}
					else{
						isMachineCountUpdated = true;
					}
								
					if (isMachineCountUpdated){
						if(DeploymentTroubleshootingUtil.getInstance().enableOrDisableDeploymentTroubleShooting()){	//check the requirements		
							PatchSummaryUtil.addOrUpdatePatchDBDetails("tsMachineCountUpdatedTime", crawlerUpdatedTimeForTSMachineCount);
						}
					}
			}
		}
	}

	/**
	 * Returns true when the last sync succeeded and new patches or applications were added.
	 */
	public boolean canTriggerNotification() {
		// LAST_UPDATE_STATUS must be present, because equals is called on it directly.
		Properties patchReportDetails = PatchUtil.getInstance().getPatchReportDetails();
		String syncStatus = (String) patchReportDetails.get("LAST_UPDATE_STATUS");
		String patch_count = (String) patchReportDetails.get("PATCH_COUNT");
		if (patch_count == null) {
			patch_count = "0";
		}
		String apps_count = (String) patchReportDetails.get("APPLICATIONS_COUNT");
		if (apps_count == null) {
			apps_count = "0";
		}
		// Notifies only when the status equals the localized success text and at least one count
		// is non-zero. Example: success with PATCH_COUNT "0" and APPLICATIONS_COUNT "3" gives
		// true. Missing counts count as zero, and non-numeric counts throw.
		boolean canTrigger = syncStatus.equals(I18N.getMsg("dc.common.SUCCESS")) && (Integer.parseInt(patch_count) != 0 || (Integer.parseInt(apps_count) != 0));
		logger.log(Level.INFO, "CustomerDBSyncTask:canTriggerNotification:App" + apps_count + ":Patch"+ patch_count+ ":value"+canTrigger);
		return canTrigger;
	}
}
