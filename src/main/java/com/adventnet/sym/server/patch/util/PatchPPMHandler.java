/*
 * Runs one-off database maintenance and migration routines for the patch module. These remove
 * schedules of orphaned alert and WOL tasks, reconcile test-group collections with their custom
 * groups, re-encrypt stored credentials, clean customer patch status rows, rewrite scheduler class
 * names and move domain-scoped metadata to customer scope. The methods share no state except the
 * static logger, and each builds its own queries through the persistence API. A few act as drivers
 * that call the others in a fixed order: cpsNewFlowMigration, domainMetaToCustomerMetaMigration,
 * OSDetectionMovementForAllCustomers and isMacCollnVerAndAndMetaParamsRegen. Most catch every
 * exception and only log it, so callers usually cannot tell that a routine failed.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.uems.patch_mgmt.common.util.PatchMetaUtil;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.listener.PatchListenerDataProcessor;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class PatchPPMHandler {
    private static final Logger logger = Logger.getLogger("PatchPPMHandler");
    PatchPPMHandler object = null;

    /**
     * Removes the schedules of type-105 tasks named like the APD failure or daily alerts that no
     * AlertSettingsForAPD row points to. It first gathers every non-null FAILURE_NOTIFY_TASK_ID
     * and REPORT_NOTIFY_TASK_ID, then selects the remaining matching TaskDetails rows and hands
     * each id to SchedulerInfo. For example, with one settings row (7, null) the exclusion list is
     * [7]: a task 9 named x_APDDailyAlert of type 105 loses its schedule, while task 7 keeps its
     * own.
     */
    public void deleteAlertTaskDetails() {
        logger.log(Level.INFO, "entering deleteAlertTaskDetails method");
        Connection conn = null;
        DataSet resultSet = null;
        DataSet taskIDSet = null;
        Long failureNotifytaskID = 0L;
        Long reportNotifytaskID = 0L;
        Long taskID = 0L;
        try {
            List taskIDs = new ArrayList();
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            sQuery.addSelectColumn(new Column("TaskDetails", "TASK_ID"));
            SelectQuery getTaskIDQuery = new SelectQueryImpl(Table.getTable("AlertSettingsForAPD"));
            getTaskIDQuery.addSelectColumn(new Column("AlertSettingsForAPD", "FAILURE_NOTIFY_TASK_ID"));
            getTaskIDQuery.addSelectColumn(new Column("AlertSettingsForAPD", "REPORT_NOTIFY_TASK_ID"));
            // One connection serves both queries and is closed in the finally block together with
            // both data sets.
            conn = RelationalAPI.getInstance().getConnection();
            resultSet = RelationalAPI.getInstance().executeQuery(getTaskIDQuery, conn);
            if (resultSet != null) {
                while (resultSet.next()) {
                    // Positions 1 and 2 follow the order in which the two columns were added to
                    // getTaskIDQuery. Nulls are skipped so the exclusion list holds only real ids.
                    failureNotifytaskID = (Long)resultSet.getValue(1);
                    reportNotifytaskID = (Long)resultSet.getValue(2);
                    if (failureNotifytaskID != null) {
                        taskIDs.add(failureNotifytaskID);
                    }
                    if (reportNotifytaskID != null) {
                        taskIDs.add(reportNotifytaskID);
                    }
                }
            }
            // Tasks still referenced by an alert setting are excluded here, so only tasks left
            // without a settings row are touched.
            Criteria taskIDCriteria = new Criteria(new Column("TaskDetails", "TASK_ID"), taskIDs.toArray(), QueryConstants.NOT_IN);
            Criteria failureAlertCriteria = new Criteria(new Column("TaskDetails", "TASKNAME"), (Object)"*_APDFailureAlert", QueryConstants.LIKE);
            Criteria dailyAlertCriteria = new Criteria(new Column("TaskDetails", "TASKNAME"), (Object)"*_APDDailyAlert", QueryConstants.LIKE);
            // The OR of the two name patterns is built first so it stays grouped, giving (not
            // referenced) AND (either name pattern) AND (TYPE is 105).
            failureAlertCriteria = failureAlertCriteria.or(dailyAlertCriteria);
            Criteria typeCriteria = new Criteria(new Column("TaskDetails", "TYPE"), (Object)105, QueryConstants.EQUAL);
            sQuery.setCriteria(taskIDCriteria.and(failureAlertCriteria).and(typeCriteria));
            taskIDSet = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            logger.log(Level.INFO, "deleting" + taskIDSet + "from taskdetails table");
            if (taskIDSet != null) {
                while (taskIDSet.next()) {
                    taskID = (Long)taskIDSet.getValue(1);
                    if (taskID != null) {
                        // Only the schedule removal call is made for each task; this method issues
                        // no direct delete on TaskDetails.
                        SchedulerInfo.getInstance().removeScheduleForTask(taskID);
                    }
                }
            }
            logger.log(Level.INFO, "deleted duplicate schedulers from taskdetails");
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception Occured while fetching task details", ex);
        }
        finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
                if (taskIDSet != null) {
                    taskIDSet.close();
                }
            }
            catch (SQLException sqlExp) {
                logger.log(Level.SEVERE, "SQLException while closing connection", sqlExp);
            }
        }
    }

    /**
     * Removes the schedules of WOL tasks whose collection's deployment template has ENABLE_WOL set
     * to false. The first query lists such collections; the second finds their tasks through
     * CollnToWOLTaskRel and passes each task id to SchedulerInfo. For example, collection 12 with
     * such a template and a CollnToWOLTaskRel row (12, 40) leads to the schedule of task 40 being
     * removed.
     */
    public void deleteWOLTaskDetails() {
        logger.log(Level.INFO, "entering deleteWOLTaskDetails method");
        Connection conn = null;
        DataSet resultSet = null;
        DataSet taskIDSet = null;
        Long CollnID = 0L;
        Long taskID = 0L;
        List CollnIDs = new ArrayList();
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            sQuery.addJoin(new Join("TaskDetails", "CollnToWOLTaskRel", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, Join.INNER_JOIN));
            sQuery.addSelectColumn(new Column("TaskDetails", "TASK_ID"));
            SelectQuery getCollnIDQuery = new SelectQueryImpl(Table.getTable("CollnToDeployTemplate"));
            getCollnIDQuery.addJoin(new Join("CollnToDeployTemplate", "DeploymentTemplates", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.INNER_JOIN));
            // Being an inner join, this drops collections with no TaskToCollection row. A
            // collection with several such rows is listed once per row, and the duplicates only
            // repeat a value inside the IN list below.
            getCollnIDQuery.addJoin(new Join("CollnToDeployTemplate", "TaskToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
            getCollnIDQuery.addSelectColumn(new Column("CollnToDeployTemplate", "COLLECTION_ID"));
            getCollnIDQuery.setCriteria(new Criteria(Column.getColumn("DeploymentTemplates", "ENABLE_WOL"), (Object)Boolean.FALSE, QueryConstants.EQUAL));
            conn = RelationalAPI.getInstance().getConnection();
            resultSet = RelationalAPI.getInstance().executeQuery(getCollnIDQuery, conn);
            if (resultSet != null) {
                while (resultSet.next()) {
                    CollnID = (Long)resultSet.getValue(1);
                    if (CollnID != null) {
                        CollnIDs.add(CollnID);
                    }
                }
            }
            // The task query gets its filter only after the collection ids are known, so its
            // criteria depend on the first query's results.
            sQuery.setCriteria(new Criteria(Column.getColumn("CollnToWOLTaskRel", "COLLECTION_ID"), CollnIDs.toArray(), QueryConstants.IN));
            taskIDSet = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            logger.log(Level.INFO, "deleting" + taskIDSet + "from taskdetails table");
            if (taskIDSet != null) {
                while (taskIDSet.next()) {
                    taskID = (Long)taskIDSet.getValue(1);
                    if (taskID != null) {
                        SchedulerInfo.getInstance().removeScheduleForTask(taskID);
                    }
                }
            }
            logger.log(Level.INFO, "deleted duplicate schedulers from taskdetails");
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception Occured while fetching task details", ex);
        }
        finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
                if (taskIDSet != null) {
                    taskIDSet.close();
                }
            }
            catch (SQLException sqlExp) {
                logger.log(Level.SEVERE, "SQLException while closing connection", sqlExp);
            }
        }
    }

    /**
     * Reconciles every customer's test-group collections with the custom group of the same name.
     * When a custom group is found, its member resources for the collection's platform are
     * compared with the collection's targets, and the difference goes to
     * PatchListenerDataProcessor.customGroupModified. When none is found, the collection is
     * removed through ConfigRequestHandler, its schedule is dropped and its data directory is
     * deleted. One try block wraps all customers, so an exception for one collection stops the
     * rest and is only logged.
     */
    public void updateTargetsOfCG() throws DataAccessException, SyMException, QueryConstructionException {
        final List customers = CustomerInfoUtil.getInstance().getCustomerInfoList();
        logger.log(Level.INFO, "Inside Target Update Group .....");
        try {
            for (final Object customerProp : customers) {
                final PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
                final Long customerID = (Long)((Properties)customerProp).get("CUSTOMER_ID");
                final List<Hashtable> allTestGroupData = new TestGroupUtil().getTestGroupData(customerID);
                for (final Hashtable collection : allTestGroupData) {
                    final Long collectionID = (Long)collection.get("ID");
                    final String collectionName = (String)collection.get("NAME");
                    // The lookup goes by the collection's NAME only; a null result sends the
                    // collection down the removal branch further below.
                    final Long customGroupId = PatchConfigUtil.getCustomGroupResId(collectionName);
                    if (customGroupId != null) {
                        final int platformID = (Integer)collection.get("PLATFORM");
                        logger.log(Level.INFO, "CollectionID {0} and CollectionName {1} and CustomGroupId {2}", new Object[] { collectionID, collectionName, customGroupId });
                        // The collection's PLATFORM is passed along, so only custom group members
                        // of that platform take part in the comparison.
                        final List<Long> cgResource = patchConfigUtil.getResourcesInCG(customGroupId, customerID, platformID);
                        logger.log(Level.INFO, "CGResource List {0}", new Object[] { cgResource });
                        final List<Long> resList = (ArrayList)CollectionUtil.getTargetResourceIds(collectionID);
                        // Worked example: cgResource [1, 2, 3] and resList [2, 3, 4] give added
                        // [1] and removed [4]. Both filters use List.contains, so each side is
                        // scanned once per element of the other.
                        final Object[] addedResorces = cgResource.stream().filter(a -> !resList.contains(a)).collect(Collectors.toList()).toArray();
                        final Object[] removedResorces = resList.stream().filter(a -> !cgResource.contains(a)).collect(Collectors.toList()).toArray();
                        logger.log(Level.INFO, "CollectionToResorce Entry {0}", new Object[] { resList });
                        logger.log(Level.INFO, "Inside Target Update Group {0}", addedResorces);
                        logger.log(Level.INFO, "Removed Resources : {0}", removedResorces);
                        final Properties properties = new Properties();
                        // Only non-empty differences are stored, so properties stays empty when
                        // both sides hold the same ids, and then no event is raised.
                        if (addedResorces != null && addedResorces.length > 0) {
                            properties.put("newlyAddedResourcesLongList", addedResorces);
                        }
                        if (removedResorces != null && removedResorces.length > 0) {
                            properties.put("removedResourcesLongList", removedResorces);
                        }
                        if (!properties.isEmpty()) {
                            final JSONObject data = new JSONObject();
                            // The payload carries the custom group id, the customer id and the
                            // Properties holding the two Object arrays under the keys set above.
                            data.put("resource_Id", (Object)customGroupId);
                            data.put("customer_Id", (Object)customerID);
                            data.put("resource_props", (Object)properties);
                            new PatchListenerDataProcessor().customGroupModified(data);
                        }
                        // Skips the removal branch, which is reached only when no custom group
                        // matches the collection name.
                        continue;
                    }
                    logger.log(Level.INFO, "CustomGroup not available for collectionID :" + collectionID + " and CustomGroupName :  " + collectionName);
                    Properties props = new Properties();
                    props.put("collectionId", collectionID);
                    props.put("isTestGroupDeployment", true);
                    // The schedule's task id is read from the collection before the delete request
                    // is issued, and the schedule is removed afterwards only if an id was found.
                    final Long taskID = new ConfigurationUtil().getScheduleTaskIdFromCollectionId(collectionID);
                    final ConfigRequestHandler crh = new ConfigRequestHandler();
                    // Request code 6 with collectionId and isTestGroupDeployment is the same
                    // request deleteTestGroupHaveOnlyAVUpdate sends for a test group; there it
                    // also carries a userID.
                    props = crh.handleRequest(6, props);
                    if (taskID != null) {
                        SchedulerInfo.getInstance().removeScheduleForTask(taskID);
                        logger.log(Level.INFO, "Scheduler removed for test group. taskID: " + taskID);
                    }
                    final String collnDataDirStr = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerID, collectionID);
                    // Deletion is attempted only when the collection's data directory exists;
                    // otherwise the loop moves on to the next collection.
                    if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(collnDataDirStr)) {
                        continue;
                    }
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(collnDataDirStr);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while handling CG PPM Handling : ", e);
        }
    }

    /**
     * Re-encrypts the API key and secret key of every row in the credentials table. Each value is
     * decrypted with crypto type 8 and encrypted again with type 9 through the same crypto API.
     * All rows are changed in the DataObject first and written by one DataAccess.update, so an
     * exception inside the loop writes nothing. The method expects every stored value to still be
     * in the form that decrypt with type 8 accepts.
     */
    public void migrateTenableCrediationsToSHA256() throws DataAccessException {
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("TenableIOCredentials"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOCredentials", "CRED_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOCredentials", "APIKEY"));
            selectQuery.addSelectColumn(Column.getColumn("TenableIOCredentials", "SECRETKEY"));
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Iterator<Row> rows = dataObject.getRows("TenableIOCredentials");
                while (rows.hasNext()) {
                    final Row row = rows.next();
                    final String apiKey = ApiFactoryProvider.getCryptoAPI().decrypt((String)row.get("APIKEY"), Integer.valueOf(8));
                    final String secretKey = ApiFactoryProvider.getCryptoAPI().decrypt((String)row.get("SECRETKEY"), Integer.valueOf(8));
                    row.set("APIKEY", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(apiKey, Integer.valueOf(9)));
                    row.set("SECRETKEY", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(secretKey, Integer.valueOf(9)));
                    dataObject.updateRow(row);
                }
                DataAccess.update(dataObject);
                PatchPPMHandler.logger.log(Level.INFO, "Migrated tenable credentials to CRED_ENC_AES_CBC_SHA256 algorithm");
            }
            else {
                PatchPPMHandler.logger.log(Level.INFO, "No tenable credentials present.");
            }
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.SEVERE, "Exception occurred while getting tenableIO Settings Page :", e);
            // The rethrow lets the caller see the failure, unlike most methods in this class,
            // which only log.
            throw e;
        }
    }

    /**
     * Applies the same three steps to each customer: the default customer when not MSP, otherwise
     * every customer in the admin customer list. Customers with approval disabled first lose their
     * CustomerPatchStatus rows whose status is not 212. Then CollectionToPatch rows for their
     * status-212 patches are deleted. Finally, a flag is stored in the patch DB details if a saved
     * query report mentions CustomerPatchStatus.
     */
    public void cpsNewFlowMigration() {
        try {
            if (!CustomerInfoUtil.getInstance().isMSP()) {
                final Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
                final boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
                if (!isManualApprovedEnabled) {
                    // This delete keeps every status-212 row, so the following
                    // removeDeclinedPatchesFromCollectionToPatchTable still finds the rows its
                    // join needs. For example, a customer with one row at 212 and one at any other
                    // status keeps only the 212 row, and collection entries for that patch are
                    // then removed.
                    this.removeApprovedPatchEntriesFromCPS(customerId);
                }
                this.removeDeclinedPatchesFromCollectionToPatchTable(customerId);
                if (this.isCutomerHavingCPSInQueryReports(customerId)) {
                    // The key joins the fixed prefix with the customer id, for example
                    // isCutomerHavingCPSInQueryReports5 for customer 5, stored with the value
                    // true. Nothing is written when the check is false, so no false entry is ever
                    // created here.
                    PatchSummaryUtil.addOrUpdatePatchDBDetails("isCutomerHavingCPSInQueryReports" + customerId, String.valueOf(Boolean.TRUE));
                }
            }
            else {
                // Each entry of this list is a Properties object read for CUSTOMER_ID. The three
                // helpers catch their own errors, but an exception from the settings check or the
                // flag write ends the loop for all later customers.
                final List customers = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerInfoList();
                for (final Object customer : customers) {
                    final Properties cust = (Properties)customer;
                    final Long custId = (Long)cust.get("CUSTOMER_ID");
                    final boolean isManualApprovedEnabled2 = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
                    if (!isManualApprovedEnabled2) {
                        this.removeApprovedPatchEntriesFromCPS(custId);
                    }
                    this.removeDeclinedPatchesFromCollectionToPatchTable(custId);
                    if (this.isCutomerHavingCPSInQueryReports(custId)) {
                        PatchSummaryUtil.addOrUpdatePatchDBDetails("isCutomerHavingCPSInQueryReports" + custId, String.valueOf(Boolean.TRUE));
                    }
                }
            }
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.SEVERE, "EXCEPTION OCCURRED in cpsNewFlowMigration ", e);
        }
    }

    /**
     * Deletes, for one customer, every CustomerPatchStatus row whose STATUS_ID is anything other
     * than 212; rows at 212 are left in place. The delete is issued from the criteria alone, whose
     * columns all belong to CustomerPatchStatus. Failures are logged and not propagated.
     */
    public void removeApprovedPatchEntriesFromCPS(final Long customerId) {
        try {
            PatchPPMHandler.logger.log(Level.INFO, "Remove Approved patch Entries From CPS Table for customer :" + customerId);
            final Column col = Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID");
            Criteria criteria = new Criteria(col, (Object)customerId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), (Object)212, QueryConstants.NOT_EQUAL));
            DataAccess.delete(criteria);
        }
        catch (Exception ee) {
            PatchPPMHandler.logger.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE Removing Approved Patch Entries From CPS table for customer :" + customerId, ee);
        }
    }

    /**
     * Deletes CollectionToPatch rows whose PATCHID has a CustomerPatchStatus row for this customer
     * at STATUS_ID 212. All three conditions sit in the join criteria, so only rows with such a
     * match are removed. The customer filter applies to CustomerPatchStatus, and CollectionToPatch
     * rows are matched by PATCHID alone.
     */
    public void removeDeclinedPatchesFromCollectionToPatchTable(final Long custId) {
        try {
            PatchPPMHandler.logger.log(Level.INFO, "Remove Declined Patches From collectionToPatch table for customer :" + custId);
            final DeleteQuery patchquery = (DeleteQuery)new DeleteQueryImpl("CollectionToPatch");
            Criteria crit = new Criteria(new Column("CollectionToPatch", "PATCHID"), (Object)new Column("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("CustomerPatchStatus", "CUSTOMER_ID"), (Object)custId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), (Object)212, QueryConstants.EQUAL));
            patchquery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", crit, Join.INNER_JOIN));
            DataAccess.delete(patchquery);
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE removeDeclinedPatchesFromCollectionToPatchTable", e);
        }
    }

    /**
     * Returns true when at least one saved custom report view of this customer has a non-null
     * QR_QUERY containing the text CustomerPatchStatus. The view must also have rows in
     * CRToCustomerRel, AaaUser and CRSubModule, since every join is inner. An empty result and any
     * exception both give false, so a failed lookup reads as no match.
     */
    public boolean isCutomerHavingCPSInQueryReports(final Long customerId) {
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("CRViewParams"));
            query.addJoin(new Join("CRViewParams", "CRSaveViewDetails", new String[] { "CRSAVEVIEW_ID" }, new String[] { "CRSAVEVIEW_ID" }, Join.INNER_JOIN));
            Criteria crCustomerRelCrit = new Criteria(Column.getColumn("CRToCustomerRel", "CUSTOMER_ID"), (Object)customerId, QueryConstants.EQUAL);
            // The customer join also pairs the view id with CR_VIEW_ID, so a view counts only for
            // customers it is linked to.
            crCustomerRelCrit = crCustomerRelCrit.and(new Criteria(Column.getColumn("CRViewParams", "CRSAVEVIEW_ID"), (Object)Column.getColumn("CRToCustomerRel", "CR_VIEW_ID"), QueryConstants.EQUAL));
            query.addJoin(new Join("CRViewParams", "CRToCustomerRel", crCustomerRelCrit, Join.INNER_JOIN));
            query.addJoin(new Join("CRSaveViewDetails", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("CRSaveViewDetails", "CRSubModule", new String[] { "SUB_MODULE_ID" }, new String[] { "SUB_MODULE_ID" }, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn((String)null, "*"));
            Criteria crit = new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), (Object)null, QueryConstants.NOT_EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), (Object)"CustomerPatchStatus", QueryConstants.CONTAINS, false));
            query.setCriteria(crit);
            final DataObject dobj = DataAccess.get(query);
            if (dobj == null || dobj.isEmpty()) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.WARNING, "Exception in isCutomerHavingCPSInQueryReports ", e);
            return false;
        }
    }

    /**
     * Sets WIDTH to 135 on every ACTableColumns row whose DISPLAYNAME equals
     * dc.patch.common.BULLETIN_ID, through the generic updater below.
     */
    public void updateBulletinId() {
        final String tableName = "ACTableColumns";
        final String updateCol = "WIDTH";
        final Object updateValue = 135;
        final Criteria crit = new Criteria(Column.getColumn("ACTableColumns", "DISPLAYNAME"), (Object)"dc.patch.common.BULLETIN_ID", QueryConstants.EQUAL);
        this.updateTableColValues(tableName, updateCol, updateValue, crit);
    }

    /**
     * Runs a single-column UPDATE on any given table with the given criteria. Nothing is returned
     * and errors are only logged, so the caller cannot tell whether any row changed.
     */
    public void updateTableColValues(final String table, final String updateCol, final Object updateValue, final Criteria crit) {
        PatchPPMHandler.logger.log(Level.INFO, "updateACtableCol start");
        try {
            final UpdateQuery updateQuery = (UpdateQuery)new UpdateQueryImpl(table);
            updateQuery.setUpdateColumn(updateCol, updateValue);
            updateQuery.setCriteria(crit);
            DataAccess.update(updateQuery);
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.WARNING, "Error while updating the ACTABLECOLUMNS: ", e);
        }
        PatchPPMHandler.logger.log(Level.INFO, "updateACtableCol end");
    }

    /**
     * Sets DEFINITION_VERSION to -1 on the DefinitionMetaData rows named in defNames. It then sets
     * CRS_MODULE_VERSION to -1 on the LocalCRSModuleData rows whose module, found through
     * CRSModuleVersions, is named in moduleNames. The two updates run in that order; if the first
     * throws, the second is skipped and only the module names are logged.
     */
    public static void updateVersionForSync(final String[] moduleNames, final String[] defNames) {
        try {
            final UpdateQuery updateQuery = (UpdateQuery)new UpdateQueryImpl("DefinitionMetaData");
            final Criteria defNameCriteira = new Criteria(new Column("DefinitionMetaData", "DEFINITION_NAME"), (Object)defNames, QueryConstants.IN);
            updateQuery.setCriteria(defNameCriteira);
            updateQuery.setUpdateColumn("DEFINITION_VERSION", (Object)(-1));
            DataAccess.update(updateQuery);
            final UpdateQuery updateQuery2 = (UpdateQuery)new UpdateQueryImpl("LocalCRSModuleData");
            // The join to CRSModuleVersions is what lets the second update be filtered by
            // MODULE_NAME, since the filter column belongs to the joined table.
            final Join crsModuleVersionJoin = new Join("LocalCRSModuleData", "CRSModuleVersions", new String[] { "CRS_MODULE_ID" }, new String[] { "CRS_MODULE_ID" }, Join.INNER_JOIN);
            updateQuery2.addJoin(crsModuleVersionJoin);
            final Criteria verCrit = new Criteria(new Column("CRSModuleVersions", "MODULE_NAME"), (Object)moduleNames, QueryConstants.IN);
            updateQuery2.setCriteria(verCrit);
            updateQuery2.setUpdateColumn("CRS_MODULE_VERSION", (Object)(-1));
            DataAccess.update(updateQuery2);
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.SEVERE, "Exception occurred in updateVersionForSync method for moduleNames : " + Arrays.toString(moduleNames), e);
        }
    }

    /**
     * Sets the static crawler parameter dbupdate_inprogress to the string true. A failure is
     * logged and swallowed, so the declared Exception is not thrown from this body.
     */
    public static void enableDBSync() throws Exception {
        try {
            PatchPPMHandler.logger.log(Level.INFO, "Entering into enableDBSync() of PatchHandlerPlugin");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress", "true");
            PatchPPMHandler.logger.log(Level.INFO, "Exiting from enableDBSync() of PatchHandlerPlugin");
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.SEVERE, "Exception occurred in enableDBSync method: ", e);
        }
    }

    /**
     * Sets OSFAMILY_ID on every Computer row whose OS_NAME contains osName. Only the exact names
     * rocky and amazon are mapped, to 10001 and 11001; any other name is logged and nothing is
     * updated. For example, rocky sets 10001 on rows whose OS_NAME contains rocky. A null osName
     * fails at the first equals call and ends in the catch block.
     */
    public static void updateOSFamilyID(final String osName) throws Exception {
        try {
            final Criteria crit = new Criteria(Column.getColumn("Computer", "OS_NAME"), (Object)osName, QueryConstants.CONTAINS, false);
            final UpdateQuery updateQuery = (UpdateQuery)new UpdateQueryImpl("Computer");
            if (osName.equals("rocky")) {
                updateQuery.setUpdateColumn("OSFAMILY_ID", new Long(10001L));
            }
            else {
                if (!osName.equals("amazon")) {
                    PatchPPMHandler.logger.log(Level.INFO, "updateOSFamilyID cant find flavor id for " + osName);
                    return;
                }
                updateQuery.setUpdateColumn("OSFAMILY_ID", new Long(11001L));
            }
            updateQuery.setCriteria(crit);
            DataAccess.update(updateQuery);
        }
        catch (Exception ee) {
            PatchPPMHandler.logger.log(Level.SEVERE, "Exception occurred in updateOSFamilyID method for OS name : " + osName, ee);
        }
    }

    /**
     * Deletes the OS-Detection and upload-patches entries from ClientMetaData by META_DATA_KEY and
     * from MasterRepository by REPOSITORY_NAME. No customer filter is applied, so the entries go
     * for every customer at once. If the first delete throws, the second is not run.
     */
    public void removeOSDetectionUploadJsonEntry() {
        try {
            final String[] modules = { "OS-Detection", "upload-patches" };
            final DeleteQuery clientMetadeleteQuery = (DeleteQuery)new DeleteQueryImpl("ClientMetaData");
            final Criteria clientMetadeleteCriteria = new Criteria(Column.getColumn("ClientMetaData", "META_DATA_KEY"), (Object)modules, QueryConstants.IN);
            clientMetadeleteQuery.setCriteria(clientMetadeleteCriteria);
            DataAccess.delete(clientMetadeleteQuery);
            final DeleteQuery masterRepodeleteQuery = (DeleteQuery)new DeleteQueryImpl("MasterRepository");
            final Criteria masterRepodeleteCriteria = new Criteria(Column.getColumn("MasterRepository", "REPOSITORY_NAME"), (Object)modules, QueryConstants.IN);
            masterRepodeleteQuery.setCriteria(masterRepodeleteCriteria);
            DataAccess.delete(masterRepodeleteQuery);
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.SEVERE, "Exception in removing OS-Detection entry and upload-patches entry in clientmetadata and masterrepository", e);
        }
    }

    /**
     * Moves the OS-Detection and upload-patches entries to customer scope. The shared entries are
     * deleted first. Then each customer gets a customer meta entry for whichever of the two files
     * exists in the client data directory, and its metadata is regenerated only if at least one
     * entry was added. Both file paths are built without the customer id, so every customer ends
     * up with the same set of entries.
     */
    public void OSDetectionMovementForAllCustomers() {
        try {
            this.removeOSDetectionUploadJsonEntry();
            final Long[] customers = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            final DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
            for (final Long customerId : customers) {
                boolean isXMLRegenerationNeeded = false;
                // Example: with OSDetection.json.gz present and upload-patches.json absent, each
                // customer gets only the OS-Detection entry and then has its metadata regenerated.
                final String osDetectionFilePath = metaDataUtil.getClientDataDir() + File.separator + "OSDetection.json.gz";
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(osDetectionFilePath)) {
                    isXMLRegenerationNeeded = true;
                    metaDataUtil.addOrUpdateCustomerMeta("OS-Detection", (long)customerId);
                }
                final String uploadPatchesFilePath = metaDataUtil.getClientDataDir() + File.separator + "upload-patches.json";
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(uploadPatchesFilePath)) {
                    isXMLRegenerationNeeded = true;
                    metaDataUtil.addOrUpdateCustomerMeta("upload-patches", (long)customerId);
                }
                if (!isXMLRegenerationNeeded) {
                    continue;
                }
                metaDataUtil.generateCustomerMetaData(customerId);
            }
        }
        catch (Exception e) {
            // The exception is logged through string concatenation, so no stack trace is recorded,
            // and customers after the failing one are skipped.
            PatchPPMHandler.logger.log(Level.SEVERE, "Exception Occured in OS-Detection Movement : " + e);
        }
    }

    /**
     * Runs the test-group cleanup below with update ids {4} and config ids 154, 454 and 854, for
     * collections whose IS_DELETED is false.
     */
    public static void deleteTestGroupByDefinitionUpdate() {
        PatchPPMHandler.logger.log(Level.INFO, "Start the deleteTestGroupByDefinitionUpdate");
        final Integer[] configIdArr = { 154, 454, 854 };
        final int[] updateIdArr = { 4 };
        deleteTestGroupHaveOnlyAVUpdate(updateIdArr, configIdArr, Boolean.FALSE);
        PatchPPMHandler.logger.log(Level.INFO, "End the deleteTestGroupByDefinitionUpdate");
    }

    /**
     * Finds each distinct pair of collection and task in which the collection is linked, through
     * its config data and task, to an APDTaskToUpdates row with one of the given update ids,
     * filtered by config id and IS_DELETED. Tasks with more than one update row lose just the
     * given update rows. Otherwise the test group is torn down: its schedule, its collection
     * through ConfigRequestHandler, and the push notification users linked to its alert settings.
     */
    public static void deleteTestGroupHaveOnlyAVUpdate(final int[] updateIdArr, final Integer[] configIdArr, final Boolean isDeleted) {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("CollnToCustomerRel"));
            selectQuery.addJoin(new Join("CollnToCustomerRel", "Collection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ConfigData", "ConfigDataToTask", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ConfigDataToTask", "APDTaskToUpdates", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("APDTaskToUpdates", "TASK_ID"));
            selectQuery.setCriteria(getTestGroupCrit(updateIdArr, configIdArr, isDeleted));
            selectQuery.setDistinct(true);
            // The SQL text is built only for the log; the query itself runs from the SelectQuery
            // object.
            final String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            PatchPPMHandler.logger.log(Level.INFO, "Select query for TestGroup Have Only AV Update query : " + query);
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                final Long collectionId = (Long)dataSet.getValue("COLLECTION_ID");
                final Long updateTaskId = (Long)dataSet.getValue("TASK_ID");
                // Worked example: with updateIdArr {4}, a task with update IDs 4 and 17 counts 2,
                // so only its rows with the passed UPDATE_IDs are deleted and the test group stays.
                // A task holding only update 4 counts 1, so its collection, schedule and push
                // notification users are removed.
                final int count = DBUtil.getRecordActualCount("APDTaskToUpdates", "TASK_ID", new Criteria(Column.getColumn("APDTaskToUpdates", "TASK_ID"), (Object)updateTaskId, QueryConstants.EQUAL));
                PatchPPMHandler.logger.log(Level.INFO, "Update count : " + count);
                if (count > 1) {
                    final DeleteQuery deleteQuery = (DeleteQuery)new DeleteQueryImpl("APDTaskToUpdates");
                    final Criteria updateTaskIdCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "TASK_ID"), (Object)updateTaskId, QueryConstants.EQUAL);
                    // Both conditions are needed: the update-id filter removes only the passed
                    // ids, and the task filter leaves other tasks that carry the same ids
                    // untouched.
                    final Criteria updateIdCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), (Object)updateIdArr, QueryConstants.IN);
                    deleteQuery.setCriteria(updateIdCrit.and(updateTaskIdCrit));
                    final String dQuery = RelationalAPI.getInstance().getDeleteSQL(deleteQuery);
                    PatchPPMHandler.logger.log(Level.INFO, "deleteCollnByUpdate query : {0}", dQuery);
                    DataAccess.delete(deleteQuery);
                }
                else {
                    // The schedule's task id is looked up from the collection and removed before
                    // the collection delete request is sent.
                    final Long taskId = new ConfigurationUtil().getScheduleTaskIdFromCollectionId(collectionId);
                    if (taskId != null) {
                        SchedulerInfo.getInstance().removeScheduleForTask(taskId);
                        PatchPPMHandler.logger.log(Level.INFO, "Scheduler removed for test group. taskId : " + taskId);
                    }
                    Properties props = new Properties();
                    props.put("collectionId", collectionId);
                    // Unlike the request in updateTargetsOfCG, this one also carries the system
                    // user id under userID.
                    props.put("userID", DCCoreUserHandler.getDCSystemUserId());
                    props.put("isTestGroupDeployment", true);
                    final ConfigRequestHandler configRequestHandler = new ConfigRequestHandler();
                    props = configRequestHandler.handleRequest(6, props);
                    PatchPPMHandler.logger.log(Level.INFO, "Delete the all the collection data from DB : " + props);
                    // The notification id comes from the AlertSettings row whose ALERT_PARAM_ID
                    // equals the collection id. With no such value, the loop moves to the next
                    // pair without touching notifications.
                    final Object pushNotificationId = DBUtil.getValueFromDB("AlertSettings", "ALERT_PARAM_ID", (Object)collectionId, "PUSH_NOTIFICATION_ID");
                    if (pushNotificationId == null) {
                        continue;
                    }
                    DCPushNotificationUtil.getInstance().deletePushNotifyUsersByNotificationId((Long)pushNotificationId);
                    PatchPPMHandler.logger.log(Level.INFO, "Delete the all the collection notification details, notification id :" + pushNotificationId);
                }
            }
        }
        catch (Exception ex) {
            PatchPPMHandler.logger.log(Level.WARNING, "Exception caught in deleteTestGroupHaveOnlyAVUpdate : ", ex);
        }
        finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            }
            catch (Exception e) {
                PatchPPMHandler.logger.log(Level.WARNING, "Exception when closing streams in deleteTestGroupHaveOnlyAVUpdate: ", e);
            }
        }
    }

    /**
     * Combines three filters with AND: CONFIG_ID in configIdArr, IS_DELETED equal to isDeleted,
     * and UPDATE_ID in updateIdArr.
     */
    private static Criteria getTestGroupCrit(final int[] updateIdArr, final Integer[] configIdArr, final Boolean isDeleted) {
        final Criteria configIdCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), (Object)configIdArr, QueryConstants.IN);
        final Criteria deleteCollnCrit = new Criteria(Column.getColumn("Collection", "IS_DELETED"), (Object)isDeleted, QueryConstants.EQUAL);
        final Criteria taskUpdateIdCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), (Object)updateIdArr, QueryConstants.IN);
        return configIdCrit.and(deleteCollnCrit).and(taskUpdateIdCrit);
    }

    /**
     * Rewrites CLASS_NAME to fullyQualifiedClassName on every SchedulerClasses row whose
     * CLASS_NAME matches the LIKE pattern formed by a leading * and className. All matched rows
     * are changed in the DataObject and written by one DataAccess.update. The logged count is the
     * number of matched rows, including any that already held the new value. Errors are logged at
     * INFO with the message only.
     */
    public static void updateSchedulerClassName(final String className, final String fullyQualifiedClassName) {
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("SchedulerClasses"));
            final Criteria classNameCriteria = new Criteria(Column.getColumn("SchedulerClasses", "CLASS_NAME"), (Object)("*" + className), QueryConstants.LIKE);
            selectQuery.addSelectColumn(Column.getColumn("SchedulerClasses", "*"));
            selectQuery.setCriteria(classNameCriteria);
            final DataObject schedulerClassesDO = DataAccess.get(selectQuery);
            if (schedulerClassesDO != null && !schedulerClassesDO.isEmpty()) {
                final Iterator schedulerClassesRows = schedulerClassesDO.getRows("SchedulerClasses");
                while (schedulerClassesRows.hasNext()) {
                    final Row schedulerClassesRow = (Row)schedulerClassesRows.next();
                    schedulerClassesRow.set("CLASS_NAME", (Object)fullyQualifiedClassName);
                    schedulerClassesDO.updateRow(schedulerClassesRow);
                }
                DataAccess.update(schedulerClassesDO);
                final String noOfRows = Integer.toString(schedulerClassesDO.size("SchedulerClasses"));
                PatchPPMHandler.logger.log(Level.INFO, "{0} rows present in SchedulerClasses Table for class : {1}", new Object[] { noOfRows, className });
            }
            else {
                PatchPPMHandler.logger.log(Level.INFO, "No rows present in SchedulerClasses Table for class : {0}", new Object[] { className });
            }
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.INFO, "Exception occured while updating schedulerClassName" + e.getMessage());
        }
    }

    /**
     * Deletes SecurityFeed EMailAddr rows that have no EMailAddrToTechRel row with a LOGIN_ID. The
     * left join keeps addresses with no relation row at all, whose LOGIN_ID then reads as null,
     * together with those whose relation has a null LOGIN_ID. The collected EMAIL_ADDR_ID values
     * are deleted by criteria in one call, and nothing is deleted when the list is empty.
     */
    public void cleanupJunkSecurityFeedsEmail() {
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("EMailAddr"));
            final Criteria moduleCri = new Criteria(Column.getColumn("EMailAddr", "MODULE"), (Object)"SecurityFeed", QueryConstants.EQUAL);
            final Criteria loginIdNullCri = new Criteria(Column.getColumn("EMailAddrToTechRel", "LOGIN_ID"), (Object)null, QueryConstants.EQUAL);
            final Join techRelJoin = new Join("EMailAddr", "EMailAddrToTechRel", new String[] { "EMAIL_ADDR_ID" }, new String[] { "EMAIL_ADDR_ID" }, Join.LEFT_JOIN);
            selectQuery.addJoin(techRelJoin);
            selectQuery.setCriteria(moduleCri.and(loginIdNullCri));
            selectQuery.addSelectColumn(Column.getColumn("EMailAddr", "EMAIL_ADDR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("EMailAddrToTechRel", "EMAIL_ADDR_ID"));
            final DataObject dataObject = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(selectQuery);
            final ArrayList<Long> emailIDs = (ArrayList<Long>)DBUtil.getColumnValuesAsList(dataObject.getRows("EMailAddr"), "EMAIL_ADDR_ID");
            if (!emailIDs.isEmpty()) {
                PatchPPMHandler.logger.log(Level.INFO, "Junk email added by Deleted User is removed for module SecurityFeeds");
                DataAccess.delete(new Criteria(Column.getColumn("EMailAddr", "EMAIL_ADDR_ID"), (Object)emailIDs.toArray(), QueryConstants.IN));
            }
            else {
                PatchPPMHandler.logger.log(Level.INFO, "NO - Junk email added by Deleted User for module SecurityFeeds");
            }
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.SEVERE, "Exception Occurred while deleting security feeds Email ", e);
        }
    }

    /**
     * Moves domain-scoped patch metadata to customer scope for all managed customers, 100 at a
     * time. For each batch it reads the latest ClientMetaData modified times and MetaDataParams
     * values of managed domains and writes them into CustomerMetaData and CustomerMetaDataParams.
     * It then deletes the old ClientMetaData, MetaDataParams and MasterRepository rows and
     * regenerates the batch's customer metadata. The reads must come before the deletes because
     * they draw on the rows the deletes remove. One try wraps all batches, so an exception stops
     * the remaining ones; the elapsed time is logged either way.
     */
    public void domainMetaToCustomerMetaMigration() {
        final long startTime = System.currentTimeMillis();
        try {
            final Long[] customerIds = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getManagedCustomers();
            final int limit = 100;
            final int length = customerIds.length;
            // 21 keys are deleted, but only the 17 in the next list are copied.
            // patch-diff-scan-settings-mac, patch-diff-scan-settings-linux, RHYumCacheDetails and
            // OS-Detection are removed without a customer-scoped copy.
            final List<String> DELETE_META_DATA_FILE_KEY = Arrays.asList("windows-uploaded-patches-zip", "mac-uploaded-patches-zip", "deployment-policies", "patch-diff-scan-settings", "patch-diff-scan-settings-mac", "patch-diff-scan-settings-linux", "patchdbsettings", "declined-applications", "approved-patches", "declined-patches", "office-ctr-settings", "declined-family", "declined-vulnerabilities", "declined-misconfiguration", "declined-hardening", "declined-risk-sw", "upload-patches", "SuseTokenCheck", "RHYumCacheDetails", "agent-dependencies", "OS-Detection");
            final List<String> MIGRATE_KEY_FILE_LIST = Arrays.asList("windows-uploaded-patches-zip", "mac-uploaded-patches-zip", "deployment-policies", "patch-diff-scan-settings", "patchdbsettings", "declined-applications", "approved-patches", "declined-patches", "office-ctr-settings", "declined-family", "declined-vulnerabilities", "declined-misconfiguration", "declined-hardening", "declined-risk-sw", "upload-patches", "SuseTokenCheck", "agent-dependencies");
            final List<String> DELETE_META_PARAMS_KEY = Arrays.asList("LinuxPatchResources", "MacPatchResources", "PatchResources", "PatchNowMiniWindow", "ManualApproveEnabled", "FPDirectDownload", "BIOSPasswordProtectionSettings", "AdvancePostponeOption", "Patch_Direct_Download_DC", "Patch_Direct_Download_DS", "ComplianceResources", "VulnerableResources", "LinuxComplianceResources", "QuarantineComplianceResources");
            // Of these seven names, getCustomerIdMetaParamAndValue drops the four compliance and
            // vulnerable ones, so only LinuxPatchResources, MacPatchResources and PatchResources
            // are actually read.
            final List<String> migrateMetaParams = Arrays.asList("LinuxPatchResources", "MacPatchResources", "PatchResources", "ComplianceResources", "VulnerableResources", "LinuxComplianceResources", "QuarantineComplianceResources");
            // customers are migrated in batches of "limit"
            int endIndex;
            for (int startIndex = 0; startIndex < length; startIndex = endIndex) {
                // Example: 250 customers give the ranges 0 to 100, 100 to 200 and 200 to 250;
                // Math.min keeps the last range inside the array.
                endIndex = Math.min(startIndex + limit, length);
                final Long[] custIdSubList = Arrays.copyOfRange(customerIds, startIndex, endIndex);
                final Map<Long, Map<String, Long>> custIdMetaDataAndValue = this.getDomainMetaKeyAndModifiedTime(custIdSubList, MIGRATE_KEY_FILE_LIST);
                // The full delete-key list is passed so that the prefetch of existing
                // CustomerMetaData rows covers every key the map can hold, since the map's keys
                // come from the smaller migrate list.
                this.addOrUpdateCustomerMetaDataWithModifiedTime(custIdMetaDataAndValue, DELETE_META_DATA_FILE_KEY);
                final Map<Long, Map<String, String>> custIdMetaParamValue = this.getCustomerIdMetaParamAndValue(custIdSubList, migrateMetaParams);
                this.addOrUpdateCustomerMetaDataParams(custIdMetaParamValue, DELETE_META_PARAMS_KEY);
                final DeleteQueryImpl deleteQueryClientMetaData = new DeleteQueryImpl("ClientMetaData");
                final Criteria criteriaForMetaDataKeyDelete = new Criteria(Column.getColumn("ClientMetaData", "META_DATA_KEY"), (Object)DELETE_META_DATA_FILE_KEY.toArray(), QueryConstants.IN);
                // Deletes are limited to the batch's customers, so rows of customers in later
                // batches stay until their own turn.
                final Criteria criteriaForCustomerId = new Criteria(Column.getColumn("ClientMetaData", "CUSTOMER_ID"), (Object)custIdSubList, QueryConstants.IN);
                deleteQueryClientMetaData.setCriteria(criteriaForMetaDataKeyDelete.and(criteriaForCustomerId));
                PatchPPMHandler.logger.log(Level.INFO, "CLIENTMETADATA DeleteQuery : {0}", new Object[] { RelationalAPI.getInstance().getDeleteSQL(deleteQueryClientMetaData) });
                final int noOfFIleDeletedInCLIENTMETADATA = DataAccess.delete(deleteQueryClientMetaData);
                final DeleteQuery deleteQueryForMetaDataParams = (DeleteQuery)new DeleteQueryImpl("MetaDataParams");
                final Criteria criteriaForMetaDataParam = new Criteria(Column.getColumn("MetaDataParams", "MD_PARAM_NAME"), (Object)DELETE_META_PARAMS_KEY.toArray(), QueryConstants.IN);
                final Criteria criteriaForCustomerIdInMDP = new Criteria(Column.getColumn("MetaDataParams", "CUSTOMER_ID"), (Object)custIdSubList, QueryConstants.IN);
                deleteQueryForMetaDataParams.setCriteria(criteriaForMetaDataParam.and(criteriaForCustomerIdInMDP));
                PatchPPMHandler.logger.log(Level.INFO, "MetaData DeleteQuery : {0}", new Object[] { RelationalAPI.getInstance().getDeleteSQL(deleteQueryForMetaDataParams) });
                final int noOfRowInMETADATAPARAMSDeleted = DataAccess.delete(deleteQueryForMetaDataParams);
                PatchPPMHandler.logger.log(Level.INFO, "No Of Filed Deleted in CLIENTMETADATA {0} and METADATAPARAMS {1}", new Object[] { noOfFIleDeletedInCLIENTMETADATA, noOfRowInMETADATAPARAMSDeleted });
                final boolean isDirectDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();
                // This block runs once per batch. Outside SAS, the GlobalMetaData row is deleted
                // in the first batch, so later batches find it empty and skip the repository
                // update. Under SAS the row stays, and each batch repeats the update for all
                // customers.
                if (isDirectDownloadEnabled) {
                    final Criteria criteraForPSC = new Criteria(Column.getColumn("GlobalMetaData", "DATA_KEY"), (Object)"patch-store-cleanup-settings", QueryConstants.EQUAL);
                    final DataObject dataObjectForGlobalMetaData = DataAccess.get("GlobalMetaData", criteraForPSC);
                    if (!dataObjectForGlobalMetaData.isEmpty()) {
                        DCMetaDataUtil.getInstance().addOrUpdateMasterRepositoryForAllCustomers("patch-store-cleanup-settings", "client-data/patch-resources", "patch-store-cleanup-settings.xml", 0);
                    }
                    if (!CustomerInfoUtil.isSAS()) {
                        DataAccess.delete(criteraForPSC);
                    }
                }
                final DeleteQuery deleteQueryForMasterMetaData = (DeleteQuery)new DeleteQueryImpl("MasterRepository");
                final Criteria paramCriteria = new Criteria(Column.getColumn("MasterRepository", "REPOSITORY_NAME"), (Object)DELETE_META_DATA_FILE_KEY.toArray(), QueryConstants.IN);
                final Criteria custIdCri = new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), (Object)custIdSubList, QueryConstants.IN);
                deleteQueryForMasterMetaData.setCriteria(paramCriteria.and(custIdCri));
                PatchPPMHandler.logger.log(Level.INFO, "MasterMetaData DeleteQuery : {0}", new Object[] { RelationalAPI.getInstance().getDeleteSQL(deleteQueryForMasterMetaData) });
                final int nofOfRowDeletedMasterRepository = DataAccess.delete(deleteQueryForMasterMetaData);
                PatchPPMHandler.logger.log(Level.INFO, "No Of Row Deleted in MasterMetaData : {0}", new Object[] { nofOfRowDeletedMasterRepository });
                // Regeneration comes last in the batch, after both the new customer rows are
                // written and the old domain rows are deleted.
                DCMetaDataUtil.getInstance().generateCustomerMetaData(custIdSubList);
            }
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.WARNING, "Exception in domainMetaToCustomerMetaMigration : ", e);
        }
        PatchPPMHandler.logger.log(Level.INFO, "Domain Meta to Customer Meta Migration : {0}  MS", new Object[] { System.currentTimeMillis() - startTime });
    }

    /**
     * Returns, per customer, the newest MODIFIED_TIME of each listed key across that customer's
     * domains. Rows are grouped by key and customer and joined to Resource by domain NetBIOS name
     * and customer, then to ManagedDomain, so keys of domains without a ManagedDomain row are
     * ignored. Example: customer 3 with approved-patches at times 100 and 250 on two managed
     * domains yields {3: {approved-patches: 250}}. Customers with no rows are absent, and an
     * exception returns whatever was read before it.
     */
    public Map<Long, Map<String, Long>> getDomainMetaKeyAndModifiedTime(final Long[] customerIds, final List<String> metaParams) {
        final Map<Long, Map<String, Long>> custIdMetaKeyAndModifiedTime = new HashMap<Long, Map<String, Long>>();
        final SelectQuery selectQueryForClientMetaData = (SelectQuery)new SelectQueryImpl(Table.getTable("ClientMetaData"));
        final List<Column> selectColumnsForClientMetaData = new ArrayList<Column>();
        final Column metaDataKeyColumn = new Column("ClientMetaData", "META_DATA_KEY");
        selectColumnsForClientMetaData.add(metaDataKeyColumn);
        final Column metaDataModifedTimeColumn = (Column)new Column("ClientMetaData", "MODIFIED_TIME").maximum();
        metaDataModifedTimeColumn.setType(-5);
        // The alias gives the aggregate the plain name MODIFIED_TIME, and the loop reads it back
        // through getColumnAlias() and casts it to Long.
        metaDataModifedTimeColumn.setColumnAlias("MODIFIED_TIME");
        selectColumnsForClientMetaData.add(metaDataModifedTimeColumn);
        final Column metaCustId = Column.getColumn("ClientMetaData", "CUSTOMER_ID");
        selectColumnsForClientMetaData.add(metaCustId);
        final GroupByColumn groupByColumnForMetaDataKey = new GroupByColumn(metaDataKeyColumn, true);
        final GroupByColumn groupByColumnForMetaCustId = new GroupByColumn(metaCustId, true);
        final GroupByClause groupByClauseForMetaDataKey = new GroupByClause((List)Arrays.asList(groupByColumnForMetaDataKey, groupByColumnForMetaCustId));
        selectQueryForClientMetaData.setGroupByClause(groupByClauseForMetaDataKey);
        selectQueryForClientMetaData.addSelectColumns((List)selectColumnsForClientMetaData);
        final Criteria custIdForCMD = new Criteria(metaCustId, (Object)customerIds, QueryConstants.IN);
        final Criteria metaDataKeyCri = new Criteria(metaDataKeyColumn, (Object)metaParams.toArray(), QueryConstants.IN);
        final Criteria joinCriForCustId = new Criteria(Column.getColumn("ClientMetaData", "CUSTOMER_ID"), (Object)Column.getColumn("Resource", "CUSTOMER_ID"), QueryConstants.EQUAL);
        final Criteria joinCriForDomainName = new Criteria(Column.getColumn("ClientMetaData", "DOMAIN_NETBIOS_NAME"), (Object)Column.getColumn("Resource", "NAME"), QueryConstants.EQUAL);
        // The customer and key filters sit in the join condition and are also set as the WHERE
        // criteria below.
        final Criteria joinCri = custIdForCMD.and(metaDataKeyCri).and(joinCriForDomainName).and(joinCriForCustId);
        selectQueryForClientMetaData.addJoin(new Join("ClientMetaData", "Resource", joinCri, Join.INNER_JOIN));
        final Join joinForManagedDomain = new Join("Resource", "ManagedDomain", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        selectQueryForClientMetaData.addJoin(joinForManagedDomain);
        selectQueryForClientMetaData.setCriteria(custIdForCMD.and(metaDataKeyCri));
        try {
            PatchPPMHandler.logger.log(Level.INFO, "getDomainMetaKeyAndModifiedTime -> SelectQuery {0}", RelationalAPI.getInstance().getSelectSQL(selectQueryForClientMetaData));
            final DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQueryForClientMetaData);
            PatchPPMHandler.logger.log(Level.INFO, "DMDataSetWrapper for CLIENTMETADATA : {0}", new Object[] { dmDataSetWrapper });
            while (dmDataSetWrapper.next()) {
                final Long custId = (Long)dmDataSetWrapper.getValue(metaCustId.getColumnName());
                final Map<String, Long> clientMetaDataKeyWithModifiedTime = custIdMetaKeyAndModifiedTime.computeIfAbsent(custId, k -> new HashMap<>());
                clientMetaDataKeyWithModifiedTime.put(dmDataSetWrapper.getValue(metaDataKeyColumn.getColumnName()).toString(), (Long)dmDataSetWrapper.getValue(metaDataModifedTimeColumn.getColumnAlias()));
            }
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.WARNING, "Caught Exception in getDomainMetaKeyAndModifiedTime : ", e);
        }
        PatchPPMHandler.logger.log(Level.INFO, "ClientMetaData value : {0}", custIdMetaKeyAndModifiedTime);
        return custIdMetaKeyAndModifiedTime;
    }

    /**
     * Returns, per customer, the MAX of MD_PARAM_VALUE for each requested name across the
     * customer's managed domains, using the same Resource and ManagedDomain joins as
     * getDomainMetaKeyAndModifiedTime. Names in deletedKeyList are removed from the request first.
     * On the way out, PatchResources becomes WindowsGlobalMetaData, MacPatchResources becomes
     * MacGlobalMetaData and LinuxPatchResources becomes LinuxGlobalMetaData.
     */
    public Map<Long, Map<String, String>> getCustomerIdMetaParamAndValue(final Long[] customerIds, final List<String> parmNames) {
        final Map<Long, Map<String, String>> custIdMetaParaAndValue = new HashMap<Long, Map<String, String>>();
        final SelectQuery selectQueryForMetaDataParam = (SelectQuery)new SelectQueryImpl(Table.getTable("MetaDataParams"));
        selectQueryForMetaDataParam.addSelectColumn(Column.getColumn("MetaDataParams", "MD_PARAM_NAME"));
        final Column colMDP = Column.getColumn("MetaDataParams", "MD_PARAM_VALUE").maximum();
        colMDP.setColumnAlias("MD_PARAM_VALUE");
        selectQueryForMetaDataParam.addSelectColumn(colMDP);
        final Column customerIdColumn = new Column("MetaDataParams", "CUSTOMER_ID");
        selectQueryForMetaDataParam.addSelectColumn(customerIdColumn);
        final GroupByColumn groupByColumnForParamName = new GroupByColumn(Column.getColumn("MetaDataParams", "MD_PARAM_NAME"), true);
        final GroupByClause groupByClauseForMetDataParams = new GroupByClause((List)Arrays.asList(groupByColumnForParamName, customerIdColumn));
        selectQueryForMetaDataParam.setGroupByClause(groupByClauseForMetDataParams);
        final Criteria custIdCriteriaForMDP = new Criteria(Column.getColumn("MetaDataParams", "CUSTOMER_ID"), (Object)customerIds, QueryConstants.IN);
        final List<String> deletedKeyList = Arrays.asList("ComplianceResources", "VulnerableResources", "LinuxComplianceResources", "QuarantineComplianceResources", "FPDirectDownload", "Patch_Direct_Download_DS");
        // Copying parmNames leaves the caller's list intact while the deleted keys are removed. Of
        // the seven names passed by domainMetaToCustomerMetaMigration, three remain.
        final List<String> keysToUpdatedInCustomerMetaDataParams = new ArrayList<>(parmNames);
        keysToUpdatedInCustomerMetaDataParams.removeAll(deletedKeyList);
        final Criteria criteriaForMetaDataParams = new Criteria(Column.getColumn("MetaDataParams", "MD_PARAM_NAME"), (Object)keysToUpdatedInCustomerMetaDataParams.toArray(), QueryConstants.IN);
        final Criteria joinCriForCustId = new Criteria(Column.getColumn("MetaDataParams", "CUSTOMER_ID"), (Object)Column.getColumn("Resource", "CUSTOMER_ID"), QueryConstants.EQUAL);
        final Criteria joinCriForDomainName = new Criteria(Column.getColumn("MetaDataParams", "DOMAIN_NETBIOS_NAME"), (Object)Column.getColumn("Resource", "NAME"), QueryConstants.EQUAL);
        final Criteria joinCri = criteriaForMetaDataParams.and(custIdCriteriaForMDP).and(joinCriForDomainName).and(joinCriForCustId);
        selectQueryForMetaDataParam.addJoin(new Join("MetaDataParams", "Resource", joinCri, Join.INNER_JOIN));
        final Join joinForManagedDomain = new Join("Resource", "ManagedDomain", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        selectQueryForMetaDataParam.addJoin(joinForManagedDomain);
        try {
            PatchPPMHandler.logger.log(Level.INFO, "getCustomerIdMetaParamAndValue -> SelectQuery : {0}", RelationalAPI.getInstance().getSelectSQL(selectQueryForMetaDataParam));
            final DMDataSetWrapper dataSetWrapperForMetaDataParams = DMDataSetWrapper.executeQuery(selectQueryForMetaDataParam);
            PatchPPMHandler.logger.log(Level.INFO, "DMDataSetWrapper for METADATAPARAMS : {0}", new Object[] { dataSetWrapperForMetaDataParams });
            while (dataSetWrapperForMetaDataParams.next()) {
                final Long customerId = (Long)dataSetWrapperForMetaDataParams.getValue("CUSTOMER_ID");
                final Map<String, String> metaParamAndValue = custIdMetaParaAndValue.computeIfAbsent(customerId, k -> new HashMap<>());
                String paramName = dataSetWrapperForMetaDataParams.getValue("MD_PARAM_NAME").toString();
                if (paramName.equals("PatchResources")) {
                    paramName = "WindowsGlobalMetaData";
                }
                else if (paramName.equals("MacPatchResources")) {
                    paramName = "MacGlobalMetaData";
                }
                else if (paramName.equals("LinuxPatchResources")) {
                    paramName = "LinuxGlobalMetaData";
                }
                // The value is converted with toString, so a null MD_PARAM_VALUE raises inside the
                // try, and the map read so far is returned.
                metaParamAndValue.put(paramName, dataSetWrapperForMetaDataParams.getValue("MD_PARAM_VALUE").toString());
            }
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.WARNING, "Caught Exception : ", e);
        }
        PatchPPMHandler.logger.log(Level.INFO, "MetaDataParams : {0}", custIdMetaParaAndValue);
        return custIdMetaParaAndValue;
    }

    /**
     * Upserts CustomerMetaData rows from the map. Existing rows for the given keys and the map's
     * customers are fetched into one DataObject. For each customer and key, a matching row gets
     * the new MODIFIED_TIME, and a missing one is added with its file name and path from
     * PatchMetaUtil. Nothing reaches the database until the single DataAccess.update at the end,
     * so an exception before it writes no row.
     */
    public void addOrUpdateCustomerMetaDataWithModifiedTime(final Map<Long, Map<String, Long>> custIdMetaKeyModifedTime, final List<String> metaKeys) {
        try {
            final Column metDataKeyCol = Column.getColumn("CustomerMetaData", "META_DATA_KEY");
            final Column customerIdCol = Column.getColumn("CustomerMetaData", "CUSTOMER_ID");
            Criteria criteria = new Criteria(metDataKeyCol, (Object)metaKeys.toArray(), QueryConstants.IN, false);
            final Criteria custCri = new Criteria(customerIdCol, (Object)custIdMetaKeyModifedTime.keySet().toArray(), QueryConstants.IN);
            criteria = criteria.and(custCri);
            final DataObject customerMetaDataDO = SyMUtil.getPersistence().get("CustomerMetaData", criteria);
            PatchPPMHandler.logger.log(Level.INFO, "addOrUpdateCustomerMetaDataWithModifiedTime CUSTOMERMETADATA Criteria : {0} and DataObject : {1}", new Object[] { criteria, customerMetaDataDO });
            final PatchMetaUtil patchMetaUtil = new PatchMetaUtil();
            for (final Long customerId : custIdMetaKeyModifedTime.keySet()) {
                final Map<String, Long> metaDataModifiedTime = custIdMetaKeyModifedTime.get(customerId);
                PatchPPMHandler.logger.log(Level.INFO, "CUSTOMERMETADATA Processing Started for CustomerId -> {0} and META_KEY And META_VERSION -> {1}", new Object[] { customerId, metaDataModifiedTime });
                for (final Map.Entry<String, Long> metadataKeyModifiedTime : metaDataModifiedTime.entrySet()) {
                    final Criteria custIdCri = new Criteria(metDataKeyCol, (Object)metadataKeyModifiedTime.getKey(), QueryConstants.EQUAL);
                    final Criteria criteriaForMetaKey = new Criteria(customerIdCol, (Object)customerId, QueryConstants.EQUAL);
                    // The lookup runs against the prefetched DataObject rather than the database,
                    // so a row is found only if the prefetch criteria covered its key and
                    // customer.
                    Row customerMetaDataRow = customerMetaDataDO.getRow("CustomerMetaData", custIdCri.and(criteriaForMetaKey));
                    PatchPPMHandler.logger.log(Level.INFO, "CUSTOMERMETADATA Criteria : {0} and Row {1} : ", new Object[] { custIdCri.and(criteriaForMetaKey), customerMetaDataRow });
                    if (customerMetaDataRow == null) {
                        customerMetaDataRow = new Row("CustomerMetaData");
                        final String metaDataKey = metadataKeyModifiedTime.getKey();
                        customerMetaDataRow.set("META_DATA_KEY", (Object)metaDataKey);
                        customerMetaDataRow.set("CUSTOMER_ID", (Object)customerId);
                        customerMetaDataRow.set("META_DATA_FILE_NAME", (Object)patchMetaUtil.getMetaDataFileNameForKey(metaDataKey));
                        customerMetaDataRow.set("META_DATA_FILE_PATH", (Object)patchMetaUtil.getCustomerMetaDataFilePathForKey(metaDataKey, customerId));
                        customerMetaDataRow.set("MODIFIED_TIME", (Object)metadataKeyModifiedTime.getValue());
                        customerMetaDataDO.addRow(customerMetaDataRow);
                    }
                    else {
                        customerMetaDataRow.set("MODIFIED_TIME", (Object)metadataKeyModifiedTime.getValue());
                        customerMetaDataDO.updateRow(customerMetaDataRow);
                    }
                }
            }
            PatchPPMHandler.logger.log(Level.INFO, "CustomerMetaData DO : {0}", customerMetaDataDO);
            DataAccess.update(customerMetaDataDO);
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.WARNING, "Exception : ", e);
        }
    }

    /**
     * Upserts CustomerMetaDataParams rows: for each customer and name in the map, an existing row
     * gets the new CMD_PARAM_VALUE, and a missing one is added with name, value and customer. Each
     * entry has its own try, so a failure on one entry is logged and the rest continue. All
     * changes are written by the single update at the end.
     */
    public void addOrUpdateCustomerMetaDataParams(final Map<Long, Map<String, String>> custIdParamNamesAndValues, final List<String> paramNames) {
        try {
            final Column paramNameCol = Column.getColumn("CustomerMetaDataParams", "CMD_PARAM_NAME");
            // The prefetch is filtered by paramNames and by the names held in the map, so an
            // existing row for any entry in the map is found and updated.
            final List<Object> prefetchNames = new ArrayList<Object>(paramNames);
            for (final Map<String, String> paramsAndValues : custIdParamNamesAndValues.values()) {
                prefetchNames.addAll(paramsAndValues.keySet());
            }
            Criteria criteria = new Criteria(paramNameCol, (Object)prefetchNames.toArray(), QueryConstants.IN, false);
            final Column customerIdCol = Column.getColumn("CustomerMetaDataParams", "CUSTOMER_ID");
            final Criteria customerCrit = new Criteria(customerIdCol, (Object)custIdParamNamesAndValues.keySet().toArray(), QueryConstants.IN);
            criteria = criteria.and(customerCrit);
            final DataObject customerMetaDataParamsDO = SyMUtil.getPersistence().get("CustomerMetaDataParams", criteria);
            PatchPPMHandler.logger.log(Level.INFO, "addOrUpdateCustomerMetaDataParams CUSTOMERMETADATAPARAMS -> Criteria : {0} and DataObject {1}", new Object[] { criteria, customerMetaDataParamsDO });
            for (final Long customerId : custIdParamNamesAndValues.keySet()) {
                final Map<String, String> metaDataParamsAndValues = custIdParamNamesAndValues.get(customerId);
                PatchPPMHandler.logger.log(Level.INFO, "CUSTOMERMETADATAPARAMS Processing Started for CustomerId -> {0} and Params And Values -> {1}", new Object[] { customerId, metaDataParamsAndValues });
                for (final Map.Entry<String, String> paramNameAndValue : metaDataParamsAndValues.entrySet()) {
                    try {
                        final Criteria custIdCri = new Criteria(customerIdCol, (Object)customerId, QueryConstants.EQUAL);
                        final Criteria paramNameCri = new Criteria(paramNameCol, (Object)paramNameAndValue.getKey(), QueryConstants.EQUAL, false);
                        Row customerMetaParam = customerMetaDataParamsDO.getRow("CustomerMetaDataParams", custIdCri.and(paramNameCri));
                        PatchPPMHandler.logger.log(Level.INFO, "CUSTOMERMETADATAPARAMS Criteria : {0} and Row {1} : ", new Object[] { custIdCri.and(paramNameCri), customerMetaParam });
                        if (customerMetaParam == null) {
                            customerMetaParam = new Row("CustomerMetaDataParams");
                            customerMetaParam.set("CMD_PARAM_NAME", (Object)paramNameAndValue.getKey());
                            customerMetaParam.set("CMD_PARAM_VALUE", (Object)paramNameAndValue.getValue());
                            customerMetaParam.set("CUSTOMER_ID", (Object)customerId);
                            customerMetaDataParamsDO.addRow(customerMetaParam);
                        }
                        else {
                            customerMetaParam.set("CMD_PARAM_VALUE", (Object)paramNameAndValue.getValue());
                            customerMetaDataParamsDO.updateRow(customerMetaParam);
                        }
                    }
                    catch (Exception e) {
                        PatchPPMHandler.logger.log(Level.WARNING, "Exception while updating CUSTOMERMETADATAPARAMS :  ", e);
                    }
                }
            }
            PatchPPMHandler.logger.log(Level.INFO, "CustomerMetaDataParams : {0} ", customerMetaDataParamsDO);
            SyMUtil.getPersistence().update(customerMetaDataParamsDO);
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.WARNING, "Exception in addOrUpdateCustomerMetaDataParamsWithModifiedTime ", e);
        }
    }

    /**
     * Collects the collections linked to ConfigData with CONFIG_ID 461 or 454 whose
     * CollectionStatus.STATUS is outside DeploymentTSConstants.APD_COLLECTION_STATUS_CRITERIA. All
     * their ids go in one list to ConfigHandler.updateVersionsAndGenerateXml, even when the list
     * is empty. The config-id filter is part of the ConfigData join and is also set as the WHERE
     * criteria.
     */
    public void updateAPD_TGCollnVersionForMac() {
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("Collection"));
            final Join joinForCFGToColl = new Join("Collection", "CfgDataToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(joinForCFGToColl);
            final Criteria criteriaForMAC_APD_TG = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), (Object)new int[] { 461, 454 }, QueryConstants.IN);
            final Criteria joinCriteriaForCFG = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), (Object)Column.getColumn("ConfigData", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
            final Join joinConfigData = new Join("CfgDataToCollection", "ConfigData", joinCriteriaForCFG.and(criteriaForMAC_APD_TG), Join.INNER_JOIN);
            selectQuery.addJoin(joinConfigData);
            final Criteria joinCriCollnStatus = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), (Object)Column.getColumn("CollectionStatus", "COLLECTION_ID"), QueryConstants.EQUAL);
            final Criteria collnStatusCri = new Criteria(Column.getColumn("CollectionStatus", "STATUS"), (Object)DeploymentTSConstants.APD_COLLECTION_STATUS_CRITERIA.toArray(), QueryConstants.NOT_IN);
            // The status filter sits in an inner join, so a collection with no CollectionStatus
            // row is left out.
            final Join joinCollnStatus = new Join("Collection", "CollectionStatus", joinCriCollnStatus.and(collnStatusCri), Join.INNER_JOIN);
            selectQuery.addJoin(joinCollnStatus);
            selectQuery.setCriteria(criteriaForMAC_APD_TG);
            selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            PatchPPMHandler.logger.log(Level.INFO, "SelectQuery for updateAPD_TGCollnVersionForMac : {0}", new Object[] { RelationalAPI.getInstance().getSelectSQL(selectQuery) });
            final DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            final ArrayList<Long> collectioIds = new ArrayList<Long>();
            while (dataSetWrapper.next()) {
                collectioIds.add((Long)dataSetWrapper.getValue("COLLECTION_ID"));
            }
            PatchPPMHandler.logger.log(Level.INFO, "updateAPD_TGCollnVersionForMac : {0}", new Object[] { collectioIds });
            ConfigHandler.getInstance().updateVersionsAndGenerateXml(new ArrayList(collectioIds));
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.WARNING, "Exception at Collection Version Update for MAC : ", e);
        }
    }

    /**
     * Runs the Mac collection version update, then the customer meta parameter update. The second
     * runs even if the first fails, since that method catches its own exceptions.
     */
    public void isMacCollnVerAndAndMetaParamsRegen() {
        this.updateAPD_TGCollnVersionForMac();
        this.updateMetaParams();
    }

    /**
     * For every managed customer, writes five customer meta parameters and regenerates that
     * customer's metadata. PatchNowMiniWindow, AdvancePostponeOption and Patch_Direct_Download_DC
     * map the string true to Enabled and any other non-null value to Disabled.
     * BIOSPasswordProtectionSettings is stored as read, and a null value skips that parameter.
     * ManualApproveEnabled is always written as true or false from the customer's PATCH_APPROVAL
     * setting.
     */
    public void updateMetaParams() {
        try {
            PatchPPMHandler.logger.log(Level.INFO, "Inside MetaParams Update");
            final Long[] customerIds = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getManagedCustomers();
            for (final Long customerId : customerIds) {
                final DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
                String paramName = "PatchNowMiniWindow";
                // getPatchDBParameter takes no customer id, so the first four values are the same
                // for every customer and are read again on each pass.
                String paramValue = PatchUtil.getInstance().getPatchDBParameter(paramName);
                PatchPPMHandler.logger.log(Level.INFO, "Param name : {0} Param Value : {1}", new Object[] { paramName, paramValue });
                if (paramValue != null) {
                    paramValue = (paramValue.equals("true") ? "Enabled" : "Disabled");
                    metaDataUtil.addOrUpdateCustomerMetaDataParam(paramName, paramValue, customerId);
                }
                paramName = "AdvancePostponeOption";
                paramValue = PatchUtil.getInstance().getPatchDBParameter(paramName);
                PatchPPMHandler.logger.log(Level.INFO, "Param name : {0} Param Value : {1}", new Object[] { paramName, paramValue });
                if (paramValue != null) {
                    paramValue = (paramValue.equals("true") ? "Enabled" : "Disabled");
                    metaDataUtil.addOrUpdateCustomerMetaDataParam(paramName, paramValue, customerId);
                }
                paramName = "Patch_Direct_Download_DC";
                paramValue = PatchUtil.getInstance().getPatchDBParameter(paramName);
                PatchPPMHandler.logger.log(Level.INFO, "Param name : {0} Param Value : {1}", new Object[] { paramName, paramValue });
                if (paramValue != null) {
                    paramValue = (paramValue.equals("true") ? "Enabled" : "Disabled");
                    metaDataUtil.addOrUpdateCustomerMetaDataParam(paramName, paramValue, customerId);
                }
                paramName = "BIOSPasswordProtectionSettings";
                paramValue = PatchUtil.getInstance().getPatchDBParameter(paramName);
                PatchPPMHandler.logger.log(Level.INFO, "Param name : {0} Param Value : {1}", new Object[] { paramName, paramValue });
                if (paramValue != null) {
                    metaDataUtil.addOrUpdateCustomerMetaDataParam(paramName, paramValue, customerId);
                }
                paramName = "ManualApproveEnabled";
                paramValue = String.valueOf(PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL"));
                PatchPPMHandler.logger.log(Level.INFO, "Param name : {0} Param Value : {1}", new Object[] { paramName, paramValue });
                metaDataUtil.addOrUpdateCustomerMetaDataParam(paramName, paramValue, customerId);
                // Regeneration runs once per customer after all five parameters are written; a
                // failure for one customer stops the loop for the rest.
                metaDataUtil.generateCustomerMetaData(customerId);
            }
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.WARNING, "Caught Exception in CustomerMetaParamsUpdate : ", e);
        }
    }

    /**
     * Returns true when the first IntegrationParams row named integratedProductId has a non-empty
     * PARAM_VALUE. With no such row the empty default stays and the result is false. A null
     * PARAM_VALUE fails at isEmpty, and the catch also gives false.
     */
    public boolean isThreatscannerEnabled() {
        try {
            String integratedProductId = "";
            final Criteria crit = new Criteria(Column.getColumn("IntegrationParams", "PARAM_NAME"), (Object)"integratedProductId", QueryConstants.EQUAL);
            final DataObject formatDO = SyMUtil.getPersistence().get("IntegrationParams", crit);
            final Row row = formatDO.getRow("IntegrationParams");
            if (row != null) {
                integratedProductId = (String)row.get("PARAM_VALUE");
            }
            if (integratedProductId.isEmpty()) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.INFO, "Exception occurred while fetching is threat scanner integrations enabled", e);
            return false;
        }
    }

    /**
     * Sets CLASS_NAME to fullyQualifiedClassName on the SchedulerClasses rows with the given
     * SCHEDULER_NAME. The NOT_EQUAL filter skips rows that already hold that name, so the logged
     * count is the number of rows actually changed; after a successful run, a second run logs 0.
     */
    public static void updateSchedulerClassNameBySchedulerName(final String schedulerName, final String fullyQualifiedClassName) {
        try {
            Criteria schedulerNameCri = new Criteria(Column.getColumn("SchedulerClasses", "SCHEDULER_NAME"), (Object)schedulerName, QueryConstants.EQUAL);
            schedulerNameCri = schedulerNameCri.and(new Criteria(Column.getColumn("SchedulerClasses", "CLASS_NAME"), (Object)fullyQualifiedClassName, QueryConstants.NOT_EQUAL));
            final UpdateQuery updateQuery = (UpdateQuery)new UpdateQueryImpl("SchedulerClasses");
            updateQuery.setUpdateColumn("CLASS_NAME", (Object)fullyQualifiedClassName);
            updateQuery.setCriteria(schedulerNameCri);
            final int noOfRows = DataAccess.update(updateQuery);
            PatchPPMHandler.logger.log(Level.INFO, "{0} rows present in SchedulerClasses Table for scheduler : {1}", new Object[] { noOfRows, schedulerName });
        }
        catch (Exception e) {
            PatchPPMHandler.logger.log(Level.INFO, "Exception occurred while updating schedulerClassName" + e.getMessage());
        }
    }
}
