/*
 * Builds the data behind the patch management dashboard widgets: count cards as JSON objects, a
 * severity-by-age matrix as a JSON array, graph entries for managed computers by OS and by Windows
 * 10 version, and maps for severity counts, network patch status and system health. Each method
 * reads through RelationalAPI, the persistence layer or helper utilities, and narrows rows to the
 * technician's summary scopes. For an MSP technician who manages all computers, the rows are
 * narrowed to the customer's summary scope instead. reportReadcheck controls drill-down links,
 * which become null for users who hold report read without patch read. Most methods catch failures
 * and return 0, null or an empty placeholder, so a null result can mean either no data or an
 * error.
 */
package com.me.dc.patch.core.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.report.ScopePatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchHomeUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.patch.core.constants.PatchDashboardConstants;
import com.me.dc.patch.core.utils.SMPGraphUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds no state besides a class-name label and the shared static logger, so every instance,
 * including a fresh one from getInstance, behaves the same.
 */
public class PatchDashboardUtil {

	/**
	 * Class name passed to SyMLogger so entries from every method share one source-class label.
	 */
	private final String sourceClass = PatchDashboardUtil.class.getName();
	/**
	 * Shared patch management log; getPatchSeverityCounts, getNWPatchStatusSummary and
	 * getSystemHealthSummary write to it directly at SEVERE.
	 */
	private static final Logger logger = Logger.getLogger("PatchManagementLogger");

	/**
	 * Returns a new PatchDashboardUtil instance.
	 *
	 * @return PatchDashboardUtil
	 */
	public static PatchDashboardUtil getInstance()
	{
		// Creates a new object on each call rather than caching one; this costs nothing because
		// instances carry no mutable state.
		return new PatchDashboardUtil();
	}

	/**
	 * Get the JSON object for deployment failed systems
	 *
	 * @param long custId
	 * @param long techId
	 * @return JSONObject
	 * @throws Exception
	 */
	public JSONObject getDeploymentFailedSystems(final Long custId, final Long techId) throws Exception {
		final String sourceMethod = "getResCountWithMCDeployFailed";

		final JSONObject resultObj = new JSONObject();

		// reportReadcheck runs outside the try below, so a failure while reading the user's roles
		// reaches the caller instead of producing a zero count; a report-only user gets a null
		// link, so the card has no drill-down.
		String link = reportReadcheck() ? null : "/webclient#/uems/patch-mgmt/systems/managed-systems?deploymentStatus=failed";
		final String displayKey = I18N.getMsg("dc.patch.mc.deployment_failed");
		int count;

		try {
			// Any failure in the count lookup is logged and replaced by 0, so the card still
			// renders a number.
			count = PatchHomeUtil.getInstance().getDeploymentFailedCount(custId, techId);
		} catch (final Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the count of deployment failed systems", ex);
			count = 0;
		}

		// Every count card carries count, link and displayKey; columnName is added only here and
		// in getResCountWithRebootPending.
		resultObj.put("count", count);
		resultObj.put("link", link);
		resultObj.put("displayKey", displayKey);
		resultObj.put("columnName", "deploymentFailedSystems");

		return resultObj;
	}

	/**
	 * Get the JSON object for resources with reboot pending
	 *
	 * @param long customerId
	 * @param long loginId
	 * @return JSONObject
	 * @throws Exception
	 */
	public JSONObject getResCountWithRebootPending(final Long customerId, final Long loginId) throws Exception {
		final String sourceMethod = "getResCountWithRebootPending";

		final JSONObject resultObj = new JSONObject();

		// Follows the same card pattern as getDeploymentFailedSystems: the link is null for
		// report-only users and the count falls back to 0 when the lookup throws.
		String link = reportReadcheck() ? null : "/webclient#/uems/patch-mgmt/systems/systems-req-reboot";
		final String displayKey = I18N.getMsg("dc.common.REBOOTPENDING_REPORT");
		int count;

		try {
			count = PatchHomeUtil.getInstance().getRebootPendingComputersCount(customerId, loginId);
		} catch (final Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the count data for resources with reboot pending", ex);
			count = 0;
		}

		resultObj.put("count", count);
		resultObj.put("link", link);
		resultObj.put("displayKey", displayKey);
		resultObj.put("columnName", "rebootPending");

		return resultObj;
	}

	/**
	 * Get the JSON object for unapproved missing patch count
	 *
	 * @param long custId
	 * @param long techId
	 * @return JSONObject
	 * @throws Exception
	 */
	public JSONObject getUnApprovedMissingPatchCount(final Long custId, final Long techId) throws Exception {
		final String sourceMethod = "getUnApprovedMissingPatchCount";

		final JSONObject resultObj = new JSONObject();

		// Link opens the missing patches view filtered to unapproved ones; it is null for
		// report-only users, as in the other cards.
		String link = reportReadcheck() ? null : "/webclient#/uems/patch-mgmt/patches/missing-patches?missingPatches=unapproved";
		final String displayKey = I18N.getMsg("dc.common.UNAPPROVED_MISSING_PATCHES_REPORT");
		int count;

		try {
			count = PatchHomeUtil.getInstance().getUnapprovedMissingCount();
		} catch (final Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the count data for missing patches count in network", ex);
			count = 0;
		}

		resultObj.put("count", count);
		resultObj.put("link", link);
		resultObj.put("displayKey", displayKey);

		return resultObj;
	}

