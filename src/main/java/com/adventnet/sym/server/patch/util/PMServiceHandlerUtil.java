/*
 * Computes per-branch-office patch summaries and publishes branch metadata. Separately builds the
 * scan-data XML files and archives kept under the client data directory. For a summary run,
 * updateBOPatchSummary reads the instance fields toCalcBOIDSet and patchIDArray. For each office
 * it either copies the summary of a technician mapped to that office alone, or recomputes it in
 * order: affected-system counts, then missing and installed statuses derived from those counts,
 * then report totals derived from the statuses. Later steps clear stale download failures, refresh
 * language sets, write branch XML and remove the offices from SummaryReqBO. The static methods
 * assemble scan data objects from the EPM persistence, write and compress files, and record what
 * was written in PatchScanData and LocalPMProductLastUpdated.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.sym.server.admin.SoMUtil;
import java.util.List;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import java.util.Properties;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import java.io.File;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMScanUtil;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import java.io.OutputStream;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/**
 * Instance methods work on the per-run fields declared below, while the static methods use no
 * instance state, only the loggers and their arguments.
 */
public class PMServiceHandlerUtil {
    
    /**
     * Used by the static scan-data and cleanup methods through java.util.logging directly.
     */
    private static final Logger logger = Logger.getLogger("PMServiceHandlerUtil");
	/**
	 * Used through SyMLogger by the branch-office summary methods, which tag each message with a
	 * source class and method name.
	 */
	private static final Logger LOGGER = Logger.getLogger("PatchReportsLogger");
	/**
	 * Passed as the source-class tag in some SyMLogger calls; other calls pass the same text as a
	 * literal.
	 */
	private static final String SOURCE_CLASS = "BOSummaryUtil";
    
	/**
	 * Holds 206, the same value the failed pass in updateTechScannedSystem compares
	 * DEPLOY_STATUS_ID against as a literal.
	 */
	private final int FAILED = 206;
    /**
     * Each lock is built with new Integer, so it is a distinct object and never the cached
     * instance that Integer.valueOf or autoboxing would return. Being static, each lock serializes
     * its method across all instances of this class.
     */
    private static final Integer HEALTH_CALC_LOCK = new Integer(4);
	private static final Integer MANAGED_COMP_COUNT_LOCK = new Integer(5);
    private static final Integer PATCH_COUNT_LOCK = new Integer(6);
	
	/**
	 * Branch offices to summarize. updateBOPatchSummary copies the set to an array at the start;
	 * when the set is empty the run only writes its start and end log lines.
	 */
	private HashSet<Long> toCalcBOIDSet = new HashSet<Long>();
	private HashSet<Long> toCalcTechIDSet;
	private HashSet<Long> toCalcCustIDSet;
	/**
	 * When null, updateAffectedSystemCount rebuilds counts for every not-superseded supported
	 * patch of the offices. When set, only these patches are rebuilt and only their rows are
	 * deleted.
	 */
	private Long[] patchIDArray;
	
