package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.export.ExportSettingsUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class PatchConfigUtil {

	private static Logger logger = Logger.getLogger("PatchManagementLogger");

	/**
	 * Counts resources in collectionId affected by patchId, narrowed by statusId. For a login
	 * without the All_Managed_Computer role, only resources mapped to that login count.
	 */
	public int getInstalledSystemCountForPatch(long collectionId, long patchId, int statusId) throws Exception {
		int count = 0;

		SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
		Join apsJoin = new Join("CollectionToPatch", "AffectedPatchStatus", new String[] { "PATCHID" }, new String[] { "PATCH_ID" }, Join.INNER_JOIN);
		Join ipsJoin = new Join("AffectedPatchStatus", "InstallPatchStatus", new String[] { "PATCH_ID", "RESOURCE_ID" }, new String[] { "PATCH_ID", "RESOURCE_ID" }, Join.INNER_JOIN);
		Join ipsJoin1 = new Join("AffectedPatchStatus", "CollnToResources", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);

		query.addJoin(apsJoin);
		query.addJoin(ipsJoin);
		query.addJoin(ipsJoin1);

		Criteria collectionCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
		Criteria patchCriteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), patchId, QueryConstants.EQUAL);
		Criteria statusCriteria = null;
		// Only 206 and 201 add a status filter, and they test different tables: 206 the install
		// status, 201 the affected status. Any other statusId leaves statusCriteria null.
		if (statusId == 206) {
			statusCriteria = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), statusId, QueryConstants.EQUAL);

		} else if (statusId == 201) {
			statusCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), statusId, QueryConstants.EQUAL);

		}
		// The login is resolved for "PatchMgmt". Scoping by UserResourceMapping is added only when
		// that login lacks the All_Managed_Computer role.
		long loginID = DMUserHandler.getLoginId("PatchMgmt");
		boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
		Criteria urmCriteria = null;
		if (!isAdmin) {
			Join join1 = new Join("CollnToResources", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			query.addJoin(join1);
			urmCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
		}

		query.setCriteria(collectionCriteria.and(patchCriteria).and(statusCriteria).and(urmCriteria));

		count = DBUtil.getRecordCount(query, "AffectedPatchStatus", "RESOURCE_ID");

		return count;
	}

	/**
	 * Returns the mask text for redacted export values: "*****" for type 1, "--" for type 2, and
	 * an empty string for any other type, a null per-user type, or any error.
	 */
	public String getRedactValue() {
		String data = "";
		try {

			JSONObject export_redact_json = (JSONObject) ExportSettingsUtil.getExportConfiguration().get("fw_export_redact_type");
			String forced_type = export_redact_json.get("enable").toString();
			// "0" means no forced type, so the configured default applies.
			if (forced_type.equals("0")) {
				forced_type = export_redact_json.get("default").toString();
			}
			// "4" means the redact type is chosen per user
			if (forced_type.equals("4")) {
				Long user_id = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
				forced_type = ExportSettingsUtil.getUserSpecifiedRedactType(user_id);
			}
			forced_type = forced_type == null ? "" : forced_type;
			switch (forced_type) {
				case "1":
					data = "*****";
					break;
				case "2":
					data = "--";
					break;
				default:
					break;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting redact value ", e);
		}
		return data;
	}

	/**
	 * Builds a status-to-resource-count map for the task's collection, narrowed by the optional
	 * filters. Errors are logged and return whatever was filled so far, possibly an empty object.
	 */
	public JSONObject getSystemCountJsonForTask(Long taskId, Long customGroupId, Long branchOfficeId, String domain, Long liveStatusFilter) {
		DataSet deployDataSet = null;
		JSONObject jsonObj = new JSONObject();
		Connection conn = null;
		try {
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			boolean isAllCompManagedUser = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
			long collectionId = getCollectionIdFromTask(taskId);
			Criteria branchOfficeCriteria = null;
			Criteria domainCriteria = null;
			Criteria customGroupCriteria = null;
			Criteria agentLiveStatusCriteria = null;
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
			Criteria collnCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
			if (!isAllCompManagedUser) {
				sQuery.addJoin(new Join("CollnToResources", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			}
			// branchOfficeId, customGroupId and liveStatusFilter are unboxed in these checks, so a
			// null throws a NullPointerException that the catch turns into an empty result. Pass
			// 0, or -1 for the live status, to skip a filter.
			if (branchOfficeId != 0L) {
				sQuery.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				sQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
				branchOfficeCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeId, QueryConstants.EQUAL);
				collnCriteria = collnCriteria.and(branchOfficeCriteria);
			}
			if (domain != null) {
				sQuery.addJoin(new Join("CollnToResources", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
				collnCriteria = collnCriteria.and(domainCriteria);
			}  if (customGroupId != 0) {
                        // Members of every group in groupIdSet count, not only those of
                        // customGroupId itself.
                        Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroupId);
                        sQuery.addJoin(new Join("CollnToResources", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, Join.INNER_JOIN));
                        customGroupCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), QueryConstants.IN);
                        collnCriteria = collnCriteria.and(customGroupCriteria);
                    }
			if (liveStatusFilter != -1) {
				sQuery.addJoin(new Join("CollnToResources", "ResourceLiveStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				agentLiveStatusCriteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), liveStatusFilter, QueryConstants.EQUAL);
				collnCriteria = collnCriteria.and(agentLiveStatusCriteria);
			}   sQuery.setCriteria(collnCriteria);
			// Counts distinct resources per CollnToResources status, so a resource matched through
			// several joined rows, such as several groups in groupIdSet, counts once. Example: two
			// resources in status 3 and one in status 5 give {"3":2,"5":1}.
			Column countCol = new Column("CollnToResources", "RESOURCE_ID").distinct().count();
			Column groupbyCol = new Column("CollnToResources", "STATUS");
			List groupbyList = new ArrayList();
			groupbyList.add(groupbyCol);
			GroupByClause grpByCol = new GroupByClause(groupbyList);
			sQuery.setGroupByClause(grpByCol);
			// Select order matters: the loop below reads the status from column 1 and the count
			// from column 2.
			sQuery.addSelectColumn(groupbyCol);
			sQuery.addSelectColumn(countCol);
			conn = RelationalAPI.getInstance().getConnection();
			deployDataSet = RelationalAPI.getInstance().executeQuery(sQuery, conn);
			if (deployDataSet != null) {
				while (deployDataSet.next()) {
					// Both values are cast to Integer. Any other numeric type throws, and the
					// catch keeps only the statuses already put.
					String deployStatusID = (Integer) (deployDataSet.getValue(1)) + "";
					int resourceCount = (Integer) deployDataSet.getValue(2);
					jsonObj.put(deployStatusID, resourceCount);
				}   }
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception Occured while fetching data for graph filter",e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (deployDataSet != null) {
					deployDataSet.close();
				}
			} catch (SQLException ex) {
				logger.log(Level.SEVERE,"SQLException while closing connection",ex);
			}
		}   return jsonObj;
	}

	/**
	 * Reads the stored summary row for the task's collection instead of counting resources, and
	 * uses only its first row.
	 */
	public JSONObject getSystemCountJsonForTask(Long taskId) {
		JSONObject ob = new JSONObject();
		try {
			long collectionId = getCollectionIdFromTask(taskId);
			SelectQuery selquery = new SelectQueryImpl(Table.getTable("CollectionStatusSummary"));
			Criteria crit = new Criteria(Column.getColumn("CollectionStatusSummary", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
			selquery.setCriteria(crit);
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "COLLECTION_ID"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "TOTAL_TARGET_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "YET_TO_APPLY_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "SUCCESS_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "FAILED_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "NOT_APPLICABLE_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "INPROGRESS_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "RETRY_INPROGRESS_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "INPROGRESS_FAILED_COUNT"));
			DataObject deploydo = SyMUtil.getPersistence().get(selquery);

			if (!deploydo.isEmpty()) {
				Iterator itr = deploydo.getRows("CollectionStatusSummary");
				if (itr.hasNext()) {
					Row count = (Row) itr.next();
					if (count != null) {
						ob = count.getAsJSON();
					}
				}

			}
			// With no summary row, callers still get every counter, set to 0, under lowercase
			// keys. collection_id is not part of this default.
			if (ob.length() == 0) {
				ob.put("SUCCESS_COUNT".toLowerCase(), 0);
				ob.put("FAILED_COUNT".toLowerCase(), 0);
				ob.put("INPROGRESS_COUNT".toLowerCase(), 0);
				ob.put("NOT_APPLICABLE_COUNT".toLowerCase(), 0);
				ob.put("RETRY_INPROGRESS_COUNT".toLowerCase(), 0);
				ob.put("TOTAL_TARGET_COUNT".toLowerCase(), 0);
				ob.put("YET_TO_APPLY_COUNT".toLowerCase(), 0);
				ob.put("INPROGRESS_FAILED_COUNT".toLowerCase(), 0);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception Occured ", e);
			logger.warning(e.getMessage());
		}

		return ob;
	}

	/**
	 * Upsert keyed on TASK_ID: updates the first existing row or inserts a new one. Both branches
	 * set the same columns and must be kept in step. Failures are only logged, and the caller is
	 * not told.
	 */
	public void addorUpdateReportSettings(long taskId, boolean failedNotifyEnable, boolean reportNotifyEnable, boolean failureAttachment, boolean scanAttachment, boolean downloadAttachment, boolean deploymentAttachment, String email, int attachmentFormatForFailure, int attachmentFormatForReport, Long failureNotifyTaskId, Long reportNotifyTaskId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("AlertSettingsForAPD", "TASK_ID"), taskId, QueryConstants.EQUAL);

			DataObject getReportDO = SyMUtil.getPersistence().get("AlertSettingsForAPD", crit);
			if (getReportDO != null && !getReportDO.isEmpty()) {
				Row reportRow = getReportDO.getRow("AlertSettingsForAPD");
				reportRow.set("TASK_ID", taskId);
				reportRow.set("FAILED_NOTIFY_ENABLE", failedNotifyEnable);
				reportRow.set("REPORT_NOTIFY_ENABLE", reportNotifyEnable);
				reportRow.set("NEED_ATTACHMENT_FOR_FAILURE", failureAttachment);
				reportRow.set("NEED_SCAN_ATTACHMENT", scanAttachment);
				reportRow.set("NEED_DOWNLOAD_ATTACHMENT", downloadAttachment);
				reportRow.set("NEED_DEPLOYMENT_ATTACHMENT", deploymentAttachment);
				reportRow.set("ATTACHMENT_FORMAT", attachmentFormatForFailure);
				reportRow.set("DEPLOY_STATUS_ATTACHMENT_FORMAT", attachmentFormatForReport);
				reportRow.set("EMAIL_ADDR", email);
				reportRow.set("FAILURE_NOTIFY_TASK_ID", failureNotifyTaskId);
				reportRow.set("REPORT_NOTIFY_TASK_ID", reportNotifyTaskId);
				getReportDO.updateRow(reportRow);
				SyMUtil.getPersistence().update(getReportDO);
			} else {
				getReportDO = SyMUtil.getPersistence().constructDataObject();
				Row reportRow = new Row("AlertSettingsForAPD");
				reportRow.set("TASK_ID", taskId);
				reportRow.set("FAILED_NOTIFY_ENABLE", failedNotifyEnable);
				reportRow.set("REPORT_NOTIFY_ENABLE", reportNotifyEnable);
				reportRow.set("NEED_ATTACHMENT_FOR_FAILURE", failureAttachment);
				reportRow.set("NEED_SCAN_ATTACHMENT", scanAttachment);
				reportRow.set("NEED_DOWNLOAD_ATTACHMENT", downloadAttachment);
				reportRow.set("NEED_DEPLOYMENT_ATTACHMENT", deploymentAttachment);
				reportRow.set("ATTACHMENT_FORMAT", attachmentFormatForFailure);
				reportRow.set("DEPLOY_STATUS_ATTACHMENT_FORMAT", attachmentFormatForReport);
				reportRow.set("EMAIL_ADDR", email);
				reportRow.set("FAILURE_NOTIFY_TASK_ID", failureNotifyTaskId);
				reportRow.set("REPORT_NOTIFY_TASK_ID", reportNotifyTaskId);
				getReportDO.addRow(reportRow);
				SyMUtil.getPersistence().add(getReportDO);
			}
		} catch (Exception ee) {
			logger.log(Level.INFO, "Exception Occured ", ee);
		}
	}

	/**
	 * Returns "" when no settings row exists or the lookup fails, and null when the row holds no
	 * address.
	 */
	public String getAlertEmailAddress(Long taskId) {
		String email = "";
		try {
			Criteria criteria = new Criteria(Column.getColumn("AlertSettingsForAPD", "TASK_ID"), (Object) taskId, QueryConstants.EQUAL);
			DataObject alertDo = SyMUtil.getPersistence().get("AlertSettingsForAPD", criteria);
			if (!alertDo.isEmpty()) {
				Row r = alertDo.getRow("AlertSettingsForAPD");
				email = (String) r.get("EMAIL_ADDR");
			}
		} catch (Exception ee) {
			logger.log(Level.INFO, "Exception Occured ", ee);
		}
		return email;
	}

	/**
	 * With manual approval on, approved means a CustomerPatchStatus row with status 211 for this
	 * customer. Otherwise it means no status row for this customer at all. Only IDs from patchList
	 * are returned.
	 */
	public ArrayList getApprovedPatchListOnlyPatches(Long customerId, Long[] patchList) {
		ArrayList approvedPatches = new ArrayList();
		// This lookup runs outside the try, so any exception it throws reaches the caller.
		boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL"); //$NON-NLS-1$
		try {
			DataObject dataObject = null;
			if (isManualApprovedEnabled) {
				Criteria crt = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
				Criteria crt1 = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, QueryConstants.EQUAL);
				Criteria crt2 = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), patchList, QueryConstants.IN);
				dataObject = SyMUtil.getPersistence().get("CustomerPatchStatus", crt.and(crt1).and(crt2));
				if (!dataObject.isEmpty()) {
					Iterator it = dataObject.getRows("CustomerPatchStatus");
					Long patchId;
					while (it.hasNext()) {
						Row decPatchListRow = (Row) it.next();
						patchId = (Long) decPatchListRow.get("PATCH_ID");
						approvedPatches.add(patchId);
					}
				}
			} else {
				// Patches with no customer status row for this customer
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
				Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL));
				// The customer filter sits in the join condition, not the WHERE clause, so a patch
				// that has status rows only for other customers still comes back, with a null
				// STATUS_ID, instead of being dropped.
				selectQuery.addJoin(new Join("Patch", "CustomerPatchStatus", crit, Join.LEFT_JOIN));
				Criteria cpsCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
				cpsCriteria = cpsCriteria.and(new Criteria(Column.getColumn("Patch", "PATCHID"), patchList, QueryConstants.IN));
				selectQuery.setCriteria(cpsCriteria);
				selectQuery.addSelectColumn(new Column("Patch", "PATCHID"));
				dataObject = SyMUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					Iterator it = dataObject.getRows("Patch");
					Long patchId;
					while (it.hasNext()) {
						Row decPatchListRow = (Row) it.next();
						patchId = (Long) decPatchListRow.get("PATCHID");
						approvedPatches.add(patchId);
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception Occured ", e);
		}
		return approvedPatches;
	}
}
