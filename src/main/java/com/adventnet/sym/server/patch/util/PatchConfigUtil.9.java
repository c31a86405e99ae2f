package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class PatchConfigUtil {

    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");

    /**
     * Links each missing patch for the task's resources to the collection, then triggers their
     * download.
     */
    public void populateCollectionToPatch(long collectionId, long taskId, long customerId, long userId) {
        try {
            // Returns an empty list when the task has no resources, so no rows are added in that
            // case.
            List patchList = getMissingPatchesList(202, taskId, customerId);
            Map<Long, Long> patchDownloadedTime = getDownloadedTimeForPatch(patchList);
            if (patchList != null) {
                DataObject newDO = SyMUtil.getPersistence().constructDataObject();
                // One timestamp is taken before the loop, so every row in this batch gets the same
                // ADDED_TIME.
                Long addedTime = System.currentTimeMillis();
                for (int i = 0; i < patchList.size(); i++) {
                    Long patchID = (Long) patchList.get(i);
                    Row newRow = new Row("CollectionToPatch");
                    newRow.set("COLLECTION_ID", collectionId);
                    newRow.set("PATCHID", patchID);
                    // ADDED_TIME is stored in whole seconds as an int. For example,
                    // 1,700,000,000,123 ms becomes 1,700,000,000.
                    newRow.set("ADDED_TIME", (int) (addedTime/1000));
                    // DOWNLOADED_TIME is set only for patches that have a recorded time. Other
                    // rows leave the column unset.
                    if (!patchDownloadedTime.isEmpty() && patchDownloadedTime.containsKey(patchID)) {
                        // The downloaded time is converted from milliseconds to seconds, the same
                        // way ADDED_TIME is, but it stays a long.
                        newRow.set("DOWNLOADED_TIME", (long)patchDownloadedTime.get(patchID)/1000);
                    }
                    newDO.addRow(newRow);
                }
                // All rows for the collection are written in a single add call.
                SyMUtil.getPersistence().add(newDO);
                // A download task is started only when direct download is off. With direct
                // download on, only a log line is written.
                if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                    Properties prop = new Properties();
                    prop.put("operationType", new Integer(3));
                    prop.put("downloadAgain", "false");
                    ArrayList patchesArray = new ArrayList(patchList);
                    ArrayList patchesArrayFinal = new ArrayList();
                    // The final list starts with the task's patches and then gets the dependency
                    // patch IDs appended, so dependencies are downloaded along with them.
                    patchesArrayFinal.addAll(patchList);

                    DataObject depPatchDO = this.getDependenciesPatchDO(patchesArray);
                    if (!depPatchDO.isEmpty()) {
                        ArrayList dependentList = EPMPatchUtil.getInstance().getColumnValuesAsList(depPatchDO, "PatchDependencies", "DEPENDENCYPATCHID");
                        patchesArrayFinal.addAll(dependentList);
                    }

                    prop.put("patches", patchesArrayFinal);
                    String userName;
                    userName = "DC-SYSTEM-USER";
                    prop.put("userName", userName);
                    actionLogger.log(Level.INFO, "Patch Download manually initiated for :: " + patchesArrayFinal + "  by ::" + userName);
                    // The async task is started only when there is at least one patch to download.
                    if (patchesArrayFinal.size() > 0) {
                        PatchGeneralTaskExecutor taskExec = new PatchGeneralTaskExecutor();
                        taskExec.executeAsync(prop);
                    }
                } else {
                    apdlogger.log(Level.INFO, "Patch Download skipped for apd due to direct Download Enabled,taskId:" + taskId);
                }
                // The collection-to-patch XML is regenerated for this collection on both download
                // paths.
                ArrayList collList = new ArrayList();
                collList.add(collectionId);
                PatchUtil.getInstance().generateCollToPatchXML(collList);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
    }
    
    /**
     * Builds download counts for the patches of the task's collection plus their dependencies, for
     * a task alert.
     */
    public JSONObject getDloadPatchCountJsonForTaskAlert(Long taskId, long lastAlertTime, int alertType) throws Exception {
        ArrayList downloadedPatchesList = new ArrayList();
        JSONObject patchJson = new JSONObject();
        // This call sits outside the try, so its exceptions reach the caller. Exceptions inside
        // the try are only logged, and the JSON is returned with whatever keys were already set.
        long collectionId = getCollectionIdFromTask(taskId);
        long success = 0, failed = 0, yetToDownload = 0;
        try {
            boolean isDownloadChanges = false;
            Long customerID = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            Join join1 = new Join("CollectionToPatch", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
            Join join2 = null;
            Criteria cpsCrit = null;
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
            if (!isManualApprovedEnabled) {
                Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerID, 0);
                crit = crit.and(new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), 0));
                join2 = new Join("Patch", "CustomerPatchStatus", crit, 1);
                cpsCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, 0);
            } else {
                Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerID, 0);
                crit = crit.and(new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), 0));
                crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, 0));
                join2 = new Join("Patch", "CustomerPatchStatus", crit, 2);
            }
            Join join3 = new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
            Join join4 = new Join("Patch", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);

            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);
            selectQuery.addJoin(join4);
            Column ctpCol = Column.getColumn("CollectionToPatch", "COLLECTION_ID");
            Column patchCol = Column.getColumn("CollectionToPatch", "PATCHID");
            selectQuery.addSelectColumn(ctpCol);
            selectQuery.addSelectColumn(patchCol);
            boolean supersededPatchesExtensionSupported = PatchDBHandler.isSupersededPatchesExtensionSupported();
            Join patchDetailsJoin = null;
            Criteria supercedCrit;
            if (supersededPatchesExtensionSupported) {
                patchDetailsJoin = new Join("Patch", "PatchDetails",
                        new String[]{"PATCHID"},
                        new String[]{"PATCHID"},
                        2);
                selectQuery.addJoin(patchDetailsJoin);
                supercedCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            } else {
                supercedCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, 0);
                supercedCrit = supercedCrit.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), 8));
            }
            Criteria collectionCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionId, 0);
            Criteria pplCrit = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), 0, 0);
            Criteria apsCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerID, 0);
            // In the approval branch cpsCrit stays null, and the status 211 filter sits in the
            // join condition instead of the WHERE clause. In the other branch the join is built
            // with type 1 and the WHERE clause keeps only rows whose CustomerPatchStatus STATUS_ID
            // is null.
            selectQuery.setCriteria(collectionCrit.and(supercedCrit).and(pplCrit).and(cpsCrit));
            DataObject patchesDO = SyMUtil.getPersistence().get(selectQuery);
            logger.log(Level.INFO, "Query for mail notification {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
            Object patchArray[] = EPMPatchUtil.getInstance().getColumnValues(patchesDO, "CollectionToPatch", "PATCHID");
            if (patchArray != null) {
                ArrayList patchList = new ArrayList(Arrays.asList(patchArray));
                downloadedPatchesList.addAll(patchList);
                // The first query gives the collection's patches. This second query applies the
                // same filters to their dependency patches, and both results go into
                // downloadedPatchesList, so dependency downloads are counted too.
                ArrayList depPatchesList = EPMPatchUtil.getInstance().getDependencyPatchesList(patchList);
                selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
                join3 = new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
                join4 = new Join("Patch", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
                // join2 and patchDetailsJoin are reused from the first query. Both start from
                // Patch, so they fit this query rooted at Patch. patchDetailsJoin is non-null only
                // when the superseded extension is supported, which is the only case where it is
                // added.
                selectQuery.addJoin(join2);
                selectQuery.addJoin(join3);
                selectQuery.addJoin(join4);
                patchCol = Column.getColumn("Patch", "PATCHID");
                selectQuery.addSelectColumn(patchCol);

                if (supersededPatchesExtensionSupported) {
                    selectQuery.addJoin(patchDetailsJoin);
                    supercedCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
                } else {
                    supercedCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, 0);
                    supercedCrit = supercedCrit.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), 8));
                }

                Criteria patchCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), depPatchesList.toArray(), 8);
                pplCrit = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), 0, 0);
                selectQuery.setCriteria(patchCrit.and(supercedCrit).and(pplCrit).and(cpsCrit));
                logger.log(Level.INFO, "Query for mail notification {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
                patchesDO = SyMUtil.getPersistence().get(selectQuery);
                patchArray = EPMPatchUtil.getInstance().getColumnValues(patchesDO, "Patch", "PATCHID");
                if (patchArray != null) {
                    patchList = new ArrayList(Arrays.asList(patchArray));
                    downloadedPatchesList.addAll(patchList);
                }
            }
            if (downloadedPatchesList.size() > 0) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
                query.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
                query.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
                query.addSelectColumn(Column.getColumn("PatchStoreLocation", "STATUS_ID"));
                Criteria crit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), downloadedPatchesList.toArray(), 8);
                // Only PatchStoreLocation rows whose DOWNLOAD_TIME is compared against
                // lastAlertTime with comparator 5 are counted. Changing either value changes which
                // downloads appear in the alert.
                Criteria timeCrit = new Criteria(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"), lastAlertTime, 5);
                // When alertType is 0, only rows with status 223 pass, so success and
                // yetToDownload stay 0 and only failures are reported.
                if (alertType == 0) {
                    crit = crit.and(new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 223, 0));
                }
                query.setCriteria(crit.and(timeCrit));
                logger.log(Level.INFO, "Query for mail notification {0}", RelationalAPI.getInstance().getSelectSQL(query));
                DataObject patchesDo = SyMUtil.getPersistence().get(query);
                if (!patchesDo.isEmpty()) {
                    isDownloadChanges = true;
                    Iterator patchesItr = patchesDo.getRows("PatchStoreLocation");
                    while (patchesItr.hasNext()) {
                        Row r = (Row) patchesItr.next();
                        int statusId = (int) r.get("STATUS_ID");
                        // 221 and 222 both count as success. 223 counts as failed. Every other
                        // status is reported under key "224".
                        if (statusId == 221 || statusId == 222) {
                            success++;
                        } else if (statusId == 223) {
                            failed++;
                        } else {
                            yetToDownload++;
                        }
                    }
                }
            }
            // The JSON keys are the status codes as strings. Counts stay 0 when no patch or no
            // PatchStoreLocation row matched.
            patchJson.put("221", success);
            patchJson.put("223", failed);
            patchJson.put("224", yetToDownload);
            patchJson.put("isDownloadHappen", isDownloadChanges);

        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
        return patchJson;
    }
    
    /**
     * Reads the download state of one patch for display. With no PatchStoreLocation row, the
     * result is status 224, dTime 0 and "--" for the text fields.
     */
    public Hashtable getDownloadStatusForPatch(long patchId) throws Exception {
        Hashtable downloadStatus = new Hashtable();
        int status = 224;
        String dloadTime = "--", dSize = "--", remarks = "--";
        long dTime = 0;
        
        SelectQuery psl = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
        Criteria crit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchId, 0);
        psl.addSelectColumn(Column.getColumn("PatchStoreLocation", "*"));
        psl.setCriteria(crit);
        
        DataObject pslDo = SyMUtil.getPersistence().get(psl);
        if(!pslDo.isEmpty()) {
            // Only one PatchStoreLocation row is read, even if several exist for the patch.
            Row r = pslDo.getRow("PatchStoreLocation");
            status = (int) r.get("STATUS_ID");
            // DOWNLOAD_TIME is read as milliseconds and passed to Timestamp before formatting.
            dTime = (long) r.get("DOWNLOAD_TIME");
            Timestamp downloadTime= new Timestamp(dTime);
            dloadTime = Utils.getTime(downloadTime.getTime());
            remarks = (String) r.get("REMARKS");
            // REMARKS holds an I18N key, and it is replaced here by the localized message.
            remarks = I18N.getMsg(remarks, new Object[0]);
            long size = (long) r.get("PATCH_SIZE");
            dSize = PatchUtil.getInstance().byteCountToDisplaySize(size);
        }
        downloadStatus.put("status", status);
        downloadStatus.put("dloadTime", dloadTime);
        downloadStatus.put("dTime", dTime);
        downloadStatus.put("dSize", dSize);
        downloadStatus.put("remarks", remarks);
        return downloadStatus;
    }

    /**
     * Skips the missing-patch lookup entirely when the task has no resources and returns an empty
     * list.
     */
    public List getMissingPatchesList(int statusId, Long taskId, Long customerId) {
        List patchList = new ArrayList();
        List resourceIds = getResourcesForTask(taskId);
        if (resourceIds.size() != 0) {
            patchList = PatchUtil.getInstance().getMissingPatchForResource(resourceIds, statusId, taskId, customerId, true);
        }
        return patchList;
    }

    public List getResourcesForTask(Long taskId) {
        List targetResourceIds = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));

            Join Join1 = new Join("TaskToCollection", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            Join Join2 = new Join("CollnToResources", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            Join Join3 = new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);

            selectQuery.addJoin(Join1);
            selectQuery.addJoin(Join2);
            selectQuery.addJoin(Join3);

            Column resColumns = Column.getColumn("Resource", "RESOURCE_ID");
            selectQuery.addSelectColumn(resColumns);
            Criteria crt = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), taskId, 0);
            // The task filter is AND-ed with SoMUtil's scope criteria, so only resources within
            // that scope are returned.
            selectQuery.setCriteria(crt.and(SoMUtil.getInstance().getScopeCriteria()));

            DataObject compDO = SyMUtil.getPersistence().get(selectQuery);
            if (!compDO.isEmpty()) {
                Iterator it = compDO.getRows("Resource");
                while (it.hasNext()) {
                    Row compRow = (Row) it.next();
                    targetResourceIds.add(compRow.get("RESOURCE_ID"));
                }
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
        return targetResourceIds;
    }

    /**
     * Lists the patch IDs in the task's collections that pass the customer approval filter.
     */
    public List getPatchesForTask(Long taskId) {
        List patchIds = new ArrayList();
        try {
            Long customerId = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));

            Join Join1 = new Join("TaskToCollection", "CollectionToPatch", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            Join Join2 = null;
            Criteria crit = new Criteria(new Column("CollectionToPatch", "PATCHID"), new Column("CustomerPatchStatus", "PATCH_ID"), 0);
            crit = crit.and(new Criteria(new Column("CustomerPatchStatus", "CUSTOMER_ID"), customerId, 0));
            // With approval on, the status 211 check is part of the join condition. With approval
            // off, the join uses type 1 and line 324 keeps rows with a null STATUS_ID.
            if (isManualApprovedEnabled) {
                crit = crit.and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), 211, 0));
                Join2 = new Join("CollectionToPatch", "CustomerPatchStatus", crit, 2);
            } else {
                Join2 = new Join("CollectionToPatch", "CustomerPatchStatus", crit, 1);
            }
            selectQuery.addJoin(Join1);
            selectQuery.addJoin(Join2);
            Column colColumns = Column.getColumn("CollectionToPatch", "COLLECTION_ID");
            Column patchColumns = Column.getColumn("CollectionToPatch", "PATCHID");
            selectQuery.addSelectColumn(colColumns);
            selectQuery.addSelectColumn(patchColumns);

            Criteria crt = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), taskId, 0);
            Criteria crt1 = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, 0);
            if (isManualApprovedEnabled) {
                selectQuery.setCriteria(crt);
            } else {
                selectQuery.setCriteria(crt.and(crt1));
            }
            DataObject patchDO = SyMUtil.getPersistence().get(selectQuery);
            if (!patchDO.isEmpty()) {
                Iterator it = patchDO.getRows("CollectionToPatch");
                while (it.hasNext()) {
                    Row compRow = (Row) it.next();
                    patchIds.add(compRow.get("PATCHID"));
                }
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
        return patchIds;
    }
    
    /**
     * Counts resources in the collection that have this patch at the given AffectedPatchStatus
     * status.
     */
    public int getMissingSystemCountForPatch(long collectionId, long patchId, int statusId) throws Exception {
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            Join ctpJoin = new Join("CollectionToPatch", "AffectedPatchStatus",
                    new String[]{"PATCHID"},
                    new String[]{"PATCH_ID"},
                    2);
            Join apsJoin = new Join("AffectedPatchStatus", "CollnToResources",
                    new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"},
                    2);
            
            query.addJoin(ctpJoin);
            query.addJoin(apsJoin);
            
            Criteria collectionCriteria = new Criteria(
                    Column.getColumn("CollnToResources", "COLLECTION_ID"),
                    collectionId, 0);
            Criteria patchCriteria = new Criteria(
                    Column.getColumn("CollectionToPatch", "PATCHID"),
                    patchId, 0);
            Criteria statusCriteria = new Criteria(
                    Column.getColumn("AffectedPatchStatus", "STATUS_ID"),
                    statusId, 0);
            
            // The login is looked up under the "PatchMgmt" name. Users in the All_Managed_Computer
            // role get no UserResourceMapping filter.
            long loginID = DMUserHandler.getLoginId("PatchMgmt");
            boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            Criteria urmCriteria = null;
            if(!isAdmin){
                // Non-admin users only count the computers mapped to them
                Join join1 = new Join("CollnToResources", "UserResourceMapping",
                    new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"},
                    2); 
                query.addJoin(join1);
                
                urmCriteria = new Criteria(
                    Column.getColumn("UserResourceMapping", "LOGIN_ID"),
                    loginID, 0);
            }
            // urmCriteria stays null for users in the All_Managed_Computer role, so their count
            // covers every resource in the collection.
            query.setCriteria(collectionCriteria.and(patchCriteria).and(
                    statusCriteria).and(urmCriteria));
            
            count = DBUtil.getRecordCount(query, "AffectedPatchStatus", "RESOURCE_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return count;
    }

}
