/*
 * Runs as a scheduled job for one test-group collection and then reports on it. The job marks its
 * TaskDetails row RUNNING, then prunes patches from the collection using the unapproved list of
 * the linked configuration's task. If the collection's approval settings are automatic, it picks
 * patches that have aged past the configured delay without failures, approves them, and may queue
 * a health summary. It then closes the TaskDetails row as COMPLETED or FAILED. Last, it emails and
 * push-notifies about approvals and deployment failures since the previous alert, and advances
 * that alert time only when something was sent.
 */
package com.me.uems.patch_mgmt.deployment.test_group.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtilCore;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.config.ConfigUtilCore;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.message.MessageUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchResourceSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtilCore;
import com.me.dc.patch.util.ApprovePatchesUtil;
import com.me.devicemanagement.framework.server.alerts.AlertsUtil;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.config.CollectionUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.system_health_policy.util.SystemHealthPolicyUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AutoApprovalTask implements SchedulerExecutionInterface {
	private static Logger logger = Logger.getLogger("PatchManagementLogger");
	private Logger reportlogger=Logger.getLogger("PatchReportsLogger");
	private static Logger actionLogger  = Logger.getLogger("PatchActionLogger");
	MessageUtil messageutil = null;
	PatchUtil patchutil = null;
	PatchReportHandler reportHandler = null;
	String isSchModeStr = null;
	/**
	 * Set to true only by the outer catch in executeTask; nothing in this class reads or clears
	 * it.
	 */
	boolean isExceptionCaught=false;
	private static boolean isUpdateRunning = false;
	DBSyncHandler syncHandler = null;

	public AutoApprovalTask() {
		this.messageutil = new MessageUtil();
		this.patchutil = PatchUtil.getInstance();
		this.reportHandler = new PatchReportHandler();
		this.syncHandler = DBSyncHandler.getInstance();
	}

	@Override
	public void executeTask(Properties taskProps) {
		logger.log(Level.INFO, "*********************Executing AutoApprovalTask***************************");
		String userName = null;
		Long customerId = null;
		Boolean isAutoApprove = false;
		boolean isApprovalFailed = false;
		try {
			if ((taskProps.get("isScheduledMode") != null)
					&& ((Boolean) taskProps.get("isScheduledMode")).booleanValue()) {
				isSchModeStr = "true";
			}

			if (taskProps.get("userName") != null) {
				userName = (String) taskProps.get("userName");
			} else {
				userName = "DC-SYSTEM-USER";
			}
			
			// The ID arrives as text; a missing or non-numeric value throws here, and the outer
			// catch then ends the run before any task row is touched.
			Long schedulerClassID = Long.valueOf((String) taskProps.get("schedulerClassID")).longValue();
			DataObject taskDetailsDO = DeviceMgmtTaskUtil.getInstance().getSchTaskDetailsDO(schedulerClassID);
			Row taskDetailsRow = taskDetailsDO.getRow("TaskDetails");
			Long taskID = null;
			PatchConfigUtil cfgUtil = new PatchConfigUtil();
			// Without a TaskDetails row, taskID stays null, so the collection lookup, approval and
			// both task-row updates are skipped.
			if (taskDetailsRow != null) {
				taskID = (Long) taskDetailsRow.get("TASK_ID");
			}

			// COMPLETIONTIME is read before this run overwrites it, so it holds the end of the
			// previous run. It is -1 when there was none, and it goes into the email payload.
			Long lastApprovedTime = null;
			if (taskID != null) {
				Row theRow = new Row("TaskDetails");
				theRow.set("TASK_ID", taskID);
				DataObject pmTaskDetailsDO = SyMUtil.getPersistence().get("TaskDetails", theRow);
				Row pmTaskDetailsRow = pmTaskDetailsDO.getFirstRow("TaskDetails");
				lastApprovedTime = (Long) pmTaskDetailsRow.get("COMPLETIONTIME");
				if (lastApprovedTime == null) {
					lastApprovedTime = -1L;
				}
				// The same row is re-read and closed further down, so a run that dies in the outer
				// catch leaves it RUNNING.
				String status = "RUNNING";
				Long startTime = new Long(System.currentTimeMillis());
				pmTaskDetailsRow.set("STATUS", status);
				pmTaskDetailsRow.set("STARTTIME", startTime);
				pmTaskDetailsRow.set("REMARKS", "");
				pmTaskDetailsRow.set("OWNER", userName);
				pmTaskDetailsDO.updateRow(pmTaskDetailsRow);
				SyMUtil.getPersistence().update(pmTaskDetailsDO);
			}
			
			Long collID = null;
			if (taskID != null) {
				collID = cfgUtil.getCollectionIdFromScheduleTask(taskID);
			}
			
			ArrayList patchList = null;
			Long[] patchListLong = null;
			if (collID != null) {
				if (customerId == null) {
					customerId = CustomerInfoUtilCore.getInstance().getCustomerIDForCollnID(collID);
				}
				//To remove the patches from approval queue if any kept considering to support multiple configuration for same test group
				SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("Collection"));
				taskQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[] { "COLLECTION_ID" },
						new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
				taskQuery.addJoin(new Join("CfgDataToCollection", "ConfigDataToTask", new String[] { "CONFIG_DATA_ID" },
						new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
				taskQuery.addJoin(new Join("Collection", "CollectionToPatch", new String[] { "COLLECTION_ID" },
						new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
				taskQuery.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collID, QueryConstants.EQUAL));
				taskQuery
						.addSelectColumn(Column.getColumn("ConfigDataToTask", "CONFIG_DATA_ID"));
				taskQuery.addSelectColumn(Column.getColumn("ConfigDataToTask", "TASK_ID"));
				taskQuery.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
				taskQuery.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
				DataObject dobj = SyMUtil.getPersistence().get(taskQuery);
				if (!dobj.isEmpty()) {
					// Only the first ConfigDataToTask row is used; its TASK_ID is the task whose
					// unapproved list drives the pruning.
					Row taskRow = (Row) dobj.getRows("ConfigDataToTask").next();
					if (taskRow != null) {
						Long cfgTaskId = (Long) taskRow.get("TASK_ID");
						ArrayList cfgPatchList = EPMPatchUtil.getInstance().getColumnValuesAsList(dobj,
								"CollectionToPatch", "PATCHID");
						if(cfgPatchList.size() > 0){
							// Example: the collection holds patches {1,2,3} and the task reports
							// {2} as unapproved. The list becomes {1,3}, and whatever
							// getUnApprovedLatestPatches returns from it, say {1}, is deleted from
							// this collection. If the task reports nothing, nothing is pruned.
							List actualCfgPatchList = PatchUtil.getInstance().getUnApprovedPatchListForTask(cfgPatchList.toArray(), cfgTaskId, customerId);
							if(actualCfgPatchList.size() > 0){
								cfgPatchList.removeAll(actualCfgPatchList);
								patchListLong = ApprovePatchesUtil.getInstance()
										.getUnApprovedLatestPatches(customerId, cfgPatchList);
								if (patchListLong != null) {
									logger.log(Level.INFO, "Deleting patches as they don't fall under given criteria for collection "+collID+" :" + Arrays.toString(patchListLong));
									// The delete is limited to this collection's rows, so the same
									// patches stay in other collections.
									Criteria delCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, QueryConstants.EQUAL);
									delCrit = delCrit.and(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), patchListLong, QueryConstants.IN));
									SyMUtil.getPersistence().delete(delCrit);
								}
							}
						}
					}

				}
				
				isAutoApprove = (Boolean) DBUtil.getValueFromDB("CollectionToApprovalSettings", "COLLECTION_ID", collID,
						"IS_AUTOMATIC");
				if (isAutoApprove) {
					// The candidate list comes from getPatchesListForTG, which applies the
					// approve-after delay and drops patches that failed anywhere.
					patchList = getPatchesListForTG(customerId, collID); 
					try {
						// The copy keeps the list as it was before combined patches are appended,
						// so the event remark can show both parts separately.
						ArrayList actualPatches = (ArrayList) patchList.clone();
						ArrayList combinedPatches = EPMPatchUtil.getInstance().getCombinedPatches(patchList);
						patchList.addAll(combinedPatches);
						if (patchList.size() > 0) {
							if(combinedPatches.size() > 0) { 
								// Remark arguments are the two lists joined by "@@@", e.g. "[101,
								// 102]@@@[205]". The event is only logged when combination added
								// at least one patch.
								String remarkArgs = actualPatches + "@@@" + combinedPatches;
								DCEventLogUtilCore.getInstance().addEvent(3102, userName, null,
									"dc.patch.approvePatch.auto_approve_initiated_patch_success", remarkArgs,
									false, customerId);
								actionLogger.log(Level.INFO, "Initiated auto approve Patch List ::" + actualPatches + " and combined patch list :: " + combinedPatches +"for customer ::" + customerId);
							} 
							// The set actually approved is the unapproved-latest subset of base
							// plus combined patches. Everything that follows uses this array, not
							// patchList.
							patchListLong = ApprovePatchesUtil.getInstance().getUnApprovedLatestPatches(customerId,
									patchList);
							logger.log(Level.INFO, "patches to be approved: {0}", new Object[] {Arrays.toString(patchListLong)});
							// Approval is always recorded under the system user's ID, even when
							// the task properties named another user.
							Long userId = DMUserHandler.getUserID("DC-SYSTEM-USER");
							ApprovePatchesUtil.getInstance().approvePatches(patchListLong, customerId, userId);
							
							// Defaults to false when the customer has no advanced health settings,
							// so no summary is queued in that case.
							Boolean isOnlyApprovedPatchConsideredForHealth = Boolean.FALSE; //No I18N
							DataObject healthSettingsDO = SystemHealthPolicyUtil.getInstance().getHealthAdvDO(customerId);
							if (!healthSettingsDO.isEmpty()) {
								Row healthRow = healthSettingsDO.getFirstRow("AdvSysHealthSettings"); //No I18N
								isOnlyApprovedPatchConsideredForHealth = (Boolean) healthRow
										.get("IS_INCL_ONLY_APPROVED_PATCH");
							}
							
							//Trigger health summary generation for the list of approved patches.
							logger.log(Level.INFO,"Generating summary after patch approval in health summary");
							logger.log(Level.INFO,"isOnlyApprovedPatchConsideredForHealth: "+isOnlyApprovedPatchConsideredForHealth);
							
							if (isOnlyApprovedPatchConsideredForHealth) {
								String fallBack = PatchResourceSummaryUtil.getPatchReportDetails("fallBackResSummary");
								// A missing value means false, and any text other than "true" (in
								// any letter case) also parses to false.
								Boolean fallBackFlag = fallBack == null ? Boolean.FALSE : Boolean.parseBoolean(fallBack);
								Properties prop = new Properties();
								prop.put("userName", userName);
								prop.put("customerId", customerId);
								prop.put("IS_PATCH_SUMMARY", "true");
								// A null approval array becomes an empty list, so
								// getAffectedResources and the summary task get a list rather than
								// null.
								List patchesList = patchListLong != null ? new ArrayList<>(Arrays.asList(patchListLong)) : new ArrayList<>();
								prop.put("PATCH_LIST", patchesList);
								ArrayList resList = PatchUtil.getInstance().getAffectedResources(patchesList, customerId);
								prop.put("RESOURCE_LIST", resList);
								prop.put("IS_AUTO_APPROVAL_TASK", "true");
								// The same resource list is stored under both RESOURCE_LIST and
								// resourceIdList.
								prop.put("resourceIdList", resList);
								prop.put("METHOD_EXECUTOR", "initiateResourceAndDeploymentSummaryGenByRes");
								prop.put("isScan", Boolean.FALSE);
								HashMap taskMapInfo = new HashMap();
								taskMapInfo.put("taskName", "PatchSummaryTrigger");
								taskMapInfo.put("poolName", "patchPool");
								taskMapInfo.put("schedulerTime", System.currentTimeMillis());
								Logger patchSummarylogger = Logger.getLogger("PatchSummaryLogger");
								patchSummarylogger.log(Level.INFO, "Initiating RDS for patchID: {0} :: TriggerPoint: Test n Approve Auto Approval", new Object[]{patchesList.toString()});
								// The summary task runs asynchronously in patchPool, so its
								// failures do not reach this catch block. With the fallback flag
								// on, the same properties also drive a synchronous
								// updatePatchStatus call.
								ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask", taskMapInfo, prop, "patchPool");
								if(fallBackFlag){ //Update patch status table 
									PatchReportHandler prh = new PatchReportHandler();
									prh.updatePatchStatus(prop);
								}
							}
							// Runs whenever candidates existed, whether or not a health summary
							// was queued.
							PatchUtil.getInstance().generateCpsXml(customerId);
							actionLogger.log(Level.INFO, "Patches approved: {0}", new Object[] { Arrays.toString(patchListLong) });
							logger.log(Level.INFO, "Patch approval successful!");
							actionLogger.log(Level.INFO,"Auto Approval For Test Group- CollectionID: "+collID+", customerID:"+customerId);
						}
					} catch (Exception e) {
						e.printStackTrace();
						isApprovalFailed = true;
					}
				}
			}
			
			if (taskID != null) {
				Row theRow = new Row("TaskDetails");
				theRow.set("TASK_ID", taskID);
				DataObject pmTaskDetailsDO = SyMUtil.getPersistence().get("TaskDetails", theRow);
				Row pmTaskDetailsRow = pmTaskDetailsDO.getFirstRow("TaskDetails");
				// The COMPLETIONTIME written here becomes lastApprovedTime on the next run.
				String taskStatus = isApprovalFailed ? "FAILED" : "COMPLETED";
				Long endTime = new Long(System.currentTimeMillis());
				pmTaskDetailsRow.set("STATUS", taskStatus);
				pmTaskDetailsRow.set("COMPLETIONTIME", endTime);
				pmTaskDetailsRow.set("REMARKS", "");
				pmTaskDetailsRow.set("OWNER", userName);
				pmTaskDetailsDO.updateRow(pmTaskDetailsRow);
				SyMUtil.getPersistence().update(pmTaskDetailsDO);
			}
			// A zero stays when no previous alert time is stored; both helper queries then fall
			// back to the collection's modified time as the window start.
			Long lastExeTime = new Long(0L);
			String lastExeTimeStr = ApiFactoryProvider.getSchedulerAPI().getScheduleSpecificInputValue(schedulerClassID,
					"PREVIOUS_TEST_GROUP_EXE_TIME");
			if (lastExeTimeStr != null) {
				lastExeTime = Long.parseLong(lastExeTimeStr);
			}
			// The alert settings row is keyed by the collection ID.
			String email = (String) DBUtil.getValueFromDB("AlertSettings", "ALERT_PARAM_ID", collID, "EMAIL_ADDR");
			// Status 211 is passed as the CustomerPatchStatus STATUS_ID that counts as approved
			// for the report.
			ArrayList approvedPatches = getApprovedPatchesListforTG(customerId, 211, collID, lastExeTime);
			int failedPatchesCount = getDeploymentFailedPatchesCount(collID, lastExeTime);
			
			// An alert needs a non-empty address and at least one approved patch or one failed
			// deployment in the window. Otherwise the window start is left as it is.
			if (email != null && !email.isEmpty() && ((approvedPatches != null && approvedPatches.size() > 0) || failedPatchesCount > 0)) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("collectionID", collID);
				jsonObj.put("Email", email);
				jsonObj.put("approvedList", approvedPatches.toArray());
				jsonObj.put("deployFailedCount", failedPatchesCount);
				jsonObj.put("lastApprovedTime", lastApprovedTime);
				jsonObj.put("autoApprove", isAutoApprove);
				DCEMailAlertsHandler.getInstance().sendEMailAlerts("testgroup-deploy-alert", "TestGroup", jsonObj);
				
				JSONObject pushNotificationObject = new JSONObject();
				pushNotificationObject.put("collectionID", collID);
				pushNotificationObject.put("approvedCount", approvedPatches.size());
				pushNotificationObject.put("failedCount", failedPatchesCount);
				
				// The push notification goes out only in this branch, so it always follows an
				// email attempt.
				sendMobileNotification(pushNotificationObject);
				
				// The stored time advances only after an alert, so the next window covers
				// everything since the last report, even across runs that found nothing.
				Long currentTime = new Long(System.currentTimeMillis());
				ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(schedulerClassID,
						"PREVIOUS_TEST_GROUP_EXE_TIME", currentTime.toString());
			} else {
				logger.log(Level.INFO, "No patches are approved/ deployment failed after time : : " + lastExeTime);
			}
		} catch (Exception ex) {
			this.isExceptionCaught = true;
			ex.printStackTrace();
			logger.log(Level.WARNING, "Caught exception from AutoApprovalTask:", ex);
		}
	}
	
	
	/**
	 * Builds a title from the collection name and a body such as "Approved Patches:3 Failed
	 * Patches:1" for the users linked to the collection's "test-group-alert" settings. Any
	 * failure, including a bad user ID, is logged and swallowed, so the email result is
	 * unaffected.
	 */
	private void sendMobileNotification(JSONObject pushNotificationObject) {
		JSONObject messageObject = new JSONObject();
		JSONObject customPayLoad = new JSONObject();
		try {
			logger.log(Level.INFO,"AutoApprovalTask - Started sendMobileNotification ");
			Long collectionId = pushNotificationObject.getLong("collectionID");
			String configName = ConfigUtilCore.getCollectionName(collectionId);
			String userIds = getAlertSettingsPushNotifyUsers(collectionId, "test-group-alert");
			// Splits the comma-separated IDs and drops empty pieces, so "12,,34" gives [12, 34]
			// and an empty string gives no recipients. A non-numeric piece throws
			// NumberFormatException into the catch.
			List<Long> userIdList = Stream.of(userIds.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
			messageObject.put("title", configName);
			String message = "Approved Patches:" + pushNotificationObject.getInt("approvedCount") + " Failed Patches:" + pushNotificationObject.getInt("failedCount");
			messageObject.put("message", message);
			customPayLoad.put("collectionId", collectionId);
			customPayLoad.put("n_type","prod");

			customPayLoad.put("moduleId", 7);
			PushNotificationUtil.getInstance().sendPushNotification(userIdList, messageObject, customPayLoad);
			logger.log(Level.INFO,"AutoApprovalTask - Completed sendMobileNotification "); //No I18N
		}catch (Exception e){
			logger.log(Level.WARNING,"AutoApprovalTask - Exception in sending mobile Notification ", e ); //No I18N
		}
	}

	/**
	 * Empty: the task keeps no running state that could be interrupted.
	 */
	public void stopTask() throws Exception {
	}

	/**
	 * Returns the IDs of this collection's patches whose install-status groups show status 209,
	 * minus any that also have status 206 groups. Only status rows updated before now minus the
	 * APPROVE_AFTER days count. The group-by's having-criteria keep only statuses 206 and 209,
	 * non-empty groups, and either the superseded-extension criteria or non-superseded supported
	 * types. Exceptions are printed and swallowed, so a failed query returns an empty or partial
	 * list.
	 */
	private ArrayList getPatchesListForTG(Long customerId, Long collID) throws Exception {
		Connection conn = null;
		DataSet ds = null;
		ArrayList patchList = new ArrayList();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("CollectionToPatch")); // No I18N

			Criteria collToCustJoinCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"),
					Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
			if (customerId != null) {
				collToCustJoinCrit = collToCustJoinCrit.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"),
						customerId, QueryConstants.EQUAL));
			}
			// The customer filter sits in the join condition, so with a null customer any
			// collection-to-customer link matches.
			Join collToCustJoin = new Join("CollectionToPatch", "CollnToCustomerRel", collToCustJoinCrit, Join.INNER_JOIN); // No I18N
			sq.addJoin(collToCustJoin);

			Join patchJoin = new Join("CollectionToPatch", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN); // No I18N
			sq.addJoin(patchJoin);

			Join collToResJoin = new Join("CollectionToPatch", "CollnToResources", new String[] { "COLLECTION_ID" },
					new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
			sq.addJoin(collToResJoin);

			Criteria ipsJoinCrit = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
					Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
			ipsJoinCrit = ipsJoinCrit
					.and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL));
			// Install status is matched per patch and per resource of the collection. Each
			// resulting group counts the resources with that patch in that status.
			Join ipsJoin = new Join("CollnToResources", "InstallPatchStatus", ipsJoinCrit, Join.LEFT_JOIN);
			sq.addJoin(ipsJoin);
			
			Join patchTypeJoin = new Join("CollectionToPatch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN); // No I18N
			sq.addJoin(patchTypeJoin);
			
			sq.addSelectColumn(Column.getColumn("InstallPatchStatus", "PATCH_ID"));
			sq.addSelectColumn(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"));
			Column resCount = Column.getColumn("InstallPatchStatus", "RESOURCE_ID", "RES_COUNT").count();
			sq.addSelectColumn(resCount);

			// Descending status order returns every 209 group before any 206 group. The loop below
			// relies on this: a patch is added on its 209 row, then removed on its 206 row. If 206
			// came first, the contains check would fail and the patch would stay.
			SortColumn sortColumn = new SortColumn(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), false);
			sq.addSortColumn(sortColumn);

			List groupByCols = new ArrayList();
			groupByCols.add(Column.getColumn("InstallPatchStatus", "PATCH_ID"));
			groupByCols.add(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"));
			// Superseded flag and patch-type status are grouped so the having-criteria can test
			// them; each is one value per patch.
			groupByCols.add(Column.getColumn("Patch", "ISSUPERCEDED"));
			groupByCols.add(Column.getColumn("PMPatchType", "STATUS"));
			Criteria deployCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), new Integer[] { Integer.valueOf(206), Integer.valueOf(209) }, QueryConstants.IN);
			
			//Supersede
			if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
				Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
				sq.addJoin(patchDetailsJoin);
				groupByCols.add(Column.getColumn("PatchDetails", "RELEASEDTIME"));
				deployCrit = deployCrit.and(PatchDBHandler.getSupersededPatchExtensionSupportCri());
			} else {
				deployCrit = deployCrit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL));
				
				deployCrit = deployCrit.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN)); 
			}
			
			deployCrit = deployCrit.and(new Criteria(resCount, Integer.valueOf(1), QueryConstants.GREATER_EQUAL));
			GroupByClause gbc = new GroupByClause(groupByCols, deployCrit);
			sq.setGroupByClause(gbc);

			Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, QueryConstants.EQUAL);

			int approveAfterDays = (Integer) DBUtil.getValueFromDB("CollectionToApprovalSettings", "COLLECTION_ID", collID,
					"APPROVE_AFTER");
			// Int days times a long of milliseconds per day gives long arithmetic. For example, 3
			// days is 259,200,000 ms, and the cutoff is now minus that.
			Long diffValue = (approveAfterDays * new Long(86400000L));
			Long lastInstallTime = SyMUtil.getCurrentTimeInMillis() - diffValue;
			// Only status rows last updated before the cutoff are counted, so a recent change to a
			// patch delays its approval.
			Criteria timeCrit = new Criteria(Column.getColumn("InstallPatchStatus", "UPDATED_TIME"), lastInstallTime, QueryConstants.LESS_THAN);
			collCrit = collCrit.and(timeCrit);

			sq.setCriteria(collCrit);
			String query = RelationalAPI.getInstance().getSelectSQL(sq);
			logger.log(Level.INFO, "Auto approval query: " + query);
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, conn);
			while (ds.next()) {
				Long patchID = (Long) ds.getValue("PATCH_ID");
				Integer deployStatusId = ds.getInt("DEPLOY_STATUS_ID");
				if (deployStatusId.intValue() == 209) {
					patchList.add(patchID);
				}
				if ((deployStatusId.intValue() == 206) && (patchList.contains(patchID))) {
					// Removal is by object, not by index, because patchID is a Long.
					patchList.remove(patchID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ds != null) {
				ds.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return patchList;
	}
	
	/**
	 * Returns how many status-206 groups this collection has across its resources, or 0. A first
	 * query checks whether any such group was updated since lastExeTime, or since the collection's
	 * modified time when lastExeTime is 0. Only then does a second query count all 206 groups
	 * without the time limit. Exceptions are printed and yield the count reached so far.
	 */
	private int getDeploymentFailedPatchesCount(Long collID, Long lastExeTime) throws Exception {
		DMDataSetWrapper ds = null;
		DMDataSetWrapper ds2 = null;
		String query = null;
		int patchesCount = 0;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
			Join patchJoin = new Join("CollectionToPatch", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
			sq.addJoin(patchJoin);

			Join collToResJoin = new Join("CollectionToPatch", "CollnToResources", new String[] { "COLLECTION_ID" },
					new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
			sq.addJoin(collToResJoin);
			
			Join patchTypeJoin = new Join("CollectionToPatch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN); // No I18N
			sq.addJoin(patchTypeJoin);

			Criteria ipsJoinCrit = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
					Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
			ipsJoinCrit = ipsJoinCrit
					.and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL));
			// Requiring the status row's own collection ID to match keeps failures recorded under
			// other collections out of both queries.
			ipsJoinCrit = ipsJoinCrit.and(new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL));
			
			Join ipsJoin = new Join("CollnToResources", "InstallPatchStatus", ipsJoinCrit, Join.LEFT_JOIN);
			sq.addJoin(ipsJoin);

			sq.addSelectColumn(Column.getColumn("InstallPatchStatus", "PATCH_ID"));
			sq.addSelectColumn(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"));
			Column resCount = Column.getColumn("InstallPatchStatus", "RESOURCE_ID", "RES_COUNT").count();
			sq.addSelectColumn(resCount);

			List groupByCols = new ArrayList();
			groupByCols.add(Column.getColumn("InstallPatchStatus", "PATCH_ID"));
			groupByCols.add(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"));
			groupByCols.add(Column.getColumn("Patch", "ISSUPERCEDED"));
			groupByCols.add(Column.getColumn("PMPatchType", "STATUS"));
			// Unlike the approval query, only status 206 groups are kept here.
			Criteria deployCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), Integer.valueOf(206), QueryConstants.EQUAL);
			if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
				Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
				sq.addJoin(patchDetailsJoin);
				groupByCols.add(Column.getColumn("PatchDetails", "RELEASEDTIME"));
				deployCrit = deployCrit.and(PatchDBHandler.getSupersededPatchExtensionSupportCri());
			} else {
				deployCrit = deployCrit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL));
				
				deployCrit = deployCrit.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN)); 
			}
			deployCrit = deployCrit.and(new Criteria(resCount, Integer.valueOf(1), QueryConstants.GREATER_EQUAL));
			
			GroupByClause gbc = new GroupByClause(groupByCols, deployCrit);
			sq.setGroupByClause(gbc);
			Long collectionModifiedTime = CollectionUtil.getModifiedTime(collID);
			Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, QueryConstants.EQUAL);
			// Example: lastExeTime 0 and a collection modified time T1 count failures updated at
			// or after T1; otherwise only those at or after the last alert time count.
			Criteria installCollCrit = new Criteria(Column.getColumn("InstallPatchStatus", "UPDATED_TIME"), ((lastExeTime.longValue() == 0L) ? collectionModifiedTime : lastExeTime), QueryConstants.GREATER_EQUAL);
			Criteria ipsCollIdCrit = new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"),
					Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
			
			sq.setCriteria(collCrit.and(installCollCrit.and(ipsCollIdCrit)));
			query = RelationalAPI.getInstance().getSelectSQL(sq);
			logger.log(Level.INFO, "Deployment Failed Patches Query: " + query);
			ds = DMDataSetWrapper.executeQuery(sq);
			
			boolean failureHappen = false;
			// A single row is enough to show a recent failure; the rows are not counted here.
			if(ds.next()){
				failureHappen = true;
			}
			
			if(failureHappen){//No need to fire second query if no any failure happen
				// The clone keeps the joins, selected columns and group-by with their criteria;
				// only the WHERE clause is replaced. The time window is dropped, while the
				// collection match still holds through the join condition.
				SelectQuery sq1 = (SelectQuery) sq.clone();
				sq1.setCriteria(collCrit);
				
				query = RelationalAPI.getInstance().getSelectSQL(sq1);
				logger.log(Level.INFO, "Deployment Failed Patches Query: " + query);
				ds2 = DMDataSetWrapper.executeQuery(sq1);
				// Each returned row is one group, so a patch that falls into several groups is
				// counted once per group.
				while (ds2.next()) {
					++patchesCount;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return patchesCount;
	}

	/**
	 * Returns the distinct patch IDs of this collection whose CustomerPatchStatus row for the
	 * customer has the given STATUS_ID and was updated at or after lastExeTime. When lastExeTime
	 * is 0, the collection's modified time is used instead. Superseded and patch-type rules match
	 * the other queries. Errors are printed and swallowed, giving an empty or partial list.
	 */
	private ArrayList getApprovedPatchesListforTG(Long customerId, int status, Long collID, Long lastExeTime)
			throws Exception {
		Connection conn = null;
		DataSet ds = null;
		ArrayList patchList = new ArrayList();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("CollectionToPatch")); // No I18N

			Criteria collToCustJoinCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"),
					Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
			if (customerId != null) {
				collToCustJoinCrit = collToCustJoinCrit.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"),
						customerId, QueryConstants.EQUAL));
			}
			Join collToCustJoin = new Join("CollectionToPatch", "CollnToCustomerRel", collToCustJoinCrit, Join.INNER_JOIN); // No I18N
			sq.addJoin(collToCustJoin);
			Join patchJoin = new Join("CollectionToPatch", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN); // No I18N
			sq.addJoin(patchJoin);
			
			Join patchTypeJoin = new Join("CollectionToPatch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN); // No I18N
			sq.addJoin(patchTypeJoin);
			
			//join for other FKToConfigPacthTab
			Criteria cpsJoinCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),Column.getColumn("CustomerPatchStatus", "PATCH_ID"),QueryConstants.EQUAL);
			Criteria cpsJoinCrit2 = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),customerId,QueryConstants.EQUAL);
			// The customer match is in the left-join condition; because the WHERE clause also
			// tests status columns, patches with no matching status row are left out.
			Join join1 = new Join("CollectionToPatch","CustomerPatchStatus", cpsJoinCrit1.and(cpsJoinCrit2), Join.LEFT_JOIN);
			sq.addJoin(join1);
			
			sq.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));

			Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, QueryConstants.EQUAL);
			Long collectionModifiedTime = CollectionUtil.getModifiedTime(collID);
			collCrit = collCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(status), QueryConstants.EQUAL));
			
			//add filter of config patch table
			collCrit = collCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(status),QueryConstants.EQUAL));
			collCrit = collCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"),
					((lastExeTime.longValue() == 0L) ? collectionModifiedTime : lastExeTime), QueryConstants.GREATER_EQUAL));
			
			if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
				Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
				sq.addJoin(patchDetailsJoin);
				collCrit = collCrit.and(PatchDBHandler.getSupersededPatchExtensionSupportCri());
			} else {
				collCrit = collCrit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL));
				
				collCrit = collCrit.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN)); 
			}
			sq.setCriteria(collCrit);
			String query = RelationalAPI.getInstance().getSelectSQL(sq);
			logger.log(Level.INFO, "Approved Patches Query: " + query);
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, conn);
			// The contains check drops repeated IDs that the joins can produce, keeping first-seen
			// order.
			while (ds.next()) {
				Long patchID = (Long) ds.getValue("PATCHID");
				if (!patchList.contains(patchID)) {
					patchList.add(patchID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ds != null) {
				ds.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return patchList;
	}

	/**
	 * Resolves the push-notification user list tied to an alert's settings for a collection. It
	 * returns the initial empty string when there are no settings, no notification ID, or an
	 * error, and the caller's empty-token filter then notifies no one.
	 */
	public String getAlertSettingsPushNotifyUsers(Long collectionId, String alertName) {

        String pushNotifyUsers = "";
        try {
    		DataObject alertDO = AlertsUtil.getAlertSettingDO(alertName, collectionId);
            if (alertDO != null && !alertDO.isEmpty()) {
                Row row = alertDO.getFirstRow("AlertSettings");
                Object pushNotificationId = row.get("PUSH_NOTIFICATION_ID");
                if (pushNotificationId != null) {
                    pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByNotificationId((Long) pushNotificationId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getAlertSettingsPushNotifyUsers ", e);
        }
        return pushNotifyUsers;

    }
}
