/*
 * Stores test-group patch data from an incoming DataObject, skipping entries that are already
 * stored. Unless DS direct download is enabled, it first inserts PatchDownloadRequest rows for
 * patch IDs with no stored request, and schedules an asynchronous download task for those IDs when
 * no download is marked in progress. It then groups CollectionToPatch rows by collection and drops
 * patches already mapped to that collection. The remaining patches are added with a timestamp in
 * seconds, and the collection's XML is regenerated. Any exception is logged at WARNING and not
 * rethrown, so callers never see a failure.
 */
package com.me.uems.patch_mgmt.deployment.test_group.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.data.DataHandler;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestGroupDataHandler {

    /**
     * General progress messages go here, while the per-collection summary of newly mapped patches
     * goes to the separate status logger below.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    private static Logger patchCollnStatusLogger = Logger.getLogger("PatchCollnStatusLogger");

    /**
     * The agentId argument is used only in the status log line that records which resource added
     * patches to a collection.
     */
    public static void populateTestGroupData(DataObject dataObject, Long agentId) {
        try {
            boolean hasPDR = false;
            // This whole download-request step is skipped when DS direct download is enabled or
            // the input carries no PatchDownloadRequest table, and the collection step still runs
            // either way.
            if (!PatchUtil.getInstance().isDSDirectDownloadEnabled() && dataObject.containsTable("PatchDownloadRequest")) {
                logger.log(Level.INFO, "populating patch download request");
                hasPDR = true;
                List patchLists = EPMPatchUtil.getInstance().getColumnValuesAsList(dataObject, "PatchDownloadRequest", "PATCHID");
                Long patchList[] = (Long[]) patchLists.toArray(new Long[patchLists.size()]);
                // One IN query loads every stored request for the incoming patch IDs, so the loop
                // below matches rows in memory instead of querying per row.
                SelectQuery sq = new SelectQueryImpl(Table.getTable("PatchDownloadRequest"));
                sq.setCriteria(new Criteria(Column.getColumn("PatchDownloadRequest", "PATCHID"), patchList, QueryConstants.IN));
                sq.addSelectColumn(Column.getColumn("PatchDownloadRequest", "*"));
                DataObject existingData = SyMUtil.getPersistence().get(sq);
                DataObject patchDownloadReqDO = SyMUtil.getPersistence().constructDataObject();
                Iterator newData = dataObject.getRows("PatchDownloadRequest");
                ArrayList downloadList = new ArrayList();
                while (newData.hasNext()) {
                    Row newRow = (Row) newData.next();
                    Long patchId = (Long) newRow.get("PATCHID");
                    Criteria crit = new Criteria(Column.getColumn("PatchDownloadRequest", "PATCHID"), patchId,
                            QueryConstants.EQUAL);
                    // A null match means the patch has no stored request, so it is queued for
                    // insert and also collected into the list handed to the download task.
                    Row existingRow = existingData.getRow("PatchDownloadRequest", crit);
                    if (existingRow == null) {
                        Row newPdrRow = new Row("PatchDownloadRequest");
                        newPdrRow.set("PATCHID", newRow.get("PATCHID"));
                        patchDownloadReqDO.addRow(newPdrRow);
                        downloadList.add(newRow.get("PATCHID"));
                    }
                }
                // Nothing is written and no task is considered unless at least one incoming patch
                // was new.
                if (!patchDownloadReqDO.isEmpty()) {
                    SyMUtil.getPersistence().add(patchDownloadReqDO);
                    String downloadInProgress = PatchUtil.getInstance().getPatchDBParameter("patch_download_inprogress");
                    // The task starts only when the parameter is absent or equals "false" in any
                    // case. For example, with the value "true", the new request rows are still
                    // stored, but no task is scheduled from here.
                    if (downloadList.size() > 0 && (downloadInProgress == null || downloadInProgress.equalsIgnoreCase("false"))) {
                        String taskClassName = "com.me.uems.patch_mgmt.task.onpremise.PatchDownloadTask";
                        Properties taskProps = new Properties();
                        taskProps.put("patchList", downloadList);
                        HashMap taskInfoMap = new HashMap();
                        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                        // The task is queued on the named thread pool with the current time and
                        // runs asynchronously, so this method does not wait for the download.
                        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps, "asynchThreadPool");
                    }
                }
                logger.log(Level.INFO, "populated patch download request");
            }

            if (dataObject.containsTable("CollectionToPatch")) {
                logger.log(Level.INFO, "populating collection to patch data");
                List tableNames = new ArrayList();
                tableNames.add("CollectionToPatch");
                // Only the CollectionToPatch table is copied into its own DataObject, and
                // everything below reads from that copy.
                DataObject pdhDO = new DataHandler().getDataObjectForTables(dataObject, tableNames);
                if (!pdhDO.isEmpty()) {
                    ArrayList collList = EPMPatchUtil.getInstance().getColumnValuesAsList(pdhDO, "CollectionToPatch", "COLLECTION_ID");
                    for (int i = 0; i < collList.size(); i++) {
                        Long collID = (Long) collList.get(i);
                        logger.log(Level.INFO, "populating collection to patch data for collection:{0}", collID);
                        // Each pass narrows the rows to one collection, so patches are compared
                        // against that collection's stored mappings only.
                        Iterator collRows = pdhDO.getRows("CollectionToPatch", new Criteria(Column
                                .getColumn("CollectionToPatch", "COLLECTION_ID"),
                                collID, QueryConstants.EQUAL));
                        ArrayList patchList = new ArrayList();
                        while (collRows.hasNext()) {
                            Row r = (Row) collRows.next();
                            patchList.add((Long) r.get("PATCHID"));
                        }
                        if (patchList != null && patchList.size() > 0) {
                            List newPatchList = new ArrayList();
                            newPatchList.addAll(patchList);
                            Criteria crit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID,
                                    QueryConstants.EQUAL);
                            // Stored mappings are read fresh for each collection, so a patch
                            // already linked to this collection is never inserted again.
                            DataObject existingDO = SyMUtil.getPersistence().get("CollectionToPatch", crit);
                            if (!existingDO.isEmpty()) {
                                List existingPatchList = EPMPatchUtil.getInstance().getColumnValuesAsList(existingDO, "CollectionToPatch", "PATCHID");
                                if (existingPatchList != null && existingPatchList.size() > 0) {
                                    // removeAll keeps only unmapped patches, so incoming [1, 2, 3]
                                    // against stored [2] leaves [1, 3].
                                    newPatchList.removeAll(existingPatchList);
                                }
                            }
                            logger.log(Level.INFO, "populating collection to patch data for new patches {0}", newPatchList);
                            if (newPatchList.size() > 0) {
                                patchCollnStatusLogger.log(Level.INFO, "populating collection to patch data for patches:" +
                                        newPatchList + " \tto collection:" +
                                        collID + "\t by resource:" + agentId);
                            }
                            DataObject newDataDO = SyMUtil.getPersistence().constructDataObject();
                            // The time is taken once, so every row added for this collection
                            // shares the same ADDED_TIME.
                            Long addedTime = Long.valueOf(System.currentTimeMillis());
                            for (int j = 0; j < newPatchList.size(); j++) {
                                Long patchID = (Long) newPatchList.get(j);
                                Row newRow = new Row("CollectionToPatch");
                                newRow.set("COLLECTION_ID", collID);
                                newRow.set("PATCHID", patchID);
                                // stored in seconds
                                newRow.set("ADDED_TIME", Integer.valueOf((int) (addedTime.longValue() / 1000L)));
                                newDataDO.addRow(newRow);
                            }
                            // This add is reached even when newPatchList is empty, in which case
                            // the DataObject holds no rows.
                            SyMUtil.getPersistence().add(newDataDO);

                            // The XML is regenerated only for this single collection and only when
                            // it actually gained patches.
                            if (newPatchList.size() > 0) {
                                ArrayList collIDList = new ArrayList();
                                collIDList.add(collID);
                                PatchUtil.getInstance().generateCollToPatchXML(collIDList);
                            }
                        }
                    }
                }
                logger.log(Level.INFO, "populated collection to patch data");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "error while populating test group data", e);
        }
    }

}
