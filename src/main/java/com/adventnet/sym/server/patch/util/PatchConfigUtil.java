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

public class PatchConfigUtil {

    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    private static Logger autopatchlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    private Logger actionLogger = Logger.getLogger("PatchActionLogger"); //No I18N
    private Logger configActionLog = Logger.getLogger("ConfigActionLogger"); //No I18N
    private static final Integer DELETE_COLLECTION_LOCK = new Integer(1);

    /**
     * Returns 1 when the task has no row, when PLATFORM_ID is null (unboxing throws and is
     * caught), or when the lookup throws.
     */
    public int getTaskPlatForm(Long taskId) {
        int platFormID = 1;
        try {
            Persistence per = SyMUtil.getPersistence();
            String tName = "APDTasks";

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
     * Insert errors, such as a duplicate row, are logged and swallowed, so callers cannot tell
     * whether the row was added.
     */
    public void addToTaskToUpdates(Long taskId, Integer updateId) {
        try {
            boolean needUpdate = true;
            // Rows for update id 4 are added only while the feature flag allows definition
            // updates; otherwise nothing is written.
            if (updateId == 4) {
                needUpdate = PatchFeatureFlags.getInstance().isDefinitionUpdateAllowed();
            }
            if (needUpdate) {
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
        // Like addToTaskToUpdates, a failed insert is only logged and never reported to the
        // caller.
        try {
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
        Integer appList[] = null;
        ArrayList<Integer> appArrList = null;
        try {
            DataObject applicationDO = DeploymentUtil.getAPDApplicationDO(taskId, appType);
            if (!applicationDO.isEmpty()) {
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
     * Every element must be a Long; any other type fails the cast and surfaces as SyMException
     * 1002. An empty list is passed on as an empty array.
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
            throw new SyMException(1002, e.getMessage(), e.fillInStackTrace());
        }
    }

    /**
     * @param: Collection Id
     * @return: DataObject for all the InstallPatchConfig,Dependencies etc.;
     * @throws: SyMException
     */
    public DataObject getDependenciesPatchDO(Long collectionID) throws SyMException {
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
            patchDependenciesDO = persistence.get(selectQuery);
            //geting the Dependency patches of patches of present in the patchDependenciesDO;
            Object[] patchIDS = EPMPatchUtil.getInstance().getColumnValues(patchDependenciesDO, "InstallPatchConfig", "PATCH_ID");
            tempDO = EPMPatchUtil.getInstance().getPatchDependenciesDOForPatchIDs(patchIDS);
            Object[] deppatchIDS = EPMPatchUtil.getInstance().getColumnValues(tempDO, "PatchDependencies", "PATCHID");
            Criteria tempCri = null;
            // When the lookup gives no dependency ids, the Collection rows are dropped too. The
            // criteria then built on a null patch id picks the InstallPatchConfig rows whose
            // mapping rows are removed below.
            if (deppatchIDS != null) {
                tempCri = new Criteria(new Column("InstallPatchConfig", "PATCH_ID"), deppatchIDS, 9);
            } else {
                tempCri = new Criteria(new Column("InstallPatchConfig", "PATCH_ID"), null, 1);
                patchDependenciesDO.deleteRows("Collection", (Criteria) null);
            }
            // For each InstallPatchConfig row matched by tempCri, the CfgDataToCollection row with
            // the same CONFIG_DATA_ID is removed from the object.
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
            // Adds the PatchDependencies rows fetched for the collection's patches to the returned
            // object.
            patchDependenciesDO.merge(tempDO);
            return patchDependenciesDO;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Problem while getting the Dependency Patch DataObject: ", ex);
            throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
        }
    }

    /**
     * Expects Long resourceId and patchId, an Integer deployStatusId and deployStatus, and
     * optional collectionid, remarks, installTime and errCode. A missing deployStatusId fails on
     * unboxing, which is caught and logged, and nothing is written.
     */
    public void addOrUpdateInstallPatchStatus(Properties prop) { //To Add/Update InstallPatchStatuses
        DataObject installPatchStatusDO = null;
        Long resId = (Long) prop.get("resourceId"); //No I18N
        Long patchId = (Long) prop.get("patchId"); //No I18N
        // 0 is stored only when a new row is inserted without a collectionid; an update without
        // one keeps the stored value.
        Long collection_Id = 0L;
        Object collection_Id1 = prop.get("collectionid");
        if (collection_Id1 != null) {
            collection_Id = (Long) prop.get("collectionid");
        }
        String remarks = (String) prop.get("remarks");
        // The remarks are split into parts. The first part goes to REMARKS and the second, when
        // there is one, to REMARKS_ARGS; otherwise REMARKS_ARGS is set to null.
        String[] args = I18NUtil.parseI18NString(remarks);
        remarks = args[0];
        String remarksargs = null;
        if (args.length > 1) {
            remarksargs = args[1];
        }
        boolean isSuperceded = false;
        // Any lookup failure, including a missing Patch row, leaves the patch treated as not
        // superseded. The flag only affects logging.
        try {
            Integer superceded = (Integer) DBUtil.getValueFromDB("Patch", "PATCHID", patchId, "ISSUPERCEDED");
            isSuperceded = superceded.intValue() == 1;
        } catch (Exception e) {
        }
        try {
            installPatchStatusDO = getInstallPatchDO(resId, patchId);
            if (installPatchStatusDO.isEmpty()) {
                installPatchStatusDO = SyMUtil.getPersistence().constructDataObject();
                Row installPatchRow = new Row("InstallPatchStatus");
                installPatchRow.set("RESOURCE_ID", resId); //No I18N
                installPatchRow.set("PATCH_ID", patchId); //No I18N
                installPatchRow.set("COLLECTION_ID", collection_Id);
                installPatchRow.set("DEPLOY_STATUS", (Integer) prop.get("deployStatus")); //No I18N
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
                installPatchStatusDO = getInstallPatchDO(resId, patchId); //getting the existing dataobject
                Row installPatchRow = installPatchStatusDO.getRow("InstallPatchStatus");
                // The stored status is read before the row is changed, because the decision
                // whether to write depends on the old and new values.
                int dbStatus = (Integer) installPatchRow.get("DEPLOY_STATUS_ID");
                int depStatus = (Integer) prop.get("deployStatusId");
                installPatchRow.set("DEPLOY_STATUS", (Integer) prop.get("deployStatus")); //No I18N
                installPatchRow.set("DEPLOY_STATUS_ID", depStatus); //No I18N
                if(collection_Id1 != null){
                installPatchRow.set("COLLECTION_ID", collection_Id);
                }
                installPatchRow.set("REMARKS", remarks); // No I18N
                installPatchRow.set("REMARKS_ARGS", remarksargs); // No I18N
                if (dbStatus != 207 || depStatus != 209 || depStatus != 210) {
                    installPatchRow.set("INSTALLED_TIME", (Long) prop.get("installTime")); //No I18N
                    installPatchRow.set("UPDATED_TIME", System.currentTimeMillis());
                }
                // errCode must parse as an int, or the whole update is dropped through the catch.
                // On update a missing code resets ERROR_CODE to -1, while a new row leaves it
                // unset.
                if (prop.get("errCode") != null) {
                    installPatchRow.set("ERROR_CODE", Integer.parseInt(prop.get("errCode").toString())); //NO I18N
                }else{
                    installPatchRow.set("ERROR_CODE", -1);
                }
                // The update is skipped only when both the stored and the incoming
                // DEPLOY_STATUS_ID are 209; every other pair of values is written.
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
     * Filters on both RESOURCE_ID and PATCH_ID; callers take the first row of the result.
     */
    private static DataObject getInstallPatchDO(Long resourceId, Long patchId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), resourceId, 0);
        Criteria crit1 = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), patchId, 0);
        DataObject installPatchDO = SyMUtil.getPersistence().get("InstallPatchStatus", (crit).and(crit1));
        return installPatchDO;
    }

    public int getdeploymentStatus(Long resourceId) {
        Connection conn = null;
        // Returns 5 when no patch matches or the query throws. Returns 0 when at least one patch
        // of the resource has DEPLOY_STATUS_ID 206 here and STATUS_ID 202 in AffectedPatchStatus.
        int depStatus = 5;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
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
                // The count query gives one row; count stays 0 when the data set is empty or null.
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
     * Returns the distinct ids among resIds that have a patch with DEPLOY_STATUS_ID 206 and
     * AffectedPatchStatus STATUS_ID 202. Query errors are logged and yield an empty or partial
     * list; only errors from closing reach the caller.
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

    public void addOrUpdateResDeployStatus(Long resourceId) { //To Add/Update the Resource Deployment Status
        DataObject resDeployStatusDO = null;
        try {
            //add or update patch status according to dbstatus
            int status = getdeploymentStatus(resourceId);
            int depStatusId = 208;
            HashMap installPatchStatusData = PatchUtil.getInstance().getLastSuccessfullyPatchedTime(resourceId);
            // -1 marks an unknown install time; a new row stores -1 as LAST_PATCHED_TIME in that
            // case.
            long installedTime = installPatchStatusData.get("INSTALLED_TIME") == null ? -1 : (Long) installPatchStatusData.get("INSTALLED_TIME");
            // getdeploymentStatus returns 0 only when at least one patch matches its filter.
            // DEPLOY_STATUS_ID is then 206, and otherwise 208, including when that lookup failed
            // and returned 5.
            if (status == 0) {
                depStatusId = 206;
            }
            resDeployStatusDO = getResDeployStausDO(resourceId);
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
                // LAST_PATCHED_TIME and LAST_INSTALLED_PATCH_ID only move forward. They change
                // only when an install time is known and newer than the stored one. For example, a
                // stored 1000 and a found 900 leave both values as they are.
                if (!installPatchStatusData.isEmpty() && installedTime != -1 && installedTime > (Long) resourceDeployRow.get("LAST_PATCHED_TIME")) {
                    resourceDeployRow.set("LAST_PATCHED_TIME", installedTime); //No I18N
                    resourceDeployRow.set("LAST_INSTALLED_PATCH_ID", installPatchStatusData.get("PATCH_ID")); //No I18N;
                }
                resourceDeployRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                resDeployStatusDO.updateRow(resourceDeployRow);
                SyMUtil.getPersistence().update(resDeployStatusDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        // Runs even when the status write above failed, because that exception is caught and
        // logged.
        ArrayList resourceList = new ArrayList();
        resourceList.add(resourceId);
        PatchUtil.getInstance().updateResourceFailedPatchCount(resourceList); //updating the resource table for failed count
    }

    /**
     * Callers take the first ResourceDeploymentStatus row found for the resource.
     */
    private static DataObject getResDeployStausDO(Long resourceId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ResourceDeploymentStatus", "RESOURCE_ID"), resourceId, 0);
        DataObject resDeplotStausDO = SyMUtil.getPersistence().get("ResourceDeploymentStatus", crit);
        return resDeplotStausDO;
    }

}
