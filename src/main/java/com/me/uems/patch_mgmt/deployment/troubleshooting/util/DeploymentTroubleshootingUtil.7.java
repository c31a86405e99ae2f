package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps per-collection troubleshooting state in TSCOLLNCALCULATEDTIME: the in-progress flag, the
 * last calculated time and post-sync data. Most methods catch exceptions, log them and return a
 * default value.
 */
public class DeploymentTroubleshootingUtil {
	private static final Logger logger = Logger.getLogger("PatchManagementLogger");
	
	/**
	 * Returns null when the collection has no row, so callers must tell "never calculated" from
	 * false. Stored time 1,000,000 ms is due for recalculation from 2,800,000 ms on. A row without
	 * LAST_CALCULATED_TIME fails unboxing and ends in the catch as false.
	 */
	public Boolean isCollectionReCalculate(long collectionID) {
		try {

			DataObject dataObject = DataAccess.get("TSCOLLNCALCULATEDTIME", new Criteria(Column.getColumn("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), (Object) collectionID, 0));

			logger.log(Level.FINEST, "tsPreDataLastCalculatedTime CollectionId {0} and DataObject : {1}", new Object[] { collectionID, dataObject });
			if (dataObject.isEmpty()) {
				return null;
			}
			Row row = dataObject.getFirstRow("TSCOLLNCALCULATEDTIME");
			// recalculate once the stored data is 30 minutes old
			if ((Long) row.get("LAST_CALCULATED_TIME") + 1800000L <= System.currentTimeMillis()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in isCollectionReCalculate : ", e);
			return false;
		}
	}

	/**
	 * Returns -1 when there is no row or the read fails. A row with no stored time returns null
	 * instead.
	 */
	public Long tsPreDataLastCalculatedTime(long collectionID) {
		try {
			DataObject dataObject = DataAccess.get("TSCOLLNCALCULATEDTIME", new Criteria(Column.getColumn("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), (Object) collectionID, 0));
			if (!dataObject.isEmpty()) {
				return (Long) dataObject.getFirstRow("TSCOLLNCALCULATEDTIME").get("LAST_CALCULATED_TIME");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in tsPreDataLastCalculatedTime : ", e);
		}
		return -1L;
	}

	/**
	 * Returns 2 for an APD collection and 1 otherwise, including when the check throws.
	 */
	public static int getManualOrAPDCollectionType(long collectionID) {
		boolean flag = false;
		try {
			flag = new ConfigurationUtil().isAPDCollection(collectionID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while checking collection id", e);
		}
		if (flag)
			return 2;
		else
			return 1;
	}

	public DataObject getAgentLastContactDO(HashMap parameterMap) throws DataAccessException, Exception {
		Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		return getAgentLastContactDO(loginId, parameterMap);
	}

	/**
	 * parameterMap must hold "collectionID" and "errorGroupID" as numeric strings. A missing or
	 * non-numeric value throws NumberFormatException.
	 */
	public DataObject getAgentLastContactDO(Long loginId, HashMap parameterMap) throws DataAccessException {
		Criteria scopeCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);

		Long collnId = Long.valueOf((String) parameterMap.get("collectionID"));
		Long errId = Long.valueOf((String) parameterMap.get("errorGroupID"));

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
		
		Criteria criteria1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), 0);
		Criteria criteria2 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), 0);
		Criteria criteria3 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collnId, 0);
		Criteria criteria4 = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), errId, 0);
		// Collection and error group filters sit in this join condition, not in the WHERE
		// criteria.
		selectQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", criteria1.and(criteria2.and(criteria3.and(criteria4))), 2));

		selectQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("CollnToResources", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 2));
		selectQuery.addJoin(new Join("CollnToResources", "AgentContact", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("CollnToResources", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("CollnToResources", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("Computer", "Platform", new String[] { "OS_PLATFORM" }, new String[] { "PLATFORM_ID" }, 2));
		selectQuery.addJoin(new Join("CollnToResources", "ResourceMACIP", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 1));
		selectQuery.addJoin(new Join("CollnToResources", "ResourceLiveStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));

		List<Column> columns = new ArrayList<Column>();
		columns.add(new Column("AgentContact", "RESOURCE_ID"));
		columns.add(new Column("AgentContact", "LAST_CONTACT_TIME"));
		selectQuery.addSelectColumns(columns);

		// Stays null when no customer id is set for the current request.
		Criteria customerIdCri = null;
		if (CustomerInfoUtil.getInstance().getCustomerId() != null) {
			customerIdCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0);
		}
		Criteria finalCriteria = scopeCriteria.and(customerIdCri);
		selectQuery.setCriteria(finalCriteria);
		// This has to run after setCriteria, because it reads the query's current criteria and
		// ANDs the user filter onto it. Called earlier, its filter would be overwritten by the
		// setCriteria call.
		selectQuery = getQueryJoiningUserResource(selectQuery, loginId);
		DataObject lastContactDO = SyMUtil.getPersistence().get(selectQuery);

		return lastContactDO;
	}

	/**
	 * A null loginId, or a user with the All_Managed_Computer role, gets the query unchanged.
	 * Other users are limited to resources mapped to their login through ManagedComputer, so the
	 * query must already join ManagedComputer. The query passed in is changed and returned.
	 */
	public SelectQuery getQueryJoiningUserResource(SelectQuery query, Long loginId) {
		Criteria criteria = query.getCriteria();

		if (loginId != null && !DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
			query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			Criteria cUser = new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginId, 0);
			if (criteria != null) {
				criteria = criteria.and(cUser);
			} else {
				criteria = cUser;
			}
		}
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * Inserts the collection's row if it is absent, otherwise updates it. LAST_CALCULATED_TIME is
	 * written only for a positive lastSyncedTime, so 0 or less keeps the old value, or leaves a
	 * new row without one. POST_SYNC_REQUIRED starts false only on insert.
	 */
	public void addOrUpdateCalculationInProgress(long collectionID, boolean inProgress, long lastSyncedTime) {
		Criteria criteria = new Criteria(Column.getColumn("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), (Object) collectionID, 0);
		try {
			DataObject dataObject = DataAccess.get("TSCOLLNCALCULATEDTIME", criteria);

			logger.log(Level.FINEST, "addOrUpdateCalculationInProgress CollectionId : {0} , inProgress : {1} , LastSyncedTime : {2} and DataObject : {3}", new Object[] { collectionID, inProgress, lastSyncedTime, dataObject });
			if (dataObject.isEmpty()) {
				Row row = new Row("TSCOLLNCALCULATEDTIME");
				row.set("COLLECTION_ID", collectionID);
				row.set("INPROGRESS", inProgress);
				row.set("POST_SYNC_REQUIRED", false);
				row.set("POST_SYNC_UPDATED_TIME", -1);
				Long currentTime = System.currentTimeMillis();
				row.set("POST_SYNC_UPDATED_TIME", -1);

				if (lastSyncedTime > 0L) {
					row.set("LAST_CALCULATED_TIME", lastSyncedTime);
				}

				dataObject.addRow(row);
			} else {
				Row row = dataObject.getFirstRow("TSCOLLNCALCULATEDTIME");
				row.set("INPROGRESS", inProgress);
				if (lastSyncedTime > 0L) {
					row.set("LAST_CALCULATED_TIME", lastSyncedTime);
				}
				dataObject.updateRow(row);
			}
			DataAccess.update(dataObject);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in addOrUpdateCalculationInProgress : ", e);
		}
	}

	/**
	 * False when the collection has no row or the read fails.
	 */
	public boolean isSyncInProgress(long collectionID) {
		Criteria criteria = new Criteria(Column.getColumn("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), (Object) collectionID, 0);
		try {
			DataObject dataObject = DataAccess.get("TSCOLLNCALCULATEDTIME", criteria);
			logger.log(Level.FINEST, "isSyncInProgress : CollectionID : {0} and DataObject : {1}", new Object[] { collectionID, dataObject });
			if (dataObject.isEmpty()) {
				return false;
			}
			return (Boolean) dataObject.getFirstRow("TSCOLLNCALCULATEDTIME").get("INPROGRESS");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in isSyncInProgress : ", e);
			return false;
		}
	}


	/**
	 * Does nothing unless troubleshooting is still off and the licence is registered. The
	 * threshold comes from the patch DB parameter first, then the crawler parameter, then 1000. It
	 * is enabled when the licensed computer count is at least that threshold. For example, a
	 * 1500-computer licence with neither parameter set is enabled, but with a DB parameter of 2000
	 * it is not. Returns false only when reading or parsing a threshold throws, and true in every
	 * other case, including when nothing changed.
	 */
	public Boolean enableOrDisableDeploymentTroubleShooting() {
		if (!isTroubleShootEnabled()) {

			if (LicenseProvider.getGeneralLicenseAPI().isRegisteredLicense()) {
				String noOfComputerFromLicense = LicenseProvider.getInstance().getNoOfComutersManaged();
				logger.log(Level.INFO, " Deployment TroubleShooting Enable or Disable");
				Boolean isEnabled = false;
				int noOfMachineCountFromDB = 0;

				if (noOfComputerFromLicense.equalsIgnoreCase("LicenseConstants.UNLIMITED")) {
					isEnabled = true;
				} else {
					// This parse is outside the try, so a non-numeric licence count throws to the
					// caller.
					int noOfComputer = Integer.parseInt(noOfComputerFromLicense);

					try {
						String patchDBParamValue = PatchUtil.getInstance().getPatchDBParameter("TS_DEPLOY_ENABLE_COUNT");
						String patchCrawlerParamValue = EPMPatchUtil.getInstance().getPatchCrawlerParamsValue("TS_DEPLOY_PROBLEMATIC_COUNT");

						if (patchDBParamValue != null) {

							noOfMachineCountFromDB = Integer.parseInt(patchDBParamValue);
							if (noOfComputer >= noOfMachineCountFromDB) {
								isEnabled = true;
							}
						} else if (patchCrawlerParamValue != null) {

							noOfMachineCountFromDB = Integer.parseInt(patchCrawlerParamValue);
							if (noOfComputer >= noOfMachineCountFromDB) {
								isEnabled = true;
							}
						}

						else if ((noOfComputer >= 1000L)) {
							isEnabled = true;
						}
					} catch (Exception e) {
						logger.log(Level.WARNING, " Exception enableOrDisableDeploymentTroubleShooting : ", e);
						return false;
					}
				}

				// The outcome is stored as the string "true" or "false", whichever way the check
				// went.
				addOrUpdateIsTroubleShootEnabled(isEnabled.toString()); 

				if (isEnabled) {
					MessageProvider.getInstance().unhideMessage("PATCH_DEPLOYMENT_TROUBLESHOOTING_MSG");
				}
			}
		}
		logger.log(Level.INFO, " Deployment TroubleShooting Enable or Disable Exit");
		return true;
	}

	/**
	 * Returns true when the crawler's priority time differs from the stored static value, and
	 * copies it across so the next call returns false. A missing static value counts as a change.
	 * A crawler value of null or "0" means no update yet. The comparison ignores case.
	 */
	public boolean checkIfPriorityChangedForTS() {
		try {
			String timeVersion = PatchUtil.getPatchCrawlerParameter("EPM_ERROR_GROUP_PRIORITY_UPDATED_TIME");
			if ((timeVersion == null) || timeVersion.equalsIgnoreCase("0")) {
				logger.log(Level.FINEST, "Priority Time Not Updated by Crawler");
				return false;
			}
			DBCrawlerSyncUtil.getInstance();
			String serverTimeVersion = DBCrawlerSyncUtil.getStaticCrawlerParam("EPM_ERROR_UPDATED_TIME");
			if (serverTimeVersion == null) {
				logger.log(Level.FINEST, "Priority Time Not Available in StaticCrawler Table");
				DBCrawlerSyncUtil.updateStaticCrawlerParam("EPM_ERROR_UPDATED_TIME", timeVersion);
				return true;
			}
			if (timeVersion.equalsIgnoreCase(serverTimeVersion)) {
				logger.log(Level.FINEST, "There is No Version Difference for CrawlerParams and StaticCrawlerParams");
				return false;
			}
			logger.log(Level.INFO, "Priority change for EPMError groups detected. Updating version in Static Crawler Params");
			DBCrawlerSyncUtil.updateStaticCrawlerParam("EPM_ERROR_UPDATED_TIME", timeVersion);
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error while checking Priority error group change in server.",e);
			return false;
		}

	}

	/**
	 * No row, or a read error, gives false. If several rows match, the last one read wins. A null
	 * value fails unboxing and is caught as false.
	 */
	public boolean checkIfPostSyncApplicableForCollection(Long collectionId) {
		boolean recalculationRequired = false;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TSCOLLNCALCULATEDTIME"));
		selectQuery.addSelectColumn(new Column("TSCOLLNCALCULATEDTIME", "POST_SYNC_REQUIRED"));
		Criteria selectCriteria = new Criteria(new Column("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), collectionId, 0);
		selectQuery.setCriteria(selectCriteria);

		try {
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
			while (ds.next()) {
				recalculationRequired = (Boolean) ds.getValue(1);
			}
		} catch (Exception e) {
			recalculationRequired = false;
			logger.log(Level.WARNING, "Exception in retrieving data from TSCOLLNCalculatedTIME Table ", e);
		}
		return recalculationRequired;
	}

	/**
	 * Stamps every listed collection with one current time in a single update. Failures are only
	 * logged.
	 */
	public void updatePostTSCollnCalculatedtime(Long[] collectionIDS) {
		Criteria criteria = new Criteria(Column.getColumn("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), collectionIDS, 8);

		ArrayList collectionList = new ArrayList<Long>(Arrays.asList(collectionIDS));
		logger.log(Level.INFO, "Update last calculation time for collections : {0}", collectionList);

		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("TSCOLLNCALCULATEDTIME");
			Long currentTime = System.currentTimeMillis();
			updateQuery.setUpdateColumn("POST_SYNC_CALCULATED_TIME", currentTime);
			updateQuery.setCriteria(criteria);
			int noOfRowUpdated = SyMUtil.getPersistence().update(updateQuery);
			logger.log(Level.FINEST, "updatePostTSCollnCalculatedtime UpdateQuery : {0} and NoOfRowUpdated : {1}", new Object[] { RelationalAPI.getInstance().getUpdateSQL(updateQuery), noOfRowUpdated });
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in Updating Post Colln Calculated Time : ", e);
		}
	}

	/**
	 * Resets POST_ERROR_GROUP_ID to 0 and stamps UPDATED_TIME for rows of the given collections
	 * whose post error group is collection based, limited to the pairs in the derived table. All
	 * rows get the same timestamp. A failure is only logged, so callers can't tell it happened.
	 */
	public void updateCollnBasedErrorGroup(int type, Long[] collections) {
		ArrayList<Long> collectionPrint = new ArrayList<>();
		for (Long collectionId : collections) {
			collectionPrint.add(collectionId);
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("PatchDeployedTimeForColln");
		DerivedTable subTable = getResourcesIdsForPostUpdate(type, collections);

		// The column names "PDTFC.COLLECTION_ID" and "PDTFC.RESOURCE_ID" must match the aliases
		// given to the select columns in getResourcesIdsForPostUpdate, or the join finds no
		// columns.
		Criteria joinCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), new Column(subTable.getTableAlias(), "PDTFC.COLLECTION_ID"), 0);
		joinCriteria = joinCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), new Column(subTable.getTableAlias(), "PDTFC.RESOURCE_ID"), 0));
		updateQuery.addJoin(new Join(Table.getTable("PatchDeployedTimeForColln"), subTable, joinCriteria, 2));

		Criteria updateCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), collections, 8);
		updateCriteria = updateCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.COLLECTION_BASED_ERROR_GROUPS,
				8));
		updateQuery.setCriteria(updateCriteria);
		Long updateTime = System.currentTimeMillis();
		updateQuery.setUpdateColumn("POST_ERROR_GROUP_ID", 0);
		updateQuery.setUpdateColumn("UPDATED_TIME", updateTime);

		try {
			// The SQL is rendered once and that same text is both logged and executed, so the log
			// shows exactly what ran.
			String query = RelationalAPI.getInstance().getUpdateSQL(updateQuery);
			logger.log(Level.INFO, "Update query for collection: {0} and error groupid 9,14 is: {1}", new Object[] { collectionPrint, query });
			RelationalAPI.getInstance().executeUpdate(query, new Object[0]);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Issue in updating PatchDeployedTimeForColln for Trouble shooting posterror group id 9,14", e);
			logger.log(Level.SEVERE, "Update failed for Deployment TS Task for the following collections : {0}", collectionPrint);
		}

	}

	/**
	 * Builds the derived table of (collection, resource) pairs from the given collections whose
	 * post error group is collection based and that have no match in getSubQueryForUpdate.
	 * updateCollnBasedErrorGroup resets only these pairs.
	 */
	public DerivedTable getResourcesIdsForPostUpdate(int type, Long[] collections) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
		DerivedTable subTable = getSubQueryForUpdate(type, collections);

		// The "PDTC." names must match the column aliases of the query that getSubQueryForUpdate
		// builds.
		Criteria joinCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), new Column(subTable.getTableAlias(), "PDTC.COLLECTION_ID"), 0);
		joinCriteria = joinCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), new Column(subTable.getTableAlias(), "PDTC.RESOURCE_ID"), 0));
		selectQuery.addJoin(new Join(Table.getTable("PatchDeployedTimeForColln"), subTable, joinCriteria, 1));

		Criteria updateCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), collections, 8);
		updateCriteria = updateCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.COLLECTION_BASED_ERROR_GROUPS,
				8));
		// keep only rows that have no match in the sub query
		updateCriteria = updateCriteria.and(new Criteria(new Column(subTable.getTableAlias(), "PDTC.RESOURCE_ID"), null, 0));

		selectQuery.setCriteria(updateCriteria);
		selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "COLLECTION_ID", "PDTFC.COLLECTION_ID"));
		selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "RESOURCE_ID", "PDTFC.RESOURCE_ID"));

		return new DerivedTable("ResourceTableDerived", selectQuery);

	}

}