    /**
     * Runs a one-time cleanup of packages whose names match a LIKE pattern. For each product
     * owning such packages, the product's highest-numbered remaining package gets status 224 in
     * PackageDownloadStatus. The matched packages are then deleted from PackageInfo and
     * PackageDownloadStatus.
     */
    public static void cleanUpImproperLinuxDependencies(){
        try {
            // The parameter defaults to an empty string when absent, and that is the only value
            // that lets the cleanup run.
            String Improper_Package_CleanUp = PatchUtil.getPatchDBParameter("Improper_Package_CleanUp","");
            
            // Any non-empty value stops later calls here, including the "false" written at the end
            // of a successful run, so the cleanup completes at most once.
            if(!Improper_Package_CleanUp.isEmpty()){
                return;
            }
            
            logger.log(Level.INFO,"In cleanUpLinuxIncorrectDependencies");
            
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageInfo"));
            selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PRODUCT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_NAME"));
            // Only rows matching this pattern are treated as affected; their product and package
            // IDs feed every later step.
            selectQuery.setCriteria(new Criteria(Column.getColumn("PackageInfo", "PACKAGE_NAME"),"*%*",QueryConstants.LIKE));
            
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator =  dataObject.getRows("PackageInfo");
            
            // A set, so a product owning several matched packages is handled once: packages 4 and
            // 5 of product 2 give affectedProducts {2} and affectedPackages [4, 5].
            HashSet affectedProducts = new HashSet();
            ArrayList affectedPackages = new ArrayList();
            while(iterator.hasNext()){
                Row row = (Row)iterator.next();
                affectedProducts.add(row.get("PRODUCT_ID"));
                affectedPackages.add(row.get("PACKAGE_ID"));
            }
            
            ArrayList notAffectedPackTobeRedload = new ArrayList();
            
            // One package per product is chosen; a product with no unmatched package contributes
            // -1 to the list.
            for(Object productID : affectedProducts){
                notAffectedPackTobeRedload.add(getNotAffectDepPackage((Long) productID, affectedPackages));
            }
            
            // The status update runs before the deletes. It only touches packages outside the
            // matched set, because getNotAffectDepPackage excludes them.
            UpdateQuery updateQuery = new UpdateQueryImpl("PackageDownloadStatus");
            updateQuery.setCriteria(new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"),notAffectedPackTobeRedload.toArray(),QueryConstants.IN));
            updateQuery.setUpdateColumn("STATUS_ID", 224);
            SyMUtil.getPersistence().update(updateQuery);
            
            // Matched packages are removed first from PackageInfo and then from
            // PackageDownloadStatus, both by the same ID list.
            DeleteQuery deleteQuery = new DeleteQueryImpl("PackageInfo");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"),affectedPackages.toArray(),QueryConstants.IN));
            SyMUtil.getPersistence().delete(deleteQuery);
            
            deleteQuery = new DeleteQueryImpl("PackageDownloadStatus");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"),affectedPackages.toArray(),QueryConstants.IN));
            SyMUtil.getPersistence().delete(deleteQuery);
            
            // Written only after every delete has succeeded. An exception earlier skips this line,
            // so the next call repeats the whole cleanup.
            PatchUtil.getInstance().setPatchDBParam("Improper_Package_CleanUp","false");
            
            logger.log(Level.INFO,"{0} Improper Linux dependency package cleaned up",new Object[]{affectedPackages});
            
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in cleanUpLinuxIncorrectDependencies",e);
        }
    }

    /**
     * Returns the highest PACKAGE_ID of the product that is not in affectedPackages, or -1 when
     * none exists. Example: a product with packages 5, 9 and 12, where 12 is affected, gives 9.
     */
    private static Long getNotAffectDepPackage(Long productID,ArrayList affectedPackages) throws Exception{
        Long packageID = -1L;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageInfo"));
        selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"),affectedPackages.toArray(),QueryConstants.NOT_IN);
        criteria = criteria.and(new Criteria(Column.getColumn("PackageInfo", "PRODUCT_ID"),productID,QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        // A one-row range over a descending sort on PACKAGE_ID is what selects the highest ID.
        selectQuery.setRange(new Range(0, 1));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"), Boolean.FALSE.booleanValue()));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if(!dataObject.isEmpty()){
            Row row = dataObject.getFirstRow("PackageInfo");
            packageID = (Long) row.get("PACKAGE_ID");
        }
        
        return packageID;
    }
    /**
     * Returns a map from patch ID to STATUS_VERSION for the office's status-202 rows in
     * BOAffPatchStatus, the status this class writes for missing patches. On a query error the map
     * holds whatever was read before the error, possibly nothing.
     */
    private HashMap<Long, Long> getBOMissingPatchVersion(Long boID){
    	
    	String sourceMethod = "getBOMissingPatchVersion";
    	HashMap<Long, Long> versionMap = new HashMap<Long, Long>();
    	
    	SelectQuery query = new SelectQueryImpl(Table.getTable("BOAffPatchStatus"));
		query.addSelectColumn(Column.getColumn("BOAffPatchStatus", "PATCH_ID"));
		query.addSelectColumn(Column.getColumn("BOAffPatchStatus", "STATUS_VERSION"));
		
		Criteria boIDCriteria = new Criteria (Column.getColumn("BOAffPatchStatus", "BRANCH_OFFICE_ID"), boID, QueryConstants.EQUAL);
		Criteria statusCriteria = new Criteria (Column.getColumn("BOAffPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL);
		
		query.setCriteria(boIDCriteria.and(statusCriteria));
		
		Connection conn = null;
    	DataSet ds = null;
    	try{
    		conn = RelationalAPI.getInstance().getConnection();
    		ds = RelationalAPI.getInstance().executeQuery(query, conn);
    		if(ds != null){
    			while(ds.next()){
    				// Positions 1 and 2 follow the select order PATCH_ID, STATUS_VERSION.
    				versionMap.put((Long)ds.getValue(1), (Long)ds.getValue(2));
    			}
    		}
    	}
    	catch(Exception ex){
    		SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Exception in " + sourceMethod , ex);
    	}
    	finally{
    		// Both resources are closed here whatever happened; a failure while closing is only
    		// logged.
    		try {
    			if(ds != null){
    				ds.close();
    			}
    			if(conn != null){
					conn.close();
				}
			} catch (Exception e) {
				SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Exception in " + sourceMethod , e);
			}
    		
    	}
    	return versionMap;
    }
    /**
     * Rewrites all BOAffPatchStatus rows of one office: missing patches get status 202 and
     * installed ones 201. A patch that was already missing keeps its earlier STATUS_VERSION, while
     * newly missing and installed patches get the current time. The caller's missingPatches set is
     * modified.
     */
    private void addOrUpdateBOAffPatchStatus(Long boID, HashSet<Long> missingPatches, HashSet<Long> installedPatches) {
    	String sourceMethod = "updateBOToLanguageRel";

		try {
    		Criteria affStatusBOCriteria = new Criteria (Column.getColumn("BOAffPatchStatus", "BRANCH_OFFICE_ID"), boID, QueryConstants.EQUAL);
			// Old versions must be read before the delete below removes the rows that hold them.
			HashMap<Long, Long> oldMissingVersionMap = getBOMissingPatchVersion(boID);
			// Every row of the office is deleted, whatever its status. If both sets are empty
			// nothing is written back, leaving the office with no rows.
			DataAccess.delete("BOAffPatchStatus", affStatusBOCriteria);

			if(missingPatches.size() > 0 || installedPatches.size() > 0 ) {
				// keySet is a view of the map, so retainAll also removes entries from
				// oldMissingVersionMap. Example: old missing {1, 2} and new missing {2, 3} leave
				// the map holding only patch 2 with its old version.
				Set oldMissingPatches = oldMissingVersionMap.keySet();
				oldMissingPatches.retainAll(missingPatches);

				// Continuing the example, missingPatches becomes {3}, so only patches missing now
				// but not before receive a fresh version.
				missingPatches.removeAll(oldMissingPatches);

				// count is shared by all three loops. A batch is flushed once it exceeds 1000, so
				// each flushed batch holds 1001 rows; the remainder is written after the loops.
				int count = 0;
				DataObject boStatusDO = new WritableDataObject();
				for (Long patchID : missingPatches) {
					if (count > 1000) {
						DataAccess.add(boStatusDO);
						boStatusDO = new WritableDataObject();
						count = 0;
					}
					Row boStatusRow = new Row("BOAffPatchStatus");

					boStatusRow.set("BRANCH_OFFICE_ID", boID);
					boStatusRow.set("PATCH_ID", patchID);
					boStatusRow.set("STATUS_ID", Integer.valueOf(202));
					// Each new row reads the clock separately, so versions within one call can
					// differ by a few milliseconds.
					boStatusRow.set("STATUS_VERSION", System.currentTimeMillis());
					boStatusDO.addRow(boStatusRow);

					count++;
				}

				for (Long patchID : installedPatches) {
					if (count > 1000) {
						DataAccess.add(boStatusDO);
						boStatusDO = new WritableDataObject();
						count = 0;
					}
					Row boStatusRow = new Row("BOAffPatchStatus");

					boStatusRow.set("BRANCH_OFFICE_ID", boID);
					boStatusRow.set("PATCH_ID", patchID);
					boStatusRow.set("STATUS_ID", Integer.valueOf(201));
					boStatusRow.set("STATUS_VERSION", System.currentTimeMillis());
					boStatusDO.addRow(boStatusRow);

					count++;
				}

				// Only patches missing both before and now remain in the map (patch 2 in the
				// example), and they are re-added with their original STATUS_VERSION. A patch
				// missing before but not now (patch 1) is dropped.
				for (Map.Entry<Long, Long> missingEntry : oldMissingVersionMap.entrySet()) {
					if (count > 1000) {
						DataAccess.add(boStatusDO);
						boStatusDO = new WritableDataObject();
						count = 0;
					}
					Row boStatusRow = new Row("BOAffPatchStatus");

					boStatusRow.set("BRANCH_OFFICE_ID", boID);
					boStatusRow.set("PATCH_ID", missingEntry.getKey());
					boStatusRow.set("STATUS_ID", Integer.valueOf(202));
					boStatusRow.set("STATUS_VERSION", missingEntry.getValue());
					boStatusDO.addRow(boStatusRow);

					count++;
				}
				DataAccess.add(boStatusDO);
			}
		}
		catch (Exception ex) {
			// The delete is already committed when a later add fails, so an error leaves the
			// office with only the batches written so far until the next run.
			SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod,
					"Exception in " + sourceMethod, ex);
		}
	}
	/**
	 * Returns those of the given offices whose BranchOfficeDetails row has HAS_MASTERAGENT true;
	 * the XML generators write files only for these offices. On a DataAccessException the list is
	 * returned with whatever was read so far.
	 */
	private ArrayList<Long> getBranchIDWithDS(ArrayList branchOfficeIDArray) {
		String sourceMethod = "getBranchIDWithDS";
		ArrayList<Long> branchesWithDS = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));

			Criteria boCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOfficeIDArray.toArray(), QueryConstants.IN);
			Criteria dsCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.valueOf(true), QueryConstants.EQUAL);
			query.setCriteria(boCriteria.and(dsCriteria));
			DataObject branchOfficeDO = DataAccess.get(query);
			if(!branchOfficeDO.isEmpty()){
				Iterator iter = branchOfficeDO.getRows("BranchOfficeDetails");
				while (iter.hasNext()) {
					Row branchOfficeRow = (Row) iter.next();
					Long branchOfficeID = (Long) branchOfficeRow.get("BRANCH_OFFICE_ID");
					branchesWithDS.add(branchOfficeID);
				}
			}
		}
		catch (DataAccessException ex) {
			SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod,
					"Exception in " + sourceMethod, ex);
		}
		return branchesWithDS;
	}
	/**
	 * Summarizes every office in toCalcBOIDSet in the order fixed below. An exception in any step
	 * is logged and skips all later steps for all offices.
	 */
	public void updateBOPatchSummary () {
		 String sourceMethod = "updateBOPatchSummary";
		 Long[] boIDArray = toCalcBOIDSet.toArray(new Long[toCalcBOIDSet.size()]);
		 ArrayList<Long> notSummaryGeneratedBo = new ArrayList<>();
		 try {
			 SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "BOSummary STARTS for BOIDs : "+Arrays.toString(boIDArray));
			if (toCalcBOIDSet.size() > 0) {
					for(Long boID : boIDArray) {
						// An office with a technician mapped to that office alone has the
						// technician's tables copied; other offices are collected for a full
						// recompute.
						Long techID = getClonableTechIDForBOID(boID);
						if(techID != null) {
							cloneTechSummaryToBO(techID,boID);
						}
						else {
							notSummaryGeneratedBo.add(boID);
						}
					}
				// These three calls depend on each other. updateAffectedPatchStatus derives
				// statuses from the BOAffSystemCount rows written by updateAffectedSystemCount,
				// and updatePatchReports counts the BOAffPatchStatus rows those statuses produce.
				if(notSummaryGeneratedBo.size()>0) {
					Long[] boIDs = notSummaryGeneratedBo.toArray(new Long[notSummaryGeneratedBo.size()]);
					updateAffectedSystemCount(boIDs,patchIDArray);
					updateAffectedPatchStatus(boIDs);
					updatePatchReports(boIDs);
				}
				
				// Runs after the statuses exist, because a failed download is kept only while the
				// patch, or an actual patch behind a dependency patch, is still missing for the
				// office. It can throw, which ends the run.
				for (Long boID : boIDArray) {
					cleanupFailureStatus(boID);
				}
				
				// Returns offices whose language set changed or whose branch language file is
				// absent. Only those get a new language XML, while patch XML is regenerated for
				// every office.
				ArrayList<Long> langChangedBOID = updateBOToLanguageRel(boIDArray);

				generateBranchPatchesXML(boIDArray);
				generateBranchLanguagesXML(langChangedBOID);
				
				// Runs last, so an exception in any earlier step leaves the offices in
				// SummaryReqBO.
				deleteFromSummaryReqBO(boIDArray);
			}
			 SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "BOSummary ENDS");	
		}
		catch(Exception ex) {
			SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod,"Exception in " + sourceMethod, ex);
		}
	}
	 /**
	  * Deletes by criteria alone; persistence takes the table from the criteria column, so every
	  * SummaryReqBO row of these offices is removed. Failures are logged, not rethrown.
	  */
	 public void deleteFromSummaryReqBO(Long[] boIDs){
	        try{
	        	SyMLogger.info(LOGGER, SOURCE_CLASS, "deleteFromSummaryReqBO", "Deleting BOs: "+Arrays.toString(boIDs)+" from SummaryReqBO table");
	            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SummaryReqBO", "BRANCH_OFFICE_ID"),boIDs,QueryConstants.IN));
	        }
	        catch(Exception e){
	        	SyMLogger.error(LOGGER, SOURCE_CLASS, "deleteFromSummaryReqBO", "Exception when deleting BOs: "+Arrays.toString(boIDs)+" from SummaryReqBO table", e);
	        }
	    }
	 /**
	  * Rebuilds the BOAffSystemCount rows of the offices. updateTechScannedSystem fills
	  * SCANNED_SYSTEM, INSTALLED_SYSTEM and FAILED_SYSTEM per patch and office, the loop below
	  * derives MISSING_SYSTEM, and the old rows are then replaced.
	  */
	 public void updateAffectedSystemCount(Long[] branchOfficeID,Long[] patchIds) {
			String sourceMethod = "updateAffectedSystemCount";
			DataObject dataObject = null;
			HashMap detailsMap = new HashMap();
			try {
				String tableName = "BOAffSystemCount";
				Persistence persistence = SyMUtil.getPersistence();
				dataObject = persistence.constructDataObject();
				SelectQuery sq = null;
				// With no patch list, the query covers all not-superseded supported patches seen
				// on the offices' members. With a list, it covers those patches on any resource,
				// and updateTechScannedSystem adds the office join and filter.
				if(patchIds == null) {
					sq = getNotSupercededAffectedSupportedPatchList(branchOfficeID);
				}
				else {
					sq = getNotSuperceededAndSupportedPatchQuery(patchIds);
				}
				
				// updateTechScannedSystem reads exactly these two keys.
				detailsMap.put("BO_ID",branchOfficeID);
				detailsMap.put("QUERY",sq);
				dataObject = updateTechScannedSystem(dataObject,detailsMap);
				Iterator iterator = dataObject.getRows("BOAffSystemCount");
				while (iterator.hasNext()) {
					Row affectedrow = (Row) iterator.next();
					Integer scanned = (Integer) affectedrow.get("SCANNED_SYSTEM");
					Integer installed = (Integer) affectedrow.get("INSTALLED_SYSTEM");
					// Example: 10 scanned and 7 installed systems give 3 missing. A patch with no
					// installed system has no installed-pass row and counts 0 installed.
					Integer missing = scanned - (installed == null ? 0 : installed);
					affectedrow.set("MISSING_SYSTEM", missing);
					dataObject.updateRow(affectedrow);
				}
				// Old rows of the offices are removed. When a patch list was given, only rows of
				// those patches go, so counts of other patches survive a partial rebuild.
				Criteria deleteCriteria = new Criteria(
						Column.getColumn(tableName, "BRANCH_OFFICE_ID"),
						(Object) branchOfficeID, QueryConstants.IN);
				if(patchIds != null) {
					deleteCriteria = deleteCriteria.and(new Criteria(
							Column.getColumn(tableName, "PATCH_ID"),(Object) patchIds, QueryConstants.IN));
				}
				// The delete runs just before the write, so the persisted rows replace the old
				// ones. removeOldData logs rather than throws, so a failed delete does not stop
				// the write.
				removeOldData(tableName, deleteCriteria);
				persistence.update(dataObject);
			} catch (DataAccessException ex) {
				SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod,
						"Exception in " + sourceMethod, ex);
			} catch (Exception e) {
				SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod,
						"Exception in " + sourceMethod, e);
			}
		}
	 /**
	  * For each office, compares the stored BOToLanguageRel set with the distinct LANGUAGEID
	  * values of its members whose ManagedComputer row has MANAGED_STATUS 61. When the two differ
	  * it rewrites the relation. Returns the offices whose language XML must be regenerated.
	  */
	 private ArrayList updateBOToLanguageRel(Long[] branchOfficeIDArray) throws Exception{
			String sourceMethod = "updateBOToLanguageRel";
			Connection conn = null;
			DataSet dataSet = null;

			ArrayList changedBOList = new ArrayList();
			try {

				for (Long branchOfficeID : branchOfficeIDArray) {

					HashSet<Integer> oldBOLangSet = getExistingBOLang(branchOfficeID);
					HashSet<Integer> newBOLangSet = new HashSet<Integer>();

					// Inner joins keep only members that have both a PatchMgmtOSInfo row and a
					// ManagedComputer row.
					SelectQuery query = new SelectQueryImpl(Table.getTable("BranchMemberResourceRel"));
					query.addJoin(new Join("BranchMemberResourceRel", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
					query.addJoin(new Join("BranchMemberResourceRel", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
					query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID").distinct());

					Criteria boIDCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL);
					Criteria managedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
					query.setCriteria(boIDCriteria.and(managedCriteria));

					// A connection is opened and closed per office; the finally block closes the
					// last handles again.
					conn = RelationalAPI.getInstance().getConnection();
					dataSet = RelationalAPI.getInstance().executeQuery(query, conn);

					if (dataSet != null) {
						while (dataSet.next()) {
							newBOLangSet.add(dataSet.getInt(1));
						}
						dataSet.close();
					}
					conn.close();

					// Worked example: old {1, 2} and new {2, 3}. retainAll makes old {2},
					// removeAll makes new {3}, and addAll below makes old {2, 3}, which equals the
					// new set.
					if (!oldBOLangSet.equals(newBOLangSet)) {
						changedBOList.add(branchOfficeID);
						oldBOLangSet.retainAll(newBOLangSet);
						newBOLangSet.removeAll(oldBOLangSet);

						Criteria langBOIDCriteria = new Criteria(Column.getColumn("BOToLanguageRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL);
						// All rows of the office are deleted first and the full new set is
						// inserted after. An empty new set leaves the office with no language
						// rows.
						DataAccess.delete("BOToLanguageRel", langBOIDCriteria);

						oldBOLangSet.addAll(newBOLangSet);
						if(!oldBOLangSet.isEmpty()){
							DataObject boLangDO = new WritableDataObject();
							for (Integer langID : oldBOLangSet) {
								Row boLangRow = new Row("BOToLanguageRel");
								boLangRow.set("BRANCH_OFFICE_ID", branchOfficeID);
								boLangRow.set("LANGUAGE_ID", langID);
								boLangDO.addRow(boLangRow);
							}
							DataAccess.add(boLangDO);
						}
					}
					else {
						// An unchanged set still lists the office when its branch language file is
						// absent, so that the file is rebuilt.
						Long customerId = getCustomerIDforBO(branchOfficeID);
						boolean isFileExists = DCMetaDataUtil.getInstance().isBranchLanguageFileExists(branchOfficeID, customerId);
						if(!isFileExists){
							changedBOList.add(branchOfficeID);
						}
					}
				}
			} catch (Exception ex) {
				// An exception stops the remaining offices, but the offices collected so far are
				// still returned.
				SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Exception in " + sourceMethod, ex);
			}

			finally {
				if (dataSet != null) {
					dataSet.close();
				}
				if (conn != null) {
					conn.close();
				}
			}
			return changedBOList;
		}

    /**
     * Runs the caller's query three times, once per column in columnList. Each pass counts
     * distinct affected resources grouped by customer, patch and office, then merges the result
     * into systemDataObject through updateCustomerAffectedSystemCount. The caller's query object
     * is changed in place.
     */
    private DataObject updateTechScannedSystem(DataObject systemDataObject , HashMap detailsMap){
        String sourceMethod = "updateTechScannedSystem";
        SyMLogger.debug(LOGGER, "BOSummaryUtil", sourceMethod, "updateTechScannedSystem Starts");
        Criteria joinCriteria =null;
        // 200 means no status filter. Only the SCANNED_SYSTEM pass keeps it, because later passes
        // overwrite cs and nothing resets it.
        int cs = 200;
        // Order matters. SCANNED_SYSTEM must stay first so its pass runs with cs still at 200.
        // FAILED_SYSTEM must stay last because its InstallPatchStatus join remains on the query.
        String[] columnList = {"SCANNED_SYSTEM" , "INSTALLED_SYSTEM" , "FAILED_SYSTEM"};
        SelectQuery selectQuery = (SelectQuery) detailsMap.get("QUERY");
        String tableName = "BOAffSystemCount";
        Long[] BO_ID = (Long[]) detailsMap.get("BO_ID");
        Connection conn=null;
        DataSet ds =null;
        int count=0;
        try{

            // These joins link affected-patch rows to managed computers, computers and OS
            // families, which the scope and Linux criteria refer to.
            RelationalAPI relapiadd = RelationalAPI.getInstance();
            Join affectedPatchStatusJoin = new Join("AffectedPatchStatus", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(affectedPatchStatusJoin);
            Join computerJoin = new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(computerJoin);
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" }, new String[] { "OSFAMILY_ID" }, Join.LEFT_JOIN);
            selectQuery.addJoin(osFamilyJoin);
            // The caller's query object is reused across passes, so joins and group-by set in one
            // pass are still present in the next. Each pass's criteria start again from
            // baseCriteria, so one pass's status filter does not reach the next.
            Criteria baseCriteria = selectQuery.getCriteria();
            for (int i = 0; i < columnList.length; i++){
                Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
                String columnAlias = columnList[i];
                // SCANNED_SYSTEM matches none of these branches, so cs keeps its value, 200 on the
                // first pass. INSTALLED_SYSTEM sets 201 and FAILED_SYSTEM sets 202.
                if(columnAlias.equalsIgnoreCase("MISSING_SYSTEM"))
                    cs = 202;
                else if(columnAlias.equalsIgnoreCase("INSTALLED_SYSTEM"))
                    cs = 201;
                else if(columnAlias.equalsIgnoreCase("FAILED_SYSTEM"))
                    cs = 202;
                // The failed pass needs deployment results, so InstallPatchStatus is joined on
                // both resource and patch.
                if(columnAlias.equalsIgnoreCase("FAILED_SYSTEM")){
                    Criteria JoinCrit1 = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
                    Criteria JoinCrit2 = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                    Join failedCountJoin = new Join("AffectedPatchStatus", "InstallPatchStatus", JoinCrit1.and(JoinCrit2), Join.INNER_JOIN);
                    selectQuery.addJoin(failedCountJoin);
                }
                // All select columns, including those of the previous pass, are removed from the
                // last index down before this pass adds its own.
                List cols = selectQuery.getSelectColumns();
                for(int j = cols.size() - 1; j >= 0; j--)
                    selectQuery.removeSelectColumn((Column)cols.get(j));
                Column patchcolumn = Column.getColumn("Patch", "PATCHID");
                // The count carries the target column name as its alias.
                // updateCustomerAffectedSystemCount reads it back with getColumnName(3) to know
                // which column to set.
                Column resourcecount = new Column("AffectedPatchStatus" ,"RESOURCE_ID",columnAlias);
                resourcecount = resourcecount.distinct();
                resourcecount = resourcecount.count();
                resourcecount.setColumnAlias(columnAlias);
                // Select order is customer, patch, count, office; these are positions 1 to 4 as
                // read by updateCustomerAffectedSystemCount.
                Column customerCol = new Column("Resource","CUSTOMER_ID");
                selectQuery.addSelectColumn(customerCol);
                selectQuery.addSelectColumn(patchcolumn);
                selectQuery.addSelectColumn(resourcecount);
                List list = new ArrayList();
                list.add(customerCol);
                list.add(patchcolumn);
                Criteria boCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),BO_ID,QueryConstants.IN);
                // The query from getNotSuperceededAndSupportedPatchQuery has no branch table,
                // while the one from getNotSupercededAffectedSupportedPatchList already joins it,
                // so the join is added only when missing.
                if(!selectQuery.getTableList().contains(Table.getTable("BranchMemberResourceRel"))){
                    Join boJoin = new Join("Resource","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                    selectQuery.addJoin(boJoin);
                }
                Column grpByCol2 = new Column("BranchMemberResourceRel","BRANCH_OFFICE_ID");
                list.add(grpByCol2);
                // The branch filter is added only on the first pass; baseCriteria carries it into
                // the later passes.
                if(count<1){
                    baseCriteria = baseCriteria.and(boCriteria);
                    count++;
                }
                selectQuery.addSelectColumn(grpByCol2);
                // Grouping by customer, patch and office yields one count per triple.
                GroupByClause grp = new GroupByClause(list);
                selectQuery.setGroupByClause(grp);
                // Example: the installed pass counts only AffectedPatchStatus rows with status
                // 201, and the failed pass only those with 202.
                if(cs!=200){
                    joinCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"),cs, QueryConstants.EQUAL);
                    scopeCriteria = scopeCriteria.and(joinCriteria);
                }
                // Failed systems are rows with status 202 whose InstallPatchStatus
                // DEPLOY_STATUS_ID is 206.
                if(columnAlias.equalsIgnoreCase("FAILED_SYSTEM")){
                    Criteria failedCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"),206, QueryConstants.EQUAL);
                    scopeCriteria = scopeCriteria.and(failedCrit);
                }
                Criteria crit = baseCriteria;
                // This pass's filters are ANDed onto the base criteria before the Linux criteria
                // are applied.
                selectQuery.setCriteria(PatchUtil.getInstance().setLinuxCriteria(crit.and(scopeCriteria)));
                SyMLogger.debug(LOGGER, "BOSummaryUtil", sourceMethod, "updateTechScannedSystem : query : "+relapiadd.getSelectSQL(selectQuery));
                // Each pass gets its own connection, closed before the next pass; the finally
                // block closes the last pair again.
                conn = relapiadd.getConnection();
                ds = relapiadd.executeQuery(selectQuery, conn);
                systemDataObject = updateCustomerAffectedSystemCount(systemDataObject,ds,tableName);
                if(ds!=null){
                    ds.close();
                }
                conn.close();
            }
        }catch(Exception e){
            // An exception ends the remaining passes. The data object still holds the columns
            // filled by the passes that finished.
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in "+sourceMethod, e);
        }finally{
            try{
                if(ds!=null){
                    ds.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(Exception ee){
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in "+sourceMethod, ee);
            }
        }
        return systemDataObject;
    }

    /**
     * Adds or updates one BOAffSystemCount row per patch and office in systemDataObject, setting
     * only the column named by the count's alias, so three passes fill three columns of the same
     * row. A null data object is replaced with a new one.
     */
    private DataObject updateCustomerAffectedSystemCount(DataObject systemDataObject ,DataSet dataSet,String tableName){
        String sourceMethod = "updateCustomerAffectedSystemCount";
        Row patchRow = null;
        Row systemRow = null;
        Long patchID=null;
        Long boID=null;
        Integer systemCount=0;
        try{
            if(systemDataObject==null){
                systemDataObject = SyMUtil.getPersistence().constructDataObject();
            }
            if(dataSet!=null){
                // Column 3 is the count, aliased to SCANNED_SYSTEM, INSTALLED_SYSTEM or
                // FAILED_SYSTEM.
                String columnName = dataSet.getColumnName(3);
                while(dataSet.next()){
                    // Position 1, the customer ID, is selected only for grouping and is not read.
                    patchID = dataSet.getLong(2);
                    systemCount = dataSet.getInt(3);
                    boID = dataSet.getLong(4);
                    if(patchID!=null){
                        patchRow = new Row("BOAffSystemCount");
                        patchRow.set("PATCH_ID", patchID);
                        patchRow.set("BRANCH_OFFICE_ID", boID);
                        // The probe row carries only PATCH_ID and BRANCH_OFFICE_ID, so the lookup
                        // matches on those two values.
                        systemRow = systemDataObject.getRow(tableName,patchRow);
                        // Example: the scanned pass creates the row for patch 7, office 3 with
                        // SCANNED_SYSTEM 10. The installed pass then finds that row and sets
                        // INSTALLED_SYSTEM 7 on it.
                        if(systemRow==null){
                            systemRow = patchRow;
                            systemRow.set(columnName,systemCount);
                            systemDataObject.addRow(systemRow);
                        }else{
                            systemRow.set(columnName,systemCount);
                            systemDataObject.updateRow(systemRow);
                        }
                    }
                }
            }
        }catch(Exception e){
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in "+sourceMethod, e);
        }
        return systemDataObject;
    }

    /**
     * Derives each office's missing and installed patch sets from its BOAffSystemCount rows and
     * rewrites its BOAffPatchStatus rows. It must run after updateAffectedSystemCount has written
     * those counts.
     */
    private void updateAffectedPatchStatus(Long[] boIDs){
        String sourceMethod = "updateAffectedPatchStatus";
        try{
            for(Long boID : boIDs){
                HashSet<Long> missingPatches = getBOAffPatchesByStatus(boID, 202);
                HashSet<Long> installedPatches = getBOAffPatchesByStatus(boID, 201);
                addOrUpdateBOAffPatchStatus(boID, missingPatches, installedPatches);
            }
        }catch(Exception e){
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in "+sourceMethod, e);
        }
    }

    /**
     * Method to update managed computers count
     * @param patchReportDO DataObject.
     * @param detailsMap HashMap containing details of the query to be formed, condition, select column and group by list.
     */

    public void updateManagedComputersCount(DataObject patchReportDO, HashMap detailsMap) {
        // Sets TOTAL_SYSTEMS on each office row already in patchReportDO to the number of distinct
        // managed computers in that office. Before querying, it deletes the offices' old rows from
        // the table named in detailsMap.
        String sourceMethod = "updateManagedComputersCount";
        // Serializes concurrent calls across instances through the shared static lock.
        synchronized (MANAGED_COMP_COUNT_LOCK) {
            String tableName = detailsMap.get("TABLE_NAME").toString();
            Long[] boID = (Long[]) detailsMap.get("BO_ID");
            Criteria deleteCriteria = new Criteria(Column.getColumn("BOPatchReports", "BRANCH_OFFICE_ID"), boID, QueryConstants.IN);
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            Join resourceJoin = new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            query.addJoin(resourceJoin);
            Join computerJoin = new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            query.addJoin(computerJoin);
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" }, new String[] { "OSFAMILY_ID" }, Join.LEFT_JOIN);
            query.addJoin(osFamilyJoin);
            Join branchOfficeJoin = new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            query.addJoin(branchOfficeJoin);
            // The query filters only by scope and Linux criteria, not by office. Counts for
            // offices not seeded in patchReportDO find no row in updatePatchReportRow and are
            // dropped.
            Criteria cri = SoMUtil.getInstance().getScopeCriteria();
            Column selectCol = new Column("Resource", "RESOURCE_ID").distinct().count();
            Column grpByCol1 = new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID");
            List list = new ArrayList();
            list.add(grpByCol1);
            query.addSelectColumn(grpByCol1);
            query.addSelectColumn(selectCol);
            GroupByClause grp = new GroupByClause(list);
            query.setGroupByClause(grp);
            query.setCriteria(PatchUtil.getInstance().setLinuxCriteria(cri));
            // The old report rows are deleted here. Their replacements are written later, when
            // updatePatchReports persists patchReportDO.
            removeOldData(tableName, deleteCriteria);
            Connection conn = null;
            DataSet ds = null;
            RelationalAPI relapi = RelationalAPI.getInstance();
            try {
                relapi.getSelectSQL(query);
                conn = relapi.getConnection();
                ds = relapi.executeQuery(query, conn);
                SyMLogger.debug(LOGGER, "BOSummaryUtil", "updateManagedComputersCount", "CustomerPatchReportHandler : updateManagedComputersCount : query  : " + relapi.getSelectSQL(query));
                // Values are read by position: office ID first, then the distinct-resource count.
                while (ds.next()) {
                    HashMap arrgMap = new HashMap();
                    HashMap colList = new HashMap();
                    String columnName = "TOTAL_SYSTEMS";
                    Long boId = (Long) ds.getValue(1);
                    Integer count = (Integer) ds.getValue(2);
                    Criteria crit = new Criteria(Column.getColumn("BOPatchReports", "BRANCH_OFFICE_ID"), boId, QueryConstants.EQUAL);
                    colList.put(columnName, count);
                    arrgMap.put("COLUMN_LIST", colList);
                    arrgMap.put("TABLE_NAME", tableName);
                    arrgMap.put("CRITERIA", crit);
                    updatePatchReportRow(patchReportDO, arrgMap);
                }
            }
            catch (Exception e) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
            }
            finally {
                try {
                    if (ds != null) {
                        ds.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                }
                catch (Exception e) {
                    SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
                }
            }
        }
    }

    /**
     * Method to update resource health count
     * @param patchReportDO DataObject.
     * @param detailsMap HashMap containing details of the query to be formed, condition, select column and group by list.
     */
    public void updateResourceHealthCount(DataObject patchReportDO, HashMap detailsMap) {
        // Sets the health counters of each office row in patchReportDO, using the number of
        // distinct managed computers per office and per HEALTH_STATUS in PMResHealthStatus.
        String sourceMethod = "updateResourceHealthCount";
        synchronized (HEALTH_CALC_LOCK) {
            String tableName = detailsMap.get("TABLE_NAME").toString();
            Long[] boIDs = (Long[]) detailsMap.get("BO_ID");
            Long[] custID = (Long[]) detailsMap.get("CUST_ID");
            Connection conn = null;
            DataSet ds = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            Join resourceJoin1 = new Join("ManagedComputer", "PMResHealthStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join resourceJoin2 = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            query.addJoin(resourceJoin1);
            query.addJoin(resourceJoin2);
            Join computerJoin = new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            query.addJoin(computerJoin);
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" }, new String[] { "OSFAMILY_ID" }, Join.LEFT_JOIN);
            query.addJoin(osFamilyJoin);
            Join branchOfficeJoin = new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            query.addJoin(branchOfficeJoin);
            // The office filter is combined with the scope criteria below before the Linux
            // criteria are applied, and that combination replaces the criteria set here.
            Criteria boCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), boIDs, QueryConstants.IN);
            query.setCriteria(boCrit);
            Criteria cri = SoMUtil.getInstance().getScopeCriteria();
            cri = cri.and(boCrit);
            // Grouping by office and health status gives one count per pair, e.g. office 3 with
            // three computers at status 1 and one computer at status 3.
            Column selectCol = new Column("PMResHealthStatus", "RESOURCE_ID").distinct().count();
            Column grpByCol1 = new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID");
            Column grpByCol2 = new Column("PMResHealthStatus", "HEALTH_STATUS");
            List list = new ArrayList();
            list.add(grpByCol1);
            list.add(grpByCol2);
            query.addSelectColumn(grpByCol1);
            query.addSelectColumn(grpByCol2);
            query.addSelectColumn(selectCol);
            GroupByClause grp = new GroupByClause(list);
            query.setGroupByClause(grp);
            query.setCriteria(PatchUtil.getInstance().setLinuxCriteria(cri));
            RelationalAPI relapi = RelationalAPI.getInstance();
            try {
                conn = relapi.getConnection();
                ds = relapi.executeQuery(query, conn);
                SyMLogger.debug(LOGGER, "BOSummaryUtil", sourceMethod, "updateResourceHealthCount : query : " + relapi.getSelectSQL(query));
                while (ds.next()) {
                    HashMap arrgMap = new HashMap();
                    HashMap colList = new HashMap();
                    Long techid = null;
                    String columnName = null;
                    Long boId = (Long) ds.getValue(1);
                    Integer healthStatus = (Integer) ds.getValue(2);
                    Integer count = (Integer) ds.getValue(3);
                    Criteria crit = new Criteria(Column.getColumn("BOPatchReports", "BRANCH_OFFICE_ID"), boId, QueryConstants.EQUAL);
                    // Health statuses 0 to 3 map to these four columns. Continuing the example,
                    // office 3 gets HEALTHY_COUNT 3 and HIGHLY_VULNERABLE_COUNT 1 from two result
                    // rows.
                    HashMap columnList = new HashMap();
                    columnList.put(0, "UNKNOWN_COUNT");
                    columnList.put(1, "HEALTHY_COUNT");
                    columnList.put(2, "MODERATE_VULNERABLE_COUNT");
                    columnList.put(3, "HIGHLY_VULNERABLE_COUNT");
                    columnName = columnList.get(healthStatus).toString();
                    if (columnName != null) {
                        colList.put(columnName, count);
                    }
                    arrgMap.put("COLUMN_LIST", colList);
                    arrgMap.put("TABLE_NAME", tableName);
                    arrgMap.put("CRITERIA", crit);
                    updatePatchReportRow(patchReportDO, arrgMap);
                }
            }
            catch (Exception e) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
            }
            finally {
                try {
                    if (ds != null) {
                        ds.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                }
                catch (Exception e) {
                    SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
                }
            }
        }
    }

    /**
     * This method is used to calculate the number of affected patch details.
     *
     * @param patchReportDO DataObject contain the patches count details of BO/Technician
     * @param detailsMap map with the information like table name and BOID
     *
     */
    public void updateAffectedPatchCount(DataObject patchReportDO, HashMap detailsMap) {
        // For each office, sets INSTALLED_PATCHES, MISSING_PATCHES, UNKNOWN_PATCHES and their sum
        // APPLICABLE_PATCHES on its report row, counting BOAffPatchStatus rows by status.
        String sourceMethod = "updateAffectedPatchCount";

        try {
            synchronized(PATCH_COUNT_LOCK) {
                String tableName = detailsMap.get("TABLE_NAME").toString();
                Long[] boID = (Long[])detailsMap.get("BO_ID");
                HashMap arrgMap = new HashMap();
                HashMap colList = new HashMap();
                Criteria cri = null;
                Criteria reportCriteria = null;
                DataObject dataObject = null;
                Persistence persistence = SyMUtil.getPersistence();
                // One timestamp is taken for the whole call, so every office in the batch gets the
                // same REPORT_GENERATED_ON.
                String patch_summary_start_time = String.valueOf(System.currentTimeMillis());
                arrgMap.put("TABLE_NAME", tableName);
                for(int i = 0; i<boID.length; i++) {
                    int affectedPatches = 0;
                    cri = new Criteria(Column.getColumn("BOAffPatchStatus", "BRANCH_OFFICE_ID"), boID[i], QueryConstants.EQUAL);
                    // All rows of the office are fetched once, then filtered in memory for each
                    // status group below.
                    dataObject = persistence.get("BOAffPatchStatus", cri);
                    Criteria criteria  = new Criteria(Column.getColumn("BOAffPatchStatus", "STATUS_ID"), 201, QueryConstants.EQUAL);
                    Iterator itr = dataObject.getRows("BOAffPatchStatus",criteria);
                    Integer size = DBUtil.getIteratorSize(itr);
                    colList.put("INSTALLED_PATCHES", size);
                    affectedPatches += size;
                    criteria  = new Criteria(Column.getColumn("BOAffPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
                    // Statuses 202 and 203 both count as missing.
                    criteria = criteria.or(new Criteria(Column.getColumn("BOAffPatchStatus", "STATUS_ID"), 203, QueryConstants.EQUAL));
                    itr = dataObject.getRows("BOAffPatchStatus",criteria);
                    size = DBUtil.getIteratorSize(itr);
                    colList.put("MISSING_PATCHES", size);
                    affectedPatches += size;
                    criteria  = new Criteria(Column.getColumn("BOAffPatchStatus", "STATUS_ID"), 204, QueryConstants.EQUAL);
                    //The status "Unknown"
                    itr = dataObject.getRows("BOAffPatchStatus",criteria);
                    size = DBUtil.getIteratorSize(itr);
                    colList.put("UNKNOWN_PATCHES", size);
                    affectedPatches += size;
                    // Example: 5 rows with status 201, 3 with 202 or 203 and 1 with 204 give
                    // APPLICABLE_PATCHES 9. Rows with any other status are counted nowhere.
                    colList.put("APPLICABLE_PATCHES", affectedPatches);
                    colList.put("REPORT_GENERATED_ON", Long.parseLong(patch_summary_start_time));
                    
                    reportCriteria = new Criteria(Column.getColumn("BOPatchReports", "BRANCH_OFFICE_ID"), boID[i], QueryConstants.EQUAL);
                    // colList and arrgMap are reused across offices, but every key is rewritten on
                    // each iteration, so no value carries over from the previous office.
                    arrgMap.put("COLUMN_LIST", colList);
                    arrgMap.put("CRITERIA", reportCriteria);
                    updatePatchReportRow(patchReportDO, arrgMap);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in "+ sourceMethod, e);
        }
    }

    /**
     * Updating the report row in the successive scenarios.
     *
     * @param patchReportDO DataObject contain the patches count details of BO/Technician
     * @param arrMap map with the information like column name,value and table name
     *
     */
    private void updatePatchReportRow(DataObject patchReportDO, HashMap arrMap)throws Exception {
        // Sets each column of COLUMN_LIST on the row that CRITERIA matches in patchReportDO. When
        // no row matches, the values are dropped without error.
        Criteria cri = (Criteria)arrMap.get("CRITERIA");
        String tableName = (String)arrMap.get("TABLE_NAME");
        HashMap colList = (HashMap)arrMap.get("COLUMN_LIST");
        Iterator itrMap = colList.entrySet().iterator();

        while (itrMap.hasNext()) {
            Map.Entry colMap = (Map.Entry) itrMap.next();
            String colName = (String)colMap.getKey();
            Object colValue = colMap.getValue();
            Row res = patchReportDO.getRow(tableName, cri);

            if (res != null) {
                res.set(colName, colValue);
                patchReportDO.updateRow(res);
            }
        }
    }

    /**
     * Gets the Tech ID from which the patch summary can be cloned to the BO.
     * Returns the ID of a technician of this BO who has patch status details and
     *              is mapped to exactly one BO in the UserRemoteOfficeMapping table, else null.
     * 
     * @param boID Branch office ID
     * @return Long technician ID
     */
    public Long getClonableTechIDForBOID(Long boID)
    {
        // Finds technicians mapped to the office who have TechAffPatchStatus rows, keeps those
        // mapped to exactly one office in UserRemoteOfficeMapping, and returns the first of them.
        // Returns null when none qualify or on error.
        String sourceMethod = "getClonableTechIDForBOID";
        Long techID = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            ArrayList<Long> techIds = new ArrayList<Long>();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserRemoteOfficeMapping"));
            
            // The inner join drops technicians without patch status rows, so only a technician
            // with a computed summary can be cloned.
            Join join = new Join("UserRemoteOfficeMapping", "TechAffPatchStatus", new String[] { "LOGIN_ID" }, new String[] { "TECH_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            
            Criteria criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"), boID, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            
            Column selColumn = new Column("UserRemoteOfficeMapping", "LOGIN_ID");
            selColumn = selColumn.distinct();
            selectQuery.addSelectColumn(selColumn);
            
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while (ds.next()) {
                techIds.add((Long) ds.getValue(1));
            }
            if (ds != null) {
                ds.close();
            }
            // The first connection is closed here because the same variables are reused for the
            // second query.
            conn.close();
            
            if (techIds != null && techIds.size() > 0) {
                selectQuery = new SelectQueryImpl(Table.getTable("UserRemoteOfficeMapping"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), techIds.toArray(), QueryConstants.IN));
                selColumn = new Column("UserRemoteOfficeMapping", "LOGIN_ID");
                selectQuery.addSelectColumn(selColumn);
                Column boCount = new Column("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID");
                boCount = boCount.count();
                // The condition count(BRANCH_OFFICE_ID) = 1 on the group keeps technicians mapped
                // to a single office, whose summary therefore covers this office alone.
                Criteria countCrit = new Criteria(boCount, Integer.valueOf(1), QueryConstants.EQUAL);
                Column groupByCol = Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID");
                List groupColList = new ArrayList();
                groupColList.add(groupByCol);
                GroupByClause groupByClause = new GroupByClause(groupColList, countCrit);
                selectQuery.setGroupByClause(groupByClause);
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
                // There is no ORDER BY, so which qualifying technician comes first is up to the
                // database.
                if (ds.next()) {
                    techID = (Long) ds.getValue("LOGIN_ID");
                }
            }
        }
        catch (Exception e) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e2) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e2);
            }
        }
        return techID;
    }

    /**
     * Copies a technician's summary to the office in three steps. TechAffSystemCount rows become
     * BOAffSystemCount rows, the technician's missing and installed patch sets become
     * BOAffPatchStatus rows, and TechnicianPatchReports rows become BOPatchReports rows.
     */
    public void cloneTechSummaryToBO(Long techID, Long boID) {
        String sourceMethod = "cloneTechSummaryToBO";
        try {
            Criteria sysCountTechCriteria = new Criteria(Column.getColumn("TechAffSystemCount", "TECH_ID"), techID, QueryConstants.EQUAL);
            DataObject techSysCountDO = DataAccess.get("TechAffSystemCount", sysCountTechCriteria);
            // The office's old count rows are deleted only when the technician has rows to copy;
            // otherwise they are left in place. The reports block below follows the same rule.
            if (techSysCountDO != null && !techSysCountDO.isEmpty()) {
                DataObject boSysCountDO = new WritableDataObject();
                Criteria sysCountBOCriteria = new Criteria(Column.getColumn("BOAffSystemCount", "BRANCH_OFFICE_ID"), boID, QueryConstants.EQUAL);
                DataAccess.delete("BOAffSystemCount", sysCountBOCriteria);
                Iterator iterator = techSysCountDO.getRows("TechAffSystemCount");
                int count = 0;
                while (iterator.hasNext()) {
                    // Rows are added in batches
                    if (count > 1000) {
                        DataAccess.add(boSysCountDO);
                        boSysCountDO = new WritableDataObject();
                        count = 0;
                    }
                    final Row techSysCountRow = (Row) iterator.next();
                    final Row boSysCountRow = new Row("BOAffSystemCount");
                    boSysCountRow.set("PATCH_ID", techSysCountRow.get("PATCH_ID"));
                    boSysCountRow.set("BRANCH_OFFICE_ID", boID);
                    boSysCountRow.set("TOTAL_SYSTEM", techSysCountRow.get("TOTAL_SYSTEM"));
                    boSysCountRow.set("SCANNED_SYSTEM", techSysCountRow.get("SCANNED_SYSTEM"));
                    boSysCountRow.set("NOTSCANNED_SYSTEM", techSysCountRow.get("NOTSCANNED_SYSTEM"));
                    boSysCountRow.set("MISSING_SYSTEM", techSysCountRow.get("MISSING_SYSTEM"));
                    boSysCountRow.set("INSTALLED_SYSTEM", techSysCountRow.get("INSTALLED_SYSTEM"));
                    boSysCountRow.set("FAILED_SYSTEM", techSysCountRow.get("FAILED_SYSTEM"));
                    boSysCountDO.addRow(boSysCountRow);
                    ++count;
                }
                DataAccess.add(boSysCountDO);
            }
            // Missing covers status 203 as well as 202 (see getTechAffPatchesByStatus).
            final HashSet<Long> missingPatches = getTechAffPatchesByStatus(techID, 202);
            final HashSet<Long> installedPatches = getTechAffPatchesByStatus(techID, 201);
            this.addOrUpdateBOAffPatchStatus(boID, missingPatches, installedPatches);
            final DataObject boReportsDO = new WritableDataObject();
            final Criteria reportsTechcriteria = new Criteria(Column.getColumn("TechnicianPatchReports", "TECH_ID"), techID, QueryConstants.EQUAL);
            final DataObject dataObject = DataAccess.get("TechnicianPatchReports", reportsTechcriteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Criteria reportsBOCriteria = new Criteria(Column.getColumn("BOPatchReports", "BRANCH_OFFICE_ID"), boID, QueryConstants.EQUAL);
                DataAccess.delete("BOPatchReports", reportsBOCriteria);
                final Iterator iterator = dataObject.getRows("TechnicianPatchReports");
                while (iterator.hasNext()) {
                    final Row techRow = (Row) iterator.next();
                    final Row boRow = new Row("BOPatchReports");
                    boRow.set("BRANCH_OFFICE_ID", boID);
                    boRow.set("SCANNED_SYSTEM_COUNT", techRow.get("SCANNED_SYSTEM_COUNT"));
                    boRow.set("UNSCANNED_SYSTEM_COUNT", techRow.get("UNSCANNED_SYSTEM_COUNT"));
                    boRow.set("SCAN_SUCCESS_COUNT", techRow.get("SCAN_SUCCESS_COUNT"));
                    boRow.set("SCAN_FAILURE_COUNT", techRow.get("SCAN_FAILURE_COUNT"));
                    boRow.set("TOTAL_SYSTEMS", techRow.get("TOTAL_SYSTEMS"));
                    boRow.set("APPLICABLE_PATCHES", techRow.get("APPLICABLE_PATCHES"));
                    boRow.set("INSTALLED_PATCHES", techRow.get("INSTALLED_PATCHES"));
                    boRow.set("MISSING_PATCHES", techRow.get("MISSING_PATCHES"));
                    boRow.set("UNKNOWN_PATCHES", techRow.get("UNKNOWN_PATCHES"));
                    boRow.set("MODERATE_VULNERABLE_COUNT", techRow.get("MODERATE_VULNERABLE_COUNT"));
                    boRow.set("HIGHLY_VULNERABLE_COUNT", techRow.get("HIGHLY_VULNERABLE_COUNT"));
                    boRow.set("HEALTHY_COUNT", techRow.get("HEALTHY_COUNT"));
                    boRow.set("UNKNOWN_COUNT", techRow.get("UNKNOWN_COUNT"));
                    boRow.set("REPORT_GENERATED_ON", techRow.get("REPORT_GENERATED_ON"));
                    boReportsDO.addRow(boRow);
                }
                DataAccess.add(boReportsDO);
            }
        }
        catch (final Exception e) {
            // Each step commits on its own, so an exception leaves the copies made by earlier
            // steps in place.
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
        }
    }

    /**
     * Looks at each patch with a BODownloadStatus row of status 223 for the office and deletes
     * those rows. It keeps them while the patch is still missing for the office, or while an
     * actual patch behind it is. Exceptions propagate to the caller.
     */
    private void cleanupFailureStatus(final Long boID) throws Exception {
        final Criteria downloadFailedCriteria = new Criteria(Column.getColumn("BODownloadStatus", "STATUS_ID"), 223, QueryConstants.EQUAL);
        Criteria criteria = new Criteria(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), boID, QueryConstants.EQUAL);
        criteria = criteria.and(downloadFailedCriteria);
        final List failedPatchesList = DBUtil.getDistinctColumnValue("BODownloadStatus", "PATCHID", criteria);
        final HashSet<Long> failedPatchesSet = new HashSet<Long>();
        // The distinct PATCHID values come back as strings here and are parsed; a non-numeric
        // value throws NumberFormatException.
        for (final Object patchID : failedPatchesList) {
            failedPatchesSet.add(Long.valueOf((String)patchID));
        }
        for (final Long patchID : failedPatchesSet) {
            boolean deleteStatus = false;
            final Criteria affBOIDCriteria = new Criteria(Column.getColumn("BOAffPatchStatus", "BRANCH_OFFICE_ID"), boID, QueryConstants.EQUAL);
            final Criteria affMissingCriteria = new Criteria(Column.getColumn("BOAffPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
            final Criteria affPatchCriteria = new Criteria(Column.getColumn("BOAffPatchStatus", "PATCH_ID"), patchID, QueryConstants.EQUAL);
            // A patch still missing (status 202) for the office keeps its failed-download rows.
            final DataObject missDO = DataAccess.get("BOAffPatchStatus", affBOIDCriteria.and(affMissingCriteria).and(affPatchCriteria));
            if (missDO != null && !missDO.isEmpty()) {
                continue;
            }
            // A dependency patch keeps its rows while any actual patch needing it is missing for
            // the office. When it has no actual patches, its rows are deleted.
            final List patchesList = EPMPatchUtil.getInstance().getActualPatchesForDependenciesPatches(new Long[] { patchID });
            if (patchesList != null && !patchesList.isEmpty()) {
                Criteria patchCriteria = new Criteria(Column.getColumn("BOAffPatchStatus", "PATCH_ID"), patchesList.toArray(), QueryConstants.IN);
                patchCriteria = patchCriteria.and(affBOIDCriteria).and(affMissingCriteria);
                final DataObject missingDO = DataAccess.get("BOAffPatchStatus", patchCriteria);
                if (missingDO != null) {
                    if (!missingDO.isEmpty()) {
                        continue;
                    }
                }
                deleteStatus = true;
            }
            else {
                deleteStatus = true;
            }
            if (!deleteStatus) {
                continue;
            }
            // Only the status-223 rows of this patch and office are removed.
            Criteria deleteCriteria = new Criteria(Column.getColumn("BODownloadStatus", "PATCHID"), patchID, QueryConstants.EQUAL);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), boID, QueryConstants.EQUAL));
            deleteCriteria = deleteCriteria.and(downloadFailedCriteria);
            DataAccess.delete("BODownloadStatus", deleteCriteria);
        }
    }

    /**
     * Returns the office's patch IDs from BOAffSystemCount by count comparison. Only 202 and 201
     * are handled, and any other status gives an empty set. Errors are logged and the set read so
     * far is returned.
     */
    private HashSet<Long> getBOAffPatchesByStatus(final Long boID, final int status) {
        final String sourceMethod = "getBOAffPatchesByStatus";
        final HashSet<Long> patchSet = new HashSet<Long>();
        final SelectQuery query = new SelectQueryImpl(Table.getTable("BOAffSystemCount"));
        query.addSelectColumn(Column.getColumn("BOAffSystemCount", "PATCH_ID"));
        final Criteria boCriteria = new Criteria(Column.getColumn("BOAffSystemCount", "BRANCH_OFFICE_ID"), boID, QueryConstants.EQUAL);
        Criteria statusCriteria;
        // Compare scanned and installed system counts of each patch
        if (status == 202) {
            // Example: SCANNED_SYSTEM 10 with INSTALLED_SYSTEM 7 puts the patch in the 202 set,
            // while 10 with 10 puts it in the 201 set.
            statusCriteria = new Criteria(Column.getColumn("BOAffSystemCount", "SCANNED_SYSTEM"), Column.getColumn("BOAffSystemCount", "INSTALLED_SYSTEM"), QueryConstants.NOT_EQUAL);
        }
        else {
            if (status != 201) {
                return patchSet;
            }
            statusCriteria = new Criteria(Column.getColumn("BOAffSystemCount", "SCANNED_SYSTEM"), Column.getColumn("BOAffSystemCount", "INSTALLED_SYSTEM"), QueryConstants.EQUAL);
        }
        query.setCriteria(boCriteria.and(statusCriteria));
        Connection conn = null;
        DataSet dataSet = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    patchSet.add((Long)dataSet.getValue(1));
                }
            }
        }
        catch (final Exception ex) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
        }
        finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (final Exception ex) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
            }
        }
        return patchSet;
    }

    /**
     * Returns the technician's patch IDs in TechAffPatchStatus with the given status. For 202,
     * rows with 203 are included too, matching how updateAffectedPatchCount counts missing
     * patches.
     */
    private HashSet<Long> getTechAffPatchesByStatus(final Long techID, final int status) {
        final String sourceMethod = "getTechAffPatchesByStatus";
        final HashSet<Long> patchSet = new HashSet<Long>();
        final SelectQuery query = new SelectQueryImpl(Table.getTable("TechAffPatchStatus"));
        query.addSelectColumn(Column.getColumn("TechAffPatchStatus", "PATCH_ID"));
        final Criteria techCriteria = new Criteria(Column.getColumn("TechAffPatchStatus", "TECH_ID"), techID, QueryConstants.EQUAL);
        Criteria statusCriteria = new Criteria(Column.getColumn("TechAffPatchStatus", "STATUS_ID"), Integer.valueOf(status), QueryConstants.EQUAL);
        if (status == 202) {
            statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("TechAffPatchStatus", "STATUS_ID"), 203, QueryConstants.EQUAL));
        }
        query.setCriteria(techCriteria.and(statusCriteria));
        Connection conn = null;
        DataSet dataSet = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    patchSet.add((Long)dataSet.getValue(1));
                }
            }
        }
        catch (final Exception ex) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
        }
        finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (final Exception ex) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
            }
        }
        return patchSet;
    }

    /**
     * Returns the CUSTOMER_ID from the office's BranchOfficeDetails row, or null when the office
     * has no such row.
     */
    private Long getCustomerIDforBO(Long branchOfficeID) throws Exception{
        Long customerID = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        query.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"));
        query.addSelectColumn(Column.getColumn("BranchOfficeDetails","CUSTOMER_ID"));
        query.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        if(dataObject != null && !dataObject.isEmpty()) {
            customerID = (Long) dataObject.getFirstValue("BranchOfficeDetails", "CUSTOMER_ID");
        }
        return customerID;
    }

    /**
     * For each given office with a master agent, gathers into one data object: its missing patches
     * with their STATUS_VERSION, the products, platforms and flavors of those patches, and all
     * non-superseded configuration patches. DCMetaDataUtil writes the branch patches XML from it,
     * and master metadata is refreshed once per customer.
     */
    public void generateBranchPatchesXML(Long[] branchOfficeIDArray) {
        String sourceMethod = "generateBranchPatchesXML";
        SyMLogger.info(LOGGER, "BOSummaryUtil", sourceMethod, "generateBranchPatchesXML STARTS for boIDArray is " + Arrays.toString(branchOfficeIDArray));
        DataSet dataSet = null;
        Connection conn = null;
        DataSet dataSet2 = null;
        Connection conn2 = null;
        try {
            DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
            HashSet<Long> customerIDSet = new HashSet<Long>();
            // Offices without a master agent get no file.
            ArrayList<Long> tempList = getBranchIDWithDS(new ArrayList(Arrays.asList(branchOfficeIDArray)));
            if(!tempList.isEmpty())
            {
                for (Long branchOfficeID : tempList) {
                    // The customer set collects each office's customer for the master-metadata
                    // refresh after the loop.
                    Long customerID = getCustomerIDforBO(branchOfficeID);
                    customerIDSet.add(customerID);
                    DataObject fileDO = new WritableDataObject();
                    SelectQuery query = new SelectQueryImpl(Table.getTable("BOAffPatchStatus"));
                    Criteria missingCriteria =  new Criteria(Column.getColumn("BOAffPatchStatus", "STATUS_ID"), 
                                    Integer.valueOf(202), QueryConstants.EQUAL);
                    Criteria boCriteria =  new Criteria(Column.getColumn("BOAffPatchStatus", "BRANCH_OFFICE_ID"), 
                                    branchOfficeID, QueryConstants.EQUAL);
                    query.setCriteria(boCriteria.and(missingCriteria));
                    query.addSelectColumn(Column.getColumn("BOAffPatchStatus", "PATCH_ID"));
                    query.addSelectColumn(Column.getColumn("BOAffPatchStatus", "STATUS_VERSION"));
                    conn = RelationalAPI.getInstance().getConnection();
                    dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
                    // The missing patch IDs drive the product query below. An office with no
                    // missing patches skips that query and still gets a file holding the
                    // configuration patches.
                    List<Long> patchIDList = new ArrayList();
                    if (dataSet != null) {
                        while (dataSet.next()) {
                            Row boAffRow = new Row("BOAffPatchStatus");
                            Long patchID =  (Long) dataSet.getValue(1);
                            boAffRow.set("PATCH_ID", patchID);
                            patchIDList.add(patchID);
                            boAffRow.set("STATUS_VERSION", ((Long)dataSet.getValue(2)));
                            fileDO.addRow(boAffRow);
                        }
                        dataSet.close();
                    }
                    conn.close();
                   if(!patchIDList.isEmpty()){
                    // Grouping by patch, platform and flavor with MAX(PRODUCTID) keeps one product
                    // per group. Example: a patch affecting products 10 and 12 on the same
                    // platform and flavor gives a single row with product 12.
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedProduct"));
                    Join productDetailsjoin = new Join("AffectedProduct", "ProductDetails", new String[] {"PRODUCTID"}, new String[] {"PRODUCTID"}, Join.INNER_JOIN);
                    selectQuery.addJoin(productDetailsjoin);
                    productDetailsjoin = new Join("ProductDetails", "ProductToFlavor", new String[] {"PRODUCTID"}, new String[] {"PRODUCTID"}, Join.INNER_JOIN);
                    selectQuery.addJoin(productDetailsjoin);
                    selectQuery.setCriteria(new Criteria(Column.getColumn("AffectedProduct", "PATCHID"), patchIDList.toArray(), QueryConstants.IN));
                    Column col1 = Column.getColumn("AffectedProduct", "PATCHID");
                    Column col2 = Column.getColumn("ProductDetails", "PLATFORMID");
                    Column col3 = Column.getColumn("ProductToFlavor", "FLAVORID");
                    Column col4 = Column.getColumn("AffectedProduct", "PRODUCTID").maximum();
                    selectQuery.addSelectColumn(col1);
                    selectQuery.addSelectColumn(col2);
                    selectQuery.addSelectColumn(col3);
                    selectQuery.addSelectColumn(col4);
                    List columnList = new ArrayList();
                    columnList.add(col1);
                    columnList.add(col2);
                    columnList.add(col3);
                    GroupByClause grp = new GroupByClause(columnList);
                    selectQuery.setGroupByClause(grp);
                    conn2 = RelationalAPI.getInstance().getConnection();
                    dataSet2 = RelationalAPI.getInstance().executeQuery(selectQuery, conn2);
                    if(dataSet2 != null){
                        while (dataSet2.next()) {
                            Long patchID = (Long)dataSet2.getValue(1);
                            Integer platformID =  dataSet2.getInt(2);
                            Integer flavorID = dataSet2.getInt(3);
                            Integer productID = dataSet2.getInt(4);
                            Row productRow = new Row("AffectedProduct");
                            productRow.set("PATCHID",patchID);
                            productRow.set("PRODUCTID",productID);
                            // findRow keeps the file free of duplicates, since several patches can
                            // share the same product, platform or flavor rows.
                            if(fileDO.findRow(productRow) == null){
                                fileDO.addRow(productRow);
                            }
                            Row detailsRow = new Row("ProductDetails");
                            detailsRow.set("PRODUCTID",productID);
                            detailsRow.set("PLATFORMID",platformID);
                            if(fileDO.findRow(detailsRow) == null){
                                fileDO.addRow(detailsRow);
                            }
                            Row flavorRow = new Row("ProductToFlavor");
                            flavorRow.set("PRODUCTID",productID);
                            flavorRow.set("FLAVORID",flavorID);
                            if(fileDO.findRow(flavorRow) == null){
                                fileDO.addRow(flavorRow);
                            }
                        }
                         dataSet2.close();
                     }
                    conn2.close();
                   }
                    // The same configuration-patch rows are fetched and merged for every office.
                    SelectQuery isConfigselectQuery = new SelectQueryImpl(Table.getTable("Patch"));
                    Criteria isConfigcrit =  new Criteria(Column.getColumn("Patch", "ISCONFIGURATION"),true, QueryConstants.EQUAL);
                    Criteria isSupersededcrit =  new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                    isConfigselectQuery.setCriteria(isConfigcrit.and(isSupersededcrit));
                    isConfigselectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
                    DataObject isConfigPatchDO = SyMUtil.getPersistence().get(isConfigselectQuery);
                    fileDO.merge(isConfigPatchDO);
                    Properties patchProps  = new Properties();
                    patchProps.put("BRANCH_PATCHES_DO", fileDO);
                    patchProps.put("CUSTOMER_ID", customerID);
                    patchProps.put("BRANCH_OFFICE_ID", branchOfficeID);
                    dcMetaDataUtil.generateBranchPatchesXML(patchProps);
                }

                
                // Runs after all offices, once per distinct customer, recording the current time
                // as BranchPatchesChanged.
                if (!customerIDSet.isEmpty()) 
                {
                    for (Long customerID : customerIDSet) 
                    {
                        dcMetaDataUtil.addOrUpdateMasterMetaDataParam("BranchPatchesChanged", String.valueOf(System.currentTimeMillis()), customerID);
                        dcMetaDataUtil.generateMasterMetaData(customerID);
                    }
                }
            }
        SyMLogger.info(LOGGER, "BOSummaryUtil",sourceMethod,"generateBranchPatchesXML ENDS");
        } catch (Exception ex) {
            // An exception stops the remaining offices and skips the master-metadata refresh.
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
        } finally {
            try {
                if(dataSet != null){
                    dataSet.close();
                }
                if(conn != null){
                    conn.close();
                }
                if(dataSet2 != null){
                    dataSet2.close();
                }
                if(conn2 != null){
                    conn2.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
            }
        }
    }

    /**
     * Writes the branch languages XML from the BOToLanguageRel rows of each given office that has
     * a master agent. Then records BranchLanguagesChanged and regenerates master metadata once per
     * customer.
     */
    public void generateBranchLanguagesXML(ArrayList<Long> branchOfficeIDArray) {
           String sourceMethod = "generateBranchLanguagesXML";
            DataSet dataSet = null;
            Connection conn = null;
           try {
            
            DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
            ArrayList<Long> tempList = getBranchIDWithDS(branchOfficeIDArray);
            HashSet<Long> customerIDSet = new HashSet<Long>();
            Long customerID;
            if(!tempList.isEmpty())
            {
                for(Long branchOfficeID : tempList)
                {
                    customerID = getCustomerIDforBO(branchOfficeID);
                    customerIDSet.add(customerID);
                    DataObject dataObject = DBUtil.getDataObjectFromDB("BOToLanguageRel","BRANCH_OFFICE_ID",branchOfficeID);
                    // An office without language rows still gets a file, built from an empty data
                    // object.
                    if(dataObject==null){
                        dataObject = new WritableDataObject();
                    }
                    Properties langProps = new Properties();
                    langProps.put("BRANCH_LANGUAGES_DO" , dataObject);
                    langProps.put("CUSTOMER_ID", customerID);
                    langProps.put("BRANCH_OFFICE_ID", branchOfficeID);
                    dcMetaDataUtil.generateBranchLanguagesXML(langProps);
                }
                
                if (!customerIDSet.isEmpty()) 
                {
                    for (Long cID : customerIDSet) 
                    {
                        dcMetaDataUtil.addOrUpdateMasterMetaDataParam("BranchLanguagesChanged", String.valueOf(System.currentTimeMillis()), cID);
                        dcMetaDataUtil.generateMasterMetaData(cID);
                    }
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
        } finally{
            try {
                if(dataSet != null){
                    dataSet.close();
                }
                if(conn != null){
                    conn.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
            }
        }
    }

    /**
     * Returns the office's LANGUAGE_ID values from BOToLanguageRel; on error, the set read so far,
     * which may be empty.
     */
    private HashSet<Integer> getExistingBOLang(Long boID) {

        String sourceMethod = "getExistingBOLang";
        HashSet valueSet = new HashSet();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BOToLanguageRel"));
            query.addSelectColumn(Column.getColumn("BOToLanguageRel", "LANGUAGE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("BOToLanguageRel", "BRANCH_OFFICE_ID"), boID,QueryConstants.EQUAL));
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    valueSet.add(dataSet.getInt(1));
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
            }
        }
        return valueSet;
    }

    /**
     * Builds a distinct query over Patch joined to affected status, resources, office membership
     * and patch type. It is limited to not-superseded supported patches on members of the given
     * offices.
     */
    private SelectQuery getNotSupercededAffectedSupportedPatchList(Long[] branchOfficeID) {
        String sourceMethod = "getNotSupercededAffectedSupportedPatchList";
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        boolean flagSet = false;
        SelectQuery sq = null;
        try {
            // Lift the customer filter while building the query; restored in finally
            if(skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                flagSet = true;
            }
            sq = new SelectQueryImpl(Table.getTable("Patch"));
            Join j = new Join("Patch", "AffectedPatchStatus", new String[] { "PATCHID" },
                    new String[] { "PATCH_ID" }, Join.INNER_JOIN);
            sq.addJoin(j);
            j = new Join("AffectedPatchStatus", "Resource", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            sq.addJoin(j);
            j = new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            sq.addJoin(j);
            j = new Join("Patch", "PMPatchType", new String[] { "PATCHID" },
                    new String[] { "PATCHID" }, Join.INNER_JOIN);
            sq.addJoin(j);
            Criteria c;
            // What counts as not superseded and supported depends on whether the superseded-patch
            // extension is available, and that branch also needs the PatchDetails join.
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()){
                Join patchDetailsJoin = new Join("Patch","PatchDetails",
                       new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN);
                sq.addJoin(patchDetailsJoin);
                c = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            }else{
                c = new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                c =c.and(new Criteria(new Column("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
            }
            
            c = c.and(new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.IN));
            sq.setCriteria(c);
            sq.setDistinct(true);
        } catch (Exception e) {
                // On an exception, the query built so far, or null, is returned.
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
    	}finally {
    		if(flagSet) {
    			 CustomerInfoThreadLocal.setSkipCustomerFilter("false");
    		}
    	}
        return sq;
        
    }

    /**
     * Deletes the rows matching the criteria. Failures are logged and not rethrown, so callers
     * carry on.
     */
    public void removeOldData(String tableName, Criteria deleteCriteria) {

        String sourceMethod = "removeOldData";
        try {
            SyMLogger.debug(LOGGER, "BOSummaryUtil", "removeOldData", "tableName : " + tableName);
            SyMLogger.debug(LOGGER, "BOSummaryUtil", "removeOldData", "deleteCriteria : " + deleteCriteria);
            DataAccess.delete(tableName, deleteCriteria);
        } catch (Exception e) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
        }
    }

    /**
     * Builds the same kind of distinct not-superseded supported patch query as
     * getNotSupercededAffectedSupportedPatchList, but without the office join or filter. It is
     * optionally limited to the given patches, and a null list means no patch filter.
     */
    public SelectQuery getNotSuperceededAndSupportedPatchQuery(Long[] patchIds) throws Exception {
        
        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("Patch"));
        Join j = new Join("Patch", "AffectedPatchStatus", new String[] { "PATCHID" },
                new String[] { "PATCH_ID" }, Join.INNER_JOIN);
        selQuery.addJoin(j);
        j = new Join("AffectedPatchStatus", "Resource", new String[] { "RESOURCE_ID" },
                new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        selQuery.addJoin(j);
        Join pmpatchJoin = new Join("Patch", "PMPatchType", new String[] { "PATCHID" },
                new String[] { "PATCHID" }, Join.INNER_JOIN);
        selQuery.addJoin(pmpatchJoin);
        Criteria crit;
        if (PatchDBHandler.isSupersededPatchesExtensionSupported()){
            Join patchDetailsJoin = new Join("Patch","PatchDetails",
                       new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN);
            selQuery.addJoin(patchDetailsJoin);
            crit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
        }else{
            crit = new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
        }
        if (patchIds != null){
            Criteria patchCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), patchIds, QueryConstants.IN);
                    crit = crit.and(patchCrit);
        }
        selQuery.setCriteria(crit);
        selQuery.setDistinct(true);
        return selQuery;
    }

    /**
     * Seeds one BOPatchReports row per office holding only its ID, lets the three counters fill
     * those rows, then writes the data object.
     */
    public void updatePatchReports(Long[] boID) {
        String sourceMethod = "updatePatchReports";
        try {
            DataObject patchReportDO = (DataObject)SyMUtil.getPersistence().constructDataObject();
            HashMap detailsMap = new HashMap();
            Row patchRepRow = null;
            detailsMap.put("TABLE_NAME","BOPatchReports");
            detailsMap.put("BO_ID",boID);
            for(int i=0;i<boID.length;i++){
                patchRepRow = new Row("BOPatchReports");
                patchRepRow.set("BRANCH_OFFICE_ID", boID[i]);
                patchReportDO.addRow(patchRepRow);
            }
            // Must run first of the three, because it also deletes the offices' old report rows,
            // which the update below then replaces.
            updateManagedComputersCount(patchReportDO,detailsMap);
            updateResourceHealthCount(patchReportDO,detailsMap);
            updateAffectedPatchCount(patchReportDO,detailsMap);
            SyMLogger.info(LOGGER, "BOSummaryUtil", "BOSummaryUtil", "updatePatchReports : DO "+patchReportDO);
            SyMUtil.getPersistence().update(patchReportDO);
        } catch (Exception e) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
        }
    }

    /**
     * Writes one compressed prN-spM.xml per product and service pack listed in
     * PMProductLastUpdated for the platform, and records each in PatchScanData and
     * LocalPMProductLastUpdated. Then rewrites the platform's patch-scan-data.xml. Returns false
     * only when a database update is found in progress; otherwise true, including on an empty
     * result or an exception.
     */
    public static boolean generateAllPatchScanXML(final Integer platform) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMProductLastUpdated"));
            final Join Join1 = new Join("PMProductLastUpdated", "ProductDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            selectQuery.addJoin(Join1);
            final Join patchAppJoin = new Join("PMProductLastUpdated", "PatchApplicableDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            final Join patchTypeJoin = new Join("PatchApplicableDetails", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
            final Join dcSupportJoin = new Join("PMProductLastUpdated", "DCSupportedApplications", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            selectQuery.addJoin(patchAppJoin);
            selectQuery.addJoin(patchTypeJoin);
            selectQuery.addJoin(dcSupportJoin);
            final Column productLastUpdatedCol = Column.getColumn("PMProductLastUpdated", "*");
            selectQuery.addSelectColumn(productLastUpdatedCol);
            Criteria crit = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), platform, QueryConstants.EQUAL);
            final Criteria prodTypeCrit = new Criteria(Column.getColumn("ProductDetails", "TYPE"), new int[] { 0, 1 }, QueryConstants.IN);
            crit = crit.and(prodTypeCrit);
            // Windows (platform 1) additionally requires AFFECTEDSTATUS 1 and ProductFor 1 or 3.
            if (platform == 1) {
                final Criteria crt2 = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), new Integer(1), QueryConstants.EQUAL);
                final Criteria crt3 = new Criteria(Column.getColumn("DCSupportedApplications", "ProductFor"), new Long[] { new Long(1L), new Long(3L) }, QueryConstants.IN);
                crit = crit.and(crt2).and(crt3);
            }
            final Criteria productApplicabilityCrit = new Criteria(Column.getColumn("DCSupportedApplications", "PRODUCTAPPLICABILITY"), new int[] { 1, 2 }, QueryConstants.IN);
            crit = crit.and(productApplicabilityCrit);
            selectQuery.setCriteria(crit);
            selectQuery.setDistinct(true);
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            String scandataFolder = null;
            String metakey = null;
            // Windows files go under windows/scan/win-os/patch-scan-data, and files for other
            // platforms under mac/scan/patch-scan-data.
            if (platform == 1) {
                metakey = "patchdetails";
                scandataFolder = "windows" + File.separator + "scan" + File.separator + "win-os" + File.separator + "patch-scan-data";
            }
            else {
                metakey = "macpatchdetails";
                scandataFolder = "mac" + File.separator + "scan" + File.separator + "patch-scan-data";
            }
            if (!dataObject.isEmpty()) {
                // The iterator stays tied to the result fetched above; reassigning dataObject
                // inside the loop does not change which rows are visited.
                final Iterator rows = dataObject.getRows("PMProductLastUpdated");
                int count = 0;
                while (rows.hasNext()) {
                    ++count;
                    final Row row = (Row)rows.next();
                    final Integer proId = (Integer)row.get("PRODUCTID");
                    final Integer spId = (Integer)row.get("SERVICEPACKID");
                    final Integer version = (Integer)row.get("VERSION");
                    // Example: product 12 with service pack 3 gives pr12-sp3.xml.
                    final String productfilename = "pr" + proId.toString() + "-sp" + spId.toString() + ".xml";
                    PMServiceHandlerUtil.logger.log(Level.INFO, "Generating file ::" + productfilename + " and file count is ::" + count);
                    dataObject = getProductSPDO(proId, spId);
                    final String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
                    final String metaDataXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + scandataFolder + File.separator + productfilename;
                    DCMetaDataUtil.getInstance().generateXML(dataObject, metaDataXMLFile);
                    DCMetaDataUtil.getInstance().generateCompressedFile(metaDataXMLFile, true);
                    addOrUpdatePatchScanData(proId, spId);
                    addOrUpdateLocalProductLastUpdated(proId, spId, version);
                    // Stop generating once a database update has started
                    final String dbupdate_inprogress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
                    // The flag is read after each product is finished. The value "true", in any
                    // letter case, returns false at once, so later products and the
                    // patch-scan-data.xml rewrite are skipped.
                    if (dbupdate_inprogress == null || !dbupdate_inprogress.equalsIgnoreCase("true")) {
                        continue;
                    }
                    return false;
                }
                // Generation type 11 is the one that also compresses the file.
                generatePatchScanDataXML(platform, 11);
                return true;
            }
            return true;
        }
        catch (Exception ee) {
            ee.printStackTrace();
            return true;
        }
    }

    /**
     * Writes patch-scan-data.xml for the platform from PatchScanData rows with SOURCE_FILE_ID 1;
     * the Windows file also carries the patch-scan-data table and hardware data objects. The file
     * is compressed only for generation type 11. Exceptions are printed, not thrown.
     */
    public static void generatePatchScanDataXML(final Integer platform, final int generationType) {
        DataObject patchScanDO = null;
        try {
            DataObject patchScanDataTableDO = null;
            DataObject hardwareDetailsDO = null;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchScanData"));
            final Join Join1 = new Join("PatchScanData", "ProductDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            selectQuery.addJoin(Join1);
            final Join patchAppJoin = new Join("PatchScanData", "PatchApplicableDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            final Join patchTypeJoin = new Join("PatchApplicableDetails", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
            selectQuery.addJoin(patchAppJoin);
            selectQuery.addJoin(patchTypeJoin);
            final Column col = Column.getColumn("PatchScanData", "*");
            selectQuery.addSelectColumn(col);
            Criteria crit = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), platform, QueryConstants.EQUAL);
            final Criteria crt2 = new Criteria(Column.getColumn("PatchScanData", "SOURCE_FILE_ID"), new Integer(1), QueryConstants.EQUAL);
            final Criteria crt3 = new Criteria(Column.getColumn("ProductDetails", "TYPE"), new int[] { 0, 1 }, QueryConstants.IN);
            crit = crit.and(crt2).and(crt3);
            // Both are fetched for every platform, but appended only for Windows.
            patchScanDataTableDO = DCMetaDataUtil.getInstance().createOrUpdatePatchScanDataTable();
            hardwareDetailsDO = DCMetaDataUtil.getInstance().getHardwarePatchDo();
            selectQuery.setCriteria(crit);
            selectQuery.setDistinct(true);
            patchScanDO = ApiFactory.getEPMPersistence().get(selectQuery);
            final String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
            String metaDataXMLFile = null;
            if (platform == 1) {
                metaDataXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "windows" + File.separator + "scan" + File.separator + "win-os" + File.separator + "patch-scan-data.xml";
                if (patchScanDataTableDO != null) {
                    patchScanDO.append(patchScanDataTableDO);
                }
                if (hardwareDetailsDO != null && !hardwareDetailsDO.isEmpty()) {
                    patchScanDO.append(hardwareDetailsDO);
                }
            }
            else {
                metaDataXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "mac" + File.separator + "scan" + File.separator + "patch-scan-data.xml";
            }
            DCMetaDataUtil.getInstance().generateXML(patchScanDO, metaDataXMLFile);
            if (generationType == 11) {
                DCMetaDataUtil.getInstance().generateCompressedFile(metaDataXMLFile, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts a LocalPMProductLastUpdated row for the product and service pack, or sets VERSION on
     * the existing one. Exceptions inside are printed rather than thrown.
     */
    public static void addOrUpdateLocalProductLastUpdated(final Integer productId, final Integer servicePackId, final Integer version) throws Exception {
        DataObject localProductLastUpdatedDO = null;
        try {
            DataObject localProductLastUpdatedDO2 = null;
            Criteria crit = new Criteria(Column.getColumn("LocalPMProductLastUpdated", "PRODUCTID"), productId, QueryConstants.EQUAL);
            final Criteria crit2 = new Criteria(Column.getColumn("LocalPMProductLastUpdated", "SERVICEPACKID"), servicePackId, QueryConstants.EQUAL);
            crit = crit.and(crit2);
            localProductLastUpdatedDO2 = ApiFactory.getEPMPersistence().get("LocalPMProductLastUpdated", crit);
            if (localProductLastUpdatedDO2.isEmpty()) {
                localProductLastUpdatedDO = new WritableDataObject();
                final Row localRow = new Row("LocalPMProductLastUpdated");
                localRow.set("PRODUCTID", productId);
                localRow.set("SERVICEPACKID", servicePackId);
                localRow.set("VERSION", version);
                localProductLastUpdatedDO.addRow(localRow);
                ApiFactory.getEPMPersistence().add(localProductLastUpdatedDO);
            }
            else {
                // getRow returns the first matching row, and only that row is updated.
                final Row localRow = localProductLastUpdatedDO2.getRow("LocalPMProductLastUpdated");
                localRow.set("VERSION", version);
                localProductLastUpdatedDO2.updateRow(localRow);
                ApiFactory.getEPMPersistence().update(localProductLastUpdatedDO2);
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Inserts or refreshes the PatchScanData row of a product and service pack. For product 12,
     * service pack 3, a new row gets SOURCE_FILE_ID 1, key pr12-sp3 and file name pr12-sp3.xml.gz.
     */
    public static void addOrUpdatePatchScanData(final Integer productId, final Integer servicePackId) throws Exception {
        DataObject patchScanDO = null;
        try {
            final int sourceFileId = 1;
            final String fileName = "pr" + productId.toString() + "-sp" + servicePackId.toString() + ".xml.gz";
            final String key = "pr" + productId.toString() + "-sp" + servicePackId.toString();
            Criteria crit = new Criteria(Column.getColumn("PatchScanData", "PRODUCTID"), productId, QueryConstants.EQUAL);
            final Criteria crit2 = new Criteria(Column.getColumn("PatchScanData", "SERVICEPACKID"), servicePackId, QueryConstants.EQUAL);
            // Existing rows with source 1, 2 or 3 all count as present, so any of them prevents a
            // new source-1 row.
            final Criteria crit3 = new Criteria(Column.getColumn("PatchScanData", "SOURCE_FILE_ID"), new Integer[] { Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3) }, QueryConstants.IN);
            crit = crit.and(crit2).and(crit3);
            patchScanDO = ApiFactory.getEPMPersistence().get("PatchScanData", crit);
            if (patchScanDO.isEmpty()) {
                patchScanDO = new WritableDataObject();
                final Row scanDataRow = new Row("PatchScanData");
                scanDataRow.set("PRODUCTID", productId);
                scanDataRow.set("SERVICEPACKID", servicePackId);
                scanDataRow.set("PATCH_DATA_KEY", key);
                scanDataRow.set("PATCH_DATA_FILE_NAME", fileName);
                scanDataRow.set("PATCH_DATA_FILE_PATH", "client-data/patch-resources/patch-scan-data");
                // The version is the time in whole seconds, e.g. 5,250 ms gives 5 through integer
                // division.
                scanDataRow.set("PATCH_DATA_VERSION", Long.valueOf(System.currentTimeMillis() / 1000L));
                scanDataRow.set("SOURCE_FILE_ID", Integer.valueOf(sourceFileId));
                patchScanDO.addRow(scanDataRow);
                ApiFactory.getEPMPersistence().add(patchScanDO);
            }
            else {
                // Only the first matching row gets the new version.
                final Row scanDataRow = patchScanDO.getRow("PatchScanData");
                scanDataRow.set("PATCH_DATA_VERSION", Long.valueOf(System.currentTimeMillis() / 1000L));
                patchScanDO.updateRow(scanDataRow);
                ApiFactory.getEPMPersistence().update(patchScanDO);
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Returns IDs of non-superseded patches with AFFECTEDSTATUS 1 for the product and service pack
     * whose patch-type STATUS is a supported type or 1. Returns an empty list on error.
     */
    public static List getPatchesForProdAndServicePack(final Integer productId, final Integer servicePackId) {
        final List patchList = new ArrayList();
        try {
            DataObject getproductDO = null;
            final Persistence persistence = ApiFactory.getEPMPersistence();
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchApplicableDetails"));
            final Join join = new Join("PatchApplicableDetails", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            final Join join2 = new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join2);
            final Column affectedCols = Column.getColumn("PatchApplicableDetails", "*");
            final Column patchCols = Column.getColumn("Patch", "*");
            selectQuery.addSelectColumn(affectedCols);
            selectQuery.addSelectColumn(patchCols);
            Criteria crit = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), productId, QueryConstants.EQUAL);
            final Criteria crit2 = new Criteria(Column.getColumn("PatchApplicableDetails", "SERVICEPACKID"), servicePackId, QueryConstants.EQUAL);
            final Criteria crit3 = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);
            final Criteria crit4 = new Criteria(Column.getColumn("PMPatchType", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
            final Criteria crit5 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL);
            // STATUS 1 is accepted in addition to the supported types.
            final Criteria crit6 = crit3.or(crit4);
            final Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), new Integer(1), QueryConstants.EQUAL);
            crit = crit.and(crit2).and(crit6).and(crit5).and(affCrit);
            selectQuery.setCriteria(crit);
            selectQuery.setDistinct(Boolean.TRUE);
            getproductDO = persistence.get(selectQuery);
            if (!getproductDO.isEmpty()) {
                final Iterator rows = getproductDO.getRows("PatchApplicableDetails");
                while (rows.hasNext()) {
                    final Row row = (Row)rows.next();
                    final Long patchId = (Long)row.get("PATCHID");
                    patchList.add(patchId);
                }
            }
        }
        catch (Exception ee) {
            PMServiceHandlerUtil.logger.log(Level.WARNING, "Exception in getPatchesForProdAndServicePack : ", ee);
        }
        return patchList;
    }

    /**
     * Loads MSPatch rows with their file and registry change details and install switches. A
     * non-empty list limits it to those patches; otherwise every MSPatch row is loaded. Colons in
     * switch values become semicolons, e.g. a:b becomes a;b.
     */
    public static DataObject getMSPatchFileRegCheckDO(final List patchArrayList) throws DataAccessException {
        SelectQuery selectQuery = null;
        final String[] patchTableColumns = { "PATCHID" };
        final String[] fileChangeTableColumns = { "FILECHANGEID" };
        final String[] regChangeTableColumns = { "REGCHANGEID" };
        Column criteriaColumn = null;
        PMServiceHandlerUtil.logger.log(Level.FINE, "Select Query for file reg check query in getMSPatchInventoryCheckSQ() : ");
        selectQuery = new SelectQueryImpl(Table.getTable("MSPatch"));
        criteriaColumn = Column.getColumn("MSPatch", "PATCHID");
        // Left joins keep a patch that has no changes or switches.
        final Join msPatchToMSRegChangeJoin = new Join("MSPatch", "MSPMRegChange", patchTableColumns, patchTableColumns, Join.LEFT_JOIN);
        final Join msPatchToMSFileChangeJoin = new Join("MSPatch", "MSPMFileChange", patchTableColumns, patchTableColumns, Join.LEFT_JOIN);
        final Join msPatchToMSFileChgJoin = new Join("MSPatch", "MSFileChg", patchTableColumns, patchTableColumns, Join.LEFT_JOIN);
        final Join msFileChgToMSFileChangeJoin = new Join("MSFileChg", "MSFileChange", fileChangeTableColumns, fileChangeTableColumns, Join.LEFT_JOIN);
        final Join msPatchToMSRegChgJoin = new Join("MSPatch", "MSRegChg", patchTableColumns, patchTableColumns, Join.LEFT_JOIN);
        final Join msRegChgToMSRegChangeJoin = new Join("MSRegChg", "MSRegChange", regChangeTableColumns, regChangeTableColumns, Join.LEFT_JOIN);
        final Join msPatchToPts = new Join("MSPatch", "PatchToSwitchRel", patchTableColumns, patchTableColumns, Join.LEFT_JOIN);
        final Join ptsToISwitch = new Join("PatchToSwitchRel", "ISwitch", new String[] { "SWITCHID" }, new String[] { "SWITCHID" }, Join.LEFT_JOIN);
        selectQuery.addJoin(msPatchToMSRegChgJoin);
        selectQuery.addJoin(msRegChgToMSRegChangeJoin);
        selectQuery.addJoin(msPatchToMSRegChangeJoin);
        selectQuery.addJoin(msPatchToMSFileChangeJoin);
        selectQuery.addJoin(msPatchToMSFileChgJoin);
        selectQuery.addJoin(msFileChgToMSFileChangeJoin);
        selectQuery.addJoin(msPatchToPts);
        selectQuery.addJoin(ptsToISwitch);
        final ArrayList mspatchcolumnList = new ArrayList();
        mspatchcolumnList.add(Column.getColumn("MSPatch", "PATCHID"));
        mspatchcolumnList.add(Column.getColumn("MSPatch", "SQNUMBER"));
        final Column msfilechangecolumns = Column.getColumn("MSFileChange", "*");
        final Column msregchangecolumns = Column.getColumn("MSRegChange", "*");
        final Column mspmfilechgcolumns = Column.getColumn("MSPMFileChange", "*");
        final Column mspmregchgcolumns = Column.getColumn("MSPMRegChange", "*");
        selectQuery.addSelectColumns(mspatchcolumnList);
        selectQuery.addSelectColumn(msfilechangecolumns);
        selectQuery.addSelectColumn(msregchangecolumns);
        selectQuery.addSelectColumn(mspmfilechgcolumns);
        selectQuery.addSelectColumn(mspmregchgcolumns);
        selectQuery.addSelectColumn(Column.getColumn("ISwitch", "SWITCHID"));
        selectQuery.addSelectColumn(Column.getColumn("ISwitch", "VALUE"));
        if (patchArrayList != null && patchArrayList.size() > 0) {
            final Criteria criteria = new Criteria(criteriaColumn, patchArrayList.toArray(), QueryConstants.IN);
            selectQuery.setCriteria(criteria);
        }
        PMServiceHandlerUtil.logger.log(Level.FINE, selectQuery.toString());
        final DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
        PMServiceHandlerUtil.logger.log(Level.FINE, "getMSPatchFileRegCheckDO, dataobject : " + dataObject);
        if (dataObject != null) {
            final Iterator iterator = dataObject.getRows("ISwitch");
            while (iterator.hasNext()) {
                final Row mspatchrow = (Row)iterator.next();
                String iswitch = (String)mspatchrow.get("VALUE");
                if (iswitch != null) {
                    iswitch = iswitch.replaceAll(":", ";");
                    mspatchrow.set("VALUE", iswitch);
                    dataObject.updateRow(mspatchrow);
                }
            }
        }
        return dataObject;
    }

    /**
     * Fetches the private patch details (uninstall, install action, install rule, switches
     * and release details) of the given patches.
     * @param patchArrayList
     * @return the data object, or null on a query failure
     * @throws Exception
     */
    private static DataObject getPrivatetDataObject(List patchArrayList) throws Exception {
        // The inner join to MSPatch limits the result to patches that have an MSPatch row. All
        // other joins are left joins, so missing install, uninstall, switch or detail data does
        // not drop a patch.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
        Join join = new Join("Patch", "MSPatch", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN);
        Join join1=new Join("Patch","UninstallPatchRel", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.LEFT_JOIN);
        Join join2=new Join("UninstallPatchRel","PatchUninstallDetails", new String[] {"UNINSTALL_TYPE_ID"}, new String[] {"UNINSTALL_TYPE_ID"}, Join.LEFT_JOIN);
        Join join3=new Join("Patch", "PatchInstallAction", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.LEFT_JOIN);
        Join join4=new Join("Patch", "PatchInstallRule", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.LEFT_JOIN);
        Join join5=new Join("Patch", "PatchToSwitchRel", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.LEFT_JOIN);
        Join join6=new Join("PatchToSwitchRel", "ISwitch", new String[] {"SWITCHID"}, new String[] {"SWITCHID"}, Join.LEFT_JOIN);
        Join join7=new Join("Patch","PatchDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(join);
        selectQuery.addJoin(join1);
        selectQuery.addJoin(join2);
        selectQuery.addJoin(join3);
        selectQuery.addJoin(join4);
        selectQuery.addJoin(join5);
        selectQuery.addJoin(join6);
        selectQuery.addJoin(join7);
        Column column = Column.getColumn("Patch", "PATCHID");
        Criteria crt = new Criteria(column, patchArrayList.toArray(), QueryConstants.IN);
        
        Column col1 = Column.getColumn("Patch",  "PATCHID");
        Column col2 = Column.getColumn("Patch",  "SUPERCEDEDBY");
        Column col3 = Column.getColumn("Patch",  "UNINSTALL_STATUS");
        Column col4 = Column.getColumn("Patch",  "IS_UNINST_COMMON");
        Column col17 = Column.getColumn("Patch",  "SBID");
        Column col18 = Column.getColumn("Patch",  "SEVERITYID");
        Column col21 = Column.getColumn("Patch",  "NOREBOOT");
        Column col5=Column.getColumn("UninstallPatchRel","*");
        Column col6=Column.getColumn("PatchUninstallDetails","*");
        Column col8 =Column.getColumn("PatchInstallAction","INSTALLTYPE");
        Column col9=Column.getColumn("PatchInstallAction","INSTALLER");
        Column col10 =Column.getColumn("PatchInstallAction","INSTALLFILEPATH");
        Column col11 =Column.getColumn("PatchInstallAction","ARGUMENTS");
        Column col12=Column.getColumn("PatchInstallRule","*");
        Column col19=Column.getColumn("PatchDetails","PATCHID");
        Column col20=Column.getColumn("PatchDetails","RELEASEDTIME");
        
        selectQuery.addSelectColumn(col1);
        selectQuery.addSelectColumn(col2);
        selectQuery.addSelectColumn(col3);
        selectQuery.addSelectColumn(col4);
        selectQuery.addSelectColumn(col17);
        selectQuery.addSelectColumn(col18);
        selectQuery.addSelectColumn(col19);
        selectQuery.addSelectColumn(col20);
        selectQuery.addSelectColumn(col21);
        selectQuery.addSelectColumn(Column.getColumn("PatchDetails","DESCRIPTION"));
        selectQuery.addSelectColumn(col5);
        selectQuery.addSelectColumn(col6);
        ArrayList mspatchcolumnList=new ArrayList();
        mspatchcolumnList.add(Column.getColumn("MSPatch", "PATCHID"));
        mspatchcolumnList.add(Column.getColumn("MSPatch", "SQNUMBER"));
        mspatchcolumnList.add(Column.getColumn("MSPatch", "INST_TIMEOUT"));
        selectQuery.addSelectColumns(mspatchcolumnList);
        selectQuery.addSelectColumn(col8);
        selectQuery.addSelectColumn(col9);
        selectQuery.addSelectColumn(col10);
        selectQuery.addSelectColumn(col11);
        selectQuery.addSelectColumn(col12);
        selectQuery.addSelectColumn(Column.getColumn("ISwitch","SWITCHID"));
        selectQuery.addSelectColumn(Column.getColumn("ISwitch","VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("PatchToSwitchRel","PATCHID"));
        selectQuery.addSelectColumn(Column.getColumn("PatchToSwitchRel","LANGUAGEID"));
        selectQuery.addSelectColumn(Column.getColumn("PatchToSwitchRel","SWITCHID"));
        selectQuery.setCriteria(crt);
        try {
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            logger.log(Level.FINE, "getPrivatetDataObject DO "+dataObject);
            // RELEASETIME CONVERTED TO SEC FROM MS
            Iterator rowIterator = dataObject.getRows("PatchDetails");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                // Example: 1,234,567 ms becomes 1,234 s, since integer division drops the
                // remainder.
                Long timeInms = (Long)row.get("RELEASEDTIME");
                row.set("RELEASEDTIME",timeInms/1000);
                dataObject.updateRow(row);
            }
            return dataObject;
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getPrivatetDataObject : ", ex);
            return null;
        }
    }

    /**
     * Loads the Checks rows that the given patches' CBS package details reference as
     * COMPONENT_CHECKID, along with the package relation rows on the way. Returns null on error.
     * The inner joins after PatchPackageRel drop patches that have no packages.
     */
    private static DataObject getComponentChecks(List patchArrayList) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
        Join join = new Join("Patch", "PatchPackageRel", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.LEFT_JOIN);
        Join join1=new Join("PatchPackageRel","PackageAssemblyIdentity", new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, Join.INNER_JOIN);
        Join join2=new Join("PackageAssemblyIdentity","CBSPackageAffDetails", new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, Join.INNER_JOIN);
        Join join3=new Join("CBSPackageAffDetails","Checks", new String[] {"COMPONENT_CHECKID"}, new String[] {"CHECKID"}, Join.INNER_JOIN);
        selectQuery.addJoin(join);
        selectQuery.addJoin(join1);
        selectQuery.addJoin(join2);
        selectQuery.addJoin(join3);
        Column column = Column.getColumn("Patch", "PATCHID");
        Criteria crt = new Criteria(column, patchArrayList.toArray(), QueryConstants.IN);
        
        Column col1 = Column.getColumn("Checks","*");
        Column col2 = Column.getColumn("PatchPackageRel","*");
        Column col3 = Column.getColumn("PackageAssemblyIdentity","*");
        Column col4 = Column.getColumn("CBSPackageAffDetails","*");
        
        selectQuery.addSelectColumn(col1);
        selectQuery.addSelectColumn(col2);
        selectQuery.addSelectColumn(col3);
        selectQuery.addSelectColumn(col4);
        
        selectQuery.setCriteria(crt);
        try {
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            logger.log(Level.FINE, "PatchDetections DO "+dataObject);
            
            return dataObject;
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getComponentChecks : ", ex);
            return null;
        }
    }

    /**
     * Same as getComponentChecks, except that Checks is reached through FAMILY_CHECKID.
     */
    private static DataObject getFamilyChecks(List patchArrayList) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
        Join join = new Join("Patch", "PatchPackageRel", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.LEFT_JOIN);
        Join join1=new Join("PatchPackageRel","PackageAssemblyIdentity", new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, Join.INNER_JOIN);
        Join join2=new Join("PackageAssemblyIdentity","CBSPackageAffDetails", new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, Join.INNER_JOIN);
        Join join3=new Join("CBSPackageAffDetails","Checks", new String[] {"FAMILY_CHECKID"}, new String[] {"CHECKID"}, Join.INNER_JOIN);
        selectQuery.addJoin(join);
        selectQuery.addJoin(join1);
        selectQuery.addJoin(join2);
        selectQuery.addJoin(join3);
        Column column = Column.getColumn("Patch", "PATCHID");
        Criteria crt = new Criteria(column, patchArrayList.toArray(), QueryConstants.IN);
        
        Column col1 = Column.getColumn("Checks","*");
        Column col2 = Column.getColumn("PatchPackageRel","*");
        Column col3 = Column.getColumn("PackageAssemblyIdentity","*");
        Column col4 = Column.getColumn("CBSPackageAffDetails","*");
        
        selectQuery.addSelectColumn(col1);
        selectQuery.addSelectColumn(col2);
        selectQuery.addSelectColumn(col3);
        selectQuery.addSelectColumn(col4);
        
        selectQuery.setCriteria(crt);
        try {
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            logger.log(Level.FINE, "getFamilyChecks DO "+dataObject);
            
            return dataObject;
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getFamilyChecks : ", ex);
            return null;
        }
    }

    /**
     * Combines private details, component checks and family checks. The first non-empty one
     * becomes the result and later non-empty ones are merged into it; if all are empty the result
     * is null.
     */
    public static DataObject getPrivatetDO(List patchArrayList) throws Exception {
        DataObject privateDo = null;
        DataObject dataObject = getPrivatetDataObject(patchArrayList);
        DataObject componentChecks =getComponentChecks(patchArrayList);
        DataObject familyChecks =getFamilyChecks(patchArrayList);
        if(!dataObject.isEmpty()){
            privateDo = dataObject;
        }
        if(!componentChecks.isEmpty()){
            if(privateDo != null && !privateDo.isEmpty()){
                privateDo.merge(componentChecks);
            }
            else{
                privateDo=componentChecks;
            }
        }
        if(!familyChecks.isEmpty()){
            if(privateDo != null && !privateDo.isEmpty()){
                privateDo.merge(familyChecks);
            }
            else{
                privateDo=familyChecks;
            }
        }
        
        return privateDo;
    }

    /**
     * Builds the patch scan data object for the given product and service pack.
     * @param proId
     * @param spId
     * @return the data object, or null on failure
     * @throws Exception
     */
    public static DataObject getProductSPDO(Integer proId, Integer spId) throws Exception {
        // Builds the scan data object of one product and service pack; with no applicable patches
        // it returns an empty data object.
        DataObject dataObject = null;
        new EPMScanUtil();
        try {
            // Get the patchIds for corresponding Product and Service Pack.
            List patchArrayList = getPatchesForProdAndServicePack(proId, spId);
            logger.log(Level.FINE, "patchArrayList : "+patchArrayList);
            dataObject = new WritableDataObject();
            if (patchArrayList != null && patchArrayList.size() > 0) {
                // The file and registry checks form the base of the result.
                dataObject = getMSPatchFileRegCheckDO(patchArrayList); // PatchDetection
                boolean discardSupercededPatches = true;
                Long patchSync = new Long(1);
                DataObject  patchPrivateDO = getPrivatetDO(patchArrayList);
                // Patch and MSPatch rows are removed so that those tables come only from the
                // private data object, which selects more of their columns.
                dataObject.deleteRows("Patch", (Criteria) null);
                dataObject.deleteRows("MSPatch", (Criteria) null);
                dataObject.merge(patchPrivateDO);
                // Adds detection, dependency and applicability data.
                dataObject = getMSPatchScanDetailDO(patchArrayList, dataObject, discardSupercededPatches);
                if(dataObject!=null){
                    // Switch rows merged from the private data object have not been converted yet,
                    // so the colon replacement is applied again.
                    Iterator iterator = dataObject.getRows("ISwitch");
                    while (iterator.hasNext()) {
                        Row iswitchrow = (Row) iterator.next();
                        String iswitch = (String) iswitchrow.get("VALUE");
                        if(iswitch!=null){
                            iswitch = iswitch.replaceAll(":", ";");
                            iswitchrow.set("VALUE",iswitch);
                            dataObject.updateRow(iswitchrow);
                        }
                    }
                }
                // Patch details are merged in, or replace the result when it is empty.
                DataObject patchDO = EPMDataProvider.getInstance().getPatchDetailedDO(proId, spId, discardSupercededPatches);
                if(!dataObject.isEmpty()){
                    if(!patchDO.isEmpty()){
                        dataObject.merge(patchDO);
                    }
                }else{
                    dataObject=patchDO;
                }
                // Patches that need a newer build are added last.
                DataObject notSupportedPatchesDo = getNotSupportedPatchDO(patchArrayList);
                if(dataObject!=null && notSupportedPatchesDo!=null){
                    dataObject.merge(notSupportedPatchesDo);
                }else if(notSupportedPatchesDo!=null){
                    dataObject=notSupportedPatchesDo;
                }
            }
            return dataObject;
        } catch (final Exception ee) {
            ee.printStackTrace();
            return null;
        }
    }

    /**
     * For Windows only, copies the hardware-scan-data folder and hardware.json.gz from
     * patch-data/patch-resources under the client data parent into windows/scan/win-os. A missing
     * source is skipped, and a failed copy throws. Other platforms do nothing.
     */
    public static void generateHardwareScanJson(Integer platform, Integer oSFlavorID) throws Exception {
        DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
        String patchResourcesFolder = dcMetaDataUtil.getClientDataDir().concat(File.separator).concat("patch-resources");
        if(platform==1){//win
        	String hardwareScanDataDestFolder = patchResourcesFolder.concat(File.separator).concat("windows").concat(File.separator).concat("scan").concat(File.separator).concat("win-os").concat(File.separator).concat("hardware-scan-data");
        	String hardwareScanDataSrcFolder = dcMetaDataUtil.getClientDataParentDir().concat(File.separator).concat("patch-data").concat(File.separator).concat("patch-resources").concat(File.separator).concat("hardware-scan-data");
        	File hardwareScanDataSrc = new File(hardwareScanDataSrcFolder);
        	if(hardwareScanDataSrc.exists() && !(ApiFactory.getFileAccessAPI().copyDirectory(hardwareScanDataSrcFolder, hardwareScanDataDestFolder))){
        		throw new Exception ("Error in Copying hardware-scan-data during startup from ".concat(hardwareScanDataSrcFolder).concat(" to ").concat(hardwareScanDataDestFolder));
        	}
        	
        	String hardwareJsonSrcFile = dcMetaDataUtil.getClientDataParentDir().concat(File.separator).concat("patch-data").concat(File.separator).concat("patch-resources").concat(File.separator).concat("hardware.json.gz");
        	String hardwareJsonFile = patchResourcesFolder.concat(File.separator).concat("windows").concat(File.separator).concat("scan").concat(File.separator).concat("win-os").concat(File.separator).concat("hardware.json.gz");
        	File hardwareJsonSrc = new File(hardwareJsonSrcFile);
        	if(hardwareJsonSrc.exists() && !(ApiFactory.getFileAccessAPI().copyFile(hardwareJsonSrcFile, hardwareJsonFile))){
        		throw new Exception ("Error in Copying hardware.json.gz during startup from ".concat(hardwareJsonSrcFile).concat(" to ").concat(hardwareJsonFile));
        	}
        }
    }

    /**
     * Method to generate Patch to Dependency Files XML Data against all non superceded patches of the given platform
     * and save the same in patch xml file
     */
    public static void generateDepFileXML(Integer platform){
        // Writes patchtodepfiles.xml from PatchToDepFiles rows of non-superseded patches of the
        // platform with PackageStatus 1 or 3. The folder depends on the platform: 2 mac/scan, 3
        // linux/scan, 1 windows/scan/win-os, any other value windows/scan. Only the Windows file
        // is compressed; errors are logged or printed.
        try{
            logger.log(Level.INFO, "*********************Started Generating patch-dependency-files-details.xml ***************************");
            DataObject dObj = null;
            DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
            Criteria sbidCri = new Criteria(new Column("Patch","ISSUPERCEDED"),0,QueryConstants.EQUAL);
            Criteria platformCri = new Criteria(new Column("PMPatchType","PLATFORM_ID"),platform,QueryConstants.EQUAL);
            Criteria patchandsoftawre = new Criteria(new Column("Patch","PackageStatus"),new Long[]{new Long(1),new Long(3)},QueryConstants.IN);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
            Join  join = new Join("PatchToDepFiles", "Patch",
                    new String[] { "PATCHID"}, new String[] { "PATCHID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            Join  join2 = new Join("PatchToDepFiles", "PMPatchType",
                    new String[] { "PATCHID"}, new String[] { "PATCHID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join2);
            Column col1 = Column.getColumn("PatchToDepFiles",  "*");
            selectQuery.addSelectColumn(col1);
            selectQuery.setCriteria(sbidCri.and(platformCri).and(patchandsoftawre));
            
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            if(!dataObject.isEmpty()){
                dObj = dataObject;
            }
            
            //Generate XML file from the DO
            if (dObj != null && !dObj.isEmpty()) {
                if (dObj != null && !dObj.isEmpty()) {
                    String metakey =  "patchtodepfiles";
                    String scandataFileName ="patchtodepfiles.xml";
                    String scandataFolder = dcmetautil.getClientDataDir()+File.separator+"patch-resources"+File.separator+"windows"+File.separator+"scan";
                    
                    if(platform==2){
                        scandataFolder = dcmetautil.getClientDataDir()+File.separator+"patch-resources"+File.separator+"mac"+File.separator+"scan";
                    }else if(platform==3){
                        scandataFolder = dcmetautil.getClientDataDir()+File.separator+"patch-resources"+File.separator+"linux"+File.separator+"scan";
                    }else if(platform==1){
                        scandataFolder = dcmetautil.getClientDataDir()+File.separator+"patch-resources"+File.separator+"windows"+File.separator+"scan"+File.separator+"win-os";
                    }
                    OutputStream os  = null;
                    try {
                        os = ApiFactory.getFileAccessAPI().writeFile(scandataFolder+File.separator+scandataFileName);
                        Do2XmlConverter.transform(dObj, os, metakey);
                        // The stream is closed before compressing so the whole file is written;
                        // the finally block closes it again.
                        if(platform==1){ //win-os
                            os.close();
                            String filePath = scandataFolder+File.separator+scandataFileName;
                            DCMetaDataUtil.getInstance().generateCompressedFile(filePath, true);                        
                        }
                    } catch (final Exception ex) {
                        logger.log(Level.WARNING, "Exception while converting DO to XML", ex);
                    }finally {
                        if (os != null) {
                            os.close();
                        }
                    }
                }
            }
            else{
                logger.log(Level.INFO, "PatchToDepFiles DO is empty");
            }
        }catch(Exception ee){
            ee.printStackTrace();
        }
    }

    /**
     * Method to archive the patch scan data, as .7z for Windows and as zip otherwise.
     */
    public static boolean createPatchScanDataZip(Integer platform) {
        // Updates the platform's scan-data archive through DownloadUtil.addOrUpdateToArchive. When
        // CustomerInfoUtil.isSAS() is true the archive step is skipped and counted as success. On
        // success, the archive is registered with ScanXmlGenerator.generateLocalPatchResources.
        // Returns the status, or false on exception.
        Process process = null;
        boolean status = false;
        try{
            String cmd = null;
            String workDir=null;
            String zipFileName = "";String fileName ="";
            String fromFile ="";String patchResFolder="";
            // Windows builds a .7z three levels up from gzipped files; other platforms build a
            // .zip two levels up from plain XML files.
            if(platform==1){
                zipFileName =  ".."+File.separator+".."+File.separator+".."+File.separator+"patch-scan-data-gunzip.7z";
                fileName = "patch-scan-data-gunzip.7z";
                fromFile ="patchresource.xml.gz applications.xml.gz patch-scan-data.xml.gz patch-dependency-details.xml.gz hardware.json.gz patch-scan-data hardware-scan-data";
                patchResFolder = "patch-resources"+File.separator+"windows"+File.separator+"scan"+File.separator+"win-os";
            }else{ //MAC - archives as zip file
                zipFileName = ".."+File.separator+".."+File.separator+"mac-patch-scan-data.zip";
                fileName = "mac-patch-scan-data.zip";
                fromFile ="patchresource.xml applications.xml patch-scan-data.xml patch-dependency-details.xml patch-scan-data";
                patchResFolder = "patch-resources"+File.separator+"mac"+File.separator+"scan";
            }
            String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
            // The working directory is a relative webapps client-data path when /usr/bin/7za
            // exists, and otherwise lies under the client data directory.
            if (ApiFactory.getFileAccessAPI().isFileExists("/usr/bin/7za")) {
                cmd = "/usr/bin/7za a "+zipFileName+" "+fromFile;
                workDir = "../webapps"+File.separator+"DesktopCentral"+File.separator+"client-data"+File.separator+patchResFolder;
            } else {
                workDir = clientdatadir+File.separator+patchResFolder;
                cmd = System.getProperty("server.home")+File.separator+"bin"+File.separator+"7za a "+zipFileName+" "+fromFile;
            }
            new File(workDir);
            
            logger.log(Level.WARNING,"cmd {0} ",cmd);
            if(!CustomerInfoUtil.getInstance().isSAS()){
                status = new DownloadUtil().addOrUpdateToArchive(zipFileName, workDir, new String[] {"patch-scan-data", "hardware-scan-data"});
            }
            else{
            	status = true;
            }
            if(status){
                ScanXmlGenerator.generateLocalPatchResources(platform,fileName);
                // Windows also registers patch-scan-data.xml.gz.
                if(platform==1){
                ScanXmlGenerator.generateLocalPatchResources(Integer.valueOf(1),"patch-scan-data.xml.gz");
                }
            }
            logger.log(Level.INFO,zipFileName+" - File creation status : "+status);
        }catch(Exception e) {
            logger.log(Level.WARNING,"Exception while take7zipBackup operation ",e);
            if(process!=null)
            process.destroy();
            status = false;
        }
        return status;
    }

    /**
     * Generates patch-dependency-details.xml for the given platform from the non-superseded
     * patch dependencies and writes it under the client data directory (patch-resources/...).
     * For Windows the written file is also compressed.
     * @param platform
     */
    public static void generateDependencyXML(Integer platform){  //This platform has values Windows = 1, Mac = 2, Linux = 3
        // Reads PatchDependencies rows of non-superseded patches of the platform; an empty result
        // is only logged.
        try {
            logger.log(Level.INFO, "*********************Started Generating patch-dependency-details.xml ***************************");
            DCMetaDataUtil dcmetautil= DCMetaDataUtil.getInstance();
            
            Criteria sbidCri = new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            Criteria platformCri = new Criteria(new Column("PMPatchType","PLATFORM_ID"), platform, QueryConstants.EQUAL);
            
            SelectQuery sQuery= new SelectQueryImpl(Table.getTable("PatchDependencies"));
            sQuery.addJoin(new Join("PatchDependencies", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            sQuery.addJoin(new Join("PatchDependencies", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            sQuery.setCriteria(sbidCri.and(platformCri));
            sQuery.addSelectColumn(Column.getColumn("PatchDependencies", "*"));
            DataObject dObj= ApiFactory.getEPMPersistence().get(sQuery);
            
            if((dObj != null) && (! dObj.isEmpty())){
                String metakey = "patchdependencydetails";     
                String scandataFileName = "patch-dependency-details.xml";  
                String scandataFolder = dcmetautil.getClientDataDir() + File.separator + "patch-resources"  + File.separator + "windows"  + File.separator +  "scan";
                
                // The folder depends on the platform: 2 mac/scan, 3 linux/scan, any other value
                // windows/scan/win-os.
                if (platform == 2) {
                    scandataFolder = dcmetautil.getClientDataDir() + File.separator + "patch-resources" + File.separator + "mac"  + File.separator + "scan";
                }
                else if (platform == 3) {
                    scandataFolder = dcmetautil.getClientDataDir() + File.separator + "patch-resources"  + File.separator + "linux"  + File.separator +  "scan";
                }
                else {
                    scandataFolder = dcmetautil.getClientDataDir() + File.separator + "patch-resources"  + File.separator + "windows"  + File.separator + "scan" + File.separator + "win-os";
                    scandataFileName = "patch-dependency-details.xml";
                }
                OutputStream os = null;
                try {
                    os = ApiFactory.getFileAccessAPI().writeFile(scandataFolder + File.separator + scandataFileName);
                    Do2XmlConverter.transform(dObj, os, metakey);
                    // The stream is closed early so compression sees the full file; the finally
                    // block closes it again.
                    if (platform == 1)//This is applicable only for Windows
                    {  
                        os.close();
                        String filePath = scandataFolder + File.separator + scandataFileName;
                        DCMetaDataUtil.getInstance().generateCompressedFile(filePath, true);
                    } 
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception while converting DO to XML", ex);
                } finally {
                    if(os!=null){
                        os.close();
                    }
                }            
            }
            else{
                logger.log(Level.INFO, "PatchDependencies DO is empty");
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /*
     * Merges the patch detection, dependency and applicability data of the given patches into the data object, using default device info.
     */
    public static DataObject getMSPatchScanDetailDO(List patchArrayList, DataObject dataObject, boolean discardSupercededPatches) {
        // Delegates with a Properties object holding RESOURCE_ID 1 and taskId 1.
        Properties deviceInfoProp = new Properties();
        deviceInfoProp.put("RESOURCE_ID", 1l);
        deviceInfoProp.put("taskId", 1l);
        return getMSPatchScanDetailDO(patchArrayList, dataObject, deviceInfoProp, discardSupercededPatches);

    }

    /*
     * This function will load and add the patch Applicable and patch Detection data of the given patches to data object. 
     */
    private static DataObject getMSPatchScanDetailDO(List patchArrayList, DataObject dataObject, Properties deviceInfoProp, boolean discardSupercededPatches) {
        // Merges detection checks, dependency checks and applicability data of the given patches
        // into dataObject, in that order, skipping null or empty pieces. A null or empty list
        // returns dataObject unchanged. An exception returns it with the pieces merged so far.
        TableNavigatorModel fileDetailTM = null;
        TableNavigatorModel regKeyDetailTM = null;
        TableNavigatorModel pmFileDetailTM = null;
        TableNavigatorModel pmRegKeyDetailTM = null;
        DataObject patchDetection = null;
        DataObject patchApplicableCheck = null;
        DataObject patchAffAndDepCheck = null;
        new EPMScanUtil();
        logger.log(Level.FINE, "Inside Method getMSPatchScanDetailDO ");
        // Languages 0 and 1 are passed to getPatchCheckDataObject's PMPatchLocation filter.
        Integer[] langId = new Integer[] { 0, 1 };
        if ((patchArrayList != null && patchArrayList.size() > 0)) {
            try {
                patchDetection = getPatchCheckDataObject(null, null, patchArrayList, langId, discardSupercededPatches, "PatchDetectionCheck");
                patchApplicableCheck = getPatchCheckDataObject(null, null, patchArrayList, langId, discardSupercededPatches, "PatchDependencyCheck");
                patchAffAndDepCheck = getPatchAffAndDepDO(null, null, patchArrayList, langId, discardSupercededPatches);
                if ((patchDetection != null) && (!patchDetection.isEmpty())) {
                    dataObject.merge(patchDetection);
                }

                if ((patchApplicableCheck != null) && (!patchApplicableCheck.isEmpty())) {
                dataObject.merge(patchApplicableCheck);
                }
                
                if ((patchAffAndDepCheck != null) && (!patchAffAndDepCheck.isEmpty())) {
                    dataObject.merge(patchAffAndDepCheck);
                }
                return dataObject;
            } catch (Exception dae) {
                logger.log(Level.SEVERE, "Unable to get the MSPatchScanDetailDO", dae);
                return dataObject;
            }
        } else {
            return dataObject;
        }
    }

    /*
     * TO filter not supported patches
     */
    public static DataObject getNotSupportedPatchDO(List patches) {
        // Returns PatchSupportedBuilds rows for this product code whose BUILD_NO is greater than
        // the running build, i.e. patches that need a later build. With patches null, every such
        // patch is returned. Query errors give null.
        DataObject notSupportedPatchesDo = null;
        int productCode = PatchUtil.getInstance().getProductCodeConstant();
        // The build number property is parsed outside the try, so a non-numeric value throws
        // NumberFormatException to the caller.
        Long productBuildNo = Long.parseLong(SyMUtil.getProductProperty("buildnumber"));
        SelectQuery patchSelectQuery = new SelectQueryImpl(Table.getTable("PatchSupportedBuilds"));
        Criteria criteria = new Criteria(Column.getColumn("PatchSupportedBuilds", "PRODUCT_CODE"), productCode, QueryConstants.EQUAL);
        // Example: running build 110 returns rows with BUILD_NO 111 but not rows with 110.
        criteria = criteria.and(new Criteria(Column.getColumn("PatchSupportedBuilds", "BUILD_NO"), productBuildNo, QueryConstants.GREATER_THAN));
        if (patches != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("PatchSupportedBuilds", "PATCHID"), patches.toArray(), QueryConstants.IN));
        }
        patchSelectQuery.setCriteria(criteria);
        patchSelectQuery.addSelectColumn(Column.getColumn("PatchSupportedBuilds", "PATCH_SUPPORTED_BUILD_ID"));
        patchSelectQuery.addSelectColumn(Column.getColumn("PatchSupportedBuilds", "PATCHID"));
        patchSelectQuery.addSelectColumn(Column.getColumn("PatchSupportedBuilds", "AGENT_VERSION"));
        patchSelectQuery.addSelectColumn(Column.getColumn("PatchSupportedBuilds", "PRODUCT_CODE"));
        patchSelectQuery.setDistinct(true);
        try {
            notSupportedPatchesDo = ApiFactory.getEPMPersistence().get(patchSelectQuery);
            logger.log(Level.FINE, "getNotSupportedProducts DO " + notSupportedPatchesDo);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getNotSupportedPatchDO: ", ex);
        }
        return notSupportedPatchesDo;
    }

    /*
     * TO get the Patch applicable details and product detection checks. 
     */
    public static DataObject getPatchAffAndDepDO(Integer productId, Integer spId, List patchArrayList, Integer[] langId, boolean discardSupercededPatches) {
        // Loads applicability rows, product detection checks with their Checks rows, and
        // DetectionEnabledCBSPatch rows. Given a patch list, rows start from Patch filtered by
        // that list; otherwise from Product filtered by product and an optional service pack.
        // Returns null on error.
        SelectQuery selectQuery = null;
        Criteria newcr = null;
        if (patchArrayList != null) {
            selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
            if (patchArrayList.size() > 0) {
                Column column = Column.getColumn("Patch", "PATCHID");
                newcr = new Criteria(column, patchArrayList.toArray(), QueryConstants.IN);
            }
        } else {
            selectQuery = new SelectQueryImpl(Table.getTable("Product"));
            Join join1 = new Join("Product", "MSProduct", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            Join join2 = new Join("MSProduct", "PatchApplicableDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            Join join3 = new Join("PatchApplicableDetails", "MSPatch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
            Join join4 = new Join("PatchApplicableDetails", "MSServicePack", new String[] { "SERVICEPACKID" }, new String[] { "SERVICEPACKID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);
            selectQuery.addJoin(join4);
            Column col1 = Column.getColumn("Product", "PRODUCTID");
            Column col2 = Column.getColumn("MSProduct", "PRODUCTID");
            Column col3 = Column.getColumn("MSServicePack", "SERVICEPACKID");
            selectQuery.addSelectColumn(col1);
            selectQuery.addSelectColumn(col2);
            selectQuery.addSelectColumn(col3);
            newcr = new Criteria(Column.getColumn("Product", "PRODUCTID"), productId, QueryConstants.EQUAL);
            if (spId != null) {
                Criteria cr1 = new Criteria(Column.getColumn("MSServicePack", "SERVICEPACKID"), spId, QueryConstants.EQUAL);
                newcr = newcr.and(cr1);
            }
        }

        Join join1 = new Join("Patch", "PatchApplicableDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
        // Left joins keep a patch whose product has no detection check, or that is not
        // detection-enabled.
        Join join2 = new Join("PatchApplicableDetails", "ProductDetectionCheck", new String[] { "PRODUCTID", "SERVICEPACKID" }, new String[] { "PRODUCTID", "SERVICEPACKID" },
                Join.LEFT_JOIN);
        Join join3 = new Join("ProductDetectionCheck", "Checks", new String[] { "CHECKID" }, new String[] { "CHECKID" }, Join.LEFT_JOIN);
        Join join4 = new Join("Patch", "DetectionEnabledCBSPatch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.LEFT_JOIN);
        selectQuery.addJoin(join1);
        selectQuery.addJoin(join2);
        selectQuery.addJoin(join3);
        selectQuery.addJoin(join4);

        Column col4 = Column.getColumn("Patch", "PATCHID");
        Column col5 = Column.getColumn("PatchApplicableDetails", "*");
        Column col6 = Column.getColumn("Patch", "SUPERCEDEDBY");
        Column col7 = Column.getColumn("ProductDetectionCheck", "*");
        Column col8 = Column.getColumn("Checks", "*");
        Column col9 = Column.getColumn("DetectionEnabledCBSPatch", "*");
        selectQuery.addSelectColumn(col4);
        selectQuery.addSelectColumn(col5);
        selectQuery.addSelectColumn(col6);
        selectQuery.addSelectColumn(col7);
        selectQuery.addSelectColumn(col8);
        selectQuery.addSelectColumn(col9);
        // With discardSupercededPatches, only patches with ISSUPERCEDED 0 are returned.
        if (discardSupercededPatches) {
            Column criCol = Column.getColumn("Patch", "ISSUPERCEDED");
            Criteria nonSpcd = new Criteria(criCol, Integer.valueOf(0), QueryConstants.EQUAL);
            newcr = newcr.and(nonSpcd);    
        }
        selectQuery.setCriteria(newcr);
        try {
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            logger.log(Level.FINE, "PatchApplicableCheck DO " + dataObject);
            return dataObject;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getPatchAffAndDepDO : ", ex);
            return null;
        }
    }

    /*
     * TO get the Patch Detections , File Check , Registry check of the DataObject. Checktable is table holds the detection/verificationCheck e.g PatchDependencyCheck/PatchDetectionCheck
     */
    public static DataObject getPatchCheckDataObject(Integer productId, Integer spId, List patchArrayList, Integer[] langId, boolean discardSupercededPatches, String patchCheckTable) {
        // Loads the checks of the given patches from the table named by patchCheckTable, such as
        // PatchDetectionCheck or PatchDependencyCheck, with their Checks, location and type rows.
        // Returns null on error.
        SelectQuery selectQuery = null;
        Criteria newcr = null;
        if (patchArrayList != null) {
            selectQuery = new SelectQueryImpl(Table.getTable("MSPatch"));
            if (patchArrayList.size() > 0) {
                Column column = Column.getColumn("MSPatch", "PATCHID");
                newcr = new Criteria(column, patchArrayList.toArray(), QueryConstants.IN);
            }
        } else {
            selectQuery = new SelectQueryImpl(Table.getTable("Product"));
            Join join1 = new Join("Product", "MSProduct", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            Join join2 = new Join("MSProduct", "PatchApplicableDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            Join join3 = new Join("PatchApplicableDetails", "MSPatch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
            Join join4 = new Join("PatchApplicableDetails", "MSServicePack", new String[] { "SERVICEPACKID" }, new String[] { "SERVICEPACKID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);
            selectQuery.addJoin(join4);
            Column col1 = Column.getColumn("Product", "PRODUCTID");
            Column col2 = Column.getColumn("MSProduct", "PRODUCTID");
            Column col3 = Column.getColumn("MSServicePack", "SERVICEPACKID");
            Column col4 = Column.getColumn("PatchApplicableDetails", "*");
            selectQuery.addSelectColumn(col1);
            selectQuery.addSelectColumn(col2);
            selectQuery.addSelectColumn(col3);
            selectQuery.addSelectColumn(col4);
            newcr = new Criteria(Column.getColumn("Product", "PRODUCTID"), productId, QueryConstants.EQUAL);
            Criteria cr0 = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), 1, QueryConstants.EQUAL);
            newcr = newcr.and(cr0);
            if (spId != null) {
                Criteria cr1 = new Criteria(Column.getColumn("MSServicePack", "SERVICEPACKID"), spId, QueryConstants.EQUAL);
                newcr = newcr.and(cr1);
            }
        }

        // Inner joins to the check table and to Checks keep only patches that have checks.
        Join join1 = new Join("MSPatch", patchCheckTable, new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
        Join join2 = new Join(patchCheckTable, "Checks", new String[] { "CHECKID" }, new String[] { "CHECKID" }, Join.INNER_JOIN);
        Join join3 = new Join("MSPatch", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.LEFT_JOIN);
        selectQuery.addJoin(join1);
        selectQuery.addJoin(join2);
        selectQuery.addJoin(join3);
        // The location join is inner and carries the language filter, so only patches with a
        // location in one of the languages are returned; a null langId allows any language.
        Criteria joincri = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
        if (langId != null) {
            Criteria maincri = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), langId, QueryConstants.IN);
            joincri = joincri.and(maincri);
        }
        Join join13 = new Join("Patch", "PMPatchLocation", joincri, Join.INNER_JOIN);
        selectQuery.addJoin(join13);

        Column col25 = Column.getColumn("PMPatchLocation", "PATCHID");
        Column col26 = Column.getColumn("PMPatchLocation", "LANGUAGEID");
        selectQuery.addSelectColumn(col25);
        selectQuery.addSelectColumn(col26);

        // Inner join, so patches without a PMPatchType row are dropped.
        Join joinPatchType = new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
        Column col27 = Column.getColumn("PMPatchType", "PATCHID");
        Column col28 = Column.getColumn("PMPatchType", "TYPE");
        selectQuery.addSelectColumn(col27);
        selectQuery.addSelectColumn(col28);
        selectQuery.addJoin(joinPatchType);

        Column col4 = Column.getColumn("MSPatch", "PATCHID");
        Column col5 = Column.getColumn(patchCheckTable, "*");
        Column col6 = Column.getColumn("Checks", "*");
        Column col21 = Column.getColumn("Patch", "PATCHID");
        Column col22 = Column.getColumn("Patch", "SUPERCEDEDBY");
        selectQuery.addSelectColumn(col4);
        selectQuery.addSelectColumn(col5);
        selectQuery.addSelectColumn(col6);
        selectQuery.addSelectColumn(col21);
        selectQuery.addSelectColumn(col22);
        if (discardSupercededPatches) {
            Criteria nonSpcd = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL);
            newcr = newcr.and(nonSpcd);    
        }
        selectQuery.setCriteria(newcr);
        try {
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            logger.log(Level.FINE, "PatchDetections DO " + dataObject);
            return dataObject;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getPatchCheckDataObject : ", ex);
            return null;
        }
    }

    /**
     * Returns every PMOfficeEditionType row.
     */
    public static DataObject getOfficeEditionTypeDO() throws DataAccessException {
        DataObject dobj = ApiFactory.getEPMPersistence().get("PMOfficeEditionType", (Criteria) null);
        return dobj;
    }

    /**
     * Returns edition types with their MSSoftwareCheck rows; on error, null, with a logged
     * warning.
     */
    public static DataObject getOfficeSoftwareChecksDO() throws Exception {
        DataObject dobj = null;
        SelectQuery selectQuery = null;

        try {
            selectQuery = new SelectQueryImpl(Table.getTable("PMOfficeEditionType"));
            Join checkJoin = new Join("PMOfficeEditionType", "MSSoftwareCheck", new String[] { "CHECKID" }, new String[] { "CHECKID" }, Join.INNER_JOIN);
            selectQuery.addJoin(checkJoin);
            selectQuery.addSelectColumn(Column.getColumn("PMOfficeEditionType", "*"));
            selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck", "*"));
            dobj = ApiFactory.getEPMPersistence().get(selectQuery);
        } catch (Exception ex) {
            SyMLogger.warning(logger, "BOSummaryUtil", "getOfficeSoftwareChecksDO", "Exception : " + ex);
        }

        return dobj;
    }

    /**
     * Loads product detection checks, with Checks and ProductDetails rows, for supported
     * applications of the platform with product TYPE 0, 1, 8 or 9, ProductFor 1 or 3 and
     * PRODUCTAPPLICABILITY 1 or 2. The inner join to Checks drops applications without checks.
     */
    public static DataObject getProductCheckDO(Integer platform) throws DataAccessException {
        SelectQuery selectQuery = null;
        selectQuery = new SelectQueryImpl(Table.getTable("DCSupportedApplications"));
        Join supportedapplicationsjoin = new Join("DCSupportedApplications", "ProductDetectionCheck", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join
                .LEFT_JOIN);
        Join checkjoin = new Join("ProductDetectionCheck", "Checks", new String[] { "CHECKID" }, new String[] { "CHECKID" }, Join.INNER_JOIN);
        Join pfJoin = new Join("DCSupportedApplications", "ProductDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
        selectQuery.addJoin(supportedapplicationsjoin);
        selectQuery.addJoin(checkjoin);
        selectQuery.addJoin(pfJoin);
        selectQuery.addSelectColumn(Column.getColumn("ProductDetectionCheck", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Checks", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ProductDetails", "*"));
        Criteria crt = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), platform, QueryConstants.EQUAL);
        Criteria crt1 = new Criteria(Column.getColumn("ProductDetails", "TYPE"), new int[] { 0, 1, 8, 9 }, QueryConstants.IN);
        Criteria crt2 = new Criteria(Column.getColumn("DCSupportedApplications", "ProductFor"), new Long[] { new Long(1L), new Long(3L) }, QueryConstants.IN);
        Criteria productApplicabilityCrit = new Criteria(Column.getColumn("DCSupportedApplications", "PRODUCTAPPLICABILITY"), new int[] { 1, 2 }, QueryConstants.IN);

        crt = crt.and(crt1).and(crt2).and(productApplicabilityCrit);
        selectQuery.setCriteria(crt);
        selectQuery.setDistinct(Boolean.TRUE);
        DataObject checkDO = ApiFactory.getEPMPersistence().get(selectQuery);
        
        return checkDO;

    }

    /**
     * Decrypts the PATH of every MSSoftwareCheck row in place through CryptUtil, and adds a
     * DupMSSoftwareCheck copy of each row carrying the decrypted PATH. A failed decryption leaves
     * PATH null. Null input is returned as is.
     */
    public static DataObject getMSSoftwareCheckDO(DataObject dataObject) throws DataAccessException {

        if (dataObject != null) {
            Iterator itr = dataObject.getRows("MSSoftwareCheck");
            String decodedPath = null;
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String path = (String) row.get("PATH");
                decodedPath = null;
                try {
                    decodedPath = CryptUtil.decryptString(path, "scheck");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                row.set("PATH", decodedPath);
                // The copy starts from the row's original values and then receives the decrypted
                // PATH.
                List mirrorList = row.getOriginalValues();
                Row mirrorRow = new Row("DupMSSoftwareCheck");
                mirrorRow.setAll(mirrorList);
                mirrorRow.set("PATH", decodedPath);
                dataObject.updateRow(row);
                dataObject.addRow(mirrorRow);
            }
        }
        return dataObject;
    }

	/**
	 * Returns office edition checks with decrypted paths; on error, whatever was built so far,
	 * possibly null.
	 */
	public static DataObject getOfficeSoftwareChecks() throws Exception
	{
		DataObject dobj = null;
		try
		{
			dobj= getOfficeSoftwareChecksDO();
			dobj = getMSSoftwareCheckDO(dobj);
		}

		catch(Exception e)
		{
			logger.log(Level.WARNING,"Exception in getOfficeSoftwareChecks",e);
		}
		return dobj;
	}

	/**
	 * Loads MSSoftwareCheck rows of supported Windows applications (platform 1, TYPE 0 or 1,
	 * ProductFor 1 or 3, PRODUCTAPPLICABILITY 1 or 2) and decrypts each PATH in place. A failed
	 * decryption leaves PATH null and is logged.
	 */
	public static DataObject getMSSoftwareCheckDO() throws DataAccessException
	{
		SelectQuery selectQuery = null;

		selectQuery = new SelectQueryImpl(Table.getTable("MSSoftwareCheck")); 
		Join supportedapplicationsjoin=new Join("MSSoftwareCheck", "DCSupportedApplications",new String[] { "PRODUCTID"},new String[] { "PRODUCTID" },Join.INNER_JOIN);
		Join pfJoin = new Join("DCSupportedApplications", "ProductDetails",new String[] { "PRODUCTID"},new String[] { "PRODUCTID" },Join.INNER_JOIN);
		selectQuery.addJoin(supportedapplicationsjoin);                     
		selectQuery.addJoin(pfJoin);
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","CHECKID"));
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck", "SERVICEPACKID"));          
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","PATH"));
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","KEYNAME"));	  
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","MINVERSION"));
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","MAXVERSION"));
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","VALUE"));   
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","CHECKTYPE"));
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","CRTGROUPID"));

		Criteria crt = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), Integer.valueOf(1), QueryConstants.EQUAL);
		Criteria crt1 = new Criteria(Column.getColumn("ProductDetails","TYPE"), new int[] {0, 1},QueryConstants.IN);
		Criteria crt2 = new Criteria(Column.getColumn("DCSupportedApplications","ProductFor"), new Long[]{new Long(1),new Long(3)}, QueryConstants.IN);
		Criteria productApplicabilityCrit = new Criteria(Column.getColumn("DCSupportedApplications", "PRODUCTAPPLICABILITY"), new int[] {1, 2}, QueryConstants.IN);

		crt = crt.and(crt1).and(crt2).and(productApplicabilityCrit);

		selectQuery.setCriteria(crt);

		DataObject checkDO = ApiFactory.getEPMPersistence().get(selectQuery);
		Iterator itr =checkDO.getRows("MSSoftwareCheck");                                                  
		String decodedPath= null;
		while(itr.hasNext()){
			Row row = (Row) itr.next();	
			String path = (String) row.get("PATH");
			decodedPath = null;
			try {
				decodedPath = CryptUtil.decryptString(path, "scheck");
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception in decrypting string in getMSSoftwareCheckDO method :  : ", ex);
			}			
			row.set("PATH", decodedPath);
			checkDO.updateRow(row);
		}

		return checkDO;
	}

	/**
	 * Writes patchresource.xml and applications.xml for the platform under the client data
	 * directory. Windows files go to windows/scan/win-os with meta keys patchresource and
	 * applicationdetails, and both are compressed. Other platforms go to mac/scan, uncompressed.
	 */
	public static void generatePatchResources(Integer platform) throws Exception
	{
		DCMetaDataUtil dcmetautil		 = DCMetaDataUtil.getInstance();
		String patchResFolder = dcmetautil.getClientDataDir()
				+ File.separator + "patch-resources";

		if(!ApiFactory.getFileAccessAPI().isFileExists(patchResFolder)){
			ApiFactory.getFileAccessAPI().createDirectory(patchResFolder);
		}
		String patchmetakey=null, productmetakey=null;
		String patchResFileName= null;
		if(platform==1){
			patchResFolder = dcmetautil.getClientDataDir()
					+ File.separator + "patch-resources"
					+ File.separator + "windows"
					+ File.separator + "scan"
					+ File.separator + "win-os";
			patchResFileName = patchResFolder
					+ File.separator + "patchresource.xml";
			patchmetakey="patchresource";
			productmetakey="applicationdetails";

		}
		else{
			patchResFolder = dcmetautil.getClientDataDir()
					+ File.separator + "patch-resources"
					+ File.separator + "mac"
					+ File.separator + "scan";
			patchResFileName = patchResFolder
					+ File.separator + "patchresource.xml";
			patchmetakey="macpatchresource";
			productmetakey="macapplicationdetails";
		}



		String windowsappFileName = patchResFolder
				+ File.separator + "applications.xml";
		if(!ApiFactory.getFileAccessAPI().isFileExists(patchResFolder)){
			ApiFactory.getFileAccessAPI().createDirectory(patchResFolder);
		}
		try
		{
			DataObject dataObject = null;
			DataObject appCheckDO = null;
			DataObject productCheckDO = null;
			DataObject nonSupportedProductsDO = null;
			DataObject officeDO = null;
			Properties prop = new Properties();

			PatchUtil pUtil = PatchUtil.getInstance();
			// OS languages form the base. Each later piece is merged into it, or becomes the base
			// when none exists yet.
			DataObject osDO = EPMDataProvider.getInstance().getOSLanguagesDO();
			if(osDO!=null)
			{
				dataObject = osDO;
			}
			// Windows also carries office edition types and office software checks.
			if(platform==1)
			{	
				DataObject offEditionDO = getOfficeEditionTypeDO();
				if(dataObject!=null && offEditionDO!=null){
					dataObject.merge(offEditionDO);
				}
				else if(dataObject==null && offEditionDO!=null){
					dataObject=offEditionDO;
				}

				DataObject officecheckDO = getOfficeSoftwareChecks();
				if(dataObject!=null && officecheckDO!=null){
					logger.log(Level.INFO,"Merging office edition checks to patchresource dataobject");
					dataObject.merge(officecheckDO);
				}
			}
			OutputStream os = null;
			try {
				DataObject patchresDO = getPatchResourceCheckDO(platform);
				if(dataObject!=null && patchresDO!=null){
					dataObject.merge(patchresDO);
				}
				else if(dataObject==null && patchresDO!=null){
					dataObject=patchresDO;
				}

				if (dataObject != null) {
					String fileName = new File(patchResFileName).getName();
					os = ApiFactory.getFileAccessAPI().writeFile(patchResFileName);    
					Do2XmlConverter.transform(dataObject, os, patchmetakey);
					// Compression happens only for the Windows meta key, after the stream is
					// closed.
					if (os!=null && patchmetakey.equals("patchresource")) {
						os.close();
						DCMetaDataUtil.getInstance().generateCompressedFile(patchResFileName,true);
					}    
					logger.log(Level.INFO, "*********************Completed Generating {0} ***************************", fileName);
				}
			} catch(Exception ex) {
				logger.log(Level.WARNING, "Exception while converting DO to XML", ex);
			} finally {
				if(os != null) {
					os.close();
				}
			}
			os = null;
			try
			{
				// Software checks apply only to Windows, while product checks apply to every
				// platform.
				if(platform==1){
					appCheckDO = getMSSoftwareCheckDO();
				}			 
				productCheckDO = getProductCheckDO(platform);

				if( appCheckDO !=null && !appCheckDO.isEmpty()) {
					appCheckDO.merge(productCheckDO);
				}
				else
				{
					appCheckDO=productCheckDO;
				}

				// Unsupported products are merged into the same file as the checks.
				nonSupportedProductsDO= new EPMScanUtil().getNotSupportedProductsDO();

				// Keeping both the checks and supported not detected applications together
				if(appCheckDO!=null && nonSupportedProductsDO!=null){
					appCheckDO.merge(nonSupportedProductsDO);
				}
				else if(nonSupportedProductsDO!=null){
					appCheckDO=nonSupportedProductsDO;
				}

				officeDO = new EPMScanUtil().getOfficeDO();
				if(officeDO!=null && !officeDO.isEmpty())
					appCheckDO.merge(officeDO); 

				String fileName = new File(windowsappFileName).getName();
				if (appCheckDO != null)
				{
					os = ApiFactory.getFileAccessAPI().writeFile(windowsappFileName);    
					Do2XmlConverter.transform(appCheckDO, os,productmetakey);
					if(productmetakey.equals("applicationdetails")){
						os.close();
						DCMetaDataUtil.getInstance().generateCompressedFile(windowsappFileName,true);
					}
				}
			}catch(Exception ex)
			{
				logger.log(Level.WARNING, "Exception while converting DO to XML", ex);
			}finally{
				if(os != null) {
					os.close();
				}
			}
			logger.log(Level.INFO, "*********************Completed Generating windows-applications.xml ***************************");

		}
		catch (Exception e)
		{
			// Failures inside each file step are logged; other exceptions are printed and
			// rethrown.
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Loads products of the platform with type 0 or 1, together with their available service packs
	 * and office parent and dependant product rows.
	 */
	public static DataObject getPatchResourceCheckDO(Integer platform) throws DataAccessException{

		SelectQuery selectQuery = null;

		selectQuery = new SelectQueryImpl(Table.getTable("DCSupportedApplications")); 
		Join supportedapplicationsjoin=new Join("DCSupportedApplications", "Product",new String[] { "PRODUCTID" },new String[] { "PRODUCTID" },Join.LEFT_JOIN);
		Join availableSPjoin = new Join("Product", "MSAvailableSP",new String[] { "PRODUCTID" },new String[] { "PRODUCTID" },Join.INNER_JOIN);
		Join msSPJoin = new Join("MSAvailableSP", "MSServicePack",new String[] { "SERVICEPACKID" },new String[] { "SERVICEPACKID" },Join.LEFT_JOIN);
		//Adding product detail join, for filtering windows/mac products
		Join platformJoin = new Join("Product", "ProductDetails",new String[] { "PRODUCTID" },new String[] { "PRODUCTID" },Join.INNER_JOIN);

		Join officeDependantProductJoin = new Join("Product", "OfficeDependantProduct", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.LEFT_JOIN);
		Join officeParentProductJoin = new Join("Product", "OfficeParentProduct", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.LEFT_JOIN);

		selectQuery.addJoin(supportedapplicationsjoin);
		selectQuery.addJoin(availableSPjoin);
		selectQuery.addJoin(msSPJoin);
		selectQuery.addJoin(platformJoin);
		selectQuery.addJoin(officeDependantProductJoin);
		selectQuery.addJoin(officeParentProductJoin);


		selectQuery.addSelectColumn(Column.getColumn("DCSupportedApplications", "PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("Product","NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Product","PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("MSAvailableSP","PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("MSAvailableSP","SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("MSServicePack","SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("MSServicePack","NAME"));

		selectQuery.addSelectColumn(Column.getColumn("OfficeDependantProduct","PARENT_PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeDependantProduct","PARENT_SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeDependantProduct","PATCHCOUNT"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeDependantProduct","PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeDependantProduct","SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeDependantProduct","VUL_PATCHCOUNT"));

		selectQuery.addSelectColumn(Column.getColumn("OfficeParentProduct","PATCHCOUNT"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeParentProduct","PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeParentProduct","SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeParentProduct","VUL_PATCHCOUNT"));
		//Adding product detail critertia, for filtering windows/mac products
		Criteria crt = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), platform, QueryConstants.EQUAL);
		Criteria crt1 = new Criteria(Column.getColumn("ProductDetails","TYPE"), new int[] {0, 1},QueryConstants.IN);
		crt = crt.and(crt1);
		selectQuery.setCriteria(crt);			

		DataObject checkDO = ApiFactory.getEPMPersistence().get(selectQuery);
		// DCSupportedApplications rows are dropped from the result after the query, so that table
		// serves only as a join source and its rows are not written.
		if(checkDO.containsTable("DCSupportedApplications")){
			checkDO.deleteRows("DCSupportedApplications", (Criteria)null);
		}

		return checkDO;
	}

	/**
	 * Deletes the patch-data folder under the client data parent directory, if it exists.
	 */
	public void deletePatchDataFolder() throws Exception {
		String patchDataPath = DCMetaDataUtil.getInstance().getClientDataParentDir().concat(File.separator).concat("patch-data");
		File patchDataFolder = new File(patchDataPath);
		if(patchDataFolder.exists()){
			ApiFactory.getFileAccessAPI().deleteDirectory(patchDataPath);
		}
	}

	/**
	 * For every customer, stores whether PATCH_APPROVAL is enabled as ManualApproveEnabled and
	 * regenerates that customer's metadata. A failure for one customer is logged and the others
	 * continue.
	 */
	public static void reGenerateDomainMeta() {
		try {
			ArrayList custList = (ArrayList)CustomerInfoUtil.getInstance().getCustomerInfoList();
			custList.forEach((customer) -> {
					Properties custProp = (Properties) customer;
					Long customerID = (Long) custProp.get("CUSTOMER_ID");
					String isManualApproveEnabled = String.valueOf(PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL"));
					try {
							DCMetaDataUtil.getInstance().addOrUpdateCustomerMetaDataParam("ManualApproveEnabled",isManualApproveEnabled, customerID);
							DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);
					} catch (Exception e) {
							logger.log(Level.SEVERE, "Exception while updating the MetaDataParams during reGenerating domain meta for customer " + customerID + ". ", e);
					}
				});
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception while reGenerating domain meta", ex);
		}
	}

	/**
	 * A null or empty status changes nothing. Otherwise, in this order: stores it under keyValue,
	 * regenerates the DS server info, and regenerates master metadata for all customers.
	 */
	public void modifyClientROStatus(String keyValue, String roStatus) {
		try {
		if(roStatus != null && !roStatus.equals("")) {
				PatchUtil.getInstance().setPatchDBParam(keyValue, roStatus);
				PatchUtil.getInstance().regenDSServerINFO(keyValue, roStatus);
				DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();

			}
		} catch(Exception ex) {
			logger.log(Level.WARNING, "Caught Exception while updating Ro summary Status values ", ex);
		}
	}

	/**
	 * Runs the 7za u (update) command on zipFile from folderToUpdate through
	 * DownloadUtil.SevenZipCommands, with the fixed file patterns plus includeFiles. After a
	 * successful update of the vulnerable archive, that archive is extracted into
	 * vulnerable-resources.
	 */
	private static boolean addOrUpdateToArchiveForVulFiles(String zipFile, String folderToUpdate, String[] includeFiles) {
		boolean zipStatus = false;
		logger.log(Level.FINE,"Folder to update :: " + folderToUpdate);
		logger.log(Level.FINE,"Destination :: " + zipFile);
		String sevenZipLocation = System.getProperty("server.home") + File.separator+"bin"+File.separator+("7za"+".exe");// NO I18N
		List argumentsList = new ArrayList();
		// The executable and archive paths are quoted so that paths containing spaces stay single
		// arguments.
		argumentsList.add("\"" + sevenZipLocation + "\"");
		argumentsList.add("u");
		argumentsList.add("\"" + zipFile + "\"");
		argumentsList.add("-ssw");
		argumentsList.add("*.xml");
		argumentsList.add("*.xml.gz");
		argumentsList.add("*.dll.gz");
		argumentsList.add("*.json");
		argumentsList.add("*.json.gz");
		if(includeFiles != null) {
			for (String includeFile : includeFiles) {
				argumentsList.add(includeFile);
			}
		}
		zipStatus=DownloadUtil.SevenZipCommands(argumentsList,folderToUpdate);
		if(zipStatus && zipFile.contains("vulnerable-patch-scan-data-gunzip.7z")) {
			String filePath = DCMetaDataUtil.getInstance().getClientDataDir()+File.separator+"vulnerable-resources";
			boolean extractionStatus =  ScanXmlGenerator.extractFromArchive(filePath+File.separator+"vulnerable-patch-scan-data-gunzip.7z", filePath);
			logger.log(Level.INFO, "extracting vulnerable-patch-scan-data-gunzip STATUS OF EXTRACTION: " + extractionStatus);
		}
		return zipStatus;
	}

	/**
	 * Updates vulnerable-patch-scan-data-gunzip.7z, one level above the working directory, with
	 * the vulnerable scan folders; when isSAS() is true this is skipped and counted as success.
	 * After a successful update, the relative path vulResFolder is deleted. Returns the status, or
	 * false on exception.
	 */
	public static boolean createVulnerablePatchScanDataZip() {
		Process process = null;
		boolean status = false;
		String linuxCommand= "/usr/bin/7za";
		try{
			String zipFileName = ".."+File.separator+"vulnerable-patch-scan-data-gunzip.7z";
			String fromFile = "vulnerable-patch-scan-data vulnerable-scan-data applications-vul.xml.gz patchresource-vul.xml.gz vulnerable-patch-scan-data.xml.gz vulnerable-scan-data.xml.gz";
			String vulResFolder = "vulnerable-resources"+File.separator+"vulnerable-patch-scan-data-gunzip";
			String cmd=null,clientdatadir=null;
			String workDir=null;
			clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
			// The working directory is a relative webapps client-data path when /usr/bin/7za
			// exists, and otherwise lies under the client data directory.
			if(ApiFactory.getFileAccessAPI().isFileExists(linuxCommand))
				{
					cmd = linuxCommand+" a "+zipFileName+" "+fromFile;
					String webclientdatadir = "../webapps"+File.separator+"DesktopCentral"+File.separator+"client-data";
					workDir = webclientdatadir+File.separator+vulResFolder;
				}
			else{
				workDir = clientdatadir+ File.separator+vulResFolder;
				cmd = System.getProperty("server.home")+ File.separator+"bin"+File.separator+ "7za a "+zipFileName+" "+fromFile;
			}
			new File(workDir);

			logger.log(Level.WARNING, "cmd {0} ", cmd);
			if(CustomerInfoUtil.getInstance().isSAS())
			{
				status=true;
			} else {
				status = addOrUpdateToArchiveForVulFiles(zipFileName, workDir, new String[] {"vulnerable-scan-data", "vulnerable-patch-scan-data"});
				if(status){
					ApiFactoryProvider.getFileAccessAPI().deleteDirectory(vulResFolder);
				}
			}

			logger.log(Level.INFO,zipFileName+" - File creation status : "+status);			
		}
		catch(Exception e){
			logger.log(Level.WARNING,"Exception while take7zipBackup operation ",e);
			if(process != null)
			{
				process.destroy();	
			}
			status=false;
		}
		return status;
	}
	 
	
}
