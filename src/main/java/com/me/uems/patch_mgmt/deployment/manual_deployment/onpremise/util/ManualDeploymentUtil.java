/*
 * Reads and edits a deployment collection's patch configuration through the persistence layer,
 * following the join chain Collection → CfgDataToCollection → InstallPatchConfig and branching
 * from there to the patch file, store-location and dependency tables. The read methods build a
 * SelectQuery, fetch a DataObject and turn its rows into patch IDs or a boolean. The removal
 * method edits the fetched DataObject in memory, writes it back, then reloads it to renumber the
 * execution order. The store checks chain: the collection check calls the patch check, which calls
 * the private file check only when no patch row fails. Exceptions around the queries are logged
 * and the method returns a default value instead of throwing.
 */
package com.me.uems.patch_mgmt.deployment.manual_deployment.onpremise.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance state beyond the static logger, so its methods can be called on any instance
 * and in any order.
 */
public class ManualDeploymentUtil {

    /**
     * Logs through the named PatchManagementLogger, so it shares that logger with any other code
     * that asks for the same name.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Returns the distinct patch IDs in the collection whose PatchToDepFiles rows point at the
     * given file ID. The list is empty both when nothing matches and when the query throws, so a
     * caller can't tell the two cases apart.
     */
    public ArrayList getPatchesForFilesInColln(Long collectionID, Long fileId) {
        ArrayList patchList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            Join cfgdatajoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            Join installpatchjoin = new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"},
                    new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            Join patchToDepFilesJoin = new Join("InstallPatchConfig", "PatchToDepFiles", new String[]{"PATCH_ID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN);
            selectQuery.addJoin(cfgdatajoin);
            selectQuery.addJoin(installpatchjoin);
            selectQuery.addJoin(patchToDepFilesJoin);

            Criteria collCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
            Criteria fileCriteria = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), fileId, QueryConstants.EQUAL);
            selectQuery.setCriteria(collCriteria.and(fileCriteria));

            // Only PatchToDepFiles columns are fetched; the other joined tables act as filters,
            // which is why rows are read back from that table alone.
            Column patchCol = Column.getColumn("PatchToDepFiles", "*");
            selectQuery.addSelectColumn(patchCol);

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            if ((dataObject != null) && (!dataObject.isEmpty())) {
                Iterator rows = dataObject.getRows("PatchToDepFiles");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Long patchId = (Long) row.get("PATCHID");
                    // One patch can reach the file through several joined rows, so contains()
                    // keeps each ID once while preserving the order of first appearance.
                    if (!patchList.contains(patchId)) {
                        patchList.add(patchId);
                    }
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }

        return patchList;
    }

