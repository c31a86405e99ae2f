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

public class PMServiceHandlerUtil {
    
    private static final Logger logger = Logger.getLogger("PMServiceHandlerUtil");
	private static final Logger LOGGER = Logger.getLogger("PatchReportsLogger");
	private static final String SOURCE_CLASS = "BOSummaryUtil";
    
	private final int FAILED = 206;
	private static final Integer HEALTH_CALC_LOCK = new Integer(4);
	private static final Integer MANAGED_COMP_COUNT_LOCK = new Integer(5);
	private static final Integer PATCH_COUNT_LOCK = new Integer(6);
	
	/**
	 * These hold the branch offices, technicians, customers and patches queued for summary
	 * calculation. The first and last are read by updateBOPatchSummary.
	 */
	private HashSet<Long> toCalcBOIDSet;
	private HashSet<Long> toCalcTechIDSet;
	private HashSet<Long> toCalcCustIDSet;
	private Long[] patchIDArray;
	
    public static void cleanUpImproperLinuxDependencies(){
        try {
            String Improper_Package_CleanUp = PatchUtil.getPatchDBParameter("Improper_Package_CleanUp","");
            
            // Any non-empty value means the cleanup has already run. The flag is written as
            // "false" only after both deletes succeed, so a failed run is retried on the next
            // call.
            if(!Improper_Package_CleanUp.isEmpty()){
                return;
            }
            
            logger.log(Level.INFO,"In cleanUpLinuxIncorrectDependencies");
            
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageInfo"));
            selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PRODUCT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_NAME"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("PackageInfo", "PACKAGE_NAME"),"*%*",2));
            
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator =  dataObject.getRows("PackageInfo");
            
            HashSet affectedProducts = new HashSet();
            ArrayList affectedPackages = new ArrayList();
            while(iterator.hasNext()){
                Row row = (Row)iterator.next();
                affectedProducts.add(row.get("PRODUCT_ID"));
                affectedPackages.add(row.get("PACKAGE_ID"));
            }
            
            ArrayList notAffectedPackTobeRedload = new ArrayList();
            
            for(Object productID : affectedProducts){
                // This runs while the affected rows still exist. The lookup excludes them by ID
                // and picks one remaining package per product to reset.
                notAffectedPackTobeRedload.add(getNotAffectDepPackage((Long) productID, affectedPackages));
            }
            
            UpdateQuery updateQuery = new UpdateQueryImpl("PackageDownloadStatus");
            updateQuery.setCriteria(new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"),notAffectedPackTobeRedload.toArray(),8));
            updateQuery.setUpdateColumn("STATUS_ID", 224);
            SyMUtil.getPersistence().update(updateQuery);
            
            DeleteQuery deleteQuery = new DeleteQueryImpl("PackageInfo");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"),affectedPackages.toArray(),8));
            SyMUtil.getPersistence().delete(deleteQuery);
            
            deleteQuery = new DeleteQueryImpl("PackageDownloadStatus");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"),affectedPackages.toArray(),8));
            SyMUtil.getPersistence().delete(deleteQuery);
            
            // Any non-empty value makes later calls return early. The text "false" is enough for
            // that.
            PatchUtil.getInstance().setPatchDBParam("Improper_Package_CleanUp","false");
            
            logger.log(Level.INFO,"{0} Improper Linux dependency package cleaned up",new Object[]{affectedPackages});
            
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in cleanUpLinuxIncorrectDependencies",e);
        }
    }

    private static Long getNotAffectDepPackage(Long productID,ArrayList affectedPackages) throws Exception{
        // -1 is returned when the product has no package outside the affected list. It is still
        // added to the update list.
        Long packageID = -1L;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageInfo"));
        selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"),affectedPackages.toArray(),9);
        criteria = criteria.and(new Criteria(Column.getColumn("PackageInfo", "PRODUCT_ID"),productID,0));
        selectQuery.setCriteria(criteria);
        // Range(0, 1) with a descending sort on PACKAGE_ID yields the highest remaining package ID
        // for the product.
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
     * Maps PATCH_ID to STATUS_VERSION for this branch office's rows with status 202. After a query
     * error it returns whatever was read so far, possibly an empty map.
     */
    private HashMap<Long, Long> getBOMissingPatchVersion(Long boID){
    	
    	String sourceMethod = "getBOMissingPatchVersion";
    	HashMap<Long, Long> versionMap = new HashMap<Long, Long>();
    	
    	SelectQuery query = new SelectQueryImpl(Table.getTable("BOAffPatchStatus"));
		query.addSelectColumn(Column.getColumn("BOAffPatchStatus", "PATCH_ID"));
		query.addSelectColumn(Column.getColumn("BOAffPatchStatus", "STATUS_VERSION"));
		
		Criteria boIDCriteria = new Criteria (Column.getColumn("BOAffPatchStatus", "BRANCH_OFFICE_ID"), boID, 0);
		Criteria statusCriteria = new Criteria (Column.getColumn("BOAffPatchStatus", "STATUS_ID"), Integer.valueOf(202), 0);
		
		query.setCriteria(boIDCriteria.and(statusCriteria));
		
		Connection conn = null;
    	DataSet ds = null;
    	try{
    		conn = RelationalAPI.getInstance().getConnection();
    		ds = RelationalAPI.getInstance().executeQuery(query, conn);
    		if(ds != null){
    			while(ds.next()){
    				versionMap.put((Long)ds.getValue(1), (Long)ds.getValue(2));
    			}
    		}
    	}
    	catch(Exception ex){
    		SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Exception in " + sourceMethod , ex);
    	}
    	finally{
    		// The data set is closed before its connection. The finally block runs on both success
    		// and failure.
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
    private void addOrUpdateBOAffPatchStatus(Long boID, HashSet<Long> missingPatches, HashSet<Long> installedPatches) {
    	String sourceMethod = "updateBOToLanguageRel";

		try {
    		Criteria affStatusBOCriteria = new Criteria (Column.getColumn("BOAffPatchStatus", "BRANCH_OFFICE_ID"), boID, 0);
			// The old versions must be read before the delete below removes every row for this
			// branch office. Otherwise every missing patch would get a new timestamp.
			HashMap<Long, Long> oldMissingVersionMap = getBOMissingPatchVersion(boID);
			DataAccess.delete("BOAffPatchStatus", affStatusBOCriteria);

			// With both sets empty, the branch office keeps no BOAffPatchStatus rows at all,
			// because the delete has already run.
			if(missingPatches.size() > 0 || installedPatches.size() > 0 ) {
				Set oldMissingPatches = oldMissingVersionMap.keySet();
				// keySet() is a live view of oldMissingVersionMap, so retainAll also drops map
				// entries for patches no longer missing. The loop at the end then re-adds only
				// still-missing patches, keeping their original STATUS_VERSION.
				oldMissingPatches.retainAll(missingPatches);

				// This changes the caller's set. Afterwards it holds only newly missing patches,
				// which get the current time as version. Example: old {A:100, B:200} and missing
				// {B, C} leave the map as {B:200} and missingPatches as {C}. C is written with
				// now, B with 200, and A is dropped.
				missingPatches.removeAll(oldMissingPatches);

				int count = 0;
				DataObject boStatusDO = new WritableDataObject();
				for (Long patchID : missingPatches) {
					// A batch is flushed once count passes 1000, so a single add holds at most
					// 1001 rows. The count carries over across all three loops.
					if (count > 1000) {
						DataAccess.add(boStatusDO);
						boStatusDO = new WritableDataObject();
						count = 0;
					}
					Row boStatusRow = new Row("BOAffPatchStatus");

					boStatusRow.set("BRANCH_OFFICE_ID", boID);
					boStatusRow.set("PATCH_ID", patchID);
					boStatusRow.set("STATUS_ID", Integer.valueOf(202));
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
			SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod,
					"Exception in " + sourceMethod, ex);
		}
	}
	/**
	 * Returns the given branch offices whose HAS_MASTERAGENT is true. The list is empty when none
	 * match or the query fails.
	 */
	private ArrayList<Long> getBranchIDWithDS(ArrayList branchOfficeIDArray) {
		String sourceMethod = "getBranchIDWithDS";
		ArrayList<Long> branchesWithDS = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));

			Criteria boCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOfficeIDArray.toArray(), 8);
			Criteria dsCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.valueOf(true), 0);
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
	public void updateBOPatchSummary () {
		 String sourceMethod = "updateBOPatchSummary";
		 // toCalcBOIDSet must be non-null here, because toArray runs before the size check.
		 Long[] boIDArray = toCalcBOIDSet.toArray(new Long[toCalcBOIDSet.size()]);
		 ArrayList<Long> notSummaryGeneratedBo = new ArrayList<>();
		 try {
			 SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "BOSummary STARTS for BOIDs : "+Arrays.toString(boIDArray));
			if (toCalcBOIDSet.size() > 0) {
					// Branch offices with a clonable technician summary copy it. The rest are
					// calculated from scratch in the block below.
					for(Long boID : boIDArray) {
						Long techID = getClonableTechIDForBOID(boID);
						if(techID != null) {
							cloneTechSummaryToBO(techID,boID);
						}
						else {
							notSummaryGeneratedBo.add(boID);
						}
					}
				if(notSummaryGeneratedBo.size()>0) {
					Long[] boIDs = notSummaryGeneratedBo.toArray(new Long[notSummaryGeneratedBo.size()]);
					// patchIDArray may be null, in which case counts are rebuilt for all of these
					// branch offices' patches.
					updateAffectedSystemCount(boIDs,patchIDArray);
					updateAffectedPatchStatus(boIDs);
					updatePatchReports(boIDs);
				}
				
				for (Long boID : boIDArray) {
					cleanupFailureStatus(boID);
				}
				
				ArrayList<Long> langChangedBOID = updateBOToLanguageRel(boIDArray);

				// Patch XML is regenerated for every branch office, but language XML only for
				// those whose languages changed or whose file is missing.
				generateBranchPatchesXML(boIDArray);
				generateBranchLanguagesXML(langChangedBOID);
				
				// Request rows are removed last. If an exception escapes an earlier step, they
				// stay and the branch offices remain queued.
				deleteFromSummaryReqBO(boIDArray);
			}
			 SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "BOSummary ENDS");	
		}
		catch(Exception ex) {
			SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod,"Exception in " + sourceMethod, ex);
		}
	}
	 public void deleteFromSummaryReqBO(Long[] boIDs){
	        try{
	        	SyMLogger.info(LOGGER, SOURCE_CLASS, "deleteFromSummaryReqBO", "Deleting BOs: "+Arrays.toString(boIDs)+" from SummaryReqBO table");
	            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SummaryReqBO", "BRANCH_OFFICE_ID"),boIDs,8));
	        }
	        catch(Exception e){
	        	SyMLogger.error(LOGGER, SOURCE_CLASS, "deleteFromSummaryReqBO", "Exception when deleting BOs: "+Arrays.toString(boIDs)+" from SummaryReqBO table", e);
	        }
	    }
	 public void updateAffectedSystemCount(Long[] branchOfficeID,Long[] patchIds) {
			String sourceMethod = "updateAffectedSystemCount";
			DataObject dataObject = null;
			HashMap detailsMap = new HashMap();
			try {
				String tableName = "BOAffSystemCount";
				Persistence persistence = SyMUtil.getPersistence();
				dataObject = persistence.constructDataObject();
				SelectQuery sq = null;
				// A null patchIds selects the patches from the branch offices. Otherwise the given
				// patches are recounted.
				if(patchIds == null) {
					sq = getNotSupercededAffectedSupportedPatchList(branchOfficeID);
				}
				else {
					sq = getNotSuperceededAndSupportedPatchQuery(patchIds);
				}
				
				detailsMap.put("BO_ID",branchOfficeID);
				detailsMap.put("QUERY",sq);
				dataObject = updateTechScannedSystem(dataObject,detailsMap);
				Iterator iterator = dataObject.getRows("BOAffSystemCount");
				while (iterator.hasNext()) {
					Row affectedrow = (Row) iterator.next();
					Integer scanned = (Integer) affectedrow.get("SCANNED_SYSTEM");
					Integer installed = (Integer) affectedrow.get("INSTALLED_SYSTEM");
					// Example: 10 scanned and 7 installed systems give 3 missing.
					Integer missing = scanned - installed;
					affectedrow.set("MISSING_SYSTEM", missing);
					dataObject.updateRow(affectedrow);
				}
				// Existing rows are deleted only after the new counts are built. The delete is
				// limited to the given patches when patchIds is set, otherwise it covers every row
				// of these branch offices.
				Criteria deleteCriteria = new Criteria(
						Column.getColumn(tableName, "BRANCH_OFFICE_ID"),
						(Object) branchOfficeID, 8);
				if(patchIds != null) {
					deleteCriteria = deleteCriteria.and(new Criteria(
							Column.getColumn(tableName, "PATCH_ID"),(Object) patchIds, 8));
				}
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
	 private ArrayList updateBOToLanguageRel(Long[] branchOfficeIDArray) throws Exception{
			String sourceMethod = "updateBOToLanguageRel";
			Connection conn = null;
			DataSet dataSet = null;

			ArrayList changedBOList = new ArrayList();
			try {

				for (Long branchOfficeID : branchOfficeIDArray) {

					HashSet<Integer> oldBOLangSet = getExistingBOLang(branchOfficeID);
					HashSet<Integer> newBOLangSet = new HashSet<Integer>();

					SelectQuery query = new SelectQueryImpl(Table.getTable("BranchMemberResourceRel"));
					query.addJoin(new Join("BranchMemberResourceRel", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
					query.addJoin(new Join("BranchMemberResourceRel", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
					// These are distinct language IDs of member resources whose ManagedComputer
					// status is 61.
					query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID").distinct());

					Criteria boIDCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, 0);
					Criteria managedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
					query.setCriteria(boIDCriteria.and(managedCriteria));

					conn = RelationalAPI.getInstance().getConnection();
					dataSet = RelationalAPI.getInstance().executeQuery(query, conn);

					if (dataSet != null) {
						while (dataSet.next()) {
							newBOLangSet.add(dataSet.getInt(1));
						}
						dataSet.close();
					}
					// A new connection is opened for each branch office and closed here. The
					// finally block closes the last one again, or the one left open after an
					// exception.
					conn.close();

					if (!oldBOLangSet.equals(newBOLangSet)) {
						changedBOList.add(branchOfficeID);
						oldBOLangSet.retainAll(newBOLangSet);
						newBOLangSet.removeAll(oldBOLangSet);

						Criteria langBOIDCriteria = new Criteria(Column.getColumn("BOToLanguageRel", "BRANCH_OFFICE_ID"), branchOfficeID, 0);
						// All language rows of the branch office are replaced. An empty new set
						// leaves it with none.
						DataAccess.delete("BOToLanguageRel", langBOIDCriteria);

						// After the retain, remove and add steps, oldBOLangSet holds exactly the
						// new language set. Example: old {1,2} and new {2,3} give {2}, then {3},
						// then {2,3}.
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
						// An unchanged language set is still reported when the branch language
						// file is absent, so the file is generated again.
						Long customerId = getCustomerIDforBO(branchOfficeID);
						boolean isFileExists = DCMetaDataUtil.getInstance().isBranchLanguageFileExists(branchOfficeID, customerId);
						if(!isFileExists){
							changedBOList.add(branchOfficeID);
						}
					}
				}
			} catch (Exception ex) {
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
	 
	
}