	/**
	 * Get the JSON object for Automate patch deployment count
	 *
	 * @param long custId
	 * @param long techId
	 * @return JSONObject
	 * @throws Exception
	 */
	public JSONObject getAPDCount(final Long custId, final Long techId) throws Exception {
		final String sourceMethod = "getAPDCount";

		final JSONObject resultObj = new JSONObject();

		// Card for the automated deployment count, with the same null-link and zero-on-failure
		// rules; like the unapproved card, it sets no columnName.
		String link = reportReadcheck() ? null : "/webclient#/uems/patch-mgmt/deployment/automate-patch-deployment";
		final String displayKey = I18N.getMsg("vmp.dashboard.card.apd");
		int count;

		try {
			count = APDUtil.getAPDCount();
		} catch (final Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the count data for missing patches count in network", ex);
			count = 0;
		}

		resultObj.put("count", count);
		resultObj.put("link", link);
		resultObj.put("displayKey", displayKey);

		return resultObj;
	}

	/**
	 * Get the approved patch matrix counts for tech
	 *
	 * @param long techId
	 * @param long custId
	 * @return JSONArray
	 */
	public JSONArray getApprovedPatchMatrixCounts(final Long techId, final Long custId) {
		final String sourceMethod = "getApprovedPatchMatrixCounts";

		SyMLogger.info(logger, sourceClass, sourceMethod, "Fetch the approved patch matrix counts");

		JSONArray resultArray = null;
		// Reads the PATCH_APPROVAL general setting for this customer. When the setting is off and
		// a customer id is given, ages are measured from release time instead, through
		// getReleasedPatchMatrixCounts.
		final boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");

		if (!isManualApprovedEnabled && (custId != null)) {
			return getReleasedPatchMatrixCounts(techId, custId);
		}
		// Reached when approval is on or custId is null; the array is then replaced by the
		// formatted result, or set to null on any failure.
		resultArray = new JSONArray();

		try {
			// Query ScopeAffPatchStatus table for patches whose status is not 201
			final SelectQuery query = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
			// Inner joins mean a status row counts only when its patch has rows in Patch,
			// PatchDetails and PMPatchType.
			query.addJoin(new Join("ScopeAffPatchStatus", "Patch", new String[] { "PATCH_ID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
			query.addJoin(new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
			query.addJoin(new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));

			// CustomerPatchStatus is joined on both patch id and customer id, so each patch
			// contributes only its status row for this customer.
			Criteria joinCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, QueryConstants.EQUAL));

			query.addJoin(new Join("ScopeAffPatchStatus", "CustomerPatchStatus", joinCriteria, Join.INNER_JOIN));
			// Joining TechnicianScopeRel on summary scope ties each status row to the technicians
			// whose scopes include it.
			query.addJoin(new Join("ScopeAffPatchStatus", "TechnicianScopeRel", new String[] { "SUMMARY_SCOPE_ID" }, new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));

			Criteria crit = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), Integer.valueOf(201), QueryConstants.NOT_EQUAL);
			// For an MSP technician managing all computers, rows are narrowed to the customer's
			// summary scope so that other customers' counts are not mixed in.
			final boolean isAllMgdTech = DMUserHandler.isUserManagingAllComputers(techId);
			if (CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech) {
				final Long summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(custId);
				crit = crit.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), summaryScopeId, QueryConstants.EQUAL));
			}
			// Remaining filters keep this technician's scope rows, patches that are not
			// superseded, supported patch types and customer status 211.
			crit = crit.and(new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), techId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
			crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), QueryConstants.EQUAL));
			query.setCriteria(crit);

			final Column sevColumn = Column.getColumn("Patch", "SEVERITYID");
			final Column patchCountCol = Column.getColumn("Patch", "PATCHID").distinct().count();

			// Age is measured from the moment the query is built, not from when it executes.
			final Long currentTime = Long.valueOf(System.currentTimeMillis());
			// 30*24*60*60 gives 2,592,000 in int arithmetic; multiplying by 1000L widens to long
			// before the product, 2,592,000,000, would pass the int range.
			final Long thirtyDayPeriod = Long.valueOf(30 * 24 * 60 * 60 * 1000L);
			// Milliseconds since the customer status row was updated. The type codes set on this
			// column and on the quotient must suit formJSONArrayForPatchMatrix, which casts column
			// 2 to Double.
			Column lhs = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"));
			lhs.setType(-5);

			// Dividing by thirty days gives the age in thirty-day units; for example, 75 days
			// gives 2.5, which the formatter truncates to bucket 2, the 60-90 days cell.
			final Column daysCol = Column.createOperation(Operation.operationType.DIVIDE, lhs, thirtyDayPeriod);
			daysCol.setType(8);

			// Column order matters: the formatter reads severity by name, the quotient at index 2
			// and the count at index 3.
			query.addSelectColumn(sevColumn);
			query.addSelectColumn(daysCol);
			query.addSelectColumn(patchCountCol);

			final List list = new ArrayList();
			list.add(sevColumn);
			list.add(daysCol);

			// Grouping by severity and quotient yields one distinct-patch count per pair; several
			// groups can truncate into the same bucket, which is why the formatter adds counts
			// instead of storing them.
			final GroupByClause groupByClause = new GroupByClause(list);
			query.setGroupByClause(groupByClause);

			// Throws on query failure, and the catch below turns that into a null result.
			resultArray = formJSONArrayForPatchMatrix(query, "approved");
		} catch (final Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the approved matrix json data", ex);
			resultArray = null;
		}

		return resultArray;
	}

	/**
	 * Get the released patch matrix counts for tech
	 *
	 * @param long techId
	 * @param long custId
	 * @return JSONArray
	 */
	public JSONArray getReleasedPatchMatrixCounts(final Long techId, final Long custId) {
		final String sourceMethod = "getReleasedPatchMatrixCounts";

		SyMLogger.info(logger, sourceClass, sourceMethod, "Fetch the released patch matrix counts");

		// Starts empty, but becomes null if building or running the query fails.
		JSONArray resultArray = new JSONArray();

		try {
			// Query ScopeAffPatchStatus table for patches whose status is not 201
			final SelectQuery query = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
			// Uses the same joins as the approved matrix except CustomerPatchStatus, so no
			// customer status filter applies here.
			query.addJoin(new Join("ScopeAffPatchStatus", "TechnicianScopeRel", new String[] { "SUMMARY_SCOPE_ID" }, new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("ScopeAffPatchStatus", "Patch", new String[] { "PATCH_ID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
			query.addJoin(new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
			query.addJoin(new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));

			Criteria crit = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), Integer.valueOf(201), QueryConstants.NOT_EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), techId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));

			// MSP technicians managing all computers are restricted to the customer's summary
			// scope, as in getApprovedPatchMatrixCounts.
			final boolean isAllMgdTech = DMUserHandler.isUserManagingAllComputers(techId);
			if (CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech) {
				final Long summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(custId);
				crit = crit.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), summaryScopeId, QueryConstants.EQUAL));
			}
			query.setCriteria(crit);

			final Column sevColumn = Column.getColumn("Patch", "SEVERITYID");
			final Column patchCountCol = Column.getColumn("Patch", "PATCHID").distinct().count();

			final Long currentTime = Long.valueOf(System.currentTimeMillis());
			final Long thirtyDayPeriod = Long.valueOf(30 * 24 * 60 * 60 * 1000L);
			// Age here is measured from the patch release time in PatchDetails, not from a
			// customer status update.
			Column lhs = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("PatchDetails", "RELEASEDTIME"));
			lhs.setType(-5);


			// Uses the same thirty-day bucketing as the approved matrix; a patch released 130 days
			// ago gives about 4.33, which truncates to 4, the >120 days cell.
			final Column daysCol = Column.createOperation(Operation.operationType.DIVIDE, lhs, thirtyDayPeriod);
			daysCol.setType(8);

			query.addSelectColumn(sevColumn);
			query.addSelectColumn(daysCol);
			query.addSelectColumn(patchCountCol);

			final List list = new ArrayList();
			list.add(sevColumn);
			list.add(daysCol);

			final GroupByClause groupByClause = new GroupByClause(list);
			query.setGroupByClause(groupByClause);

			// Passing released makes the drill-down links use the releaseDateCategory parameter.
			resultArray = formJSONArrayForPatchMatrix(query, "released");
		} catch (final Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the released patch matrix json data", ex);
			resultArray = null;
		}

		return resultArray;
	}

	/**
	 * Get the format for json data for computers by OS
	 *
	 * @param long techId
	 * @param long custId
	 * @return LinkedList
	 */
	public LinkedList<GraphEntry> getComputerCountByOS(final Long techId, final Long custId) {
		final String sourceMethod = "getComputerCountByOS";

		SyMLogger.info(logger, sourceClass, sourceMethod, "Fetch the linkedlist<graphentries> for computer count by OS.");

		LinkedList<GraphEntry> graphEntries = new LinkedList<>();

		// Select Query For Getting Managed Computer Details
		final SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		query.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" }, new String[] { "OSFAMILY_ID" }, Join.INNER_JOIN));

		// Counts only computers with MANAGED_STATUS 61 that belong to the customer id from
		// CustomerInfoUtil; setLinuxCriteria then adjusts the criteria before any user filter is
		// added.
		Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
		criteria = PatchUtil.getInstance().setLinuxCriteria(criteria);

		query.setCriteria(criteria);

		// Users without the All_Managed_Computer role see only the computers mapped to their login
		// through UserResourceMapping.
		if (!DMUserHandler.isUserInRole(techId, "All_Managed_Computer")) {
			final Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			final Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, QueryConstants.EQUAL);
			criteria = criteria.and(loginCrit);
			query.addJoin(userMapJoin);
		}

		// The criteria are set again so the query carries the login condition whenever one was
		// added above.
		query.setCriteria(criteria);

		// The inner join drops computers that have no PatchMgmtOSInfo row, so they appear under no
		// OS.
		final Join patchOSMap = new Join("ManagedComputer", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
		query.addJoin(patchOSMap);
		final Column patchOSCol = Column.getColumn("PatchMgmtOSInfo", "OS_NAME");
		query.addSelectColumn(patchOSCol);
		// Column 2 holds the per-OS computer count, which is read back below as an Integer.
		query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID").count());

		final List list = new ArrayList();
		list.add(patchOSCol);

		final GroupByClause groupBy = new GroupByClause(list);
		query.setGroupByClause(groupBy);

		final RelationalAPI relapiadd = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet dataSet = null;
		try {
			// The connection and data set are opened only here; the finally block closes both
			// whether or not the loop fails.
			conn = relapiadd.getConnection();
			dataSet = relapiadd.executeQuery(query, conn);

			int index = 0;

			final String link = "/webclient#/uems/patch-mgmt/systems/managed-systems";

			// Each row becomes one graph slice, and index advances per row so consecutive slices
			// take consecutive colours from the colour map.
			while ((dataSet != null) && dataSet.next()) {
				final GraphEntry graphEntry = new GraphEntry();

				final String osName = (String) dataSet.getValue(1);
				// The count arrives as an Integer and is widened to Long for the graph entry.
				final Long resourceCount = new Long(((Integer) dataSet.getValue(2)).intValue());
				graphEntry.setLabel(osName);
				graphEntry.setName(osName);
				graphEntry.setValue(resourceCount);
				graphEntry.setColor(new SMPGraphUtil().getColorFromColorMap(index++));

				final String criteriaLink = "?osCategory=" + osName;

				// Report-only users get no action link, matching the card methods.
				if (reportReadcheck()) {
					graphEntry.setActionLink(null);
				} else {
					graphEntry.setActionLink(link + criteriaLink);
				}

				graphEntries.add(graphEntry);
			}

			SyMLogger.info(logger, sourceClass, sourceMethod, "Linkedlist<graphentries> for computer count by OS formed successfully");

		} catch (final Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the linkedlist<graphentry> for computers by OS", ex);
			// Null signals failure to the caller; the finally block still closes the connection
			// and data set.
			graphEntries = null;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}

				if (dataSet != null) {
					dataSet.close();
				}
			} catch (final Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getComputerCountByOS", ex);
			}
		}

		// An empty result also becomes null, so callers see null both when no computers match and
		// when the query fails.
		if ((graphEntries != null) && graphEntries.isEmpty()) {
			graphEntries = null;
		}

		return graphEntries;
	}

	/**
	 * Get the JSON object for computer count by os
	 *
	 * @param long techId
	 * @param long custId
	 * @return LinkedList
	 * @throws Exception
	 */
	public LinkedList<GraphEntry> getComputerCountByOSGraphEntries(final Long techId, final Long custId) throws Exception {
		// Delegates unchanged, so it inherits the null-on-empty and null-on-failure rules.
		return getComputerCountByOS(techId, custId);
	}

	/**
	 * Get the JSON object for patch count by severity
	 *
	 * @param long techId
	 * @param long custId
	 * @return HashMap
	 */
	public HashMap<String, Long> getPatchSeverityCounts(final Long techId, final Long custId) {
		HashMap<String, Long> data = null;
		try {
			// The helper returns null on failure; calling isEmpty on that null then lands in the
			// catch, so this method returns null.
			final DataObject dataObject = getTechSeverityCntDO(techId, custId);
			if (!dataObject.isEmpty()) {
				// Only the first matching row is read; if there is none, the map stays null.
				final Row row = dataObject.getFirstRow("ScopeSeverityPatchCnt");
				if (row != null) {
					data = new HashMap<>();
					// Each count is stored as an Integer and widened to Long, under the keys
					// critical, important, moderate, low and unrated.
					data.put("critical", new Long(((Integer) row.get("CRITICAL_COUNT")).intValue()));
					data.put("important", new Long(((Integer) row.get("IMPORTANT_COUNT")).intValue()));
					data.put("moderate", new Long(((Integer) row.get("MODERATE_COUNT")).intValue()));
					data.put("low", new Long(((Integer) row.get("LOW_COUNT")).intValue()));
					data.put("unrated", new Long(((Integer) row.get("UNRATED_COUNT")).intValue()));
				}
			}
		} catch (final Exception e) {
			data = null;
			logger.log(Level.SEVERE, "Exception while setting the patch severity counts for patch dashboard", e);
		}
		return data;
	}

	/**
	 * Get the JSON object for n/w patch status summary
	 *
	 * @param long techId
	 * @param long custId
	 * @return HashMap
	 */
	public HashMap<String, Long> getNWPatchStatusSummary(final Long techId, final Long custId) {
		HashMap<String, Long> data = new HashMap<>();

		try {
			final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TechnicianScopeRel"));
			selectQuery.addJoin(new Join("TechnicianScopeRel", "ScopePatchReports", new String[] { "SUMMARY_SCOPE_ID" }, new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));
			// Scope rows are selected for the login id returned for PatchMgmt; techId only
			// decides, through isUserManagingAllComputers, whether the MSP customer-scope filter
			// is added.
			Criteria customercriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), DMUserHandler.getLoginId("PatchMgmt"), QueryConstants.EQUAL);
			final boolean isAllMgdTech = DMUserHandler.isUserManagingAllComputers(techId);
			if (CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech) {
				customercriteria = customercriteria.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"),
						PatchUtil.getInstance().getSummaryScopeIdForCustomer(CustomerInfoUtil.getInstance().getCustomerId()), QueryConstants.EQUAL));
			}

			selectQuery.setCriteria(customercriteria);
			selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
			final DataObject patchReportsDO = SyMUtil.getPersistence().get(selectQuery);
			if (!patchReportsDO.isEmpty()) {
				Row patchReportsRow = null;
				// Only the first ScopePatchReports row is used.
				patchReportsRow = patchReportsDO.getFirstRow("ScopePatchReports");
				final long installPatch = ((Integer) patchReportsRow.get("INSTALLED_PATCHES")).intValue();
				final long missingPatch = ((Integer) patchReportsRow.get("MISSING_PATCHES")).intValue();

				// Returns null rather than a map of zeros when both counts are 0, so the widget
				// shows no data; 0 installed and 3 missing still returns a map.
				if ((installPatch == 0) && (missingPatch == 0)) {
					data = null;
				} else {
					data.put("installed_patches", installPatch);
					data.put("missing_patches", missingPatch);
				}
			} else {
				// A missing report row for the scope also yields null.
				data = null;
			}
		} catch (final Exception e) {
			data = null;
			logger.log(Level.SEVERE, "Exception while setting the n/w patch status summary for patch dashboard", e);
		}
		return data;
	}

	/**
	 * Get the JSON object for system health summary
	 *
	 * @param long      techId
	 * @param long      custId
	 * @param String    health
	 * @param String    jsonStr
	 * @param String    dcViewFilterID
	 * @return HashMap
	 */
	public HashMap<String, Long> getSystemHealthSummary(final Long techId, final Long custId, String health, String jsonStr, final String dcViewFilterID) {
		long hsysValue = 0, vsysValue = 0, hvsValue = 0, hnvValue = 0;
		HashMap<String, Long> data = new HashMap<>();

		try {
			final PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
			// A health value of unknown, in any letter case, skips filters and calls the
			// six-argument overload with only the unknown marker set.
			if ((health != null) && health.equalsIgnoreCase("unknown")) {
				data = patchConfigUtil.updateHealthGraphByFilters(null, null, null, null, "unknown", null);
			} else {
				List dcViewFilterCriteriaList = new ArrayList();
				// When no JSON is given but a saved filter id is, the filter's criteria JSON is
				// loaded; a null criteria entry leaves jsonStr null, which means an empty criteria
				// list.
				if ((jsonStr == null) && (dcViewFilterID != null)) {
					// Long.valueOf throws on a non-numeric id, and the catch turns that into a
					// null result.
					final org.json.JSONObject criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
					jsonStr = criteriaJSON.isNull("criteria") ? null : criteriaJSON.toString();
				}
				if (jsonStr != null) {
					final DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(jsonStr);
					dcViewFilterCriteriaList = dcViewFilter.getDcViewFilterCriteriaList();
				}
				// An empty list is passed when neither the JSON nor the saved filter supplies
				// criteria.
				data = patchConfigUtil.updateHealthGraphByFilters(dcViewFilterCriteriaList);
			}
		} catch (final Exception ex) {
			data = null;
			logger.log(Level.SEVERE, "Unable to get system health summary for dashboard::", ex);
		}
		return data;
	}

	/**
	 * Returns the severity count rows for the caller's summary scope, or null if anything fails.
	 * MSP technicians managing all computers use the customer's summary scope, and everyone else
	 * uses their own technician scope.
	 */
	private DataObject getTechSeverityCntDO(final Long techID, final Long custID) {
		DataObject dataObject = null;
		try {
			final boolean isAllMgdTech = DMUserHandler.isUserManagingAllComputers(techID);
			Long summaryScopeId = null;
			if (CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech) {
				summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(custID);
			} else {
				summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForTechnician(techID);
			}
			// A non-null time means the stored severity counts need regenerating, so they are
			// rebuilt for this scope before the read and the returned counts reflect that rebuild.
			final Long summaryTime = PatchSummaryUtil.getInstance().isSeverityCntSummaryGenRequired(summaryScopeId);
			if (summaryTime != null) {
				final ScopePatchReportHandler srh = new ScopePatchReportHandler();
				srh.updateSeverityPatchCount(new Long[] { summaryScopeId }, summaryTime);
			}
			final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopeSeverityPatchCnt"));
			selectQuery.addSelectColumn(Column.getColumn("ScopeSeverityPatchCnt", "*"));
			final Criteria scopeCrit = new Criteria(Column.getColumn("ScopeSeverityPatchCnt", "SUMMARY_SCOPE_ID"), summaryScopeId, QueryConstants.EQUAL);
			// Only rows with STATUS_ID 202 for the scope are read, and getPatchSeverityCounts uses
			// just the first of them.
			final Criteria missingCrit = new Criteria(Column.getColumn("ScopeSeverityPatchCnt", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL);
			selectQuery.setCriteria(scopeCrit.and(missingCrit));
			dataObject = SyMUtil.getPersistence().get(selectQuery);

		} catch (final Exception e) {
			SyMLogger.error(logger, sourceClass, "getTechSeverityCntDO", "Exception while getting data...", e);
		}

		return dataObject;
	}

	/**
	 * Form the the required format for json data for matrix.
	 *
	 * @param query
	 * @param sortType
	 * @return jsonarray
	 * @throws Exception
	 */
	public JSONArray formJSONArrayForPatchMatrix(final SelectQuery query, final String sortType) throws Exception {
		final String sourceMethod = "formJSONArrayForPatchMatrix";

		Connection conn = null;
		DataSet ds = null;
		JSONArray resultArray = new JSONArray();
		// Each severity map is pre-filled with keys 0 to 4 set to zero, one key per age bucket, so
		// the lookups below never unbox a missing key.
		HashMap<Integer, Integer> criticalSev = assignDefaultSeverityCount();
		HashMap<Integer, Integer> importantSev = assignDefaultSeverityCount();
		HashMap<Integer, Integer> moderateSev = assignDefaultSeverityCount();
		HashMap<Integer, Integer> lowSev = assignDefaultSeverityCount();
		HashMap<Integer, Integer> unratedSev = assignDefaultSeverityCount();

		try {
			final String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
			// The generated SQL is logged before the query runs, for tracing.
			SyMLogger.info(logger, sourceClass, sourceMethod, "sqlQuery: ", sqlQuery);

			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			Double daysRangeTemp;

			if (ds != null) {
				while (ds.next()) {
					// Severity is read by column name, while the quotient and count are read by
					// position; a severity matching none of the five constants is skipped.
					final Integer severityId = (Integer) ds.getValue("SEVERITYID");
					daysRangeTemp = (Double) ds.getValue(2);
					// intValue truncates toward zero: 0.9 gives 0 (<30 days), 3.99 gives 3 (90-120
					// days), and 4 or more goes to key 4.
					final int daysRange = daysRangeTemp.intValue();
					final Integer vulCount = (Integer) ds.getValue(3);
					Integer tempVulCount;
					if (severityId.equals(PatchDashboardConstants.CRITICAL)) {
						if (daysRange == 0) {
							// Counts are added rather than set, because several grouped rows can
							// truncate into the same bucket.
							criticalSev.put(0, criticalSev.get(0).intValue() + vulCount.intValue());
						} else if (daysRange == 1) {
							criticalSev.put(1, criticalSev.get(1).intValue() + vulCount.intValue());
						} else if (daysRange == 2) {
							criticalSev.put(2, criticalSev.get(2).intValue() + vulCount.intValue());
						} else if (daysRange == 3) {
							criticalSev.put(3, criticalSev.get(3).intValue() + vulCount.intValue());
						} else {
							tempVulCount = criticalSev.get(4); // adding total counts of more than 120 days to key 4
							tempVulCount = Integer.valueOf(tempVulCount.intValue() + vulCount.intValue());
							criticalSev.put(4, tempVulCount);
						}
					} else if (severityId.equals(PatchDashboardConstants.IMPORTANT)) {
						if (daysRange == 0) {
							importantSev.put(0, importantSev.get(0).intValue() + vulCount.intValue());
						} else if (daysRange == 1) {
							importantSev.put(1, importantSev.get(1).intValue() + vulCount.intValue());
						} else if (daysRange == 2) {
							importantSev.put(2, importantSev.get(2).intValue() + vulCount.intValue());
						} else if (daysRange == 3) {
							importantSev.put(3, importantSev.get(3).intValue() + vulCount.intValue());
						} else {
							tempVulCount = importantSev.get(4);
							tempVulCount = Integer.valueOf(tempVulCount.intValue() + vulCount.intValue());
							importantSev.put(4, tempVulCount);
						}
					} else if (severityId.equals(PatchDashboardConstants.MODERATE)) {
						if (daysRange == 0) {
							moderateSev.put(0, moderateSev.get(0).intValue() + vulCount.intValue());
						} else if (daysRange == 1) {
							moderateSev.put(1, moderateSev.get(1).intValue() + vulCount.intValue());
						} else if (daysRange == 2) {
							moderateSev.put(2, moderateSev.get(2).intValue() + vulCount.intValue());
						} else if (daysRange == 3) {
							moderateSev.put(3, moderateSev.get(3).intValue() + vulCount.intValue());
						} else {
							tempVulCount = moderateSev.get(4);
							tempVulCount = Integer.valueOf(tempVulCount.intValue() + vulCount.intValue());
							moderateSev.put(4, tempVulCount);
						}
					} else if (severityId.equals(PatchDashboardConstants.LOW)) {
						if (daysRange == 0) {
							lowSev.put(0, lowSev.get(0).intValue() + vulCount.intValue());
						} else if (daysRange == 1) {
							lowSev.put(1, lowSev.get(1).intValue() + vulCount.intValue());
						} else if (daysRange == 2) {
							lowSev.put(2, lowSev.get(2).intValue() + vulCount.intValue());
						} else if (daysRange == 3) {
							lowSev.put(3, lowSev.get(3).intValue() + vulCount.intValue());
						} else {
							tempVulCount = lowSev.get(4);
							tempVulCount = Integer.valueOf(tempVulCount.intValue() + vulCount.intValue());
							lowSev.put(4, tempVulCount);
						}
					} else if (severityId.equals(PatchDashboardConstants.UNSPECIFIED)) {
						if (daysRange == 0) {
							unratedSev.put(0, unratedSev.get(0).intValue() + vulCount.intValue());
						} else if (daysRange == 1) {
							unratedSev.put(1, unratedSev.get(1).intValue() + vulCount.intValue());
						} else if (daysRange == 2) {
							unratedSev.put(2, unratedSev.get(2).intValue() + vulCount.intValue());
						} else if (daysRange == 3) {
							unratedSev.put(3, unratedSev.get(3).intValue() + vulCount.intValue());
						} else {
							tempVulCount = unratedSev.get(4);
							tempVulCount = Integer.valueOf(tempVulCount.intValue() + vulCount.intValue());
							unratedSev.put(4, tempVulCount);
						}
					}
				}
			}
		} catch (final Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting data for addDiscoverMatrix...", ex);
			// Failures are logged and rethrown so callers choose the fallback; both matrix methods
			// turn them into null.
			throw ex;
		} finally {
			try {
				// The data set and connection are closed in separate tries, so a failure closing
				// one still lets the other close.
				if (ds != null) {
					ds.close();
				}
			} catch (final SQLException ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing dataset while fetching browse values from DB", ex);
			}

			try {
				conn.close();
			} catch (final Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing connection", ex);
			}
		}

		if ((criticalSev.size() != 0) || (importantSev.size() != 0) || (moderateSev.size() != 0) || (lowSev.size() != 0)) {
			String link = "";
			// sortType picks the drill-down parameter, approvedTimeCategory or
			// releaseDateCategory; any other value leaves the base empty, so the links carry only
			// the criteria.
			if (sortType.equalsIgnoreCase("approved")) {
				link = "/webclient#/uems/patch-mgmt/patches/missing-patches?approvedTimeCategory=";
			} else if (sortType.equalsIgnoreCase("released")) {
				link = "/webclient#/uems/patch-mgmt/patches/missing-patches?releaseDateCategory=";
			}

			// Output order is fixed as Low, Moderate, Important, Critical, Unrated and must match
			// the switch below; reordering one without the other mislabels the rows.
			final ArrayList<HashMap<Integer, Integer>> mapList = new ArrayList<>();
			mapList.add(lowSev);
			mapList.add(moderateSev);
			mapList.add(importantSev);
			mapList.add(criticalSev);
			mapList.add(unratedSev);
			final int arraySize = mapList.size();

			// Each severity adds five rows, one per age bucket, for 25 rows in total.
			for (int i = 0; i < arraySize; i++) {
				final HashMap map = mapList.get(i);

				String severity = "";
				int severityId = 0;
				switch (i) {
				case 0:
					severity = "Low";
					severityId = PatchDashboardConstants.LOW;
					break;
				case 1:
					severity = "Moderate";
					severityId = PatchDashboardConstants.MODERATE;
					break;
				case 2:
					severity = "Important";
					severityId = PatchDashboardConstants.IMPORTANT;
					break;
				case 3:
					severity = "Critical";
					severityId = PatchDashboardConstants.CRITICAL;
					break;
				case 4:
					severity = "Unrated";
					severityId = PatchDashboardConstants.UNSPECIFIED;
					break;
				default:
					break;
				}

				final JSONArray zeroArr = new JSONArray();
				final JSONArray thirtyArr = new JSONArray();
				final JSONArray sixtyArr = new JSONArray();
				final JSONArray ninetyArr = new JSONArray();
				final JSONArray fourMonthsArr = new JSONArray();

				// Repeats the role test from reportReadcheck for each severity.
				final List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
				final boolean isReportRead = !roles.contains("PatchMgmt_Read") && roles.contains("Report_Read");

				// Each row is [severity, bucket label, cell key, count, link]; for example,
				// Critical in bucket 1 of the approved matrix gives the key CriticalThirty and a
				// link ending approvedTimeCategory=30_to_60&severity= followed by the critical id.
				String linkCriteria = "less_eq_30&severity=" + severityId;
				String matrixRange = severity + "Zero";
				zeroArr.add(0, severity);
				zeroArr.add(1, "<30 " + I18N.getMsg("dc.common.DAYS"));
				zeroArr.add(2, matrixRange);
				zeroArr.add(3, map.get(Integer.valueOf(0)));
				zeroArr.add(4, isReportRead ? null : (link + linkCriteria));

				linkCriteria = "30_to_60&severity=" + severityId;
				matrixRange = severity + "Thirty";
				thirtyArr.add(0, severity);
				thirtyArr.add(1, "30-60 " + I18N.getMsg("dc.common.DAYS"));
				thirtyArr.add(2, matrixRange);
				thirtyArr.add(3, map.get(Integer.valueOf(1)));
				thirtyArr.add(4, isReportRead ? null : (link + linkCriteria));

				linkCriteria = "60_to_90&severity=" + severityId;
				matrixRange = severity + "Sixty";
				sixtyArr.add(0, severity);
				sixtyArr.add(1, "60-90 " + I18N.getMsg("dc.common.DAYS"));
				sixtyArr.add(2, matrixRange);
				sixtyArr.add(3, map.get(Integer.valueOf(2)));
				sixtyArr.add(4, isReportRead ? null : (link + linkCriteria));

				linkCriteria = "90_to_120&severity=" + severityId;
				matrixRange = severity + "Ninety";
				ninetyArr.add(0, severity);
				ninetyArr.add(1, "90-120 " + I18N.getMsg("dc.common.DAYS"));
				ninetyArr.add(2, matrixRange);
				ninetyArr.add(3, map.get(Integer.valueOf(3)));
				ninetyArr.add(4, isReportRead ? null : (link + linkCriteria));

				linkCriteria = "gt_120&severity=" + severityId;
				// The cell key for the last bucket spells out its number in words, unlike the
				// other four keys.
				matrixRange = severity + "One Hundred and Twenty";
				fourMonthsArr.add(0, severity);
				fourMonthsArr.add(1, ">120 " + I18N.getMsg("dc.common.DAYS"));
				fourMonthsArr.add(2, matrixRange);
				fourMonthsArr.add(3, map.get(Integer.valueOf(4)));
				fourMonthsArr.add(4, isReportRead ? null : (link + linkCriteria));

				// Rows are appended bucket by bucket, so within a severity they run from youngest
				// to oldest.
				resultArray.add(zeroArr);
				resultArray.add(thirtyArr);
				resultArray.add(sixtyArr);
				resultArray.add(ninetyArr);
				resultArray.add(fourMonthsArr);
			}
		}
		return resultArray;
	}

	/**
	 * Assign the default values for patch severity matrix.
	 *
	 * @return patchSeverity
	 * @throws Exception
	 */
	private HashMap<Integer, Integer> assignDefaultSeverityCount() throws Exception {
		// Keys 0 to 3 are thirty-day buckets from under 30 days up to 90-120 days; key 4 gathers
		// every higher bucket.
		final HashMap<Integer, Integer> patchSevMap = new HashMap<>();
		patchSevMap.put(0, 0);
		patchSevMap.put(1, 0);
		patchSevMap.put(2, 0);
		patchSevMap.put(3, 0);
		patchSevMap.put(4, 0);
		return patchSevMap;
	}

	/**
	 * Provides array of windows 10 versions available in managed computer.
	 *
	 * @param techId
	 * @return LinkedList
	 */
	public LinkedList<GraphEntry> getWindows10SystemsByVersion(final Long techId, final Long custId) {
		final PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
		// Only users with PatchMgmt_Read get drill-down links; others get graph entries without
		// one.
		final boolean isPatchUser = DMUserHandler.isUserInRole(techId, "PatchMgmt_Read");
		final LinkedList<GraphEntry> graphEntries = new LinkedList<>();

		final HashMap<String, Long> graphData = patchConfigUtil.getWin10SystemsGraphbyOS();
		int index = 0;

		final SMPGraphUtil util = new SMPGraphUtil();
		final ArrayList<String> win10VersionList = new ArrayList<String>(graphData.keySet());

		// With no versions, a single placeholder entry with empty name and label and value 0 is
		// returned, so the graph still has one slice.
		if (win10VersionList.isEmpty()) {
			final GraphEntry gEntry = new GraphEntry();
			gEntry.setName("");
			gEntry.setLabel("");
			gEntry.setValue(Long.valueOf(String.valueOf(0)));
			gEntry.setColor(util.getColorFromColorMap(0));
			gEntry.setActionLink("");

			graphEntries.add(gEntry);
		} else {
			// Keys are sorted as plain strings, so the order is lexical rather than numeric.
			Collections.sort(win10VersionList);

			for (int a = 0; a < win10VersionList.size(); a++) {
				final String win10Version = win10VersionList.get(a);
				// The map value is parsed through its string form into an int before it becomes
				// the entry's Long value.
				final int win10VerCount = Integer.parseInt(graphData.get(win10Version).toString());

				final GraphEntry gEntry = new GraphEntry();
				// Labels are shortened in this order: 'Version ' is removed, then 'Windows Server'
				// becomes 'WS-', then 'Windows ' becomes 'W-'; for example, 'Windows 10 Version
				// 21H2' becomes 'W-10 21H2'.
				gEntry.setName(win10Version.replace("Version ", "").replace("Windows Server", "WS-").replace("Windows ", "W-"));
				gEntry.setLabel(win10Version.replace("Version ", "").replace("Windows Server", "WS-").replace("Windows ", "W-"));
				gEntry.setValue(Long.valueOf(String.valueOf(win10VerCount)));
				gEntry.setColor(util.getColorFromColorMap(index++));

				if (isPatchUser) {
					// The link keeps the full, unshortened version string as its filter value.
					gEntry.setActionLink("/webclient#/uems/patch-mgmt/systems/managed-systems?win10Version=" + win10Version);
				}
				graphEntries.add(gEntry);
			}
		}
		return graphEntries;
	}

	/**
	 * Checks whether the current user has report read access without patch management read access.
	 *
	 * @return Boolean
	 */
	public Boolean reportReadcheck() throws Exception {
		// True only when the roles include Report_Read and lack PatchMgmt_Read; every count card
		// and getComputerCountByOS use it to drop drill-down links for such users.
		final List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
		final boolean isReportRead = !roles.contains("PatchMgmt_Read") && roles.contains("Report_Read");
		return (isReportRead);
	}
}