    /**
     * Builds a comma-separated list of patch IDs in the collection that match the failure
     * statuses. The first query adds the configured patches, and the second adds each dependency
     * row as a patch/dependency pair. Example: patches 5 and 7 from the first query plus
     * dependency row (5, 9) give "5,7,5,9". IDs can repeat because the string is never
     * deduplicated. The result is "" when nothing matches, and on an exception it holds whatever
     * was built before the failure.
     */
    public String downloadFailedPatchesList(Long collectionID) {
        String patchIds = "";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            Join join1 = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            Join join2 = new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"},
                    new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            Join join3 = new Join("InstallPatchConfig", "PatchStoreLocation", new String[]{"PATCH_ID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN);
            // Left joins keep patches that have no dependent files, so such a patch can still
            // match on its own store status.
            Join joinFile1 = new Join("InstallPatchConfig", "PatchToDepFiles", new String[]{"PATCH_ID"},
                    new String[]{"PATCHID"}, Join.LEFT_JOIN);
            Join joinFile2 = new Join("PatchToDepFiles", "FileStoreLocation", new String[]{"FILE_ID"},
                    new String[]{"FILE_ID"}, Join.LEFT_JOIN);
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.addJoin(joinFile1);
            query.addJoin(joinFile2);
            Criteria collCri = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
            Criteria collCriPatch = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), Integer.valueOf(223), QueryConstants.EQUAL);
            Criteria collCriFile = new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), new Integer[]{Integer.valueOf(223), Integer.valueOf(246)}, QueryConstants.IN);
            // A row matches when the patch store status is 223, or when a linked file's store
            // status is 223 or 246. The OR is nested inside the AND, so the collection filter
            // applies to both branches.
            collCriPatch = collCriPatch.or(collCriFile);
            collCri = collCri.and(collCriPatch);
            query.setCriteria(collCri);
            query.addSelectColumn(new Column("InstallPatchConfig", "*"));
            DataObject dbObject = SyMUtil.getPersistence().get(query);
            if (!dbObject.isEmpty()) {
                Iterator rows = dbObject.getRows("InstallPatchConfig");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    if (patchIds == "") {
                        patchIds = row.get("PATCH_ID").toString();
                    } else {
                        patchIds += "," + row.get("PATCH_ID").toString();
                    }
                }
            }
            // The second query reuses join2 from the first query and starts at
            // CfgDataToCollection. It keeps dependencies of collection patches whose dependency
            // patch has store status 223.
            SelectQuery depQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            depQuery.addJoin(join2);
            Join pdIPC = new Join("InstallPatchConfig", "PatchDependencies", new String[]{"PATCH_ID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN);
            Join ipcPSL = new Join("PatchDependencies", "PatchStoreLocation", new String[]{"DEPENDENCYPATCHID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN);
            depQuery.addJoin(pdIPC);
            depQuery.addJoin(ipcPSL);
            Criteria depCollCri = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
            depCollCri = depCollCri.and(new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), new Integer(223), QueryConstants.EQUAL));
            depQuery.setCriteria(depCollCri);
            depQuery.addSelectColumn(new Column("PatchDependencies", "*"));
            // Distinct removes repeated dependency rows produced by the joins, but the IDs
            // appended from different rows can still overlap with those from the first query.
            depQuery.setDistinct(true);
            DataObject depDOObject = SyMUtil.getPersistence().get(depQuery);
            if (!depDOObject.isEmpty()) {
                Iterator rows = depDOObject.getRows("PatchDependencies");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    if (patchIds == "") {
                        patchIds = row.get("PATCHID").toString() + "," + row.get("DEPENDENCYPATCHID").toString();
                    } else {
                        patchIds += "," + row.get("PATCHID").toString() + "," + row.get("DEPENDENCYPATCHID").toString();
                    }
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        logger.log(Level.INFO, "failed patch id's" + patchIds);
        return patchIds;
    }

    //deletion part 
    public boolean removeDownloadFailedPatchesFromColln(Long collectionID, List patchIds) {
        boolean iscollPresent = true;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            Criteria collCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
            Join cfgdatajoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            Join installpatchjoin = new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"},
                    new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(cfgdatajoin);
            selectQuery.addJoin(installpatchjoin);
            // All three tables are selected so that the same DataObject holds both the rows to
            // delete and, after the reload, the rows to renumber.
            selectQuery.addSelectColumn(new Column("Collection", "*"));
            selectQuery.addSelectColumn(new Column("CfgDataToCollection", "*"));
            selectQuery.addSelectColumn(new Column("InstallPatchConfig", "*"));
            selectQuery.setCriteria(collCriteria);
            DataObject dbObject = SyMUtil.getPersistence().get(selectQuery);
            Criteria cfgdatacriteria;
            Criteria patchcriteria;
            Row patchRow;
            Row deleteRow;
            for (int i = 0; i < patchIds.size(); i++) {
                Column col = Column.getColumn("InstallPatchConfig", "PATCH_ID");
                patchcriteria = new Criteria(col, patchIds.get(i), QueryConstants.EQUAL);
                // The lookup runs against the fetched DataObject in memory rather than the
                // database; IDs not configured in this collection give null and are skipped.
                patchRow = dbObject.getRow("InstallPatchConfig", patchcriteria);
                if (patchRow != null) {
                    cfgdatacriteria = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), patchRow.get("CONFIG_DATA_ID"),
                            QueryConstants.EQUAL);
                    deleteRow = dbObject.getRow("CfgDataToCollection", cfgdatacriteria);
                    dbObject.deleteRows("CfgDataToCollection", deleteRow);
                    dbObject.deleteRows("InstallPatchConfig", patchRow);
                }
            }
            // Deletions are persisted before the reload below; otherwise the re-query would still
            // return the removed rows and the renumbering would count them.
            SyMUtil.getPersistence().update(dbObject);

            Iterator cfgdataiterator;
            //reordering the patches
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("CfgDataToCollection", "ORDER_OF_EXECUTION"), true));
            dbObject = SyMUtil.getPersistence().get(selectQuery);
            cfgdataiterator = dbObject.getRows("CfgDataToCollection");
            // Renumbers from 0 in the existing execution order of the reloaded rows, so the steps stay
            // contiguous. Example: removing the middle of 0,1,2 leaves 0,1.
            int order = 0;
            while (cfgdataiterator.hasNext()) {
                Row cfgDataToCollection = (Row) cfgdataiterator.next();
                cfgDataToCollection.set("ORDER_OF_EXECUTION", order);
                // Each renumbered row also gets a fresh update time, taken per row from
                // System.currentTimeMillis().
                cfgDataToCollection.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dbObject.updateRow(cfgDataToCollection);
                order++;
            }
            // An empty DataObject here means the inner joins found no configuration left in the
            // collection.
            if (dbObject.isEmpty()) {
                iscollPresent = false;
            }
            SyMUtil.getPersistence().update(dbObject);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return iscollPresent;
    }

    /**
     * Returns true only when every patch in the collection passes getPatchStatusInStore and, after
     * that, so does every dependency patch. It returns false when no patch array is found or when
     * an exception is caught.
     */
    public boolean getPatchDownloadStatusForColln(Long collectionID) {
        // The query comes from the class of the same name in the manual_deployment.util package.
        SelectQuery collectionQuery = new com.me.uems
                .patch_mgmt.deployment.manual_deployment
                .util.ManualDeploymentUtil().getPatchCollnDetailsQuery(collectionID);
        boolean status = false;
        try {
            DataObject collDO = SyMUtil.getPersistence().get(collectionQuery);
            Object[] patchArray = EPMPatchUtil.getInstance().getColumnValues(collDO, "InstallPatchConfig", "PATCH_ID");
            if (patchArray != null) {
                ArrayList patchList = new ArrayList(Arrays.asList(patchArray));
                status = getPatchStatusInStore(patchList);
                if (status) {
                    // Dependencies are checked only after the direct patches pass. A null
                    // dependency list leaves the direct result as the answer.
                    ArrayList depPatchesList = EPMPatchUtil.getInstance().getDependencyPatchesList(patchList);
                    if (depPatchesList != null) {
                        status = getPatchStatusInStore(depPatchesList);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting dload status for collection", e);
        }

        return status;
    }

    /**
     * Returns false as soon as any listed patch has a PatchStoreLocation row whose status is
     * neither 221 nor 246; otherwise the result comes from the file check. Patches with no
     * PatchStoreLocation row match nothing here, so they don't fail this step.
     */
    public boolean getPatchStatusInStore(List patchList) {
        String tableName = "PatchStoreLocation";
        boolean patchStatus = true;
        try {
            Column col1 = Column.getColumn(tableName, "STATUS_ID");
            Column col2 = Column.getColumn(tableName, "PATCHID");
            Criteria crit = new Criteria(col2, patchList.toArray(), QueryConstants.IN);
            crit = crit.and(col1, new Integer[]{Integer.valueOf(221), Integer.valueOf(246)}, QueryConstants.NOT_IN);
            // This lookup uses the EPM persistence from ApiFactory, not the SyMUtil persistence
            // used by the collection queries.
            DataObject DO = ApiFactory.getEPMPersistence().get(tableName, crit);
            if (!DO.isEmpty()) {
                logger.log(Level.INFO, "The patches are not downloaded properly");
                patchStatus = false;
                return patchStatus;
            }
            patchStatus = getFileStatusInStore(patchList);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting patch status in store", e);
            patchStatus = false;
        }

        return patchStatus;
    }

    /**
     * Passes only when no dependent file of the listed patches has a FileStoreLocation status
     * other than 221. Status 246 is accepted for patches above but not for files here. Files with
     * no FileStoreLocation row drop out of the inner join and don't fail, and an exception gives
     * false.
     */
    private boolean getFileStatusInStore(List patchList) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
            Criteria crit1 = new Criteria(Column.getColumn("PatchToDepFiles", "PATCHID"), patchList.toArray(), QueryConstants.IN);
            Join join1 = new Join("PatchToDepFiles", "FileStoreLocation", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join1);
            Criteria crit2 = new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), Integer.valueOf(221), QueryConstants.NOT_EQUAL);
            selectQuery.setCriteria(crit1.and(crit2));
            Column col = Column.getColumn("PatchToDepFiles", "*");
            selectQuery.addSelectColumn(col);
            DataObject DO = ApiFactory.getEPMPersistence().get(selectQuery);
            if (DO.isEmpty()) {
                return true;
            } else {
                logger.log(Level.INFO, "The Files are not downloaded properly");
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting file status in store", e);
        }

        return false;
    }

    /**
     * Reports whether at least one of the given patch IDs is still configured in the collection.
     * The result starts as true, so a caught exception also returns true.
     */
    public boolean isPatchesPresentFordeletion(Long collectionID, List patchIds) {
        boolean isPatchesPresent = true;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            Criteria collCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
            // The IN list is built from the caller's list, so all requested patch IDs are tested
            // in one query.
            Criteria patchCriteria = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"), patchIds.toArray(),QueryConstants.IN);
            Join cfgdatajoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            Join installpatchjoin = new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"},
                    new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(cfgdatajoin);
            selectQuery.addJoin(installpatchjoin);
            selectQuery.addSelectColumn(new Column("Collection", "*"));
            selectQuery.addSelectColumn(new Column("CfgDataToCollection", "*"));
            selectQuery.addSelectColumn(new Column("InstallPatchConfig", "*"));
            selectQuery.setCriteria(collCriteria.and(patchCriteria));
            DataObject dbObject = SyMUtil.getPersistence().get(selectQuery);
            if (dbObject.isEmpty()) {
                isPatchesPresent = false;
            } 
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
        return isPatchesPresent;
    }
}
