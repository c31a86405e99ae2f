package com.adventnet.sym.server.patch.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");
    private static final Integer DEPENDENCY_UPDATE_LOCK = 1;

    public void updateDepPackageDetails(DataObject patchData, int queueType) {
        Long packageID = null;
        Boolean notify = false;
        int batchSize=2500;
        // SAS setups return at once and leave every table untouched.
        if (CustomerInfoUtil.isSAS()) {
            return;
        }
        try {
            // Clears leftovers so the staging table holds only this call's rows.
            DataAccess.delete("PackageInfoFromAgent", (Criteria) null);
            // Every PatchUtil instance shares this static lock, so only one thread at a time can
            // run the refresh of PackageInfo and PatchToPackageRel below.
            synchronized (DEPENDENCY_UPDATE_LOCK) {
                if (patchData.containsTable("PackageInfoFromAgent")) {
                    Iterator patchDataIterator = patchData.getRows("PackageInfoFromAgent");
                    long currenttime = System.currentTimeMillis();
                    DataObject packageInfoDO = patchData.getDataObject("PackageInfoFromAgent", null);
                    DataAccess.add(packageInfoDO);
       	     logger.log(Level.INFO, "Time taken for populating PackageInfoFromAgent table is {0}.", (System.currentTimeMillis() - currenttime));
            
                    // This one timestamp is written to every PackageInfo row the update changes.
                    // The download-status queries below select rows whose LAST_UPDATE_TIME equals
                    // it exactly, so it must be captured once and reused, not read again.
                    long checkSumUrlChangeUpdatedTime = System.currentTimeMillis();
                    UpdateQuery updatequery = new UpdateQueryImpl("PackageInfo");
                    updatequery.addJoin(new Join("PackageInfo", "PackageInfoFromAgent", new String[]{"PACKAGE_NAME", "PRODUCT_ID"}, new String[]{"PACKAGE_NAME", "PRODUCT_ID"}, 2));
                    updatequery.setUpdateColumn("URL", Column.getColumn("PackageInfoFromAgent", "URL"));
                    updatequery.setUpdateColumn("CHECKSUM", Column.getColumn("PackageInfoFromAgent", "CHECKSUM"));
                    updatequery.setUpdateColumn("CHECKSUM_TYPE", Column.getColumn("PackageInfoFromAgent", "CHECKSUM_TYPE"));
                    updatequery.setUpdateColumn("SIZE", Column.getColumn("PackageInfoFromAgent", "SIZE"));
                    updatequery.setUpdateColumn("LAST_UPDATE_TIME", checkSumUrlChangeUpdatedTime);
                    updatequery.setUpdateColumn("FLAVOR_ID", Column.getColumn("PackageInfoFromAgent", "FLAVOR_ID"));
                    // The chained calls give (agent checksum not empty AND checksum differs) OR
                    // URL differs. A URL change alone updates the row even when the agent sends an
                    // empty checksum.
                    Criteria updateCriteria = new Criteria(Column.getColumn("PackageInfoFromAgent", "CHECKSUM"), "", QueryConstants.NOT_EQUAL);
                    updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("PackageInfoFromAgent", "CHECKSUM"), Column.getColumn("PackageInfo", "CHECKSUM"), QueryConstants.NOT_EQUAL));
                    updateCriteria = updateCriteria.or(new Criteria(Column.getColumn("PackageInfoFromAgent", "URL"), Column.getColumn("PackageInfo", "URL"), QueryConstants.NOT_EQUAL));
          	    updatequery.setCriteria(updateCriteria);
                    logger.log(Level.INFO, "PackageInfo Update Query is {0}.", (RelationalAPI.getInstance().getUpdateSQL(updatequery)));
                    DataAccess.update(updatequery);     
             logger.log(Level.INFO, "Time taken for updating PackageInfo table is {0}.", (System.currentTimeMillis() - currenttime));

                    // Only queue type 37 resets download statuses here and creates a status row
                    // for each new package below.
                    if (queueType == 37) {
                        //When checksum/url changes, update the existing package download status records based on status id
                        Criteria updTimeCrit = new Criteria(Column.getColumn("PackageInfo", "LAST_UPDATE_TIME"), checkSumUrlChangeUpdatedTime, QueryConstants.EQUAL);
               
                        //failed/successful downloads
                        UpdateQuery uQuery1 = new UpdateQueryImpl("PackageDownloadStatus");
                        uQuery1.addJoin(new Join("PackageDownloadStatus", "PackageInfo", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2));
                        uQuery1.setUpdateColumn("STATUS_ID", 224);
                        uQuery1.setUpdateColumn("DOWNLOAD_SIZE", 0);
                        uQuery1.setUpdateColumn("DOWNLOAD_TIME", -1);
                        uQuery1.setUpdateColumn("REMARKS", "--");
                        uQuery1.setUpdateColumn("REMARKS_ARGS", "");
                        // Rows with status 222 or 223 go back to 224, with size 0, time -1 and the
                        // remarks cleared.
                        Criteria sucFailDloadCrit = updTimeCrit.and(new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), new Integer[] {222,223}, QueryConstants.IN));
                        uQuery1.setCriteria(sucFailDloadCrit);
                        logger.log(Level.INFO, "Checksum/URL mismatch for success/fail PackageDownloadStatus Update Query is {0}.", (RelationalAPI.getInstance().getUpdateSQL(uQuery1)));
                        DataAccess.update(uQuery1);
               
                        //in-progress downloads
                        UpdateQuery uQuery2 = new UpdateQueryImpl("PackageDownloadStatus");
                        uQuery2.addJoin(new Join("PackageDownloadStatus", "PackageInfo", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2));
                        uQuery2.setUpdateColumn("STATUS_ID", 225);
                        // Rows with status 220 change only their status, to 225. Their size, time
                        // and remarks are kept.
                        Criteria inProgDloadCrit = updTimeCrit.and(new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), 220, QueryConstants.EQUAL));
                        uQuery2.setCriteria(inProgDloadCrit);
                        logger.log(Level.INFO, "Checksum/URL mismatch for inprogress PackageDownloadStatus Update Query is {0}.", (RelationalAPI.getInstance().getUpdateSQL(uQuery2)));
                        DataAccess.update(uQuery2);
                    }

	      currenttime = System.currentTimeMillis();
                    SelectQuery patchPackageInfoSelectQuery = new SelectQueryImpl(Table.getTable("PackageInfoFromAgent"));
                    patchPackageInfoSelectQuery.addJoin(new Join("PackageInfoFromAgent", "PackageInfo", new String[]{"PACKAGE_NAME", "PRODUCT_ID"}, new String[]{"PACKAGE_NAME", "PRODUCT_ID"}, 1));
                    patchPackageInfoSelectQuery.addSelectColumn(Column.getColumn("PackageInfoFromAgent", "*"));
                    // A null PackageInfo name keeps only agent rows with no PackageInfo match,
                    // which are the (name, product) pairs not stored yet.
                    patchPackageInfoSelectQuery.setCriteria(new Criteria(Column.getColumn("PackageInfo", "PACKAGE_NAME"), null, QueryConstants.EQUAL));
                    // Sorting by name and then product puts the rows of one package next to each
                    // other. The loop relies on that to create one PackageInfo row per pair and
                    // one relation row per patch.
                    patchPackageInfoSelectQuery.addSortColumn(new SortColumn(Column.getColumn("PackageInfoFromAgent", "PACKAGE_NAME"), true));
                    patchPackageInfoSelectQuery.addSortColumn(new SortColumn(Column.getColumn("PackageInfoFromAgent", "PRODUCT_ID"), true));
                    logger.log(Level.INFO, "Select Query for fetching new package is {0}.", (RelationalAPI.getInstance().getSelectSQL(patchPackageInfoSelectQuery)));

                    DataObject packageInfodobj = DataAccess.get(patchPackageInfoSelectQuery);
                    DataObject packageInfoDOToPersist = new WritableDataObject();
                    Iterator packageInfoRowIterator = packageInfodobj.getRows("PackageInfoFromAgent");
                    String packageName = "";
                    Long productId = 0L;
                    Row basePackageRow = null;
                    int rowCount=0;
                    while (packageInfoRowIterator.hasNext()) {
                        Row packageInfoRow = (Row) packageInfoRowIterator.next();
                        //If (Name,Product) for the current row is different from the previous row, then create new
                        if (!packageName.equalsIgnoreCase((String) packageInfoRow.get("PACKAGE_NAME")) || !Objects.equals(productId, packageInfoRow.get("PRODUCT_ID"))) {
                            Row depPacRow = new Row("PackageInfo");
                            depPacRow.set("PACKAGE_NAME", packageInfoRow.get("PACKAGE_NAME"));
                            depPacRow.set("PRODUCT_ID", packageInfoRow.get("PRODUCT_ID"));
                            depPacRow.set("URL", packageInfoRow.get("URL"));
                            depPacRow.set("CHECKSUM", packageInfoRow.get("CHECKSUM"));
                            depPacRow.set("CHECKSUM_TYPE", packageInfoRow.get("CHECKSUM_TYPE"));
                            depPacRow.set("SIZE", packageInfoRow.get("SIZE"));
                            depPacRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
                            if (packageInfoRow.get("FLAVOR_ID") != null) {
                                depPacRow.set("FLAVOR_ID", packageInfoRow.get("FLAVOR_ID"));
                            }
				    		//If this is for a different Package ID than the previous row, set the current row to be base record
                            basePackageRow = depPacRow;
                            packageName = (String) packageInfoRow.get("PACKAGE_NAME");
                            productId = (Long) packageInfoRow.get("PRODUCT_ID");
                            packageInfoDOToPersist.addRow(depPacRow);
                            Row patchPackageRelRow = new Row("PatchToPackageRel");
                            // PACKAGE_ID is read from the unsaved row. The relation and status
                            // rows depend on that value already being present before the batch is
                            // added.
                            patchPackageRelRow.set("PACKAGE_ID", depPacRow.get("PACKAGE_ID"));
                            patchPackageRelRow.set("PATCH_ID", packageInfoRow.get("PATCH_ID"));
                            packageInfoDOToPersist.addRow(patchPackageRelRow);

                            if (queueType == 37) {
                                Row pkgDLoadStatusRow = new Row("PackageDownloadStatus");
                                pkgDLoadStatusRow.set("PACKAGE_ID", depPacRow.get("PACKAGE_ID"));
                                pkgDLoadStatusRow.set("STATUS_ID", 224);
                                pkgDLoadStatusRow.set("DOWNLOAD_SIZE", 0);
                                pkgDLoadStatusRow.set("DOWNLOAD_TIME", -1);
                                pkgDLoadStatusRow.set("REMARKS", "--");
                                pkgDLoadStatusRow.set("REMARKS_ARGS", "");
                                packageInfoDOToPersist.addRow(pkgDLoadStatusRow);
                            }
                        } else {
                            //PackageInfo is the same as previous record. Hence, just add Patch as a new row
                            Row patchPackageRelRow = new Row("PatchToPackageRel");
                            // basePackageRow is always set here, because this branch is reached
                            // only after an earlier row has opened a group.
                            patchPackageRelRow.set("PACKAGE_ID", basePackageRow.get("PACKAGE_ID"));
                            patchPackageRelRow.set("PATCH_ID", packageInfoRow.get("PATCH_ID"));
                            packageInfoDOToPersist.addRow(patchPackageRelRow);
                        }
                // rowCount counts agent rows, not rows to persist. Under queue type 37 a batch of
                // 2500 new packages holds 7500 rows: PackageInfo, relation and status. A flush can
                // fall inside a group, so later relation rows point at a package added in an
                // earlier batch.
                rowCount++;
                if(rowCount == batchSize)
                    {
                            DataAccess.add(packageInfoDOToPersist);
                            packageInfoDOToPersist = new WritableDataObject();
                            rowCount=0;
                            }                        
                    }
            // Flushes the remainder. The object may be empty when the count was an exact multiple
            // of 2500 or no agent row was new.
            DataAccess.add(packageInfoDOToPersist);

	     logger.log(Level.INFO, "Time taken for populating PackageInfo and PatchToPackageRel table is {0}.", (System.currentTimeMillis() - currenttime));
	                   
        DMDataSetWrapper dataSet = null;
         try{           
            // This runs after the inserts above, so pairs just written to PatchToPackageRel are
            // already there and are not selected again. What remains are new patches for packages
            // that already existed.
            SelectQuery addNewPatchForExistingPackagesQuery = new SelectQueryImpl(Table.getTable("PackageInfo"));
                    addNewPatchForExistingPackagesQuery.addJoin(new Join("PackageInfo", "PackageInfoFromAgent", new String[]{"PACKAGE_NAME", "PRODUCT_ID"}, new String[]{"PACKAGE_NAME", "PRODUCT_ID"}, 2));
                    Criteria joinCriteria =  new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), Column.getColumn("PatchToPackageRel", "PACKAGE_ID"), QueryConstants.EQUAL);
                    joinCriteria = joinCriteria.and(Column.getColumn("PackageInfoFromAgent", "PATCH_ID"), Column.getColumn("PatchToPackageRel", "PATCH_ID"), QueryConstants.EQUAL);
                    addNewPatchForExistingPackagesQuery.addJoin(new Join("PackageInfo", "PatchToPackageRel",joinCriteria , 1));
                    // A null PATCH_ID keeps only (package, patch) pairs that have no relation row
                    // yet.
                    addNewPatchForExistingPackagesQuery.setCriteria(new Criteria(Column.getColumn("PatchToPackageRel", "PATCH_ID"), null, QueryConstants.EQUAL));
                    addNewPatchForExistingPackagesQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
                    addNewPatchForExistingPackagesQuery.addSelectColumn(Column.getColumn("PackageInfoFromAgent", "PATCH_ID"));
                    
                    logger.log(Level.INFO, "Query for adding the newly discovered Patches for Existing Packages is {0}.", (RelationalAPI.getInstance().getSelectSQL(addNewPatchForExistingPackagesQuery))); 
    
                    dataSet = DMDataSetWrapper.executeQuery(addNewPatchForExistingPackagesQuery);
                    DataObject patchPkgRelDO = new WritableDataObject();
                    rowCount=0;
    
                    while (dataSet.next()) {
                        Long patchId = (Long) dataSet.getValue("PATCH_ID");
                        Long packageId = (Long) dataSet.getValue("PACKAGE_ID");
        
                        Row patchtoPackageRelRow = new Row("PatchToPackageRel");
                        patchtoPackageRelRow.set("PACKAGE_ID", packageId);
                        patchtoPackageRelRow.set("PATCH_ID", patchId);
                        patchPkgRelDO.addRow(patchtoPackageRelRow);
                         rowCount++;
        		        if(rowCount == batchSize)   
                         {
                                  DataAccess.add(patchPkgRelDO);
                                  patchPkgRelDO = new WritableDataObject();
                                 rowCount=0;             
                        }
                    }      
                    DataAccess.add(patchPkgRelDO);     
            } catch( Exception exp){
            logger.log(Level.SEVERE, "Exception occurred while adding newly discovered Patches for Existing Packages",exp);
            }
            // currenttime was reset before the insert phase, so this total leaves out the staging
            // fill and the PackageInfo update.
            logger.log(Level.INFO, "Total time for completion is {0}.", (System.currentTimeMillis() - currenttime));
          }
        }
      } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while updateDepPackageDetails", e);
        } finally {
            try {
                // The staging table is emptied on success and on failure. The SAS return happens
                // before the try, so that path never reaches this cleanup.
                DataAccess.delete("PackageInfoFromAgent", (Criteria) null);
            } catch (DataAccessException e) {
                logger.log(Level.SEVERE, "Error occurred while deleting entries from PackageInfoFromAgent Table - ", e);
            }
        }
    }

    /**
     * Returns true only if the URL host exactly matches an entry in the cached domain list.
     * Subdomains and case variants do not match. A malformed URL throws, and a null path fails on
     * toString.
     */
    public boolean checkDownloadPathIsTrusted(Object downloadPath) throws Exception {
        String domain = new URL(downloadPath.toString()).getHost();
        HashSet<String> whiteList = (HashSet<String>) CacheAccess.getSetImpl().StaticCache.key("LINUX_PACKAGE_WHITE_LISTED_DOMAINS").get();
               // When the cache is not set, the list is synced once and read again. If it is still
               // unset after the sync, the HashSet copy throws.
               if(whiteList == null){
                EPMPatchUtil.syncWhiteListedDomainForLinuxDependency();
                whiteList = new HashSet<>((HashSet<String>) CacheAccess.getSetImpl().StaticCache.key("LINUX_PACKAGE_WHITE_LISTED_DOMAINS").get());
            }
               // An empty list makes every path untrusted. The log points to a patch DB sync as
               // the way to fill it.
               if(whiteList.size() == 0){
                    logger.log(Level.INFO, "Perform Patch DB Sync");
            }
        return whiteList.contains(domain);
    }

    public void downloadDependenciesForLinux(ArrayList patchList) {
        PatchAPIFactoryProvider.getDownloadAPI().downloadDependenciesForLinux(patchList);
    }

    /**
     * Overwrites URL, checksum, size and time on the PackageInfo row found by name and product.
     * FLAVOR_ID is replaced only when the agent sends one. Returns the existing row's PACKAGE_ID,
     * or null if anything throws.
     */
    public Long updateDepPacDetails(Row depPackRowFromAgent, Row existingDepPackRow) {
        Long patchID = null;
        Long packageID = null;
        try {
            UpdateQuery updateDepPackage = new UpdateQueryImpl("PackageInfo");
            Criteria cr = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_NAME"), depPackRowFromAgent.get("PACKAGE_NAME"), QueryConstants.EQUAL);
            Criteria cr2 = new Criteria(Column.getColumn("PackageInfo", "PRODUCT_ID"), depPackRowFromAgent.get("PRODUCT_ID"), QueryConstants.EQUAL);
            updateDepPackage.setCriteria(cr.and(cr2));
            updateDepPackage.setUpdateColumn("URL", depPackRowFromAgent.get("URL"));
            updateDepPackage.setUpdateColumn("CHECKSUM", depPackRowFromAgent.get("CHECKSUM"));
            updateDepPackage.setUpdateColumn("CHECKSUM_TYPE", depPackRowFromAgent.get("CHECKSUM_TYPE"));
            updateDepPackage.setUpdateColumn("SIZE", depPackRowFromAgent.get("SIZE"));
            updateDepPackage.setUpdateColumn("LAST_UPDATE_TIME", System.currentTimeMillis());
            if (depPackRowFromAgent.get("FLAVOR_ID") != null) {
                updateDepPackage.setUpdateColumn("FLAVOR_ID", depPackRowFromAgent.get("FLAVOR_ID"));
            }
            SyMUtil.getPersistence().update(updateDepPackage);
            patchID = (Long) depPackRowFromAgent.get("PATCH_ID");
            packageID = (Long) existingDepPackRow.get("PACKAGE_ID");
            // Links the agent's patch to the existing package id, not to any id from the update.
            addOrUpdatePatchToDep(patchID, packageID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageID;
    }

    /**
     * Inserts one PackageInfo row and links the agent's patch to it. Returns the new PACKAGE_ID,
     * or null if anything throws.
     */
    public Long addDepPacDetails(Row depPackRowFromAgent) {
        Long patchID = null;
        Long packageID = null;
        try {
            DataObject DepPackageDO = (DataObject) SyMUtil.getPersistence().constructDataObject();
            Row depPacRow = new Row("PackageInfo");
            depPacRow.set("PACKAGE_NAME", depPackRowFromAgent.get("PACKAGE_NAME"));
            depPacRow.set("PRODUCT_ID", depPackRowFromAgent.get("PRODUCT_ID"));
            depPacRow.set("URL", depPackRowFromAgent.get("URL"));
            depPacRow.set("CHECKSUM", depPackRowFromAgent.get("CHECKSUM"));
            depPacRow.set("CHECKSUM_TYPE", depPackRowFromAgent.get("CHECKSUM_TYPE"));
            depPacRow.set("SIZE", depPackRowFromAgent.get("SIZE"));
            depPacRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
            if (depPackRowFromAgent.get("FLAVOR_ID") != null) {
                depPacRow.set("FLAVOR_ID", depPackRowFromAgent.get("FLAVOR_ID"));
            }
            DepPackageDO.addRow(depPacRow);
            SyMUtil.getPersistence().add(DepPackageDO);
            // The row is read back from the data object after add, and PACKAGE_ID is taken from
            // that row.
            depPacRow = DepPackageDO.getRow("PackageInfo");
            patchID = (Long) depPackRowFromAgent.get("PATCH_ID");
            packageID = (Long) depPacRow.get("PACKAGE_ID");
            addOrUpdatePatchToDep(patchID, packageID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageID;
    }

    /**
     * Looks up PackageInfo by name and product. Returns the first match, or null when there is no
     * match or the query fails.
     */
    public Row getExistingDepPackageRow(Row depPackageRow) {
        Row existingDepRow = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PackageInfo"));
            sq.addSelectColumn(Column.getColumn("PackageInfo", "*"));
            Criteria criteria = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_NAME"), depPackageRow.get("PACKAGE_NAME"), QueryConstants.EQUAL);
            Criteria criteria2 = new Criteria(Column.getColumn("PackageInfo", "PRODUCT_ID"), depPackageRow.get("PRODUCT_ID"), QueryConstants.EQUAL);
            sq.setCriteria(criteria.and(criteria2));
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()) {
                existingDepRow = dataObject.getFirstRow("PackageInfo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return existingDepRow;
    }

}
