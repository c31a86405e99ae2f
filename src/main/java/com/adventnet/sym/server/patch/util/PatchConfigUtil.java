/*
 * Patch-management helpers for APD tasks, collections and per-computer patch status, all working
 * through the persistence API, DataAccess or RelationalAPI with a connection and DataSet closed in
 * a finally block. One group of methods stores task and collection settings (update types,
 * severities, alerts, deadline, reboot policy, window, deployment type) as upserts keyed by task
 * or collection id. Another keeps status tables in step: addOrUpdateInstallPatchStatus writes
 * InstallPatchStatus, addOrUpdateResDeployStatus derives ResourceDeploymentStatus from it through
 * getdeploymentStatus, and updateInstallPatchStatusAfterScan reconciles it with the
 * AffectedPatchStatus rows of a scan. The graph methods start from base scope criteria, fold in
 * filters (the list forms through addCriteria) and sort grouped counts into maps. Apart from
 * loggers the class keeps no mutable state, and most methods log a failure and return a default
 * such as 0, null or an empty collection instead of throwing.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.uems.patch_mgmt.deployment.common.DeploymentUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import java.util.Arrays;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.filter.TargetHandler;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import org.json.JSONObject;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.me.uems.patch_mgmt.deployment.test_group.core.TestGroupHandler;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import com.adventnet.ds.query.GroupByClause;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Set;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.adventnet.sym.server.patch.filter.EolSystemsViewFilterHandler;
import java.util.stream.Collectors;
import com.adventnet.ds.query.DerivedColumn;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import java.util.regex.Pattern;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Map;
import com.me.devicemanagement.framework.webclient.export.ExportSettingsUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.uems.patch_mgmt.deployment.apd.util.APDAlertsUtil;
import com.me.uems.patch_mgmt.deployment.apd.util.APDReportUtil;
import java.util.stream.Stream;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.ds.query.QueryConstructionException;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import java.io.File;

public class PatchConfigUtil {

    /**
     * Main log target; most catch blocks in this class write here at INFO and then return a
     * default value instead of rethrowing.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Static handle on the same logger name as apdlogger; only the download-time lookup for new
     * collections writes to it.
     */
    private static Logger autopatchlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    /**
     * Instance handle on that same logger, used when populateCollectionToPatch skips the download
     * because direct download is enabled.
     */
    private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    /**
     * Records the download started by populateCollectionToPatch, with the patch list and the
     * system user name.
     */
    private Logger actionLogger = Logger.getLogger("PatchActionLogger"); //No I18N
    private Logger configActionLog = Logger.getLogger("ConfigActionLogger"); //No I18N
    private static final Integer DELETE_COLLECTION_LOCK = new Integer(1);

    /**
     * Reads PLATFORM_ID from the task's APDTasks row. The result starts at 1 and keeps that value
     * when the task has no row or the lookup throws, so callers cannot tell a real platform 1 from
     * a missing task.
     */
    public int getTaskPlatForm(Long taskId) {
        int platFormID = 1;
        try {
            Persistence per = SyMUtil.getPersistence();
            String tName = "APDTasks";

            // Matches the one task id; getFirstRow below takes the first row if several came back.
            Criteria criteria = new Criteria(Column.getColumn("APDTasks", "TASK_ID"), taskId, 0);
            DataObject taskDO = SyMUtil.getPersistence().get("APDTasks", criteria);
            if (!taskDO.isEmpty()) {
                Row taskRow = taskDO.getFirstRow("APDTasks");
                platFormID = (Integer) taskRow.get("PLATFORM_ID");
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
        return platFormID;
    }

    /**
     * Links a task to one update type by inserting an APDTaskToUpdates row with STATUS true.
     * Nothing checks for an existing link, and any failure of the insert is logged at INFO and
     * dropped, so the caller learns nothing about it.
     */
    public void addToTaskToUpdates(Long taskId, Integer updateId) {
        try {
            boolean needUpdate = true;
            // Update id 4 is gated by the definition-update feature flag: when the flag is off the
            // link is not written at all, while every other update id is written unconditionally.
            // Since updateId is an Integer, a null value throws on this comparison and lands in
            // the catch below.
            if (updateId == 4) {
                needUpdate = PatchFeatureFlags.getInstance().isDefinitionUpdateAllowed();
            }
            if (needUpdate) {
                // A fresh DataObject per call holds only this row, so add inserts exactly one
                // record.
                DataObject updateDO = SyMUtil.getPersistence().constructDataObject();
                Row updateRow = new Row("APDTaskToUpdates");
                boolean status = true;
                updateRow.set("TASK_ID", taskId);
                updateRow.set("UPDATE_ID", updateId);
                updateRow.set("STATUS", status);
                updateDO.addRow(updateRow);
                SyMUtil.getPersistence().add(updateDO);
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
    }

    /**
     * To add the specified severities to the tasks for the updates selected.
     *
     * @param taskId
     * @param updatedId For checking the severity for that update
     * @param severityId
     * @param status Whether enabled or not
     */
    public void addToTaskToSeverities(Long taskId, Integer updatedId, Integer severityId, Boolean status) {
        try {
            // One insert per call with no lookup of an existing row for the same task, update and
            // severity; exceptions from the insert are only logged.
            DataObject severityDO = SyMUtil.getPersistence().constructDataObject();
            Row severityRow = new Row("APDTaskToSeverity");
            severityRow.set("TASK_ID", taskId);
            severityRow.set("UPDATE_ID", updatedId);
            severityRow.set("SEVERITY_ID", severityId);
            severityRow.set("STATUS", status);
            severityDO.addRow(severityRow);
            SyMUtil.getPersistence().add(severityDO);
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
    }

    /**
     * Return the list of applications for the taskId.
     *
     * @param taskId
     * @param appType
     * @return list of application ids
     */
    public Integer[] getApplicationsForTask(Long taskId, Integer appType) {
        // Stays null, not an empty array, when the task has no rows for the app type or the lookup
        // fails; callers must check for null.
        Integer appList[] = null;
        ArrayList<Integer> appArrList = null;
        try {
            DataObject applicationDO = DeploymentUtil.getAPDApplicationDO(taskId, appType);
            if (!applicationDO.isEmpty()) {
                // Rows are read in the order the DataObject returns them, and each PRODUCT_ID
                // becomes one entry of the array.
                Iterator it = applicationDO.getRows("APDTaskToApplications");
                int appntCount = applicationDO.size("APDTaskToApplications");
                appArrList = new ArrayList<>();
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    appArrList.add((Integer) r.get("PRODUCT_ID"));
                }
                appList = appArrList.toArray(new Integer[0]);
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
        return appList;
    }

    /**
     * Converts the raw list to a Long array and asks EPMPatchUtil for the PatchDependencies rows
     * of those patches. Every element must be a Long; another type fails the cast, and that
     * failure, like any other, is logged at SEVERE and rethrown as SyMException 1002 with the
     * original cause.
     */
    public DataObject getDependenciesPatchDO(ArrayList patchList) throws SyMException {
        DataObject patchDependenciesDO = null;
        try {
            int size = patchList.size();
            ArrayList<Long> patchIdsLongList = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                patchIdsLongList.add((Long) patchList.get(i));
            }
            Long[] patchIDs = patchIdsLongList.toArray(new Long[0]);
            logger.log(Level.INFO, "Getting Dependencies patches for " + patchList);
            patchDependenciesDO = EPMPatchUtil.getInstance().getPatchDependenciesDOForPatchIDs(patchIDs);
            return patchDependenciesDO;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while getting the Dependencies Patch DataObject: ", e);
            throw new SyMException(1002, e.getMessage(), e);
        }
    }

    /**
     * @param: Collection Id
     * @return: DataObject for all the InstallPatchConfig,Dependencies etc.;
     * @throws: SyMException
     */
    public DataObject getDependenciesPatchDO(Long collectionID) throws SyMException {
        // Builds an in-memory DataObject for the collection's patch config: the collection's
        // InstallPatchConfig rows are loaded, pruned, and then the dependency rows of their
        // patches are merged in. Nothing is written to the database by this method.
        DataObject patchDependenciesDO = null;
        DataObject tempDO = null;
        try {
            Persistence persistence = null;
            persistence = SyMUtil.getPersistence();
            //geting the InstallPatchConfig records for the collection id;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            Join join1 = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            Join join2 = new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            Column col1 = Column.getColumn("Collection", "COLLECTION_ID");
            Column col2 = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
            Column col3 = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID");
            Column col4 = Column.getColumn("InstallPatchConfig", "PATCH_ID");
            Column col5 = Column.getColumn("InstallPatchConfig", "INSTALL_PATCH_ID");
            Column col6 = Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID");
            selectQuery.addSelectColumn(col1);
            selectQuery.addSelectColumn(col2);
            selectQuery.addSelectColumn(col3);
            selectQuery.addSelectColumn(col4);
            selectQuery.addSelectColumn(col5);
            selectQuery.addSelectColumn(col6);
            Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, 0);
            selectQuery.setCriteria(criteria);
            // Holds the Collection, CfgDataToCollection and InstallPatchConfig rows of the one
            // collection id.
            patchDependenciesDO = persistence.get(selectQuery);
            //geting the Dependency patches of patches of present in the patchDependenciesDO;
            Object[] patchIDS = EPMPatchUtil.getInstance().getColumnValues(patchDependenciesDO, "InstallPatchConfig", "PATCH_ID");
            // tempDO holds the PatchDependencies rows of the collection's patches; its PATCHID
            // column lists the patches that have dependencies.
            tempDO = EPMPatchUtil.getInstance().getPatchDependenciesDOForPatchIDs(patchIDS);
            Object[] deppatchIDS = EPMPatchUtil.getInstance().getColumnValues(tempDO, "PatchDependencies", "PATCHID");
            Criteria tempCri = null;
            // deppatchIDS is null when none of the collection's patches has a dependency row; then
            // the criteria uses code 1 against null and the Collection rows themselves are also
            // removed from the object.
            if (deppatchIDS != null) {
                tempCri = new Criteria(new Column("InstallPatchConfig", "PATCH_ID"), deppatchIDS, 9);
            } else {
                tempCri = new Criteria(new Column("InstallPatchConfig", "PATCH_ID"), null, 1);
                patchDependenciesDO.deleteRows("Collection", (Criteria) null);
            }
            // For each InstallPatchConfig row picked by tempCri (the code-9 test against the
            // dependency-owning patch ids, or the null test above) the matching
            // CfgDataToCollection link row is removed from the object, while the links of the
            // other rows stay.
            Iterator it = patchDependenciesDO.getRows("InstallPatchConfig", tempCri);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long cfgDataId = (Long) r.get("CONFIG_DATA_ID");
                Criteria delCri = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), cfgDataId, 0);
                patchDependenciesDO.deleteRows("CfgDataToCollection", delCri);
            }
            //deleting all InstallPatchConfig rows of the collection;
            patchDependenciesDO.deleteRows("InstallPatchConfig", (Criteria) null);
            ((WritableDataObject) patchDependenciesDO).clearOperations();
            // After clearOperations on the pruned object, the dependency rows of tempDO are merged
            // in, so the result carries the remaining link rows together with the
            // PatchDependencies data.
            patchDependenciesDO.merge(tempDO);
            return patchDependenciesDO;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Problem while getting the Dependency Patch DataObject: ", ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Upserts the InstallPatchStatus row of one resource and patch from a Properties bag. Keys:
     * resourceId and patchId (Long), deployStatus (Integer), deployStatusId (Integer, required
     * because it is unboxed), and optionally collectionid (Long), remarks (an I18N string),
     * installTime (Long) and errCode (anything whose text is an int). Every failure in the write
     * block is logged at SEVERE and swallowed.
     */
    public void addOrUpdateInstallPatchStatus(Properties prop) { //To Add/Update InstallPatchStatuses
        DataObject installPatchStatusDO = null;
        Long resId = (Long) prop.get("resourceId"); //No I18N
        Long patchId = (Long) prop.get("patchId"); //No I18N
        // New rows get COLLECTION_ID 0 when no collectionid is given; an update without it keeps
        // the stored COLLECTION_ID, because the else branch writes it only when collection_Id1 is
        // non-null.
        Long collection_Id = 0L;
        Object collection_Id1 = prop.get("collectionid");
        if (collection_Id1 != null) {
            collection_Id = (Long) prop.get("collectionid");
        }
        String remarks = (String) prop.get("remarks");
        // parseI18NString splits the remark into its message key, element 0, stored in REMARKS,
        // and an optional argument part, element 1, stored in REMARKS_ARGS; with no arguments
        // REMARKS_ARGS is written as null.
        String[] args = I18NUtil.parseI18NString(remarks);
        remarks = args[0];
        String remarksargs = null;
        if (args.length > 1) {
            remarksargs = args[1];
        }
        boolean isSuperceded = false;
        try {
            // The superseded flag only adds an extra log line after the write. A missing Patch
            // row, a null ISSUPERCEDED or any other failure leaves it false and is ignored by the
            // empty catch.
            Integer superceded = (Integer) DBUtil.getValueFromDB("Patch", "PATCHID", patchId, "ISSUPERCEDED");
            isSuperceded = superceded.intValue() == 1;
        } catch (Exception e) {
        }
        try {
            installPatchStatusDO = getInstallPatchDO(resId, patchId);
            // No row yet: insert a complete row with INSTALLED_TIME from the properties and
            // UPDATED_TIME set to now; ERROR_CODE is only set when errCode is given.
            if (installPatchStatusDO.isEmpty()) {
                installPatchStatusDO = SyMUtil.getPersistence().constructDataObject();
                Row installPatchRow = new Row("InstallPatchStatus");
                installPatchRow.set("RESOURCE_ID", resId); //No I18N
                installPatchRow.set("PATCH_ID", patchId); //No I18N
                installPatchRow.set("COLLECTION_ID", collection_Id);
                installPatchRow.set("DEPLOY_STATUS", (Integer) prop.get("deployStatus")); //No I18N
                // deployStatusId is unboxed to int, so a missing value throws NullPointerException
                // here and the row is not written.
                int deployStatusId = (Integer) prop.get("deployStatusId");
                installPatchRow.set("DEPLOY_STATUS_ID", deployStatusId); //No I18N
                installPatchRow.set("REMARKS", remarks); // No I18N
                installPatchRow.set("REMARKS_ARGS", remarksargs); // No I18N
                installPatchRow.set("INSTALLED_TIME", (Long) prop.get("installTime")); //No I18N
                installPatchRow.set("UPDATED_TIME", System.currentTimeMillis());
                if (prop.get("errCode") != null) {
                    installPatchRow.set("ERROR_CODE", Integer.parseInt(prop.get("errCode").toString())); //NO I18N
                }
                installPatchStatusDO.addRow(installPatchRow);
                SyMUtil.getPersistence().add(installPatchStatusDO);
                if (isSuperceded) {
                    logger.info("superceded patch inserted to installpatchstatus table with properties:-" + installPatchStatusDO);
                }
            } else {
                // Existing row: it is read again and changed in place; deploy status, status id,
                // remarks and remark args are always replaced, COLLECTION_ID only when a
                // collection id was passed.
                installPatchStatusDO = getInstallPatchDO(resId, patchId); //getting the existing dataobject
                Row installPatchRow = installPatchStatusDO.getRow("InstallPatchStatus");
                int dbStatus = (Integer) installPatchRow.get("DEPLOY_STATUS_ID");
                int depStatus = (Integer) prop.get("deployStatusId");
                installPatchRow.set("DEPLOY_STATUS", (Integer) prop.get("deployStatus")); //No I18N
                installPatchRow.set("DEPLOY_STATUS_ID", depStatus); //No I18N
                if(collection_Id1 != null){
                installPatchRow.set("COLLECTION_ID", collection_Id);
                }
                installPatchRow.set("REMARKS", remarks); // No I18N
                installPatchRow.set("REMARKS_ARGS", remarksargs); // No I18N
                // Timestamps are refreshed in every case except one: stored status 207 followed by
                // a new status of 209 or 210. Example: stored 207, new 210 keeps the old
                // INSTALLED_TIME and UPDATED_TIME; stored 206, new 210 overwrites both.
                if (dbStatus != 207 || (depStatus != 209 && depStatus != 210)) {
                    installPatchRow.set("INSTALLED_TIME", (Long) prop.get("installTime")); //No I18N
                    installPatchRow.set("UPDATED_TIME", System.currentTimeMillis());
                }
                // Unlike the insert path, an update without errCode resets ERROR_CODE to -1, so a
                // code from an earlier attempt does not remain.
                if (prop.get("errCode") != null) {
                    installPatchRow.set("ERROR_CODE", Integer.parseInt(prop.get("errCode").toString())); //NO I18N
                }else{
                    installPatchRow.set("ERROR_CODE", -1);
                }
                // This test is false only when the stored and the new status are both 209. In that
                // case the changes are written only for patch ids 400000 through 500000 inclusive;
                // otherwise they stay in memory and are discarded. Example: 209 to 209 for patch
                // 450000 is written, for patch 12 it is not; 206 to 209 is written for any patch.
                if (dbStatus != 209 || dbStatus != depStatus) {
                    installPatchStatusDO.updateRow(installPatchRow); //Setting the modified values unless the patch stays not applicable;
                    SyMUtil.getPersistence().update(installPatchStatusDO);
                } else if ((patchId >= 400000 && patchId <= 500000)) {
                    installPatchStatusDO.updateRow(installPatchRow); //Setting the modified values of not applicable patches only within this patch id range.
                    SyMUtil.getPersistence().update(installPatchStatusDO);
                }
                if (isSuperceded) {
                    logger.info("superceded patch updated in installpatchstatus table with properties:-" + installPatchStatusDO);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception Occured ", e);
        }
    }

    /**
     * Returns the InstallPatchStatus rows matching both the resource and the patch; an empty
     * DataObject tells addOrUpdateInstallPatchStatus to insert.
     */
    private static DataObject getInstallPatchDO(Long resourceId, Long patchId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), resourceId, 0);
        Criteria crit1 = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), patchId, 0);
        DataObject installPatchDO = SyMUtil.getPersistence().get("InstallPatchStatus", (crit).and(crit1));
        return installPatchDO;
    }

    /**
     * Counts this resource's patches that are at InstallPatchStatus 206 while AffectedPatchStatus
     * for the same resource and patch is 202. Returns 0 when at least one such patch exists and 5
     * otherwise, including when the query fails. addOrUpdateResDeployStatus stores the value as
     * DEPLOY_STATUS and maps 0 to status id 206 and 5 to 208.
     */
    public int getdeploymentStatus(Long resourceId) {
        Connection conn = null;
        int depStatus = 5;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
            // The join matches on both RESOURCE_ID and PATCH_ID, so each install row is paired
            // only with the scan status of the same patch on the same computer.
            Join join = new Join("InstallPatchStatus", "AffectedPatchStatus", new String[]{"RESOURCE_ID", "PATCH_ID"}, new String[]{"RESOURCE_ID", "PATCH_ID"}, 2);
            query.addJoin(join);
            Criteria resourceCriteria = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), resourceId, 0);
            Criteria statusCriteria = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), Integer.valueOf(206), 0);
            Criteria joinCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), 0);
            query.setCriteria(resourceCriteria.and(statusCriteria).and(joinCriteria));
            query.addSelectColumn(Column.getColumn("InstallPatchStatus", "PATCH_ID").count());
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            int count = 0;
            if (dataSet != null) {
                // The COUNT query returns one row; the loop keeps the last value read, and no row
                // leaves count at 0.
                while (dataSet.next()) {
                    count = dataSet.getInt(1);
                }
            }
            if (count > 0) {
                depStatus = 0;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while executing getdeploymentStatus : ", ex.getStackTrace());
        } finally {
            try {
                // Close failures are logged at SEVERE and do not change the returned status.
                if (conn != null) {
                    conn.close();
                }
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Exception while closing Connection or DataSet", e.getStackTrace());
            }
        }
        return depStatus;
    }

    /**
     * Batch form of the check in getdeploymentStatus: returns the distinct resource ids from
     * resIds that have at least one patch at InstallPatchStatus 206 with AffectedPatchStatus 202.
     * Query failures are logged and give an empty list; failures while closing are not caught here
     * and reach the caller.
     */
    public ArrayList getPatchFailedResources(Long[] resIds) throws Exception {
        DataSet dataSet = null;
        Connection conn = null;
        ArrayList resIDList = new ArrayList();
        try {
            // SELECT distinct(RESOURCE_ID) FROM AffectedPatchStatus JOIN InstallPatchStatus ON InstallPatchStatus.RESOURCE_ID=AffectedPatchStatus.RESOURCE_ID AND InstallPatchStatus.PATCH_ID=AffectedPatchStatus.PATCH_ID WHERE InstallPatchStatus.RESOURCE_ID IN (1,2) AND InstallPatchStatus.DEPLOY_STATUS_ID=206 AND AffectedPatchStatus.STATUS_ID=202
            SelectQuery query = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
            Join join = new Join("InstallPatchStatus", "AffectedPatchStatus", new String[]{"RESOURCE_ID", "PATCH_ID"}, new String[]{"RESOURCE_ID", "PATCH_ID"}, 2);
            query.addJoin(join);
            Criteria resourceCriteria = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), resIds, 8);
            Criteria statusCriteria = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), Integer.valueOf(206), 0);
            Criteria joinCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), 0);
            query.setCriteria(statusCriteria.and(resourceCriteria).and(joinCriteria));
            // DISTINCT on RESOURCE_ID makes each qualifying resource appear once, however many of
            // its patches match.
            query.addSelectColumn(Column.getColumn("InstallPatchStatus", "RESOURCE_ID").distinct());
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    resIDList.add(((Long) dataSet.getValue(1)));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getPatchFailedResources", ex.getStackTrace());
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return resIDList;
    }

    /**
     * Recomputes one resource's ResourceDeploymentStatus row. DEPLOY_STATUS gets the raw 0 or 5
     * from getdeploymentStatus and DEPLOY_STATUS_ID the matching 206 or 208; the last patched time
     * and patch come from PatchUtil.getLastSuccessfullyPatchedTime. Call it after
     * InstallPatchStatus rows change, since that table drives the result.
     */
    public void addOrUpdateResDeployStatus(Long resourceId) { //To Add/Update the Resource Deployment Status
        DataObject resDeployStatusDO = null;
        try {
            //add or update patch status according to dbstatus
            int status = getdeploymentStatus(resourceId);
            int depStatusId = 208;
            HashMap installPatchStatusData = PatchUtil.getInstance().getLastSuccessfullyPatchedTime(resourceId);
            // -1 stands for no known successful install when the map lacks INSTALLED_TIME; it is
            // written as is on insert and blocks the time update on an existing row.
            long installedTime = installPatchStatusData.get("INSTALLED_TIME") == null ? -1 : (Long) installPatchStatusData.get("INSTALLED_TIME");
            if (status == 0) {
                depStatusId = 206;
            }
            resDeployStatusDO = getResDeployStausDO(resourceId);
            // No status row yet: insert with DB_UPDATED_TIME now; LAST_INSTALLED_PATCH_ID is only
            // set when the map carries a PATCH_ID.
            if (resDeployStatusDO.isEmpty()) {
                resDeployStatusDO = SyMUtil.getPersistence().constructDataObject();
                Row resourceDeployRow = new Row("ResourceDeploymentStatus");
                resourceDeployRow.set("RESOURCE_ID", resourceId); //No I18N
                resourceDeployRow.set("DEPLOY_STATUS", status);
                resourceDeployRow.set("DEPLOY_STATUS_ID", depStatusId); //No I18N
                resourceDeployRow.set("LAST_PATCHED_TIME", installedTime); //No I18N
                if (installPatchStatusData.containsKey("PATCH_ID")) {
                    resourceDeployRow.set("LAST_INSTALLED_PATCH_ID", installPatchStatusData.get("PATCH_ID")); //No I18N
                }
                resourceDeployRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                resDeployStatusDO.addRow(resourceDeployRow);
                SyMUtil.getPersistence().add(resDeployStatusDO);
            } else {
                Row resourceDeployRow = resDeployStatusDO.getRow("ResourceDeploymentStatus");
                resourceDeployRow.set("DEPLOY_STATUS", status);
                resourceDeployRow.set("DEPLOY_STATUS_ID", depStatusId); //No I18N
                // LAST_PATCHED_TIME only moves forward. Example: stored 1000 and new install time
                // 900 leaves time and patch id as they were; new 1200 sets the time to 1200 and
                // LAST_INSTALLED_PATCH_ID to the map's patch. An empty map or -1 never replaces
                // the stored values.
                if (!installPatchStatusData.isEmpty() && installedTime != -1 && installedTime > (Long) resourceDeployRow.get("LAST_PATCHED_TIME")) {
                    resourceDeployRow.set("LAST_PATCHED_TIME", installedTime); //No I18N
                    resourceDeployRow.set("LAST_INSTALLED_PATCH_ID", installPatchStatusData.get("PATCH_ID")); //No I18N;
                }
                // DB_UPDATED_TIME is refreshed on every call, even when the status values did not
                // change.
                resourceDeployRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                resDeployStatusDO.updateRow(resourceDeployRow);
                SyMUtil.getPersistence().update(resDeployStatusDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        // Runs outside the try, so the failed patch count of the resource is refreshed even when
        // writing the status row failed.
        ArrayList resourceList = new ArrayList();
        resourceList.add(resourceId);
        PatchUtil.getInstance().updateResourceFailedPatchCount(resourceList); //updating the resource table for failed count
    }

    /**
     * Empty DataObject when the resource has no deployment status row yet, which tells the caller
     * to insert instead of update.
     */
    private static DataObject getResDeployStausDO(Long resourceId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ResourceDeploymentStatus", "RESOURCE_ID"), resourceId, 0);
        DataObject resDeplotStausDO = SyMUtil.getPersistence().get("ResourceDeploymentStatus", crit);
        return resDeplotStausDO;
    }

    /**
     * Follows Collection, CfgDataToCollection and ConfigData and returns CONFIG_ID of the
     * ConfigData row getRow returns; 0 when the collection has no config data or the query fails.
     */
    public int getConfigIdFromColl(Long collectionId) //Gets the CONFIG_ID from the ConfigData table for the collection
    {
        int configId=0;
        try {
             SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
             Join collectionJoin = new Join("Collection","CfgDataToCollection",new String [] {"COLLECTION_ID"},new String [] {"COLLECTION_ID"},2);
             Join configDataJoin = new Join("CfgDataToCollection","ConfigData",new String [] {"CONFIG_DATA_ID"},new String [] {"CONFIG_DATA_ID"},2);

             selectQuery.addJoin(collectionJoin);
             selectQuery.addJoin(configDataJoin);
             selectQuery.addSelectColumn(Column.getColumn("ConfigData","CONFIG_DATA_ID"));
             selectQuery.addSelectColumn(Column.getColumn("ConfigData","CONFIG_ID"));
                 
             Column criteriaColumn = Column.getColumn("Collection","COLLECTION_ID");
             Criteria criteria = new Criteria(criteriaColumn,collectionId,QueryConstants.EQUAL);

             selectQuery.setCriteria(criteria);
             DataObject collDO = SyMUtil.getPersistence().get(selectQuery);
             if(!collDO.isEmpty()){
                  Row configRow = collDO.getRow("ConfigData");
                  if(configRow!=null)
                  {
                  configId = (Integer)configRow.get("CONFIG_ID");
                  }
              }
        }
        catch(Exception ee ){
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
        return configId;
    }

    /**
     * Returns TASK_ID for the config data id, or null when no ConfigDataToTask row exists.
     * DataAccessException is not caught here and reaches the caller.
     */
    public Long getTaskIdFromConfigDataId(long configDataId) throws DataAccessException {
       SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ConfigDataToTask"));
       selectQuery.addSelectColumn(Column.getColumn("ConfigDataToTask", "CONFIG_DATA_ID"));
       selectQuery.addSelectColumn(Column.getColumn("ConfigDataToTask", "TASK_ID"));
       Column configDataIdCol= Column.getColumn("ConfigDataToTask", "CONFIG_DATA_ID");
       selectQuery.setCriteria(new Criteria(configDataIdCol,Long.valueOf(configDataId),QueryConstants.EQUAL));
       DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

       if (!dataObject.isEmpty()) {
           Row row = dataObject.getRow("ConfigDataToTask");
           if(row !=null) {
            Long patchId=(Long)row.get("TASK_ID");
            return patchId;
           }
       }

       return null;
    }

/**
 * Static lookup of a task's last result label: TaskExecutionDetails.LAST_RESULT_ID is joined to
 * ConfigStatusDefn.STATUS_ID and LABEL of the first status row is returned. Null when the task has
 * no execution details, its result id has no ConfigStatusDefn row, or the query fails.
 */
public static String getCurrentTaskStatus(Long taskId)
{
    String key=null;
    try {
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskExecutionDetails"));
    Join statusJoin = new Join("TaskExecutionDetails","ConfigStatusDefn",new String [] {"LAST_RESULT_ID"},new String [] {"STATUS_ID"},2);
    selectQuery.addJoin(statusJoin);

    Criteria crt = new Criteria(Column.getColumn("TaskExecutionDetails", "TASK_ID"), taskId,QueryConstants.EQUAL);

    selectQuery.setCriteria(crt);

    Column taskColumns = Column.getColumn("TaskExecutionDetails", "*");
    Column statusCols = Column.getColumn("ConfigStatusDefn", "*");

    selectQuery.addSelectColumn(taskColumns);
    selectQuery.addSelectColumn(statusCols);

    DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

    if(dataObject!=null && !dataObject.isEmpty())
    {
        Row statusRow = dataObject.getFirstRow("ConfigStatusDefn");
        key = (String)statusRow.get("LABEL");
    }
    }
    catch(Exception ee)
    {
        logger.log(Level.INFO, "Exception Occured ", ee);
    }
    return key;

}

    /**
     * Reconciles one resource's InstallPatchStatus rows with the AffectedPatchStatus rows a scan
     * produced. Each install row, keyed by patch, is either rewritten to 209 with the scan-success
     * remark, deleted, or left alone, depending on the pair of install and scan status and on
     * isRebootScan. All changes are written together after the loop, and the troubleshooting error
     * group is refreshed for every changed row.
     */
    public void updateInstallPatchStatusAfterScan(Long resourceId, Boolean isRebootScan, Boolean scanDiffPresent) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
            Criteria resCrit = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria patchCrit = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            // The join condition pairs rows on both RESOURCE_ID and PATCH_ID; install rows for
            // which no scan row is found in combinedDo go to the else branch below.
            Join istallJoin = new Join("InstallPatchStatus", "AffectedPatchStatus", resCrit.and(patchCrit), 1);
            
            selectQuery.addJoin(istallJoin);
            
            selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "*"));
            selectQuery.addSelectColumn(Column.getColumn("InstallPatchStatus", "*"));

            Criteria criteria = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            // When the scan found no difference, only rows still at 207 are examined; when it did,
            // every install row of the resource is.
            if (!scanDiffPresent) {
                Criteria rebCritForIPS = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), Integer.valueOf(207), QueryConstants.EQUAL);
                criteria = criteria.and(rebCritForIPS);
            }
            selectQuery.setCriteria(criteria);
            DataObject combinedDo = SyMUtil.getPersistence().get(selectQuery);
            if (!combinedDo.isEmpty()) {
                // A second fetch with the same criteria returns plain InstallPatchStatus rows;
                // those are the ones changed and deleted, while combinedDo is only read for the
                // scan status.
                DataObject ipsDO = SyMUtil.getPersistence().get("InstallPatchStatus", criteria);
                Iterator it = combinedDo.getRows("InstallPatchStatus");
                while (it.hasNext()) {
                    Row ipsRow = (Row) it.next();
                    Long patchId = (Long) ipsRow.get("PATCH_ID");
                    // Status and collection id are read from the combined copy before the writable
                    // row is looked up.
                    int ipsStatus = (Integer) ipsRow.get("DEPLOY_STATUS_ID");
                    Long collectionID = (Long) ipsRow.get("COLLECTION_ID");
                    Boolean isDeploymentTroubleShootRecalculate = false;
                    Criteria ipsPatchCrit = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), patchId, QueryConstants.EQUAL);
                    // Finding the writable row by patch id alone is enough because ipsDO holds
                    // only this resource's rows.
                    Row updateIpsRow = ipsDO.getRow("InstallPatchStatus", ipsPatchCrit);
                    Criteria apsPatchCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchId, QueryConstants.EQUAL);
                    // Same for the scan row: combinedDo was already limited to this resource, so
                    // the patch id picks its AffectedPatchStatus row.
                    Row apsRow = combinedDo.getRow("AffectedPatchStatus", apsPatchCrit);
                    if (apsRow != null) {
                        int apsStatus = (Integer) apsRow.get("STATUS_ID");
                        // Transitions when a scan row exists: install 206 or 245 with scan 201
                        // becomes 209; 207 with 202 on a reboot scan is deleted; 210 with 201 on a
                        // reboot scan is deleted; 210 with 202 is deleted; 207 with 201 becomes
                        // 209; 209 with 202 is deleted. Branches are tried in this order, and any
                        // other pair, such as 206 with 202 or 207 with 202 on a normal scan,
                        // leaves the row unchanged.
                        if ((ipsStatus == 206 || ipsStatus == 245) && apsStatus == 201) {
                            String remarks = "dc.db.agent.config.patchscan.success";
                            int deploymentstatus = 209;
                            // The 209 rewrite also clears REMARKS_ARGS and resets ERROR_CODE to
                            // -1, so no detail of an earlier failure remains on the row.
                            updateIpsRow.set("DEPLOY_STATUS", Integer.valueOf(2));
                            updateIpsRow.set("DEPLOY_STATUS_ID", deploymentstatus);
                            updateIpsRow.set("REMARKS", remarks);
                            updateIpsRow.set("REMARKS_ARGS", null);
                            updateIpsRow.set("ERROR_CODE", -1);
                            ipsDO.updateRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        } else if (ipsStatus == 207 && apsStatus == 202 && isRebootScan) {
                            logger.log(Level.INFO, "deleting InstallPatchStatus row for resourceId:{0}, isRebootScan:{1},scanDiffPresent:{2},patch:{3},apsStatus:{4},ipsStatus:{5}", new Object[]{resourceId, isRebootScan, scanDiffPresent, patchId, apsStatus, ipsStatus});
                            // deleteRow only marks the row in ipsDO; the delete reaches the
                            // database with the update after the loop.
                            ipsDO.deleteRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        } else if (ipsStatus == 210 && apsStatus == 201 && isRebootScan) {
                            logger.log(Level.INFO, "deleting InstallPatchStatus row for resourceId:{0}, isRebootScan:{1},scanDiffPresent:{2},patch:{3},apsStatus:{4},ipsStatus:{5}", new Object[]{resourceId, isRebootScan, scanDiffPresent, patchId, apsStatus, ipsStatus});
                            ipsDO.deleteRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        } else if (ipsStatus == 210 && apsStatus == 202) {
                            logger.log(Level.INFO, "deleting InstallPatchStatus row for resourceId:{0}, isRebootScan:{1},scanDiffPresent:{2},patch:{3},apsStatus:{4},ipsStatus:{5}", new Object[]{resourceId, isRebootScan, scanDiffPresent, patchId, apsStatus, ipsStatus});
                            ipsDO.deleteRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        } else if (ipsStatus == 207 && apsStatus == 201) {
                            String remarks = "dc.db.agent.config.patchscan.success";
                            int deploymentstatus = 209;
                            updateIpsRow.set("DEPLOY_STATUS", Integer.valueOf(2));
                            updateIpsRow.set("DEPLOY_STATUS_ID", deploymentstatus);
                            updateIpsRow.set("REMARKS", remarks);
                            updateIpsRow.set("REMARKS_ARGS", null);
                            updateIpsRow.set("ERROR_CODE", -1);
                            ipsDO.updateRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        } else if (ipsStatus == 209 && apsStatus == 202) {
                            logger.log(Level.INFO, "deleting InstallPatchStatus row for resourceId:{0}, isRebootScan:{1},scanDiffPresent:{2},patch:{3},apsStatus:{4},ipsStatus:{5}", new Object[]{resourceId, isRebootScan, scanDiffPresent, patchId, apsStatus, ipsStatus});
                            ipsDO.deleteRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        }
                    } else { //no AffectedPatchStatus entry for this patch
                        // No scan row for this patch: rows at 206 or 210 are deleted, rows at 207
                        // become 209 with the success remark, and any other status, 209 included,
                        // is kept.
                        logger.log(Level.INFO, "Going to update patchstatus for patch:{0},apsStatus is null,ipsStatus:{1}", new Object[]{patchId, ipsStatus});
                        if ((ipsStatus == 206) || (ipsStatus == 210)) {
                            logger.log(Level.INFO, "deleting InstallPatchStatus row for resourceId:{0}, isRebootScan:{1},scanDiffPresent:{2},patch:{3},apsStatus:{4},ipsStatus:{5}", new Object[]{resourceId, isRebootScan, scanDiffPresent, patchId, null, ipsStatus});
                            ipsDO.deleteRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        } else if (ipsStatus == 207) {
                            String remarks = "dc.db.agent.config.patchscan.success";
                            int deploymentstatus = 209;
                            updateIpsRow.set("DEPLOY_STATUS", Integer.valueOf(2));
                            updateIpsRow.set("DEPLOY_STATUS_ID", deploymentstatus);
                            updateIpsRow.set("REMARKS", remarks);
                            updateIpsRow.set("REMARKS_ARGS", null);
                            updateIpsRow.set("ERROR_CODE", -1);
                            ipsDO.updateRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        }
                    }
                    // The error group is recomputed for this row's collection and resource only
                    // when the row was rewritten or deleted; the call is made per changed row,
                    // before the batched database write below.
                    if (isDeploymentTroubleShootRecalculate) {
                        DeploymentTroubleshootingUtil.getInstance().updateErrorGroupIdForCollnAndResource(Arrays.asList(new Long[]{collectionID}), resourceId, true);
                    }
                }
                // One update call writes every rewrite and delete recorded in ipsDO during the
                // loop.
                SyMUtil.getPersistence().update(ipsDO);
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
    }

     /**
      * Despite its name, returns true when the name is already used by an APD task of the current
      * customer, and false when it is free or the lookup fails. The name is compared with the LIKE
      * operator and flag false. taskId -1 means a new task; any other id is excluded so that a
      * task being edited does not clash with itself.
      */
     public boolean isTaskNameAvailable(String taskName, Long taskId, boolean isOldAPD)
     {
      boolean isTaskAvailable=false;
      try {
         // For old APD tasks the part from the last '__' on is cut before the check; for example
         // 'Weekly__3' is checked as 'Weekly', and a name without '__' is used unchanged.
         if(isOldAPD == true && taskName.lastIndexOf("__") != -1) {
            taskName = taskName.substring(0, taskName.lastIndexOf("__"));
         }

         Criteria criteria = new Criteria (Column.getColumn("TaskDetails", "TASKNAME"), taskName,QueryConstants.LIKE,false);
		 if(taskId.longValue() != -1L) {
         criteria = criteria.and(new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId,QueryConstants.NOT_EQUAL));
		 }
         Persistence persistence = SyMUtil.getPersistence();
         SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTasks"));
         Join taskDetailsJoin = new Join("APDTasks", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
         selectQuery.addJoin(taskDetailsJoin);

         Join customerJoin = new Join("APDTasks", "TaskToCustomerRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
         selectQuery.addJoin(customerJoin);

         // Only tasks linked to the current customer through TaskToCustomerRel are compared.
         criteria = criteria.and(new Criteria(Column.getColumn("TaskToCustomerRel","CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));

         Column taskColumns = Column.getColumn("APDTasks", "*");
         Column taskDetailsColumns = Column.getColumn("TaskDetails", "*");

         selectQuery.addSelectColumn(taskColumns);
         selectQuery.addSelectColumn(taskDetailsColumns);

         selectQuery.setCriteria(criteria);

         DataObject dataObject = persistence.get(selectQuery);

        if(!dataObject.isEmpty())
        {
            isTaskAvailable = true;
        }
      }catch(Exception ee) {
         logger.log(Level.INFO, "Exception Occured ", ee);
      }

      return isTaskAvailable;
    }

     /**
      * Returns APD task ids whose filter targets a custom group the login is not mapped to. The
      * login's group ids form a derived table that is left-joined to FilterToCustomGroupMap; rows
      * where the derived side stays null are the unmapped groups, and their tasks are collected.
      */
     public ArrayList getExcludeTaskIDForCGScopeView(Long loginId)
    {
     ArrayList  arrList = new ArrayList ();
     try
     {
           SelectQuery subSQ = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
                subSQ.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"));
                Criteria userCrit = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                subSQ.setCriteria(userCrit);
            DerivedTable dtab = new DerivedTable("UserCustomGroupMapping", subSQ);
          SelectQuery query = new SelectQueryImpl(new Table("FilterToCustomGroupMap"));
                   query.addJoin(new Join(Table.getTable("FilterToCustomGroupMap"), dtab,new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
                   query.addJoin(new Join("FilterToCustomGroupMap","FilterToTask", new String[]{"FILTER_ID"},new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                   query.addJoin(new Join("FilterToTask","APDTasks", new String[]{"TASK_ID"},new String[]{"TASK_ID"}, Join.INNER_JOIN));
                   query.addSelectColumn(Column.getColumn("APDTasks","TASK_ID","TASK_ID"));
                   // The null test runs on the derived table's GROUP_RESOURCE_ID alias, so it
                   // selects the filter rows for which the login has no mapping.
                   Criteria criteria = new Criteria (Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID", "GROUP_RESOURCE_ID"), null,QueryConstants.EQUAL);
                   query.setCriteria(criteria);
                    DataObject dobj = SyMUtil.getPersistence().get(query);
                    Row row = null;
                    if(!dobj.isEmpty()) {
                            for (Iterator iter = dobj.getRows("APDTasks"); iter.hasNext();) {
                            row = (Row) iter.next();
                            Long taskId=(Long)row.get("TASK_ID");
                            arrList.add(taskId);
                        }
                    }
     }catch (Exception e){
              logger.log(Level.WARNING,"Exception occured while getting collectionId for scope view ...  ",e);
     }
     return arrList;
    }

 /**
  * Returns the user's tasks whose filter has no FilterToCustomGroupMap row, including tasks with
  * no filter row at all, since both joins are left joins and the null test runs on the last table.
  * getAdminTaskID then appends the FilterToTask tasks with neither a remote office nor a custom
  * group mapping.
  */
 public ArrayList gettaskIDsforDeletedCG(Long userID)
 {
     ArrayList  alist = new ArrayList ();
    try
    {

           SelectQuery query = new SelectQueryImpl(new Table("TaskToUserRel"));
           query.addJoin(new Join("TaskToUserRel", "FilterToTask", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
           query.addJoin(new Join("FilterToTask", "FilterToCustomGroupMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
           Column selCol = new Column("TaskToUserRel", "TASK_ID");
           Column selCol1 = new Column("TaskToUserRel", "USER_ID");
           query.addSelectColumn(selCol);
           query.addSelectColumn(selCol1);
           Criteria criteria =new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userID, QueryConstants.EQUAL);
           Criteria filterCrit = new Criteria(Column.getColumn("FilterToCustomGroupMap", "FILTER_ID"), null, QueryConstants.EQUAL);
           criteria = criteria.and(filterCrit);
           query.setCriteria(criteria);

           DataObject dobj = SyMUtil.getPersistence().get(query);
           Row row = null;
            if(!dobj.isEmpty()) {
                for (Iterator iter = dobj.getRows("TaskToUserRel"); iter.hasNext();) {
                    row = (Row) iter.next();
                    Long taskId=(Long)row.get("TASK_ID");
                    alist.add(taskId);
                }
            }
           // getAdminTaskID adds to alist in place, so the returned list holds both sets of ids.
           getAdminTaskID(alist);
    }catch (Exception e){
             logger.log(Level.WARNING,"Exception occured while getting taskId for deleted CG...  ",e);
    }
    return alist;
 }

 /**
  * Same shape as gettaskIDsforDeletedCG but for remote offices: the user's tasks whose filter has
  * no FilterToRemoteOfficeMap row, plus the unmapped tasks appended by getAdminTaskID.
  */
 public  ArrayList getTaskIDsforDeletedRO(Long userID)
 {
     ArrayList  alist = new ArrayList ();
    try
    {
           SelectQuery query = new SelectQueryImpl(new Table("TaskToUserRel"));
           query.addJoin(new Join("TaskToUserRel", "FilterToTask", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
           query.addJoin(new Join("FilterToTask", "FilterToRemoteOfficeMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
           Column selCol = new Column("TaskToUserRel", "TASK_ID");
           query.addSelectColumn(selCol);
           Criteria criteria =new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userID, QueryConstants.EQUAL);
           Criteria filterCrit = new Criteria(Column.getColumn("FilterToRemoteOfficeMap", "FILTER_ID"), null, QueryConstants.EQUAL);
           criteria = criteria.and(filterCrit);
           query.setCriteria(criteria);
           DataObject dobj = SyMUtil.getPersistence().get(query);
           Row row = null;
            if(!dobj.isEmpty()) {
                for (Iterator iter = dobj.getRows("TaskToUserRel"); iter.hasNext();) {
                    row = (Row) iter.next();
                    Long taskId=(Long)row.get("TASK_ID");
                    alist.add(taskId);
                }
            }
           getAdminTaskID(alist);
    }catch (Exception e){
             logger.log(Level.WARNING,"Exception occured while getting taskId for deleted RO...  ",e);
    }
    return alist;
 }

   /**
    * Appends to taskList, in place, the task ids in FilterToTask that are in neither of two sets:
    * tasks whose filter maps to a remote office and tasks whose filter maps to a custom group. The
    * method returns nothing; the caller's list is its output, and an error is logged at WARNING
    * with the list left as filled so far.
    */
   public void getAdminTaskID(ArrayList taskList){
       ArrayList  alist = new ArrayList ();
      try
      {
         SelectQuery query = new SelectQueryImpl(new Table("FilterToTask"));
         query.addJoin(new Join("FilterToTask","FilterToRemoteOfficeMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
         Column selCol = new Column("FilterToTask", "*");
         query.addSelectColumn(selCol);
         DataObject dobj = SyMUtil.getPersistence().get(query);
         Row row = null;
          if(!dobj.isEmpty()) {
              for (Iterator iter = dobj.getRows("FilterToTask"); iter.hasNext();) {
                  row = (Row) iter.next();
                  Long taskId=(Long)row.get("TASK_ID");
                  alist.add(taskId);
              }
          }
         query = new SelectQueryImpl(new Table("FilterToTask"));
         query.addJoin(new Join("FilterToTask","FilterToCustomGroupMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
         Column selColumn = new Column("FilterToTask", "*");
         query.addSelectColumn(selColumn);
         dobj = SyMUtil.getPersistence().get(query);
         row = null;
          if(!dobj.isEmpty()) {
              for (Iterator iter = dobj.getRows("FilterToTask"); iter.hasNext();) {
                  row = (Row) iter.next();
                  Long taskId=(Long)row.get("TASK_ID");
                  alist.add(taskId);
              }
          }
         // alist now holds the ids of both mapped sets, and the NOT_IN criteria keeps the
         // FilterToTask rows outside them.
         Criteria taskCrit = new Criteria(Column.getColumn("FilterToTask", "TASK_ID"), alist.toArray(), QueryConstants.NOT_IN);
         DataObject taskIDDO = SyMUtil.getPersistence().get("FilterToTask", taskCrit);
             if(!taskIDDO.isEmpty())
             {
                 for(Iterator iter = taskIDDO.getRows("FilterToTask");iter.hasNext();)
                     {
                     row = (Row)iter.next();
                     Long taskId=(Long)row.get("TASK_ID");
                     taskList.add(taskId);

                     }
             }
         logger.log(Level.INFO,"Admin created task ID list", taskList);

      }catch (Exception e){
             logger.log(Level.WARNING,"Exception occured while getting Admin created task ID list...  ",e);
     }
   }

	/**
	 * Remote office counterpart of getExcludeTaskIDForCGScopeView: APD task ids whose filter names
	 * a branch office the login is not mapped to, found by left-joining the login's office ids and
	 * keeping rows where that side is null.
	 */
	public ArrayList getExcludedTaskIDForROScopeView(Long loginId) {
		ArrayList arrList = new ArrayList();
		try {
			SelectQuery subSQ = new SelectQueryImpl( Table.getTable("UserRemoteOfficeMapping"));
			subSQ.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
			Criteria userCrit =  new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			subSQ.setCriteria(userCrit);
			DerivedTable dtab = new DerivedTable("UserRemoteOfficeMapping", subSQ);
			SelectQuery query = new SelectQueryImpl( new Table("FilterToRemoteOfficeMap"));
			query.addJoin(new Join(Table.getTable("FilterToRemoteOfficeMap"), dtab, new String[] { "BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
		    query.addJoin(new Join("FilterToRemoteOfficeMap", "FilterToTask", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN));
 		    query.addJoin(new Join("FilterToTask", "APDTasks", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("APDTasks", "TASK_ID",  "TASK_ID"));
			Criteria criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID", "BRANCH_OFFICE_ID"), null, QueryConstants.EQUAL);
		    query.setCriteria(criteria);
		    DataObject dobj = SyMUtil.getPersistence().get(query);
			if(!dobj.isEmpty()){
				Iterator iter = dobj.getRows("APDTasks");
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					Long taskId = (Long)row.get("TASK_ID");
		            arrList.add(taskId);
				}
			} 
		} catch (Exception e) { 
			logger.log(Level.WARNING,"Exception occured while getting collectionId for scope view ...  ", e);
		}
		return arrList;
	}

	/**
	 * Adds to taskIDList, in place, the task ids whose owning user has no AaaLogin row.
	 * mappingTableName must name a table with a FILTER_ID column, because it is joined to
	 * FilterToTask; only tasks whose filter appears in that table are considered.
	 */
	public void getTaskIdForDeletedUser(String mappingTableName,ArrayList taskIDList){
		try{
		   SelectQuery query1 = new SelectQueryImpl(new Table(mappingTableName));
		   query1.addJoin(new Join(mappingTableName, "FilterToTask", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN));
		   query1.addJoin(new Join("FilterToTask", "TaskToUserRel", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
		   query1.addJoin(new Join("TaskToUserRel", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		   query1.addSelectColumn(new Column("TaskToUserRel", "*"));
		   // AaaLogin is left-joined, so a null LOGIN_ID marks an owner with no login.
		   Criteria deleUserCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),null, QueryConstants.EQUAL);
		   query1.setCriteria(deleUserCrit);
		   DataObject dobj1 = SyMUtil.getPersistence().get(query1);
		   if(!dobj1.isEmpty()){
		       Iterator iter = dobj1.getRows("TaskToUserRel");
		       while(iter.hasNext()){
		    	   Row row = (Row)iter.next();
		    	   Long collectionID = (Long)row.get("TASK_ID");
		    	   taskIDList.add(collectionID);
		       }
		   }
		}catch(Exception ex){
			logger.log(Level.WARNING,"Exception occured while getting collectionId for deleted Users ...  ", ex);
		}

	}

	/**
	 * Returns USER_ID of the first AaaUser row reached from the task's TaskToUserRel; 0, not null,
	 * when the task has no owner row or the query fails.
	 */
	public Long getUserIdForTask(Long taskId){
		Long userID = 0l;
		try{
			Table baseTable = Table.getTable("TaskToUserRel");
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addJoin(new Join("TaskToUserRel", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("TaskToUserRel", "TASK_ID"), taskId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			DataObject dobj = SyMUtil.getPersistence().get(query);
			if(!dobj.isEmpty()){
				Row aaaLoginrow = dobj.getFirstRow("AaaUser");
				if(aaaLoginrow!=null){
					userID = (Long)aaaLoginrow.get("USER_ID");
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception Occured ",e);
		}
		return userID;
	}

	/**
	 * Maps severity ids 0 to 4 to localized labels and joins them with ', ' in array order,
	 * skipping ids outside that range. Example: {4, 7, 1} gives the CRITICAL label, then ', ',
	 * then the LOW label, and 7 is ignored. An empty array returns '', and a null array throws
	 * inside the try and also returns ''.
	 */
	public String getSeverityString(Integer[] severity){
		String severityStr ="";
		
		try{
			for(int i=0;i<severity.length;i++){
				String severityName="";
				int severityId=severity[i];
				if(severityId==1){
					severityName=I18N.getMsg("dc.common.LOW",new Object[0]);
				}else if(severityId==2){
					severityName=I18N.getMsg("dc.common.MODERATE",new Object[0]);
				}else if(severityId==3){
					severityName=I18N.getMsg("dc.common.IMPORTANT",new Object[0]);
				}else if(severityId==4){
					severityName=I18N.getMsg("dc.common.CRITICAL",new Object[0]);
				}else if(severityId==0){
					severityName=I18N.getMsg("dc.rep.patchreport.unrated",new Object[0]);
				}
				
				// A label that resolves to the empty string is skipped like an unknown id, so no
				// stray separators appear.
				if(!severityName.equalsIgnoreCase("")){
					if(severityStr.equalsIgnoreCase("")){
						severityStr=severityName;
					}else{
						severityStr=severityStr+", "+severityName;
					}
				}
			}
	
		}catch(Exception ee){
			logger.log(Level.INFO,"Exception Occured ",ee);
		}
		
		return severityStr;
	}

	/**
	 * Returns AaaUser.FIRST_NAME for the user id, or null when the user is missing or the lookup
	 * fails.
	 */
	public String getUserNameForUserId(Long user_id){
		String loginName=null;
		
		try{
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), user_id,QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get("AaaUser",criteria);
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getRow("AaaUser");
				loginName =(String)row.get("FIRST_NAME");
			}
		}catch(Exception ee){
			logger.log(Level.INFO,"Exception Occured ",ee);
		}
		
		return loginName;
		
	}

	/**
	 * COUNT(*) over the collection's CollectionToPatch rows, the number of patches linked to it.
	 * Returns 0 when no row comes back or on error; the return inside the try still runs the
	 * finally that closes the data set and connection.
	 */
	public int getTotalPatchesCountForColln(Long collId){
		Connection conn = null;
		DataSet ds = null;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
			sq.addSelectColumn(Column.getColumn(null, "*", "COUNT").count());
			sq.setCriteria(new Criteria( Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collId, QueryConstants.EQUAL));
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, conn);
			if(ds.next()){
				int  count = Integer.valueOf(ds.getInt(1));
				return count;
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception Occured ",e);
		}finally{
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception Occured ", e);
			}
		}
		return 0;
	}

	/**
	 * Counts, per download status, the collection's patches and their dependency patches that pass
	 * the approval test, are not superseded and have a download status row. Returns JSON with
	 * DLOAD_SUCCESS for status 221 and DLOAD_FAIL for statuses 223, 246 and 224, each key present
	 * only when some row carried it.
	 */
	public JSONObject getDownloadDetailsForColln(Long collId){
		JSONObject jobj = new JSONObject();
		
		Connection conn = null;
		DataSet ds = null;
		try {
			Long customerId = TargetHandler.getInstance().getCustomerIDForCollnID(collId);
			
			// The approval setting decides which CustomerPatchStatus rows qualify; see
			// cpsStatuCrit below.
			boolean isManualApprovedEnabled=PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId,"PATCH_APPROVAL");
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
			
			String PatchIDColumnAlias = "D_PATCHID";
			String patchAndDependencyIdColumnAlias = "PATCHID";
			String unionTable = "p";
			
			// Union of each patch's dependencies and the collection's own patches
			SelectQuery subquery1 = new SelectQueryImpl(Table.getTable("PatchDependencies"));		
			// The union pairs each patch with itself and with each of its dependencies: subquery1
			// yields PATCHID as the dependency and D_PATCHID as the parent, subQuery2 yields the
			// collection patch in both columns. Example: patch A depending on B and C gives (A,A),
			// (B,A) and (C,A) as (PATCHID, D_PATCHID).
			subquery1.addSelectColumn(new Column("PatchDependencies","DEPENDENCYPATCHID",patchAndDependencyIdColumnAlias));
			subquery1.addSelectColumn(new Column("PatchDependencies","PATCHID",PatchIDColumnAlias));			
			
			SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));			
			subQuery2.addSelectColumn(new Column("CollectionToPatch","PATCHID",PatchIDColumnAlias));
			subQuery2.addSelectColumn(new Column("CollectionToPatch","PATCHID",patchAndDependencyIdColumnAlias));
			
			UnionQuery unionQuery = new UnionQueryImpl(subquery1, subQuery2 , false);
			
			DerivedTable dt = new DerivedTable(unionTable,unionQuery);
			
			query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
			
			// Joining CollectionToPatch.PATCHID to D_PATCHID expands every collection patch into
			// itself plus its dependencies; later joins use the union's PATCHID, so dependencies
			// are checked like the patch itself.
			Join join1 = new Join(Table.getTable("CollectionToPatch"),dt, new String[] {"PATCHID"}, new String[]{"D_PATCHID"},Join.INNER_JOIN);
			
			query.addJoin(join1);
			
			//join to customer and summary level status tables
			Criteria capsJoinCrit1 = new Criteria( Column.getColumn(dt.getTableAlias(), "PATCHID"), Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);

			// ScopeAffPatchStatus is limited to the customer's summary scope inside the join
			// condition, so the left join brings in no rows of other scopes.
			Criteria capsJoinCrit2 = new Criteria( Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), 
					PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId), QueryConstants.EQUAL);
			
			Join join = new Join(dt.getTableAlias(),"ScopeAffPatchStatus", capsJoinCrit1.and(capsJoinCrit2), Join.LEFT_JOIN );
			query.addJoin(join);
			
			Criteria cpsJoinCrit1 = new Criteria( Column.getColumn(dt.getTableAlias(), "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);

			Criteria cpsJoinCrit2 = new Criteria( Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), 
					customerId, QueryConstants.EQUAL);
			
			Join join2 = new Join(dt.getTableAlias(),"CustomerPatchStatus", cpsJoinCrit1.and(cpsJoinCrit2), Join.LEFT_JOIN );
			query.addJoin(join2);
			
			query.addJoin(new Join(dt.getTableAlias(),"Patch", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
			query.addJoin(new Join(dt.getTableAlias(),"PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));

			// Download status lives in PatchStoreLocation, or in BODownloadStatus per branch
			// office when direct download is enabled; the same table name feeds the join, the
			// selected status and the group by.
			String tableName = "PatchStoreLocation";
			Boolean isDirectDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();
			if(isDirectDownloadEnabled){
				tableName = "BODownloadStatus";
			}
			
			Criteria pslJoinCrit1 = new Criteria( Column.getColumn(dt.getTableAlias(), "PATCHID"), Column.getColumn(tableName, "PATCHID"), QueryConstants.EQUAL);
			// The inner join keeps only download rows whose status is one of 223, 246 or 224.
			Criteria pslJoinCrit2 = new Criteria( Column.getColumn(tableName, "STATUS_ID"), 
					new Integer[]{223, 246, 224}, QueryConstants.IN);
			
			 Join join3 = new Join(dt.getTableAlias(), tableName, pslJoinCrit1.and(pslJoinCrit2), Join.INNER_JOIN);
			 query.addJoin(join3);
			
			Criteria cpsStatuCrit;
			
			// With manual approval the criteria requires CustomerPatchStatus.STATUS_ID to be null;
			// without it, STATUS_ID must equal -1.
			if(isManualApprovedEnabled){
				cpsStatuCrit = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"), (Object)(null), QueryConstants.EQUAL);
			}else{
				cpsStatuCrit = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"), -1, QueryConstants.EQUAL);
			}
			
			Criteria collIdCrit = new Criteria(Column.getColumn("CollectionToPatch","COLLECTION_ID"), collId, QueryConstants.EQUAL);
			
			Criteria supersedeCrit=null;
			
			// Superseded patches are excluded either through the PatchDBHandler extension
			// criteria, which needs PatchDetails joined, or through ISSUPERCEDED = 0.
			if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
				Join patchDetailsJoin = new Join("Patch","PatchDetails",new String[] {"PATCHID"}, new String[]{"PATCHID"},Join.INNER_JOIN);
				query.addJoin(patchDetailsJoin);
				supersedeCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
			}else{
				supersedeCrit = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"), 0, QueryConstants.EQUAL);
			}
			query.setCriteria((cpsStatuCrit.and(collIdCrit)).and(supersedeCrit));
			Column selCol1 = new Column(dt.getTableAlias(),patchAndDependencyIdColumnAlias);
			selCol1 = selCol1.count();
			
			query.addSelectColumn(new Column(tableName, "STATUS_ID"));			
			query.addSelectColumn(selCol1);
			selCol1 = selCol1.distinct();
			query.addGroupByColumn(new Column(tableName, "STATUS_ID"));			
			
			// Direct download: only the branch offices of the test group count, and rows are also
			// grouped per office, so the same status can come back several times.
			if(isDirectDownloadEnabled){
				ArrayList remoteOfficeList = TestGroupUtil.getROsForTestGroup(collId);
				Criteria crit = new Criteria(Column.getColumn(tableName, "BRANCH_OFFICE_ID"),remoteOfficeList.toArray(),QueryConstants.IN);
				crit = crit.and(query.getCriteria());
				query.setCriteria(crit);
				query.addSelectColumn(new Column(tableName, "BRANCH_OFFICE_ID"));			
				query.addGroupByColumn(new Column(tableName, "BRANCH_OFFICE_ID"));
			}
			
			String queryStr = RelationalAPI.getInstance().getSelectSQL(query);
			logger.log(Level.INFO,"Query for getting the download pending count in testgroup is ",(Object)queryStr);
			
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			// Column 1 is the status and column 2 its count. Counts are added to any value already
			// stored, because several rows can feed one key: the three failure statuses and, in
			// direct-download mode, one row per office. Example: rows (223, 2) and (246, 3) give
			// DLOAD_FAIL 5.
			while (ds.next()) {
				Integer status = (Integer) ds.getValue(1);
				Integer count = (Integer) ds.getValue(2);
				if (status != null && status==221) {
					if (jobj.has("DLOAD_SUCCESS")) {
						count += (Integer) jobj.get("DLOAD_SUCCESS");
					}
					jobj.put("DLOAD_SUCCESS", count);
				} else if (status != null && (status==223 || status==246 || status==224)) {
					if (jobj.has("DLOAD_FAIL")) {
						count += (Integer) jobj.get("DLOAD_FAIL");
					}
					jobj.put("DLOAD_FAIL", count);
				}
					
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception Occured ",e);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception Occured ", e);
			}
		}
		return jobj;
	}

    /**
     * Counts distinct patches of the collection that have no CustomerPatchStatus row for the
     * customer. Returns 0 at once when manual approval is off. A patch counts only if it is in the
     * customer's summary scope, has an AffectedPatchStatus row for a managed computer of the
     * collection owned by the customer, and has a PMPatchLocation row of TYPE 0 for language 0 or
     * 1.
     */
    public int getUnApprovedPatchCountForColln(Long collId) {
        int unapprovedPatchCount = 0;
        Connection conn = null;
        DataSet ds = null;
        try{
            Long customerId = TargetHandler.getInstance().getCustomerIDForCollnID(collId);
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
            if(!isManualApprovedEnabled){
                return unapprovedPatchCount;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            Criteria capsJoinCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria capsJoinCrit2 = new Criteria(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId), QueryConstants.EQUAL);
            // Inner join, unlike getDownloadDetailsForColln, so patches outside the customer's
            // summary scope are dropped.
            Join join = new Join("CollectionToPatch", "ScopeAffPatchStatus", capsJoinCrit1.and(capsJoinCrit2), Join.INNER_JOIN);
            query.addJoin(join);
            Criteria cpsJoinCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria cpsJoinCrit2 = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);            
            Join join1 = new Join("CollectionToPatch", "CustomerPatchStatus", cpsJoinCrit1.and(cpsJoinCrit2), Join.LEFT_JOIN);
            query.addJoin(join1);
            query.addJoin(new Join("CollectionToPatch", "Patch", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CollectionToPatch", "PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CollectionToPatch", "CollnToResources", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CollnToResources", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));            
            query.addJoin(new Join("Resource", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            // AffectedPatchStatus must match both the computer and the patch, which ties each
            // patch to computers of this collection.
            Criteria joinCrit1 = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria joinCrit2 = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            join1 = new Join("Resource", "AffectedPatchStatus", joinCrit1.and(joinCrit2), Join.INNER_JOIN);
            query.addJoin(join1);
            Criteria pmpatchJoinCrit = new Criteria(Column.getColumn("Patch", "PATCHID"),Column.getColumn("PMPatchLocation", "PATCHID"),QueryConstants.EQUAL);
            pmpatchJoinCrit = pmpatchJoinCrit.and(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"),new Integer[]{0,1} , QueryConstants.IN));
            Join pmpatchlocationJoin = new Join("Patch","PMPatchLocation",pmpatchJoinCrit, Join.INNER_JOIN);
            query.addJoin(pmpatchlocationJoin);
            Criteria cpsStatuCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
            Criteria collIdCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
            Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
	    // 61 is the managed status, as the comment in getResourcesInCG notes.
	    Criteria managedStatusCriteria = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            Criteria pmpatchLocationCrit = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"),0,QueryConstants.EQUAL); 
			Criteria supersedeCrit;
           // Superseded filter as elsewhere; without the extension, PMPatchType.STATUS must also
           // be one of PatchUtil's supported patch types.
           if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
            Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            query.addJoin(patchDetailsJoin);
            supersedeCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            }else{
			 supersedeCrit = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"),0,QueryConstants.EQUAL);
			 supersedeCrit = supersedeCrit.and(new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN));
            }
			query.setCriteria(cpsStatuCrit.and(collIdCrit).and(supersedeCrit).and(custCriteria).and(managedStatusCriteria).and(pmpatchLocationCrit));
            Column selCol=new Column("CollectionToPatch","PATCHID");
            // COUNT(DISTINCT PATCHID), so a patch found on several computers counts once.
            selCol=selCol.distinct();
            selCol=selCol.count();
            query.addSelectColumn(selCol);
			RelationalAPI.getInstance().getSelectSQL(query);			
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query,conn);
            if(ds.next()) {
                Integer count = (Integer)ds.getValue(1);
                unapprovedPatchCount = count;
            }
        }     
        catch(Exception e){
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        finally {
            try{
                  if(ds!=null){
                       ds.close();
                  }
                  if(conn!=null){
                      conn.close();
                  }
            }catch(Exception e){
                logger.log(Level.INFO, "Exception Occured ", e);
            }                    
        }   
        return unapprovedPatchCount;
    }

    /**
     * Builds the test-group query through PatchDBUtil.getCollectionToPatchSQLForTG with its flag
     * set to true and reads the COUNT column of the first row; 0 when no row comes back or on
     * error.
     */
    public int getApprovedPatchCountForTGColln(Long collId) {
        int approvedPatchCount = 0;
        DMDataSetWrapper ds = null;
        try{
            Long customerId = TargetHandler.getInstance().getCustomerIDForCollnID(collId);
            SelectQuery selectQuery = PatchDBUtil.getInstance().getCollectionToPatchSQLForTG(customerId, collId, true);
            ds = DMDataSetWrapper.executeQuery(selectQuery);
            if(ds.next()) {
                Integer count = (Integer) ds.getValue("COUNT");
                approvedPatchCount = count;
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        } 
        return approvedPatchCount;
    }

   /**
    * Returns the APD criteria behind a collection: update types, severities, application type
    * filters and application ids of the task linked to the collection's config data. The joins
    * from CfgDataToCollection onward are left joins, so a setting the task lacks does not remove
    * the others. Returns null on any failure, so callers must null-check.
    */
   public DataObject getPatchCriteriaForColln(Long collId){
         try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            query.addJoin(new Join("Collection","CfgDataToCollection", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));            
            query.addJoin(new Join("CfgDataToCollection", "ConfigDataToTask", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));                
            query.addJoin(new Join("ConfigDataToTask", "APDTaskToUpdates", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));                
            query.addJoin(new Join("ConfigDataToTask", "APDTaskToSeverity", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));   
            query.addJoin(new Join("ConfigDataToTask", "APDTaskToAppTypeFilter", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN)); 
            query.addJoin(new Join("APDTaskToAppTypeFilter", "APDTaskToApplications", new String[]{"TASK_APP_ID"}, new String[]{"TASK_APP_ID"}, Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"),collId,QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("APDTaskToUpdates", "TASK_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToSeverity", "TASK_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToSeverity", "UPDATE_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToSeverity", "SEVERITY_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToSeverity", "STATUS"));
            query.addSelectColumn(Column.getColumn("APDTaskToAppTypeFilter", "TASK_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToAppTypeFilter", "TASK_APP_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToAppTypeFilter", "APP_TYPE"));
            query.addSelectColumn(Column.getColumn("APDTaskToAppTypeFilter", "FILTER_TYPE"));
            query.addSelectColumn(Column.getColumn("APDTaskToApplications", "TASK_APP_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToApplications", "PRODUCT_ID"));
            // The generated SQL is logged at INFO on each call.
            logger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(query));
            DataObject configDO = SyMUtil.getPersistence().get(query); 
            return configDO;
         }
         catch(Exception e){
             logger.log(Level.INFO, "Exception Occured ", e);
             return null;
         }
     }

    /**
     * Reads every TaskToCollection row of the given tasks but adds only COLLECTION_ID of the row
     * getRow returns, so the result holds at most one id whatever the number of tasks. An
     * exception leaves it empty.
     */
    public ArrayList<Long> getCollnListFromTaskList(List<Long> taskIDs) {
        ArrayList<Long> CollnIDs = new ArrayList<Long>();
        Long collectionId = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            Column criteriaColumn = Column.getColumn("TaskToCollection", "TASK_ID");
            selectQuery.addSelectColumn(Column.getColumn("TaskToCollection", "*"));
            Criteria criteria = new Criteria(criteriaColumn, taskIDs.toArray(), QueryConstants.IN);
            selectQuery.setCriteria(criteria);
            DataObject taskCollDO = SyMUtil.getPersistence().get(selectQuery);
            if(!taskCollDO.isEmpty()) {
                Row taskRow =  taskCollDO.getRow("TaskToCollection");
                collectionId = (Long)taskRow.get("COLLECTION_ID");
                CollnIDs.add(collectionId);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return CollnIDs;
    }

    /**
     * Strips from every collection of config type collType the patches that match the platform and
     * a type filter, then rebuilds and redeploys those collections. updateType 1 selects patches
     * whose PMPatchType.TYPE is in critValue; any other updateType selects those not in it. Errors
     * are logged and the remaining steps are skipped.
     */
    public void removePatchesForColln(int collType,int updateType, int platform, Object[] critValue) {
        try{
            TestGroupHandler testGroupHandler = new TestGroupHandler();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
            Join cfgDataToCollJoin = new Join("Collection", "CfgDataToCollection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(cfgDataToCollJoin);
            Join configDataJoin = new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            sq.addJoin(configDataJoin);
            Join collToPatchJoin = new Join("Collection", "CollectionToPatch", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(collToPatchJoin);
            Join updateTypeJoin = new Join("CollectionToPatch", "PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN);
            sq.addJoin(updateTypeJoin);
            Criteria collCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), collType, QueryConstants.EQUAL);            
            int queryConstant = QueryConstants.NOT_IN;
            if(updateType == 1) {
                queryConstant = QueryConstants.IN;
            }
            // Example: updateType 1 with critValue {5} removes type 5 patches; updateType 0 with
            // {5} removes every type except 5.
            Criteria patchTypeCrit = new Criteria(Column.getColumn("PMPatchType", "TYPE"), critValue, queryConstant);
            Criteria pfPatchCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), platform, QueryConstants.EQUAL);
            sq.setCriteria(collCrit.and(patchTypeCrit).and(pfPatchCrit));
            // Only CollectionToPatch columns are selected, so collDO holds just the matching patch
            // links.
            sq.addSelectColumn(Column.getColumn("CollectionToPatch", "*"));
            DataObject collDO = SyMUtil.getPersistence().get(sq);
            if(!collDO.isEmpty()){       
                ArrayList collList = EPMPatchUtil.getInstance().getColumnValuesAsList(collDO, "CollectionToPatch", "COLLECTION_ID");
                for(int i=0;i<collList.size();i++) {
                    Long collId = (Long)collList.get(i);
                    Criteria crit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
                    // deleteRows by collection id only touches rows inside collDO, which hold only
                    // the matching patches, so the collection's other patch links stay.
                    collDO.deleteRows("CollectionToPatch", crit);                
                }
                SyMUtil.getPersistence().update(collDO);
                PatchUtil patchUtil = PatchUtil.getInstance();
                logger.log(Level.INFO, "Modifying test group collection version after DB settings change for collections: "+collList);
                // The patch XML is regenerated before each collection is re-persisted and
                // redeployed through TestGroupHandler.
                patchUtil.generateCollToPatchXML(collList, Boolean.FALSE);
				for(int i=0;i<collList.size();i++) {
                    Long collId = (Long)collList.get(i);
                    testGroupHandler.persistAndDeployVersionModifiedCollection(collId); 
                }
            }            
     
        }catch(Exception e){
            logger.log(Level.INFO, "Exception Occured ", e);
            logger.log(Level.INFO, "Unable to remove patches for collection");
        }
    }

           public void deleteCollnVersionDataIfReq(Long custId) {
           //Deletes the collection patch version XML of the customer (or of every customer when custId is null) when no collection version data is left for it
        try{
            // Looks for any CollnPatchVersion row of the customer's collections; the XML is
            // deleted only when none is found.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnPatchVersion"));
            sq.addJoin(new  Join("CollnPatchVersion", "Collection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
            sq.addJoin(new  Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"} , new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), custId , QueryConstants.EQUAL);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            DataObject collDO = SyMUtil.getPersistence().get(sq);
            if(collDO.isEmpty()){
                // With a null custId, the patch version XML of every customer listed in
                // CustomerInfo is deleted, one call per customer id.
                if(custId==null){
                    DataObject dobj = SyMUtil.getPersistence().get("CustomerInfo", ((Criteria)null));
                    if(!dobj.isEmpty()){
                        List custList = EPMPatchUtil.getInstance().getColumnValuesAsList(dobj, "CustomerInfo", "CUSTOMER_ID");
                        for(int i=0;i<custList.size();i++) {
                            custId = (Long)custList.get(i);
                             PatchUtil.getInstance().deleteCollnPatchVersionXML(custId);
                        }
                    }
                }
                else{
                    PatchUtil.getInstance().deleteCollnPatchVersionXML(custId);
                }
            }        
        }catch(Exception e){
            logger.log(Level.INFO, "Exception Occured ", e);
        }
    }

       //Removes the given patches, in batches of 1000, from the customer's task collections and returns the affected collection IDs
       public HashSet<Long> removeDeclinedPatchesFromAPDCollections(Object[] patchList, Long custId)
       {
        // Removes the given patches from the CollectionToPatch links of the customer's task
        // collections, in slices of 1000, and returns the collection ids that lost links so the
        // caller can update them. An error stops the remaining slices; the ids gathered so far are
        // still returned.
        logger.log(Level.INFO, "Going to remove Declined Patches From APD Collections..");
        HashSet<Long> apdCollnVersionsandCollectionToPatchUpdateRequired = new HashSet<Long>();
        try {
            List patches = Arrays.asList(patchList);
            boolean endReached = false;
            int batchSize = 1000;
            int start = 0;
            // Slicing trace: 2500 patches give [0,1000), [1000,2000) and [2000,2500), the last
            // pass setting endReached. For exactly 1000 patches a second pass takes the empty
            // slice [1000,1000), which the isEmpty check skips.
            while(!endReached) {
                int end = start + batchSize;
                if (end > patches.size()) {
                    end = patches.size();
                    endReached = true;
                }
                List<String> splitPatchList = patches.subList(start, end);
                if(!splitPatchList.isEmpty()){
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToCollection"));
                    // Only collections linked to a task and owned by custId through
                    // CollnToCustomerRel are considered.
                    Criteria collnCustomerRelCrit = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
                    collnCustomerRelCrit = collnCustomerRelCrit.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), custId, QueryConstants.EQUAL));
                    sq.addJoin(new Join("TaskToCollection", "CollnToCustomerRel", collnCustomerRelCrit, Join.INNER_JOIN));
                    sq.addJoin(new Join("TaskToCollection", "CollectionToPatch", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                    Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), splitPatchList.toArray(), QueryConstants.IN);
                    sq.setCriteria(collCrit);
                    sq.addSelectColumn(Column.getColumn("CollectionToPatch", "*"));
                    DataObject dobj = SyMUtil.getPersistence().get(sq);    
                    if(!dobj.isEmpty()){   
                        Object[] collList = EPMPatchUtil.getInstance().getColumnValues(dobj, "CollectionToPatch", "COLLECTION_ID");                        
                        // The delete is built from criteria alone: collection among those found
                        // and patch in the current slice, which is the same set of links the
                        // select returned.
                        Criteria delCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collList, QueryConstants.IN);
                        delCrit = delCrit.and(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), splitPatchList.toArray(), QueryConstants.IN));                    
                        SyMUtil.getPersistence().delete(delCrit);
                        // Collecting into a set keeps a collection touched in several slices to
                        // one entry.
                        apdCollnVersionsandCollectionToPatchUpdateRequired.addAll(new ArrayList<Long>((List) Arrays.asList(collList)));
                    }
                }
                start = end;
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception Occured in removeDeclinedPatchesFromAPDCollections method..", e);
        }
        return apdCollnVersionsandCollectionToPatchUpdateRequired;
    }

      /*************************************************************************************
     * Deleting the Patches from DeletedPatchesFromStore which are older than 6 months
     *************************************************************************************/ 
     public void cleanupDeletedPatches() {
         // Computes a cut-off six months back and deletes older DeletedPatchesFromStore rows; a
         // failure is logged at WARNING and the end time is still logged.
         Long startTime = new Long(System.currentTimeMillis());
         logger.log(Level.INFO,"cleanupDeletedPatches Task is invoked at "+startTime);
         try {
             Long deletedTime = null;
             Calendar now = Calendar.getInstance();
             now.add(Calendar.MONTH, -6);
             deletedTime = now.getTimeInMillis();
             logger.log(Level.INFO,"Time to compare with deleted time is "+deletedTime);
             // DELETED_TIME is compared in seconds, so the instant six months back is divided by
             // 1000 first; for example 1,700,000,000,000 ms becomes 1,700,000,000. Rows strictly
             // older than that are deleted.
             deletedTime = deletedTime/1000;
             Criteria delCrit = new Criteria(Column.getColumn("DeletedPatchesFromStore", "DELETED_TIME"),deletedTime,QueryConstants.LESS_THAN);
             SyMUtil.getPersistence().delete(delCrit);
         } catch(Exception ex) {
             logger.log(Level.WARNING, "Error in deleting 6 month older deleted patches",ex);
         }
         Long endTime = new Long(System.currentTimeMillis());
         logger.log(Level.INFO,"cleanupDeletedPatches Task is completed at "+endTime);
     }

    /**
     * Counts collections whose approval settings have IS_AUTOMATIC true; 0 on error.
     */
    public int getAutoApproveEnableCount(){
        int count = 0;
        Connection conn = null;
        DataSet ds = null;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CollectionToApprovalSettings"));
            Criteria crit = new Criteria(Column.getColumn("CollectionToApprovalSettings", "IS_AUTOMATIC"), true, QueryConstants.EQUAL);
            sq.addSelectColumn(Column.getColumn("CollectionToApprovalSettings", "COLLECTION_ID").count());
            sq.setCriteria(crit);

            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            if (ds.next()) {
                count = Integer.valueOf(ds.getInt(1));
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,"Exception Occured ", e);
        }
        finally{
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO,"Exception Occured ", e);            
            }
        }
        return count;
    }

//Update Patch System Health Graph data
    
    public HashMap<String, Long> updateHealthGraphByFilters(String domainFilter, String branchFilter, String langFilter, String cgFilter, String healthFilter, String osFilter) throws Exception, DataAccessException, UnsupportedEncodingException {
        /**
         * This function counts managed systems per health status based on the given filters
         */
        HashMap<String, Long> data = new HashMap<String, Long>();
        // health_not_available sums both the 0 and the null groups, while the other three buckets
        // each take one group's count. All four come back as 0 if building or running the query
        // fails, since every exception is caught here.
        int hsysValue = 0, vsysValue = 0, hvsValue = 0, hnvValue = 0;
        Connection conn = null;
        DataSet dataSet = null;
        try {
            Column c1 = new Column("Resource", "RESOURCE_ID");
            Column c2 = new Column("PMResHealthStatus", "HEALTH_STATUS");
            Criteria mainCriteria =null;

            Table t1 = new Table("ManagedComputer");           
            SelectQuery query1 = new SelectQueryImpl(t1);

            Criteria mainJoinCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"),Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL); 
            Join mainJoin = new Join("ManagedComputer", "Resource", mainJoinCriteria,Join.LEFT_JOIN);
            query1.addJoin(mainJoin);

            Criteria joinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),Column.getColumn("PMResHealthStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Join join = new Join("Resource", "PMResHealthStatus", joinCriteria, Join.LEFT_JOIN);
            query1.addJoin(join);

            // Technicians without the All_Managed_Computer role count only the resources mapped to
            // the login returned for 'PatchMgmt'.
            Long user = DMUserHandler.getLoginId("PatchMgmt");
            if (!DMUserHandler.isUserInRole(user, "All_Managed_Computer")) {
                Criteria joinc1 = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), user, QueryConstants.EQUAL);
                Criteria joinc3 = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL);
                joinc1 = joinc1.and(joinc3);
                Join join2 = new Join("Resource", "UserResourceMapping", joinc1, Join.INNER_JOIN);
                query1.addJoin(join2);
            }

            query1.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query1.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN));

            Criteria managedSysCriteria=new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            // The managed-status criteria goes through PatchUtil.setLinuxCriteria before any
            // filter is added, and every filter below is ANDed onto it.
            managedSysCriteria = PatchUtil.getInstance().setLinuxCriteria(managedSysCriteria);
            mainCriteria = managedSysCriteria;
            
            // osFilter 'All' in any case skips the platform filter; other values must parse as
            // int, otherwise the exception is caught and all counts come back as 0.
            if(osFilter != null && !osFilter.equalsIgnoreCase("All")){
                int platformId = Integer.parseInt(osFilter);
                Criteria platformCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformId, QueryConstants.EQUAL);

                mainCriteria = mainCriteria.and(platformCriteria);
            }


            // Domain names arrive URL-encoded and are decoded as UTF-8 first; for example
            // 'MY%20DOMAIN' is compared as 'MY DOMAIN'.
            if(domainFilter!=null && !domainFilter.equals("all")){
                domainFilter = URLDecoder.decode(domainFilter, "UTF-8");
                Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter, QueryConstants.EQUAL, false);

                if(mainCriteria!=null) {
                    mainCriteria = mainCriteria.and(domainCriteria);
                }
                else {
                    mainCriteria= domainCriteria;
                }
            }

            // branchFilter 'all' skips the office filter; an id adds an inner join to
            // BranchMemberResourceRel, so computers in no office drop out.
            if(branchFilter!=null && !branchFilter.equals("all")){
                long branchId = Long.parseLong(branchFilter);
                Join join4 = new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                        query1.addJoin(join4);
                Criteria branchCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL);

                if(mainCriteria!=null) {
                    mainCriteria = mainCriteria.and(branchCriteria);
                }
                else {
                    mainCriteria= branchCriteria;
                }
            }

            // langFilter '-1' skips the language filter; an id joins PatchMgmtOSInfo and compares
            // LANGUAGEID.
            if(langFilter!=null && !langFilter.equals("-1")){
                int langId = Integer.parseInt(langFilter);
                Join join5 = new Join("Resource", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                        query1.addJoin(join5);
                Criteria langCriteria = new Criteria(Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID"), langId, QueryConstants.EQUAL);

                if(mainCriteria!=null) {
                    mainCriteria = mainCriteria.and(langCriteria);
                }
                else {
                    mainCriteria= langCriteria;
                }
            }

            // The custom group id is widened by PatchUtils.getAllAssociatedGroupId, and membership
            // in any of the resulting groups matches.
            if(cgFilter!=null && !cgFilter.equals("all")){
                long cgId = Long.parseLong(cgFilter);
                Set groupIdSet = PatchUtils.getAllAssociatedGroupId(cgId);
                Join join6 = new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN);
                query1.addJoin(join6);
                Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), QueryConstants.IN);

                if(mainCriteria!=null) {
                    mainCriteria = mainCriteria.and(cgCriteria);
                }
                else {
                    mainCriteria= cgCriteria;
                }
            }

            // healthFilter maps 'healthy' to 1, 'vul' to 2, 'highlyVul' to 3 and 'unknown' to 0 or
            // null; any other value, null included, adds no health filter.
            Criteria healthy = null;
            if(healthFilter!=null && healthFilter.equals("healthy")){
                healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),1, QueryConstants.EQUAL);
            }
            else if(healthFilter!=null && healthFilter.equals("vul")){
                healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),2, QueryConstants.EQUAL);
            }
            else if(healthFilter!=null && healthFilter.equals("highlyVul")){
                healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),3, QueryConstants.EQUAL);
            }
            else if(healthFilter!=null && healthFilter.equals("unknown")){
                healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),0, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),null, QueryConstants.EQUAL));
            }
            if (healthy!=null){

                if(mainCriteria!=null) {
                    mainCriteria = mainCriteria.and(healthy);
                }
                else {
                    mainCriteria= healthy;
                }
            }
            query1.setCriteria(mainCriteria);
            query1.addSelectColumn(c2);
            // Grouped by HEALTH_STATUS; the count runs over RESOURCE_ID without DISTINCT.
            query1.addSelectColumn(c1.count());       
            List groupList = new ArrayList();
            groupList.add(new Column("PMResHealthStatus","HEALTH_STATUS"));
            GroupByClause gr = new GroupByClause(groupList);
            query1.setGroupByClause(gr);    

            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query1, conn);   

            // Each row is a HEALTH_STATUS and its count. A null status comes from computers
            // without a health row through the left join.
            while (dataSet.next()) {
                Integer val = (Integer) dataSet.getValue(1);
                if (val == null || val == 0) {
                    hnvValue += (Integer) dataSet.getValue(2);
                } else if (val == 3) {
                    hvsValue = (Integer) dataSet.getValue(2);
                } else if (val == 2) {
                    vsysValue = (Integer) dataSet.getValue(2);
                } else if (val == 1) {
                    hsysValue = (Integer) dataSet.getValue(2);
                }

            }

        } catch (Exception e) {
            logger.log(Level.INFO,"EXCEPTION:::::::::::::"+e);
            logger.log(Level.INFO,"Exception Occured ", e);
        }
        finally{
            try {
                if (dataSet != null){
                    dataSet.close();
                }

                if (conn != null){
                    conn.close();
                }
            } 
            catch (Exception e) {
                logger.log(Level.INFO,"Exception Occured ", e);
              
            }
        }

        // All four keys are returned, zeros included; the filter-list version returns null instead
        // when every count is zero.
        data.put("health_not_available",(long)hnvValue);
        data.put("healthy_systems", (long)hsysValue);
        data.put("vulnerable_systems", (long)vsysValue);
        data.put("highly_vulnerable_systems", (long)hvsValue);

        return data;
    }

    /**
     * Counts managed computers of the current customer per scan status after the optional filters.
     * Unlike the health graph, the query is built outside the try, so a non-numeric branch,
     * platform, scan or status filter throws NumberFormatException to the caller; only execution
     * errors are caught.
     */
    public HashMap<String,Long> updateScanSystemGraphByFilters(String domainFilter, String scanFilter, String branchFilter,String healthFilter,String cgFilter, String platformFilter, String liveStatusFilter, String scanStatusStr) throws Exception {
        HashMap<String,Long> scanSystemGraphData=new HashMap<String, Long>();
        long scan_success=0, scan_failed=0, scan_notDone=0, scan_inprogress=0, totalCount = 0L;
        Long techID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Long custID = CustomerInfoUtil.getInstance().getCustomerId();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        Join join1          = new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        Join join2          = new Join("ManagedComputer", "PatchClientScanStatus", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);
        Join join3          = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN);
        Criteria joinCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
        Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID") , custID , QueryConstants.EQUAL);
        // The customer condition sits in the Resource join, so only computers of the current
        // customer are counted.
        Join resJoin = new Join("ManagedComputer", "Resource", joinCriteria.and(custCriteria), Join.INNER_JOIN);

        query.addJoin(resJoin);
        query.addJoin(join1);
        query.addJoin(join2);
        query.addJoin(join3);

        Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL);
        Criteria crit = PatchUtil.getInstance().setLinuxCriteria(managedStatusCrit);

        // Non-admin technicians count only the computers mapped to their own login.
        if (!DMUserHandler.isUserInRole(techID, "All_Managed_Computer")) {
            Criteria userJoinCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL);
            userJoinCrit = userJoinCrit.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, QueryConstants.EQUAL));
            Join userJoin = new Join("ManagedComputer", "UserResourceMapping", userJoinCrit, Join.INNER_JOIN);
            query.addJoin(userJoin);
        }

        if(branchFilter!=null && !branchFilter.equals("all")){
            int branchId = Integer.parseInt(branchFilter);

            Join join4 = new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
            query.addJoin(join4);

            Criteria branchCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL);
           
            crit = crit.and(branchCriteria);

        }

        if(domainFilter!=null && !domainFilter.equals("all")){
            domainFilter = URLDecoder.decode(domainFilter, "UTF-8");
            Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter, QueryConstants.EQUAL, false);

            crit = crit.and(domainCriteria);
        }
        
        if(platformFilter != null && !platformFilter.equals("all")){
            int platformId = Integer.parseInt(platformFilter);
            Criteria platformCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformId, QueryConstants.EQUAL);

            crit = crit.and(platformCriteria);
        }

        // Group filter widened by getAllAssociatedGroupId, as in the health graph.
        if(cgFilter != null && !cgFilter.equals("all")){
            Set groupIdSet = PatchUtils.getAllAssociatedGroupId(cgFilter);

            Join join6 = new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN);
            query.addJoin(join6);
            Criteria customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), QueryConstants.IN);
            crit = crit.and(customGpCriteria);
         
        }

        if(scanFilter != null && !scanFilter.equals("all")){
            int scanStatusId = Integer.parseInt(scanFilter);

            Criteria scanStatusCriteria = new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), scanStatusId, QueryConstants.EQUAL);

            crit = crit.and(scanStatusCriteria);
        }
        // 'unknown' uses a left join and accepts HEALTH_STATUS outside 1 to 3 or null; the other
        // values use an inner join to PMResHealthStatus, so only computers with a health row can
        // match.
        if(healthFilter != null && !healthFilter.equals("-1")){
            Criteria healthy = null;
            if(healthFilter.equals("unknown")){
                Join join7 = new Join("ManagedComputer", "PMResHealthStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
                query.addJoin(join7);
                healthy = new Criteria(Column.getColumn("PMResHealthStatus","HEALTH_STATUS"), new Integer[]{1,2,3}, QueryConstants.NOT_IN);
                healthy = healthy.or(new Criteria(Column.getColumn("PMResHealthStatus","HEALTH_STATUS"),null, QueryConstants.EQUAL));
            }
        else {
                Join join7 = new Join("ManagedComputer", "PMResHealthStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                query.addJoin(join7);
            if(healthFilter!=null && healthFilter.equals("healthy")){
                healthy = new Criteria(Column.getColumn("PMResHealthStatus","HEALTH_STATUS"),1, QueryConstants.EQUAL);
            }
            else if(healthFilter!=null && healthFilter.equals("vul")){
                healthy = new Criteria(Column.getColumn("PMResHealthStatus","HEALTH_STATUS"),2, QueryConstants.EQUAL);
            }
            else if(healthFilter!=null && healthFilter.equals("highlyVul")){
                        healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"), 3, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"), null, QueryConstants.EQUAL));
            }

            }
            if (healthy!=null){
                crit = crit.and(healthy);
            }

        }
        
        // scanStatusStr 229 also accepts a null scan status, since computers without a scan row
        // are counted as 229 in the loop below.
        if(scanStatusStr != null) {

            int scanStatusId = Integer.parseInt(scanStatusStr);

            Criteria scanStatusCriteria;
            if (scanStatusId == 229) {
                Criteria scanNotDone = new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), null, QueryConstants.EQUAL);
                scanStatusCriteria = scanNotDone.or(new Criteria(Column.getColumn("PatchClientScanStatus",
                        "SCAN_STATUS_ID"), scanStatusId, QueryConstants.EQUAL));
            } 
            else {
                scanStatusCriteria = new Criteria(Column.getColumn("PatchClientScanStatus","SCAN_STATUS_ID"), scanStatusId, QueryConstants.EQUAL);
            }

            if (scanStatusId == 229) {
                scanStatusCriteria = scanStatusCriteria.or(new Criteria(Column.getColumn("PatchClientScanStatus","SCAN_STATUS_ID"), null, QueryConstants.EQUAL));
            }

            crit = crit.and(scanStatusCriteria);
        }
        if(liveStatusFilter != null && !liveStatusFilter.equals("all")){
            Long liveStatusId = new Long(liveStatusFilter);

            Join join8 = new Join("ManagedComputer", "ResourceLiveStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            query.addJoin(join8);
            Criteria liveStatusCriteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), liveStatusId, QueryConstants.EQUAL);

            crit = crit.and(liveStatusCriteria);
        }
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("ManagedComputer","RESOURCE_ID").count());
        query.addSelectColumn(Column.getColumn("PatchClientScanStatus","SCAN_STATUS_ID"));
        query.addGroupByColumn(Column.getColumn("PatchClientScanStatus","SCAN_STATUS_ID"));

        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            // A null status, meaning no scan row, is counted as 229. Status 228 fills
            // scan_success, 226 scan_failed and 227 scan_inprogress; every other status, 229
            // included, adds to not_scanned.
            while (ds != null && ds.next()) {
                int count = (Integer) ds.getValue(1);
                Integer scanStatus = (Integer) ds.getValue(2);
                if (scanStatus == null) {
                    scanStatus = 229;
                }
                if (scanStatus == 228) {
                    scan_success = count;
                }
                else if (scanStatus == 226) {
                    scan_failed = count;
                }
                else if (scanStatus == 227) {
                    scan_inprogress = count;
                }
                else {
                    scan_notDone +=  count;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        // TOTAL is the sum of the four buckets; for example 10 success, 2 failed, 1 in progress
        // and 3 not scanned give 16.
        totalCount = scan_failed + scan_inprogress+ scan_success+ scan_notDone;

        scanSystemGraphData.put("scan_success",scan_success);
        scanSystemGraphData.put("scan_inprogress",scan_inprogress);
        scanSystemGraphData.put("scan_failed",scan_failed);
        scanSystemGraphData.put("not_scanned",scan_notDone);
        scanSystemGraphData.put("TOTAL", totalCount);
        return scanSystemGraphData;
    }

	/**
	 * True when any computer has one of the AV products listed in the patch crawler parameter
	 * AV_APPLICATIONS; false when the parameter is missing or no computer has them. The parameter
	 * must be a comma list of plain integers: '12,34' works, while '12, 34' fails Integer.parseInt
	 * and the exception reaches the caller.
	 */
	public boolean isAVInstalled() throws Exception {
		String sourceClass = PatchConfigUtil.class.getSimpleName();
        String sourceMethod = "isAVInstalled";
		String avApplications = PatchUtil.getInstance().getPatchCrawlerParameter("AV_APPLICATIONS");
		if(avApplications == null){
			return false;
		}
		String[] avAppArray = avApplications.split(",");
		int[] avProdIds = Arrays.stream(avAppArray).mapToInt(Integer::parseInt).toArray();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceToMSSoftware"));
		Criteria crit = new Criteria(Column.getColumn("ResourceToMSSoftware", "PRODUCTID"), avProdIds, 8);
		selectQuery.setCriteria(crit);
		Column productIdCol = Column.getColumn("ResourceToMSSoftware", "PRODUCTID");
		productIdCol = productIdCol.distinct();
		productIdCol = productIdCol.count();
		// COUNT(DISTINCT PRODUCTID) over the matching rows; any count above 0 means true.
		selectQuery.addSelectColumn(productIdCol);
		Connection conn = null;
        DataSet ds = null;
        int recordCount = 0;
        RelationalAPI relapi = RelationalAPI.getInstance();

        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);

            while (ds.next()) {
                Object value = ds.getValue(1);
                if(value != null){
					recordCount = (Integer) value;
				}
            }

        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while executing query for av application count : ", exp);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (SQLException ex) {
                // Closing failures become SyMException 1001, while a query failure above is only
                // logged and yields false.
                throw new SyMException(1001, "Exception occured while getting av application count", ex);
            }
        }
		return recordCount > 0;
	}

	/**
	 * Returns the names of the AV_APPLICATIONS products joined with ', ' in the parameter's order,
	 * or '' when the parameter is missing. Each id runs a query with no criteria over Product and
	 * picks its name through EPMPatchUtil.getProductNameFromDO. A non-integer entry throws to the
	 * caller.
	 */
	public String supportedAVList() throws Exception {
		String avApp = "";
		String avApplications = PatchUtil.getInstance().getPatchCrawlerParameter("AV_APPLICATIONS");
		if(avApplications != null){
			String[] avAppArray = avApplications.split(",");
			for(int i = 0; i < avAppArray.length; i++){
				String productIdStr = avAppArray[i];
				Integer productId = Integer.parseInt(productIdStr);
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Product"));
				Column idColumns = Column.getColumn("Product", "PRODUCTID");
				Column nameColumns = Column.getColumn("Product", "NAME");
				selectQuery.addSelectColumn(idColumns);
				selectQuery.addSelectColumn(nameColumns);
				DataObject productDo = SyMUtil.getPersistence().get(selectQuery);
				String productName = EPMPatchUtil.getInstance().getProductNameFromDO(productDo, productId);
				if(avApp.equals("")){
					avApp = productName;
				} else {
					avApp += ", " + productName;
				}
			}		
		}
		return avApp;
	}

	/**
     * Patch health graph data for the given filter criteria.
     *
     * @param dcViewFilterCriteriaList filter criteria to apply
     * @return counts per health status, or null when every count is zero
     */
	public HashMap<String, Long> updateHealthGraphByFilters(List dcViewFilterCriteriaList) throws Exception{
        // Same four buckets as the string-filter version, but counted over distinct resource ids
        // and returned as null when every bucket is zero.
        HashMap<String, Long> healthGraphData = new HashMap<String, Long>();
        int hsysValue = 0, vsysValue = 0, hvsValue = 0, hnvValue = 0;
        Connection conn = null;
        DataSet dataSet = null;
        try {
            Column c1 = new Column("Resource", "RESOURCE_ID");
            Column c2 = new Column("PMResHealthStatus", "HEALTH_STATUS");
            Table t1 = new Table("ManagedComputer");
            SelectQuery query1 = new SelectQueryImpl(t1);
            //Joins
            Criteria mainJoinCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), 0);
            Join mainJoin = new Join("ManagedComputer", "Resource", mainJoinCriteria, Join.LEFT_JOIN);
            query1.addJoin(mainJoin);
            Criteria joinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("PMResHealthStatus", "RESOURCE_ID"), 0);
            Join join1 = new Join("Resource", "PMResHealthStatus", joinCriteria, Join.LEFT_JOIN);
            query1.addJoin(join1);
            //Restricting to the resources mapped to the user unless the user manages all computers
            Long user = DMUserHandler.getLoginId("PatchMgmt");
            // Non-admin technicians only see resources mapped to the 'PatchMgmt' login through
            // UserResourceMapping.
            if (!DMUserHandler.isUserInRole(user, "All_Managed_Computer")) {
                Criteria joinc1 = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), user, 0);
                Criteria joinc3 = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("UserResourceMapping", "RESOURCE_ID"), 0);
                joinc1 = joinc1.and(joinc3);
                Join join2 = new Join("Resource", "UserResourceMapping", joinc1, Join.INNER_JOIN);
                query1.addJoin(join2);
            }
            //Adding Computer, OS family and custom field tables for the other filters
            Join computerJoin = new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
            query1.addJoin(computerJoin);
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN);
            query1.addJoin(osFamilyJoin);
            Join customFieldsJoin = new Join("ManagedComputer", "ManagedComputerCustomFields", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
            query1.addJoin(customFieldsJoin);

            //Criteria
            Criteria managedSysCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
            managedSysCriteria = PatchUtil.getInstance().setLinuxCriteria(managedSysCriteria);
            Criteria mainCriteria = managedSysCriteria;
            Criteria filterCriteria = null;
            JSONObject columnDetails;     
            // Each filter entry becomes a Criteria through addCriteria. If the filter's table is
            // already joined, the existing join is reused; otherwise a join is added for the
            // supported table and column pairs below. A pair outside that list gets no join and
            // leaves c null.
            for (int i = 0; i < dcViewFilterCriteriaList.size(); i++) {
                boolean addJoin = true;
                Criteria c = null;
                DCViewFilterCriteria dcViewFilterCriteria = (DCViewFilterCriteria) dcViewFilterCriteriaList.get(i);
                columnDetails = new JSONObject();
                String columnID = dcViewFilterCriteria.getColumnID().toString();
                if(columnID != null && columnID != ""){
					columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
                }                          
             	// fails early when the column details lack a data type
             	columnDetails.get("dataType").toString();
 		        // Table and column names come from PatchFilterUtil's column details for the
 		        // filter's column id; a missing key throws, the whole graph falls into the catch
 		        // with all counts at zero, and null is returned.
 		        String tableName = columnDetails.get("tableName").toString();
				String columnName = columnDetails.get("columnName").toString();
                String logicalOperator = dcViewFilterCriteria.getLogicalOperator();

				// Compares each join's referenced alias with the filter's table, ignoring case.
				// Resource, PMResHealthStatus, Computer, OSFamily and ManagedComputerCustomFields
				// are joined above, plus UserResourceMapping for non-admins, so filters on those
				// tables reuse them.
				for (Iterator it = query1.getJoins().iterator(); it.hasNext();) {
						Join join = (Join) it.next();
						String table = join.getReferencedTableAlias();
						if(table.equalsIgnoreCase(tableName)){
							c = addCriteria( dcViewFilterCriteria);
							addJoin = false;
							break;
						}
				}			
			   if(addJoin){
					if(columnName.equalsIgnoreCase("OS_PLATFORM_ID") && tableName.equalsIgnoreCase("OSPlatformType")){
						Join join3 = new Join("Computer", "OSPlatformType", new String[] {"OS_PLATFORM"}, new String[] { "OS_PLATFORM_ID"}, Join.LEFT_JOIN);
						query1.addJoin(join3);

 						c = addCriteria( dcViewFilterCriteria);
						
					}else if(columnName.equalsIgnoreCase("DOMAIN_NETBIOS_NAME") && tableName.equalsIgnoreCase("Resource")){
 							Join join4 = new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.INNER_JOIN);
							query1.addJoin(join4);
							c = addCriteria( dcViewFilterCriteria);

					}else if(columnName.equalsIgnoreCase("BRANCH_OFFICE_NAME") && tableName.equalsIgnoreCase("BranchOfficeDetails")){
							Join join5 = new Join("ManagedComputer", "BranchMemberResourceRel", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join5);
							Join join4 = new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] { "BRANCH_OFFICE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join4);
							c = addCriteria( dcViewFilterCriteria);

					}else if(columnName.equalsIgnoreCase("OS_NAME") && tableName.equalsIgnoreCase("PatchMgmtOSInfo")){
							Join join6 = new Join("ManagedComputer", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join6);
							c = addCriteria( dcViewFilterCriteria);

					}else if(columnName.equalsIgnoreCase("STATUS") && tableName.equalsIgnoreCase("ResourceLiveStatus")){
							Join join7 = new Join("ManagedComputer", "ResourceLiveStatus", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join7);
								c = addCriteria( dcViewFilterCriteria);

					}else if(columnName.equalsIgnoreCase("LANGUAGEID") && tableName.equalsIgnoreCase("OSLanguage")){
							Join join8 = new Join("Resource", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							Join join9 = new Join("PatchMgmtOSInfo", "OSLanguage", new String[] {"LANGUAGEID"}, new String[] { "LANGUAGEID"}, Join.LEFT_JOIN);
							query1.addJoin(join8);
							query1.addJoin(join9);
							c = addCriteria( dcViewFilterCriteria);

					}else if(columnName.equalsIgnoreCase("SERVICE_PACK") && tableName.equalsIgnoreCase("PatchMgmtOSInfo")){
							Join join = new Join("ManagedComputer", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join);
							c = addCriteria( dcViewFilterCriteria);
						
					}else if((columnName.equalsIgnoreCase("DEPLOY_STATUS_ID") && tableName.equalsIgnoreCase("ResourceDeploymentStatus") )|| ( columnName.equalsIgnoreCase("LAST_PATCHED_TIME") && tableName.equalsIgnoreCase("ResourceDeploymentStatus"))) {
							Join join11 = new Join("Resource", "ResourceDeploymentStatus", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join11);
							c = addCriteria( dcViewFilterCriteria);
						
					}else if((columnName.equalsIgnoreCase("LAST_BOOTUP_TIME") && tableName.equalsIgnoreCase("AgentContact")) || ( columnName.equalsIgnoreCase("LAST_CONTACT_TIME") && tableName.equalsIgnoreCase("AgentContact"))) {

							Join join5 = new Join("ManagedComputer", "AgentContact", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join5);
							c = addCriteria( dcViewFilterCriteria);
						
					}else if(columnName.equalsIgnoreCase("LAST_SCAN_TIME") && tableName.equalsIgnoreCase("PatchClientScanStatus")){
							Join join12 = new Join("Resource", "PatchClientScanStatus", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join12);
							c = addCriteria( dcViewFilterCriteria);
						
					}else if(columnName.equalsIgnoreCase("REBOOT_REQ_STATUS") && tableName.equalsIgnoreCase("ResourceToRebootDetails")){
							Join join13 = new Join("Resource", "ResourceToRebootDetails", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join13);
							c = addCriteria( dcViewFilterCriteria);
						
					}else if(columnName.equalsIgnoreCase("NAME") && (tableName.equalsIgnoreCase("CustomResource") || tableName.equalsIgnoreCase("CustomResource_Alias"))  ){
							// Custom group name filters join the member relation and then Resource
							// again under the alias CustomResource, giving each computer's group
							// rows.
							Join join14 = new Join("Resource", "CustomGroupMemberRel", new String[] {"RESOURCE_ID"}, new String[] { "MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN);
							query1.addJoin(join14);
							Join join16 = new Join("CustomGroupMemberRel", "Resource" , new String[] {"GROUP_RESOURCE_ID"}, new String[] {"RESOURCE_ID"},"CustomGroupMemberRel", "CustomResource", Join.LEFT_JOIN);
							query1.addJoin(join16);
							c = addCriteria( dcViewFilterCriteria);
						
					}

				}	
				// Filters fold left to right: the first becomes filterCriteria, and each later one
				// is ANDed or ORed on by its own logical operator, while the operator of the first
				// filter is ignored. Example: f1, then f2 with 'or', then f3 with 'and' gives (f1
				// OR f2) AND f3.
				if(i == 0){
				    filterCriteria = c;
				}else{
				    if(logicalOperator.trim().equalsIgnoreCase("and")){
					    filterCriteria = filterCriteria.and(c);
				    }else{
					    filterCriteria = filterCriteria.or(c);
				    }
				}	

            }
            // The folded filter is ANDed once onto the managed-status criteria, so an OR inside
            // the filters never reaches computers outside that base.
            mainCriteria = mainCriteria.and(filterCriteria);
            query1.setCriteria(mainCriteria);
            query1.addSelectColumn(c2);
            // Counting distinct resource ids keeps a computer matched through several joined rows,
            // such as several custom groups, to one count per health group.
            query1.addSelectColumn(c1.distinct().count());
            List groupList = new ArrayList();
            groupList.add(new Column("PMResHealthStatus", "HEALTH_STATUS"));
            GroupByClause gr = new GroupByClause(groupList);
            query1.setGroupByClause(gr);
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query1, conn);
            while (dataSet.next()) {
                Integer val = (Integer) dataSet.getValue(1);
                if (val == null || val.intValue() == 0) {
                    hnvValue = hnvValue + (Integer) dataSet.getValue(2);
                } else if (val.intValue() == 3) {
                    hvsValue = (Integer) dataSet.getValue(2);
                } else if (val.intValue() == 2) {
                    vsysValue = (Integer) dataSet.getValue(2);
                } else if (val.intValue() == 1) {
                    hsysValue = (Integer) dataSet.getValue(2);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "EXCEPTION:::::::::::::" + e);
            logger.log(Level.INFO, "Exception Occured ", e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception Occured ", e);
            }
        }
        // Returns null rather than a map of zeros when no computer matched; callers must handle
        // null.
        if (Long.valueOf(hnvValue) <= 0 && Long.valueOf(hsysValue) <= 0 && Long.valueOf(vsysValue) <= 0 && Long.valueOf(hvsValue) <= 0) {
            return null;
        } else {
            healthGraphData.put("health_not_available", Long.valueOf(hnvValue));
            healthGraphData.put("healthy_systems", Long.valueOf(hsysValue));
            healthGraphData.put("vulnerable_systems", Long.valueOf(vsysValue));
            healthGraphData.put("highly_vulnerable_systems", Long.valueOf(hvsValue));
        }
        return healthGraphData;
    }

        // Builds the scan status graph data: applies the filter criteria and joins to a query
        // and counts the managed computers in each scan status.
        public HashMap<String, Long> updateScanSystemGraphByFilters(java.util.List dcViewFilterCriteriaList) throws Exception{
                // Holds the four bucket counters and TOTAL; values read before a query failure are
                // kept.
                HashMap<String, Long> scanSystemGraphData = new HashMap<String, Long>();
                long scan_success_count = 0;
                long scan_failed_count = 0;
                long not_scanned_count = 0;
                long scan_inprogress_count = 0;
                long totalCount = 0;
                SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                Join join1 = new Join("ManagedComputer","Computer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                Join join2 = new Join("ManagedComputer","PatchClientScanStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);
                Join join3 = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN);
                Join custJoin = new Join("Computer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                Join custFieldsJoin = new Join("ManagedComputer", "ManagedComputerCustomFields", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
                query.addJoin(join1);
                query.addJoin(join2);
                query.addJoin(join3);
                query.addJoin(custJoin);
                query.addJoin(custFieldsJoin);
                // Base criteria: managed status 61, then the technician mapping for non-admins and
                // the current customer; setLinuxCriteria is applied only after all filters.
                Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL);

                Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                if(!isAdmin) {
                    Join urmJoin = new Join("ManagedComputer","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                    query.addJoin(urmJoin);
                    Criteria urmCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                    crit = crit.and(urmCriteria);
                }

                long customer_id = CustomerInfoUtil.getInstance().getCustomerId();
                Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), (Object) Long.valueOf(customer_id), QueryConstants.EQUAL);
                crit = crit.and(custCriteria);

                // scopeCrit keeps the base criteria so an OR filter can be ANDed with it again
                // below.
                final Criteria scopeCrit = crit;
                for(int i=0; i < dcViewFilterCriteriaList.size(); i ++){
                DCViewFilterCriteria dcViewFilterCriteria = (DCViewFilterCriteria)dcViewFilterCriteriaList.get(i);
                JSONObject columnDetails  = new JSONObject();
                String columnID          = dcViewFilterCriteria.getColumnID().toString();
                if (columnID != null && (columnID != "")) {
                    columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
                }
                
                String col_type          = columnDetails.get("dataType").toString();
                String tableName         = columnDetails.get("tableName").toString();
                String columnName        = columnDetails.get("columnName").toString();
                String condition         = dcViewFilterCriteria.getLogicalOperator();
                boolean isJoinPresent    = true; 
                Criteria c = null;
                String tableFromQuery;
                // Join already present: the filter's values are read only to look for 229. For
                // 'between' the value is the first bound; otherwise the values are joined with
                // '$@$', for example ['228','229'] gives '228$@$229', which contains '229' and
                // adds the null-status alternative.
                for(Iterator it = query.getJoins().iterator(); it.hasNext();) {
                    Join join                = (Join)it.next();
                    tableFromQuery           = join.getReferencedTableAlias();
                    if(tableFromQuery.equalsIgnoreCase(tableName)){
                        String value = null;
                        String valueTemp="";
                        List listValue = dcViewFilterCriteria.getSearchValue();
                        if(listValue != null && !listValue.isEmpty()){
                            value = (String)listValue.get(0);
                            if(dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")){
                                valueTemp = (String)listValue.get(1);
                            }else{
                                value = (String)listValue.stream().collect(Collectors.joining("$@$"));
                            }
                        }
                        c = this.addCriteria(dcViewFilterCriteria);
                        // 229 is the "not scanned" status; such computers may have no scan status row
                        if ((value != null) && (value.contains(String.valueOf(229)))) {
                        Criteria criteria = new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), null, QueryConstants.EQUAL);
                        c = c.or(criteria);
                        }
                        isJoinPresent = false;
                        break;
                    }
                }
                
                // Table not joined yet: add the joins its column needs. CustomGroupMemberRel_Alias
                // needs none, because addCriteria turns it into a subquery on
                // Resource.RESOURCE_ID.
                if(isJoinPresent){
                    if((columnName.equalsIgnoreCase("BRANCH_OFFICE_NAME") ) &&(tableName.equalsIgnoreCase("BranchOfficeDetails"))){
                        Join join4 = new Join("ManagedComputer","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                        query.addJoin(join4);
                        Join join4_1 = new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN);
                        query.addJoin(join4_1);
                     c = this.addCriteria(dcViewFilterCriteria);
                    } else if (columnName.equalsIgnoreCase("DOMAIN_NETBIOS_NAME") && tableName.equalsIgnoreCase("Resource")) {
                        Join domainJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},
                                new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                        query.addJoin(domainJoin);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }else if(columnName.equalsIgnoreCase("GROUP_RESOURCE_ID") && (tableName.equalsIgnoreCase("CustomGroupMemberRel"))){
                        // Resource is already joined through custJoin, so group membership hangs
                        // off it.
                        Join join5 = new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN);    
                        query.addJoin(join5);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }
                    else if((tableName.equalsIgnoreCase("CustomGroupMemberRel_Alias"))){
                        c = this.addCriteria(dcViewFilterCriteria);
                    }else if(columnName.equalsIgnoreCase("HEALTH_STATUS") && (tableName.equalsIgnoreCase("PMResHealthStatus"))){
                        Join join5 = new Join("ManagedComputer","PMResHealthStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);	
                        query.addJoin(join5);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }else if (columnName.equalsIgnoreCase("STATUS") && (tableName.equalsIgnoreCase("ResourceLiveStatus"))){
                        Join join6 = new Join("ManagedComputer","ResourceLiveStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);	
                        query.addJoin(join6);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }else if (columnName.equalsIgnoreCase("OS_PLATFORM_ID") && (tableName.equalsIgnoreCase("OSPlatformType"))) {
                        Join join7 = new Join("Computer", "OSPlatformType", new String[] { "OS_PLATFORM" },new String[] { "OS_PLATFORM_ID" }, Join.INNER_JOIN);
                        query.addJoin(join7);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }else if (columnName.equalsIgnoreCase("OS_NAME") && (tableName.equalsIgnoreCase("PatchMgmtOSInfo")) || (columnName.equalsIgnoreCase("SERVICE_PACK")) && (tableName.equalsIgnoreCase("PatchMgmtOSInfo"))) {
                        Join join8 = new Join("ManagedComputer", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
                        query.addJoin(join8);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }else if (columnName.equalsIgnoreCase("LAST_BOOTUP_TIME") && (tableName.equalsIgnoreCase("AgentContact")) || (columnName.equalsIgnoreCase("LAST_CONTACT_TIME")) && (tableName.equalsIgnoreCase("AgentContact"))) {
                        Join join9 = new Join("ManagedComputer", "AgentContact", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
                        query.addJoin(join9);
                        c = this.addCriteria(dcViewFilterCriteria);
                    }
                }

                // Filters on Computer.OS_NAME get Windows end-of-life criteria: search value '0',
                // '1' or '2' maps to 'windows_10', 'legacy' or 'windows_11'. For 'equal' each one
                // is ORed on; for any other comparator the negated form is ANDed on. Computer is
                // joined above, so c already holds addCriteria's result and these are combined
                // with it; a value outside 0 to 2 passes null as the key.
                if ((columnName.equalsIgnoreCase("OS_NAME") && (tableName.equalsIgnoreCase("Computer")))){
                    EolSystemsViewFilterHandler eolSystem = new EolSystemsViewFilterHandler();
                    HashMap<String,String> criteriaHashMap = new HashMap<String,String>()
                    {{ put("0", "windows_10");put("1", "legacy"); put("2","windows_11"); }};
                    String comparator = dcViewFilterCriteria.getComparator();
                    List searchValue = dcViewFilterCriteria.getSearchValue();
                        if("OS_NAME".equalsIgnoreCase((String) columnDetails.get("columnName"))) {
                            if(comparator.equalsIgnoreCase("equal")){
                                for (Object search: searchValue) {
                                   if(c == null){
                                       c = EolSystemsViewFilterHandler.getWindowsEoLSystemsCriteria(criteriaHashMap.get(search),columnDetails.get("tableName").toString(),true);
                                   }else {
                                       c = c.or(EolSystemsViewFilterHandler.getWindowsEoLSystemsCriteria(criteriaHashMap.get(search),columnDetails.get("tableName").toString(),true));
                                   }
                                }
                            }else{
                                for (Object search : searchValue) {
                                    if(c == null){
                                        c = EolSystemsViewFilterHandler.getWindowsEoLSystemsCriteria(criteriaHashMap.get(search),columnDetails.get("tableName").toString(),false);
                                    }else{
                                        c = c.and(EolSystemsViewFilterHandler.getWindowsEoLSystemsCriteria(criteriaHashMap.get(search),columnDetails.get("tableName").toString(),false));
                                    }
                                }
                            }
                    }
                }
                // Each filter is folded into the running criteria in list order, so grouping is
                // left to right. For filters f1 "and", then f2 "or", the result is (base AND f1)
                // OR f2, AND'ed with base again so the base criteria always apply.
                if((condition.trim()).equalsIgnoreCase("and")){
                    crit = crit.and(c);
                }else{
                    crit = crit.or(c).and(scopeCrit);
                }
            }
            // setLinuxCriteria is applied to the fully folded criteria, after all filters.
            crit = PatchUtil.getInstance().setLinuxCriteria(crit);
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("ManagedComputer","RESOURCE_ID").count());
	    query.addSelectColumn(Column.getColumn("PatchClientScanStatus","SCAN_STATUS_ID"));
            query.addGroupByColumn(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"));


            Connection conn = null;
            DataSet ds=null;
            try{
                    int count=0;
                    conn = RelationalAPI.getInstance().getConnection();
                    ds = RelationalAPI.getInstance().executeQuery(query, conn);
                  
                    while(ds!=null && ds.next())
                    {
                            count = (Integer)ds.getValue(1);
                            Integer statusId1 = (Integer)ds.getValue(2);
                            // no scan status row counts as not scanned (229)
                            if(statusId1==null)
                            {
                                statusId1=229;
                            }
                            int statusId=statusId1.intValue();
                                    // 228 succeeded, 226 failed, 227 in progress, anything else not scanned
                                    if(statusId==228)
                                    {
                                            scan_success_count = count;
                                    }
                                    else if(statusId==226)
                                    {
                                            scan_failed_count = count;
                                    }
                                    else if(statusId==227)
                                    {
                                            scan_inprogress_count = count;
                                    }
                                    else 
                                    {
                                            not_scanned_count = not_scanned_count+count;
                                    }
                                }
			}
			catch(Exception e){
				// counts read so far are kept when the query fails
				logger.log(Level.INFO, "Exception Occured ", e);
			}finally {
				if(ds!=null)
				{
					ds.close();
				}
				if(conn!=null)
				{
					conn.close();
				}
			}
		
		// TOTAL is the sum of the four buckets.
		totalCount =  scan_failed_count + scan_inprogress_count + scan_success_count + not_scanned_count ;
		
                scanSystemGraphData.put("scan_success", scan_success_count);
                scanSystemGraphData.put("scan_inprogress", scan_inprogress_count);
                scanSystemGraphData.put("scan_failed", scan_failed_count); 
                scanSystemGraphData.put("not_scanned", not_scanned_count);
                scanSystemGraphData.put("TOTAL", totalCount);

                return scanSystemGraphData;
        }

    /**
     * Turns one DCViewFilterCriteria into a Criteria. Column details (table, column, data type)
     * come from PatchFilterUtil by column id, and the 'Table.COLUMN' alias selects a special case;
     * anything not special is handed to DCViewFilterUtil.getDCViewFilterCriteria. Returns null
     * when the alias is empty or no branch applies, and on an exception returns whatever was built
     * so far.
     */
    public Criteria addCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
        Criteria criteria = null;
        JSONObject columnDetails = new JSONObject();
        String searchValue1 = null;
        String searchValue2 = null;
        try {
            String columnID = dcViewFilterCriteria.getColumnID().toString();
            if (columnID != null && columnID != "") {
                columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
            }
            String columnAlias = PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);
            if (columnAlias != null && columnAlias != "") {
                String dataType = columnDetails.get("dataType").toString();
                String tableName = columnDetails.get("tableName").toString();
                String columnName = columnDetails.get("columnName").toString();
                String comparator = dcViewFilterCriteria.getComparator();
                String customComparator = dcViewFilterCriteria.getCustomComparator();
                List value = dcViewFilterCriteria.getSearchValue();
                // For 'between' the two bounds go to searchValue1 and searchValue2; for every
                // other comparator all values are joined with '$@$' into searchValue1, for example
                // ['a','b'] becomes 'a$@$b'. Branches that need several values split on that
                // marker.
                if (value != null && !value.isEmpty()) {
                    searchValue1 = (String) value.get(0);
                    if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
                        searchValue2 = (String) value.get(1);
                    }
                    else {
                        searchValue1 = (String) value.stream().collect(Collectors.joining("$@$"));
                    }
                }
                // Custom group ids are split back from the '$@$' string, widened to their
                // associated groups, and GROUP_RESOURCE_ID is tested against the resulting set
                // with code 8.
                if ("CustomGroupMemberRel.GROUP_RESOURCE_ID".equals(columnAlias)) {
                    String[] cgarray = searchValue1 != null ? searchValue1.split(Pattern.quote("$@$")) : new String[0];
                    ArrayList cglist = new ArrayList();
                    for (int i = 0; i < cgarray.length; i++) {
                        cglist.add(cgarray[i]);
                    }
                    Set groupIdSet = PatchUtils.getAllAssociatedGroupId(cglist.toArray());
                    criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), 8);
                }
                else if ("CustomGroupMemberRel_Alias.GROUP_RESOURCE_ID".equals(columnAlias)) {
                    // The filter is applied to CustomGroupMemberRel inside a distinct member
                    // subquery, and Resource.RESOURCE_ID is then tested against that subquery with
                    // code 8.
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "CustomGroupMemberRel", columnName, comparator, customComparator, searchValue1, searchValue2);
                    final SelectQuery custGrpFilterQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                    custGrpFilterQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                    custGrpFilterQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                    custGrpFilterQuery.setCriteria(criteria);
                    custGrpFilterQuery.setDistinct(true);
                    final Column cgMemberDetail = (Column)new DerivedColumn("MEMBER_RESOURCE_ID", custGrpFilterQuery);
                    criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), (Object)cgMemberDetail, 8);
                }
                else if ("Resource.CUSTOMGROUPNAME".equals(columnAlias)) {
                    // Group name filters: the name test always uses the positive comparator,
                    // 'equal' or 'like', in a distinct member subquery, and negation moves to the
                    // membership test, code 9 instead of 8. So 'not equal X' tests computers
                    // against the members of groups named X. Other comparators leave criteria
                    // null.
                    Criteria cgCriteria = null;
                    if (comparator.equalsIgnoreCase("equal") || comparator.equalsIgnoreCase("not equal")) {
                        cgCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Resource", "NAME", "equal", customComparator, searchValue1, searchValue2);
                    }
                    if (comparator.equalsIgnoreCase("like") || comparator.equalsIgnoreCase("not like")) {
                        cgCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Resource", "NAME", "like", customComparator, searchValue1, searchValue2);
                    }
                    final SelectQuery subquery = (SelectQuery)new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                    subquery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                    subquery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                    subquery.setCriteria(cgCriteria);
                    subquery.setDistinct(true);
                    final Column cgMemberDetail = (Column)new DerivedColumn("MEMBER_RESOURCE_ID", subquery);
                    if (comparator.equalsIgnoreCase("equal") || comparator.equalsIgnoreCase("like")) {
                        criteria = new Criteria(new Column("Resource", "RESOURCE_ID"), (Object)cgMemberDetail, 8);
                    }
                    if (comparator.equalsIgnoreCase("not equal") || comparator.equalsIgnoreCase("not like")) {
                        criteria = new Criteria(new Column("Resource", "RESOURCE_ID"), (Object)cgMemberDetail, 9);
                    }
                }
                else if ("PMResHealthStatus.HEALTH_STATUS".equals(columnAlias) || columnAlias.contains("HEALTH_STATUS")) {
                    // Searching for health status 0 also matches null, so computers without a
                    // health row count as unknown like status 0.
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                    if (value != null && value.contains("0")) {
                        final Criteria nullCrit = new Criteria(Column.getColumn(tableName, columnName), (Object) null, 0, false);
                        criteria = criteria.or(nullCrit);
                    }
                }
                else if ("PatchClientScanStatus.SCAN_STATUS_ID".equals(columnAlias)) {
                    // Searching for scan status 229 also matches null, in line with the count
                    // loops that treat a missing scan row as 229.
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                    if (value != null && value.contains("229")) {
                        final Criteria nullCrit = new Criteria(Column.getColumn(tableName, columnName), (Object) null, 0, false);
                        criteria = criteria.or(nullCrit);
                    }
                }
                else if ("ResourceToRebootDetails.REBOOT_REQ_STATUS".equals(columnAlias) || "InstallPatchStatus.DEPLOY_STATUS_ID".equals(columnAlias)) {
                    // 'not equal' on reboot or deploy status also keeps null, which a SQL
                    // inequality alone does not match.
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                    if (comparator.equals("not equal")) {
                        final Criteria nullCrit = new Criteria(Column.getColumn(tableName, columnName), (Object) null, 0, false);
                        criteria = criteria.or(nullCrit);
                    }
                }
                else if ("ManagedComputer.RESOURCE_ID".equals(columnAlias)) {
                    // Works on MISSING_PATCHES of a subquery aliased q1 that the calling query
                    // must supply. '1' matches null or 0, '0' compares with 0 using code 5, and
                    // any other value leaves criteria null.
                    if (searchValue1.equals("1")) {
                        criteria = new Criteria(Column.getColumn("q1", "MISSING_PATCHES"), (Object) null, 0).or(new Criteria(Column.getColumn("q1", "MISSING_PATCHES"), (Object)0, 0));
                    }
                    else if (searchValue1.equals("0")) {
                        criteria = new Criteria(Column.getColumn("q1", "MISSING_PATCHES"), (Object)0, 5);
                    }
                }
                else if ("Resource.RESOURCE_ID".equals(columnAlias)) {
                    // Apply the same filter to the missing patch count column of the q1 subquery
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "q1", "MISSING_PATCHES", comparator, customComparator, searchValue1, searchValue2);
                }
                else if ("CustomerPatchStatus.STATUS_ID".equals(columnAlias)) {
                    // The null status swaps meaning with the approval mode. Approval on: a search
                    // without 'null' goes to the generic builder, one with 'null' matches
                    // STATUS_ID null or code 1 against 211. Approval off: the reverse. A null
                    // customer id is read as customer 1.
                    Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                    if(custId == null){
                        custId = 1L;
                    }
                    boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
                    if(isManualApprovedEnabled){
                        if(!value.contains("null")){
                             criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                        }else{
                            criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), (Object) null, 0);
                            criteria = criteria.or(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),211,1));
                        }
                    }else{
                        if(!value.contains("null")){
                            criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), (Object) null, 0);
                            criteria = criteria.or(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),211,1));
                        }else{
                            criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                        }
                    }
                }
                else if ("Patch.ISSUPERCEDED".equals(columnAlias)) {
                    // Only a single value is handled; several values leave criteria null. For '0'
                    // the test is narrowed: PMPatchType.STATUS code 1 against 6, and SUPERCEDEDBY
                    // equal to 'NA' or ''. For any other value it is widened by OR with STATUS 6
                    // or SUPERCEDEDBY failing code 1 against neither 'NA' nor ''.
                    String[] values = searchValue1.split(Pattern.quote("$@$"));
                    if (values.length == 1) {
                        criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                        if (searchValue1.equals("0")) {

                            Criteria statusCriteria = new Criteria(Column.getColumn("PMPatchType", "STATUS"), (Object) 6, 1);
                            Criteria supersededByCriteria = new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), (Object) "NA", 0);
                            Criteria supersededByCriteria1 = new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), (Object) "", 0);
                            criteria = criteria.and(statusCriteria).and(supersededByCriteria.or(supersededByCriteria1));

                        } else {
                            Criteria statusCriteria = new Criteria(Column.getColumn("PMPatchType", "STATUS"), (Object) 6, 0);
                            Criteria supersededByCriteria = new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), (Object) "NA", 1);
                            Criteria supersededByCriteria1 = new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), (Object) "", 1);
                            criteria = criteria.or(statusCriteria).or(supersededByCriteria.and(supersededByCriteria1));
                        }
                    }
                }
                else if ("CustomResource_Alias.NAME".equals(columnAlias)) {
                    // Group name filter by resource: a negated comparator is turned positive on
                    // the passed-in filter object itself, since setComparator changes the caller's
                    // copy, and the negation is applied by code 9 on membership. 'empty' and 'not
                    // empty' skip the name test, so the subquery returns all group members;
                    // 'empty' then uses code 9 and 'not empty' code 8.
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Resource", columnName, comparator, customComparator, searchValue1, searchValue2);
                    final Boolean isNotComp = comparator.equalsIgnoreCase("not equal") || comparator.equalsIgnoreCase("not like");

                    if (isNotComp && criteria != null) {
                        if (comparator.equalsIgnoreCase("not equal")) {
                            dcViewFilterCriteria.setComparator("equal");
                        } else {
                            dcViewFilterCriteria.setComparator("like");
                        }
                        criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Resource", columnName, dcViewFilterCriteria.getComparator(), customComparator, searchValue1, searchValue2);
                    }

                    final Boolean isEmptyCrit = comparator.equalsIgnoreCase("empty") || comparator.equalsIgnoreCase("not empty");
                    final SelectQuery custGrpFilterQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                    custGrpFilterQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                    custGrpFilterQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

                    if (!isEmptyCrit) {
                        custGrpFilterQuery.setCriteria(criteria);
                    }

                    custGrpFilterQuery.setDistinct(true);
                    final Column cgMemberDetail = (Column)new DerivedColumn("MEMBER_RESOURCE_ID", custGrpFilterQuery);
                    criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), (Object)cgMemberDetail, (comparator.equalsIgnoreCase("empty") || isNotComp) ? 9 : 8);
                }
                else if (tableName.equalsIgnoreCase("CustomerPatchStatus") && columnName.equalsIgnoreCase("UPDATED_TIME")) {
                    // Approval-time filters apply only with manual approval on; otherwise the
                    // criteria is null and the filter has no effect.
                    Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                    boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
                    if(!isManualApprovedEnabled){
                        criteria = null;
                    }
                    else {
                        criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                    }
                }else {
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                }
            }
            return criteria;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", (Throwable)e);
            return criteria;
        }
    }

    /**
     * Collections of APD tasks linked to update id 4, the id that addToTaskToUpdates gates by the
     * definition-update flag. Empty list on error.
     */
    public List<Long> getAVCollectionIdList(){
        logger.log(Level.INFO, "gettings Collection Id list for AV");
        List<Long> avCollectionIdList = new ArrayList<>();
        try{
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("TaskToCollection"));
            selectQuery.addJoin(new Join("TaskToCollection", "APDTaskToUpdates", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 2));
            selectQuery.addJoin(new Join("TaskToCollection", "APDTasks", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), (Object)4, 0));
            selectQuery.addSelectColumn(Column.getColumn("TaskToCollection", "*"));
            DataObject taskCollDO = SyMUtil.getPersistence().get(selectQuery);
            if(!taskCollDO.isEmpty()){
                Iterator collRowsIterator = taskCollDO.getRows("TaskToCollection");
                while (collRowsIterator.hasNext()) {
                    Row r = (Row) collRowsIterator.next();
                    avCollectionIdList.add((Long)r.get("COLLECTION_ID"));
                }
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception Occured ", (Throwable)e);
        }
        logger.log(Level.INFO, "AV Collection Id List "+avCollectionIdList);
        return avCollectionIdList;
    }

    /**
     * COLLECTION_ID of the task's TaskToCollection row, or null when the task has none or the
     * query fails.
     */
    public Long getCollectionIdFromTask(final Long taskId) {
        Long collectionId = null;
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("TaskToCollection"));
            final Column criteriaColumn = Column.getColumn("TaskToCollection", "TASK_ID");
            final Criteria criteria = new Criteria(criteriaColumn, (Object)taskId, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("TaskToCollection", "*"));
            final DataObject taskCollDO = SyMUtil.getPersistence().get(selectQuery);
            if (!taskCollDO.isEmpty()) {
                final Row taskRow = taskCollDO.getRow("TaskToCollection");
                collectionId = (Long)taskRow.get("COLLECTION_ID");
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "exception while fetching collection id", (Throwable)e);
        }
        return collectionId;
    }

    /**
     * Reverse lookup: TASK_ID for a collection, or null.
     */
    public Long getTaskIdFromCollectionId(final Long collectionId) {
        Long taskId = null;
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("TaskToCollection"));
            selectQuery.addSelectColumn(Column.getColumn("TaskToCollection", "*"));
            final Column criteriaColumn = Column.getColumn("TaskToCollection", "COLLECTION_ID");
            final Criteria criteria = new Criteria(criteriaColumn, (Object)collectionId, 0);
            selectQuery.setCriteria(criteria);
            final DataObject taskCollDO = SyMUtil.getPersistence().get(selectQuery);
            if (!taskCollDO.isEmpty()) {
                final Row taskRow = taskCollDO.getRow("TaskToCollection");
                taskId = (Long)taskRow.get("TASK_ID");
            }
        }
        catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", (Throwable)ee);
        }
        return taskId;
    }

    /**
     * Same lookup on ScheduletaskToCollection keyed by SCHEDULE_TASK_ID.
     */
    public Long getCollectionIdFromScheduleTask(final Long taskId) {
        Long collectionId = null;
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ScheduletaskToCollection"));
            selectQuery.addSelectColumn(Column.getColumn("ScheduletaskToCollection", "*"));
            final Column criteriaColumn = Column.getColumn("ScheduletaskToCollection", "SCHEDULE_TASK_ID");
            final Criteria criteria = new Criteria(criteriaColumn, (Object)taskId, 0);
            selectQuery.setCriteria(criteria);
            final DataObject taskCollDO = SyMUtil.getPersistence().get(selectQuery);
            if (!taskCollDO.isEmpty()) {
                final Row taskRow = taskCollDO.getRow("ScheduletaskToCollection");
                collectionId = (Long)taskRow.get("COLLECTION_ID");
            }
        }
        catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", (Throwable)ee);
        }
        return collectionId;
    }

    /**
     * Fills a new task collection: the patches getMissingPatchesList finds with status 202 on the
     * task's target computers are linked with ADDED_TIME and, when known, DOWNLOADED_TIME, both in
     * seconds. Unless direct download is on, a download of those patches and their dependencies is
     * started asynchronously as DC-SYSTEM-USER. Finally the collection's patch XML is regenerated.
     * An error is logged and ends the sequence.
     */
    public void populateCollectionToPatch(long collectionId, long taskId, long customerId, long userId) {
        try {
            List patchList = getMissingPatchesList(202, taskId, customerId);
            // Download times are looked up before the null check; getMissingPatchesList returns an
            // empty list rather than null when there are no targets.
            Map<Long, Long> patchDownloadedTime = getDownloadedTimeForPatch(patchList);
            if (patchList != null) {
                DataObject newDO = SyMUtil.getPersistence().constructDataObject();
                Long addedTime = System.currentTimeMillis();
                for (int i = 0; i < patchList.size(); i++) {
                    Long patchID = (Long) patchList.get(i);
                    Row newRow = new Row("CollectionToPatch");
                    newRow.set("COLLECTION_ID", collectionId);
                    newRow.set("PATCHID", patchID);
                    // Milliseconds are cut to seconds and stored as int; for example
                    // 1,700,000,000,123 ms becomes 1,700,000,000.
                    newRow.set("ADDED_TIME", (int) (addedTime/1000));
                    // DOWNLOADED_TIME is set only for patches with a successful store row; in
                    // direct-download mode the map is empty, so the column is not set.
                    if (!patchDownloadedTime.isEmpty() && patchDownloadedTime.containsKey(patchID)) {
                        newRow.set("DOWNLOADED_TIME", (long)patchDownloadedTime.get(patchID)/1000);
                    }
                    newDO.addRow(newRow);
                }
                SyMUtil.getPersistence().add(newDO);
                if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                    Properties prop = new Properties();
                    // Properties read by PatchGeneralTaskExecutor: operation type 3, downloadAgain
                    // 'false', the patch list and the user name.
                    prop.put("operationType", new Integer(3));
                    prop.put("downloadAgain", "false");
                    ArrayList patchesArray = new ArrayList(patchList);
                    ArrayList patchesArrayFinal = new ArrayList();
                    patchesArrayFinal.addAll(patchList);

                    // Dependency patches are added to the download list, so a patch and what it
                    // depends on are fetched together.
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
                    // An empty list starts no download task.
                    if (patchesArrayFinal.size() > 0) {
                        PatchGeneralTaskExecutor taskExec = new PatchGeneralTaskExecutor();
                        taskExec.executeAsync(prop);
                    }
                } else {
                    apdlogger.log(Level.INFO, "Patch Download skipped for apd due to direct Download Enabled,taskId:" + taskId);
                }
                ArrayList collList = new ArrayList();
                collList.add(collectionId);
                PatchUtil.getInstance().generateCollToPatchXML(collList);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
    }

    /**
     * Counts download outcomes of a task's approved, non-superseded patches and their
     * dependencies. Patches come from the task's collection, dependencies are found by
     * EPMPatchUtil and filtered the same way, and then the PatchStoreLocation rows of all of them
     * are counted. '221' holds successes (statuses 221 and 222), '223' failures and '224'
     * everything else, plus isDownloadHappen.
     */
    public JSONObject getDloadPatchCountJsonForTaskAlert(Long taskId, long lastAlertTime, int alertType) throws Exception {
        ArrayList downloadedPatchesList = new ArrayList();
        JSONObject patchJson = new JSONObject();
        // The task's collection id is unboxed to long outside the try, so a task without a
        // collection throws to the caller.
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
            // Approval off: CustomerPatchStatus is joined with type 1 and cpsCrit requires
            // STATUS_ID null, meaning no status row for the customer. Approval on: the join itself
            // requires STATUS_ID 211 and cpsCrit stays null.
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
            // Only PMPatchLocation rows of TYPE 0 count.
            Criteria pplCrit = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), 0, 0);
            Criteria apsCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerID, 0);
            selectQuery.setCriteria(collectionCrit.and(supercedCrit).and(pplCrit).and(cpsCrit));
            DataObject patchesDO = SyMUtil.getPersistence().get(selectQuery);
            logger.log(Level.INFO, "Query for mail notification {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
            Object patchArray[] = EPMPatchUtil.getInstance().getColumnValues(patchesDO, "CollectionToPatch", "PATCHID");
            if (patchArray != null) {
                ArrayList patchList = new ArrayList(Arrays.asList(patchArray));
                downloadedPatchesList.addAll(patchList);
                // Dependencies of the collection's patches pass the same approval, superseded and
                // location filters before being added.
                ArrayList depPatchesList = EPMPatchUtil.getInstance().getDependencyPatchesList(patchList);
                selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
                join3 = new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
                join4 = new Join("Patch", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
                // join2 and patchDetailsJoin are reused from the first query; both start from
                // Patch, which is the base table here.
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
                // Store rows count when DOWNLOAD_TIME passes code 5 against lastAlertTime;
                // sendMailAlertForExpired passes 0. alertType 0 also narrows to status 223 rows.
                Criteria timeCrit = new Criteria(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"), lastAlertTime, 5);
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
                        // 221 and 222 count as success, 223 as failure, every other status as yet
                        // to download.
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
     * Download info of a patch from the PatchStoreLocation row getRow returns. Without a row:
     * status 224, '--' for the texts and dTime 0. With one: status, formatted download time,
     * localized remarks and readable size. The int and long unboxing throws if one of those
     * columns is null, and the exception reaches the caller.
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
            Row r = pslDo.getRow("PatchStoreLocation");
            status = (int) r.get("STATUS_ID");
            dTime = (long) r.get("DOWNLOAD_TIME");
            Timestamp downloadTime= new Timestamp(dTime);
            dloadTime = Utils.getTime(downloadTime.getTime());
            remarks = (String) r.get("REMARKS");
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
     * Returns an empty list without calling PatchUtil when the task targets no computer.
     */
    public List getMissingPatchesList(int statusId, Long taskId, Long customerId) {
        List patchList = new ArrayList();
        List resourceIds = getResourcesForTask(taskId);
        if (resourceIds.size() != 0) {
            patchList = PatchUtil.getInstance().getMissingPatchForResource(resourceIds, statusId, taskId, customerId, true);
        }
        return patchList;
    }

    /**
     * Resource ids of managed computers in the task's collection, further limited by SoMUtil's
     * scope criteria; empty on error.
     */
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
     * Patch ids of the task's collection that may be deployed: with manual approval those whose
     * CustomerPatchStatus for the customer is 211 (inner join), without it those with no status
     * row for the customer (join type 1 plus STATUS_ID null).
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
     * Counts computers in the collection having the patch at the given AffectedPatchStatus,
     * through DBUtil.getRecordCount on RESOURCE_ID. Non-admins, judged by the 'PatchMgmt' login,
     * count only their mapped computers; for admins urmCriteria stays null.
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
            query.setCriteria(collectionCriteria.and(patchCriteria).and(
                    statusCriteria).and(urmCriteria));
            
            count = DBUtil.getRecordCount(query, "AffectedPatchStatus", "RESOURCE_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return count;
    }

	/**
	 * statusId 206 filters InstallPatchStatus.DEPLOY_STATUS_ID and 201 filters
	 * AffectedPatchStatus.STATUS_ID; any other value adds no status test. The inner join to
	 * InstallPatchStatus means only computers with an install row count, even for 201. Unlike
	 * getMissingSystemCountForPatch, exceptions reach the caller.
	 */
	public int getInstalledSystemCountForPatch(long collectionId, long patchId, int statusId) throws Exception {
		int count = 0;

		SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
		Join apsJoin = new Join("CollectionToPatch", "AffectedPatchStatus", new String[] { "PATCHID" }, new String[] { "PATCH_ID" }, Join.INNER_JOIN);
		Join ipsJoin = new Join("AffectedPatchStatus", "InstallPatchStatus", new String[] { "PATCH_ID", "RESOURCE_ID" }, new String[] { "PATCH_ID", "RESOURCE_ID" }, Join.INNER_JOIN);
		Join ipsJoin1 = new Join("AffectedPatchStatus", "CollnToResources", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);

		query.addJoin(apsJoin);
		query.addJoin(ipsJoin);
		query.addJoin(ipsJoin1);

		Criteria collectionCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
		Criteria patchCriteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), patchId, QueryConstants.EQUAL);
		Criteria statusCriteria = null;
		if (statusId == 206) {
			statusCriteria = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), statusId, QueryConstants.EQUAL);

		} else if (statusId == 201) {
			statusCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), statusId, QueryConstants.EQUAL);

		}
		long loginID = DMUserHandler.getLoginId("PatchMgmt");
		boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
		Criteria urmCriteria = null;
		if (!isAdmin) {
			Join join1 = new Join("CollnToResources", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			query.addJoin(join1);
			urmCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
		}

		query.setCriteria(collectionCriteria.and(patchCriteria).and(statusCriteria).and(urmCriteria));

		count = DBUtil.getRecordCount(query, "AffectedPatchStatus", "RESOURCE_ID");

		return count;
	}

	/**
	 * Placeholder text for redacted export fields. The enable value is used, or default when
	 * enable is '0'; '4' then defers to the user's own setting. '1' gives '*****', '2' gives '--',
	 * and anything else, null included, gives ''. Errors are logged at WARNING and give ''.
	 */
	public String getRedactValue() {
		String data = "";
		try {

			JSONObject export_redact_json = (JSONObject) ExportSettingsUtil.getExportConfiguration().get("fw_export_redact_type");
			String forced_type = export_redact_json.get("enable").toString();
			if (forced_type.equals("0")) {
				forced_type = export_redact_json.get("default").toString();
			}
			// "4" means the redact type is chosen per user
			if (forced_type.equals("4")) {
				Long user_id = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
				forced_type = ExportSettingsUtil.getUserSpecifiedRedactType(user_id);
			}
			forced_type = forced_type == null ? "" : forced_type;
			switch (forced_type) {
				case "1":
					data = "*****";
					break;
				case "2":
					data = "--";
					break;
				default:
					break;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting redact value ", e);
		}
		return data;
	}

	/**
	 * Counts distinct resources of the task's collection per CollnToResources.STATUS, as JSON
	 * keyed by the status as text; rows (3, 4) and (7, 2) give {"3": 4, "7": 2}. Sentinels mean no
	 * filter: branchOfficeId 0, domain null, customGroupId 0 and liveStatusFilter -1; each present
	 * filter adds an inner join and a condition. Passing null for a Long filter throws on unboxing
	 * and leaves the JSON empty.
	 */
	public JSONObject getSystemCountJsonForTask(Long taskId, Long customGroupId, Long branchOfficeId, String domain, Long liveStatusFilter) {
		DataSet deployDataSet = null;
		JSONObject jsonObj = new JSONObject();
		Connection conn = null;
		try {
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			boolean isAllCompManagedUser = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
			long collectionId = getCollectionIdFromTask(taskId);
			Criteria branchOfficeCriteria = null;
			Criteria domainCriteria = null;
			Criteria customGroupCriteria = null;
			Criteria agentLiveStatusCriteria = null;
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
			Criteria collnCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
			// Non-admins get an inner join to UserResourceMapping, so only resources with a
			// mapping row can be counted.
			if (!isAllCompManagedUser) {
				sQuery.addJoin(new Join("CollnToResources", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			}
			if (branchOfficeId != 0L) {
				sQuery.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				sQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
				branchOfficeCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeId, QueryConstants.EQUAL);
				collnCriteria = collnCriteria.and(branchOfficeCriteria);
			}
			if (domain != null) {
				sQuery.addJoin(new Join("CollnToResources", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
				collnCriteria = collnCriteria.and(domainCriteria);
			}  if (customGroupId != 0) {
                        Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroupId);
                        sQuery.addJoin(new Join("CollnToResources", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, Join.INNER_JOIN));
                        customGroupCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), QueryConstants.IN);
                        collnCriteria = collnCriteria.and(customGroupCriteria);
                    }
			if (liveStatusFilter != -1) {
				sQuery.addJoin(new Join("CollnToResources", "ResourceLiveStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				agentLiveStatusCriteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), liveStatusFilter, QueryConstants.EQUAL);
				collnCriteria = collnCriteria.and(agentLiveStatusCriteria);
			}   sQuery.setCriteria(collnCriteria);
			Column countCol = new Column("CollnToResources", "RESOURCE_ID").distinct().count();
			Column groupbyCol = new Column("CollnToResources", "STATUS");
			List groupbyList = new ArrayList();
			groupbyList.add(groupbyCol);
			GroupByClause grpByCol = new GroupByClause(groupbyList);
			sQuery.setGroupByClause(grpByCol);
			sQuery.addSelectColumn(groupbyCol);
			sQuery.addSelectColumn(countCol);
			conn = RelationalAPI.getInstance().getConnection();
			deployDataSet = RelationalAPI.getInstance().executeQuery(sQuery, conn);
			if (deployDataSet != null) {
				while (deployDataSet.next()) {
					// Status and count come back as Integers; the status is turned into its
					// decimal text for the key.
					String deployStatusID = (Integer) (deployDataSet.getValue(1)) + "";
					int resourceCount = (Integer) deployDataSet.getValue(2);
					jsonObj.put(deployStatusID, resourceCount);
				}   }
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception Occured while fetching data for graph filter",e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (deployDataSet != null) {
					deployDataSet.close();
				}
			} catch (SQLException ex) {
				logger.log(Level.SEVERE,"SQLException while closing connection",ex);
			}
		}   return jsonObj;
	}

	/**
	 * Returns the task's CollectionStatusSummary row as JSON through Row.getAsJSON. When no row
	 * exists, every count key is set to 0 under its lowercased column name, for example
	 * success_count; on an exception the object is returned as it stood, possibly empty.
	 */
	public JSONObject getSystemCountJsonForTask(Long taskId) {
		JSONObject ob = new JSONObject();
		try {
			long collectionId = getCollectionIdFromTask(taskId);
			SelectQuery selquery = new SelectQueryImpl(Table.getTable("CollectionStatusSummary"));
			Criteria crit = new Criteria(Column.getColumn("CollectionStatusSummary", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
			selquery.setCriteria(crit);
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "COLLECTION_ID"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "TOTAL_TARGET_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "YET_TO_APPLY_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "SUCCESS_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "FAILED_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "NOT_APPLICABLE_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "INPROGRESS_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "RETRY_INPROGRESS_COUNT"));
			selquery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "INPROGRESS_FAILED_COUNT"));
			DataObject deploydo = SyMUtil.getPersistence().get(selquery);

			if (!deploydo.isEmpty()) {
				Iterator itr = deploydo.getRows("CollectionStatusSummary");
				if (itr.hasNext()) {
					Row count = (Row) itr.next();
					if (count != null) {
						ob = count.getAsJSON();
					}
				}

			}
			if (ob.length() == 0) {
				ob.put("SUCCESS_COUNT".toLowerCase(), 0);
				ob.put("FAILED_COUNT".toLowerCase(), 0);
				ob.put("INPROGRESS_COUNT".toLowerCase(), 0);
				ob.put("NOT_APPLICABLE_COUNT".toLowerCase(), 0);
				ob.put("RETRY_INPROGRESS_COUNT".toLowerCase(), 0);
				ob.put("TOTAL_TARGET_COUNT".toLowerCase(), 0);
				ob.put("YET_TO_APPLY_COUNT".toLowerCase(), 0);
				ob.put("INPROGRESS_FAILED_COUNT".toLowerCase(), 0);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception Occured ", e);
			logger.warning(e.getMessage());
		}

		return ob;
	}

	/**
	 * Upserts the one AlertSettingsForAPD row of a task. Both branches write the same twelve
	 * columns, so a new setting must be added to each; PUSH_NOTIFICATION_ID is not touched here
	 * and is set by updatePushNotifyUsers. Failures are logged and dropped.
	 */
	public void addorUpdateReportSettings(long taskId, boolean failedNotifyEnable, boolean reportNotifyEnable, boolean failureAttachment, boolean scanAttachment, boolean downloadAttachment, boolean deploymentAttachment, String email, int attachmentFormatForFailure, int attachmentFormatForReport, Long failureNotifyTaskId, Long reportNotifyTaskId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("AlertSettingsForAPD", "TASK_ID"), taskId, QueryConstants.EQUAL);

			DataObject getReportDO = SyMUtil.getPersistence().get("AlertSettingsForAPD", crit);
			if (getReportDO != null && !getReportDO.isEmpty()) {
				Row reportRow = getReportDO.getRow("AlertSettingsForAPD");
				reportRow.set("TASK_ID", taskId);
				reportRow.set("FAILED_NOTIFY_ENABLE", failedNotifyEnable);
				reportRow.set("REPORT_NOTIFY_ENABLE", reportNotifyEnable);
				reportRow.set("NEED_ATTACHMENT_FOR_FAILURE", failureAttachment);
				reportRow.set("NEED_SCAN_ATTACHMENT", scanAttachment);
				reportRow.set("NEED_DOWNLOAD_ATTACHMENT", downloadAttachment);
				reportRow.set("NEED_DEPLOYMENT_ATTACHMENT", deploymentAttachment);
				reportRow.set("ATTACHMENT_FORMAT", attachmentFormatForFailure);
				reportRow.set("DEPLOY_STATUS_ATTACHMENT_FORMAT", attachmentFormatForReport);
				reportRow.set("EMAIL_ADDR", email);
				reportRow.set("FAILURE_NOTIFY_TASK_ID", failureNotifyTaskId);
				reportRow.set("REPORT_NOTIFY_TASK_ID", reportNotifyTaskId);
				getReportDO.updateRow(reportRow);
				SyMUtil.getPersistence().update(getReportDO);
			} else {
				getReportDO = SyMUtil.getPersistence().constructDataObject();
				Row reportRow = new Row("AlertSettingsForAPD");
				reportRow.set("TASK_ID", taskId);
				reportRow.set("FAILED_NOTIFY_ENABLE", failedNotifyEnable);
				reportRow.set("REPORT_NOTIFY_ENABLE", reportNotifyEnable);
				reportRow.set("NEED_ATTACHMENT_FOR_FAILURE", failureAttachment);
				reportRow.set("NEED_SCAN_ATTACHMENT", scanAttachment);
				reportRow.set("NEED_DOWNLOAD_ATTACHMENT", downloadAttachment);
				reportRow.set("NEED_DEPLOYMENT_ATTACHMENT", deploymentAttachment);
				reportRow.set("ATTACHMENT_FORMAT", attachmentFormatForFailure);
				reportRow.set("DEPLOY_STATUS_ATTACHMENT_FORMAT", attachmentFormatForReport);
				reportRow.set("EMAIL_ADDR", email);
				reportRow.set("FAILURE_NOTIFY_TASK_ID", failureNotifyTaskId);
				reportRow.set("REPORT_NOTIFY_TASK_ID", reportNotifyTaskId);
				getReportDO.addRow(reportRow);
				SyMUtil.getPersistence().add(getReportDO);
			}
		} catch (Exception ee) {
			logger.log(Level.INFO, "Exception Occured ", ee);
		}
	}

	/**
	 * '' when the task has no alert settings row or the lookup fails; otherwise EMAIL_ADDR as
	 * stored, which may be null.
	 */
	public String getAlertEmailAddress(Long taskId) {
		String email = "";
		try {
			Criteria criteria = new Criteria(Column.getColumn("AlertSettingsForAPD", "TASK_ID"), (Object) taskId, QueryConstants.EQUAL);
			DataObject alertDo = SyMUtil.getPersistence().get("AlertSettingsForAPD", criteria);
			if (!alertDo.isEmpty()) {
				Row r = alertDo.getRow("AlertSettingsForAPD");
				email = (String) r.get("EMAIL_ADDR");
			}
		} catch (Exception ee) {
			logger.log(Level.INFO, "Exception Occured ", ee);
		}
		return email;
	}

	/**
	 * Keeps from patchList the patches the customer may deploy. With manual approval: those whose
	 * CustomerPatchStatus for the customer is 211. Without it: those with no CustomerPatchStatus
	 * row for the customer, found by a left join and a null status. An error gives the list built
	 * so far.
	 */
	public ArrayList getApprovedPatchListOnlyPatches(Long customerId, Long[] patchList) {
		ArrayList approvedPatches = new ArrayList();
		boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL"); //$NON-NLS-1$
		try {
			DataObject dataObject = null;
			if (isManualApprovedEnabled) {
				Criteria crt = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
				Criteria crt1 = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, QueryConstants.EQUAL);
				Criteria crt2 = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), patchList, QueryConstants.IN);
				dataObject = SyMUtil.getPersistence().get("CustomerPatchStatus", crt.and(crt1).and(crt2));
				if (!dataObject.isEmpty()) {
					Iterator it = dataObject.getRows("CustomerPatchStatus");
					Long patchId;
					while (it.hasNext()) {
						Row decPatchListRow = (Row) it.next();
						patchId = (Long) decPatchListRow.get("PATCH_ID");
						approvedPatches.add(patchId);
					}
				}
			} else {
				// Patches with no customer status row for this customer
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
				Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL));
				selectQuery.addJoin(new Join("Patch", "CustomerPatchStatus", crit, Join.LEFT_JOIN));
				Criteria cpsCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
				cpsCriteria = cpsCriteria.and(new Criteria(Column.getColumn("Patch", "PATCHID"), patchList, QueryConstants.IN));
				selectQuery.setCriteria(cpsCriteria);
				selectQuery.addSelectColumn(new Column("Patch", "PATCHID"));
				dataObject = SyMUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					Iterator it = dataObject.getRows("Patch");
					Long patchId;
					while (it.hasNext()) {
						Row decPatchListRow = (Row) it.next();
						patchId = (Long) decPatchListRow.get("PATCHID");
						approvedPatches.add(patchId);
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception Occured ", e);
		}
		return approvedPatches;
	}

    /**
     * Builds the sub query of distinct affected patch ids for the given collection
     *
     * @return DerivedTable - it contains only one column, PATCH_ID
     */
    public DerivedTable getPatchSubQuery(Long collectionId, Long custID) {
        // Only builds the query; the caller runs it as the derived table PatchResourceCountQuery.
        // The approval mode decides how CustomerPatchStatus is joined, in the same way as
        // getPatchesForTask.
        logger.log(Level.INFO, "Start the patch subquery for collection id {0}", new Object[]{collectionId});
        SelectQuery selectQuery = null;
        try {
        	boolean isManualApprovedEnabled= PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custID, "PATCH_APPROVAL");
            Criteria collnIdCriteria = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), collectionId, 0);
            Criteria collnJoinCriteria = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), 0);
            Criteria patchIdJoinCriteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), 0);
            Criteria customerIdJoinCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custID, 0);
            Criteria customerPatchStatusCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), 0);
            selectQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            selectQuery.addJoin(new Join("TaskToCollection", "CollectionToPatch", collnJoinCriteria.and(collnIdCriteria), 2));
            if(isManualApprovedEnabled){
            	selectQuery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", 
            			patchIdJoinCriteria.and(customerIdJoinCriteria).and(customerPatchStatusCriteria), 2));
	        } else {
	        	//Without manual patch approval a left join is used; the final criteria then keeps patches without a CustomerPatchStatus row
            	selectQuery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", patchIdJoinCriteria.and(customerIdJoinCriteria), 1));
	        }
            selectQuery.addJoin(new Join("CollectionToPatch", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            Criteria apsPatchIdCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("CollectionToPatch", "PATCHID"), 0);
            Criteria ctrResourceCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), Column.getColumn("CollnToResources", "RESOURCE_ID"), 0);
            selectQuery.addJoin(new Join("CollectionToPatch", "AffectedPatchStatus", apsPatchIdCriteria.and(ctrResourceCriteria), 2));
            selectQuery.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", new String[]{"PATCH_ID", "RESOURCE_ID"}, new String[]{"PATCH_ID", "RESOURCE_ID"}, 1));
            selectQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

            // A patch is kept for a managed computer of the collection when its install status is
            // 206 or 209 or its affected status is 202; setDistinct makes each patch id appear
            // once.
            Criteria installPatchStatusCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), new Integer[]{Integer.valueOf(206), Integer.valueOf(209)}, 8);
            Criteria affectedPatchStatusCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), 0);
            Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            Criteria finalCrit = managedStatusCrit.and(installPatchStatusCrit.or(affectedPatchStatusCrit));
            if(!isManualApprovedEnabled){
            	finalCrit = finalCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),null, 0));
            }
            selectQuery.setCriteria(finalCrit);

            selectQuery.addSelectColumn(new Column("AffectedPatchStatus", "PATCH_ID", "PATCH_ID"));
            selectQuery.setDistinct(true);
            // The SQL is generated only for the log.
            String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.INFO, "PatchResourceCount sub query" + query);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in getting patch affected count sub query", e);
        }
        logger.log(Level.INFO, "End the patch affected count subquery for collection id {0}", new Object[]{collectionId});
        // If building fails, the DerivedTable still wraps whatever selectQuery holds, possibly
        // null.
        return new DerivedTable("PatchResourceCountQuery", selectQuery);
    }

    /**
     * Sends the task-expired e-mail when the task has alert settings and a non-empty address.
     * Download numbers come from getDloadPatchCountJsonForTaskAlert with time 0 and alert type 1,
     * deployment numbers from APDReportUtil. Errors are logged, not thrown.
     */
    public void sendMailAlertForExpired(Long taskId) throws Exception {
        try {
            Criteria alertCriteria = new Criteria(Column.getColumn("alertSettingsForAPD", "TASK_ID"), taskId, 0);
            DataObject alertDo = SyMUtil.getPersistence().get("alertSettingsForAPD", alertCriteria);
            if (!alertDo.isEmpty()) {
                JSONObject downloadJSON = getDloadPatchCountJsonForTaskAlert(taskId, 0L, 1);
                JSONObject statusToResJson = APDReportUtil.getAPDSystemCountJsonForTaskAlert(taskId, 0L, 1);
                int downloadFailed = downloadJSON.getInt("223");
                int downloadSuccess = downloadJSON.getInt("221");
                int yetToDownload = downloadJSON.getInt("224");//Yet to download count
                // dloadDone sums the three download buckets; for example 4 failed, 20 succeeded
                // and 6 pending give 30.
                int dloadDone = downloadFailed + downloadSuccess + yetToDownload;
                long success = statusToResJson.getInt("SUCCESS_COUNT".toLowerCase());
                // depFailed is taken from the retry-in-progress count.
                long failed = statusToResJson.getInt("RETRY_INPROGRESS_COUNT".toLowerCase());
                long in_progress = statusToResJson.getInt("INPROGRESS_COUNT".toLowerCase());
                long total = statusToResJson.getInt("TOTAL_TARGET_COUNT".toLowerCase());
                // Yet to apply is derived: total minus success, failed and in progress; for
                // example 50 minus (30 + 5 + 10) gives 5.
                long yettoapply = total - (success + failed + in_progress);
                JSONObject jsonObjMail = new JSONObject();
                jsonObjMail.put("APD_TASK_ID", taskId);
                String email = getAlertEmailAddress(taskId);
                if (email != null && !email.isEmpty()) {
                    jsonObjMail.put("dloadDone", dloadDone);
                    jsonObjMail.put("downloadSuccess", downloadSuccess);
                    jsonObjMail.put("downloadFailed", downloadFailed);
                    jsonObjMail.put("yetToDownload", yetToDownload);
                    jsonObjMail.put("deptotal", total);
                    jsonObjMail.put("depSuccess", success);
                    jsonObjMail.put("depFailed", failed);
                    jsonObjMail.put("depProgress", in_progress);
                    jsonObjMail.put("yetToDep", yettoapply);
                    jsonObjMail.put("TaskID", taskId);
                    jsonObjMail.put("EXPIRED", "true");
                    jsonObjMail.put("LAST_REPORTED_TIME", 0L);
                    jsonObjMail.put("Email", email);
                    jsonObjMail.put("AlertType", "APDTask");
                    DCEMailAlertsHandler.getInstance().sendEMailAlerts("apd-daily-alert", "APDTask", jsonObjMail);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
    }

    /**
     * Push notification summarising an APD task for the users from
     * APDAlertsUtil.getAPDPushNotifyUsers. Reads APD_TASK_ID and the deployment keys of the shape
     * built in sendMailAlertForExpired; a missing key throws and the notification is skipped with
     * a warning.
     */
    public void sendMobileNotification(JSONObject jsonObjMail, boolean isExpiryAlert){
    	 
    	JSONObject messageObject = new JSONObject();
         JSONObject customPayLoad = new JSONObject();
         try{
        	 logger.log(Level.INFO, "PatchConfigUtil - Started sendMobileNotification ");
        	 Long taskId = jsonObjMail.getLong("APD_TASK_ID");
        	 Long collectionId = getCollectionIdFromTask(taskId);
        	 String configName = ConfigUtil.getCollectionName(collectionId);
        	 String userIds = APDAlertsUtil.getAPDPushNotifyUsers(taskId);
        	 // Splits the comma list, drops empty parts and parses the rest; for example '5,,7'
        	 // gives [5, 7]. A non-numeric part throws and nothing is sent.
        	 List<Long> userIdList = Stream.of(userIds.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
        	 // Expiry alerts get ' - Task expired' after the collection name in the title and
        	 // moduleId 10 in the payload; other alerts keep the name and use moduleId 9.
        	 configName = isExpiryAlert? configName+" - Task expired" : configName;
             messageObject.put("title", "Automated Patch Deployment - "+configName);
             String message = "Deployment Done:"+jsonObjMail.getLong("deptotal")+" Deployment Success:"+jsonObjMail.getLong("depSuccess")+" Deployment Failed:"+jsonObjMail.getLong("depFailed")
 			+" Yet to Apply:"+jsonObjMail.getLong("yetToDep")+" InProgress:"+jsonObjMail.getLong("depProgress");
             messageObject.put("message", message);
             customPayLoad.put("collectionId", String.valueOf(collectionId));
             customPayLoad.put("taskId", String.valueOf(taskId));
             customPayLoad.put("n_type", "prod");
             if(isExpiryAlert){
            	 customPayLoad.put("moduleId", 10);
             }
             else{
            	 customPayLoad.put("moduleId", 9);
             }
             PushNotificationUtil.getInstance().sendPushNotification(userIdList, messageObject, customPayLoad);          
             logger.log(Level.INFO, "PatchConfigUtil - Completed sendMobileNotification ");
          }
          catch(Exception e){
        	 logger.log(Level.WARNING, "PatchConfigUtil - Exception in sending mobile Notification ", e);
          }
    }

    /**
     * True when a ContDeployEnabledCollns row exists for the collection;
     * addorUpdateContinueDeployment adds and removes that row. A null id or a data access failure
     * gives false.
     */
    public boolean isContDeploymentEnabled(Long collectionId) {
        if (collectionId == null) {
            return false;
        }
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ContDeployEnabledCollns"));
            selectQuery.addSelectColumn(Column.getColumn("ContDeployEnabledCollns", "COLLECTION_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ContDeployEnabledCollns", "COLLECTION_ID"), collectionId, 0));
            DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObj.isEmpty()) {
                return true;
            } else {
                return false;
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Data Access exception while accessing the ContDeployEnabledCollns table - ", ex);
            return false;
        }
    }

    /**
     * Each element of patches must be a HashMap with patchId (long) and languageId (int). One OR
     * of patch and language pairs is built for PatchStoreLocation and a parallel one for
     * UploadedPatchDetails, each ANDed with the status list, and patch ids from both tables are
     * returned, so a patch in both appears twice. With an empty list only the status test remains,
     * and every row with those statuses is returned.
     */
    public ArrayList getDownloadPatchByStatusAndLanguage(ArrayList patches,Integer[] statusConstant) throws DataAccessException {
	 ArrayList patchList = new ArrayList();
	 SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
	 selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
	 selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
     Criteria patchCrit = null;
     Criteria uploadPatchCrit = null;
	 // Example: [{patchId 7, languageId 1}, {patchId 9, languageId 0}] builds (PATCHID 7 AND
	 // LANGUAGEID 1) OR (PATCHID 9 AND LANGUAGEID 0).
	 for (Object patchStore: patches){
			HashMap patch = (HashMap) patchStore;
			long patchId = (long) patch.get("patchId");
			int languageId = (int)patch.get("languageId");
			Criteria crit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"),(Long)patchId, 0);
			crit = crit.and(Column.getColumn("PatchStoreLocation", "LANGUAGEID"),(Integer)languageId, 0);
			patchCrit = (patchCrit==null) ? crit : patchCrit.or(crit);
			Criteria crit1 = new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"),(Long)patchId, 0);
			crit1 = crit1.and(Column.getColumn("UploadedPatchDetails", "LANGUAGEID"),(Integer)languageId, 0);
			uploadPatchCrit = (uploadPatchCrit==null) ? crit1 : uploadPatchCrit.or(crit1);
	 }
	 Criteria stausCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), statusConstant, 8);
	 patchCrit = (patchCrit==null) ? stausCrit : patchCrit.and(stausCrit);
     selectQuery.setCriteria(patchCrit);
     DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
     if (!dataObj.isEmpty()) {
			Iterator itr = dataObj.getRows("PatchStoreLocation");			
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				long patchId = (long) row.get("PATCHID");
				patchList.add(patchId);	
			}
       }
	 	
		 SelectQuery uploadPatchSQ = new SelectQueryImpl(Table.getTable("UploadedPatchDetails"));
		 uploadPatchSQ.addSelectColumn(Column.getColumn("UploadedPatchDetails", "UPLOAD_ID"));
		 uploadPatchSQ.addSelectColumn(Column.getColumn("UploadedPatchDetails", "PATCH_ID"));
		 uploadPatchSQ.addSelectColumn(Column.getColumn("UploadedPatchDetails", "LANGUAGEID"));
		 Criteria stausCrit1 = new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"), statusConstant, 8);
		 uploadPatchCrit = (uploadPatchCrit==null) ? stausCrit1 : uploadPatchCrit.and(stausCrit1);
		 uploadPatchSQ.setCriteria(uploadPatchCrit);
	     DataObject dataObj1 = SyMUtil.getPersistence().get(uploadPatchSQ);
	     if (!dataObj1.isEmpty()) {
			   Iterator itr = dataObj1.getRows("UploadedPatchDetails");			
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					long patchId = (long) row.get("PATCH_ID");
					patchList.add(patchId);	
				}
	     }
        return patchList;
	}

    /**
     * Finds collections of config id 151 whose InstallPatchConfig holds any of the patches,
     * leaving out currentCollectionId and collections whose status is in removeStatus. Unless
     * isBinaryUpdated is 'true', only collections with a ContDeployEnabledCollns row qualify.
     * Status 5 and not deleted goes to 'collections'; anything else to 'suspendedCollections'.
     */
    public HashMap<String, ArrayList<Long>> getCollectionByPacthes(ArrayList patches,Long currentCollectionId,String isBinaryUpdated) throws DataAccessException {
    HashMap<String, ArrayList<Long>> collections = new HashMap<String, ArrayList<Long>>();
    Set<Long> collectionIds=new HashSet<Long>();
    Set<Long> suspendedCollectionIds=new HashSet<Long>();
	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InstallPatchConfig"));
	selectQuery.addJoin(new Join("InstallPatchConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
	selectQuery.addJoin(new Join("CfgDataToCollection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
	selectQuery.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
	selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"},	new String[]{"CONFIG_DATA_ID"}, 2));
	if(!"true".equals(isBinaryUpdated)){
		selectQuery.addJoin(new Join("CfgDataToCollection", "ContDeployEnabledCollns", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
	}
    Criteria crit = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"), patches.toArray(), 8);
    crit = crit.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(151), 0));
    if (currentCollectionId != null){
    	crit = crit.and(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), currentCollectionId, 1));
    }
    // Collection statuses that are left out
    int[] removeStatus = {1, 4, 9, 13, 14, 15, 25};
    // The removeStatus list is tested with code 9.
    crit = crit.and(new Criteria(Column.getColumn("CollectionStatus", "STATUS"), removeStatus, 9));
	selectQuery.setCriteria(crit);
	selectQuery.addSelectColumn(Column.getColumn("CollectionStatus", "COLLECTION_ID"));
	selectQuery.addSelectColumn(Column.getColumn("CollectionStatus", "STATUS"));
	selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
	selectQuery.addSelectColumn(Column.getColumn("Collection", "IS_DELETED"));
	selectQuery.setDistinct(true);
	DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
	 if (!dataObj.isEmpty()) {
			// The two iterators advance together, so the nth Collection row is read as belonging
			// to the nth CollectionStatus row.
			Iterator itr = dataObj.getRows("CollectionStatus");
			Iterator itr1 = dataObj.getRows("Collection");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Row collectionRow = (Row) itr1.next();
				long collectionId = (long) row.get("COLLECTION_ID");
				int status = (int) row.get("STATUS");
				boolean is_delted = (boolean) collectionRow.get("IS_DELETED");
				// Example: status 5 with IS_DELETED true still counts as suspended.
				if(status!=5 || is_delted){
					suspendedCollectionIds.add(Long.valueOf(collectionId));
				} else{
					collectionIds.add(Long.valueOf(collectionId));
				} 	
			}
     }
     collections.put("collections", new ArrayList(collectionIds));
     collections.put("suspendedCollections", new ArrayList(suspendedCollectionIds));
     return collections;
 }

	/**
	 * Patches among patchList with at least one dependent file whose download status is 223 or
	 * 246, in FileStoreLocation or, in direct-download mode, BOFileDownloadStatus. Each id appears
	 * once, in first-seen order; null or empty input returns an empty list without a query.
	 */
	public List getPatchesWithDownloadFailedFiles(List patchList) throws DataAccessException {
		List patchWithDepFileList = new ArrayList();
		if (patchList != null && patchList.size() > 0) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
			Criteria depFilePatchCrit = new Criteria(Column.getColumn("PatchToDepFiles", "PATCHID"), patchList.toArray(), 8);
			String tableName = "FileStoreLocation";
			if(PatchUtil.getInstance().isDSDirectDownloadEnabled()){
				tableName = "BOFileDownloadStatus";
			}
			Join join1 = new Join("PatchToDepFiles", tableName, new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, 2);
			Criteria statusCrit = new Criteria(Column.getColumn(tableName, "STATUS_ID"), new Integer[]{ Integer.valueOf(223), Integer.valueOf(246) }, 8);
			Column selectCol = Column.getColumn("PatchToDepFiles", "*");
			selectQuery.addJoin(join1);
			selectQuery.setCriteria(depFilePatchCrit.and(statusCrit));
			selectQuery.addSelectColumn(selectCol);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator rows = dataObject.getRows("PatchToDepFiles");
				while(rows.hasNext()) {
					Row row = (Row) rows.next();
					Long patchId = (Long)row.get("PATCHID");
					if(!patchWithDepFileList.contains(patchId)) {
						patchWithDepFileList.add(patchId);
					}
				}
			}
		}
		return patchWithDepFileList;
	}

    /**
     * True when some patch of the collection has a dependent file at download status 223 or 246.
     * In direct-download mode the file status is matched per branch office of the collection's
     * computers, so only failures at offices with targets count. Errors give false.
     */
    public boolean isDepFileTabPresent(long collectionId) {
        boolean downFailed = false;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            query.addJoin(new Join("CollectionToPatch", "PatchToDepFiles", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
            String downloadTableName = "FileStoreLocation";
            String downloadColumnName = "FILE_ID";
            String downloadStatusColumn = "STATUS_ID";
            if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                downloadTableName = "BOFileDownloadStatus";
                downloadColumnName = "FILE_ID";
                downloadStatusColumn = "STATUS_ID";
                query.addSelectColumn(Column.getColumn(downloadTableName, "BRANCH_OFFICE_ID"));
                query.addJoin(new Join("CollectionToPatch", "CollnToResources", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
                query.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                Criteria joinCrit = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), Column.getColumn("BOFileDownloadStatus", "FILE_ID"), 0);
                joinCrit = joinCrit.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), 0));
                query.addJoin(new Join("BranchMemberResourceRel", "BOFileDownloadStatus", joinCrit, Join.INNER_JOIN));
            }
            else {
                query.addJoin(new Join("PatchToDepFiles", downloadTableName, new String[] { "FILE_ID" }, new String[] { downloadColumnName }, Join.INNER_JOIN));
            }
            query.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
            query.addSelectColumn(Column.getColumn(downloadTableName, downloadColumnName));
            final Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionId, 0);
            final Criteria failedStatusCrit = new Criteria(Column.getColumn(downloadTableName, downloadStatusColumn), new Integer[] { 223, 246 }, 8);
            query.setCriteria(collCrit.and(failedStatusCrit));
            final DataObject dobj = DataAccess.get(query);
            if (!dobj.isEmpty()) {
                downFailed = true;
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return downFailed;
    }

    /**
     * Removes the addresses in emailids from the EMAIL_ADDR lists of tablename rows and appends
     * newEmail. Rows are chosen by a code-12 test of emailids on EMAIL_ADDR; ALERTSETTINGS rows
     * are limited to the 'test-group-alert' alert and EMAILADDR rows to three patch task modules.
     * tablename and primarykey go straight into the query, and primarykey must name a Long column.
     */
    public void updateEmailIdfromPatch(String emailids, String tablename, String primarykey, ArrayList newEmail) {
        try {
            if(newEmail==null){
                newEmail=new ArrayList();
            }
            emailids = emailids.toLowerCase();
            String otheremailids = "";
            String columnname = "EMAIL_ADDR";
            
            final SelectQuery selectquery = new SelectQueryImpl(Table.getTable(tablename));
            final Column column = new Column(tablename, columnname);
            final Column column1 = new Column(tablename, primarykey);
            selectquery.addSelectColumn(column1);
            selectquery.addSelectColumn(column);

            Criteria criteria = new Criteria(Column.getColumn(tablename, columnname), (Object)emailids, 12, false);
            if(tablename.equalsIgnoreCase("ALERTSETTINGS")){
                Column column2 = new Column(tablename, "ALERT_NAME");
                criteria=criteria.and(new Criteria(Column.getColumn(tablename, "ALERT_NAME"),"test-group-alert",0,false));
                selectquery.addSelectColumn(column2);
            }
            ArrayList Patchtask=new ArrayList(Arrays.asList("AutoApprovalTask","AutoUpdateDBTask","PatchStoreCleanup"));
                        
            if(tablename.equalsIgnoreCase("EMAILADDR")){
                Column column3 = new Column(tablename, "MODULE");
                selectquery.addSelectColumn(column3);
                criteria=criteria.and(new Criteria(Column.getColumn(tablename, "MODULE"),Patchtask.toArray(),8,false));
            }
                selectquery.setCriteria(criteria);            
            DataObject dataObject = SyMUtil.getPersistence().get(selectquery);
            if (dataObject.isEmpty() == false) {
                Iterator itr = dataObject.getRows(tablename);
                while (itr.hasNext()) {
                    String emailidsAfterRemoving = "";
                    Row row = (Row) itr.next();
                    otheremailids = (String) row.get(columnname);
                    long id = (Long) row.get(primarykey);
                    UpdateQuery query = new UpdateQueryImpl(tablename);
                    final Criteria upcriteria = new Criteria(Column.getColumn(tablename, primarykey), (Object) id, 0);                    
                    query.setCriteria(upcriteria);
                    // Multi-address row: each address is trimmed and lowercased, those listed in
                    // emailids are dropped, and newEmail entries not already in the text are
                    // appended. Example: stored 'a@x, B@x', emailids 'b@x', newEmail ['c@x'] gives
                    // 'a@x,c@x'. If nothing remains, the row is left unchanged.
                    if (otheremailids.contains(",")) {
                        String[] items = otheremailids.split(",");
                        for (int i = 0; i < items.length; i++) {
                            items[i] = items[i].trim();
                            items[i] = items[i].toLowerCase();
                            if (Arrays.stream(emailids.split(",")).map(String::trim).anyMatch(items[i]::equals)) {
                                items[i] = "";
                                
                            }                            
                            if (!items[i].equalsIgnoreCase("")) {
                                emailidsAfterRemoving += items[i] + ",";
                            }
                        }
                        if(newEmail!=null && !newEmail.isEmpty() && !newEmail.get(0).toString().equalsIgnoreCase("")){
                            for (int i = 0; i < newEmail.size(); i++) {
                                // The presence test is a substring match on the rebuilt lowercase
                                // text.
                                if(!emailidsAfterRemoving.contains(newEmail.get(i).toString().toLowerCase())){
                                    emailidsAfterRemoving += newEmail.get(i).toString() + ",";
                                }
                                
                            }
                        }
                        if (!emailidsAfterRemoving.equalsIgnoreCase("")) {
                            emailidsAfterRemoving = emailidsAfterRemoving.substring(0, emailidsAfterRemoving.length() - 1);
                            query.setUpdateColumn("EMAIL_ADDR", (Object) emailidsAfterRemoving);
                            SyMUtil.getPersistence().update(query);
                            logger.log(Level.FINE, "New Email updated successfully");
                        }
                    } else {
                        // Single-address row: replaced by the newEmail list joined with commas, or
                        // deleted when newEmail is empty or its first entry is ''.
                        if(newEmail!=null && !newEmail.isEmpty() && !newEmail.get(0).toString().equalsIgnoreCase("")){
                            String newEmailList="";
                            for (int i = 0; i < newEmail.size(); i++) {
                                newEmailList+=newEmail.get(i).toString()+",";
                            }
                            newEmailList=newEmailList.substring(0,newEmailList.length()-1);
                            query.setUpdateColumn("EMAIL_ADDR", (Object) newEmailList);
                            SyMUtil.getPersistence().update(query);
                            logger.log(Level.FINE, "updateing the old Email id by new Email is successfull is done");
                        }
                        else{
                            // The delete goes through the persistence-lite handle, and its
                            // DataAccessException is logged without stopping the loop over the
                            // other rows.
                            DeleteQuery deleteQuery=new DeleteQueryImpl(tablename);
                            Criteria deleteCri=new Criteria(Column.getColumn(tablename, primarykey), (Object) id, 0);
                            deleteQuery.setCriteria(deleteCri);
                            try {
                                SyMUtil.getPersistenceLite().delete(deleteQuery);
                                logger.log(Level.FINE, "Deleteing record in table while new Emails is null is done");
                            } catch (DataAccessException ex) {
                                logger.log(Level.SEVERE, "Exception in deleting the container DO..", ex);
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception in  the container DO..", exp);
        }
    }

    /**
     * TaskDetails counterpart of updateEmailIdfromPatch, limited to the listed task TYPE values
     * and a code-12 test on EMAIL. Multi-address values are rebuilt the same way; a single-address
     * value is replaced by newEmail, or set to null rather than deleted when newEmail is empty.
     */
    public void updateEmailInTaskDeatils(String emailid,ArrayList newEmail) {
        try {
            if(newEmail==null){
                newEmail=new ArrayList();
            }
            Long id=0L;
            emailid = emailid.toLowerCase();
            ArrayList<Integer> TypeList=new ArrayList(Arrays.asList(4, 5, 8, 9, 10, 15, 16, 18, 105, 600));
            
            final SelectQuery selectquery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            final Column primarykeycolumn = new Column("TaskDetails", "TASK_ID");
            final Column Emailcolumn = new Column("TaskDetails", "EMAIL");
            Column column = new Column("TaskDetails", "TYPE");
            selectquery.addSelectColumn(primarykeycolumn);
            selectquery.addSelectColumn(column);            
            selectquery.addSelectColumn(Emailcolumn);
            Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "TYPE"),TypeList.toArray(), 8, false) ;
            criteria=criteria.and(Column.getColumn("TaskDetails", "EMAIL"), emailid, 12, false);                       
            selectquery.setCriteria(criteria);   
            DataObject dataObject = SyMUtil.getPersistence().get(selectquery);
            if (dataObject.isEmpty() == false) {
                Iterator itr = dataObject.getRows("TaskDetails");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String otheremailids = "";
                    String emailidsAfterRemoving="";
                    otheremailids = (String) row.get("EMAIL");
                    id = (Long) row.get("TASK_ID");
                    int typeId=(Integer) row.get("TYPE");
                    UpdateQuery query = new UpdateQueryImpl("TaskDetails");
                    Criteria upcriteria = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), (Object) id, 0);
                    // The update is keyed on TASK_ID and TYPE of the row read.
                    upcriteria=upcriteria.and(Column.getColumn("TaskDetails", "TYPE"), typeId, 0);
                    query.setCriteria(upcriteria);
                    // A null EMAIL takes the single-address path.
                    if (otheremailids != null && otheremailids.contains(",")) {
                        String[] items = otheremailids.split(",");
                        for (int i = 0; i < items.length; i++) {
                            items[i] = items[i].trim();
                            items[i] = items[i].toLowerCase();
                            if (Arrays.stream(emailid.split(",")).map(String::trim).anyMatch(items[i]::equals)) {
                                items[i] = "";                                
                            }
                            if(!items[i].equalsIgnoreCase("")){
                                emailidsAfterRemoving+=items[i]+",";
                            }
                        }
                        if(newEmail!=null && !newEmail.isEmpty() && !newEmail.get(0).toString().equalsIgnoreCase("")){
                            for (int i = 0; i < newEmail.size(); i++) {                                
                                if(!emailidsAfterRemoving.contains(newEmail.get(i).toString().toLowerCase())){
                                        emailidsAfterRemoving+=newEmail.get(i).toString()+",";
                                }
                            }
                        }
                        if (!emailidsAfterRemoving.equalsIgnoreCase("")) {
                            emailidsAfterRemoving = emailidsAfterRemoving.substring(0, emailidsAfterRemoving.length() - 1);
                            query.setUpdateColumn("EMAIL", (Object) emailidsAfterRemoving);
                            SyMUtil.getPersistence().update(query);
                            logger.log(Level.FINE, "Removing perticular Email Id from group of email ids");
                        }
                    }
                    else{
                        if(newEmail!=null && !newEmail.isEmpty() && !newEmail.get(0).toString().equalsIgnoreCase("")){
                            String newEmailList="";
                            for (int i = 0; i < newEmail.size(); i++) {
                                newEmailList+=newEmail.get(i).toString()+",";
                            }   
                            newEmailList=newEmailList.substring(0, newEmailList.length() - 1);
                            query.setUpdateColumn("EMAIL", (Object) newEmailList);
                            SyMUtil.getPersistence().update(query);
                            logger.log(Level.FINE, "Updateing  old email Id by new Email Id in task details");
                        }
                        else {                                                                 
                             // With no replacement, EMAIL is set to null while the TaskDetails row
                             // itself stays.
                             query.setUpdateColumn("EMAIL", (Object) null);
                            SyMUtil.getPersistence().update(query);
                            logger.log(Level.FINE, "Updateing null values to taskdetails table is no Email Id is present");
                        }
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Exception Occured ",e);
            logger.log(Level.SEVERE, "Exception in deleting Taskdetails list..", e);
        }
    }

    /**
     * Given file ids, returns distinct patch ids having at least one of those files at
     * FileStoreLocation status 221; order follows the HashSet, not the input.
     */
    public ArrayList getSuccesPatchesFromFailedFiles(ArrayList files) {
        Connection conn = null;
        DataSet dataSet = null;
        Set patches = new HashSet();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
            selectQuery.addJoin(new Join("PatchToDepFiles", "FileStoreLocation", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), files.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), 221, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "PATCHID"));
            selectQuery.setDistinct(true);

            logger.log(Level.INFO, "Query for download success files", RelationalAPI.getInstance().getSelectSQL(selectQuery));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, conn);

            if (dataSet != null) {
                while (dataSet.next()) {
                    long patchid = (long) dataSet.getValue(1);
                    patches.add(patchid);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception Occured ", ex);
            logger.log(Level.WARNING, "Exception in querying success patches from failed files", ex);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception Occured ", e);
            }
        }
        return new ArrayList(patches);
    }

    /**
     * All columns of MsgGroupToAction, MsgContent and MsgToGlobalStatus for an action name, with
     * MsgToGlobalStatus on join type 1; this uses the framework's SyMUtil rather than the imported
     * one.
     */
    public DataObject getActionToStatusData(String actionName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MsgGroupToAction"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("MsgGroupToAction", "MsgContent", new String[]{"MSG_GROUP_ID"}, new String[]{"MSG_GROUP_ID"}, 2));
        query.addJoin(new Join("MsgContent", "MsgToGlobalStatus", new String[]{"MSG_CONTENT_ID"}, new String[]{"MSG_CONTENT_ID"}, 1));
        Criteria nameCriteria = new Criteria(Column.getColumn("MsgGroupToAction", "ACTION_NAME"), (Object)actionName, 0, false);
        query.setCriteria(nameCriteria);
        DataObject contentDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(query);
        return contentDO;
    }

    /**
     * Given patch ids, finds the patches that depend on any of them, tests their own ids against
     * the input with code 9, and keeps those with ISSUPERCEDED 0. Example: input [B] with A
     * depending on B gives [A] when A is not superseded.
     */
    public ArrayList getPatchesFromDependenciesPatches(ArrayList patches) throws DataAccessException{
        Set<Long> parentPatches=new HashSet<>();
        
        SelectQuery DepQuery=new SelectQueryImpl(Table.getTable("PatchDependencies")); 
        Criteria depCrit=new Criteria(Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID"),patches.toArray() , 8);
        depCrit=depCrit.and(new Criteria(Column.getColumn("PatchDependencies", "PATCHID"),patches.toArray() , 9));
        DepQuery.setCriteria(depCrit);
        
        DepQuery.addSelectColumn(Column.getColumn("PatchDependencies", "DEPENDENCYID"));
        DepQuery.addSelectColumn(Column.getColumn("PatchDependencies", "PATCHID"));
        DepQuery.addSelectColumn(Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID"));

        DataObject preDependencyDataObj = SyMUtil.getPersistence().get(DepQuery);
        if(!preDependencyDataObj.isEmpty()){
            Iterator itr=preDependencyDataObj.getRows("PatchDependencies");
            while(itr.hasNext()){
                Row row =(Row)itr.next();
                long patchId=(Long) row.get("PATCHID");
                parentPatches.add(patchId);
            }
        }
        
        ArrayList mainPatches=new ArrayList();
        SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("Patch"));
        Criteria crit=new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0 , 0);
        crit=crit.and(new Criteria(Column.getColumn("Patch", "PATCHID"),parentPatches.toArray() , 8));
        selectQuery.setCriteria(crit);
        selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
        DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
        if(!dataObj.isEmpty()){
            Iterator itr=dataObj.getRows("Patch");
            while(itr.hasNext()){
                Row row =(Row)itr.next();
                long patchId=(Long) row.get("PATCHID");
                mainPatches.add(patchId);
            }
        }
        return mainPatches;
    }

    /**
     * Groups per-OS counts from getSystemCountByOS under the default OS labels, with 'Server'
     * handled last. Each OS name goes to the first label whose rule matches and is then removed,
     * so label order matters: 'Redhat' matches 'redhat' or 'red hat', 'Suse' matches 'suse'
     * without 'open', and any other label matches by substring, ignoring case. Labels with zero
     * are left out.
     */
    public HashMap<String, Long> getSystemsGraphbyOS() {
        HashMap<String, Long> data = new HashMap<String, Long>();
        try {
            ArrayList<String> labelList = InvDBUtil.getDefaultOSList();
            ArrayList<String> labelListWOServer = (ArrayList<String>) labelList.clone();
            labelListWOServer.remove("Server");
            HashMap<String, Integer> sysCountByOS = getSystemCountByOS();
            // Example: counts {'Windows 10 Pro': 5, 'Windows Server 2019': 2} with labels
            // ['Windows', 'Server'] give Windows 7 and no Server bucket, because 'windows' matches
            // both names first.
            for (String label : labelListWOServer) {
                long totalCount = 0L;
                ArrayList<String> osToRemove = new ArrayList<String>();
                for (Map.Entry<String, Integer> sysCount : sysCountByOS.entrySet()) {
                    final String osName = sysCount.getKey();
                    final int count = sysCount.getValue();

                    if (label.equalsIgnoreCase("Redhat")) {
                        if (osName.toLowerCase().contains("redhat") || osName.toLowerCase().contains("red hat")) {
                            totalCount += count;
                            osToRemove.add(osName);
                        } else {
                            continue;
                        }
                    } else if (label.equalsIgnoreCase("Suse")) {
                        if (osName.toLowerCase().contains("suse") && !osName.toLowerCase().contains("open")) {
                            totalCount += count;
                            osToRemove.add(osName);
                        }
                        continue;
                    } else {
                        if (osName.toLowerCase().contains(label.toLowerCase())) {
                            totalCount += count;
                            osToRemove.add(osName);
                        } else {
                            continue;
                        }
                    }
                }

                // Removing after the scan of the map avoids the ConcurrentModificationException
                // that removing during iteration of its entries would raise.
                for (String osName : osToRemove) {
                    sysCountByOS.remove(osName);
                }
                if (totalCount > 0) {
                    data.put(label, totalCount);
                }
            }

            // Names no label claimed are counted as Server when they contain 'server'; the rest
            // are dropped.
            long serverCount = 0L;

            // OS names not matched by any label are counted as Server when their name says so
            for (Map.Entry<String, Integer> sysCount : sysCountByOS.entrySet()) {
                final String osName = sysCount.getKey();
                final int count = sysCount.getValue();
                if (osName.toLowerCase().contains("server")) {
                    serverCount += count;
                }
            }
            if (serverCount > 0) {
                data.put("Server", serverCount);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return data;
    }

	/**
	 * OS_NAME to number of managed computers of the current customer, limited to the login's
	 * mapped computers for technicians who do not manage all computers. Errors give the map built
	 * so far.
	 */
	private HashMap<String,Integer> getSystemCountByOS()
	{
		HashMap<String,Integer> sysCountByOS = new HashMap<String, Integer>();
    	Connection conn = null;
    	DataSet ds = null;
		try {
 			Long loginID=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			boolean isAllManagedTech = DMUserHandler.isUserManagingAllComputers(loginID);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			query.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Resource", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Computer", "OSFamily", new String[] {"OSFAMILY_ID"}, new String[] {"OSFAMILY_ID"}, Join.INNER_JOIN));
			Criteria crit =  new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),61, 0);
			crit = PatchUtil.getInstance().setLinuxCriteria(crit);
			crit=crit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0));
			if(!isAllManagedTech)
			{
				query.addJoin(new Join("PatchMgmtOSInfo", "UserResourceMapping", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
				crit = crit.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0));
			}
			crit = PatchUtil.getInstance().setLinuxCriteria(crit);
			query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo","OS_NAME"));
			Column funCol = new Column("PatchMgmtOSInfo","RESOURCE_ID").count();
			query.addSelectColumn(funCol);
			query.setCriteria(crit);
			List groupByColList = new ArrayList();
			groupByColList.add(new Column("PatchMgmtOSInfo", "OS_NAME"));
			GroupByClause groupByClause = new GroupByClause(groupByColList);
			query.setGroupByClause(groupByClause);
			conn=RelationalAPI.getInstance().getConnection();
	      	ds = RelationalAPI.getInstance().executeQuery(query,conn);
			while(ds.next())
			{
				sysCountByOS.put((String)ds.getValue(1),(Integer)ds.getValue(2));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception Occured ",e);
	   	}
    	finally
    	{
    	    try {
    	        if (ds != null) ds.close();
    	        if (conn != null && !conn.isClosed()) {
    	            conn.close();
    	            }
    	    } catch (Exception e) {
                  SyMLogger.error(logger, "PatchConfigUtil","getSystemCountByOS", "Exception when closing streams : " , e);
              }
    	}
		return sysCountByOS;
	
	}

	/**
	 * Counts the rows the query returns by stepping through them, not by a COUNT column;
	 * getwin10SystemCountForVersion groups by resource so each row is one computer. Only
	 * SQLException and QueryConstructionException are caught.
	 */
	public int getCount(SelectQuery sq)
	{
		RelationalAPI relationalAPI = null;;
    	Connection conn = null;
    	DataSet ds = null;
    	int countVal=0;
		try {
			relationalAPI = RelationalAPI.getInstance();
	        conn = relationalAPI.getConnection();
	        
			ds = relationalAPI.executeQuery(sq, conn);
			while (ds.next()){
				countVal++;
	            
			}
		} 
		catch (SQLException e) {
			SyMLogger.error(logger, "PatchConfigUtil", "getCount", "SQLException : ", e);
		}
		catch (QueryConstructionException e) {
			SyMLogger.error(logger, "PatchConfigUtil", "getCount", "QueryConstructionException : ", e);
		} finally {
            try {
                if (ds != null) ds.close();
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, "PatchConfigUtil","getCount", "Exception when closing streams : " , e);
            }
        }
		return countVal;
	}

    /**
     * One count per version label from getWindows10VersionList, each from its own query.
     */
    public HashMap<String,Long> getWin10SystemsGraphbyOS(){
        HashMap<String,Long> data = new HashMap<String,Long>();
        try{
            ArrayList<String> label = new ArrayList<String>();
            label = getWindows10VersionList();
            for(int i=0;i<label.size();i++){
                data.put(label.get(i),getwin10SystemCountForVersion(label.get(i)));
            }
        }
        catch(Exception e)
		{
			logger.log(Level.INFO,"Exception Occured ",e);
	   	}
        return data;
    }

    /**
     * Strips '(x64)' and removes duplicate SERVICE_PACK values, then lists numeric ones first and
     * the others after, each group sorted as strings. Example: ['1909 (x64)', '21H2', '1909',
     * '2004'] gives ['1909', '2004', '21H2']. String sorting puts '10' before '9'.
     */
    private ArrayList getWindows10VersionList()
    {
        ArrayList verList= new ArrayList();
        try{
            ArrayList win10List = new ArrayList();
            ArrayList spList = new ArrayList();
            win10List = getWin10SPListFromTable();
            for(int i=0;i<win10List.size();i++)
            {
                String verName = (String)win10List.get(i);
                verName = verName.replace("(x64)","").trim();
                if(!spList.contains(verName))
                {
                    spList.add(verName);
                }
            }
            ArrayList numberStr = new ArrayList();
            ArrayList wordStr = new ArrayList();
            for(int i=0;i<spList.size();i++)
            {
                String s =(String) spList.get(i);
                if(isNumeric(s))
                    numberStr.add(s);
                else
                    wordStr.add(s);
            }
            Collections.sort(numberStr);
            Collections.sort(wordStr);
            verList.addAll(numberStr);
            verList.addAll(wordStr);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception Occured ",e);    
        }
        
        return verList;
    }

    /**
     * SERVICE_PACK of each managed computer of the current customer whose value passes the code-12
     * test with 'Windows'; one entry per distinct computer and value, so duplicates across
     * computers remain for the caller to remove.
     */
    private ArrayList getWin10SPListFromTable()
    {
        ArrayList verList= new ArrayList();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria crit =  new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),61, 0);
            crit=crit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0));
            crit = crit.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK"), "Windows", 12));         
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK"));
            query.setDistinct(true);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {
                Iterator itr = dobj.getRows("PatchMgmtOSInfo");
                while (itr.hasNext()) {
                        Row r = (Row) itr.next();
                        String sp = (String)r.get("SERVICE_PACK");
                        verList.add(sp);
                }
           }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception Occured ",e);    
        }
        
        return verList;
    }

    /**
     * True when Double.parseDouble accepts the text, so '1909', '1.5', ' 7 ' and '1e3' count as
     * numeric while '21H2' does not. A null argument throws NullPointerException, which is not
     * caught here.
     */
    public static boolean isNumeric(String str)
    {
        try
        {
        Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
        return false;
        }
        return true;
    }

	/**
	 * Counts computers whose SERVICE_PACK passes the code-12 test with the version, limited to the
	 * customer and, for technicians not managing all computers, their mapped ones. Grouping by
	 * service pack and resource makes one row per computer, which getCount counts.
	 */
	private long getwin10SystemCountForVersion(String win10Version)
	{
		long countinLong = 0l;
		try
		{
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        	boolean isadminorAllManageComp = DMUserHandler.isUserManagingAllComputers(loginID);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria crit =  new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),61, 0);
            crit=crit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0));
			if(isadminorAllManageComp==false)
            {
            	query.addJoin(new Join("PatchMgmtOSInfo", "UserResourceMapping", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            	crit = crit.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0));

            }
			crit = crit.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK"),win10Version, 12));
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK"));
			Column funCol = Column.getColumn("PatchMgmtOSInfo","RESOURCE_ID").count();
			query.addSelectColumn(funCol);
            query.setCriteria(crit);
          	List groupByColList = new ArrayList();
			groupByColList.add(new Column("PatchMgmtOSInfo", "SERVICE_PACK"));
			groupByColList.add(new Column("PatchMgmtOSInfo", "RESOURCE_ID"));
			GroupByClause groupByClause = new GroupByClause(groupByColList);
			query.setGroupByClause(groupByClause);
			int count = getCount(query);
			countinLong = new Long(count);
            
			
		}
        catch(Exception e)
		{
			logger.log(Level.INFO,"Exception Occured ",e);
	   	}
        
        return countinLong;
	}

    public HashMap<String, Long> getMissingPatchesByReleaseTime(){
        HashMap<String, Long> data = new HashMap<String, Long>();
        try{
            Map<String, long[]> intervals = getTimeIntervalSplitMap();
            
            Long CustomerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            for (Map.Entry<String, long[]> entry : intervals.entrySet()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
                query.addJoin(new Join("ScopeAffPatchStatus", "Patch", new String[] {"PATCH_ID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ScopeAffPatchStatus", "TechnicianScopeRel", new String[] {"SUMMARY_SCOPE_ID"}, new String[] {"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("Patch", "PatchDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
                query.addJoin(new Join("Patch", "PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
                Criteria crit = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 201, 1);
                crit = crit.and(new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginId, 0));
                crit = crit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, 0));
                crit = crit.and(new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),8));
                if( CustomerInfoUtil.getInstance().isMSP()) {
                crit = crit.and(new Criteria(Column.getColumn("ScopeAffPatchStatus","SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(CustomerId), 0));
                }
                if(entry.getKey().equals("less_eq_30"))
                    crit = crit.and(new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), entry.getValue()[0], 4));
                else if(entry.getKey().equals("30_to_60") || entry.getKey().equals("60_to_90") || entry.getKey().equals("90_to_120"))
                    crit = crit.and(new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), new long[] {entry.getValue()[1],entry.getValue()[0]}, 14));
                else if(entry.getKey().equals("gt_120"))
                    crit = crit.and(new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), entry.getValue()[0], 7)); 
                
                query.setCriteria(crit);
                query.addSelectColumn(Column.getColumn("Patch", "PATCHID").distinct().count());
                logger.log(Level.INFO,RelationalAPI.getInstance().getSelectSQL(query));
                Long count = getCountFromQuery(query);
                data.put(entry.getKey(),count);
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception occurred while fetching the data for Missing Patches By Release Time Graph. ",ex);
        }
        return data;
    }

    public HashMap<String, Long> getMissingPatchesByApprovedTime() {
        HashMap<String, Long> data = new HashMap<String, Long>();
        try{
            Map<String, long[]> intervals = getTimeIntervalSplitMap();
            Long CustomerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(CustomerId,"PATCH_APPROVAL");
            if(isManualApprovedEnabled||CustomerId==null){
            for (Map.Entry<String, long[]> entry : intervals.entrySet()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
                query.addJoin(new Join("ScopeAffPatchStatus", "Patch", new String[] {"PATCH_ID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ScopeAffPatchStatus", "TechnicianScopeRel", new String[] {"SUMMARY_SCOPE_ID"}, new String[] {"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("Patch", "PatchDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
                query.addJoin(new Join("Patch", "PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ScopeAffPatchStatus", "CustomerPatchStatus", new String[] {"PATCH_ID"}, new String[] {"PATCH_ID"}, Join.INNER_JOIN));
                Criteria crit = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 201, 1);
                crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerId, 0));
                crit = crit.and(new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginId, 0));
                crit = crit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, 0));
                crit = crit.and(new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),8));
                crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"), 211, 0));
                if( CustomerInfoUtil.getInstance().isMSP()) {
                crit = crit.and(new Criteria(Column.getColumn("ScopeAffPatchStatus","SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(CustomerId), 0));
                }
                if(entry.getKey().equals("less_eq_30"))
                    crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"), entry.getValue()[0], 4));
                else if(entry.getKey().equals("30_to_60") || entry.getKey().equals("60_to_90") || entry.getKey().equals("90_to_120"))
                    crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"), new long[] {entry.getValue()[1],entry.getValue()[0]}, 14));
                else if(entry.getKey().equals("gt_120"))
                    crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"), entry.getValue()[0], 7)); 
                
                query.setCriteria(crit);
                query.addSelectColumn(Column.getColumn("Patch", "PATCHID").distinct().count());
                logger.log(Level.INFO,RelationalAPI.getInstance().getSelectSQL(query));
                Long count = getCountFromQuery(query);
                data.put(entry.getKey(),count);
            }
            }else{
            return getMissingPatchesByReleaseTime();
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception occurred while fetching the data for Missing Patches By Release Time Graph. ",ex);
        }
        return data;
    }

    public Map<String, long[]> getTimeIntervalSplitMap(){
        Map<String, long[]> intervals = new HashMap<String, long[]>();
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        cal.add(cal.DATE, -30);
        long past_30_days = cal.getTimeInMillis();
        cal.add(cal.DATE, -30);
        long past_60_days = cal.getTimeInMillis();
        cal.add(cal.DATE, -30);
        long past_90_days = cal.getTimeInMillis();
        cal.add(cal.DATE, -30);
        long past_120_days = cal.getTimeInMillis();
        
        intervals.put("less_eq_30", new long []{past_30_days});
        // The -1 ms keeps neighbouring buckets from sharing a boundary instant. For example, if
        // now = 1,000,000,000,000 ms and 30 days = 2,592,000,000 ms, then 30_to_60 =
        // {997,407,999,999, 994,816,000,000}.
        intervals.put("30_to_60", new long []{past_30_days-1,past_60_days});
        intervals.put("60_to_90", new long []{past_60_days-1,past_90_days});
        intervals.put("90_to_120", new long []{past_90_days-1,past_120_days});
        intervals.put("gt_120", new long []{past_120_days});
        return intervals;
    }

    public Long getCountFromQuery(SelectQuery query){
    	Long count = 0L;
    	Connection conn = null;
    	DataSet dataSet = null;
		try{
			  conn = RelationalAPI.getInstance().getConnection();
			  dataSet = RelationalAPI.getInstance().executeQuery(query,conn);
			  if(dataSet != null){
				  while(dataSet.next()){
					  count = ((Integer)dataSet.getValue(1)).longValue();
				  }
			  }
		}catch (Exception ex) {
			logger.log(Level.WARNING,"Exception in executing the query for Missing Patches By Release Time Graph or Approved Time. ",ex);
		}finally{
			 try {
				if(conn != null){
					conn.close();
					}
				if(dataSet != null){	
				    dataSet.close();
				}
			 } catch (SQLException e) {
				 logger.log(Level.SEVERE,"Exception while closing Connection or DataSet of query for Missing Patches By Release Time or Approved Time Graph",e.getStackTrace());
			 }    				     		
		}
		return count;
    }

   	public boolean  getResourcesForPatches(List patchesList , List resourceList){
    	try{
    		SelectQuery query = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
    	    Criteria crit = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resourceList.toArray(),8);
    	    Criteria crit1 = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchesList.toArray(),8);    	    
    	    Criteria crit2 = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), (Object)202, 0);
			query.addSelectColumn(Column.getColumn("AffectedPatchStatus","RESOURCE_ID"));
    	    query.addSelectColumn(Column.getColumn("AffectedPatchStatus","PATCH_ID"));
    	    query.setCriteria(crit.and(crit1).and(crit2));
    	    DataObject dataObject = SyMUtil.getPersistence().get(query);
    	    if(dataObject.isEmpty())
    	    return false;	    
    	    else
    	   return true;
    	}catch(Exception e){
    		logger.log(Level.INFO,"Exception Occured ",e);
    		return false;
    	}
    }

   public void addorUpdatePatchDeployedTimeForCollnResources(Properties props) throws Exception {
		Long resourceId =(Long) props.get("resourceId");
		Long collectionid =(Long) props.get("collectionid");
		Object errorGroupId = props.get("ERROR_GROUP_ID");
		Object diskSpaceAvailable = props.get("DISK_SPACE_AVAILABLE");
		DataObject dataObject;
		Criteria crit = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"),collectionid , 0);
        crit = crit.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), resourceId,0));
        dataObject = DataAccess.get("PatchDeployedTimeForColln", crit);
		if(dataObject.isEmpty()){
			dataObject = SyMUtil.getPersistence().constructDataObject();
			Row r = new Row("PatchDeployedTimeForColln");
			r.set("COLLECTION_ID", collectionid);
			r.set("RESOURCE_ID", resourceId);
			r.set("AGENT_DEPLOYED_TIME", (Long)props.get("installTime"));
			r.set("UPDATED_TIME",System.currentTimeMillis());
			if(errorGroupId != null){
				r.set("POST_ERROR_GROUP_ID",errorGroupId);
			}
			if(diskSpaceAvailable != null){
				r.set("DISK_SPACE_AVAILABLE",diskSpaceAvailable);
			}
			dataObject.addRow(r);
		}
		else{
			Row r = dataObject.getRow("PatchDeployedTimeForColln");
			r.set("COLLECTION_ID", collectionid);
			r.set("RESOURCE_ID", resourceId);
			r.set("AGENT_DEPLOYED_TIME", (Long)props.get("installTime"));
			r.set("UPDATED_TIME",System.currentTimeMillis());
			if(errorGroupId != null){
				r.set("POST_ERROR_GROUP_ID",errorGroupId);
			}
			if(diskSpaceAvailable != null){
				r.set("DISK_SPACE_AVAILABLE",diskSpaceAvailable);
			}
			dataObject.updateRow(r);
		}
		DataAccess.update(dataObject);
    }

  public DataObject getPatchDependenciesDo(ArrayList patchids) {
    DataObject dataObject = null;
    Criteria criteria = new Criteria(Column.getColumn("PatchDependencies", "PATCHID"),
                                     patchids.toArray(), 8);
    try {
      if (!patchids.isEmpty()) {
        dataObject = SyMUtil.getPersistence().get("PatchDependencies", criteria);

      }
    } catch (Exception ex) {
      logger.log(Level.WARNING,"Excpetion while getting the depdencies patch DO",ex);
    }
    return dataObject;
  }

  public void removeAVDriverBIOSTasks() throws Exception {
	  	ArrayList<Long> collectionIds = new ArrayList<Long>();
	    SelectQuery toSelQuery = new SelectQueryImpl(Table.getTable("APDTasks"));
	    Join toJoin = new Join("APDTasks","APDTaskToUpdates", new String[]{"TASK_ID"}, new String[]{"TASK_ID"},  2);
	    Join collJoin = new Join("APDTasks","TaskToCollection", new String[]{"TASK_ID"}, new String[]{"TASK_ID"},  2);
	    toSelQuery.addJoin(toJoin);
	    toSelQuery.addJoin(collJoin);
	    SelectQuery taskSQ = new SelectQueryImpl(Table.getTable("APDTaskToUpdates"));

		Criteria taskCri = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), new int[] {4,9,12},8);
		taskSQ.setCriteria(taskCri);
		taskSQ.addSelectColumn(Column.getColumn("APDTaskToUpdates", "TASK_ID"));
		Column taskCol = new DerivedColumn("TASK_ID", taskSQ);
		
		Criteria taskCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "TASK_ID"), taskCol, 8);
		toSelQuery.setCriteria(taskCrit);
	    toSelQuery.addSelectColumn(Column.getColumn("TaskToCollection", "*"));
	    toSelQuery.addSelectColumn(Column.getColumn("APDTaskToUpdates", "TASK_ID"));
	    toSelQuery.addSelectColumn(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"));
	    DataObject dobj = SyMUtil.getPersistence().get(toSelQuery);
	    if(!dobj.isEmpty()){
	    	Iterator iter = dobj.getRows("TaskToCollection");
	    	long taskID,collId;
	    	while(iter.hasNext()){
	    		Row taskColRow = (Row) iter.next();
	    		taskID = (Long) taskColRow.get("TASK_ID");
	    		collId = (Long) taskColRow.get("COLLECTION_ID");
	    		Criteria singleTaskCri = new Criteria(Column.getColumn("APDTaskToUpdates", "TASK_ID"),taskID, 0);
	    		   singleTaskCri = singleTaskCri.and(new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), new int[] {4,9,12},9));
		    	Iterator toUpdateIter = dobj.getRows("APDTaskToUpdates",singleTaskCri);
		    	if(toUpdateIter.hasNext()){
		    		collectionIds.add(collId);
				}else{
					APDUtil.deleteAutomatePatchTask(taskID);
				}
		    }
	    	if(!collectionIds.isEmpty()){
	    		DataAccess.delete(taskCri);
	    		UpdateQueryImpl updateQuery = new UpdateQueryImpl("Collection");
	    		updateQuery.setUpdateColumn("MODIFIED_TIME",System.currentTimeMillis());
	    		updateQuery.setUpdateColumn("DB_UPDATED_TIME",System.currentTimeMillis());
	    		updateQuery.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIds.toArray(),8));
	    		DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
	    		for(long collectionId:collectionIds ){
	    			String collnRelPath = ConfigHandler.getInstance().getcollectionPathfromMeta(collectionId);
	    			List configDOList = ConfigUtil.getConfigurations(Long.valueOf(collectionId));
	    			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
	    			String collnDataDir = DCMetaDataUtil.getInstance().checkAndCreateCollnDir(customerID, Long.valueOf(collectionId));
	    			ConfigHandler.getInstance().createConfigDataFiles(configDOList, collnDataDir);
	    			if (collnRelPath != null) {
	    				String collnAbsolutePath = DCMetaDataUtil.getInstance().getClientDataParentDir()
	    				+ File.separator + collnRelPath;
	    				ConfigHandler.getInstance().createApplyNowConfigDataFiles( configDOList,  collnAbsolutePath,  collectionId);
	    			}
	    		}
	    		DeleteQuery deleteQuery = new DeleteQueryImpl("CollectionToPatch");
	    		Join toJoin1 = new Join("CollectionToPatch","PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"},  2);
	    		deleteQuery.addJoin(toJoin1);
	    		deleteQuery.setCriteria(new Criteria(Column.getColumn("PMPatchType", "TYPE"), new int[] {4,9,12},8));
	    		DataAccess.delete(deleteQuery);
	    	}
	    }
  }    

	public void updatePushNotifyUsers(Long taskId, Long pushNotificationId) {
        try {
        	Criteria criteria = new Criteria(Column.getColumn("AlertSettingsForAPD", "TASK_ID"), taskId, 0);
        	DataObject dataObject = DataAccess.get("AlertSettingsForAPD", criteria);
        	if(dataObject != null && !dataObject.isEmpty()){
    			Row reportRow = dataObject.getRow("AlertSettingsForAPD");
    			reportRow.set("PUSH_NOTIFICATION_ID", pushNotificationId);	
    			dataObject.updateRow(reportRow);
    			DataAccess.update(dataObject);
        	}
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in PatchConfigUtil::updatePushNotifyUsers ", e);
        }
    }

	public static Long getCustomGroupResId(final String customGroupName) throws DataAccessException{
		Long cgID = null;
		if(customGroupName != null && !customGroupName.equals("")){
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
		sq.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
		Criteria nameCriteria = new Criteria(Column.getColumn("Resource", "NAME"), (Object) customGroupName, 2);
		Criteria typeCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(101), 0);
		sq.setCriteria(nameCriteria.and(typeCriteria));
		DataObject dobj = SyMUtil.getPersistence().get(sq);
		if(dobj != null && !dobj.isEmpty()){
			Row r = dobj.getFirstRow("Resource");
			if(r != null){
				cgID = (Long) r.get("RESOURCE_ID");
			}
		}
		}
		return cgID;
	}

	public List<Long> getResourcesInCG(Long grpResId,Long customerId,int platformID){
		ArrayList<Long> affectedResources = new ArrayList<Long>();
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			Join resJoin = new Join("ManagedComputer","Resource",new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2);
			selectQuery.addJoin(resJoin);
			if(grpResId != null){
				Set groupIdSet = PatchUtils.getAllAssociatedGroupId(grpResId);
				Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), 8);
				Criteria joincriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), 0)
					.and(cgCriteria);
				Join cgJoin = new Join("Resource","CustomGroupMemberRel",joincriteria,2);
				selectQuery.addJoin(cgJoin);
				
			}            
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));//only Managed status
            
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));

            if(platformID != 0){
            	Join computerTableMapping = new Join("ManagedComputer","Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2); 
        		selectQuery.addJoin(computerTableMapping);
            	criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(platformID), 0));
            }
            selectQuery.setCriteria(criteria);
            Persistence perAPI = SyMUtil.getPersistence();
            DataObject dobj = perAPI.get(selectQuery);
            if (!dobj.isEmpty()) {
                for (Iterator it = dobj.getRows("ManagedComputer"); it.hasNext();) {
                    Row resRow = (Row) it.next();
                    Long resourceId = (Long) resRow.get("RESOURCE_ID");
                    if (!affectedResources.contains(resourceId)) {
                        affectedResources.add(resourceId);
                    }
                }
            }
            
		}catch(Exception ex){
			logger.log(Level.INFO,"Exception Occured ",ex);
		}
		return affectedResources;
	}

	public Map<Long, Long> getDownloadedTimeForPatch(List patchList) {
		Map<Long, Long> patchIdWithDownloadedTime = new HashMap<Long, Long>();
		boolean dsMode = PatchUtil.getInstance().isDSDirectDownloadEnabled();
		if(!dsMode) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));

			Criteria criteriaForPatchList = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchList.toArray(), 8);
			Criteria criteriaForSuccess = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), Integer.valueOf(221),0);

			selectQuery.setCriteria(criteriaForPatchList.and(criteriaForSuccess));
			SortColumn sortColumn=new SortColumn(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"),true);
			selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
			selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
			selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"));
			selectQuery.addSortColumn(sortColumn);
			try {
				DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					for (Object patchId : patchList) {
						Row row = dataObject.getRow("PatchStoreLocation", new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchId,0));
						if (row != null) {
							patchIdWithDownloadedTime.put(((Long) row.get("PATCHID")).longValue(), ((Long) row.get("DOWNLOAD_TIME")).longValue());
						}
					}
				}
			} catch (Exception e) {
				autopatchlogger.log(Level.INFO, "getDownloadedTimeForPatch : ", e);
			}
		}
		return patchIdWithDownloadedTime;
	}

	public static void addorUpdateDeadlineForConfig(Properties collectionProps) throws DCAPIException {
	logger.log(Level.INFO,"enter into addorUpdateDeadLineForTask method....");
	try {
		Long collectionID=(Long)collectionProps.get("collectionId");
		HashMap deadlineSettings = (HashMap) collectionProps.get("deadlineSettings");
		if(deadlineSettings != null) {
			Boolean deadLineEnabled = (Boolean) deadlineSettings.getOrDefault("enableDeadline", false);
			Criteria crit = new Criteria(Column.getColumn("DeadlineForDeployment", "COLLECTION_ID"), collectionID, 0);
			if(deadLineEnabled) {
				String deadlineTimeStr=(String)deadlineSettings.get("deadlineTime");
				Integer forceRebootOption = Integer.valueOf(deadlineSettings.get("forceRebootOption").toString());
				DataObject dataObject = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("DeadlineForDeployment", crit);
				if(dataObject.isEmpty()) {
					Row r = new Row("DeadlineForDeployment");
					r.set("COLLECTION_ID", collectionID);
					r.set("DEADLINE_TIME", deadlineTimeStr);
					r.set("FORCE_REBOOT_OPTION", forceRebootOption);
					dataObject.addRow(r);
					com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(dataObject);
				}
				else {
					Row r = dataObject.getRow("DeadlineForDeployment");
					r.set("COLLECTION_ID", collectionID);
					r.set("DEADLINE_TIME", deadlineTimeStr);
					r.set("FORCE_REBOOT_OPTION", forceRebootOption);
			
					dataObject.updateRow(r);
					com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(dataObject);
				}
				PatchUtil.getInstance().hideMessageForAction("DEADLINE_FOR_DEPLOYMENT");
			}
			else {
				DataAccess.delete("DeadlineForDeployment", crit);
			}
		}
	} catch (final DataAccessException ee) {
		throw new DCAPIException(Long.valueOf(ee.getErrorCode()), ee.getMessage(), new String[0]);
	}
	
}

    // Saves collection-level settings: show progress, skip, execution window,
    // continue-deployment, reboot policy and deployment type, plus a check for
    // missing patches.
    public static DataObject addOrUpdateCollectionSettings(Properties collectionProps) throws SyMException{
    	Long collectionId = (Long)collectionProps.get("collectionId");
    	DataObject configProgressDO = null;
		try {
			Integer showProgress = new Integer(0);
    		Integer skipCollection = new Integer(0);
    		Long skipTillTime = new Long(-1);
			if(collectionProps.containsKey("showProgress")){
				showProgress = (Integer)collectionProps.get("showProgress");
			}
			if(collectionProps.containsKey("skipCollection")){
				skipCollection = (Integer)collectionProps.get("skipCollection");
			}
			if(collectionProps.containsKey("skipTillTime")){
				skipTillTime = (Long)collectionProps.get("skipTillTime");
			}
			configProgressDO=getConfigProgressDO(collectionId);
			if(configProgressDO.isEmpty()) {
				configProgressDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().constructDataObject();
				Row configProgressRow = new Row("CollectionSettings");
				configProgressRow.set("SHOW_PROGRESS", showProgress);
				configProgressRow.set("SKIP_COLLECTION", skipCollection);
				configProgressRow.set("SKIP_TILL_TIME", skipTillTime);
				configProgressRow.set("COLLECTION_ID", collectionId);
				configProgressDO.addRow(configProgressRow);
				configProgressDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(configProgressDO);
			} else {
				Row configProgressRow = configProgressDO.getRow("CollectionSettings");
				configProgressRow.set("SHOW_PROGRESS", showProgress);
				configProgressRow.set("SKIP_COLLECTION", skipCollection);
				configProgressRow.set("SKIP_TILL_TIME", skipTillTime);
				configProgressDO.updateRow(configProgressRow);
				configProgressDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(configProgressDO);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occurred in updating show progress details for collection id: " + collectionId,ex);
			throw new SyMException(1002, ex.getMessage(), ex); 
		}
    	return configProgressDO;
    }

    private static DataObject getConfigProgressDO(Long collectionID) throws Exception {
    	Criteria crit = new Criteria(Column.getColumn("CollectionSettings", "COLLECTION_ID"), collectionID, 0);
		DataObject configProgressDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("CollectionSettings", crit);
		return configProgressDO;
    }

    public static DataObject addOrUpdateCollnExecWindow(Properties collectionProps) throws SyMException{
    	Long collectionId = (Long)collectionProps.get("collectionId");
    	DataObject collnWindowDO = null;
		try {
			//for publish configurations we don't want to have any execution window
			if(Integer.parseInt(collectionProps.get("deploymentType").toString()) == 1) {
				logger.log(Level.INFO, "Removing Window details for Publish Only Configuration");
				com.me.devicemanagement.framework.server.util.SyMUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("CollectionExecWindow", "COLLECTION_ID"), collectionId, 0));
				return null;
			}
			
			String windowStartTime = (String) collectionProps.get("windowStartTime");
			String windowStopTime = (String) collectionProps.get("windowStopTime");
			
	    	collnWindowDO = getConfigWindowDO(collectionId);
			if(collnWindowDO.isEmpty()) {
				collnWindowDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().constructDataObject();
				Row configWindowRow = new Row("CollectionExecWindow");
				configWindowRow.set("WINDOW_START_TIME", windowStartTime);
				configWindowRow.set("WINDOW_END_TIME", windowStopTime);
				configWindowRow.set("COLLECTION_ID", collectionId);
				collnWindowDO.addRow(configWindowRow);
				collnWindowDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(collnWindowDO);
			} else {
				Row configWindowRow = collnWindowDO.getRow("CollectionExecWindow");
				configWindowRow.set("WINDOW_START_TIME", windowStartTime);
				configWindowRow.set("WINDOW_END_TIME", windowStopTime);
				collnWindowDO.updateRow(configWindowRow);
				collnWindowDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(collnWindowDO);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occurred in updating executin window details for collection id: " + collectionId,ex);
			throw new SyMException(1002, ex.getMessage(), ex); 
		}
    	return collnWindowDO;
    }

    public static void addorUpdateContinueDeployment(Properties collectionProps) throws SyMException {
        try {
        	Integer continueDeployment = (Integer)collectionProps.get("continueDeployment");
        	Long collectionId = (Long)collectionProps.get("collectionId");
            DataObject continueDeploymentDO = DataAccess.constructDataObject();
            if((continueDeployment!=null) && (continueDeployment==1)) {
            		Row contDeployEnabledCollns = new Row("ContDeployEnabledCollns");
            		contDeployEnabledCollns.set("COLLECTION_ID", collectionId);
            		continueDeploymentDO.addRow(contDeployEnabledCollns);
            		com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(continueDeploymentDO);
            }
            else {
            		com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("ContDeployEnabledCollns", "COLLECTION_ID"), collectionId,0));
            }
        }
        catch(DataAccessException ex) {
            logger.log(Level.WARNING, "Caught exception updating continuedeployment.", ex);
            throw new SyMException(1001, ex);
        }
    }

    public static DataObject getConfigWindowDO(Long collectionID) throws Exception {
    	Criteria crit = new Criteria(Column.getColumn("CollectionExecWindow", "COLLECTION_ID"), collectionID, 0);
		DataObject configWindowDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("CollectionExecWindow", crit);
		return configWindowDO;
    }

    public static DataObject addOrUpdateRebootPolicy(Properties collectionProps) throws SyMException{
    	Long collectionId = (Long)collectionProps.get("collectionId");
    	DataObject rebootDO = null;
		try {
			Integer rebootValue = (Integer)collectionProps.get("rebootValue");
			Integer excludeServer = new Integer(0);
			if(collectionProps.containsKey("excludeServer")){
				excludeServer = (Integer)collectionProps.get("excludeServer");
			}
			int rebootTimeOut = -1;
			if(collectionProps.containsKey("rebootTimeOut")){
				rebootTimeOut = (Integer)collectionProps.get("rebootTimeOut");
			}
			String rebootMessage = "";
			if(collectionProps.containsKey("rebootMessage")){
				rebootMessage = (String)collectionProps.get("rebootMessage");
			}
			
	    	rebootDO = getRebootDO(collectionId);
			if(rebootDO.isEmpty()) {
				rebootDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().constructDataObject();
				Row rebootPolicy = new Row("RebootPolicy");
				rebootPolicy.set("REBOOT", rebootValue);
				rebootPolicy.set("EXCLUDE_SERVER", excludeServer);
				rebootPolicy.set("REBOOTTIME", new Integer(rebootTimeOut));
				rebootPolicy.set("MESSAGE", rebootMessage);
				rebootPolicy.set("COLLECTION_ID", collectionId);
				rebootDO.addRow(rebootPolicy);
				rebootDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(rebootDO);
			}
			else {
				Row rebootPolicy = rebootDO.getRow("RebootPolicy");
				rebootPolicy.set("REBOOT", rebootValue);
				rebootPolicy.set("EXCLUDE_SERVER", new Integer(excludeServer));
				rebootPolicy.set("REBOOTTIME", new Integer(rebootTimeOut));
				rebootPolicy.set("MESSAGE", rebootMessage);
				rebootDO.updateRow(rebootPolicy);
				rebootDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(rebootDO);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occurred in updating RebootPolicy for collection id: " + collectionId,ex);
			throw new SyMException(1002, ex.getMessage(), ex); 
		}
    	return rebootDO;
    }

    private static DataObject getRebootDO(Long collectionID) throws Exception {
    	Criteria crit = new Criteria(Column.getColumn("RebootPolicy", "COLLECTION_ID"), collectionID, 0);
		DataObject getRebootDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("RebootPolicy", crit);
		return getRebootDO;
    }

    public static boolean addOrUpdateCollectionToDeploymentType(Properties collectionProps) throws SyMException {
		Long collectionId = (Long) collectionProps.get("collectionId");
		int deploymentType = (Integer) collectionProps.get("deploymentType");

		DataObject collToDeploymentTypeDO = null;

		try {
			collToDeploymentTypeDO = getCollectionToDeployTypeDO(collectionId);
			if (collToDeploymentTypeDO.isEmpty()) {
				collToDeploymentTypeDO = SyMUtil.getPersistence()
						.constructDataObject();
				Row deployTypeRow = new Row("CollnToDeploymentType");
				deployTypeRow.set("DEPLOYMENT_TYPE", deploymentType);
				deployTypeRow.set("COLLECTION_ID", collectionId);
				deployTypeRow.set("DB_UPDATED_TIME", Long.valueOf(System
						.currentTimeMillis()));
				collToDeploymentTypeDO.addRow(deployTypeRow);
				collToDeploymentTypeDO = SyMUtil.getPersistence().add(
						collToDeploymentTypeDO);
			} else {
				Row deployTypeRow = collToDeploymentTypeDO
						.getRow("CollnToDeploymentType");
				deployTypeRow.set("DEPLOYMENT_TYPE", deploymentType);
				deployTypeRow.set("DB_UPDATED_TIME", Long.valueOf(System
						.currentTimeMillis()));
				collToDeploymentTypeDO.updateRow(deployTypeRow);
				collToDeploymentTypeDO = SyMUtil.getPersistence().update(
						collToDeploymentTypeDO);
			}
			if (deploymentType == 1) {
				logger.log(Level.INFO,
						"Configuration changed to Publish ONLY so removing Tempate/DeploymentPolicy and Active Period entries");
				SyMUtil.getPersistenceLite().delete(
						new Criteria(Column.getColumn(
								"CollnToDeployTemplate",
								"COLLECTION_ID"), collectionId,
								0));
				SyMUtil.getPersistenceLite().delete(
						new Criteria(Column.getColumn("CollnActivePeriod",
								"COLLECTION_ID"), collectionId,
								0));
			}
		} catch (Exception ex) {
			logger.log(
					Level.WARNING,
					"Exception occurred in updating RebootPolicy for collection id: "
							+ collectionId, ex);
			throw new SyMException(1002,
					ex.getMessage(), ex);
		}
		return (deploymentType == 1) ? false : true;	
	}

    public static DataObject getCollectionToDeployTypeDO(Long collectionID)
		throws DataAccessException {
	Criteria crit = new Criteria(Column.getColumn("CollnToDeploymentType",
			"COLLECTION_ID"), collectionID, 0);
	DataObject SSPDeploySettingsDO = SyMUtil.getPersistence().get(
			"CollnToDeploymentType", crit);
	return SSPDeploySettingsDO;
     }

    public boolean isMissingPatchesAvailable(long resourceId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
                Criteria resCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resourceId, 0);
                Criteria statusCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 0xCA, 0);
                sq.setCriteria(resCriteria.and(statusCriteria));
                sq.addSelectColumn(Column.getColumn("AffectedPatchStatus", "*"));
                
                DataObject dobj = SyMUtil.getPersistence().get(sq);
                if(!dobj.isEmpty()) {
                    return true;
                }
                else {
                    return false;
                }
    }

}
