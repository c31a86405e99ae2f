package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the data behind deployment troubleshooting: error groups per deployment type, the count
 * of failed machines in each group, and the KB link for each group. It also builds the queries
 * that return the RESOURCE_IDs of a collection's machines for each failure cause.
 */
public class DeploymentTroubleshootingUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Returns the ERROR_GROUP_ID values for one deployment type, sorted by PRIORITY. Callers that
     * fill a LinkedHashMap from this list keep that order. Any exception is logged and swallowed,
     * so a failed read returns an empty list. A failure partway through the rows returns the ids
     * already added.
     */
    public List<Integer> getErrorGroupIds(int deploymentType) {
        List<Integer> errorGroups = new ArrayList<>();
        SelectQuery errorGroupSQ = new SelectQueryImpl(Table.getTable("EPMErrorGroupType"));
        errorGroupSQ.addSelectColumns(Arrays.asList(Column.getColumn("EPMErrorGroupType", "ERROR_GROUP_ID"), Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE")));
        Criteria deploymentTypeCri = new Criteria(Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), deploymentType, 0);
        errorGroupSQ.setCriteria(deploymentTypeCri);
        errorGroupSQ.addSortColumn(new SortColumn(Column.getColumn("EPMErrorGroupType", "PRIORITY"), true));
        try {
            DataObject errorGroupDO = DataAccess.get(errorGroupSQ);
            logger.log(Level.FINEST, "getErrorGroupIds SelectQuery : {0} and DataObject : {1} ", new Object[]{errorGroupSQ, errorGroupDO});
            Iterator errorGroupIdsItr = errorGroupDO.getRows("EPMErrorGroupType");
            while (errorGroupIdsItr.hasNext()) {
                Row iterRow = (Row) errorGroupIdsItr.next();
                errorGroups.add((int) iterRow.get("ERROR_GROUP_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getErrorGroupIds : ", e);
        }
        return errorGroups;
    }

    /**
     * Only deployment types 1 and 2 are checked. The outer map is keyed by deployment type and
     * each inner map by error group id, both in insertion order. A group whose count is not above
     * zero is left out. A type with no such groups is left out too, so an empty map means nothing
     * was counted.
     */
    public LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> getPrePostErrorGroupIdsWithMachineCount(long collectionId, long loginID) {
        LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> prePostDeploymentErrorIdsWithCount = new LinkedHashMap<>();
        for (int deploymentType = 1; deploymentType < 3; deploymentType++) {
            LinkedHashMap errorGroupIdWithFailureCount = new LinkedHashMap();
            List<Integer> errorGroupIds = getErrorGroupIds(deploymentType);
            for (int errorGroupId : errorGroupIds) {
                // Only groups up to user-skipped, plus the generic installation failure group, are counted
                if (errorGroupId <= DeploymentTSConstants.USER_SKIPPED_DEPLOYMENT_ID || errorGroupId == DeploymentTSConstants.OTHER_INSTALLATION_FAILURE_ID) {
                    int countErrorGroupIds = getCountForErrorGroup(deploymentType, errorGroupId, collectionId, loginID);
                    if (countErrorGroupIds > 0) {
                        errorGroupIdWithFailureCount.put(errorGroupId, countErrorGroupIds);
                    }
                }
            }
            if (!errorGroupIdWithFailureCount.isEmpty()) {
                prePostDeploymentErrorIdsWithCount.put(deploymentType, errorGroupIdWithFailureCount);
            }
        }
        logger.log(Level.INFO, "CollectionId : {0}, Login id : {1} and Failed Machines Error Groups : {2}", new Object[]{collectionId, loginID, prePostDeploymentErrorIdsWithCount});
        return prePostDeploymentErrorIdsWithCount;
    }

    /**
     * Maps each ERROR_GROUP_ID of the given deployment types to its KB_URL text. If two rows share
     * an id, the later row overwrites the earlier. An exception, including a null KB_URL reaching
     * toString(), ends the loop and returns the entries gathered so far.
     */
    public HashMap<Integer, String> getReadKbUrlForErrorGroupId(Set deploymentTypes) {
        HashMap<Integer, String> viewUrlForErrorGroup = new HashMap<>();
        try {
            SelectQuery selectQ = new SelectQueryImpl(Table.getTable("EPMErrorGroupType"));
            selectQ.addSelectColumn(new Column(null, "*"));
            selectQ.setCriteria(new Criteria(Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), deploymentTypes.toArray(), 8));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQ);
            logger.log(Level.FINEST, "getReadKbUrlForErrorGroupId deploymentTypes : {0} , SelectQuery : {1} and DataObject : {2}", new Object[]{deploymentTypes, RelationalAPI.getInstance().getSelectSQL(selectQ), dataObject});
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("EPMErrorGroupType");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    viewUrlForErrorGroup.put((int) row.get("ERROR_GROUP_ID"), row.get("KB_URL").toString());
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getReadKbUrlForErrorGroupId : ", e);
        }
        return viewUrlForErrorGroup;
    }

    /**
     * Selects only RESOURCE_ID. The collection filter sits in the join condition to
     * ManagedComputer. This builder has no GROUP BY, so in the non-APD branch a resource can
     * appear once for each matching AffectedPatchStatus row.
     */
    public SelectQuery getSelectQueryForAgentUpgrade(long collectionID, boolean isApd, long customerID) {
        SelectQuery agentFailureSQ = new SelectQueryImpl(Table.getTable("CollnToResources"));
        Criteria collResCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, 0);
        Criteria agentFailureCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("CollnToResources", "RESOURCE_ID"), 0);
        Criteria agentVerCriteria = new Criteria(Column.getColumn("ManagedComputer", "AGENT_VERSION"), AgentUtil.getAgentVersion(), 1);
        Join agentFailureJoin = new Join("CollnToResources", "ManagedComputer", collResCriteria.and(agentFailureCriteria).and(agentVerCriteria), 2);
        agentFailureSQ.addJoin(agentFailureJoin);
        // The join order matters here. The InstallPatchConfig condition refers to both
        // AffectedPatchStatus and CfgDataToCollection, so those two joins must be added before it.
        // The supersede extension also joins on AffectedPatchStatus.PATCH_ID, so it comes last.
        if (!isApd) {
            Criteria collToRDJoinCri = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), 0);
            Criteria missCate = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, 0);

            Join collToRDJoin = new Join("CollnToResources", "AffectedPatchStatus",
                    collToRDJoinCri.and(missCate),
                    2);
            agentFailureSQ.addJoin(collToRDJoin);
            Join joinForCFGDATATOColl = new Join("CollnToResources", "CfgDataToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            agentFailureSQ.addJoin(joinForCFGDATATOColl);
            Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
                    Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"),
                    Column.getColumn("InstallPatchConfig", "PATCH_ID"), 0));

            Join ipcJoin = new Join("CfgDataToCollection", "InstallPatchConfig", criteria,
                    2);
            agentFailureSQ.addJoin(ipcJoin);
            SupersedeUtil.joinSupersedeExtension(agentFailureSQ, "AffectedPatchStatus", "PATCH_ID", UnaryOperator.identity());
        }
        agentFailureSQ.addSelectColumns(Arrays.asList(Column.getColumn("CollnToResources", "RESOURCE_ID")));
        // Building the SQL text is for logging only. If it throws, the same query is still
        // returned.
        try {
            logger.log(Level.FINEST, "SelectQuery For getSelectQueryForAgentUpgrade : {0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(agentFailureSQ)});
        } catch (Exception e) {
            logger.log(Level.INFO, "Select Query : ", agentFailureSQ);
            logger.log(Level.WARNING, "Exception in getSelectQueryForAgentUpgrade : ", e);
        }
        return agentFailureSQ;
    }

    /**
     * The branch join keeps only resources whose DisServerDetails row has DS_SYNC_STATUS in the
     * listed set. AffectedPatchStatus is joined before either branch because both the
     * CollectionToPatch and InstallPatchConfig conditions refer to it.
     */
    public SelectQuery getSelectQueryForDSFailure(long collectionID, boolean isApd, long customerID) {
        SelectQuery dsFailureSQ = new SelectQueryImpl(Table.getTable("CollnToResources"));
        Criteria collResourceCri = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, 0);
        Criteria bmRelCri = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), Column.getColumn("CollnToResources", "RESOURCE_ID"), 0);
        Join bmRelJoin = new Join("CollnToResources", "BranchMemberResourceRel", collResourceCri.and(bmRelCri), 2);
        dsFailureSQ.addJoin(bmRelJoin);
        Criteria criteriaForDIS = new Criteria(Column.getColumn("DisServerDetails", "BRANCH_OFFICE_ID"), Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), 0);
        Criteria disCriteria = new Criteria(Column.getColumn("DisServerDetails", "DS_SYNC_STATUS"), new int[]{102, 101, 35}, 9);
        Join bofdJoin = new Join("BranchMemberResourceRel", "DisServerDetails", criteriaForDIS.and(disCriteria), 2);
        dsFailureSQ.addSelectColumns(Arrays.asList(Column.getColumn("CollnToResources", "RESOURCE_ID")));
        dsFailureSQ.addJoin(bofdJoin);

        Criteria collToRDJoinCri = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), 0);
        Criteria missCate = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, 0);

        Join collToRDJoin = new Join("CollnToResources", "AffectedPatchStatus",
                collToRDJoinCri.and(missCate),
                2);
        dsFailureSQ.addJoin(collToRDJoin);
        // With isApd set, the patches come from CollectionToPatch rather than InstallPatchConfig.
        if (isApd) {
            Criteria ctpToCTRJoinCri = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), 0);
            Criteria ctpToAPSJoinCri = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("CollectionToPatch", "PATCHID"), 0);

            Join joinForCTP = new Join("CollnToResources", "CollectionToPatch", ctpToCTRJoinCri.and(ctpToAPSJoinCri),
                    2);
            dsFailureSQ.addJoin(joinForCTP);

            // The CustomerPatchStatus join is added only when the PATCH_APPROVAL setting is on for
            // this customer. It keeps only patches that have a status 211 row under this
            // customerID.
            boolean isManualApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
            if (isManualApprovalEnabled) {
                Criteria critForJoinCPS = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), 0);
                Criteria criForApproved = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, 0);
                Criteria custIDCri = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),
                        customerID, 0);
                Join joinForCPS = new Join("CollectionToPatch", "CustomerPatchStatus",
                        critForJoinCPS.and(criForApproved).and(custIDCri),
                        2);
                dsFailureSQ.addJoin(joinForCPS);
            }
        } else {
            Join joinForCFGDATATOColl = new Join("CollnToResources", "CfgDataToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            dsFailureSQ.addJoin(joinForCFGDATATOColl);
            Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
                    Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"),
                    Column.getColumn("InstallPatchConfig", "PATCH_ID"), 0));

            Join ipcJoin = new Join("CfgDataToCollection", "InstallPatchConfig", criteria,
                    2);
            dsFailureSQ.addJoin(ipcJoin);
        }
        // Unlike the other two builders, here the supersede join is applied for both APD and
        // non-APD queries.
        SupersedeUtil.joinSupersedeExtension(dsFailureSQ, "AffectedPatchStatus", "PATCH_ID", UnaryOperator.identity());

        // Grouping by RESOURCE_ID returns each machine once, however many patch rows match it.
        GroupByClause groupByResId = new GroupByClause(Arrays.asList(Column.getColumn("CollnToResources", "RESOURCE_ID")));
        dsFailureSQ.setGroupByClause(groupByResId);
        try {
            logger.log(Level.FINEST, "Select Query for getSelectQueryForDSFailure : {0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(dsFailureSQ)});
        } catch (Exception e) {
            logger.log(Level.INFO, "Select Query : ", dsFailureSQ);
            logger.log(Level.WARNING, "Exception in getSelectQueryForDSFailure : ", e);
        }
        return dsFailureSQ;
    }

    /**
     * lastCalculatedTime is compared with AgentContact.LAST_CONTACT_TIME inside the join
     * condition. With isApd set, no patch tables are joined, so every collection resource that
     * passes the contact filter is returned.
     */
    public SelectQuery getSelectQueryForAC(long collectionID, boolean isApd, long customerID, long lastCalculatedTime) {
        SelectQuery acFailureSQ = new SelectQueryImpl(Table.getTable("CollnToResources"));
        Criteria criteriaForColln = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, 0);
        Criteria criteriaForAC = new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), Column.getColumn("CollnToResources", "RESOURCE_ID"), 0);
        Criteria criteriaForNotInContactRanges = new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), lastCalculatedTime, 7);
        Join joinForAC = new Join("CollnToResources", "AgentContact", criteriaForColln.and(criteriaForAC).and(criteriaForNotInContactRanges), 2);
        acFailureSQ.addSelectColumns(Arrays.asList(Column.getColumn("CollnToResources", "RESOURCE_ID")));
        acFailureSQ.addJoin(joinForAC);
        // Same join order as the other builders: AffectedPatchStatus and CfgDataToCollection come
        // before InstallPatchConfig, whose condition refers to both.
        if (!isApd) {
            Criteria collToRDJoinCri = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), 0);
            Criteria missCate = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, 0);

            Join collToRDJoin = new Join("CollnToResources", "AffectedPatchStatus",
                    collToRDJoinCri.and(missCate),
                    2);
            acFailureSQ.addJoin(collToRDJoin);
            Join joinForCFGDATATOColl = new Join("CollnToResources", "CfgDataToCollection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            acFailureSQ.addJoin(joinForCFGDATATOColl);
            Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
                    Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"),
                    Column.getColumn("InstallPatchConfig", "PATCH_ID"), 0));

            Join ipcJoin = new Join("CfgDataToCollection", "InstallPatchConfig", criteria,
                    2);
            acFailureSQ.addJoin(ipcJoin);
            SupersedeUtil.joinSupersedeExtension(acFailureSQ, "AffectedPatchStatus", "PATCH_ID", UnaryOperator.identity());
        }
        // Grouping by RESOURCE_ID returns each machine once, even when several patch rows match.
        GroupByClause groupByResId = new GroupByClause(Arrays.asList(Column.getColumn("CollnToResources", "RESOURCE_ID")));
        acFailureSQ.setGroupByClause(groupByResId);
        try {
            logger.log(Level.FINEST, "getSelectQueryForAC SelectQuery : {0} ", new Object[]{RelationalAPI.getInstance().getSelectSQL(acFailureSQ)});
        } catch (Exception e) {
            logger.log(Level.INFO, "Select Query : ", acFailureSQ);
            logger.log(Level.WARNING, "Exception in getSelectQueryForAC : ", e);
        }
        return acFailureSQ;
    }
}
