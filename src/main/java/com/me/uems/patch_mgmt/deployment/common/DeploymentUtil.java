/*
 * Helpers for automatic patch deployment tasks and the collections they produce, built on the
 * persistence query API. Most read methods build a SelectQuery with joins and Criteria, run it
 * through the persistence layer and unpack the rows into lists, a map or a raw DataObject.
 * getAffectedPatchList does the main work. It starts from patches that are not superseded and have
 * a supported type, narrows them to the given ids, and, when a task id is given, adds the task's
 * platform and an OR of per-update-type severity and application filters read from the task's
 * settings. The delete methods each clear one table of per-task settings and turn database
 * failures into an API exception. Apart from the logger, the methods share no state.
 */
package com.me.uems.patch_mgmt.deployment.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentUtil {
    
    /**
     * Every method here writes to the logger named PatchManagementLogger.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Passed to the SyMLogger calls as the class tag on each log entry.
     */
    private static final String SOURCE_CLASS = "DeploymentUtil";

    /**
     * Finds every collection that contains any of the given patch ids and splits those collections
     * by status. The inner join with CollectionStatus drops collections that have no status row.
     * Status 5 goes to "suspendedCollections" and every other status goes to "collections".
     * Example: rows (C1, status 5) and (C2, status 3) give suspendedCollections [C1] and
     * collections [C2]. Both keys are present even when the query fails, and list order is not
     * defined because the ids pass through HashSets.
     */
    public static HashMap<String, ArrayList<Long>> getAPDAndTestGroupCollectionByPatches(ArrayList patches){
        HashMap<String, ArrayList<Long>> collections = new HashMap();
        // Sets keep each collection id once, however many matching rows refer to it.
        Set<Long> collectionIds = new HashSet();
        Set<Long> suspendedCollectionIds = new HashSet();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            selectQuery.addJoin(new Join("CollectionToPatch", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), patches.toArray(), QueryConstants.IN);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("CollectionStatus", "COLLECTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CollectionStatus", "STATUS"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("CollectionStatus");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // The casts unbox a Long and an Integer; any exception here jumps to the catch
                    // below, which keeps the ids gathered so far.
                    long collectionId = (long) row.get("COLLECTION_ID");
                    int status = (int) row.get("STATUS");
                    if(status == 5) { //Suspended state
                        suspendedCollectionIds.add(collectionId);
                    } else {
                        collectionIds.add(collectionId);
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are only logged, so callers cannot tell an error from "no collections".
            logger.log(Level.SEVERE, "Exception when calling getAPDCollectionByPatches ", ex);
        }
        // The sets are copied into new lists so the map holds ArrayList values, as its declared
        // type requires.
        collections.put("collections", new ArrayList(collectionIds));
        collections.put("suspendedCollections", new ArrayList(suspendedCollectionIds));
        return collections;
    }
    
    /**
     * Returns the task's application-type filter rows for appType, each with the application rows
     * linked by TASK_APP_ID. The LEFT JOIN keeps a filter row that has no applications. Any
     * exception is logged at INFO and null is returned, so callers must check for null as well as
     * for an empty DataObject.
     */
    public static DataObject getAPDApplicationDO(Long taskId, Integer appType) {
        DataObject apdAppDO = null;
        try {
            Persistence persistence = SyMUtil.getPersistence();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTaskToAppTypeFilter"));
            Join taskAppJoin = new Join("APDTaskToAppTypeFilter", "APDTaskToApplications", new String[]{"TASK_APP_ID"}, new String[]{"TASK_APP_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(taskAppJoin);
            // The "*" columns load complete rows of both tables into the returned DataObject.
            Column appTypeColumns = Column.getColumn("APDTaskToAppTypeFilter", "*");
            Column appCols = Column.getColumn("APDTaskToApplications", "*");
            selectQuery.addSelectColumn(appTypeColumns);
            selectQuery.addSelectColumn(appCols);
            Column criteriaColumn = Column.getColumn("APDTaskToAppTypeFilter", "TASK_ID");
            Criteria criteria = new Criteria(criteriaColumn, taskId, QueryConstants.EQUAL);
            Criteria appTypeCrit = new Criteria(Column.getColumn("APDTaskToAppTypeFilter","APP_TYPE"), appType, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria.and(appTypeCrit));
            apdAppDO = persistence.get(selectQuery);
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
        return apdAppDO;
    }

    /**
     * Returns the SEVERITY_ID of each APDTaskToSeverity row for this task and update type whose
     * STATUS is true. Deselected severities are skipped. The list is empty when no rows match, and
     * DataAccessException propagates to the caller.
     */
    public static List<Integer> getSelectedSeveritiesFromAPDTask(long taskId, int updateId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTaskToSeverity"));
        selectQuery.addSelectColumn(Column.getColumn("APDTaskToSeverity", "TASK_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APDTaskToSeverity", "UPDATE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APDTaskToSeverity", "SEVERITY_ID"));
        Criteria criteria = new Criteria(Column.getColumn("APDTaskToSeverity", "TASK_ID"), taskId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("APDTaskToSeverity", "UPDATE_ID"), updateId, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("APDTaskToSeverity", "STATUS"), true, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        List<Integer> severityIds = new ArrayList<Integer>();
        if (!dataObject.isEmpty()) {
            Row row;
            Iterator itr = dataObject.getRows("APDTaskToSeverity");
            while (itr.hasNext()) {
                row = (Row) itr.next();
                // The list follows the DataObject's row order; no sorting or de-duplication is
                // done here.
                severityIds.add((Integer) row.get("SEVERITY_ID"));
            }
        }
        return severityIds;
    }

    /**
     * Returns FILTER_TYPE from the task's filter row for appType, or null when no such row exists.
     * If several rows match, only the first one is read.
     */
    public static Integer getApplicationFilterTypeFromAPDTask(long taskId, int appType) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTaskToAppTypeFilter"));
        selectQuery.addSelectColumn(Column.getColumn("APDTaskToAppTypeFilter", "TASK_APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APDTaskToAppTypeFilter", "FILTER_TYPE"));
        Criteria criteria = new Criteria(Column.getColumn("APDTaskToAppTypeFilter", "TASK_ID"), taskId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("APDTaskToAppTypeFilter", "APP_TYPE"), appType, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("APDTaskToAppTypeFilter");
            return (Integer) row.get("FILTER_TYPE");
        }
        return null;
    }

    
    /**
     * Returns the PRODUCT_ID of every application attached to the task's filter for appType. The
     * inner join means a filter with no applications yields an empty list, the same as a missing
     * filter. DataAccessException propagates.
     */
    public static List<Integer> getSelectedApplicationsFromAPDTask(long taskId, int appType) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTaskToAppTypeFilter"));
        Join join = new Join("APDTaskToAppTypeFilter", "APDTaskToApplications", new String[]{"TASK_APP_ID"}, new String[]{"TASK_APP_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(Column.getColumn("APDTaskToAppTypeFilter", "TASK_APP_ID"));
        // The join key is selected on both tables so that the filter rows and application rows
        // come back linked in the DataObject.
        selectQuery.addSelectColumn(Column.getColumn("APDTaskToApplications", "TASK_APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APDTaskToApplications", "PRODUCT_ID"));

        Criteria criteria = new Criteria(Column.getColumn("APDTaskToAppTypeFilter", "TASK_ID"), taskId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("APDTaskToAppTypeFilter", "APP_TYPE"), appType, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        List<Integer> selectedApplications = new ArrayList<Integer>();
        if (!dataObject.isEmpty()) {
            Row row;
            Iterator itr = dataObject.getRows("APDTaskToApplications");
            while (itr.hasNext()) {
                row = (Row) itr.next();
                selectedApplications.add((Integer) row.get("PRODUCT_ID"));
            }
        }
        return selectedApplications;
    }
    
    /**
     * Builds the deployment policy map for a collection. It starts from the deployment settings
     * that DeploymentUtils adds to the map. When deploymentType is not 1, it resolves which
     * template and template owner apply. It then adds the collection's deadline settings and the
     * calling user's id. Any exception is logged and the map is returned as filled so far, so keys
     * added after the failing step are missing.
     */
    public static HashMap deploymentPolicyDetailsForAPD(long collectionId, DCUser dcUser, Long customerId) throws Exception
    {
        HashMap policyHash = new HashMap();
        try{
            DeploymentUtils.getInstance().addDeploymentSettingsData(policyHash,collectionId);
            DeploymentTemplateHandler tempHandler = new DeploymentTemplateHandler();
                // Relies on addDeploymentSettingsData having put "templateId" and
                // "deploymentType". If either is absent, toString on null throws, the catch block
                // is reached, and the map comes back without deadlineSettings or currentUserId.
                Long templateId = Long.parseLong(policyHash.get("templateId").toString());
                Long userID = dcUser.getUserID();     
            // With deploymentType 1, the template id and other values from the settings are left
            // exactly as loaded.
            if(Integer.parseInt(policyHash.get("deploymentType").toString())!= 1)
            {
                // The Long is unboxed, so -1 is compared numerically; -1 means the collection has
                // no explicit template.
                if(templateId != -1){
                    // For an explicit template, userId becomes that template's owner and not the
                    // caller.
                    Long userId = tempHandler.getTemplateUser(templateId);
                    policyHash.put("userId",userId);
                }
                else{
                    // The first fallback is the default template for this customer and the caller.
                    // Its name is read before the -1 check and read again if the second fallback
                    // replaces it.
                    Long defaultTemplateId = DeploymentUtils.getInstance().getDefaultTemplateId(customerId,userID, dcUser);
                    String tempName = DeploymentTemplateHandler.getTemplateName(defaultTemplateId);
                    if (defaultTemplateId == -1) {
                        // When the caller has no default template (-1), the default template of
                        // the DC-SYSTEM-USER account is looked up for the same customer.
                        Long systemUserId = DMUserHandler.getUserID("DC-SYSTEM-USER");
                        defaultTemplateId = DeploymentUtils.getInstance().getDefaultTemplateId(customerId, systemUserId, dcUser);
                        tempName = DeploymentTemplateHandler.getTemplateName(defaultTemplateId);
                    }
                    Long userId = DeploymentTemplateHandler.getInstance().getTemplateUser(defaultTemplateId);
                    // The resolved default replaces -1 in templateId, so callers of this method
                    // see the template that was actually chosen.
                    policyHash.put("templateId", defaultTemplateId);
                    policyHash.put("templateName", tempName);
                    policyHash.put("userId", userId);
                }
            }
            
            // Deadline settings are added whatever the deployment type, provided no earlier step
            // threw.
            HashMap deadlineSettings = APDUtil.getAPDDeadlineDetails(collectionId);
            policyHash.put("deadlineSettings", deadlineSettings);
            // currentUserId is the requesting user and can differ from userId, which holds the
            // template owner.
            policyHash.put("currentUserId", userID);
        }
        catch(Exception e){
          logger.log(Level.SEVERE,"Exception while fetching deploymentPolicyDetailsForAPD",e); 
        }
        return policyHash;
    }
    
    /**
     * Defaults isApd to true, so the platform is read from the automatic deployment task's
     * settings and not from a test group.
     */
    public static List getAffectedPatchList(Object[] patchIds,Long taskId) throws DataAccessException{
        return getAffectedPatchList(patchIds, taskId, Boolean.TRUE);
    }
    
    
    /**
     * Returns the distinct PATCHID values (as Long) of the patches that match all the filters.
     * Without a taskId, only the superseded, supported-type and patch-id filters apply. With a
     * taskId, the platform filter comes from the APD task or, when isApd is false, from the test
     * group. Non-scan tasks also get the update-type filters. A join with PatchApplicableDetails
     * is added only when an application filter is used.
     */
    public static List getAffectedPatchList(Object[] patchIds,Long taskId,boolean isApd) throws DataAccessException{
        SelectQuery patchSelectQuery = new SelectQueryImpl(Table.getTable("Patch"));
        Join typeJoin = new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
        patchSelectQuery.addJoin(typeJoin);
        patchSelectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
        Criteria patchCrit = null;
        // Base filter: ISSUPERCEDED equal to 0, and a PMPatchType STATUS that appears in the
        // supported patch types.
        patchCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0,QueryConstants.EQUAL);
        Criteria supportedCrit = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN);
        
        patchCrit = patchCrit.and(supportedCrit);
        // A null array and an empty array take the same branch, which adds a PATCHID-equals-null
        // criterion in place of an IN list.
        if(patchIds != null && patchIds.length > 0){
            Criteria crit = new Criteria(Column.getColumn("Patch", "PATCHID"), patchIds,QueryConstants.IN);
            SyMLogger.warning(logger, SOURCE_CLASS, "getAffectedPatchDO", "Patch Ids Criteria  : " + crit);
            patchCrit = patchCrit.and(crit);
        } else {
            Criteria crit = new Criteria(Column.getColumn("Patch", "PATCHID"), null,QueryConstants.EQUAL);
            SyMLogger.warning(logger, SOURCE_CLASS, "getAffectedPatchDO", "Patch Ids Criteria  : " + crit);
            patchCrit = patchCrit.and(crit);
        }
        
        // Records whether any branch below referenced PatchApplicableDetails, because those
        // criteria need the join that is added near the end.
        Boolean isAppTableJoinReq = Boolean.FALSE;
        if(taskId != null) {
            PatchUtil patchutil = PatchUtil.getInstance();
            PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
            // Both branches below overwrite this starting value.
            int platFormID = 1;
            if(isApd)
            {
                platFormID = patchConfigUtil.getTaskPlatForm(taskId);
            }
            else
            {
                platFormID = TestGroupUtil.getTestGroupPlatform(taskId);
            }
            patchCrit = patchCrit.and(new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), platFormID,QueryConstants.EQUAL));
            Boolean isScanTask = false;
            // A task whose TaskDetails TYPE is 4 counts as a scan task and gets no update-type or
            // severity filter. A task with no details DataObject counts as a non-scan task.
            DataObject taskDO = TaskUtil.getInstance().getTaskDetailsDO(taskId);
            if (taskDO != null) {
                Row taskRow = taskDO.getRow("TaskDetails");
                Integer opType = (Integer) taskRow.get("TYPE");
                if (opType == 4) {
                    isScanTask = true;
                }
            }
            if(!isScanTask)
            {
                // Each update type chosen for the task yields one sub-criterion, and the
                // sub-criteria are ORed together. Example: types [0, 2] give (TYPE=0 AND
                // SEVERITYID IN security severities [AND app filter]) OR (TYPE=2 AND SEVERITYID IN
                // third-party severities [AND app filter]), and that whole group is ANDed onto
                // patchCrit.
                Integer[] patchType = patchutil.getPatchTypeList(taskId);
                if(patchType != null){
                    SyMLogger.info(logger, SOURCE_CLASS, "getAffectedPatchList","Updates choosen for task : " + taskId + " is ::" + new ArrayList(Arrays.asList(patchType)));
                    int patchTypeSize = patchType.length;
                    Criteria sevAndUpdateCrit = null;
                    for(int i=0; i<patchTypeSize; i++){
                        Criteria itrCrit = null;
                        int updateType = patchType[i];
                        Criteria criteria1 = new Criteria(Column.getColumn("PMPatchType", "TYPE"), updateType,QueryConstants.EQUAL) ; 
                        
                        if(updateType == 0){
                            Integer[] securitySeverities = patchutil.getSeverityList(taskId , updateType);
                            SyMLogger.info(logger, SOURCE_CLASS, "getAffectedPatchList","Security Severities for task : " + taskId + " is ::" + new ArrayList(Arrays.asList(securitySeverities)));
                            Criteria criteria2 = new Criteria(Column.getColumn("Patch", "SEVERITYID"), securitySeverities,QueryConstants.IN);
                            itrCrit = criteria1.and(criteria2);
                            // Type 0 reads its filter mode and application list for app type 0.
                            int filterType = APDUtil.getAPDAppTypeFilter(taskId, 0);
                            // filter type 0: no app filtering, 1: include listed apps, otherwise exclude them
                            if (filterType != 0) {
                                Integer[] msApps = patchConfigUtil.getApplicationsForTask(taskId, 0);
                                // When the filter mode is non-zero but the application list is
                                // null, no application criterion is added and the join flag stays
                                // unchanged.
                                if (msApps != null) {
                                    Criteria appCriteria = null;
                                    if (filterType == 1) {
                                        appCriteria = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), msApps,QueryConstants.IN);
                                        SyMLogger.info(logger, SOURCE_CLASS, "getAffectedPatchList","OS Applications included for task : " + taskId + " is ::" + new ArrayList(Arrays.asList(msApps)));
                                    } else {
                                        appCriteria = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), msApps,QueryConstants.NOT_IN);
                                        SyMLogger.info(logger, SOURCE_CLASS, "getAffectedPatchList","OS Applications excluded for task : " + taskId + " is ::" + new ArrayList(Arrays.asList(msApps)));
                                    }
                                    itrCrit = itrCrit.and(appCriteria);
                                    isAppTableJoinReq = Boolean.TRUE;
                                }
                            }
                        }else if(updateType == 1 || updateType== 3){
                            Integer[] nonSecSeverities = patchutil.getSeverityList(taskId , updateType);
                            // For types 1 and 3, a null severity list leaves the type criterion on
                            // its own, so every severity of that type matches.
                            if(nonSecSeverities != null)
                            {
                                SyMLogger.info(logger, SOURCE_CLASS, "getAffectedPatchList","non Party Severities for task : " + taskId + " is ::" + new ArrayList(Arrays.asList(nonSecSeverities)));
                                Criteria criteria2 = new Criteria(Column.getColumn("Patch", "SEVERITYID"), nonSecSeverities,QueryConstants.IN);
                                itrCrit = criteria1.and(criteria2);
                            }
                            else
                            {
                                itrCrit = criteria1;
                            }
                            // Types 1 and 3 share the app type 0 filter and application list with
                            // type 0.
                            int filterType = APDUtil.getAPDAppTypeFilter(taskId, 0);
                            if (filterType != 0) {
                                Integer[] NonSecApps = patchConfigUtil.getApplicationsForTask(taskId, 0);
                                if (NonSecApps != null) {
                                    Criteria appCriteria = null;
                                    if (filterType == 1) {
                                        appCriteria = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), NonSecApps,QueryConstants.IN);
                                        SyMLogger.info(logger, SOURCE_CLASS, "getAffectedPatchList","Non Security Applications included for task : " + taskId + " is ::" + new ArrayList(Arrays.asList(NonSecApps)));
                                    } else {
                                        appCriteria = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), NonSecApps,QueryConstants.NOT_IN);
                                        SyMLogger.info(logger, SOURCE_CLASS, "getAffectedPatchList","Non Security Applications excluded for task : " + taskId + " is ::" + new ArrayList(Arrays.asList(NonSecApps)));
                                    }
                                    itrCrit = itrCrit.and(appCriteria);
                                    isAppTableJoinReq = Boolean.TRUE;
                                }
                            }
                        }else if(updateType == 2){
                            Integer[] tpSeverities = patchutil.getSeverityList(taskId, updateType);
                            SyMLogger.info(logger, SOURCE_CLASS, "getAffectedPatchList","Third Party Severities for task : " + taskId + " is ::" + new ArrayList(Arrays.asList(tpSeverities)));
                            Criteria criteria2 = new Criteria(Column.getColumn("Patch", "SEVERITYID"), tpSeverities,QueryConstants.IN);
                            itrCrit = criteria1.and(criteria2);
                            // Type 2 is the only branch that reads the app type 1 filter and
                            // application list.
                            int filterType = APDUtil.getAPDAppTypeFilter(taskId, 1);
                            if (filterType != 0) {
                                Integer[] tpApps = patchConfigUtil.getApplicationsForTask(taskId, 1);
                                if (tpApps != null) {
                                    Criteria appCriteria = null;
                                    if (filterType == 1) {
                                        appCriteria = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), tpApps,QueryConstants.IN);
                                        SyMLogger.info(logger, SOURCE_CLASS, "getAffectedPatchList","TP Applications included for task : " + taskId + " is ::" + new ArrayList(Arrays.asList(tpApps)));
                                    } else {
                                        appCriteria = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), tpApps,QueryConstants.NOT_IN);
                                        SyMLogger.info(logger, SOURCE_CLASS, "getAffectedPatchList","TP Applications excluded for task : " + taskId + " is ::" + new ArrayList(Arrays.asList(tpApps)));
                                    }
                                    itrCrit = itrCrit.and(appCriteria);
                                    isAppTableJoinReq = Boolean.TRUE;
                                }
                            }
                        } else {
                            // Any other update type gets no severity criterion: just the type
                            // match plus the app type 0 application filter.
                            itrCrit = criteria1;
                            int filterType = APDUtil.getAPDAppTypeFilter(taskId, 0);
                            if (filterType != 0) {
                                Integer[] msApps = patchConfigUtil.getApplicationsForTask(taskId, 0);
                                if (msApps != null) {
                                    Criteria appCriteria = null;
                                    if (filterType == 1) {
                                        appCriteria = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), msApps,QueryConstants.IN);
                                    } else {
                                        appCriteria = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), msApps,QueryConstants.NOT_IN);
                                    }
                                    itrCrit = itrCrit.and(appCriteria);
                                    isAppTableJoinReq = Boolean.TRUE;
                                }
                            }
                            
                        }

                        // The first sub-criterion starts the OR chain and each later one is ORed
                        // onto it.
                        if(sevAndUpdateCrit == null){
                            sevAndUpdateCrit = itrCrit;
                        }else{
                            sevAndUpdateCrit = sevAndUpdateCrit.or(itrCrit);
                        }
                    }
                patchCrit = patchCrit.and(sevAndUpdateCrit);
                }else{
                // When the task returns no update-type list, only patches of TYPE 4 are matched.
                Criteria criteria3 = new Criteria(Column.getColumn("PMPatchType", "TYPE"), 4,QueryConstants.EQUAL) ;
                patchCrit = patchCrit.and(criteria3);
                }
            }

        }

        // The inner join drops patches that have no PatchApplicableDetails rows. The
        // AFFECTEDSTATUS = 1 condition is applied only on this path, so it is present only when
        // some application filter was added.
        if(isAppTableJoinReq){
            Join appJoin = new Join("Patch", "PatchApplicableDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            patchSelectQuery.addJoin(appJoin);
            Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS") , 1,QueryConstants.EQUAL);
            patchCrit = patchCrit.and(affCrit);
        }


        patchSelectQuery.setCriteria(patchCrit);
        // The query runs through the EPM persistence from ApiFactory, unlike the other reads here,
        // which use SyMUtil.getPersistence().
        DataObject patchDO = ApiFactory.getEPMPersistence().get(patchSelectQuery);
        
        // The contains check keeps each patch id once, in first-seen order; it scans the list for
        // every row.
        Iterator iterator = patchDO.getRows("Patch");  
        List patchList = new ArrayList();
        while (iterator.hasNext()) {
            Row missingRow = (Row) iterator.next();
            Long patches = (Long) missingRow.get("PATCHID");
            if(!patchList.contains(patches)){
               patchList.add(patches);
            }
        }
        return patchList;
    }
    
    
    /**
     * An instance method that deletes every APDTaskToUpdates row for the task. A
     * DataAccessException is logged and rethrown as a DCAPIException that carries the database
     * error code and the "dc.rest.api_internal_error" message key.
     */
    public void deleteTaskToUpdate(Long taskId) throws DCAPIException
        {
        try
            {
                Column col = new Column("APDTaskToUpdates","TASK_ID");
                Criteria criteria = new Criteria(col,taskId,QueryConstants.EQUAL);
                DataAccess.delete(criteria);
            }
        catch(DataAccessException e)
            {
                logger.log(Level.WARNING, "error in deleteTaskToUpdate method ....",e);
                throw new DCAPIException(Long.valueOf(e.getErrorCode()),"dc.rest.api_internal_error", new String[0]);
            } 
    }  
    /**
     * Same pattern as deleteTaskToUpdate, applied to the task's APDTaskToSeverity rows.
     */
    public void deleteTaskToSeverity(Long taskId) throws DCAPIException
        {
        try
            {
                Column col = new Column("APDTaskToSeverity","TASK_ID");
                Criteria criteria = new Criteria(col,taskId,QueryConstants.EQUAL);
                DataAccess.delete(criteria);
            }
        catch(DataAccessException e)
            {
                logger.log(Level.WARNING, "error in deleteTaskToSeverity method ....",e);
                throw new DCAPIException(Long.valueOf(e.getErrorCode()),"dc.rest.api_internal_error", new String[0]);
            } 
    }
    /**
     * Deletes the task's APDTaskToAppTypeFilter rows, using the same error handling as the other
     * delete methods.
     */
    public void deleteTaskToApplications(Long taskId) throws DCAPIException
        {
        try
            {
                Column col = new Column("APDTaskToAppTypeFilter","TASK_ID");
                Criteria criteria = new Criteria(col,taskId,QueryConstants.EQUAL);
                DataAccess.delete(criteria);
            }
        catch(DataAccessException e)
            {
                logger.log(Level.WARNING, "error in deleteTaskToApplications method ....",e);
                throw new DCAPIException(Long.valueOf(e.getErrorCode()),"dc.rest.api_internal_error", new String[0]);
            } 
    } 
    
    /**
     * Same pattern, applied to the task's APDTaskToDays rows.
     */
    public void deleteTaskToDays(Long taskId) throws DCAPIException
        {
        try
            {
                Column col = new Column("APDTaskToDays","TASK_ID");
                Criteria criteria = new Criteria(col,taskId,QueryConstants.EQUAL);
                DataAccess.delete(criteria);
            }
        catch(DataAccessException e)
            {
                logger.log(Level.WARNING, "error in deleteTaskToDays method ....",e);
                throw new DCAPIException(Long.valueOf(e.getErrorCode()),"dc.rest.api_internal_error", new String[0]);
            } 
    }
}
