package com.me.dc.compliance.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.compliance.task.ComplianceNSTask;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComplianceSummaryUtil {

	/**
	 * Instance logger for timing messages and CIS parameter reads and writes; the three static
	 * loggers below take queue processing errors, full-scan mismatch details and vulnerability
	 * messages.
	 */
	private Logger logger = Logger.getLogger("PatchReportsLogger");
	private static final Logger queueLogger = Logger.getLogger("ComplianceQueueLogger");
	private static final Logger scanlogger = Logger.getLogger("PatchScanLogger");
	private static final Logger vulnerabilityLogger = Logger.getLogger("VulModuleLogger");
	private static final String sourceClass = "ComplianceSummaryUtil";
	private int batchSize = 1000;
	/**
	 * Set by the constructor; used here only to record the client scan status after results are
	 * written.
	 */
	ComplianceUtil complianceUtil = null;
	PatchReportHandler prh = null;

	ComplianceSummaryUtil() {
		complianceUtil = ComplianceUtil.getInstance();
		prh = new PatchReportHandler();
	}

	/**
	 * Builds a new object on every call, so nothing is cached or shared between callers through
	 * this method.
	 */
	public static ComplianceSummaryUtil getInstance() {
		return new ComplianceSummaryUtil();
	}

	/**
	 * Full-scan path. The whole payload replaces what is stored, so any profile, policy or
	 * percentage missing from it ends up with no rows. COLLECTION_ID is read through toString, so
	 * a JSON number or a numeric string both parse, while a missing key throws before anything is
	 * deleted.
	 */
	public void populateComplianceDetails(JSONObject complianceData, JSONObject agentData, Long resourceId) throws Exception {

		Long collectionId = Long.valueOf(agentData.get("COLLECTION_ID").toString());

		// Deletion runs before any write and also removes the percentage row, so if
		// "overall-percentage" is absent the resource keeps no percentage for this collection.
		deleteComplianceScanData(collectionId, resourceId);

		if (complianceData.has("default")) {
			JSONObject defaultData = complianceData.getJSONObject("default");
			// Default content is written before custom content; each call writes its own batches
			// and records the scan status, so the status is recorded once per section present.
			addorUpdateComplianceScanData(defaultData, agentData, resourceId, "default");
		}

		if (complianceData.has("custom")) {
			JSONObject customData = complianceData.getJSONObject("custom");
			addorUpdateComplianceScanData(customData, agentData, resourceId, "custom");
		}

		if (complianceData.has("overall-percentage")) {
			// The value goes through toString before parsing, so 85.5 and "85.5" both give 85.5f;
			// a non-numeric value throws here, outside the helper's own catch, and reaches the
			// caller.
			addorUpdateResCompPercentageData(resourceId, collectionId, Float.valueOf(complianceData.get("overall-percentage").toString()));
		}

	}

	/**
	 * Diff-scan path. The agent sends only changes since its last scan, grouped under "remove",
	 * "add" and "update", each with optional "default", "custom" and "overall-percentage" parts.
	 * Diffs are applied only when the stored agent scan time matches the agent's previous scan
	 * time; otherwise, or on any exception, a full scan is scheduled instead.
	 */
	public void populateComplianceScanDiffDetails(JSONObject complianceData, JSONObject agentData, Long resourceID) throws Exception {
		String sourceMethod = "populateComplianceScanDiffDetails";
		Long collectionId = Long.valueOf(agentData.get("COLLECTION_ID").toString());
		try {
			// Compares agentData "prevScanTime" with the stored LAST_SCAN_TIME_AGENT; any
			// difference, or no stored row, means the diff cannot be trusted.
			boolean isFullScanRequired = isFullScanRequired(agentData, resourceID);
			if (!isFullScanRequired) {
				boolean isNoDiff = false;
				// An "isNoDiff" value of exactly "1" means the agent found no changes; then no
				// transaction is opened, nothing is written and the scan status is not touched.
				if (agentData.has("isNoDiff")) {
					String isNoDiffParam = agentData.get("isNoDiff").toString();
					if (isNoDiffParam != null && isNoDiffParam.equals("1")) {
						isNoDiff = true;
					}
				}
				if (!isNoDiff) {

					// Every remove, add and update write below shares this transaction, so a
					// failure in any section rolls all of them back in the catch block.
					SyMUtil.getUserTransaction().begin();

					// Removals run before adds and updates, so a profile that is both removed and
					// re-added ends with the freshly written rows rather than losing them.
					if (complianceData.has("remove")) {
						JSONObject deleteComplianceData = complianceData.getJSONObject("remove");

						if (deleteComplianceData.has("default")) {
							JSONObject defaultData = deleteComplianceData.getJSONObject("default");
							if (defaultData != null) {
								deleteComplianceScanDiffData(defaultData, agentData, resourceID, "default");
							}
						}

						if (deleteComplianceData.has("custom")) {
							JSONObject customData = deleteComplianceData.getJSONObject("custom");
							if (customData != null) {
								deleteComplianceScanDiffData(customData, agentData, resourceID, "custom");
							}
						}

						// The percentage is an upsert in every section; when several sections
						// carry it, the one applied last (update, after add, after remove) is what
						// remains.
						if (deleteComplianceData.has("overall-percentage")) {
							addorUpdateResCompPercentageData(resourceID, collectionId, Float.valueOf(deleteComplianceData.get("overall-percentage").toString()));
						}

					}

					if (complianceData.has("add")) {
						JSONObject addComplianceData = complianceData.getJSONObject("add");

						if (addComplianceData.has("default")) {
							JSONObject defaultData = addComplianceData.getJSONObject("default");
							if (defaultData != null) {
								// The same writer as the full path is reused; because its rows are
								// looked up by key first, a new key is inserted and a known key
								// has its result replaced.
								addorUpdateComplianceScanData(defaultData, agentData, resourceID, "default");
							}
						}

						if (addComplianceData.has("custom")) {
							JSONObject customData = addComplianceData.getJSONObject("custom");
							if (customData != null) {
								addorUpdateComplianceScanData(customData, agentData, resourceID, "custom");
							}
						}

						if (addComplianceData.has("overall-percentage")) {
							addorUpdateResCompPercentageData(resourceID, collectionId, Float.valueOf(addComplianceData.get("overall-percentage").toString()));
						}

					}

					if (complianceData.has("update")) {
						JSONObject updateComplianceData = complianceData.getJSONObject("update");

						if (updateComplianceData.has("default")) {
							JSONObject defaultData = updateComplianceData.getJSONObject("default");
							if (defaultData != null) {
								addorUpdateComplianceScanData(defaultData, agentData, resourceID, "default");
							}
						}

						if (updateComplianceData.has("custom")) {
							JSONObject customData = updateComplianceData.getJSONObject("custom");
							if (customData != null) {
								addorUpdateComplianceScanData(customData, agentData, resourceID, "custom");
							}
						}

						if (updateComplianceData.has("overall-percentage")) {
							addorUpdateResCompPercentageData(resourceID, collectionId, Float.valueOf(updateComplianceData.get("overall-percentage").toString()));
						}
					}

					// Status is recorded only after a successful commit; the writer called above
					// passes 0 for the same argument where this call passes 1.
					SyMUtil.getUserTransaction().commit();
					Long agentScanTime = Long.valueOf(agentData.get("currScanTime").toString());
					complianceUtil.updateClientScanStatus(collectionId, resourceID, 2, 304, "dc.patch.util.Scanning_completedsuccessfully", null, 1, agentScanTime);
					// A successful diff clears any scan error previously stored for this resource.
					ComplianceUtil.deletePatchScanError(resourceID);
				}
			} else {
				queueLogger.log(Level.INFO, "Prev scan time from agent and server mismatch, hence initiating full scan");
				// The diff is ignored entirely here; the scheduled full scan will rewrite
				// everything through the full-scan path.
				initiateOnDemandScan(resourceID, collectionId);
			}

		} catch (Exception e) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while processing Patch Scan Diff JSON. ", e);
			e.printStackTrace();
			try {
				// Rollback can fail when the exception came before begin(), for example from
				// isFullScanRequired; that failure is logged and does not stop the fallback scan.
				SyMUtil.getUserTransaction().rollback();
			} catch (Exception ee) {
				SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while rolling back, while processing Patch Scan Diff JSON. ", ee);
				ee.printStackTrace();
			}
			//Falling back to full scan if any error occurs in processing diff data
			initiateOnDemandScan(resourceID, collectionId);
			// The exception is rethrown after scheduling, so the caller still sees the failure
			// even though a full scan is already queued.
			throw e;
		}
	}

	/**
	 * This method deletes the summary, xccdf grp, rule results and ovl defn result data from the database
	 * for the given profileId list, resourceId and collectionId
	 *
	 * @param complianceData
	 * @param agentData
	 * @param resourceID
	 * @param String
	 *            source
	 * @throws Exception
	 */
	public void deleteComplianceScanDiffData(JSONObject complianceData, JSONObject agentData, Long resourceID, String source) throws Exception {
		// Only the keys of "profiles" and "policies" are used; their values are ignored. The
		// source argument is not part of any criteria, so default and custom rows for the listed
		// ids are both removed.
		String sourceMethod = "deleteComplianceScanDiffData";
		try {
			Long collectionId = Long.valueOf(agentData.get("COLLECTION_ID").toString());
			// Profile keys have the form P followed by an id: "P12".split("P") gives ["", "12"],
			// so index 1 is 12. A key with no P throws ArrayIndexOutOfBoundsException, which is
			// logged and rethrown below.
			if (complianceData.has("profiles")) {
				ArrayList profileIdArray = new ArrayList();
				JSONObject profilesData = complianceData.getJSONObject("profiles");
				Iterator<String> keys = profilesData.keys();
				while (keys.hasNext()) {
					String profileIdStr = keys.next();
					Long profileId = Long.valueOf(profileIdStr.split("P")[1]);
					profileIdArray.add(profileId);
				}
				Criteria resCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
				Criteria collnCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
				// In this class POLICY_TYPE 1 goes with profile summaries and 0 with policy
				// summaries, so this delete leaves policy summaries with the same id alone.
				Criteria policyTypeCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "POLICY_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
				Criteria profilesCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "PROFILE_ID"), profileIdArray.toArray(), QueryConstants.IN);
				DataAccess.delete("ResultsSummaryTable", resCrit.and(collnCrit).and(policyTypeCrit).and(profilesCrit));
				// Group and rule results have no type column; they are matched by resource,
				// collection and the same profile ids as the summary delete above.
				DataAccess.delete("XCCDFGrpResult", new Criteria(Column.getColumn("XCCDFGrpResult", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("XCCDFGrpResult", "PROFILE_ID"), profileIdArray.toArray(), QueryConstants.IN)).and(new Criteria(Column.getColumn("XCCDFGrpResult", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)));
				DataAccess.delete("XCCDFRuleResult", new Criteria(Column.getColumn("XCCDFRuleResult", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("XCCDFRuleResult", "PROFILE_ID"), profileIdArray.toArray(), QueryConstants.IN)).and(new Criteria(Column.getColumn("XCCDFRuleResult", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)));
			}

			if (complianceData.has("policies")) {
				ArrayList policyIdArray = new ArrayList();
				JSONObject policiesDacta = complianceData.getJSONObject("policies");
				Iterator<String> keys = policiesDacta.keys();
				while (keys.hasNext()) {
					String profileIdStr = keys.next();
					Long profileId = Long.valueOf(profileIdStr.split("P")[1]);
					policyIdArray.add(profileId);
				}

				// Policy ids sit in PROFILE_ID of the summary table but in POLICYID of
				// OvalDefnResult, hence the different column names in the two deletes.
				Criteria criteria = new Criteria(Column.getColumn("ResultsSummaryTable", "POLICY_TYPE"), Integer.valueOf(0), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
				DataAccess.delete("ResultsSummaryTable", criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "PROFILE_ID"), policyIdArray.toArray(), QueryConstants.IN)));
				DataAccess.delete("OvalDefnResult", new Criteria(Column.getColumn("OvalDefnResult", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("OvalDefnResult", "POLICYID"), policyIdArray.toArray(), QueryConstants.IN)).and(new Criteria(Column.getColumn("OvalDefnResult", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)));
			}
		} catch (Exception e) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while deleting old Data from Compliance Scan Diff JSON. ", e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * This method deletes the profile and policy summary, xccdf grp, rule results and ovl defn result data from the database
	 * for given resourceId and collectionId
	 *
	 * @param Long
	 *            collectionId
	 * @param Long
	 *            resourceID
	 * @throws Exception
	 */
	public void deleteComplianceScanData(Long collectionId, Long resourceID) throws Exception {
		// Removes every profile and policy result and the percentage row for the resource and
		// collection, whatever the profile, policy or source. Each delete runs as its own call, so
		// an exception partway leaves earlier tables already cleared; it is logged and rethrown.
		String sourceMethod = "deleteComplianceScanData";
		try {
			Criteria resCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
			Criteria collnCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
			Criteria policyTypeCrit = new Criteria(Column.getColumn("ResultsSummaryTable", "POLICY_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
			DataAccess.delete("ResultsSummaryTable", resCrit.and(collnCrit).and(policyTypeCrit));
			DataAccess.delete("XCCDFGrpResult", new Criteria(Column.getColumn("XCCDFGrpResult", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("XCCDFGrpResult", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)));
			DataAccess.delete("XCCDFRuleResult", new Criteria(Column.getColumn("XCCDFRuleResult", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("XCCDFRuleResult", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)));
			Criteria criteria = new Criteria(Column.getColumn("ResultsSummaryTable", "POLICY_TYPE"), Integer.valueOf(0), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
			DataAccess.delete("ResultsSummaryTable", criteria);
			DataAccess.delete("OvalDefnResult", new Criteria(Column.getColumn("OvalDefnResult", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("OvalDefnResult", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)));
			DataAccess.delete("ResToCGCompliancePercentage", new Criteria(Column.getColumn("ResToCGCompliancePercentage", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ResToCGCompliancePercentage", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)));
		} catch (Exception e) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while deleting old Data from Compliance Scan JSON for full scan. ", e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * This method adds or updates the profile and policy summary, xccdf grp, rule results and ovl defn result data in the database
	 * for given resourceId and collectionId
	 *
	 * @param complianceData
	 * @param agentData
	 * @param resourceID
	 * @param String
	 *            source
	 * @throws Exception
	 */
	public void addorUpdateComplianceScanData(JSONObject complianceData, JSONObject agentData, Long resourceID, String source) throws Exception {
		// Writes one section ("default" or "custom", passed as source) of scan data. Profiles are
		// handled in batches of a configured size, each written with one update; policies have
		// their definition results and remarks written at once and their summaries written
		// together after the loop. The scan status is recorded at the end, and any exception that
		// reaches this level is logged and rethrown.
		String sourceMethod = "addorUpdateComplianceScanData";
		Long collectionId = Long.valueOf(agentData.get("COLLECTION_ID").toString());
		// Holds the raw "P<id>" keys so the list can be cut into batches with subList below.
		ArrayList profilesListInScan =  new ArrayList();
		Long startTime = SyMUtil.getCurrentTimeInMillis();
		logger.log(Level.INFO, "Start Time {0} for Compliance Scan for resource {1} and collection {2}", new Object[]{SyMUtil.getCurrentTimeWithDate(), resourceID, collectionId});
		try {
			if (complianceData.has("profiles")) {
				JSONObject profilesData = complianceData.getJSONObject("profiles");
				Iterator<String> keys = profilesData.keys();
				while (keys.hasNext()) {
					String profileIdStr = keys.next();
					profilesListInScan.add(profileIdStr);
				}
				int size = profilesListInScan.size();
				// Batch size; it must be positive, since the loop below advances by this amount
				// each pass.
				int profilesScan = DCApiFactoryProvider.getComplianceScanUtilAPI().getProfilesPerScan();
				logger.log(Level.INFO, "Number of profiles considered per scan - {0}", profilesScan);
				
				// Example: 7 profiles with a batch size of 3 give sublists [0,3), [3,6) and [6,7);
				// the last pass hits the itr + profilesScan >= size branch and stops at size.
				for(int itr=0; itr<size; itr=itr+profilesScan) {
					DataObject resultObject = new WritableDataObject();
					int maxSubList = 0;
					if(itr + profilesScan >= size) {
						maxSubList = size;
					} else {
						maxSubList = itr + profilesScan;
					}
					List <String> subList = profilesListInScan.subList(itr, maxSubList);
					for(String profileIdStr : subList) {
						// Starts empty; if "group-results" is absent it stays a new empty object,
						// and the rule rows are merged into it instead.
						DataObject dataObject = new WritableDataObject();
						Long profileId = Long.valueOf(profileIdStr.split("P")[1]);
						JSONObject resultData = profilesData.getJSONObject(profileIdStr);
						JSONObject groupsData = new JSONObject();
						JSONObject rulesData = new JSONObject();
						JSONObject remarksData = new JSONObject();
						if (resultData.has("group-results")) {
							groupsData = resultData.getJSONObject("group-results");
							// Replaces the empty object with the group rows built from one select
							// of the profile's existing groups.
							dataObject = addOrUpdateGrpResultDataForProfiles(groupsData, profileId, resourceID, collectionId, source);
						}
						if (resultData.has("rule-results")) {
							rulesData = resultData.getJSONObject("rule-results");
							// Rule rows must be merged before the remarks step, because remarks
							// are set only on rule rows already inside dataObject.
							dataObject.merge(addOrUpdateRuleResultDataForProfilesList(rulesData, profileId, resourceID, collectionId, source));
						}
						
						// A JSON null remarks value is JSONObject.NULL, whose equals(null) returns
						// true, so null remarks are skipped instead of failing on getJSONObject.
						if (resultData.has("remarks") && !(resultData.get("remarks").equals(null))) {
							remarksData = resultData.getJSONObject("remarks");
							// Works in place on dataObject; remarks for rules that are not in this
							// payload's rule results find no row and are dropped.
							addOrUpdateRuleRemarksDataForProfilesList(dataObject, remarksData, profileId, resourceID, collectionId, source);
						}
						// A summary row is built for every profile even when the payload has no
						// counter fields; in that case it only carries the key columns.
						dataObject.merge(addOrUpdateSummaryResultData(resultData, profileId, resourceID, collectionId, source, 1));
						
						if (dataObject != null && !(dataObject.isEmpty())) {
							if(resultObject.isEmpty()) {
								resultObject = dataObject;
							} else {
								resultObject.merge(dataObject);
							}
						}
					}
					// One write per batch covers inserts and updates for every profile in it;
					// builder failures were logged inside the builders, so a batch can be written
					// with some rows missing.
					if (resultObject != null && !(resultObject.isEmpty())) {
						DataAccess.update(resultObject);
					}
				}
				
			}

			// Policies are not batched: each one's definition results and remarks hit the database
			// right away, and only the summaries wait for the single update after the loop.
			if (complianceData.has("policies")) {
				DataObject resultObject = new WritableDataObject();
				DataObject dataObject = new WritableDataObject();
				
				JSONObject policiesDacta = complianceData.getJSONObject("policies");
				Iterator<String> keys = policiesDacta.keys();
				while (keys.hasNext()) {
					String profileIdStr = keys.next();
					Long profileId = Long.valueOf(profileIdStr.split("P")[1]);
					JSONObject resultData = policiesDacta.getJSONObject(profileIdStr);

					if (resultData.has("defn-results")) {
						// Definition results go first, because the remarks helper updates only
						// OvalDefnResult rows that already exist.
						addOrUpdateDefnResultData(resultData.getJSONObject("defn-results"), profileId, resourceID, collectionId, source);
					}

					if (resultData.has("remarks")) {
						addOrUpdateDefnRemarksData(resultData.getJSONObject("remarks"), profileId, resourceID, collectionId, source);
					}

					// POLICY_TYPE 0 keeps these summaries apart from profile summaries with the
					// same numeric id.
					dataObject = addOrUpdateSummaryResultData(resultData, profileId, resourceID, collectionId, source,0);
					if (dataObject != null && !(dataObject.isEmpty())) {
						if(resultObject.isEmpty()) {
							resultObject = dataObject;
						} else {
							resultObject.merge(dataObject);
						}
					}
				}
				if (resultObject != null && !(resultObject.isEmpty())) {
					DataAccess.update(resultObject);
				}
			}
			Long endTime = SyMUtil.getCurrentTimeInMillis();
			logger.log(Level.INFO, "End Time {0} for Compliance Scan for resource {1} and collection {2}", new Object[]{SyMUtil.getCurrentTimeWithDate(), resourceID, collectionId});
			logger.log(Level.INFO, "Time taken for compliance scan completion for resource {0} is {1}", new Object[]{resourceID, (endTime - startTime)});
			
			// A missing or non-numeric "currScanTime" throws after all data has been written; the
			// catch logs and rethrows it.
			Long agentScanTime = Long.valueOf(agentData.get("currScanTime").toString());
			complianceUtil.updateClientScanStatus(collectionId, resourceID, 2, 304, "dc.patch.util.Scanning_completedsuccessfully", null, 0, agentScanTime);
			
		} catch (Exception e) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while adding/updating new Data from Compliance Scan Diff JSON. ", e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * This method adds or updates the compliance percentage of the given resource for the given collectionId
	 *
	 * @param Long
	 *            resourceId
	 * @param Long
	 *            collectionId
	 * @param Float
	 *            percentage
	 *
	 */
	public void addorUpdateResCompPercentageData(Long resourceId, Long collectionId, Float percentage) {
		// Upserts the single percentage row keyed by resource and collection. Exceptions are only
		// printed, so a failure here does not abort a surrounding transaction or the caller.
		DataObject dataObject = new WritableDataObject();
		try {

			Row resRow = new Row("ResToCGCompliancePercentage");
			resRow.set("RESOURCE_ID", resourceId);
			resRow.set("COLLECTION_ID", collectionId);
			// The lookup uses a row holding only the two key columns; Percentage is set afterwards
			// so it plays no part in the match.
			DataObject existingDataObject = DataAccess.get("ResToCGCompliancePercentage", resRow);
			resRow.set("Percentage", percentage);
			if (!existingDataObject.isEmpty()) {
				// An existing row is updated in the fetched object, which is then the one written;
				// a new row is added to the empty object for insertion.
				existingDataObject.updateRow(resRow);
				if (dataObject.isEmpty()) {
					dataObject = existingDataObject;
				} else {
					dataObject.merge(existingDataObject);
				}
			} else {
				dataObject.addRow(resRow);
			}
			if (dataObject != null && !(dataObject.isEmpty())) {
				DataAccess.update(dataObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method builds the added or updated summary data from Compliance Scan Diff JSON
	 *
	 * @param resultData
	 * @param profileId
	 * @param resourceId
	 * @param collectionId
	 * @param String
	 *            source
	 * @param Integer
	 *            policyType
	 * @throws Exception
	 */
	public DataObject addOrUpdateSummaryResultData(JSONObject resultData, Long profileId, Long resourceId, Long collectionId, String source, Integer policyType) throws Exception {
		// Builds, but does not write, the summary row for one profile or policy. The match
		// includes POLICY_TYPE and SOURCE, so default and custom results for the same id are
		// separate rows. Any exception, such as a non-numeric counter, is logged and leaves the
		// returned object empty, so that summary is silently skipped.
		String sourceMethod = "addOrUpdateSummaryResultData";
		DataObject dataObject = new WritableDataObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "SOURCE"), source, QueryConstants.EQUAL));
			DataObject existingDataObject = SyMUtil.getPersistence().get("ResultsSummaryTable", criteria);
			Row resultSummaryRow;
			if (!existingDataObject.isEmpty()) {
				// Takes the first matching row; the new-row branch sets every key column so the
				// later insert is complete.
				resultSummaryRow = existingDataObject.getRow("ResultsSummaryTable");
			} else {
				resultSummaryRow = new Row("ResultsSummaryTable");
				resultSummaryRow.set("RESOURCE_ID", resourceId);
				resultSummaryRow.set("COLLECTION_ID", collectionId);
				resultSummaryRow.set("PROFILE_ID", profileId);
				resultSummaryRow.set("POLICY_TYPE", policyType);
				resultSummaryRow.set("SOURCE", source);
			}

			// contentEquals is exact and case-sensitive, so only "NotApplicable" triggers this
			// branch; every counter and the score become -1 and the scoring model becomes "NONE".
			if (resultData.has("status") && resultData.getString("status").contentEquals("NotApplicable")) {
				Integer score = Integer.valueOf(-1);
				String scoringModel = "NONE";
				Integer rulesTotal = Integer.valueOf(-1);
				Integer rulesPassed = Integer.valueOf(-1);
				Integer rulesFailed = Integer.valueOf(-1);
				Integer rulesError = Integer.valueOf(-1);
				Integer rulesChecked = Integer.valueOf(-1);
				resultSummaryRow.set("RULES_TOTAL", rulesTotal);
				resultSummaryRow.set("RULES_CHECKED", rulesChecked);
				resultSummaryRow.set("RULES_PASSED", rulesPassed);
				resultSummaryRow.set("RULES_FAILED", rulesFailed);
				resultSummaryRow.set("RULES_ERROR", rulesError);
				resultSummaryRow.set("SCORING_MODEL", scoringModel);
				resultSummaryRow.set("SCORE", score);
			} else {
				// Only fields present in the payload are set, so a diff that omits a counter keeps
				// the stored value on an existing row and leaves it unset on a new one.
				if (resultData.has("profile_score")) {
					Integer score = Integer.valueOf(resultData.getInt("profile_score"));
					resultSummaryRow.set("SCORE", score);
				}
				if (resultData.has("scoring_model")) {
					String scoringModel = resultData.getString("scoring_model");
					resultSummaryRow.set("SCORING_MODEL", scoringModel);
				}
				if (resultData.has("rules_total")) {
					Integer rulesTotal = Integer.valueOf(resultData.getInt("rules_total"));
					resultSummaryRow.set("RULES_TOTAL", rulesTotal);
				}
				if (resultData.has("rules_passed")) {
					Integer rulesPassed = Integer.valueOf(resultData.getInt("rules_passed"));
					resultSummaryRow.set("RULES_PASSED", rulesPassed);
				}
				if (resultData.has("rules_failed")) {
					Integer rulesFailed = Integer.valueOf(resultData.getInt("rules_failed"));
					resultSummaryRow.set("RULES_FAILED", rulesFailed);
				}
				if (resultData.has("rules_error")) {
					Integer rulesError = Integer.valueOf(resultData.getInt("rules_error"));
					resultSummaryRow.set("RULES_ERROR", rulesError);
				}
				if (resultData.has("rules_checked")) {
					Integer rulesChecked = Integer.valueOf(resultData.getInt("rules_checked"));
					resultSummaryRow.set("RULES_CHECKED", rulesChecked);
				}
			}
			// Rows are added to or updated in the returned object only after every field parsed,
			// which is why a parse failure above yields an empty result.
			if (!existingDataObject.isEmpty()) {
				existingDataObject.updateRow(resultSummaryRow);
				if (dataObject.isEmpty()) {
					dataObject = existingDataObject;
				} else {
					dataObject.merge(existingDataObject);
				}
			} else {
				dataObject.addRow(resultSummaryRow);
			}
		} catch (Exception e) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while adding/updating summary data ", e);
		}
		return dataObject;
	}

	/**
	 * This method adds or updates the xccdf grp result data from Compliance Scan Diff JSON in the database
	 *
	 * @param JSONObject resultData
	 * @param Long profileId
	 * @param Long resourceId
	 * @param Long collectionId
	 * @param String source
	 */
	public void addOrUpdateGrpResultData(JSONObject resultData, Long profileId, Long resourceId, Long collectionId, String source) {
		// Per-group upsert that looks up and writes by itself: each "G<id>" key costs one database
		// read, and all rows are written together after the loop. Group results are stored as
		// strings. An exception mid-loop is only logged and nothing is written, since the update
		// comes after the loop.
		String sourceMethod = "addOrUpdateGrpResultData";
		DataObject dataObject = new WritableDataObject();
		try {
			Iterator<String> keys = resultData.keys();
			while (keys.hasNext()) {
				String grpName = keys.next();
				// "G4".split("G")[1] gives "4", so the group id is 4.
				Long groupId = Long.valueOf(grpName.split("G")[1]);
				String grpValue = resultData.getString(grpName);
				Row grpResultRow = new Row("XCCDFGrpResult");
				grpResultRow.set("RESOURCE_ID", resourceId);
				grpResultRow.set("COLLECTION_ID", collectionId);
				grpResultRow.set("PROFILE_ID", profileId);
				grpResultRow.set("GROUP_ID", groupId);
				 // The lookup row holds only the four key columns; SOURCE and RESULT are set after
				 // it so they do not affect the match.
				 DataObject existingDataObject = DataAccess.get("XCCDFGrpResult", grpResultRow);
				grpResultRow.set("SOURCE", source);
				grpResultRow.set("RESULT", grpValue);
				if (!existingDataObject.isEmpty()) {
					existingDataObject.updateRow(grpResultRow);
					if (dataObject.isEmpty()) {
						dataObject = existingDataObject;
					} else {
						dataObject.merge(existingDataObject);
					}
				} else {
					dataObject.addRow(grpResultRow);
				}
			}
			if (dataObject != null && !(dataObject.isEmpty())) {
				DataAccess.update(dataObject);
			}
		} catch (Exception e) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while adding/updating xccdf grp results data ", e);
		}
	}

	/**
	 * This method builds the added or updated xccdf grp result data from Compliance Scan Diff JSON
	 *
	 * @param JSONObject resultData
	 * @param Long profileId
	 * @param Long resourceId
	 * @param Long collectionId
	 * @param String source
	 */
	public DataObject addOrUpdateGrpResultDataForProfiles(JSONObject resultData, Long profileId, Long resourceId, Long collectionId, String source) {
		// Same result as addOrUpdateGrpResultData but without writing and with a single query: all
		// existing group keys for the resource, collection and profile are read once, and each
		// "G<id>" key is then matched in memory. Errors are logged under the other method's name
		// and return whatever was built so far.
		String sourceMethod = "addOrUpdateGrpResultData";
		DataObject dataObject = new WritableDataObject();
		try {
			Column resourceColumn = new Column("XCCDFGrpResult", "RESOURCE_ID");
			Column collectionIdColumn = new Column("XCCDFGrpResult", "COLLECTION_ID");
			Column profileIdColumn = new Column("XCCDFGrpResult", "PROFILE_ID");
	        // Only the key columns are selected, which is enough to tell whether a row exists and
	        // to produce an update of it.
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("XCCDFGrpResult"));
	        selectQuery.addSelectColumn(resourceColumn);
	        selectQuery.addSelectColumn(collectionIdColumn);
	        selectQuery.addSelectColumn(profileIdColumn);
	        selectQuery.addSelectColumn(new Column("XCCDFGrpResult", "GROUP_ID"));
			Criteria criteria = new Criteria(resourceColumn, resourceId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(collectionIdColumn, collectionId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(profileIdColumn, profileId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject groupDataObject = SyMUtil.getPersistence().get(selectQuery);
			
			Iterator<String> keys = resultData.keys();
			while (keys.hasNext()) {
				String grpName = keys.next();
				Long groupId = Long.valueOf(grpName.split("G")[1]);
				String grpValue = resultData.getString(grpName);
				Row grpResultRow = new Row("XCCDFGrpResult");
				grpResultRow.set("RESOURCE_ID", resourceId);
				grpResultRow.set("COLLECTION_ID", collectionId);
				grpResultRow.set("PROFILE_ID", profileId);
				grpResultRow.set("GROUP_ID", groupId);
				 
				List tableList = new ArrayList();
				tableList.add("XCCDFGrpResult");
				// The in-memory match uses only the four key columns set so far; SOURCE and RESULT
				// are set after the lookup.
				Row dataRow = groupDataObject.getRow("XCCDFGrpResult", grpResultRow);
				grpResultRow.set("SOURCE", source);
				grpResultRow.set("RESULT", grpValue);
				List<String> tablesList = new ArrayList<>();
				tablesList.add("XCCDFGrpResult");
				if (dataRow != null) {
					// Pulls out a DataObject holding just the matching existing row so it can be
					// updated and merged into the result.
					DataObject existingDataObject = groupDataObject.getDataObject(tablesList, grpResultRow);
					existingDataObject.updateRow(grpResultRow);
					if (dataObject.isEmpty()) {
						dataObject = existingDataObject;
					} else {
						dataObject.merge(existingDataObject);
					}
				} else {
					// No stored row has this key, so the row is added and will be inserted when
					// the caller writes the batch.
					dataObject.addRow(grpResultRow);
				}
			}
		} catch (Exception e) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while adding/updating xccdf grp results data ", e);
		}
		return dataObject;
	}

	/**
	 * This method builds the added or updated xccdf rule result data from Compliance Scan Diff JSON
	 *
	 * @param JSONObject resultData
	 * @param Long profileId
	 * @param Long resourceId
	 * @param Long collectionId
	 * @param String source
	 */
	public DataObject addOrUpdateRuleResultDataForProfilesList(JSONObject resultData, Long profileId, Long resourceId, Long collectionId, String source) {
		// Same shape as the group builder but for "R<id>" keys, whose values must be integers; a
		// non-integer result throws, is logged and ends the loop, returning the rows built so far.
		// Nothing is written here.
		String sourceMethod = "addOrUpdateRuleResultData";
		DataObject dataObject = new WritableDataObject();
		try {
			Column resourceColumn = new Column("XCCDFRuleResult", "RESOURCE_ID");
			Column collectionIdColumn = new Column("XCCDFRuleResult", "COLLECTION_ID");
			Column profileIdColumn = new Column("XCCDFRuleResult", "PROFILE_ID");
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("XCCDFRuleResult"));
	        selectQuery.addSelectColumn(resourceColumn);
	        selectQuery.addSelectColumn(collectionIdColumn);
	        selectQuery.addSelectColumn(profileIdColumn);
	        selectQuery.addSelectColumn(new Column("XCCDFRuleResult", "RULE_ID"));
			Criteria criteria = new Criteria(resourceColumn, resourceId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(collectionIdColumn, collectionId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(profileIdColumn, profileId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject groupRuleObject = SyMUtil.getPersistence().get(selectQuery);
			
			
			Iterator<String> keys = resultData.keys();
			while (keys.hasNext()) {
				String ruleName = keys.next();
				// "R17".split("R")[1] gives "17", so the rule id is 17.
				Long ruleId = Long.valueOf(ruleName.split("R")[1]);
				Integer ruleResult = Integer.valueOf(resultData.getInt(ruleName));
				Row ruleResultRow = new Row("XCCDFRuleResult");
				ruleResultRow.set("RESOURCE_ID", resourceId);
				ruleResultRow.set("COLLECTION_ID", collectionId);
				ruleResultRow.set("PROFILE_ID", profileId);
				ruleResultRow.set("RULE_ID", ruleId);
				List tableList = new ArrayList();
				tableList.add("XCCDFRuleResult");
				// Existing rows are found in the one preloaded result rather than by a query per
				// rule.
				Row dataRow = groupRuleObject.getRow("XCCDFRuleResult", ruleResultRow);

				List<String> tablesList = new ArrayList<>();
				tablesList.add("XCCDFRuleResult");
				ruleResultRow.set("SOURCE", source);
				ruleResultRow.set("RESULT", ruleResult);
				if (dataRow != null) {
					DataObject existingDataObject = groupRuleObject.getDataObject(tablesList, ruleResultRow);
					existingDataObject.updateRow(ruleResultRow);
					if (dataObject.isEmpty()) {
						dataObject = existingDataObject;
					} else {
						dataObject.merge(existingDataObject);
					}
				} else {
					dataObject.addRow(ruleResultRow);
				}
			}
		} catch (Exception e) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while adding/updating xccdf rule results data ", e);
		}
		return dataObject;
	}
	

	/**
	 * This method sets the rule remarks from Compliance Scan Diff JSON on the matching rows of the given data object
	 *
	 * @param DataObject dataObject
	 * @param JSONObject resultData
	 * @param Long profileId
	 * @param Long resourceId
	 * @param Long collectionId
	 * @param String source
	 */
	public void addOrUpdateRuleRemarksDataForProfilesList(DataObject dataObject, JSONObject resultData, Long profileId, Long resourceId, Long collectionId, String source) {
		// Changes only the rows already present in the passed DataObject and never reads or writes
		// the database; rules missing from it are skipped. The caller writes the rows along with
		// the rest of its batch.
		String sourceMethod = "addOrUpdateRuleRemarksData";
		try {
			Iterator<String> keys = resultData.keys();
			while (keys.hasNext()) {
				String ruleName = keys.next();
				Long ruleId = Long.valueOf(ruleName.split("R")[1]);
				String remarks = resultData.getString(ruleName);
				Row ruleResultRow = new Row("XCCDFRuleResult");
				ruleResultRow.set("RESOURCE_ID", resourceId);
				ruleResultRow.set("COLLECTION_ID", collectionId);
				ruleResultRow.set("PROFILE_ID", profileId);
				ruleResultRow.set("RULE_ID", ruleId);
				Row ruleRow = dataObject.getRow("XCCDFRuleResult", ruleResultRow);
				if (ruleRow != null) {
					ruleRow.set("REMARKS", remarks);
					// updateRow marks the row changed inside the shared object, so the caller's
					// later write carries the new remarks.
					dataObject.updateRow(ruleRow);
				}

			}
		} catch (Exception e) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while adding/updating xccdf remarks data", e);
		}
	}

	/**
	 * This method adds or updates the ovaldefresult data from Compliance Scan Diff JSON in the database
	 *
	 * @param JSONObject resultData
	 * @param Long profileId
	 * @param Long resourceId
	 * @param Long collectionId
	 * @param String source
	 */
	public void addOrUpdateDefnResultData(JSONObject resultData, Long profileId, Long resourceId, Long collectionId, String source) {
		// Per-definition upsert into OvalDefnResult: keys look like "D9" and give definition id 9,
		// values must be integers. Each key costs one database read, and all rows are written at
		// once after the loop; an exception is only logged and then nothing is written.
		String sourceMethod = "addOrUpdateDefnResultData";
		DataObject dataObject = new WritableDataObject();
		try {
			Iterator<String> keys = resultData.keys();
			while (keys.hasNext()) {
				String defnName = keys.next();
				Long defnId = Long.valueOf(defnName.split("D")[1]);
				Integer defnResult = Integer.valueOf(resultData.getInt(defnName));
				Row grpResultRow = new Row("OvalDefnResult");
				grpResultRow.set("RESOURCE_ID", resourceId);
				grpResultRow.set("COLLECTION_ID", collectionId);
				grpResultRow.set("POLICYID", profileId);
				grpResultRow.set("DEFINITIONID", defnId);
				 // The lookup row holds only resource, collection, policy and definition; SOURCE
				 // and RESULT are set afterwards so they do not take part in the match.
				 DataObject existingDataObject = DataAccess.get("OvalDefnResult", grpResultRow);
				grpResultRow.set("SOURCE", source);
				grpResultRow.set("RESULT", defnResult);
				if (!existingDataObject.isEmpty()) {
					existingDataObject.updateRow(grpResultRow);
					if (dataObject.isEmpty()) {
						dataObject = existingDataObject;
					} else {
						dataObject.merge(existingDataObject);
					}
				} else {
					dataObject.addRow(grpResultRow);
				}
			}
			if (dataObject != null && !(dataObject.isEmpty())) {
				DataAccess.update(dataObject);
			}
		} catch (Exception e) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while adding/updating xccdf grp results data ", e);
		}
	}

	/**
	 * This method adds or updates the remarks data from Compliance Scan Diff JSON in the database
	 *
	 * @param JSONObject resultData
	 * @param Long profileId
	 * @param Long resourceId
	 * @param Long collectionId
	 * @param String source
	 */
	public void addOrUpdateDefnRemarksData(JSONObject resultData, Long profileId, Long resourceId, Long collectionId, String source) {
		// Sets remarks only on OvalDefnResult rows that already exist; a definition with no stored
		// row is skipped without creating one. Each key costs one query, and the collected rows
		// are written with one update after the loop.
		String sourceMethod = "addOrUpdateDefnRemarksData";
		DataObject dataObject = new WritableDataObject();
		try {
			Iterator<String> keys = resultData.keys();
			while (keys.hasNext()) {
				String defnName = keys.next();
				Long defnId = Long.valueOf(defnName.split("D")[1]);
				String remarks = resultData.getString(defnName);

				Criteria criteria = new Criteria(Column.getColumn("OvalDefnResult", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("OvalDefnResult", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("OvalDefnResult", "POLICYID"), profileId, QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("OvalDefnResult", "DEFINITIONID"), defnId, QueryConstants.EQUAL));
				DataObject defnObject = SyMUtil.getPersistence().get("OvalDefnResult", criteria);
				if (!defnObject.isEmpty()) {
					// The first matching row takes the remarks; the key columns match at most one
					// row per definition in normal use of this class.
					Row defnResultRow = defnObject.getRow("OvalDefnResult");
					defnResultRow.set("REMARKS", remarks);
					defnObject.updateRow(defnResultRow);
					if (dataObject.isEmpty()) {
						dataObject = defnObject;
					} else {
						dataObject.merge(defnObject);
					}
				}
			}
			if (dataObject != null && !(dataObject.isEmpty())) {
				DataAccess.update(dataObject);
			}
		} catch (Exception e) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while adding/updating xccdf grp results data ", e);
		}
	}

	/**
	 * This method decides whether to initiate full scan or diff scan
	 *
	 * @param agentData
	 * @param resourceID
	 * @throws Exception
	 */
	public boolean isFullScanRequired(JSONObject agentData, Long resourceID) throws Exception {
		// Defaults to true, so a missing status row leads to a full scan. Example: agent
		// prevScanTime 1700 and stored LAST_SCAN_TIME_AGENT 1700 give false (apply the diff); a
		// stored 1650 gives true. Missing JSON keys, or a null stored time hitting longValue,
		// throw, are logged and rethrown, and the diff path then schedules a full scan.
		String sourceMethod = "isFullScanRequired";
		boolean isFullScanRequired = true;
		// Kept only so the log line shows a value when no status row exists.
		Long scanTimeServer = Long.valueOf(-11L);
		try {
			Long prevScanTime = Long.valueOf(agentData.get("prevScanTime").toString());
			Long collectionId = Long.valueOf(agentData.get("COLLECTION_ID").toString());

			Criteria criteria = new Criteria(new Column("ComplianceClientScanStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column("ComplianceClientScanStatus", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get("ComplianceClientScanStatus", criteria);

			if ((dataObject != null) && (!(dataObject.isEmpty()))) {
				Row scanRow = dataObject.getFirstRow("ComplianceClientScanStatus");
				scanTimeServer = (Long) scanRow.get("LAST_SCAN_TIME_AGENT");
				queueLogger.log(Level.INFO, "isFullScanRequired : Time in server : " + scanTimeServer);
				if (scanTimeServer.longValue() == prevScanTime.longValue()) {
					isFullScanRequired = false;
				}
			} else {
				queueLogger.log(Level.INFO, "isFullScanRequired : Time in server is empty");
			}

			queueLogger.log(Level.INFO, "isFullScanRequired : Time posted by agent :" + String.valueOf(prevScanTime));
			if (isFullScanRequired) {
				// Resource details are fetched only on the full-scan branch, to write one
				// tab-separated mismatch line to the scan log.
				HashMap res = SoMUtil.getInstance().getResourceHashMap(resourceID);
				scanlogger.log(Level.INFO, res.get("CUSTOMER_ID") + "\t" + res.get("NAME") + "\t" + res.get("DOMAIN_NETBIOS_NAME") + "\t[agent:" + prevScanTime + "|server:" + scanTimeServer + "]+ TimeMismatch FullScan initiated");
			}

			return isFullScanRequired;
		} catch (Exception e) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while checking if isFullScanRequired. ", e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Schedules an asynchronous ComplianceNSTask on the patch pool for one resource, passing the
	 * collection's collection.xml path as a request parameter. A null resource id leaves the
	 * computer list empty. Exceptions are only logged, so callers are never told that scheduling
	 * failed.
	 */
	public static void initiateOnDemandScan(Long resourceID, Long collectionId) {
		String sourceMethod = "initiateOnDemandScan";
		ArrayList deviceList = new ArrayList();
		try {
			if (resourceID != null) {
				deviceList.add(resourceID);
			}
			Properties properties = new Properties();
			properties.put("computerList", deviceList);
			properties.put("agentRequestCommand", new Integer(2002));
			properties.put("SCAN_TYPE",1);
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			String collectionPath =DCMetaDataUtil.getInstance().getCollnFolderPath(customerId, collectionId);
			// The path is joined with a backslash, not File.separator, so the value keeps that
			// separator whatever the server platform.
			collectionPath = collectionPath +"\\collection.xml";
			DataObject requestDO = SyMUtil.getPersistence().constructDataObject();
			Row paramRow = new Row("AgentRequestParams");
			paramRow.set("PARAM_VALUE", collectionPath);
			paramRow.set("AGENT_REQUEST_PARAM_ID", 1);
			paramRow.set("PARAM_NAME", "COLLECTION_PATH");
			requestDO.addRow(paramRow);
			properties.put("REQUEST_DO",requestDO);
			
			HashMap taskInfoMap = new HashMap();
			taskInfoMap.put("taskName", "TaskExecutor");
			taskInfoMap.put("schedulerTime", System.currentTimeMillis());
			taskInfoMap.put("poolName", "patchPool");
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(ComplianceNSTask.class.getCanonicalName(), taskInfoMap, properties);
			queueLogger.log(Level.INFO, "Patch Management : Patch Data Fetching for" + deviceList + " successfully initiated!!!");
		} catch (Exception ex) {
			SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception during initiating on demand scan : " + deviceList, ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores the two flags and a timestamp in seconds, then regenerates the settings XML. Example:
	 * System.currentTimeMillis() of 1700000000123 is stored as "1700000000". Each helper catches
	 * its own errors, so the XML is regenerated even if one write failed.
	 */
	public static void updateDiffSettings (String enableDiff, String enableOneTimeFull){
		try {
			ComplianceSummaryUtil.addOrUpdateCISDBDetails("ENABLE_DIFF_SCAN", enableDiff);
			ComplianceSummaryUtil.addOrUpdateCISDBDetails("ENABLE_ONE_TIME_FULL_SCAN", enableOneTimeFull);
			ComplianceSummaryUtil.addOrUpdateCISDBDetails("FULL_SCAN_UPDATED_TIME", Long.toString(System.currentTimeMillis()/1000));
			ComplianceSummaryUtil.generateDiffScanSettingsXML();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upsert by PARAM_NAME: a new row is added when none matches, otherwise the first matching row
	 * gets the new value. Errors are only printed.
	 */
	public static void addOrUpdateCISDBDetails (String paramName, String paramValue){
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CISDBDetails"));
		    selectQuery.addSelectColumn(Column.getColumn("CISDBDetails", "*"));
		    Criteria criteria = new Criteria(Column.getColumn("CISDBDetails", "PARAM_NAME"), paramName,QueryConstants.EQUAL);
		    selectQuery.setCriteria(criteria);
		    DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		    if(dataObject != null){
		    	if(dataObject.isEmpty()){
		    		Row row = new Row("CISDBDetails");
			    	row.set("PARAM_NAME", paramName);
			    	row.set("PARAM_VALUE", paramValue);
			    	dataObject.addRow(row);
		    	}else{
		    		Row row = dataObject.getFirstRow("CISDBDetails");
		    		row.set("PARAM_VALUE", paramValue);
		    		dataObject.updateRow(row);
		    	}
		    	if(dataObject != null && !dataObject.isEmpty())
				DataAccess.update(dataObject);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the three diff-scan settings and, if any exist, writes them to
	 * compliance-diff-scan-settings.xml under the client-data compliance-resources folder,
	 * registers that file in global metadata and regenerates the global metadata. When none are
	 * stored, nothing is written. Errors are only printed.
	 */
	public static void generateDiffScanSettingsXML() {
		try {
			SelectQuery query = new SelectQueryImpl(new Table("CISDBDetails"));
			Criteria criteria = new Criteria(Column.getColumn("CISDBDetails", "PARAM_NAME"), new String[]{"ENABLE_DIFF_SCAN", "ENABLE_ONE_TIME_FULL_SCAN", "FULL_SCAN_UPDATED_TIME"}, QueryConstants.IN);
		    query.setCriteria(criteria);
		    query.addSelectColumn(new Column("CISDBDetails", "PARAM_ID"));
		    query.addSelectColumn(new Column("CISDBDetails", "PARAM_NAME"));
		    query.addSelectColumn(new Column("CISDBDetails", "PARAM_VALUE"));
		    DataObject dobj = SyMUtil.getPersistence().get(query);
		    if(!dobj.isEmpty()){
		    	String filePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data" + File.separator +  "compliance-resources" + File.separator + "compliance-diff-scan-settings.xml";
		    	 DCMetaDataUtil.getInstance().generateXML(dobj,filePath, "compliance-diff-scan-settings" );
		    	 DCMetaDataUtil.getInstance().addOrUpdateGlobalMetaData("compliance-diff-scan-settings", 0, "compliance-diff-scan-settings.xml", "client-data/compliance-resources", 10, 1);
         		 DCMetaDataUtil.getInstance().generateGlobalMetaData();
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return The CIS_LAST_RELEASE_TIME value stored in StaticCrawlerParams, or -1 if it is not available
	 */
	public Long getPrevSyncTime() {
		// Reads the value through a raw RelationalAPI connection; the stored text is parsed as a
		// long, and -1 is returned when the row is absent, empty or unparseable, since every
		// exception is swallowed.
		long prevSyncTime = -1;
		Connection conn = null;
		DataSet ds = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("StaticCrawlerParams"));
			Column col = new Column("StaticCrawlerParams", "PARAM_VALUE");
			sq.addSelectColumn(col);
			Criteria criteria = new Criteria(Column.getColumn("StaticCrawlerParams", "PARAM_NAME"), new String("CIS_LAST_RELEASE_TIME"), QueryConstants.EQUAL);
			sq.setCriteria(criteria);
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sq, conn);
			if (ds != null && ds.next()) {
				prevSyncTime = Long.valueOf((String) ds.getValue(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The connection and data set are closed here whether or not the query succeeded;
				// a failure while closing is logged at debug level only.
				if (conn != null) {
					conn.close();
				}
				if (ds != null) {
					ds.close();
				}
			} catch (Exception e) {
				SyMLogger.debug(this.logger, "ComplianceSummaryUtil", "getPrevSyncTime", "Could not close the connection!!" + e);
			}
		}
		return prevSyncTime;
	}

	/**
	 * Inserts the parameter when no row has this name, otherwise updates the first matching row.
	 * The insert uses ON_DUPLICATE_PK_UPDATE, so a primary-key clash turns into an update.
	 * Failures are logged at WARNING and not rethrown.
	 */
	public void updateCISReportParameter(String paramName, String paramValue) {
		try {
			Column col = Column.getColumn("CISDBDetails", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL);
			DataObject symParamDO = SyMUtil.getPersistence().get("CISDBDetails", criteria);

			if (symParamDO.isEmpty()) {
				InsertQueryImpl insertQuery = new InsertQueryImpl("CISDBDetails", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
				Row symParamRow = new Row("CISDBDetails");
				symParamRow.set("PARAM_NAME", paramName);
				symParamRow.set("PARAM_VALUE", paramValue);
				insertQuery.addRow(symParamRow);
				DataAccess.add(insertQuery);
				this.logger.log(Level.FINER, "Parameter added in DB:- param name: " + paramName + "  param value: " + paramValue);
			} else {
				Row symParamRow = symParamDO.getFirstRow("CISDBDetails");
				symParamRow.set("PARAM_VALUE", paramValue);
				symParamDO.updateRow(symParamRow);
				SyMUtil.getPersistence().update(symParamDO);
				this.logger.log(Level.FINER, "Parameter updated in DB:- param name: " + paramName + "  param value: " + paramValue);
			}
		} catch (Exception ex) {
			this.logger.log(Level.WARNING, "Caught exception while updating Parameter:" + paramName + " in DB.", ex);
		}
	}
	
	/**
	 * Returns the stored PARAM_VALUE for the name, or null both when no row exists and when the
	 * read fails, so callers cannot tell these cases apart.
	 */
	public String getCISDBParameter(String paramKey) {
		try {
			
			Column col = Column.getColumn("CISDBDetails", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
			DataObject sharefolderDO = DataAccess.get("CISDBDetails", criteria);
			if (sharefolderDO.isEmpty())
				return null;
			Row sfrow = sharefolderDO.getFirstRow("CISDBDetails");
			String paramValue = (String) sfrow.get("PARAM_VALUE");
			return paramValue;
		}
		catch(Exception ex){
			this.logger.log(Level.WARNING, "Caught exception while retrieving CIS DB Parameter:" + paramKey + " from DB.", ex);
			return null;
		}
	}
	

}
