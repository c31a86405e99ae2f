/*
 * Provides static helpers that query and change automatic patch deployment (APD) tasks. A task is
 * tied to a collection through TaskToCollection, and that collection carries the patches, targets,
 * template, active period and schedules the task deploys. getAPDCollectionDO supplies the
 * customer's task and collection pairs to getAPDCollections and changeAPDCollnVersionByResources,
 * which pick collections whose versions must be regenerated. The cleanup and removal methods
 * delete CollectionToPatch rows and then regenerate the collection-to-patch XML. Deleting,
 * suspending and resuming a task touch its collection, its Wake-on-LAN schedules, its alert
 * settings and its TaskDetails row in a fixed order. Many methods catch every exception, log it
 * and return a default such as 0, false, an empty list or an empty table.
 */
package com.me.uems.patch_mgmt.deployment.apd.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.common.WolConfigHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtilCore;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.FilterUtilCore;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchAPIUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.patch.util.ResourceDeploymentSummaryGenHandler;
import com.adventnet.sym.server.status.CollectionStatusHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.webclient.configurations.views.ViewConfigTableRetrieverAction;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigurationUtilCore;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.dc.tools.util.WakeOnLANCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.deployment.common.DeploymentUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.SupersedeUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class APDUtil {

    /**
     * Three loggers share the work: general patch messages go to the first, APD-specific tracing
     * to apdlogger, and task actions such as alert removal, suspend and resume also to
     * actionLogger. Some steps write the same message to two of them.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    private static Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    /**
     * Passed to SyMLogger.error as the source name when getApdCount fails.
     */
    private static String sourceClass = "APDUtil";
    private static Logger actionLogger = Logger.getLogger("PatchActionLogger");

    /**
     * Per-instance template handler. Only the instance method changeDeploymentSettingsForAPDTask
     * reads it, to fetch template details and the value returned by getPreDeploymentWOL.
     */
    private DeploymentTemplateHandler tempHandler = new DeploymentTemplateHandler();

    /**
     * Prunes old patches from APD collections. For every collection joined to a customer, it
     * selects the CollectionToPatch rows whose patch either has no match in the customer's patch
     * subquery or has ISSUPERCEDED set, and whose PatchDetails UPDATED value is older than the
     * cutoff, and deletes them. After the loop, the collection-to-patch XML is regenerated for
     * every collection visited, including those where nothing was deleted. Any exception ends the
     * whole pass, skipping the remaining collections and the XML step, and is only logged.
     */
    public static void cleanupAPDPatchDetails() {
        Long startTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO, "APDCleanupTask Task is invoked at " + startTime);
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            sq.addJoin(new Join("TaskToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            sq.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
            sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
            DataObject collDO = SyMUtil.getPersistence().get(sq);
            ArrayList collList = new ArrayList();
            Long updatedTime = null;
            // now is moved back six months once, before the loop, and stays the base cutoff for
            // every collection that follows.
            Calendar now = Calendar.getInstance();
            now.add(Calendar.MONTH, -6);
            updatedTime = now.getTimeInMillis();
            if (!collDO.isEmpty()) {
                // Rows are read from CollnToCustomerRel because it holds the CUSTOMER_ID that
                // getPatchSubQuery needs along with the collection id.
                Iterator rows = collDO.getRows("CollnToCustomerRel");
                while (rows.hasNext()) {
                    Row r = (Row) rows.next();
                    if (r != null) {
                        Long collID = (Long) r.get("COLLECTION_ID");
                        Long custID = (Long) r.get("CUSTOMER_ID");
                        // The collection is recorded before its query runs, so the XML
                        // regeneration at the end covers it whether or not any rows are deleted.
                        collList.add(collID);
                        sq = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                        sq.addJoin(new Join("CollectionToPatch", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
                        sq.addJoin(new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
                        // The LEFT join to this per-collection, per-customer subquery leaves the
                        // subquery's PATCH_ID null for patches the subquery does not return. The
                        // criteria below test for that null.
                        DerivedTable subTable = new PatchConfigUtil().getPatchSubQuery(collID, custID);
                        Criteria missingPatchCountJoin = new Criteria(new Column("CollectionToPatch", "PATCHID"), new Column(subTable.getTableAlias(), "PATCH_ID"), QueryConstants.EQUAL);
                        sq.addJoin(new Join(Table.getTable("CollectionToPatch"), subTable, missingPatchCountJoin, Join.LEFT_JOIN));
                        Criteria affectedPatchCountCrit = new Criteria(new Column(subTable.getTableAlias(), "PATCH_ID"), null, QueryConstants.EQUAL);
                        Criteria collnIdcrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, QueryConstants.EQUAL);
                        // With the extension on, the cutoff moves further back. If
                        // getSupersededMonths returns 3, the cutoff is nine months before the run
                        // instead of six. The same cutoff applies to both the unmatched branch and
                        // the superseded branch.
                        if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                            // Extend from the base six-month cutoff without shifting it for later collections
                            Calendar supersededCutoff = (Calendar) now.clone();
                            supersededCutoff.add(Calendar.MONTH, -PatchDBHandler.getSupersededMonths());
                            updatedTime = supersededCutoff.getTimeInMillis();
                        }
                        Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, QueryConstants.EQUAL);
                        Criteria supercededCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), new Integer(1), QueryConstants.EQUAL);
                        Criteria updatedTimeCrit = new Criteria(Column.getColumn("PatchDetails", "UPDATED"), updatedTime,
                                QueryConstants.LESS_THAN);
                        // Reads as: this collection AND (no subquery match OR ISSUPERCEDED = 1)
                        // AND UPDATED earlier than the cutoff.
                        Criteria finalCrit = collnIdcrit.and(affectedPatchCountCrit.or(supercededCrit)).and(updatedTimeCrit);
                        sq.setCriteria(finalCrit);
                        sq.addSelectColumn(Column.getColumn("CollectionToPatch", "*"));
                        String query = RelationalAPI.getInstance().getSelectSQL(sq);
                        logger.log(Level.INFO, "Patch APD cleanup query " + query);
                        DataObject patchDO = SyMUtil.getPersistence().get(sq);
                        if (!patchDO.isEmpty()) {
                            // The delete is bounded by both this collection id and the selected
                            // patch ids, so the same patches stay in other collections.
                            Object[] patchList = EPMPatchUtil.getInstance().getColumnValues(patchDO, "CollectionToPatch",
                                    "PATCHID");
                            logger.log(Level.INFO, "Patches to be removed from CollectionToPatch: " + Arrays.toString(patchList));
                            Criteria delCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, QueryConstants.EQUAL);
                            delCrit = delCrit.and(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), patchList, QueryConstants.IN));
                            SyMUtil.getPersistence().delete(delCrit);
                        }
                    }
                }
            }
            // Runs once after the loop with all visited collection ids. If no collection matched
            // the first query, it runs with an empty list.
            PatchUtil.getInstance().generateCollToPatchXML(collList);
            logger.log(Level.INFO, "Successfully deleted 6 month older patches for APD");
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Error in deleting 6 month older patches", ex);
        }
        // Reached after success and after a logged failure alike, because the catch does not
        // return.
        Long endTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO, "APDCleanupTask Task is completed at " + endTime);
    }

    /**
     * Counts distinct APD task ids whose TaskDetails TYPE is in opTypes and whose PLATFORM_ID
     * equals platFormID. The LEFT join to TaskToCustomerRel adds no filter here. Counting distinct
     * TASK_ID keeps any duplicate rows from that join from raising the total. Returns 0 when the
     * count throws.
     */
    public static int getApdCount(Integer[] opTypes, int platFormID) {
        int apdCount = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("APDTasks"));
            Join join1 = new Join("APDTasks", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
            Join join2 = new Join("TaskDetails", "TaskToCustomerRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN);
            query.addJoin(join1);
            query.addJoin(join2);

            Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TYPE"), opTypes, QueryConstants.IN);
            Criteria platFormCrit = new Criteria(Column.getColumn("APDTasks", "PLATFORM_ID"), new Integer(platFormID), QueryConstants.EQUAL);
            query.setCriteria(crit.and(platFormCrit));

            Column col = new Column("APDTasks", "TASK_ID");
            col = col.distinct();
            col = col.count();
            query.addSelectColumn(col);
            apdCount = DBUtil.getRecordCount(query);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getApdCount", "Exception : ", e);
        }
        return apdCount;
    }

    /**
     * Counts joined APD rows visible to the current customer. These are the rows whose
     * TaskToCustomerRel CUSTOMER_ID equals CustomerInfoUtil's customer id, plus the rows with no
     * customer mapping, where the LEFT join yields a null CUSTOMER_ID. The count comes from column
     * 1, and the loop keeps the value of the last row read. A result of -1 becomes 0, and any
     * exception leaves count at 0.
     */
    public static int getAPDCount() {
        int count = 0;
        RelationalAPI relapi = RelationalAPI.getInstance();
        DataSet ds = null;
        Connection conn = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("APDTasks"));
            Join join1 = new Join("APDTasks", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
            Join join2 = new Join("TaskDetails", "TaskToCustomerRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN);
            query.addJoin(join1);
            query.addJoin(join2);
            Column col = (new Column(null, "*")).count();
            query.addSelectColumn(col);

            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria criteria = new Criteria(Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria nullcrit = new Criteria(Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID"), null, QueryConstants.EQUAL);
            query.setCriteria(criteria.or(nullcrit));

            // The raw connection from RelationalAPI is owned by this method, which is why the
            // finally block closes it. The DataSet is closed only on the normal path.
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                count = ds.getInt(1);
            }
            ds.close();
            if (count == -1) {
                count = 0;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getAPDCount", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in getAPDCount catch block", ex);
            }
        }
        return count;
    }

    /**
     * Looks through the customer's collections from getAPDCollectionDO and, for every task that
     * targets at least one of the given resources, passes its collection to
     * updateVersionsAndGenerateXml. prop must hold a Long[] under GroupMemberLongList. A missing
     * or differently typed value throws inside the try and is only logged, so no collection
     * changes. Example: a list of [101, 205] and a task targeting [205, 300] match on 205, so that
     * task's collection is updated once.
     */
    public static void changeAPDCollnVersionByResources(Properties prop, long custId) {
        try {
            Long[] resourceListObj = (Long[]) prop.get("GroupMemberLongList");
            ArrayList resourceList = new ArrayList(Arrays.asList(resourceListObj));
            DataObject dataObject = getAPDCollectionDO(custId);
            if (!dataObject.isEmpty()) {
                Iterator i = dataObject.getRows("TaskToCollection");
                while (i.hasNext()) {
                    Row collRow = (Row) i.next();
                    Long collID = (Long) collRow.get("COLLECTION_ID");
                    Long taskID = (Long) collRow.get("TASK_ID");
                    List taskResources = new PatchConfigUtil().getResourcesForTask(taskID);
                    boolean applicable = false;
                    // Stops at the first shared resource, because one match is enough to update
                    // the collection.
                    for (int ind = 0; ind < resourceList.size(); ind++) {
                        Long resId = (Long) resourceList.get(ind);
                        if (taskResources.contains(resId)) {
                            applicable = true;
                            break;
                        }
                    }
                    if (applicable) {
                        new ConfigHandlerCore().updateVersionsAndGenerateXml(collID.longValue());
                        logger.log(Level.INFO, "collection version changed for task while deleting cg" + collID);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
            apdlogger.log(Level.INFO, "Exception occured while changing collection version for apd by resource list" + prop);
        }
    }

    /**
     * Returns FILTER_TYPE from the first APDTaskToAppTypeFilter row for this task and application
     * type. Returns 0 when no row exists or the query fails. A null FILTER_TYPE fails the unboxing
     * and also ends in 0 through the catch.
     */
    public static int getAPDAppTypeFilter(Long taskId, Integer appType) {
        int appFilterType = 0;
        try {
            Persistence persistence = SyMUtil.getPersistence();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTaskToAppTypeFilter"));
            Column appTypeColumns = Column.getColumn("APDTaskToAppTypeFilter", "*");
            selectQuery.addSelectColumn(appTypeColumns);
            Column criteriaColumn = Column.getColumn("APDTaskToAppTypeFilter", "TASK_ID");
            Criteria criteria = new Criteria(criteriaColumn, taskId, QueryConstants.EQUAL);
            Criteria appTypeCrit = new Criteria(Column.getColumn("APDTaskToAppTypeFilter", "APP_TYPE"), appType, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria.and(appTypeCrit));
            DataObject apdAppDO = persistence.get(selectQuery);
            if (!apdAppDO.isEmpty()) {
                Row filterRow = apdAppDO.getFirstRow("APDTaskToAppTypeFilter");
                appFilterType = (Integer) filterRow.get("FILTER_TYPE");
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
        return appFilterType;

    }

    /**
     * Returns the ids of the customer's APD collections, from getAPDCollectionDO, whose version
     * must change after patches change state. With approvalSettings true, every such collection is
     * returned without looking at patches. Otherwise DeploymentUtil.getAffectedPatchList computes
     * the patches relevant to each task, and type picks the test; the log messages name them new
     * (0 and 4), approving (1), unapproving (2) and declining (3). Other type values add nothing.
     * On an exception, the ids gathered so far are returned.
     */
    public static ArrayList<Long> getAPDCollections(Long[] patchesList, Long custId, int type, boolean approvalSettings) {
        ArrayList<Long> collList = new ArrayList();
        try {
            if (patchesList != null) {
                apdlogger.log(Level.INFO, "patches for changing apd collection version " + Arrays.toString(patchesList));
            }
            ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            DataObject dataObject = getAPDCollectionDO(custId);
            if (!dataObject.isEmpty()) {
                Iterator i = dataObject.getRows("TaskToCollection");
                while (i.hasNext()) {
                    Row collRow = (Row) i.next();
                    Long collID = (Long) collRow.get("COLLECTION_ID");
                    Long taskID = (Long) collRow.get("TASK_ID");
                    if (approvalSettings) {
                        collList.add(collID);
                    } else {
                        // Computed per task, so the same input patches can be relevant to one task
                        // and yield an empty list for another.
                        List affectedPatchList = DeploymentUtil.getAffectedPatchList(patchesList, taskID, Boolean.TRUE.booleanValue());
                        // New patches count only when manual patch approval is off and at least
                        // one patch is relevant. With approval on, nothing is added in this
                        // branch.
                        if ((type == 0) || (type == 4)) {
                            boolean isManualPatchApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
                            if ((!isManualPatchApprovalEnabled) && affectedPatchList.size() != 0) {
                                collList.add(collID);
                                apdlogger.log(Level.INFO, "colln version has been changes for collection:" + collID + "while new " + " patches" + affectedPatchList);
                            }
                        } else if (type == 1) {
                            // The collection is added only when getResourcesForPatches returns
                            // true for the relevant patches and this task's resources.
                            apdlogger.log(Level.INFO, "affected  patches" + affectedPatchList);
                            List resourceList = new PatchConfigUtil().getResourcesForTask(taskID);
                            apdlogger.log(Level.INFO, "resources for apd" + resourceList);
                            boolean applicable = new PatchConfigUtil().getResourcesForPatches(affectedPatchList, resourceList);
                            if (applicable) {
                                collList.add(collID);
                                apdlogger.log(Level.INFO, "colln version has been changes for collection:" + collID + "while approving" +
                                        " patches" + affectedPatchList);
                            }
                        } else if (type == 3) {
                            // A decline matters only if the collection already holds one of the
                            // relevant patches, so this branch looks up CollectionToPatch instead
                            // of running the resource test.
                            SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                            query.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
                            query.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
                            Criteria collCriteria = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, QueryConstants.EQUAL);
                            Criteria patchCriteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), affectedPatchList.toArray(), QueryConstants.IN);
                            query.setCriteria(collCriteria.and(patchCriteria));
                            DataObject dobj = DataAccess.get(query);
                            ArrayList patchList = new ArrayList();
                            if (!dobj.isEmpty()) {
                                collList.add(collID);
                                apdlogger.log(Level.INFO, "colln version has been changes for collection:" + collID + "while declining" +
                                        " patches" + affectedPatchList);
                            }
                        } else if (type == 2) {
                            // Reads the collection's current rows for the relevant patches, then
                            // decides with the same getResourcesForPatches test as type 1.
                            SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                            query.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
                            query.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
                            Criteria collCriteria = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, QueryConstants.EQUAL);
                            Criteria patchCriteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), affectedPatchList.toArray(), QueryConstants.IN);
                            query.setCriteria(collCriteria.and(patchCriteria));
                            DataObject dobj = DataAccess.get(query);
                            ArrayList patchList = new ArrayList();
                            if (!dobj.isEmpty()) {
                                Iterator itr = dobj.getRows("CollectionToPatch");
                                while (itr.hasNext()) {
                                    Row r = (Row) itr.next();
                                    long patchId = (Long) r.get("PATCHID");
                                    patchList.add(new Long(patchId));
                                }
                            }
                            apdlogger.log(Level.INFO, "affected  patches" + affectedPatchList);
                            List resourceList = new PatchConfigUtil().getResourcesForTask(taskID);
                            apdlogger.log(Level.INFO, "resources for apd" + resourceList);
                            boolean applicable = new PatchConfigUtil().getResourcesForPatches(affectedPatchList, resourceList);
                            if (applicable) {
                                collList.add(collID);
                                apdlogger.log(Level.INFO, "colln version has been changes for collection:" + collID + "while unapproving " +
                                        "patches" + affectedPatchList);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            apdlogger.log(Level.INFO, e.getMessage());
            e.getMessage();
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return collList;
    }

    /**
     * Recomputes targets for APD collections whose CollectionStatus STATUS is neither 75 nor 5. A
     * subquery lists collections that have a filter component with FILTER_CLASS_ID 2, 3 or 4.
     * apdTargetUpdateType 1 keeps only those collections, 2 keeps only the others, and any other
     * value keeps all of them. For every chosen collection, its filters, collection type, platform
     * and config id are read and passed to TargetHandler.updateTargets together with 1001 and the
     * fixed flags shown. Exceptions are logged.
     */
    public static void updateAPDTargets(int apdTargetUpdateType) throws Exception {
        try {
            logger.log(Level.INFO, "APD Target update initiated with value: " + apdTargetUpdateType);

            SelectQuery query = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            query.addJoin(new Join("TaskToCollection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"},
                    Join.INNER_JOIN));
            Criteria cllnCrit = new Criteria(Column.getColumn("CollectionStatus", "STATUS"), new int[]{75,5}, QueryConstants.NOT_IN);
            query.addSelectColumn(Column.getColumn("TaskToCollection", "*"));

            SelectQuery domainFilterSubQuery = new SelectQueryImpl(new Table("FilterToCollection")); 
            domainFilterSubQuery.addJoin(new Join("FilterToCollection", "TaskToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            domainFilterSubQuery.addJoin(new Join("FilterToCollection", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            domainFilterSubQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
            Criteria filterCrit = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), new int[]{2,3,4}, QueryConstants.IN);
            domainFilterSubQuery.setCriteria(filterCrit);
            domainFilterSubQuery.addSelectColumn(Column.getColumn("FilterToCollection", "COLLECTION_ID"));

            // Wraps the subquery so it can serve as the right-hand side of an IN or NOT IN on
            // TaskToCollection.COLLECTION_ID.
            DerivedColumn domainFilterDerivedTable =  new DerivedColumn("COLLECTION_ID", domainFilterSubQuery);

            if (apdTargetUpdateType == 1) {
                cllnCrit = cllnCrit.and(new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), domainFilterDerivedTable, QueryConstants.IN));
            } else if (apdTargetUpdateType == 2) {
                cllnCrit = cllnCrit.and(new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), domainFilterDerivedTable, QueryConstants.NOT_IN));
            }
            query.setCriteria(cllnCrit);

            DataObject dobj1 = SyMUtil.getPersistence().get(query);
            if (!dobj1.isEmpty()) {
                Iterator itr = dobj1.getRows("TaskToCollection");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    Long collectionId = (Long) r.get("COLLECTION_ID");
                    // All lookups run per collection. A failure on one row ends the loop and
                    // leaves the later collections as they were.
                    Long customerID = TargetHandler.getInstance().getCustomerIDForCollnID(collectionId);
                    List filterDOList = FilterUtilCore.getFilters(collectionId);
                    Integer collectionType = CollectionUtilCore.getCollectionType(collectionId);
                    Integer platFormID = CollectionUtilCore.getCollectionPlatForm(collectionId);
                    int targetType = CollectionUtilCore.getTargetTypeForCollectionType(collectionType);
                    int configId = CollectionUtilCore.getConfigIdForCollectionId(collectionId);
                    TargetHandler.getInstance().updateTargets(collectionId, filterDOList, targetType, 1001, customerID,
                            platFormID.intValue(), configId, true, false, true);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
    }

    /**
     * Lists distinct ids of APD tasks on the given platform whose TaskDetails TYPE is 8, 9, 10 or
     * 18. When beforeCleanUp is false, only tasks with no APDTaskToUpdates row are kept, detected
     * as a null UPDATE_ID through the LEFT join, and critValue and queryConstant play no part.
     * When it is true, tasks are kept whose UPDATE_ID matches critValue under the operator code
     * queryConstant. A null beforeCleanUp fails the unboxing comparison inside the try, so an
     * empty list is returned.
     */
    public static List getAPDTasksWithOutUpdateTypeMapped(int platformId, Object[] critValue, int queryConstant, Boolean beforeCleanUp) {
        List taskList = new ArrayList();
        Persistence persistence = SyMUtil.getPersistence();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTasks"));
            Join Join1 = new Join("APDTasks", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
            Join Join2 = new Join("APDTasks", "APDTaskToUpdates", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(Join1);
            selectQuery.addJoin(Join2);
            Criteria pfCrit = new Criteria(Column.getColumn("APDTasks", "PLATFORM_ID"), new Integer(platformId), QueryConstants.EQUAL);
            Criteria UpdateCrit = null;
            Criteria opTypeCrit = new Criteria(Column.getColumn("TaskDetails", "TYPE"), new Integer[]{Integer.valueOf(8), Integer.valueOf(9), Integer.valueOf(10), Integer.valueOf(18)}, QueryConstants.IN);
            if (beforeCleanUp == false) {
                UpdateCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), null, QueryConstants.EQUAL);
            } else {
                UpdateCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), critValue, queryConstant);
            }
            selectQuery.setCriteria(pfCrit.and(opTypeCrit).and(UpdateCrit));
            Column apdTaskColumns = Column.getColumn("APDTasks", "*");
            selectQuery.addSelectColumn(apdTaskColumns);
            DataObject taskDO = persistence.get(selectQuery);
            if (!taskDO.isEmpty()) {
                Iterator rows = taskDO.getRows("APDTasks");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Long taskId = (Long) row.get("TASK_ID");
                    // A task mapped to several updates produces several joined rows, and the
                    // contains check keeps one id per task.
                    if (!taskList.contains(taskId)) {
                        taskList.add(taskId);
                    }
                }
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
        return taskList;
    }

    /**
     * Returns APD_VIEW from the user's UserSettings row. Falls back to "myview" when no row
     * exists, when the stored value is null or empty, or when the query throws.
     */
    public static String getAPDViewforUser(Long userId) {
        String apdView = "myview";
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("UserSettings"));
            Criteria criteria = new Criteria(Column.getColumn("UserSettings", "USER_ACCOUNT_ID"), userId, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            sq.addSelectColumn(new Column("UserSettings", "USER_ACCOUNT_ID"));
            sq.addSelectColumn(new Column("UserSettings", "APD_VIEW"));
            DataObject dobj = SyMUtil.getPersistence().get(sq);
            if (!dobj.isEmpty()) {
                Row r = dobj.getFirstRow("UserSettings");
                apdView = (String) r.get("APD_VIEW");
                if (apdView == null || apdView.equals("")) {
                    apdView = "myview";
                }
            }
            logger.log(Level.INFO, "user view for apd:" + apdView);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured while getting apdview of user");
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return apdView;
    }

    /**
     * Returns true when no platform 1 APD task of type 8, 9, 10 or 18 has an APDTaskToUpdates row
     * with UPDATE_ID 4, and false when one does. Because of the INNER join, a task with no update
     * rows cannot match. A failing query also returns true.
     */
    public static boolean isAPDTaskToUpdatesNotContainsDef() {
        Persistence persistence = SyMUtil.getPersistence();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTasks"));
            Join Join1 = new Join("APDTasks", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
            Join Join2 = new Join("APDTasks", "APDTaskToUpdates", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(Join1);
            selectQuery.addJoin(Join2);
            Criteria pfCrit = new Criteria(Column.getColumn("APDTasks", "PLATFORM_ID"), new Integer(1), QueryConstants.EQUAL);
            Criteria opTypeCrit = new Criteria(Column.getColumn("TaskDetails", "TYPE"), new Integer[]{Integer.valueOf(8), Integer.valueOf(9), Integer.valueOf(10), Integer.valueOf(18)}, QueryConstants.IN);
            Criteria defUpdateCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), new Integer(4), QueryConstants.EQUAL);
            selectQuery.setCriteria(pfCrit.and(opTypeCrit).and(defUpdateCrit));
            Column apdTaskColumns = Column.getColumn("APDTasks", "*");
            selectQuery.addSelectColumn(apdTaskColumns);
            DataObject taskDO = persistence.get(selectQuery);
            return taskDO.isEmpty();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return true;
    }

    /**
     * Fills EXPIRY_ENABLE and EXPIRY_PERIOD from the CollnActivePeriod row of the task's
     * collection. An END_TIME of -1 gives EXPIRY_ENABLE false and EXPIRY_PERIOD "0". Otherwise
     * END_TIME, held in seconds, is scaled to milliseconds and formatted as MM/dd/yyyy, HH:mm.
     * With no row, or on failure, the table comes back empty, so callers must allow for both keys
     * being absent.
     */
    public static Hashtable getAPDExpirySettings(long taskId) {
        Hashtable expiryHash = new Hashtable();
        try {
            Long collectionId = new PatchConfigUtil().getCollectionIdFromTask(Long.valueOf(taskId));
            DataObject expiryDo = null;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnActivePeriod"));
            Column expiryColumns = Column.getColumn("CollnActivePeriod", "*");
            selectQuery.addSelectColumn(expiryColumns);
            Column criteriaColumn = Column.getColumn("CollnActivePeriod", "COLLECTION_ID");
            Criteria criteria = new Criteria(criteriaColumn, collectionId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            expiryDo = SyMUtil.getPersistence().get(selectQuery);
            if (!expiryDo.isEmpty()) {
                Row r = expiryDo.getRow("CollnActivePeriod");
                long endTime = (Long) r.get("END_TIME");
                boolean expiry_enable = false;
                if (endTime != -1L) {
                    expiry_enable = true;
                }
                expiryHash.put("EXPIRY_ENABLE", Boolean.valueOf(expiry_enable));
                // Scaling happens after the -1 test, so the sentinel is compared in its stored
                // form. For example, 1000 seconds becomes 1000000 ms before formatting.
                endTime *= 1000L;
                String expiry_period = "0";
                if (expiry_enable) {
                    expiry_period = Utils.longdateToString(endTime, "MM/dd/yyyy, HH:mm");
                }
                expiryHash.put("EXPIRY_PERIOD", expiry_period);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return expiryHash;
    }

    /**
     * Returns the TaskToCollection and CollnToCustomerRel rows for the customer's collections that
     * have a task and whose CollectionStatus STATUS is neither 75 nor 5. Callers walk its
     * TaskToCollection rows for COLLECTION_ID and TASK_ID pairs. If the query fails, the empty
     * DataObject built first is returned and callers see no collections. A failure in
     * constructDataObject itself propagates.
     */
    public static DataObject getAPDCollectionDO(long custId) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            Join j = new Join("TaskToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            sq.addJoin(j);
            j = new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            sq.addJoin(j);
            j = new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            sq.addJoin(j);
            sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
            sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
            sq.addSelectColumn(Column.getColumn("TaskToCollection", "TASK_ID"));
            sq.addSelectColumn(Column.getColumn("TaskToCollection", "COLLECTION_ID"));
            Criteria crit = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), Long.valueOf(custId), QueryConstants.EQUAL);
            ArrayList collStatus = new ArrayList();
            collStatus.add(Integer.valueOf(75));
            collStatus.add(Integer.valueOf(5));
            Criteria crit1 = new Criteria(Column.getColumn("CollectionStatus", "STATUS"), collStatus.toArray(), QueryConstants.NOT_IN);
            sq.setCriteria(crit.and(crit1));
            dataObject = SyMUtil.getPersistence().get(sq);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return dataObject;
    }

    /**
     * Removes an APD task and the data kept for its collection. The collection id is read before
     * the transaction begins. Inside it, the steps run in this order: remove the scheduled
     * Wake-on-LAN task, pass request 6 with the collection and user to ConfigRequestHandler,
     * delete the collection data directory, delete the CollnPatchVersion rows and regenerate that
     * XML for the customer, delete troubleshooting export data, remove the alert schedules, then
     * delete the TaskDetails row and commit. Any exception triggers a rollback and is only logged.
     */
    public static void deleteAutomatePatchTask(Long taskID) {
        TransactionManager transactionManager = SyMUtil.getUserTransaction();
        try {
            Long collectionId = new PatchConfigUtil().getCollectionIdFromTask(taskID);
            Properties props = new Properties();
            props.put("collectionId", collectionId);
            transactionManager.begin();
            long userId = 0L;
            // Without a user id from the auth API, the request carries userID 0.
            if (null != ApiFactoryProvider.getAuthUtilAccessAPI().getUserID()) {
                userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID().longValue();
            }
            props.put("userID", Long.valueOf(userId));
            ConfigRequestHandler crh = new ConfigRequestHandler();
            Long scheduleWOLTaskId = new ConfigurationUtilCore().getScheduleTaskIdFromCollectionId(collectionId);
            // When no scheduled task id is found for the collection, the removal is skipped.
            if (scheduleWOLTaskId != null) {
                SchedulerInfo.getInstance().removeScheduleForTask(scheduleWOLTaskId);
            }
            props.put("userID", Long.valueOf(userId));
            props = crh.handleRequest(6, props);
            // The customer id is read from the task here, while the TaskDetails row still exists,
            // because that row is deleted at the end.
            Long customerId = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskID);
            String collnDataDirStr = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collectionId);
            File collDataDir = new File(collnDataDirStr);
            // The directory is deleted only if it exists, so a collection with no data directory
            // passes this step.
            if (collDataDir.exists()) {
                ApiFactory.getFileAccessAPI().deleteDirectory(collnDataDirStr);
            }
            Criteria collPatchVersionCrit = new Criteria(Column.getColumn("CollnPatchVersion", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
            SyMUtil.getPersistence().delete(collPatchVersionCrit);
            PatchUtil.getInstance().generateCollnPatchVersionXML(customerId);
            DeploymentTroubleshootingUtil.getInstance().deleteDeploymentTSExportData(collectionId);
            // The failure and report alert schedules are separate scheduler tasks whose ids sit in
            // the AlertSettingsForAPD row. Each one is removed only when its id is set.
            DataObject dobj = APDAlertsUtil.getTaskNotifyDo(taskID);
            if (!dobj.isEmpty()) {
                Long failureNotifyTaskId = (Long) dobj.getRow("AlertSettingsForAPD").get("FAILURE_NOTIFY_TASK_ID");
                if (failureNotifyTaskId != null) {
                    SchedulerInfo.getInstance().removeScheduleForTask(failureNotifyTaskId);
                    logger.log(Level.INFO, "[Notification]deleteTask : alert Failure task " + failureNotifyTaskId + " has been delete for parent taskID :" + taskID);
                    actionLogger.log(Level.INFO, "[Notification]deleteTask : alert Failure task " + failureNotifyTaskId + " has been delete for parent taskID :" + taskID);
                }
                Long reportNotifyTaskId = (Long) dobj.getRow("AlertSettingsForAPD").get("REPORT_NOTIFY_TASK_ID");
                if (reportNotifyTaskId != null) {
                    SchedulerInfo.getInstance().removeScheduleForTask(reportNotifyTaskId);
                    logger.log(Level.INFO, "[Notification]deleteTask : alert daily task " + reportNotifyTaskId + " has been delete for parent taskID :" + taskID);
                    actionLogger.log(Level.INFO, "[Notification]deleteTask : alert daily task " + reportNotifyTaskId + " has been delete for parent taskID :" + taskID);
                }
            }
            // Deleting TaskDetails comes last so that every lookup by task id above still finds
            // the task.
            Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, QueryConstants.EQUAL);
            DataAccess.delete(crit);
            transactionManager.commit();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
            logger.log(Level.INFO, "Exception occurred while deleting task for apd with taskId=" + taskID);
            try {
                transactionManager.rollback();
            } catch (SystemException | IllegalStateException ex) {
                logger.log(Level.SEVERE, "Rollback failed for delete APD task.");
            }
        }
    }

    /**
     * Removes CollectionToPatch rows from APD collections when the patch's PMPatchType TYPE
     * matches critValue on the given platform, then regenerates the collection-to-patch XML with
     * Boolean.FALSE for those collections. The operator code is 9, or 8 when updateType is 1, so
     * the same critValue selects patch types under two different comparisons. Rows are deleted
     * from the fetched DataObject and written by a single update call. On an exception, the rows
     * stay in place if that update was not reached.
     */
    public static void removePatchesForAPDTask(int updateType, int platform, Object[] critValue) {

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            Join collToPatchJoin = new Join("TaskToCollection", "CollectionToPatch", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            sq.addJoin(collToPatchJoin);
            Join updateTypeJoin = new Join("CollectionToPatch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
            sq.addJoin(updateTypeJoin);
            int queryConstant = 9;
            if (updateType == 1) {
                queryConstant = 8;
            }
            Criteria patchTypeCrit = new Criteria(Column.getColumn("PMPatchType", "TYPE"), critValue, queryConstant);
            Criteria pfPatchCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), new Integer(platform), QueryConstants.EQUAL);
            sq.setCriteria(patchTypeCrit.and(pfPatchCrit));
            sq.addSelectColumn(Column.getColumn("CollectionToPatch", "*"));
            DataObject collDO = SyMUtil.getPersistence().get(sq);
            if (!collDO.isEmpty()) {
                // Built from the fetched rows, so it holds only collections that had at least one
                // matching patch.
                ArrayList collList = EPMPatchUtil.getInstance().getColumnValuesAsList(collDO, "CollectionToPatch", "COLLECTION_ID");
                for (int i = 0; i < collList.size(); i++) {
                    Long collId = (Long) collList.get(i);
                    Criteria crit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
                    // The criteria apply to the fetched DataObject, which holds only the matching
                    // rows, so the other patches of the collection are not touched.
                    collDO.deleteRows("CollectionToPatch", crit);
                }
                SyMUtil.getPersistence().update(collDO);
                PatchUtil patchUtil = PatchUtil.getInstance();
                logger.log(Level.INFO, "Modifying APD collection version after DB settings change for collections: " + collList);
                patchUtil.generateCollToPatchXML(collList, Boolean.FALSE);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
            logger.log(Level.INFO, "Unable to remove patches for apd collection");
        }
    }

    /**
     * Selects APD tasks with no TaskToCustomerRel row, detected as a null CUSTOMER_ID through the
     * LEFT join, and deletes them one by one through deleteAutomatePatchTask. That method commits
     * or rolls back per task and handles its own exceptions, so the loop goes on to the next task
     * after a failed delete.
     */
    public static void deleteAPDTaskForCustomers(Long customerId) {
        try {
            logger.log(Level.INFO, "APD Task is going to delete for customer-", customerId);
            SelectQuery query = new SelectQueryImpl(Table.getTable("APDTasks"));
            query.addJoin(new Join("APDTasks", "TaskToCustomerRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID"), null, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("APDTasks", "TASK_ID"));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            ArrayList taskList = new ArrayList();
            Long taskId = null;
            if (!dobj.isEmpty()) {
                Iterator itr = dobj.getRows("APDTasks");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    taskId = (Long) r.get("TASK_ID");
                    taskList.add(taskId);
                }
            }
            logger.log(Level.INFO, "Tasks for customer is-", taskList);
            if (taskList.size() > 0) {
                for (int index = 0; index < taskList.size(); index++) {
                    taskId = (Long) taskList.get(index);
                    deleteAutomatePatchTask(taskId);
                }
            }
            logger.log(Level.INFO, "APD Task created by Customer is deleted successfully for customerid-", customerId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
            logger.log(Level.INFO, "Exception occurred while apd deleting task for customer");
        }
    }

    /**
     * Reads ENABLE_BIOS_FOR_APD from the patch DB parameters and falls back to the static crawler
     * parameter when that is null. Returns false when both are null. Boolean.valueOf yields true
     * only for "true" in any letter case, so any other text gives false.
     */
    public static boolean getBiosStatusForAPD() {

        boolean enableBios = Boolean.FALSE;
        String biosStatus = PatchUtil.getInstance().getPatchDBParameter("ENABLE_BIOS_FOR_APD");
        if (biosStatus == null) {
            biosStatus = DBCrawlerSyncUtil.getStaticCrawlerParam("ENABLE_BIOS_FOR_APD");
        }
        if (biosStatus != null) {
            enableBios = Boolean.valueOf(biosStatus);
        }

        return enableBios;
    }

    /**
     * Returns true when an APD task with this id exists and its TaskDetails TYPE is 18. A task of
     * another type, a missing task or a failing query gives false.
     */
    public static boolean isAPDTaskPresent(Long taskId) throws Exception {
        boolean taskPresent = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("APDTasks"));
            query.addJoin(new Join("APDTasks", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("APDTasks", "*"));
            Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TYPE"), Integer.valueOf(18), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId, QueryConstants.EQUAL));
            query.setCriteria(crit);
            DataObject dataObject = DataAccess.get(query);
            if (!dataObject.isEmpty()) {
                taskPresent = true;
            } else {
                taskPresent = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskPresent;
    }

    /**
     * Applies a deployment type and template to the task's collection and then republishes it. The
     * type is saved first. Type 1 deletes any CollnToDeployTemplate row and the collection's
     * scheduled Wake-on-LAN task. Any other type with a templateId other than -1 inserts or
     * updates the template mapping and handles Wake-on-LAN according to the template. The config
     * data files are then rebuilt in the collection directory, and the collection and target
     * versions are updated. Returns true only after every step finishes.
     */
    public boolean changeDeploymentSettingsForAPDTask(Long taskID, int deploymentType, Long templateId) {
        boolean policyChanged = false;
        try {
            apdlogger.log(Level.INFO, "Entering into changeDeploymentSettingsForAPDTask util for:" + taskID);

            Long collectionId = new PatchConfigUtil().getCollectionIdFromTask(taskID);
            // Read before any change, so the branch below knows whether to insert a new mapping
            // row or update the existing one.
            DataObject collnToTemplateDO = DeploymentTemplateHandler.getCollectionToTemplateDO(collectionId);

            DeploymentUtils.getInstance().addOrUpdateCollnToDeploymentType(deploymentType, collectionId);

            if (deploymentType != 1) {
                // A templateId of -1 leaves the mapping and the Wake-on-LAN schedule as they were,
                // yet the files and versions below are still regenerated. A null templateId fails
                // the unboxing here and the method returns false.
                if (templateId.longValue() != -1L) {
                    if (collnToTemplateDO.isEmpty()) {
                        collnToTemplateDO = SyMUtil.getPersistence().constructDataObject();

                        Row deployTemplateRow = new Row("CollnToDeployTemplate");
                        deployTemplateRow.set("TEMPLATE_ID", templateId);
                        deployTemplateRow.set("COLLECTION_ID", collectionId);

                        collnToTemplateDO.addRow(deployTemplateRow);
                        SyMUtil.getPersistence().add(collnToTemplateDO);
                    } else {
                        Row deployTemplateRow = collnToTemplateDO.getRow("CollnToDeployTemplate");
                        deployTemplateRow.set("TEMPLATE_ID", templateId);
                        collnToTemplateDO.updateRow(deployTemplateRow);
                        SyMUtil.getPersistence().update(collnToTemplateDO);
                    }
                    Hashtable templateDetails = this.tempHandler.getTemplateDetailsHash(templateId);
                    Integer WolCheck = this.tempHandler.getPreDeploymentWOL(templateDetails);
                    // A value of 1 creates the Wake-on-LAN config task. Any other value removes
                    // the collection's existing scheduled task.
                    if (WolCheck.intValue() == 1) {
                        new WolConfigHandler().createWOLConfigTask(collectionId);
                    } else {
                        Long scheduleTaskId = new ConfigurationUtilCore().getScheduleTaskIdFromCollectionId(collectionId);
                        SchedulerInfo.getInstance().removeScheduleForTask(scheduleTaskId);
                    }
                }
            } else {
                SyMUtil.getPersistenceLite()
                        .delete(new Criteria(Column.getColumn("CollnToDeployTemplate", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));

                SchedulerInfo.getInstance().removeScheduleForTask(new ConfigurationUtilCore().getScheduleTaskIdFromCollectionId(collectionId));
            }
            // Runs for every deployment type. The data files are written before the collection and
            // target versions are updated.
            List configDOList = ConfigUtilCore.getConfigurations(collectionId);
            Long customerID = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskID);
            String collnDataDir = DCMetaDataUtil.getInstance().checkAndCreateCollnDir(customerID, collectionId);
            new ConfigHandlerCore().createConfigDataFiles(configDOList, collnDataDir);
            new ConfigHandlerCore().updateCollectionVersion(collectionId, Boolean.TRUE);
            new ConfigHandlerCore().updateTargetVersion(collectionId, Boolean.TRUE, Boolean.TRUE);
            policyChanged = true;

            apdlogger.log(Level.INFO, "Exit from changeDeploymentSettingsForAPDTask util for:" + taskID);
        } catch (Exception e) {
            policyChanged = false;
            apdlogger.log(Level.WARNING, "Exception occurred while changing deployment for task:" + taskID);
            e.printStackTrace();
        }
        return policyChanged;
    }

    /**
     * Stores dt as the END_TIME of the task's collection and brings the collection back into
     * action. Elsewhere in this class, END_TIME is read as seconds with -1 for no expiry. For
     * deployment type 1, the CollnActivePeriod row is deleted instead of written. Then the
     * collection is taken off the suspended list, Wake-on-LAN tasks and alerts resume, versions
     * and XML are regenerated, and the status is refreshed. Returns false on any failure, possibly
     * after some of these steps have already run.
     */
    public static boolean changeExpirySettingsForAPDTask(Long taskId, Long dt) {
        boolean expirySettingsChanged = false;
        try {
            Long collectionID = new PatchConfigUtil().getCollectionIdFromTask(taskId);
            int deploymentType = CollectionUtil.getDeploymentTypeForCollectionId(collectionID.longValue());

            apdlogger.log(Level.INFO, "Entering into changeExpirySettingsForAPDTask util for taskID:" + taskId);

            DataObject collnActivePeriod = CollectionUtil.getCollnActivePeriod(collectionID.longValue());
            if (deploymentType != 1) {
                if (collnActivePeriod.isEmpty()) {
                    collnActivePeriod = SyMUtil.getPersistence().constructDataObject();

                    Row collnActivePeriodRow = new Row("CollnActivePeriod");
                    collnActivePeriodRow.set("COLLECTION_ID", collectionID);
                    collnActivePeriodRow.set("END_TIME", dt);

                    collnActivePeriod.addRow(collnActivePeriodRow);
                    SyMUtil.getPersistence().add(collnActivePeriod);
                } else {
                    // The existing row is changed in place. Setting COLLECTION_ID again keeps the
                    // same key.
                    Row collnActivePeriodRow = collnActivePeriod.getRow("CollnActivePeriod");
                    collnActivePeriodRow.set("COLLECTION_ID", collectionID);
                    collnActivePeriodRow.set("END_TIME", dt);
                    collnActivePeriod.updateRow(collnActivePeriodRow);
                    SyMUtil.getPersistence().update(collnActivePeriod);
                }
            } else {
                apdlogger.log(Level.INFO, "Removing Active period for Publish only configuration");
                SyMUtil.getPersistenceLite()
                        .delete(new Criteria(Column.getColumn("CollnActivePeriod", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            }

            // deleteFromSuspendedCollnList returns a status as oldStatus. It is written back only
            // when the current status is 75, so a collection in any other status keeps that
            // status.
            int oldStatus = CollectionUtil.deleteFromSuspendedCollnList(collectionID.longValue());

            int currStatus = CollectionUtil.getCollectionStatus(collectionID.longValue());
            if (currStatus == 75) {
                CollectionUtil.updateCollectionStatus(collectionID.longValue(), oldStatus);
            }

            new PatchAPIUtil().resumeWOLTasks(collectionID);

            APDAlertsUtil.resumeAlertForAPDTask(taskId);
            ConfigHandler.getInstance().updateVersionsAndGenerateXml(new ArrayList(Arrays.asList(new Long[]{collectionID})));
            CollectionStatusHandler.getInstance().refreshCollectionStatus(collectionID.longValue());
            expirySettingsChanged = true;
            apdlogger.log(Level.INFO, "Exit from changeExpirySettingsForAPDTask util for taskID:" + taskId);
        } catch (Exception e) {
            expirySettingsChanged = false;
            apdlogger.log(Level.WARNING, "Exception occurred while changing expiry settings for task:" + taskId);
            e.printStackTrace();
        }
        return expirySettingsChanged;
    }

    /**
     * Decides whether the logged-in user may act on the task. Users in the All_Managed_Computer
     * role pass at once. For everyone else, setscopeDetails fills scopeDetails, and the check
     * passes only when the task's creator is in neither adminUserList nor excludeROCGUserID and
     * the task's collection is not in excludecollID. A list missing from scopeDetails makes
     * contains throw, and exceptions reach the caller.
     */
    public static boolean validateTargetScopeForAPDTask(Long taskID) throws Exception {
        boolean isAdmin = DMUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), "All_Managed_Computer");
        if (isAdmin) {
            return true;
        }
        Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        Long loginID = DMUserHandler.getLoginId("PatchMgmt");

        PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
        long collectionId = patchConfigUtil.getCollectionIdFromTask(taskID);

        HashMap scopeDetails = new HashMap();
        ViewConfigTableRetrieverAction viewConfig = new ViewConfigTableRetrieverAction();
        viewConfig.setscopeDetails(loginID, userID, scopeDetails);

        ArrayList adminUserList = (ArrayList) scopeDetails.get("adminUserList");
        ArrayList excludeROCGUserList = (ArrayList) scopeDetails.get("excludeROCGUserID");
        ArrayList excludeCollList = (ArrayList) scopeDetails.get("excludecollID");
        Long taskCreatedUser = new PatchConfigUtil().getUserIdForTask(taskID);

        // Example: if the creator's user id 7 is listed in adminUserList, the result is false even
        // when the collection is not excluded.
        return (!adminUserList.contains(taskCreatedUser)) && (!excludeROCGUserList.contains(taskCreatedUser)) && (!excludeCollList.contains(Long.valueOf(collectionId)));
    }

    /**
     * Suspends the task's collection, then its Wake-on-LAN tasks, then its alerts, and finally
     * sets TaskDetails STATUS to SUSPENDED with the current time as modifiedTime. Returns true on
     * success. Any failure is logged and rethrown as a DCAPIException with INTERNAL_ERROR and the
     * original message, and steps already done stay in effect.
     */
    public static boolean suspendAPDTask(Long taskID) throws DCAPIException {
        apdlogger.log(Level.INFO, "Entering into Suspend apd task util for:" + taskID);
        boolean taskSuspended = false;
        try {
            long collectionId = new PatchConfigUtil().getCollectionIdFromTask(taskID);

            // The task status is written last, so a failure midway leaves STATUS unchanged even
            // though the collection may already be suspended.
            new ConfigHandlerCore().suspendCollection(Long.valueOf(collectionId));
            WakeOnLANCoreUtil.getInstance().suspendWOLTasks(collectionId);
            apdlogger.log(Level.INFO, "Suspended the collection id as::" + collectionId);
            actionLogger.log(Level.INFO, "Suspended collection for  apd task id ::" + taskID + " and with collection id as::" + collectionId);
            new APDAlertsUtil().suspendAlertForAPDTask(taskID);
            Properties taskProp = new Properties();
            taskProp.put("STATUS", "SUSPENDED");
            Long time = new Long(System.currentTimeMillis());
            taskProp.put("modifiedTime", time);
            DeviceMgmtTaskUtil.getInstance().updateTaskDetails(taskID, taskProp);
            taskSuspended = true;

            apdlogger.log(Level.INFO, "Exit from suspend apd task util for:" + taskID);
            return taskSuspended;
        } catch (Exception exp) {
            logger.log(Level.INFO, "Exception while suspend task...", exp);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, exp.getMessage(), new String[0]);
        }
    }

    /**
     * Reverses suspendAPDTask. Collection and target versions are updated before the collection is
     * resumed, then Wake-on-LAN tasks and alerts resume, and TaskDetails STATUS becomes RUNNING
     * with a fresh modifiedTime. Failures surface as DCAPIException with INTERNAL_ERROR, and
     * earlier steps stay in effect.
     */
    public static boolean resumeAPDTask(Long taskID) throws DCAPIException {
        apdlogger.log(Level.INFO, "Entering into Resume apd task util for:" + taskID);
        boolean taskResumed = false;
        try {
            long collectionId = new PatchConfigUtil().getCollectionIdFromTask(taskID);

            ArrayList<Long> collnIDList = new ArrayList<>();
            collnIDList.add(Long.valueOf(collectionId));
            // The list holds only this collection, passed with the flags true, false, false.
            new ConfigHandlerCore().updateCollectionAndTargetVersions(collnIDList, true, false, false);
            new ConfigHandlerCore().resumeCollection(Long.valueOf(collectionId));

            new PatchAPIUtil().resumeWOLTasks(collectionId);

            apdlogger.log(Level.INFO, "Resumed the configuration with collection id as::" + collectionId);
            actionLogger.log(Level.INFO, "Resumed  Configuration for  apd task id ::" + taskID + " and with collection id as::" + collectionId);
            APDAlertsUtil.resumeAlertForAPDTask(taskID);
            Properties taskProp = new Properties();
            taskProp.put("STATUS", "RUNNING");
            Long time = new Long(System.currentTimeMillis());
            taskProp.put("modifiedTime", time);
            DeviceMgmtTaskUtil.getInstance().updateTaskDetails(taskID, taskProp);
            taskResumed = true;

            apdlogger.log(Level.INFO, "Exit from Resume apd task util for:" + taskID);
            return taskResumed;
        } catch (Exception exp) {
            logger.log(Level.INFO, "Exception while suspend task...", exp);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, exp.getMessage(), new String[0]);
        }
    }

    /**
     * Deletes the task through deleteAutomatePatchTask and then records event 123 with the task
     * name as the remark, the owner's user name and the customer id. If a lookup throws before the
     * delete, a stack trace is printed and false is returned.
     */
    public static boolean deleteAPDTask(Long taskId) {
        boolean deleteStatus = false;
        try {
            // The name, customer and owner are read before the task row is removed.
            String taskName = DeviceMgmtTaskUtil.getInstance().getTaskNamefromTaskID(taskId);
            Long customerId = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
            Long UserId = DeviceMgmtTaskUtil.getInstance().getUserIDFromTaskID(taskId);
            String owner = DMUserHandler.getUserNameFromUserID(UserId);
            deleteAutomatePatchTask(taskId);
            // Set before the event is logged, so a failure while adding the event still returns
            // true.
            deleteStatus = true;

            String i18n = "desktopcentral.webclient.admin.APDTask_deleted";
            Object remarksArgs = taskName;
            new DCEventLogUtil().addEvent(123, owner, null, i18n, remarksArgs, false, customerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleteStatus;
    }
     
    /**
     * Sends a push notification about an APD task to the users listed in PUSH_NOTIFY_USERS of the
     * AlertSettings row keyed by the task id. The title holds the task name cut at its last "__",
     * and the message is the collection's STATUS_COUNT_DESC. The custom payload carries the task
     * id as text, moduleId 9 and n_type prod. A null user value only writes a log line.
     */
    public static void sendOldAPDMobileNotification(Long parentTaskId) {
       
        JSONObject messageObject = new JSONObject();
        JSONObject customPayLoad = new JSONObject();
        try {
            logger.log(Level.INFO, "PatchConfigUtil::sendOldAPDMobileNotification - Started sendMobileNotification");
            Object userIdObject = DBUtil.getValueFromDB("AlertSettings", "ALERT_PARAM_ID", parentTaskId, "PUSH_NOTIFY_USERS");
            if(userIdObject != null) 
            {
                String userIds = (String)userIdObject;
                // Splits the comma list and drops empty pieces, so "12,,34," becomes [12, 34]. A
                // non-numeric piece throws NumberFormatException, which the catch logs, and
                // nothing is sent.
                List<Long> userIdList =  Stream.of(userIds.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
                String taskName = (String)DBUtil.getValueFromDB("TaskDetails", "TASK_ID", parentTaskId,"TASKNAME" );
                // Keeps the text before the last "__", so "Weekly__1" gives "Weekly". For a name
                // without "__", lastIndexOf returns -1 and substring throws, so no notification is
                // sent.
                taskName=taskName.substring(0,taskName.lastIndexOf("__"));
                Long collectionId = new PatchConfigUtil().getCollectionIdFromTask(parentTaskId);
                String message =(String)DBUtil.getValueFromDB("CollectionStatusSummary","COLLECTION_ID",collectionId,"STATUS_COUNT_DESC");
 
                messageObject.put("title", "Automated Patch Deployment - "+taskName );
                messageObject.put("message", message);
                customPayLoad.put("taskId",String.valueOf(parentTaskId));
                customPayLoad.put("moduleId",9);
                customPayLoad.put("n_type","prod");

                PushNotificationUtil.getInstance().sendPushNotification(userIdList, messageObject, customPayLoad);
                logger.log(Level.INFO, "PatchConfigUtil::sendOldAPDMobileNotification - Completed sendMobileNotification");
            } 
            else 
            {
                logger.log(Level.INFO, "PatchConfigUtil::sendOldAPDMobileNotification - Empty PushNotify Users");
            }   
        } catch (Exception e) { 
            logger.log(Level.WARNING, "Exception in PatchConfigUtil::sendOldAPDMobileNotification ", e);
        }    
    }


    /**
     * Delegates to DeploymentUtils.getDeadlineDetails with the flag set to true.
     */
    public static HashMap getAPDDeadlineDetails(Long collectionId) {
        return DeploymentUtils.getDeadlineDetails(collectionId, true);
    }

    /**
     * Makes sure the UpdatePatchCollnVersionTask scheduler exists and is enabled. An existing
     * scheduler is re-enabled only when it is disabled, and its settings are left alone. A missing
     * one is created with the PatchManagement work engine, operation type 5, the Hourly schedule
     * type with a period of 10 minutes and missed runs skipped, and is then enabled. A later call
     * finds it and changes nothing if it is already enabled.
     */
    public static void createAPDUpdateTargetVersionScheduler() {
        try {
            String schedulerName =  "UpdatePatchCollnVersionTask";
            String className = "com.me.uems.patch_mgmt.task.UpdatePatchCollnVersionTask";
            boolean scheduleExists  = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(schedulerName);
            if(scheduleExists) {
                boolean isDisabled = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled(schedulerName);
                if(isDisabled) {
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, schedulerName);
                }
            } else {
                HashMap schedulerProps = new HashMap();
                schedulerProps.put("workEngineId", "PatchManagement");
                schedulerProps.put("operationType", String.valueOf(5));
                schedulerProps.put("workflowName","UpdatePatchCollnVersionWorkFlow");
                schedulerProps.put("schedulerName", schedulerName);
                schedulerProps.put("taskName", schedulerName);
                schedulerProps.put("className", className);
                schedulerProps.put("description", "Update Patch Colln Version Task");
                schedulerProps.put("schType","Hourly");
                schedulerProps.put("timePeriod","10");
                schedulerProps.put("unitOfTime","minutes");
                schedulerProps.put("skip_missed_schedule","true");
                ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, schedulerName);
                logger.log(Level.INFO, "Scheduler created successfully for "+schedulerName );
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception thrown while creating UpdatePatchCollnVersionTask ", ex);
        }
    }
        
    /**
     * Sends resourceList to batchProcessingCheckAndUpdateAPDData in chunks of 100: the loop sends
     * size / 100 full chunks and a final call sends the rest. For example, 250 entries give
     * [0,100), [100,200) and [200,250); 200 entries give two full chunks and a final call with an
     * empty list; 50 entries give one call with [0,50). An empty list returns before any call.
     * Every chunk is copied into a new ArrayList, so the handler does not receive a subList view
     * of the caller's list.
     */
    public static void addEntryForExistingAPDResData(List<long[]> resourceList, Properties props) {
        String methodName = "addEntryForExistingAPDResData";
        try {
            if(resourceList.size() == 0) {
                return;
            }
            int size = resourceList.size();
            int splitLimit = 100;
            int splitStart = 0,splitEnd = splitLimit;
            int splitSize = size / splitLimit;

            for(int i=0;i<splitSize;i++) {
                List<long[]> subResourceList = new ArrayList(resourceList.subList(splitStart, splitEnd));

                new ResourceDeploymentSummaryGenHandler().batchProcessingCheckAndUpdateAPDData(subResourceList, props);
                
                splitStart = splitEnd;
                // splitEnd is not advanced after the last full chunk. The tail call below sets it
                // to size.
                if(i < splitSize-1) {
                    splitEnd += splitLimit;
                }
            }
            // The tail call runs even when the loop has already covered every entry.
            splitEnd = size;
            List<long[]> subResourceList = new ArrayList(resourceList.subList(splitStart, splitEnd));

            new ResourceDeploymentSummaryGenHandler().batchProcessingCheckAndUpdateAPDData(subResourceList, props);	
        } catch (Exception e) {
            logger.log(Level.SEVERE, methodName + " Exception while adding data for existing apd data: ",e );
        }
    }

    /**
     * Reads collectionID from props through its text form and starts the per-collection batch run.
     * A missing key becomes the text "null", and that text or any other non-numeric value makes
     * Long.valueOf throw NumberFormatException, which is logged.
     */
    public static void addPatchCountBatchProcessorForAPDCreation(List<long[]> resourceList, Properties props) {
        String methodName = "patchCountBatchProcessor";
        try {
            Long collectionID = Long.valueOf(String.valueOf(props.get("collectionID")));
            if(collectionID == null) {
                return;
            }
            APDCreationEntry(resourceList, collectionID, props);
        } catch (Exception e) {
            logger.log(Level.SEVERE, methodName + " Exception while initiating batch processing: ",e );
        }
    }

    /**
     * Finds the collection's task through TaskToCollection, then sends resourceList to
     * patchDeployedTimeForCollnUpdate with that collection and task in chunks of 250. It uses the
     * same full-chunks-then-tail scheme as addEntryForExistingAPDResData, so 600 entries give
     * [0,250), [250,500) and [500,600). An empty resourceList still leads to one call with an
     * empty list.
     */
    private static void APDCreationEntry(List<long[]> resourceList, Long collectionID, Properties props) {
        String methodName = "addEntry";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            selectQuery.addSelectColumn(new Column("TaskToCollection", "TASK_ID"));
            selectQuery.addSelectColumn(new Column("TaskToCollection", "COLLECTION_ID"));
            selectQuery.setCriteria(new Criteria(new Column("TaskToCollection", "COLLECTION_ID"),collectionID, QueryConstants.EQUAL));
            Long taskID = null;
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("TaskToCollection");
                while(iterator.hasNext()) {
                    Row tocRow = (Row)iterator.next();
                    taskID = ((Long)tocRow.get("TASK_ID")).longValue();
                }
            }
            // With no TaskToCollection row nothing is processed. With several rows, the last one
            // read supplies taskID.
            if(taskID == null) {
                return;
            }

            int size = resourceList.size();
            int splitLimit = 250;
            int splitStart = 0,splitEnd = splitLimit;
            int splitSize = size / splitLimit;

            for(int i=0;i<splitSize;i++) {
                List<long[]> subResourceList = new ArrayList(resourceList.subList(splitStart, splitEnd));

                new ResourceDeploymentSummaryGenHandler().patchDeployedTimeForCollnUpdate(subResourceList, collectionID, taskID);
                
                splitStart = splitEnd;
                if(i < splitSize-1) {
                    splitEnd += splitLimit;
                }
            }
            splitEnd = size;
            List<long[]> subResourceList = new ArrayList(resourceList.subList(splitStart, splitEnd));

            new ResourceDeploymentSummaryGenHandler().patchDeployedTimeForCollnUpdate(subResourceList, collectionID, taskID);	
        } catch (Exception e) {
            logger.log(Level.SEVERE, methodName + " Exception while initiating batch processing: ",e );
        }
    }

    /**
     * Returns the newest ADDED_TIME among the collection's CollectionToPatch rows, converted from
     * seconds to milliseconds. Returns the current time when the collection has no rows or the
     * query fails. The sort column is built with its ascending flag false, so the first row holds
     * the largest ADDED_TIME.
     */
    public static long getLastPatchAddedTimeForAPD(long collectionID) {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
        selectQuery.addSelectColumn(new Column(null, "*"));
        SortColumn sortColumn = new SortColumn(Column.getColumn("CollectionToPatch", "ADDED_TIME"), false);
        selectQuery.addSortColumn(sortColumn);
        Criteria criteria = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), Long.valueOf(collectionID), QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccess.get(selectQuery);

            logger.log(Level.FINEST, "getLastPatchAddedTimeForAPD SelectQuery : {0} and DataObject : {1}", new Object[]{selectQuery, dataObject});

            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("CollectionToPatch");
                // The stored value must parse as an int; otherwise the catch leads to the current
                // time being returned. For example, an ADDED_TIME of 1000 returns 1000000.
                return Integer.parseInt(row.get("ADDED_TIME").toString()) * 1000L;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getLastPatchAddedTimeForAPD : ", e);
        }
        return System.currentTimeMillis();
    }


    /**
     * Builds, without running it, a subquery aliased SubTable. It lists COLLECTION_ID and, as
     * COLLECTION_PATCH, the PATCHID of patches in the given collections that pass the customer's
     * approval setting. A patch passes when PATCH_APPROVAL is true and its CustomerPatchStatus
     * STATUS_ID is 211, or when PATCH_APPROVAL is false or null and it has no CustomerPatchStatus
     * row. SupersedeUtil.joinSupersedeExtension adds its join on PATCHID before the criteria are
     * set.
     */
    public DerivedTable getDerivedTableForAPDCollection(Long[] collectionList){

        PatchUtil.getInstance().SupportedPatchTypes();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));

        selectQuery.addJoin(new Join("CollectionToPatch", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

        // The status row must match on both patch and customer, so a status recorded for another
        // customer does not count.
        Criteria joinCriteria = new Criteria(new Column("CollectionToPatch", "PATCHID"),new Column("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
        joinCriteria = joinCriteria.and( new Criteria(new Column("CollnToCustomerRel", "CUSTOMER_ID"), new Column("CustomerPatchStatus", "CUSTOMER_ID"), QueryConstants.EQUAL)); 
        selectQuery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", joinCriteria, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("CollnToCustomerRel", "GeneralPatchSettings", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
        SupersedeUtil.joinSupersedeExtension(selectQuery, "CollectionToPatch", "PATCHID", UnaryOperator.identity());

        Criteria manualApprovCriteria = new Criteria(new Column("GeneralPatchSettings", "PATCH_APPROVAL"), Boolean.TRUE, QueryConstants.EQUAL);//when patch requires approval 
        manualApprovCriteria = manualApprovCriteria.and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), QueryConstants.EQUAL));

        Criteria  autoApprovCriteria = new Criteria(new Column("GeneralPatchSettings", "PATCH_APPROVAL"), Boolean.FALSE, QueryConstants.EQUAL);
        // A customer with no GeneralPatchSettings row gets a null PATCH_APPROVAL through the LEFT
        // join and is handled like approval off.
        autoApprovCriteria = autoApprovCriteria.or(new Criteria(new Column("GeneralPatchSettings", "PATCH_APPROVAL"), null, QueryConstants.EQUAL));

        autoApprovCriteria = autoApprovCriteria.and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL));

        Criteria cpsCriteria = manualApprovCriteria.or(autoApprovCriteria);

        // collectionList goes straight into the IN criteria and bounds which collections the
        // subquery can return.
        selectQuery.setCriteria(new Criteria(new Column("CollectionToPatch", "COLLECTION_ID"),collectionList, QueryConstants.IN).and(cpsCriteria));

        selectQuery.addSelectColumn(new Column("CollectionToPatch", "COLLECTION_ID", "COLLECTION_ID"));
        selectQuery.addSelectColumn(new Column("CollectionToPatch", "PATCHID", "COLLECTION_PATCH"));


        return new DerivedTable("SubTable", selectQuery);
    }
    
    /**
     * Finds APD collections whose END_TIME is not -1 and lies before the current time, and whose
     * CollectionStatus STATUS is none of 5, 75, 15, 25, 1 or 9. For every matching task, its
     * alerts are suspended and sendMailAlertForExpired is called. A failure on one task stops the
     * loop for the remaining tasks, and the exception is logged.
     */
    public static void processForExpiredApdCollections(){
        try{
        	SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CollectionStatus"));
        	query.addJoin(new Join("CollectionStatus", "CollnActivePeriod", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        	query.addJoin(new Join("CollectionStatus", "TaskToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
       
        	Criteria criteria = new Criteria(Column.getColumn("CollnActivePeriod", "END_TIME"), -1, QueryConstants.NOT_EQUAL);
        	// END_TIME is compared in seconds, so the clock is divided by 1000; a current time of
        	// 5000000 ms compares as 5000.
        	criteria = criteria.and(new Criteria(Column.getColumn("CollnActivePeriod", "END_TIME"), System.currentTimeMillis()/1000, QueryConstants.LESS_THAN));
        	criteria = criteria.and(new Criteria(Column.getColumn("CollectionStatus", "STATUS"), new Object[]{Integer.valueOf(5), Integer.valueOf(75), Integer.valueOf(15), Integer.valueOf(25), Integer.valueOf(1), Integer.valueOf(9)},QueryConstants.NOT_IN));
        	query.setCriteria(criteria);
        	query.addSelectColumn(Column.getColumn("TaskToCollection", "TASK_ID"));
        	DataObject dataObject = SyMUtil.getPersistence().get(query);

        	if(dataObject != null && ! dataObject.isEmpty()){
        		Iterator rows = dataObject.getRows("TaskToCollection");
        		while(rows.hasNext()){
        			Row row = (Row) rows.next();
        			Long taskId = (Long) row.get("TASK_ID");
        			(new APDAlertsUtil()).suspendAlertForAPDTask(taskId); 
        			(new PatchConfigUtil()).sendMailAlertForExpired(taskId);                   
        		}
        	}
        }catch(Exception e){
            logger.log(Level.WARNING, "Caught exception while processing for expired APD collection.", e);
        }
    }
    
}
