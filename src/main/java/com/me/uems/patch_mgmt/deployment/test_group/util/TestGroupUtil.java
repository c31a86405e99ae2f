/*
 * Gives patch test groups their queries and upkeep. A test group here is a collection whose
 * ConfigData CONFIG_ID is 154, 454 or 854, and most methods also tie it to a custom group through
 * the FilterToCollection, FilterExpression, FilterComponentExpr and FilterComponentValue tables.
 * Each method builds a SelectQuery over these joins and reads a DataObject through the SyMUtil
 * persistence. It then either returns lists or maps for display, or changes CollectionToPatch and
 * CollnToResources rows. Changing methods alter rows first and then regenerate versions or XML
 * through ConfigHandler or PatchUtil for the collection ids they touched. Most methods catch
 * exceptions, log them, and return an empty or default result.
 */
package com.me.uems.patch_mgmt.deployment.test_group.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.filter.TargetsUpdateUtil;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.report.ViewDataProvider;
import com.adventnet.sym.server.status.StatusUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.MSPAuthorizationUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtilCore;
import com.me.dc.patch.util.ApprovePatchesUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.deployment.common.DeploymentUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TestGroupUtil {

    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Shared helper used by deleteAllTestGroups and getTestGroupDetails. Several other instance
     * methods build a fresh PatchConfigUtil for each call instead, so this field holds no state
     * that those results depend on.
     */
    private PatchConfigUtil patchConfigUtil = new PatchConfigUtil();

    /**
     * Suspends the collection first, then disables the scheduler class behind its scheduled task,
     * so no run starts for a suspended group. The result is true whenever the method returns
     * normally; any failure in the three steps is logged and rethrown as SyMException with code
     * 1001, so callers see errors as exceptions rather than a false return.
     */
    public boolean suspendTestGroup(Long collectionID) throws Exception {
        boolean isSuspended = false;
        try {
            ConfigHandler.getInstance().suspendCollection(collectionID);
            // The scheduler is reached in two hops: collection id to its schedule task id, then
            // task id to the scheduler class id whose state is switched.
            Long taskId = new ConfigurationUtil().getScheduleTaskIdFromCollectionId(collectionID);
            // disable the scheduler for the configuration
            Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(taskId);
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, schedulerClassID);
            isSuspended = true;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Error while suspending test group : " + collectionID, exp);
            throw new SyMException(1001, exp);
        }
        return isSuspended;
    }

    /**
     * Mirrors suspendTestGroup in reverse. Collection and target versions are updated before the
     * collection is resumed and its scheduler class re-enabled, so the first run after resuming
     * works from current versions. Failures are logged and rethrown as SyMException 1001, so a
     * normal return always yields true.
     */
    public boolean resumeTestGroup(Long collectionID) throws Exception {
        boolean isResumed = false;
        try {
            ArrayList<Long> collnIDList = new ArrayList<>();
            collnIDList.add(collectionID);
            // updateCollectionAndTargetVersions takes a list, so the single id is wrapped in a
            // one-element list; the three flags are passed exactly as given here.
            ConfigHandler.getInstance().updateCollectionAndTargetVersions(collnIDList, true, false, false);
            ConfigHandler.getInstance().resumeCollection(collectionID);
            Long taskId = new ConfigurationUtil().getScheduleTaskIdFromCollectionId(collectionID);
            // enable the scheduler for the configuration
            Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(taskId);
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, schedulerClassID);
            isResumed = true;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Error while resuming test group: " + collectionID, exp);
            throw new SyMException(1001, exp);
        }
        return isResumed;
    }

    /**
     * Checks the collection against the current customer and the given user through
     * MSPAuthorizationUtil, passing the id as a one-element list and the constant 6. Any
     * exception, including a failed customer lookup, is logged and answered with false, so errors
     * deny access instead of propagating.
     */
    public boolean isTestGroupAccessible(Long collectionId, Long userId) {
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            return MSPAuthorizationUtil.getInstance().isAccessible(new ArrayList(Collections.singleton(collectionId)),
                    customerId, userId, 6);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while authorization for task : " + collectionId, e);
            return false;
        }
    }

    /**
     * Builds one row per target computer of the collection, each a list of strings in this fixed
     * order: computer name, logged-on users, domain, OS name, missing count, installed count,
     * failed count, service pack. Callers index into these lists by position, so reordering the
     * adds below breaks them. All joins are inner, so a resource with no ManagedComputer,
     * PatchMgmtOSInfo or AgentContact row is left out.
     */
    public List getTestGroupSystemViewDetails(Long collectionId) throws Exception {
        List deployDetailList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            query.addJoin(new Join("Collection", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CollnToResources", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CollnToResources", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("CollnToResources", "STATUS"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK"));
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"));
            query.addSelectColumn(Column.getColumn("AgentContact", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("AgentContact", "LOGGED_ON_USERS"));
            // Users without the All_Managed_Computer role only see resources mapped to their
            // login: UserResourceMapping is joined and filtered on LOGIN_ID. For such users
            // urmCriteria carries that filter; for role holders it stays null.
            long loginID = DCCoreUserHandler.getLoginId("PatchMgmt");
            boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            Criteria urmCriteria = null;
            if (!isAdmin) {
                Join join1 = new Join("CollnToResources", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                query.addJoin(join1);
                urmCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            }
            Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), (Object) collectionId, QueryConstants.EQUAL);
            // The collection filter is combined with the scope criteria from SoMUtil and, for
            // restricted users, the login mapping filter.
            query.setCriteria(criteria.and(SoMUtil.getInstance().getScopeCriteria()).and(urmCriteria));

            String compName = "--";
            String domainName = "--";
            String loggedonUsers = "--";
            String osName = "--";
            String servicePack = "--";
            // The DataObject holds rows per table; the loop walks Resource rows and looks up the
            // matching PatchMgmtOSInfo and AgentContact rows by RESOURCE_ID within the same
            // result.
            DataObject dobj = SyMUtil.getPersistence().get(query);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);
            // The redact value is read once per call. When it is non-empty it replaces computer
            // name, domain and logged-on users in every row, while OS name, service pack and
            // counts stay visible.
            String redactStr = new PatchConfigUtil().getRedactValue();
            if (!dobj.isEmpty()) {
                Iterator itr = dobj.getRows("Resource");
                while (itr.hasNext()) {
                    ArrayList<String> deployDetailsList = new ArrayList<String>();
                    Row row = (Row) itr.next();
                    long resourceId = (Long) row.get("RESOURCE_ID");
                    compName = (String) row.get("NAME");
                    domainName = (String) row.get("DOMAIN_NETBIOS_NAME");

                    row = dobj.getRow("PatchMgmtOSInfo", new Criteria(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"),
                            resourceId, QueryConstants.EQUAL));
                    osName = (String) row.get("OS_NAME");
                    servicePack = (String) row.get("SERVICE_PACK");

                    row = dobj.getRow("AgentContact", new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"),
                            resourceId, QueryConstants.EQUAL));
                    loggedonUsers = (String) row.get("LOGGED_ON_USERS");

                    // Three extra count queries run per resource: status 202 goes to the
                    // AffectedPatchStatus-based missing count, while 201 and 206 both go to
                    // getInstalledPatchesCountForRes, which picks the status column from the value
                    // it receives.
                    int missingCount = getMissinPatchesCountForRes(resourceId, collectionId,
                            202, customerId);
                    int installedCount = getInstalledPatchesCountForRes(resourceId, collectionId,
                            201, customerId);
                    int failedCount = getInstalledPatchesCountForRes(resourceId, collectionId,
                            206, customerId);

                    if (redactStr != null && !redactStr.isEmpty()) {
                        loggedonUsers = redactStr;
                        domainName = redactStr;
                        compName = redactStr;
                    }

                    deployDetailsList.add(compName);
                    deployDetailsList.add(loggedonUsers);
                    deployDetailsList.add(domainName);
                    deployDetailsList.add(osName);
                    deployDetailsList.add(String.valueOf(missingCount));
                    deployDetailsList.add(String.valueOf(installedCount));
                    deployDetailsList.add(String.valueOf(failedCount));
                    deployDetailsList.add(servicePack);
                    deployDetailList.add(deployDetailsList);
                }
            }
        } catch (Exception exp) {
            // On any error the stack trace is printed and whatever rows were built so far are
            // returned, so a partial list is possible.
            exp.printStackTrace();
        }
        return deployDetailList;
    }

    /**
     * Counts distinct patches of the collection that AffectedPatchStatus records for this resource
     * with the given STATUS_ID, leaving out superseded patches. Any exception is printed and the
     * count stays 0, so callers cannot tell an error from an empty result.
     */
    public int getMissinPatchesCountForRes(long resourceId, long collectionId, int status, Long customerId) {
        int count = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            Join Join1 = new Join("CollectionToPatch", "AffectedPatchStatus", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN);
            Join Join2 = new Join("CollectionToPatch", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            Join Join3 = new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            selectQuery.addJoin(Join1);
            selectQuery.addJoin(Join2);
            selectQuery.addJoin(Join3);

            Column collectionCriteriaColumn = Column.getColumn("CollectionToPatch", "COLLECTION_ID");
            Criteria collectionCriteria = new Criteria(collectionCriteriaColumn, collectionId, QueryConstants.EQUAL);

            Column resourceCriteriaColumn = Column.getColumn("AffectedPatchStatus", "RESOURCE_ID");
            Criteria resourceCriteria = new Criteria(resourceCriteriaColumn, resourceId, QueryConstants.EQUAL);

            Column statusCriteriaColumn = Column.getColumn("AffectedPatchStatus", "STATUS_ID");
            Criteria statusCriteria = new Criteria(statusCriteriaColumn, status, QueryConstants.EQUAL);

            Criteria supercededCriteria;
            // Two ways to exclude superseded patches: with the extension supported, PatchDetails
            // is joined and PatchDBHandler supplies the criteria; otherwise Patch.ISSUPERCEDED
            // must be 0 and the PMPatchType STATUS must be among PatchUtil's supported types. The
            // supported-type filter is only added in the second branch.
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
                selectQuery.addJoin(patchDetailsJoin);
                supercededCriteria = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            } else {
                Column supercededCriteriaColumn = Column.getColumn("Patch", "ISSUPERCEDED");
                supercededCriteria = new Criteria(supercededCriteriaColumn, 0, QueryConstants.EQUAL);
                Column patchtypeCriteriaColumn = Column.getColumn("PMPatchType", "STATUS");
                supercededCriteria = supercededCriteria.and(new Criteria(patchtypeCriteriaColumn,PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
            }
            selectQuery.setCriteria(collectionCriteria.and(resourceCriteria).and(statusCriteria).and(supercededCriteria));
            // The count is taken over AffectedPatchStatus.PATCH_ID, so each matching patch row of
            // this resource counts once per row.
            count = DBUtil.getRecordCount(selectQuery, "AffectedPatchStatus", "PATCH_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Like the missing count, but goes through InstallPatchStatus so install outcomes can be
     * filtered. The result is the number of InstallPatchStatus PATCH_ID rows matching collection,
     * resource, status and the superseded filter; exceptions give 0.
     */
    public int getInstalledPatchesCountForRes(long resourceId, long collectionId, int status, Long customerId) {
        int count = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            Join Join1 = new Join("CollectionToPatch", "AffectedPatchStatus", new String[]{"PATCHID"},new String[]{"PATCH_ID"}, Join.INNER_JOIN);
            // The join uses both PATCH_ID and RESOURCE_ID so each install record lines up with the
            // affected row of the same machine, not with other machines that have the same patch.
            Join Join2 = new Join("AffectedPatchStatus", "InstallPatchStatus", new String[]{"PATCH_ID", "RESOURCE_ID"},
                    new String[]{"PATCH_ID", "RESOURCE_ID"}, Join.INNER_JOIN);
            Join Join3 = new Join("CollectionToPatch", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            Join Join4 = new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            selectQuery.addJoin(Join1);
            selectQuery.addJoin(Join2);
            selectQuery.addJoin(Join3);
            selectQuery.addJoin(Join4);

            Column collectionCriteriaColumn = Column.getColumn("CollectionToPatch", "COLLECTION_ID");
            Criteria collectionCriteria = new Criteria(collectionCriteriaColumn, collectionId, QueryConstants.EQUAL);
            Column resourceCriteriaColumn = Column.getColumn("InstallPatchStatus", "RESOURCE_ID");
            Criteria resourceCriteria = new Criteria(resourceCriteriaColumn, resourceId, QueryConstants.EQUAL);

            Column statusCriteriaColumn = null;
            Criteria statusCriteria = null;
            // The status value chooses the column: 206 filters
            // InstallPatchStatus.DEPLOY_STATUS_ID, 201 filters AffectedPatchStatus.STATUS_ID. Any
            // other value leaves statusCriteria null, and that null is still passed into the
            // combined criteria below.
            if (status == 206) {
                statusCriteriaColumn = Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID");
                statusCriteria = new Criteria(statusCriteriaColumn, status, QueryConstants.EQUAL);
            } else if (status == 201) {
                statusCriteriaColumn = Column.getColumn("AffectedPatchStatus", "STATUS_ID");
                statusCriteria = new Criteria(statusCriteriaColumn, status, QueryConstants.EQUAL);
            }
            Criteria supercededCriteria;
            // Same superseded filtering as getMissinPatchesCountForRes; keep the two in step so
            // the missing, installed and failed columns count the same patch set.
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
                selectQuery.addJoin(patchDetailsJoin);
                supercededCriteria = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            } else {
                Column supercededCriteriaColumn = Column.getColumn("Patch", "ISSUPERCEDED");
                supercededCriteria = new Criteria(supercededCriteriaColumn, 0, QueryConstants.EQUAL);
                Column patchtypeCriteriaColumn = Column.getColumn("PMPatchType", "STATUS");
                supercededCriteria = supercededCriteria.and(new Criteria(patchtypeCriteriaColumn,PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
            }
            selectQuery.setCriteria(collectionCriteria.and(resourceCriteria).and(statusCriteria).and(supercededCriteria));
            count = DBUtil.getRecordCount(selectQuery, "InstallPatchStatus", "PATCH_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Lists the collection's patches that this customer has approved since the collection was last
     * modified. Each entry is a string list in this order: patch id, bulletin id, description,
     * approval time, approver first name, missing, installed and failed system counts, release
     * time. Errors propagate to the caller because there is no catch here.
     */
    public List getTGApprovedPatchesDetails(Long collectionId) throws Exception {

        List patchDeployDetailList = new ArrayList();
        // The customer comes from the collection itself, not from the session, so the
        // CustomerPatchStatus filter matches the group's owner.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);
        SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
        query.addJoin(new Join("CollectionToPatch", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        // CustomerPatchStatus and AaaUser are left-joined, but the WHERE conditions on
        // CustomerPatchStatus columns drop rows with no status match, so only patches with a
        // status row for this customer remain.
        query.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", new String[]{"PATCHID"},
                new String[]{"PATCH_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CollectionToPatch", "PatchDetails", new String[]{"PATCHID"},
                new String[]{"PATCHID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CustomerPatchStatus", "AaaUser", new String[]{"USER_ID"},
                new String[]{"USER_ID"}, Join.LEFT_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
        // Filters on STATUS_ID 211 with operator code 0, and on CUSTOMER_ID, again with operator
        // code 0.
        criteria = criteria.and(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), 0);
        criteria = criteria.and(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, 0);
        // UPDATED_TIME is compared with operator code 4 against the collection's modified time
        // from TargetsUpdateUtilNew; the other filters keep supported patch types only.
        criteria = criteria.and(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"), TargetsUpdateUtilNew.getCollnModifiedTime(collectionId), 4);
        criteria = criteria.and(Column.getColumn("PMPatchType", "STATUS"),PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
        query.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
        query.addSelectColumn(Column.getColumn("Patch", "BULLETINID"));
        query.addSelectColumn(Column.getColumn("PatchDetails", "PATCHID"));
        query.addSelectColumn(Column.getColumn("PatchDetails", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("PatchDetails", "RELEASEDTIME"));
        query.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
        query.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("CustomerPatchStatus", "USER_ID"));
        query.addSelectColumn(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        String bulletinId = "--";
        String severity = "--";
        String description = "--";
        String userName = "--";
        int missingSys = 0;
        int failedSys = 0;
        int installedSys = 0;
        if (!dobj.isEmpty()) {
            // Iterates Patch rows and resolves each patch's PatchDetails, CustomerPatchStatus and
            // AaaUser rows by id within the same DataObject, so every lookup depends on the
            // selected columns above.
            Iterator itr = dobj.getRows("Patch");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                long patchId = (long) (Long) row.get("PATCHID");
                bulletinId = (String) row.get("BULLETINID");

                row = dobj.getRow("PatchDetails", new Criteria(Column.getColumn("PatchDetails", "PATCHID"),
                        patchId, QueryConstants.EQUAL));
                description = (String) row.get("DESCRIPTION");
                Long releasedTime = (Long) row.get("RELEASEDTIME");
                String releasedTimeStr = Utils.getDate(releasedTime);

                // Three PatchConfigUtil queries run per patch, with statuses 202, 201 and 206, so
                // the cost grows linearly with the number of patches listed.
                missingSys = new PatchConfigUtil().getMissingSystemCountForPatch(collectionId, patchId,
                        202);
                installedSys = new PatchConfigUtil().getInstalledSystemCountForPatch(collectionId, patchId,
                        201);
                failedSys = new PatchConfigUtil().getInstalledSystemCountForPatch(collectionId, patchId,
                        206);

                // The customer filter in the query means the CustomerPatchStatus row found here is
                // this customer's approval for the patch, giving approver id and approval time.
                row = dobj.getRow("CustomerPatchStatus", new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"),
                        patchId, QueryConstants.EQUAL));
                Long userId = (Long) row.get("USER_ID");
                Long updatedTime = (Long) row.get("UPDATED_TIME");
                String approvedTime = Utils.getDate(updatedTime);

                // The approver's first name is resolved from the left-joined AaaUser row by the
                // USER_ID taken from the status row.
                row = dobj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"),
                        userId, QueryConstants.EQUAL));
                userName = (String) row.get("FIRST_NAME");

                ArrayList<String> detailsList = new ArrayList<String>();
                detailsList.add(String.valueOf(patchId));
                detailsList.add(bulletinId);
                detailsList.add(description);
                detailsList.add(approvedTime);
                detailsList.add(userName);
                detailsList.add(String.valueOf(missingSys));
                detailsList.add(String.valueOf(installedSys));
                detailsList.add(String.valueOf(failedSys));
                detailsList.add(releasedTimeStr);
                patchDeployDetailList.add(detailsList);
            }
        }
        return patchDeployDetailList;
    }

    /**
     * Lists the collection's supported patches that this customer has no CustomerPatchStatus row
     * for. The entry layout is patch id, bulletin id, description, missing, installed and failed
     * system counts, release time; it has no approver or approval time, unlike
     * getTGApprovedPatchesDetails. Errors propagate to the caller.
     */
    public List getTGNotApprovedPatchesDetails(Long collectionId) throws Exception {
        List patchDeployDetailList = new ArrayList();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);
        SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
        query.addJoin(new Join("CollectionToPatch", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));

        // The customer condition sits in the LEFT JOIN's ON clause rather than in WHERE, so a
        // status row belonging to another customer does not match, and the patch still counts as
        // unapproved for this one.
        Criteria customerToPatchJoinCrit = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
                Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
        customerToPatchJoinCrit = customerToPatchJoinCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        query.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", customerToPatchJoinCrit, Join.LEFT_JOIN));
        query.addJoin(new Join("CollectionToPatch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionId,
                QueryConstants.EQUAL);
        // Keeping only rows where the joined STATUS_ID is null turns the left join into an
        // anti-join: a patch survives only if no status row matched for this customer.
        criteria = criteria.and(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("PMPatchType", "STATUS"),PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
        query.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
        query.addSelectColumn(Column.getColumn("Patch", "BULLETINID"));
        query.addSelectColumn(Column.getColumn("PatchDetails", "PATCHID"));
        query.addSelectColumn(Column.getColumn("PatchDetails", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("PatchDetails", "RELEASEDTIME"));
        query.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
        query.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("CustomerPatchStatus", "USER_ID"));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        String bulletinId = "--";
        String severity = "--";
        String description = "--";
        String userName = "--";
        int missingSys = 0;
        int failedSys = 0;
        int installedSys = 0;
        if (!dobj.isEmpty()) {
            Iterator itr = dobj.getRows("Patch");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                long patchId = (long) (Long) row.get("PATCHID");
                bulletinId = (String) row.get("BULLETINID");

                row = dobj.getRow("PatchDetails", new Criteria(Column.getColumn("PatchDetails", "PATCHID"),
                        patchId, QueryConstants.EQUAL));
                description = (String) row.get("DESCRIPTION");
                Long releasedTime = (Long) row.get("RELEASEDTIME");
                String releasedTimeStr = Utils.getDate(releasedTime);
                // Same three per-patch count queries as the approved list, with statuses 202, 201
                // and 206.
                missingSys = new PatchConfigUtil().getMissingSystemCountForPatch(collectionId, patchId,
                        202);
                installedSys = new PatchConfigUtil().getInstalledSystemCountForPatch(collectionId, patchId,
                        201);
                failedSys = new PatchConfigUtil().getInstalledSystemCountForPatch(collectionId, patchId,
                        206);

                ArrayList<String> detailesList = new ArrayList<String>();
                detailesList.add(String.valueOf(patchId));
                detailesList.add(bulletinId);
                detailesList.add(description);
                detailesList.add(String.valueOf(missingSys));
                detailesList.add(String.valueOf(installedSys));
                detailesList.add(String.valueOf(failedSys));
                detailesList.add(releasedTimeStr);
                patchDeployDetailList.add(detailesList);
            }
        }
        return patchDeployDetailList;
    }

    /**
     * For every test-group collection, deletes CollectionToPatch rows whose patch the owning
     * customer approved (status 211) more than six months ago. It then regenerates
     * collection-to-patch XML for all visited collections, including those where nothing was
     * deleted. Errors are logged as warnings; deletions already done by then stay in place.
     */
    public static void cleanupTestGroupPatchDetails() {
        Long startTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO, "TestGroupCleanupTask Task is invoked at " + startTime);
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
            Join collToCfgDataJoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(collToCfgDataJoin);
            Join cfgDataToConfigJoin = new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            sq.addJoin(cfgDataToConfigJoin);
            Join collToCustomerRelJoin = new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(collToCustomerRelJoin);
            // Only collections whose ConfigData CONFIG_ID is 154, 454 or 854 are processed, the
            // same set used across this class for test groups.
            int[] confType = {154, 454, 854};
            Criteria collTypeCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), confType, QueryConstants.IN);
            sq.setCriteria(collTypeCrit);
            sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
            sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
            DataObject collDO = SyMUtil.getPersistence().get(sq);
            ArrayList collList = new ArrayList();
            if (!collDO.isEmpty()) {
                Iterator rows = collDO.getRows("CollnToCustomerRel");
                while (rows.hasNext()) {
                    Long customerID = null;
                    Long collID = null;
                    Long approveTime = null;
                    // The cutoff is recomputed for each row as now minus six calendar months
                    // through Calendar.add. A collection processed later in a long run therefore
                    // gets a slightly later cutoff.
                    Calendar now = Calendar.getInstance();
                    now.add(Calendar.MONTH, -6);
                    approveTime = now.getTimeInMillis();
                    Row r = (Row) rows.next();
                    if (r != null) {
                        collID = (Long) r.get("COLLECTION_ID");
                        collList.add(collID);
                        customerID = (Long) r.get("CUSTOMER_ID");
                        // sq is reused for the per-collection patch query; the outer query has
                        // already run, so replacing it does not disturb the row iteration.
                        sq = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                        sq.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus",
                                new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN));
                        Criteria crit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, QueryConstants.EQUAL);
                        crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                        crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), QueryConstants.EQUAL));
                        // LESS_THAN keeps approvals made exactly at the cutoff; only strictly
                        // older ones are removed.
                        Criteria approveTimeCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"), approveTime, QueryConstants.LESS_THAN);
                        crit = crit.and(approveTimeCrit);
                        sq.setCriteria(crit);
                        sq.addSelectColumn(Column.getColumn("CollectionToPatch", "*"));
                        DataObject patchDO = SyMUtil.getPersistence().get(sq);
                        if (!patchDO.isEmpty()) {
                            Object[] patchList = EPMPatchUtil.getInstance().getColumnValues(patchDO, "CollectionToPatch", "PATCHID");
                            logger.log(Level.INFO, "Patches to be removed from CollectionToPatch: " + Arrays.toString(patchList));
                            // The delete is limited to this collection and the listed patch ids,
                            // so the same patches stay in other test groups whose approvals are
                            // newer or belong to other customers.
                            Criteria delCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, QueryConstants.EQUAL);
                            delCrit = delCrit.and(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), patchList, QueryConstants.IN));
                            SyMUtil.getPersistence().delete(delCrit);
                        }
                    }
                }
            }
            // XML is regenerated once after the loop for every collection id collected, not per
            // deletion.
            PatchUtil.getInstance().generateCollToPatchXML(collList);
            logger.log(Level.INFO, "Successfully deleted 6 month older approved patches for test groups");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error in deleting 6 month older approved patches", ex);
        }
        Long endTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO, "TestGroupCleanupTask Task is completed at " + endTime);
    }

    /**
     * Deletes all test groups, or only one customer's when custId is given. For each collection it
     * removes the schedule of its task and then sends request type 6 to ConfigRequestHandler with
     * collectionId, the user id resolved from loginName, and isTestGroupDeployment set to true.
     * Finally it asks PatchConfigUtil to delete collection version data if needed. Exceptions are
     * logged at INFO and end the run early.
     */
    public void deleteAllTestGroups(Long custId, String loginName) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));

            Join cfgDataToCollJoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(cfgDataToCollJoin);

            Join configDataJoin = new Join("CfgDataToCollection", "ConfigData",
                    new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            sq.addJoin(configDataJoin);

            //Get All Test Groups
            Integer[] configTypes = new Integer[]{154, 454, 854};
            Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configTypes, QueryConstants.IN);

            // With a null custId no customer join is added, so collections of every customer
            // match.
            if (custId != null) {
                Join custJoin = new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"},
                        new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
                sq.addJoin(custJoin);
                criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"),
                        custId, QueryConstants.EQUAL));
            }

            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
            sq.addSelectColumn(Column.getColumn("Collection", "PLATFORM_ID"));

            // DISTINCT avoids handling the same collection twice when it has several config data
            // rows.
            sq.setDistinct(true);
            DataObject dobj = SyMUtil.getPersistence().get(sq);
            if (!dobj.isEmpty()) {
                List collIds = EPMPatchUtil.getInstance().getColumnValuesAsList(dobj, "Collection", "COLLECTION_ID");

                for (int i = 0; i < collIds.size(); i++) {
                    Long collId = (Long) collIds.get(i);
                    Properties props = new Properties();
                    props.put("collectionId", collId);
                    Long userId = null;
                    // The user id is resolved from the same login name on every iteration; it is
                    // put into the request properties so the handler knows the acting user.
                    userId = DMUserHandler.getUserID(loginName);
                    props.put("userID", userId);
                    props.put("isTestGroupDeployment", Boolean.valueOf(true));
                    // The task id is read before the delete request in all three delete loops of
                    // this class. Here the schedule is removed before handleRequest, while
                    // deleteTestGroupTasksWithOutUpdateTypes and deleteCGBasedTestGroups remove it
                    // afterwards.
                    Long taskID = new ConfigurationUtilCore().getScheduleTaskIdFromCollectionId(collId);
                    if (taskID != null) {
                        SchedulerInfo.getInstance().removeScheduleForTask(taskID);
                    }

                    ConfigRequestHandler crh = new ConfigRequestHandler();
                    props = crh.handleRequest(6, props);
                }
            }
            patchConfigUtil.deleteCollnVersionDataIfReq(custId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
    }

    /**
     * Removes the given patch ids from CollectionToPatch of the customer's custom-group-based test
     * groups. It works in chunks of 1000 ids: each chunk first finds the matching rows, then
     * deletes them and regenerates XML for the collections touched. Exceptions are logged at INFO;
     * chunks already processed stay deleted.
     */
    public static void removeDeclinedPatchesFromTestGroup(Object[] patchList, Long custId) {
        try {
            List patches = Arrays.asList(patchList);
            int size = patches.size();
            // Chunk arithmetic: 2500 ids give splitTurns = 2, so the loop handles ids 0 to 999 and
            // 1000 to 1999, and the tail after the loop handles 2000 to 2499. With 999 ids the
            // loop does not run and the tail covers them all; with 2000 ids the tail sublist is
            // empty.
            int splitTurns = size / 1000;
            int start = 0;
            int end = 1000;
            List splitPatchList = new ArrayList();

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfigDataToTask"));

            sq.addJoin(new Join("ConfigDataToTask", "CfgDataToCollection",
                    new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));

            sq.addJoin(new Join("CfgDataToCollection", "Collection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

            //Custom Group :: Criteria
            sq.addJoin(new Join("Collection", "FilterToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

            sq.addJoin(new Join("FilterToCollection", "FilterExpression",
                    new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));

            // The FilterComponentExpr join needs both the expression id match and a
            // FILTER_CLASS_ID of 16 or 25, so only filters of those classes tie a collection to a
            // custom group here.
            Criteria filterExpCri = new Criteria(Column.getColumn("FilterExpression", "FILTER_EXPRESSION_ID"),
                    Column.getColumn("FilterComponentExpr", "FILTER_EXPRESSION_ID"), QueryConstants.EQUAL);

            Criteria filterClassCri = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"),
                    new Integer[]{Integer.valueOf(16), Integer.valueOf(25)}, QueryConstants.IN);

            sq.addJoin(new Join("FilterExpression", "FilterComponentExpr",
                    filterExpCri.and(filterClassCri), Join.INNER_JOIN));

            sq.addJoin(new Join("FilterComponentExpr", "FilterComponentValue",
                    new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.INNER_JOIN));

            // FilterComponentValue.ID is compared with CustomGroup.RESOURCE_ID cast to a string
            // column. Type 12 is java.sql.Types.VARCHAR, so the comparison is string to string.
            Column cg = Column.getColumn("CustomGroup", "RESOURCE_ID");
            Column castCol = Column.createFunction("CAST_AS_VARCHAR", new Object[]{cg});
            castCol.setType(12);
            Criteria c1 = new Criteria(Column.getColumn("FilterComponentValue", "ID"), castCol, QueryConstants.EQUAL);
            sq.addJoin(new Join("FilterComponentValue", "CustomGroup", c1, Join.INNER_JOIN));

            sq.addJoin(new Join("Collection", "CollectionToPatch", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

            sq.addJoin(new Join("CollectionToPatch", "CollnToCustomerRel", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

            sq.addJoin(new Join("CfgDataToCollection", "ConfigData",
                    new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));

            int[] confType = {154, 454, 854};

            Criteria collTypeCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), confType, QueryConstants.IN);

            Criteria custCrit = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);

            // This criteria is built from the still-empty chunk list and is replaced by the
            // per-chunk criteria before any query runs.
            Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), splitPatchList.toArray(), QueryConstants.IN);

            sq.setCriteria(collCrit.and(custCrit).and(collTypeCrit));

            // All CollectionToPatch columns are selected so that the collection ids of matched
            // rows can be read for the delete and for XML regeneration.
            sq.addSelectColumn(Column.getColumn("CollectionToPatch", "*"));

            for (int i = 0; i < splitTurns; i++) {
                splitPatchList = patches.subList(start, end);
                // restrict the query to the current chunk of patches
                sq.setCriteria(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), splitPatchList.toArray(),
                        QueryConstants.IN).and(custCrit).and(collTypeCrit));

                // The query runs per chunk with the same customer and config-type filters; only
                // the patch id list changes.
                DataObject dobj = SyMUtil.getPersistence().get(sq);
                if (!dobj.isEmpty()) {
                    Object[] collList = EPMPatchUtil.getInstance().getColumnValues(dobj, "CollectionToPatch",
                            "COLLECTION_ID");
                    // The delete combines the collections found with the current chunk's patch
                    // ids, so patches outside the chunk are not touched in this turn.
                    Criteria delCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"),
                            collList, QueryConstants.IN);
                    delCrit = delCrit.and(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
                            splitPatchList.toArray(), QueryConstants.IN));
                    SyMUtil.getPersistence().delete(delCrit);
                    PatchUtil patchUtil = PatchUtil.getInstance();
                    patchUtil.generateCollToPatchXML(new ArrayList(Arrays.asList(collList)));
                }
                // Advances the window by 1000: after the first turn start is 1000 and end is 2000.
                start = end;
                end += 1000;
            }

            // The tail runs from the last start up to size, covering the ids the full 1000-id
            // turns left over.
            end = size;
            splitPatchList = patches.subList(start, end);
            sq.setCriteria(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), splitPatchList.toArray(),
                    QueryConstants.IN).and(custCrit).and(collTypeCrit));
            DataObject dobj = SyMUtil.getPersistence().get(sq);
            if (!dobj.isEmpty()) {
                Object[] collList = EPMPatchUtil.getInstance().getColumnValues(dobj, "CollectionToPatch",
                        "COLLECTION_ID");
                Criteria delCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"),
                        collList, QueryConstants.IN);
                delCrit = delCrit.and(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
                        splitPatchList.toArray(), QueryConstants.IN));
                SyMUtil.getPersistence().delete(delCrit);
                PatchUtil patchUtil = PatchUtil.getInstance();
                patchUtil.generateCollToPatchXML(new ArrayList(Arrays.asList(collList)));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
    }

    /**
     * Finds the customer's test groups where at least one of the new patches is still unapproved,
     * then updates versions and regenerates XML for those collections in one call. An empty result
     * still reaches updateVersionsAndGenerateXml.
     */
    public static void updateTestGroupCollnVersion(Long[] newPatchesLong, Long custId) {
        ArrayList<Long> testGroupCollections = getTestGroupCollections(newPatchesLong, custId);
        ConfigHandler.getInstance().updateVersionsAndGenerateXml(testGroupCollections);
    }

    /**
     * Maps a task to its collection through ConfigDataToTask and CfgDataToCollection and returns
     * that collection's PLATFORM_ID. When nothing matches, or any exception occurs, it returns -1;
     * if several collections match, the first Collection row decides.
     */
    public static int getTestGroupPlatform(Long taskId) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            sq.addSelectColumn(Column.getColumn("Collection", "PLATFORM_ID"));

            Join j = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(j);

            j = new Join("CfgDataToCollection", "ConfigDataToTask",
                    new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            sq.addJoin(j);

            Criteria crit = new Criteria(Column.getColumn("ConfigDataToTask", "TASK_ID"), (Object) taskId, QueryConstants.EQUAL);
            sq.setCriteria(crit);

            sq.setDistinct(true);
            DataObject dobj = SyMUtil.getPersistence().get(sq);

            if (dobj.isEmpty()) {
                return -1;
            }
            Row r = dobj.getFirstRow("Collection");
            int platformID = (int) (Integer) r.get("PLATFORM_ID");
            return platformID;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
            return -1;
        }
    }

    /**
     * Deletes test groups of the given config type whose task has no APDTaskToUpdates row. The
     * LEFT JOIN with UPDATE_ID null keeps only tasks lacking any update-type mapping. Each match
     * is deleted through request type 6 with techId as user, and its schedule is removed. Then the
     * patch version XML is regenerated with a null customer. Returns the ids found, or an empty
     * list if nothing matched or the query failed.
     */
    public static ArrayList<Long> deleteTestGroupTasksWithOutUpdateTypes(int type, int platform, Long techId) {
        ArrayList<Long> collIds = new ArrayList<Long>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ConfigDataToTask"));
            Join Join1 = new Join("ConfigDataToTask", "APDTaskToUpdates", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN);
            Join join2 = new Join("ConfigDataToTask", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            Join join3 = new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            Join join4 = new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);

            selectQuery.addJoin(Join1);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);
            selectQuery.addJoin(join4);

            Criteria typeCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), type, QueryConstants.EQUAL);
            Criteria noUpdateCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), null, QueryConstants.EQUAL);

            selectQuery.setCriteria(typeCrit.and(noUpdateCrit));
            selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));

            selectQuery.setDistinct(true);
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if (!dobj.isEmpty()) {
                collIds = (ArrayList<Long>) EPMPatchUtil.getInstance().getColumnValuesAsList(dobj, "Collection", "COLLECTION_ID");
                for (int i = 0; i < collIds.size(); i++) {
                    Long collId = collIds.get(i);
                    Properties props = new Properties();
                    props.put("collectionId", collId);
                    props.put("userID", techId);
                    props.put("isTestGroupDeployment", Boolean.valueOf(true));
                    // The task id is fetched before handleRequest runs, and the schedule is
                    // removed after it.
                    Long taskID = new ConfigurationUtilCore().getScheduleTaskIdFromCollectionId(collId);
                    ConfigRequestHandler crh = new ConfigRequestHandler();
                    props = crh.handleRequest(6, props);
                    if (taskID != null) {
                        SchedulerInfo.getInstance().removeScheduleForTask(taskID);
                    }
                }
            }
            // Regeneration runs even when no collection was deleted.
            PatchUtil.getInstance().generateCollnPatchVersionXML(null);
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
        return collIds;
    }

    /**
     * For each of the customer's test groups, finds its task, asks PatchUtil which of the new
     * patches are still unapproved for that task, and adds the collection when at least one
     * remains. An empty input array returns an empty list without querying. A null array makes
     * Arrays.asList throw, which is caught and logged, so the result is also empty.
     */
    public static ArrayList<Long> getTestGroupCollections(Long[] newPatchesLong, Long custId) {
        ArrayList<Long> testGroupCollections = new ArrayList<>();
        try {
            List<Long> newPatchList = new ArrayList<Long>(Arrays.asList(newPatchesLong));
            if (newPatchList.size() > 0) {

                int[] testGroupTypes = {154, 454, 854};

                SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
                Join j = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
                sq.addJoin(j);

                j = new Join("CfgDataToCollection", "ConfigDataToTask",
                        new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
                sq.addJoin(j);

                j = new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
                sq.addJoin(j);

                j = new Join("CfgDataToCollection", "ConfigData",
                        new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
                sq.addJoin(j);

                sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
                sq.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
                sq.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
                sq.addSelectColumn(Column.getColumn("ConfigDataToTask", "CONFIG_DATA_ID"));
                sq.addSelectColumn(Column.getColumn("ConfigDataToTask", "TASK_ID"));
                sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));

                Criteria crit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), testGroupTypes, QueryConstants.IN);
                crit = crit.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), (Object) custId, QueryConstants.EQUAL));
                sq.setCriteria(crit);
                DataObject dataObject = SyMUtil.getPersistence().get(sq);
                if (!dataObject.isEmpty()) {
                    Iterator i = dataObject.getRows("CollnToCustomerRel");
                    while (i.hasNext()) {
                        Row collRow = (Row) i.next();
                        Long collID = (Long) collRow.get("COLLECTION_ID");
                        Long custID = (Long) collRow.get("CUSTOMER_ID");

                        // Config data and task rows are matched inside the single DataObject
                        // fetched above, without further queries per collection.
                        Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), (Object) collID, QueryConstants.EQUAL);
                        Long taskID = null;

                        // The first config data row that has a ConfigDataToTask row supplies the
                        // task id; if none has one, taskID stays null and is passed on as null.
                        Iterator configDataRows = dataObject.getRows("CfgDataToCollection", criteria);
                        while (configDataRows.hasNext()) {
                            Row configDataRow = (Row) configDataRows.next();
                            Long cfgDataId = (Long) configDataRow.get("CONFIG_DATA_ID");
                            criteria = new Criteria(Column.getColumn("ConfigDataToTask", "CONFIG_DATA_ID"), (Object) cfgDataId, QueryConstants.EQUAL);

                            Row taskRow = dataObject.getRow("ConfigDataToTask", criteria);
                            if (taskRow != null) {
                                taskID = (Long) taskRow.get("TASK_ID");
                                break;
                            }
                        }

                        List patchList = PatchUtil.getInstance().getUnApprovedPatchListForTask(newPatchList.toArray(), taskID, custID);
                        // retainAll keeps only ids that were in the new list. For example, new
                        // patches [10, 11] and unapproved [10, 12] leave [10], so the collection
                        // is included.
                        patchList.retainAll(newPatchList);
                        if (patchList.size() > 0) {
                            testGroupCollections.add(collID);
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return testGroupCollections;
    }

    /**
     * Returns ids of collections that contain any of the given patches and whose ConfigData
     * CONFIG_ID is not 151, 401 or 800. This NOT_IN test is broader than the 154/454/854 IN test
     * used elsewhere in this class, so other collection types not in that excluded set also match.
     * Exceptions are logged and give an empty list.
     */
    public static ArrayList getTestGroupCollnForPatches(ArrayList patchList) {
        logger.log(Level.INFO, "Getting test group collections for patches: " + patchList);
        ArrayList collList = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            // The patch id list is turned into an array for the IN criteria; an empty input list
            // yields an empty IN array.
            Criteria patchCrit = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), patchList.toArray(), QueryConstants.IN);
            sq.addSelectColumn(Column.getColumn("CollectionToPatch", "*"));
            sq.addJoin(new Join("CollectionToPatch", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));

            int[] confType = {151, 401, 800};

            Criteria collTypeCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), confType, QueryConstants.NOT_IN);

            sq.setCriteria(patchCrit.and(collTypeCrit));
            DataObject dobj = SyMUtil.getPersistence().get(sq);

            if (!dobj.isEmpty()) {
                collList = EPMPatchUtil.getInstance().getColumnValuesAsList(dobj, "CollectionToPatch",
                    "COLLECTION_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return collList;
    }

    /**
     * Deletes the customer's test groups whose filter component value equals groupId. Unlike
     * getTestGroupData and removeDeclinedPatchesFromTestGroup, it adds no FILTER_CLASS_ID
     * restriction and compares ID to the Long directly. Each collection gets a type 6 delete
     * request, its schedule removed, and its data directory deleted if it exists; then the
     * customer's patch version XML is regenerated. Errors are logged and stop the loop.
     */
    public static void deleteCGBasedTestGroups(Long groupId, Long customerId) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));

            Join cfgDataToCollJoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(cfgDataToCollJoin);

            Join configDataJoin = new Join("CfgDataToCollection", "ConfigData",
                    new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            sq.addJoin(configDataJoin);

            Join collToCustRelJoin = new Join("Collection", "CollnToCustomerRel",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(collToCustRelJoin);

            //Custom Group :: Criteria
            Join filterToCollJoin = new Join("Collection", "FilterToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterToCollJoin);

            Join filterExprJoin = new Join("FilterToCollection", "FilterExpression",
                    new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterExprJoin);

            Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr",
                    new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterCompExprJoin);

            Join filterCompValueJoin = new Join("FilterComponentExpr", "FilterComponentValue",
                    new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterCompValueJoin);

            //Get All Test Groups
            Criteria cgCrit = new Criteria(Column.getColumn("FilterComponentValue", "ID"), (Object) groupId, QueryConstants.EQUAL);

            Criteria customerCrit = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), (Object) customerId, QueryConstants.EQUAL);

            int[] types = {154, 454, 854};

            Criteria configTypeCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), types, QueryConstants.IN);

            sq.setCriteria(cgCrit.and(customerCrit).and(configTypeCrit));
            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));

            sq.setDistinct(true);
            DataObject dobj = SyMUtil.getPersistence().get(sq);
            if (!dobj.isEmpty()) {
                Iterator rows = dobj.getRows("Collection");

                while (rows.hasNext()) {
                    Row collRow = (Row) rows.next();
                    Long collID = (Long) collRow.get("COLLECTION_ID");

                    // No userID is put into these properties, unlike the other two delete loops in
                    // this class.
                    Properties props = new Properties();
                    props.put("collectionId", collID);
                    props.put("isTestGroupDeployment", Boolean.valueOf(true));
                    Long taskID = new ConfigurationUtilCore().getScheduleTaskIdFromCollectionId(collID);
                    ConfigRequestHandler crh = new ConfigRequestHandler();
                    props = crh.handleRequest(6, props);
                    if (taskID != null) {
                        SchedulerInfo.getInstance().removeScheduleForTask(taskID);
                        logger.log(Level.INFO, "Scheduler removed for test group. taskID: " + taskID);
                    }
                    // The collection data directory path is derived from customer and collection
                    // id and is removed through the file access API only when it exists on disk.
                    String collnDataDirStr = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collID);
                    File collDataDir = new File(collnDataDirStr);
                    if (collDataDir.exists()) {
                        ApiFactoryProvider.getFileAccessAPI().deleteDirectory(collnDataDirStr);
                    }
                }
            }
            PatchUtil.getInstance().generateCollnPatchVersionXML(customerId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
            logger.log(Level.WARNING,
                    "Error in deleting test groups for CG with ID: " + groupId + " for customerID: " + customerId);
        }
    }

    /**
     * Returns a map from collection id to platform id for test groups tied to the custom group
     * groupId. It returns null, not an empty map, both when nothing matches and when an exception
     * occurs, so callers must check for null.
     */
    public static HashMap isTestGroup(Long groupId) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));

            Join cfgDataToCollJoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(cfgDataToCollJoin);

            Join configDataJoin = new Join("CfgDataToCollection", "ConfigData",
                    new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            sq.addJoin(configDataJoin);

            //Custom Group :: Criteria
            Join filterToCollJoin = new Join("Collection", "FilterToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterToCollJoin);

            Join filterExprJoin = new Join("FilterToCollection", "FilterExpression",
                    new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterExprJoin);

            Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr",
                    new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterCompExprJoin);

            Join filterCompValueJoin = new Join("FilterComponentExpr", "FilterComponentValue",
                    new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterCompValueJoin);

            //Get All Test Groups
            Criteria cgCrit = new Criteria(Column.getColumn("FilterComponentValue", "ID"), (Object) groupId, QueryConstants.EQUAL);

            int[] types = {154, 454, 854};

            Criteria configTypeCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), types, QueryConstants.IN);
            sq.setCriteria(cgCrit.and(configTypeCrit));
            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            sq.addSelectColumn(Column.getColumn("Collection", "PLATFORM_ID"));

            sq.setDistinct(true);
            DataObject dobj = SyMUtil.getPersistence().get(sq);

            if (dobj.isEmpty()) {
                return null;
            }

            Iterator rows = dobj.getRows("Collection");
            HashMap collList = new HashMap();
            while (rows.hasNext()) {
                Row r = (Row) rows.next();
                Long collId = (Long) r.get("COLLECTION_ID");
                // PLATFORM_ID is unboxed to int, so a null value throws here and the method falls
                // through to returning null.
                int platformId = (int) (Integer) r.get("PLATFORM_ID");
                collList.put(collId, platformId);
            }

            return collList;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return null;
    }

    /**
     * Renames a test group: sets COLLECTION_NAME to the new group name, DESCRIPTION to "Test
     * Group: " followed by that name, and DB_UPDATED_TIME to now. Only the first Collection row
     * found is changed, and the DataObject is written back with update. Errors are logged at INFO.
     */
    public static void renameTestGroupCollection(Long collID, String newCGName) {
        try {
            Criteria collCrit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), (Object) collID, QueryConstants.EQUAL);
            String desc = new String("Test Group: " + newCGName);
            DataObject dobj = SyMUtil.getPersistence().get("Collection", collCrit);
            if (!dobj.isEmpty()) {
                Iterator rows = dobj.getRows("Collection");
                if (rows.hasNext()) {
                    Row r = (Row) rows.next();
                    r.set("COLLECTION_NAME", (Object) newCGName);
                    r.set("DESCRIPTION", (Object) desc);
                    r.set("DB_UPDATED_TIME", (Object) System.currentTimeMillis());
                    dobj.updateRow(r);
                }
            }
            SyMUtil.getPersistence().update(dobj);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
    }

    /**
     * Brings test groups of custom group cgID up to date after resources join the group. Per
     * collection it filters resIds for the platform and adds them as targets. It then finds the
     * task, gets missing patches for those resources, and inserts the ones not yet in
     * CollectionToPatch. When DS direct download is off it queues download requests and may start
     * an async download task. Versions are updated per collection and collection-to-patch XML is
     * regenerated at the end.
     */
    public static void addResourceDataForTestGroup(Long cgID, Object[] resIds) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
            sq.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("ConfigData", "ConfigDataToTask", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

            //Custom Group :: Criteria
            Join filterToCollJoin = new Join("Collection", "FilterToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterToCollJoin);

            Join filterExprJoin = new Join("FilterToCollection", "FilterExpression",
                    new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterExprJoin);

            Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr",
                    new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterCompExprJoin);

            Join filterCompValueJoin = new Join("FilterComponentExpr", "FilterComponentValue",
                    new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterCompValueJoin);

            Criteria cgCrit = new Criteria(Column.getColumn("FilterComponentValue", "ID"), (Object) cgID, QueryConstants.EQUAL);

            int[] confType = {154, 454, 854};
            Criteria collTypeCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), confType, QueryConstants.IN);

            collTypeCrit = collTypeCrit.and(cgCrit);
            sq.setCriteria(collTypeCrit);
            sq.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
            sq.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
            sq.addSelectColumn(Column.getColumn("ConfigDataToTask", "CONFIG_DATA_ID"));
            sq.addSelectColumn(Column.getColumn("ConfigDataToTask", "TASK_ID"));
            sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
            sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));

            sq.setDistinct(true);
            DataObject collDO = SyMUtil.getPersistence().get(sq);

            ArrayList collList = new ArrayList();
            if (!collDO.isEmpty()) {
                Iterator rows = collDO.getRows("CollnToCustomerRel");
                while (rows.hasNext()) {
                    Row r = (Row) rows.next();
                    Long collId = (Long) r.get("COLLECTION_ID");
                    collList.add(collId);
                    Long custId = (Long) r.get("CUSTOMER_ID");

                    List resIdList = null;
                    // A fresh copy of resIds is made for every collection, because resIdList is
                    // replaced by the platform-filtered list below; reusing it would carry one
                    // platform's filtering into the next collection. A null resIds leaves
                    // resIdList null.
                    if (resIds != null) {
                        resIdList = new ArrayList(Arrays.asList(resIds));
                    }
                    // Platform is chosen from the config id: 154 gives 1, 454 gives 2, 854 gives
                    // 3, and any other id keeps the default of 1.
                    int configId = CollectionUtilCore.getConfigIdForCollectionId(collId);
                    int platFormID = 1;

                    if (configId == 154) {
                        platFormID = 1;
                    }
                    if (configId == 454) {
                        platFormID = 2;
                    }
                    if (configId == 854) {
                        platFormID = 3;
                    }
                    resIdList = TargetsUpdateUtil.getTargetResourceListForPlatForm(resIdList, platFormID, configId);
                    TargetsUpdateUtilNew.addTargetsToCollection(collId, resIdList);

                    Criteria collCrit = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collId,
                            QueryConstants.EQUAL);
                    // Config data and task rows come from the DataObject fetched above. If either
                    // is missing, taskId stays null and is passed to getMissingPatchesForTG as
                    // null.
                    Row configDataRow = collDO.getRow("CfgDataToCollection", collCrit);
                    Long cfgDataId = null;
                    Long taskId = null;
                    if (configDataRow != null) {
                        cfgDataId = (Long) configDataRow.get("CONFIG_DATA_ID");

                        Criteria cfgCrit = new Criteria(Column.getColumn("ConfigDataToTask", "CONFIG_DATA_ID"), cfgDataId,
                                QueryConstants.EQUAL);

                        Row taskRow = collDO.getRow("ConfigDataToTask", cfgCrit);

                        if (taskRow != null) {
                            taskId = (Long) taskRow.get("TASK_ID");
                        }
                    }

                    ArrayList patchList = PatchUtil.getInstance().getMissingPatchesForTG(resIdList, taskId, custId);

                    Criteria existingCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
                    existingCrit.and(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
                            patchList.toArray(), QueryConstants.IN));

                    // Ids already in CollectionToPatch for this collection are removed from the
                    // candidate list, so only new collection-patch pairs are inserted.
                    DataObject existingDO = SyMUtil.getPersistence().get("CollectionToPatch", existingCrit);

                    if (!existingDO.isEmpty()) {
                        List existingPatchList = (List) EPMPatchUtil.getInstance().getColumnValuesAsList(existingDO,
                                "CollectionToPatch", "PATCHID");

                        if (existingPatchList != null && existingPatchList.size() > 0) {
                            patchList.removeAll(existingPatchList);
                        }
                    }

                    if (patchList.size() > 0) {
                        DataObject newDO = SyMUtil.getPersistence().constructDataObject();
                        Long addedTime = Long.valueOf(System.currentTimeMillis());

                        logger.log(Level.INFO, "Adding new applicable patches [" + patchList + "] for resources " + "["
                                + Arrays.toString(resIds) + "] for collection: " + collId);

                        for (int i = 0; i < patchList.size(); i++) {
                            Long patchId = (Long) patchList.get(i);

                            Row newRow = new Row("CollectionToPatch");
                            newRow.set("COLLECTION_ID", collId);
                            newRow.set("PATCHID", patchId);
                            // ADDED_TIME is stored in whole seconds as an int: 5,000 ms becomes 5.
                            // Every row of this batch shares the same time.
                            newRow.set("ADDED_TIME", Integer.valueOf((int) (addedTime.longValue() / 1000L)));
                            newDO.addRow(newRow);
                        }
                        // All new rows go into one DataObject and are added in a single call.
                        SyMUtil.getPersistence().add(newDO);

                        // Download requests are only considered when DS direct download is not
                        // enabled.
                        if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                            // Finds which of the newly added patches AffectedPatchStatus marks
                            // with status 202 on the given resources; only those are queued for
                            // download.
                            SelectQuery missingQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
                            Criteria patchCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchList.toArray(),
                                    QueryConstants.IN);
                            Criteria statusCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202),
                                    QueryConstants.EQUAL);
                            Criteria resCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resIds, QueryConstants.IN);
                            missingQuery.setCriteria(patchCrit.and(statusCrit).and(resCrit));
                            missingQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
                            missingQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
                            DataObject dataObject = SyMUtil.getPersistence().get(missingQuery);

                            ArrayList downloadList = new ArrayList();
                            if (!dataObject.isEmpty()) {
                                // Existing PatchDownloadRequest rows are read once; each candidate
                                // patch is then checked against them, so a patch already requested
                                // is not added again and not put in downloadList.
                                DataObject existingDownloadDO = SyMUtil.getPersistence().get("PatchDownloadRequest",
                                        (Criteria) null);
                                ArrayList patchesArrayFinal = EPMPatchUtil.getInstance().getColumnValuesAsList(dataObject, "AffectedPatchStatus",
                                        "PATCH_ID");
                                newDO = SyMUtil.getPersistence().constructDataObject();
                                for (int i = 0; i < patchesArrayFinal.size(); i++) {
                                    if (!existingDownloadDO.isEmpty()) {
                                        Long patchId = (Long) patchesArrayFinal.get(i);
                                        Criteria crit = new Criteria(Column.getColumn("PatchDownloadRequest", "PATCHID"),
                                                patchId, QueryConstants.EQUAL);
                                        Row test = existingDownloadDO.getRow("PatchDownloadRequest", crit);
                                        if (test == null) {
                                            Row patchRow = new Row("PatchDownloadRequest");
                                            patchRow.set("PATCHID", patchId);
                                            newDO.addRow(patchRow);
                                            downloadList.add(patchId);
                                        }
                                    } else {
                                        Long patchId = (Long) patchesArrayFinal.get(i);
                                        Row patchRow = new Row("PatchDownloadRequest");
                                        patchRow.set("PATCHID", patchId);
                                        newDO.addRow(patchRow);
                                        downloadList.add(patchId);
                                    }
                                }

                                SyMUtil.getPersistence().add(newDO);
                            }

                            // The async PatchDownloadTask is started only when something new was
                            // queued and the patch_download_inprogress parameter is null or
                            // "false", ignoring case. The patch list goes in the task properties
                            // and the current time is given as schedulerTime.
                            String downloadInProgress = PatchUtil.getInstance().getPatchDBParameter("patch_download_inprogress");
                            if (downloadList.size() > 0) {
                                if (downloadInProgress == null || downloadInProgress.equalsIgnoreCase("false")) {
                                    String taskClassName = "com.me.uems.patch_mgmt.task.onpremise.PatchDownloadTask";
                                    Properties taskProps = new Properties();
                                    taskProps.put("patchList", downloadList);
                                    HashMap taskInfoMap = new HashMap();
                                    taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps,
                                            "asynchThreadPool");
                                }
                            }
                        }
                    }

                    logger.log(Level.INFO,
                            "Updating collection version & target version after adding resource in CG for collection: " + collId);
                    // Versions and XML are updated for every matched collection, whether or not
                    // any patches were added.
                    ConfigHandler.getInstance().updateVersionsAndGenerateXml(collId.longValue());
                }
            }

            // collList gathers every matched collection, so the collection-to-patch XML covers all
            // of them in one call.
            PatchUtil.getInstance().generateCollToPatchXML(collList);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
    }

    /**
     * Handles resources leaving custom group cgID: it finds that group's test-group collections
     * that contain any of resIds and deletes those CollnToResources rows. It then removes patches
     * that no remaining resource is affected by, limited to the ones ApprovePatchesUtil reports as
     * unapproved latest, and updates versions per collection. Collection-to-patch XML is
     * regenerated for all of them at the end.
     */
    public static void removeResourceDataForTestGroup(Long cgID, Object[] resIds) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
            sq.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"},
                    new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("Collection", "CollnToResources", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

            //Custom Group :: Criteria
            Join filterToCollJoin = new Join("Collection", "FilterToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterToCollJoin);

            Join filterExprJoin = new Join("FilterToCollection", "FilterExpression",
                    new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterExprJoin);

            Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr",
                    new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterCompExprJoin);

            Join filterCompValueJoin = new Join("FilterComponentExpr", "FilterComponentValue",
                    new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.INNER_JOIN);
            sq.addJoin(filterCompValueJoin);

            Criteria cgCrit = new Criteria(Column.getColumn("FilterComponentValue", "ID"), (Object) cgID, QueryConstants.EQUAL);

            int[] confType = {154, 454, 854};
            Criteria collTypeCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), confType, QueryConstants.IN);

            // Matching on CollnToResources means only collections that actually contain one of the
            // leaving resources are processed.
            Criteria resourceCrit = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resIds, QueryConstants.IN);

            collTypeCrit = collTypeCrit.and(resourceCrit).and(cgCrit);
            sq.setCriteria(collTypeCrit);
            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));

            sq.setDistinct(true);
            DataObject collDO = SyMUtil.getPersistence().get(sq);

            ArrayList collList = new ArrayList();
            if (!collDO.isEmpty()) {
                Iterator rows = collDO.getRows("Collection");
                while (rows.hasNext()) {
                    Row r = (Row) rows.next();
                    Long collId = (Long) r.get("COLLECTION_ID");
                    collList.add(collId);

                    Criteria delCrit = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),
                            collId, QueryConstants.EQUAL);
                    delCrit = delCrit.and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),
                            resIds, QueryConstants.IN));
                    SyMUtil.getPersistence().delete(delCrit);

                    // The collection's patch ids are read after the resource rows are deleted;
                    // patchList stays null when the collection has no patches.
                    ArrayList patchList = null;
                    Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"),
                            collId, QueryConstants.EQUAL);
                    DataObject patchDO = SyMUtil.getPersistence().get("CollectionToPatch", collCrit);
                    if (!patchDO.isEmpty()) {
                        patchList = EPMPatchUtil.getInstance().getColumnValuesAsList(patchDO,
                                "CollectionToPatch", "PATCHID");
                    }

                    // Get remaining resources.
                    SelectQuery resQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
                    resQuery.setCriteria(new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),
                            collId, QueryConstants.EQUAL));
                    resQuery.addSelectColumn(Column.getColumn("CollnToResources", "COLLECTION_ID"));
                    resQuery.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID"));

                    DataObject resObj = SyMUtil.getPersistence().get(resQuery);

                    // Patch cleanup only runs when resources remain; a collection left with no
                    // resources keeps its patches and only gets its versions updated.
                    if (!resObj.isEmpty()) {
                        List resList = (List) EPMPatchUtil.getInstance().getColumnValuesAsList(resObj,
                                "CollnToResources", "RESOURCE_ID");
                        List affPatchList = PatchUtil.getInstance().getAffectedPatchesForResources(resList);

                        if (patchList != null && patchList.size() > 0) {
                            if (affPatchList != null) {
                                // Patches still affecting a remaining resource are kept. For
                                // example, patches [1, 2, 3] with remaining affected [2] leave
                                // candidates [1, 3].
                                patchList.removeAll(affPatchList);
                            }

                            logger.log(Level.INFO, "Removing unapproved patches not applicable for resources "
                                    + resList + "," + "for the collection " + collId);

                            Long customerId = TargetHandler.getInstance().getCustomerIDForCollnID(collId);

                            // Candidates are narrowed to unapproved latest patches for the
                            // collection's customer, so approved patches stay even when no
                            // remaining resource needs them.
                            Long[] patchArray = ApprovePatchesUtil.getInstance().getUnApprovedLatestPatches(customerId,
                                    patchList);

                            logger.log(Level.INFO, "Patches to be removed: " + Arrays.toString(patchArray));

                            // Deletion is limited to this collection and the returned ids; a null
                            // array means nothing is removed.
                            if (patchArray != null) {
                                Criteria patchDelCrit = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
                                        patchArray, QueryConstants.IN);
                                patchDelCrit = patchDelCrit.and(new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"),
                                        collId, QueryConstants.EQUAL));
                                SyMUtil.getPersistence().delete(patchDelCrit);
                            }
                        }
                    }
                    logger.log(Level.INFO, "Updating collection version & target version after "
                            + "removing resource from CG for collection: " + collId);

                    ConfigHandler.getInstance().updateVersionsAndGenerateXml(collId.longValue());
                }
            }
            PatchUtil.getInstance().generateCollToPatchXML(collList);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
    }

    /**
     * Returns the collection's patch ids, excluding superseded ones with the same two-way
     * filtering as the count methods above. It reads through DataAccess directly, and errors
     * propagate to the caller.
     */
    public static ArrayList getTestGroupPatches(Long collectionId) throws Exception {
        ArrayList patchesList = new ArrayList();
        SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
        query.addJoin(new Join("CollectionToPatch", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionId,
                QueryConstants.EQUAL);

        Criteria supercededCriteria;
        if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
            Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN);
            query.addJoin(patchDetailsJoin);
            supercededCriteria = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            criteria = criteria.and(supercededCriteria);
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"),PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
        }

        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
        DataObject dataObject = DataAccess.get(query);
        if (!dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("Patch");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                Long patchId = (Long) r.get("PATCHID");
                patchesList.add(patchId);
            }
        }
        return patchesList;
    }

    /**
     * Without a user no role-based filtering is applied: all of the customer's test groups are
     * returned.
     */
    public List getTestGroupData(Long customerId) {
        return getTestGroupData(null, customerId);
    }

    /**
     * Returns one Hashtable per test group of the customer, with keys ID, NAME, DISPLAY_NAME,
     * PLATFORM, optional DLOAD_SUCCESS and DLOAD_FAIL, UNDER_TESTING, TOTAL_COUNT, COLLN_STATUS
     * and CG_ID. Only non-deleted collections tied to a custom group through filter classes 16 or
     * 25 are included. Exceptions are logged and the rows built so far are returned.
     */
    public List getTestGroupData(DCUser dcUser, Long customerId) {

        List testGroupList = new ArrayList();

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));

            sq.addJoin(new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

            //Custom Group :: Criteria
            sq.addJoin(new Join("Collection", "FilterToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

            sq.addJoin(new Join("FilterToCollection", "FilterExpression",
                    new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));

            Criteria filterExpCri = new Criteria(Column.getColumn("FilterExpression", "FILTER_EXPRESSION_ID"),
                    Column.getColumn("FilterComponentExpr", "FILTER_EXPRESSION_ID"), QueryConstants.EQUAL);

            Criteria filterClassCri = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"),
                    new Integer[]{Integer.valueOf(16), Integer.valueOf(25)}, QueryConstants.IN);

            sq.addJoin(new Join("FilterExpression", "FilterComponentExpr",
                    filterExpCri.and(filterClassCri), Join.INNER_JOIN));

            sq.addJoin(new Join("FilterComponentExpr", "FilterComponentValue",
                    new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.INNER_JOIN));

            Column cg = Column.getColumn("CustomGroup", "RESOURCE_ID");
            Column castCol = Column.createFunction("CAST_AS_VARCHAR", new Object[]{cg});
            castCol.setType(12);
            Criteria c1 = new Criteria(Column.getColumn("FilterComponentValue", "ID"), castCol, QueryConstants.EQUAL);
            sq.addJoin(new Join("FilterComponentValue", "CustomGroup", c1, Join.INNER_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),
                    new Integer[]{Integer.valueOf(154), Integer.valueOf(454),
                        Integer.valueOf(854)}, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("Collection", "IS_DELETED"), false, QueryConstants.EQUAL));
            // Role handling: a Common_Write user sees all groups; an All_Managed_Computer user
            // also gets CustomGroupCoreUtil's share criteria with the lists [1] and [1, 5, 10].
            // Any other user sees only custom groups owned by their user id or mapped to their
            // login id through UserCustomGroupMapping.
            if (dcUser != null) {
                boolean isAdminUser = dcUser.isUserInRole("Common_Write");
                boolean isAllMgdUser = dcUser.isUserInRole("All_Managed_Computer");
                if (isAdminUser) {
                    sq.setCriteria(criteria);
                } else if (isAllMgdUser) {
                    sq.setCriteria(criteria);
                    CustomGroupCoreUtil.appendCGShareCriteria(sq, customerId, Arrays.asList(new Integer[]{Integer.valueOf(1)}), Arrays.asList(new Integer[]{Integer.valueOf(1), Integer.valueOf(5), Integer.valueOf(10)}), true);
                } else {
                    Criteria userIdCriCGEx = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), dcUser.getUserID(), QueryConstants.EQUAL);
                    Criteria userIdCriURM = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), dcUser.getLoginID(), QueryConstants.EQUAL);
                    Criteria cgIdCri = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), Column.getColumn("CustomGroupExtn", "RESOURCE_ID"), QueryConstants.EQUAL);
                    // Both joins are LEFT joins so a group can match through either ownership or
                    // the login mapping; the OR filter then needs at least one of them.
                    sq.addJoin(new Join("CustomGroup", "CustomGroupExtn", cgIdCri, Join.LEFT_JOIN));
                    sq.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
                    Criteria c3 = userIdCriCGEx.or(userIdCriURM);
                    sq.setCriteria(criteria.and(c3));
                }
            } else {
                sq.setCriteria(criteria);
            }

            Join j = new Join("Collection", "CfgDataToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(j);

            j = new Join("CfgDataToCollection", "ConfigData",
                    new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            sq.addJoin(j);

            // The customer filter is placed in the CollnToCustomerRel join condition together with
            // the id match, so only this customer's collections join.
            Criteria joinCrit = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            joinCrit = joinCrit.and(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL));
            j = new Join("Collection", "CollnToCustomerRel",
                    joinCrit, Join.INNER_JOIN);
            sq.addJoin(j);

            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
            sq.addSelectColumn(Column.getColumn("Collection", "PLATFORM_ID"));
            sq.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            sq.addSelectColumn(Column.getColumn("CollectionStatus", "STATUS"));

            sq.setDistinct(true);

            // Rows are read through DMDataSetWrapper, one row at a time; a null wrapper yields an
            // empty list.
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(sq);

            if (dmDataSetWrapper != null) {
                while (dmDataSetWrapper.next()) {
                    Hashtable hobj = new Hashtable();
                    hobj.put("ID", dmDataSetWrapper.getValue("COLLECTION_ID"));
                    hobj.put("NAME", dmDataSetWrapper.getValue("COLLECTION_NAME"));
                    String name = (String) dmDataSetWrapper.getValue("COLLECTION_NAME");
                    String displayName = name;
                    // Names longer than 20 characters are shortened to the first 16 plus "...": a
                    // 25-character name becomes 19 characters. A name of exactly 20 is kept whole.
                    if (name.length() > 20) {
                        displayName = name.substring(0, 16) + "...";
                    }
                    hobj.put("DISPLAY_NAME", displayName);
                    hobj.put("PLATFORM", dmDataSetWrapper.getValue("PLATFORM_ID"));

                    JSONObject jsonObject = new PatchConfigUtil().getDownloadDetailsForColln((Long) dmDataSetWrapper.getValue("COLLECTION_ID"));

                    // Download counts are only added when the JSON has the key with a non-null
                    // value, so callers must handle missing DLOAD_SUCCESS or DLOAD_FAIL.
                    if (jsonObject.has("DLOAD_SUCCESS") && jsonObject.get("DLOAD_SUCCESS") != null) {
                        hobj.put("DLOAD_SUCCESS", (int) ((Integer) jsonObject.get("DLOAD_SUCCESS")));
                    }
                    if (jsonObject.has("DLOAD_FAIL") && jsonObject.get("DLOAD_FAIL") != null) {
                        hobj.put("DLOAD_FAIL", (int) ((Integer) jsonObject.get("DLOAD_FAIL")));
                    }

                    // Counts come from two more PatchConfigUtil queries per group, so the cost
                    // grows with the number of groups.
                    int unApprovedCount = new PatchConfigUtil().getUnApprovedPatchCountForColln((Long) dmDataSetWrapper.getValue("COLLECTION_ID"));
                    hobj.put("UNDER_TESTING", unApprovedCount);
                    int totalPatchCount = new PatchConfigUtil().getTotalPatchesCountForColln((Long) dmDataSetWrapper.getValue("COLLECTION_ID"));
                    hobj.put("TOTAL_COUNT", totalPatchCount);
                    hobj.put("COLLN_STATUS", dmDataSetWrapper.getValue("STATUS"));
                    hobj.put("CG_ID", dmDataSetWrapper.getValue("RESOURCE_ID"));
                    testGroupList.add(hobj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return testGroupList;
    }

    public static ArrayList getROsForTestGroup(Long collID) {
        ArrayList remoteOffices = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnToResources"));

            sq.addJoin(new Join("CollnToResources", "BranchMemberResourceRel",
                    new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            sq.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",
                    new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

            sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));

            Criteria crit = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),
                    collID, QueryConstants.EQUAL);
            sq.setCriteria(crit);

            DataObject dobj = SyMUtil.getPersistence().get(sq);
            if (!dobj.isEmpty()) {
                Iterator iterator = dobj.getRows("BranchOfficeDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    remoteOffices.add(row.get("BRANCH_OFFICE_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when fetching remote offices for test group: " + collID);
        }
        return remoteOffices;
    }

    /**
     * Assembles a detail Hashtable for one test group. It starts from the details of its
     * deployment template, merges collection, patch criteria, approval and alert data into one
     * DataObject, then adds collection fields, status labels, owner, email and approval flags, and
     * approval days. It ends with summaries of update types and application filters. Exceptions
     * are logged and the partly filled table is returned.
     */
    public Hashtable getTestGroupDetails(Long collId) {
        Hashtable collDetails = null;
        try {
            DeploymentTemplateHandler tempHandler = new DeploymentTemplateHandler();
            Long templateId = DeploymentTemplateHandler.getDeployTemplateMapped(collId);
            collDetails = tempHandler.getTemplateDetailsHash(templateId);
            collDetails.put("TEMPLATE_ID", templateId);
            collDetails.put("WINDOW_DETAILS", tempHandler.getTemplateWindowDetails(templateId));

            DataObject collectionDO = ViewDataProvider.getCollectionDetails(collId);
            // Patch criteria, approval settings and alert settings are merged into collectionDO so
            // every later getRow call reads from one object.
            DataObject collPatchCritDO = patchConfigUtil.getPatchCriteriaForColln(collId);
            if (collectionDO != null && collPatchCritDO != null) {
                collectionDO.merge(collPatchCritDO);
            }

            Criteria approvalCriteria = new Criteria(Column.getColumn("CollectionToApprovalSettings", "COLLECTION_ID"),
                    (Object) collId, QueryConstants.EQUAL);
            DataObject approvalDO = SyMUtil.getPersistence().get("CollectionToApprovalSettings", approvalCriteria);

            if (collectionDO != null && approvalDO != null) {
                collectionDO.merge(approvalDO);
            }

            Criteria alertCriteria = new Criteria(Column.getColumn("AlertSettings", "ALERT_PARAM_ID"), (Object) collId, QueryConstants.EQUAL);
            DataObject alertDO = SyMUtil.getPersistence().get("AlertSettings", alertCriteria);

            if (collectionDO != null && alertDO != null) {
                collectionDO.merge(alertDO);
            }

            if (collectionDO != null && !collectionDO.isEmpty()) {
                Row collectionRow = collectionDO.getRow("Collection");
                Row platformRow = collectionDO.getRow("Platform");
                Integer applyAlways = (Integer) collectionRow.get("APPLY_TYPE");
                Boolean isSingleConfig = (Boolean) collectionRow.get("IS_SINGLE_CONFIG");
                // The template details may be null, in which case a new table is started here,
                // after the template keys were already attempted.
                if (collDetails == null) {
                    collDetails = new Hashtable();
                }
                collDetails.put("collectionId", collId);
                // The collection name is HTML-encoded before it is stored.
                collDetails.put("collectionName", IAMEncoder.encodeHTML(collectionRow.get("COLLECTION_NAME").toString()));
                collDetails.put("isSingleConfig", isSingleConfig);
                collDetails.put("applyAlways", applyAlways);
                collDetails.put("platformId", collectionRow.get("PLATFORM_ID"));
                collDetails.put("platformName", platformRow.get("PLATFORM_NAME"));
                collDetails.put("collectionState", collectionRow.get("COLLECTION_STATE"));
                collDetails.put("configType", collectionRow.get("COLLECTION_TYPE"));

                SimpleDateFormat time = new SimpleDateFormat("MMM dd,yyyy hh:mm:ss a");
                Long time1 = (Long) collectionRow.get("MODIFIED_TIME");
                Date date = new Date(time1);
                collDetails.put("modifiedTime", Utils.getEventTime(time1));

                time1 = (Long) collectionRow.get("CREATION_TIME");
                date = new Date(time1);
                collDetails.put("createdTime", Utils.getEventTime(time1));
                String description = (String) collectionRow.get("DESCRIPTION");
                collDetails.put("description", description);

                Integer state = (Integer) collectionRow.get("COLLECTION_STATE");
                collDetails.put("state", state);

                // The config id for ConfigurationParams is derived from the platform: 2 gives 454,
                // 3 gives 854, and anything else keeps 154, the reverse of the mapping in
                // addResourceDataForTestGroup.
                int platform = (int) (Integer) collectionRow.get("PLATFORM_ID");
                int configID = 154;
                if (platform == 2) {
                    configID = 454;
                } else if (platform == 3) {
                    configID = 854;
                }

                Criteria cfgCriteria = new Criteria(Column.getColumn("ConfigurationParams", "CONFIG_ID"),
                        configID, QueryConstants.EQUAL);
                DataObject cfgParamDO = SyMUtil.getPersistence().get("ConfigurationParams", cfgCriteria);
                if (!cfgParamDO.isEmpty()) {
                    Row cfgParam = cfgParamDO.getRow("ConfigurationParams");
                    collDetails.put("SMALL_IMAGE_NAME", (String) cfgParam.get("SMALL_IMAGE_NAME"));
                    collDetails.put("LABEL", I18N.getMsg((String) cfgParam.get("LABEL"), new Object[0]));
                }

                // A Row carrying only COLLECTION_ID serves as the match template to pick this
                // collection's CollectionStatus row; its STATUS value selects the status label,
                // name and image.
                Row criteriaRow = new Row("CollectionStatus");
                criteriaRow.set("COLLECTION_ID", (Object) collId);
                Row collectionStatusRow = collectionDO.getRow("CollectionStatus", criteriaRow);
                Properties statusProps = StatusUtil.getStatusProps((int) (Integer) collectionStatusRow.get("STATUS"));

                collDetails.put("collectionStatus", I18N.getMsg(statusProps.get("LABEL").toString(), new Object[0]));
                collDetails.put("collectionStatusName", statusProps.get("STATUS_NAME"));
                collDetails.put("collectionStatusImage", statusProps.get("IMAGE_NAME"));

                Row userRow = collectionDO.getRow("AaaUser");

                if (userRow != null) {
                    String userName = (String) userRow.get("FIRST_NAME");
                    collDetails.put("ownerName", userName);
                } else {
                    logger.log(Level.INFO, "User Row is empty for collection with collectionId : " + collId);
                }

                // Email is shown as the yes message when an AlertSettings row with ALERT_PARAM_ID
                // equal to the collection id exists, otherwise as the no message.
                Row emailRow = collectionDO.getRow("AlertSettings");
                if (emailRow != null) {
                    collDetails.put("emailEnabled", I18N.getMsg("dc.common.YES", new Object[0]));
                } else {
                    collDetails.put("emailEnabled", I18N.getMsg("dc.common.NO", new Object[0]));
                }

                Row approvalRow = collectionDO.getRow("CollectionToApprovalSettings");
                if (approvalRow != null) {
                    collDetails.put("autoApproval", (Boolean) approvalRow.get("IS_AUTOMATIC"));
                    collDetails.put("approveAfter", (Integer) approvalRow.get("APPROVE_AFTER"));
                }

                Row configDataRow = collectionDO.getRow("CfgDataToCollection");
                Long configDataId = (Long) configDataRow.get("CONFIG_DATA_ID");

                Long taskID = patchConfigUtil.getTaskIdFromConfigDataId(configDataId);

                Criteria crit = new Criteria(Column.getColumn("APDTaskToDays", "TASK_ID"), taskID, QueryConstants.EQUAL);
                DataObject dataObject = SyMUtil.getPersistence().get("APDTaskToDays", crit);

                // Only the first APDTaskToDays row is read. Without one, PATCHES_APPROVED_BEFORE
                // is set to -1 and DATE_TYPE is left out.
                if (!dataObject.isEmpty()) {
                    Iterator it = dataObject.getRows("APDTaskToDays");
                    Row r = (Row) it.next();
                    Integer days = (Integer) r.get("DAYS");
                    Integer dateType = (Integer) r.get("DATE_TYPE");
                    collDetails.put("PATCHES_APPROVED_BEFORE", days);
                    collDetails.put("DATE_TYPE", dateType);
                } else {
                    collDetails.put("PATCHES_APPROVED_BEFORE", -1);
                }
            }

            // All four summaries start as the localized not-applicable text; later code compares
            // against that text to tell whether anything was added yet.
            String msUpdatesandSeverities = I18N.getMsg("desktopcentral.common.not_applicable", new Object[0]);
            String tpSeverities = I18N.getMsg("desktopcentral.common.not_applicable", new Object[0]);
            String msApplications = I18N.getMsg("desktopcentral.common.not_applicable", new Object[0]);
            String tpApplications = I18N.getMsg("desktopcentral.common.not_applicable", new Object[0]);
            int msAppType = 0;
            int tpAppType = 0;
            String driverApplication = null;
            String biosApplication = null;

            // The task id is found again through DBUtil from the first config data id,
            // independently of the one found in the block above.
            Long configDataId = (Long) collectionDO.getFirstValue("CfgDataToCollection", "CONFIG_DATA_ID");
            Long taskID = (Long) DBUtil.getValueFromDB("ConfigDataToTask", "CONFIG_DATA_ID", (Object) configDataId,
                    "TASK_ID");

            Integer[] patchType = PatchUtil.getInstance().getPatchTypeList(taskID);
            if (patchType != null) {
                for (int i = 0; i < patchType.length; i++) {
                    int updateId = patchType[i];
                    String updateStr = "";

                    Boolean isMsUpdate = Boolean.valueOf(true);

                    // Each update type adds a label: 0 and 1 add severities, where 1 only adds
                    // them when a severity list exists. Type 2 yields only a severity string and
                    // goes to the third-party summary. Types 9 and 12 put their own keys and add
                    // nothing to the summaries, and unlisted types add nothing.
                    if (updateId == 0) {
                        updateStr = I18N.getMsg("dc.common.SECURITY", new Object[0]);
                        Integer[] severity = PatchUtil.getInstance().getSeverityList(taskID, updateId);
                        String severityStr = patchConfigUtil.getSeverityString(severity);
                        updateStr = updateStr + " (" + severityStr + ") ";
                    } else if (updateId == 1) {
                        updateStr = I18N.getMsg("dc.patch.configutil.Non_Security", new Object[0]);
                        Integer[] severity = PatchUtil.getInstance().getSeverityList(taskID, updateId);
                        if (severity != null) {
                            String severityStr = patchConfigUtil.getSeverityString(severity);
                            updateStr = updateStr + " (" + severityStr + ") ";
                        }
                    } else if (updateId == 2) {
                        Integer[] severity = PatchUtil.getInstance().getSeverityList(taskID, updateId);
                        updateStr = patchConfigUtil.getSeverityString(severity);
                        isMsUpdate = Boolean.valueOf(false);
                    } else if (updateId == 5) {
                        updateStr = I18N.getMsg("dc.common.SERVICE_PACK", new Object[0]);
                    } else if (updateId == 6) {
                        updateStr = I18N.getMsg("dc.admin.patch.Feature_Packs", new Object[0]);
                    } else if (updateId == 7) {
                        updateStr = I18N.getMsg("dc.admin.patch.Rollups", new Object[0]);
                    } else if (updateId == 9) {
                        driverApplication = I18N.getMsg("dc.admin.vuldbconfig.driver_updates", new Object[0]);
                        collDetails.put("driverApplications", (Object) driverApplication);
                    } else if (updateId == 10) {
                        updateStr = I18N.getMsg("dc.admin.patch.Optional_Updates", new Object[0]);
                    } else if (updateId == 11) {
                        updateStr = I18N.getMsg("dc.admin.patch.Preview_Rollups", new Object[0]);
                    } else if (updateId == 12) {
                        biosApplication = I18N.getMsg("dc.admin.vuldbconfig.bios_updates", new Object[0]);
                        collDetails.put("biosApplications", (Object) biosApplication);
                    }

                    // Labels are joined with ", ". For types [0, 5] the Microsoft summary becomes
                    // the security label with its severities in parentheses, then ", " and the
                    // service pack label, while tpSeverities stays not-applicable.
                    if (!updateStr.equals("")) {
                        if (isMsUpdate.booleanValue()) {
                            if (msUpdatesandSeverities.equals(I18N.getMsg("desktopcentral.common.not_applicable",
                                    new Object[0]))) {
                                msUpdatesandSeverities = updateStr;
                            } else {
                                msUpdatesandSeverities = msUpdatesandSeverities + ", " + updateStr;
                            }
                        } else if (tpSeverities.equals(I18N.getMsg("desktopcentral.common.not_applicable",
                                new Object[0]))) {
                            tpSeverities = updateStr;
                        } else {
                            tpSeverities = tpSeverities + ", " + updateStr;
                        }
                    }
                }
            }

            // Application names are only looked up when the matching summary is not
            // not-applicable. An empty application DataObject shows the ALL message. A non-zero
            // FILTER_TYPE lists product names joined with ", ", and a zero FILTER_TYPE keeps the
            // not-applicable text.
            if (!msUpdatesandSeverities.equals(I18N.getMsg("desktopcentral.common.not_applicable",
                    new Object[0]))) {
                // Application filter data is fetched for the task with 0 for the Microsoft side
                // and 1 for the third-party side.
                DataObject applicationDO = DeploymentUtil.getAPDApplicationDO(taskID,
                        0);
                if (!applicationDO.isEmpty()) {
                    Row appTypeRow = applicationDO.getFirstRow("APDTaskToAppTypeFilter");
                    msAppType = (int) (Integer) appTypeRow.get("FILTER_TYPE");

                    if (msAppType != 0) {

                        String selectedMSAppNames = "";
                        Iterator it = applicationDO.getRows("APDTaskToApplications");
                        while (it.hasNext()) {
                            Row r = (Row) it.next();
                            Integer proID = (Integer) r.get("PRODUCT_ID");
                            String proName = EPMPatchUtil.getInstance().getProductName(proID);

                            if (proName != null && !proName.equalsIgnoreCase("")) {
                                if (selectedMSAppNames.equalsIgnoreCase("")) {
                                    selectedMSAppNames = proName;
                                } else {
                                    selectedMSAppNames = selectedMSAppNames + ", " + proName;
                                }
                            }
                        }
                        msApplications = selectedMSAppNames;
                    }
                } else {
                    msApplications = I18N.getMsg("dc.common.ALL", new Object[0]);
                }
            }

            if (!tpSeverities.equals(I18N.getMsg("desktopcentral.common.not_applicable",
                    new Object[0]))) {
                DataObject applicationDO = DeploymentUtil.getAPDApplicationDO(taskID,
                        1);

                if (!applicationDO.isEmpty()) {
                    Row appTypeRow = applicationDO.getFirstRow("APDTaskToAppTypeFilter");
                    tpAppType = (int) (Integer) appTypeRow.get("FILTER_TYPE");

                    if (tpAppType != 0) {
                        String selectedTPAppNames = "";
                        Iterator it = applicationDO.getRows("APDTaskToApplications");
                        while (it.hasNext()) {
                            Row r = (Row) it.next();
                            Integer proID = (Integer) r.get("PRODUCT_ID");
                            String proName = EPMPatchUtil.getInstance().getProductName(proID);

                            if (proName != null && !proName.equalsIgnoreCase("")) {
                                if (selectedTPAppNames.equalsIgnoreCase("")) {
                                    selectedTPAppNames = proName;
                                } else {
                                    selectedTPAppNames = selectedTPAppNames + ", " + proName;
                                }
                            }
                        }
                        tpApplications = selectedTPAppNames;
                    }
                } else {
                    tpApplications = I18N.getMsg("dc.common.ALL", new Object[0]);
                }
            }

            collDetails.put("msUpdatesandSeverities", msUpdatesandSeverities);
            collDetails.put("tpSeverities", tpSeverities);
            String msApplicationsShown = msApplications;
            // Lists longer than 140 characters are stored whole under msApplications and shown as
            // their first 120 characters. A 150-character list shows 120, while a 140-character
            // list is shown whole and the full key is left out. The third-party list follows the
            // same rule.
            if (msApplications.length() > 140) {
                collDetails.put("msApplications", (Object) msApplications);
                msApplicationsShown = msApplications.substring(0, 120);
            }
            collDetails.put("msApplicationsShown", (Object) msApplicationsShown);
            String tpApplicationsShown = tpApplications;
            if (tpApplications.length() > 140) {
                collDetails.put("tpApplications", (Object) tpApplications);
                tpApplicationsShown = tpApplications.substring(0, 120);
            }
            collDetails.put("tpApplicationsShown", (Object) tpApplicationsShown);
            collDetails.put("msAppType", msAppType);
            collDetails.put("tpAppType", tpAppType);

        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }

        return collDetails;
    }

    /**
     * Selects CollectionToPatch rows of test groups (config ids 154, 454, 854), with the patch
     * type left-joined to the task's APDTaskToUpdates and APDTaskToSeverity rows through criteria
     * that PatchUtils builds on the task id column. The query, with PatchUtils' common
     * unmapped-collection criteria added, is handed to
     * PatchUtils.executeUnmappedCollnCriteriaPatchQuery, which acts on the selected collection and
     * patch ids.
     */
    public static void deleteTestApproveUnmappedCriteriaPatch(){
        logger.log(Level.INFO, "deleteTestApproveUnmappedCriteriaPatch start");
        Column taskIdColumn = Column.getColumn("ConfigDataToTask", "TASK_ID");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
        selectQuery.addJoin(new Join("CollectionToPatch", "Collection", new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CollectionToPatch", "CfgDataToCollection", new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" },
                new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ConfigData", "ConfigDataToTask", new String[] { "CONFIG_DATA_ID" },
                new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CollectionToPatch", "PMPatchType", new String[] { "PATCHID" },
                new String[] { "PATCHID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("PMPatchType", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
        // The update and severity joins are LEFT joins, so patches with no matching task settings
        // keep their rows with null columns for the common criteria to test.
        selectQuery.addJoin(new Join("PMPatchType", "APDTaskToUpdates", PatchUtils.getUpdateCriteria(taskIdColumn), Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("APDTaskToUpdates", "APDTaskToSeverity", PatchUtils.getSeverityCriteria(taskIdColumn), Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
        Criteria configIdCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), new Integer[] {
                Integer.valueOf(154), Integer.valueOf(454),
                Integer.valueOf(854) }, QueryConstants.IN);
        selectQuery.setCriteria(PatchUtils.getUnmapppedCollectionCommonCriteria().and(configIdCrit));
        PatchUtils.executeUnmappedCollnCriteriaPatchQuery(selectQuery);
        logger.log(Level.INFO, "deleteTestApproveUnmappedCriteriaPatch start");
    }

}
