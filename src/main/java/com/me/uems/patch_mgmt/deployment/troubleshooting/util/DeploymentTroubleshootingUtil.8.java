package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTroubleshootingUtil {
    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Builds the collection and resource pairs whose stored error group is collection based. Type
     * 1 reaches patches through the installation configuration, and any other type through
     * CollectionToPatch.
     */
    public DerivedTable getSubQueryForUpdate(int type, Long[] collections) {
        PatchUtil.getInstance().SupportedPatchTypes();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
        Criteria joinCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL);
        joinCriteria = joinCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL));
        sql.addJoin(new Join("PatchDeployedTimeForColln", "CollnToResources", joinCriteria, Join.INNER_JOIN));
        sql.addJoin(new Join("CollnToResources", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        if (type == 1) {
            sql.addJoin(new Join("CollnToResources", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            sql.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            SupersedeUtil.joinSupersedeExtension(sql, "InstallPatchConfig", "PATCH_ID", UnaryOperator.identity());
        } else {
            sql.addJoin(new Join("CollnToResources", "CollectionToPatch", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            SupersedeUtil.joinSupersedeExtension(sql, "CollectionToPatch", "PATCHID", UnaryOperator.identity());
        }

        Criteria affectedPatchStatusCriteria = new Criteria(new Column("Patch", "PATCHID"), new Column("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
        affectedPatchStatusCriteria = affectedPatchStatusCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL));
        affectedPatchStatusCriteria = affectedPatchStatusCriteria.and(new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL));
        // This is a left join, so patches without a 202 status row for the resource still keep
        // their row.
        sql.addJoin(new Join("Patch", "AffectedPatchStatus", affectedPatchStatusCriteria, Join.LEFT_JOIN));
        if (type != 1) {
            Criteria collnJoinCriteria = new Criteria(new Column("CollectionToPatch", "PATCHID"), new Column("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            collnJoinCriteria = collnJoinCriteria.and(new Criteria(new Column("CollnToCustomerRel", "CUSTOMER_ID"), new Column("CustomerPatchStatus", "CUSTOMER_ID"), QueryConstants.EQUAL));
            sql.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", collnJoinCriteria, Join.LEFT_JOIN));
            sql.addJoin(new Join("CollnToCustomerRel", "GeneralPatchSettings", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
        }
        Criteria selectCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.COLLECTION_BASED_ERROR_GROUPS, QueryConstants.IN);
        selectCriteria = selectCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), collections, QueryConstants.IN));
        Criteria manualApprovCriteria = new Criteria(new Column("GeneralPatchSettings", "PATCH_APPROVAL"), Boolean.TRUE, QueryConstants.EQUAL);  //pending calculation for manual approval cabsecollns alone
        manualApprovCriteria = manualApprovCriteria.and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), QueryConstants.EQUAL));
        Criteria autoApprovCriteria = new Criteria(new Column("GeneralPatchSettings", "PATCH_APPROVAL"), Boolean.FALSE, QueryConstants.EQUAL);   //Directly pending for calculation for non manual approval cases
        autoApprovCriteria = autoApprovCriteria.or(new Criteria(new Column("GeneralPatchSettings", "PATCH_APPROVAL"), null, QueryConstants.EQUAL));
        autoApprovCriteria = autoApprovCriteria.and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL));
        // A row passes under manual approval only with customer status 211. Otherwise, with
        // approval off or unset, it passes only when there is no customer status row, which the
        // left join returns as null.
        selectCriteria = selectCriteria.and(manualApprovCriteria.or(autoApprovCriteria));
        sql.setCriteria(selectCriteria);
        sql.addSelectColumn(new Column("PatchDeployedTimeForColln", "COLLECTION_ID", "PDTC.COLLECTION_ID"));
        sql.addSelectColumn(new Column("PatchDeployedTimeForColln", "RESOURCE_ID", "PDTC.RESOURCE_ID"));
        return new DerivedTable("SubTable", sql);
    }

    /**
     * Any matching row makes the collection valid for the current customer. A query failure also
     * returns false, so an error cannot be told apart from a mismatch.
     */
    public boolean validateCollectionForCustomer(long collectionId) {
        boolean isCollectionValidForCustomer = false;
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CollnToCustomerRel"));
        Criteria criteria = new Criteria(new Column("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("CollnToCustomerRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        sql.setCriteria(criteria);
        sql.addSelectColumn(new Column("CollnToCustomerRel", "COLLECTION_ID"));
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sql);
            while (ds.next()) {
                isCollectionValidForCustomer = true;
            }
            return isCollectionValidForCustomer;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Collection to customer check failed", e);
            return false;
        }
    }

    /**
     * Rewrites POST_ERROR_GROUP_ID for each resource of the given collections, then clears
     * POST_SYNC_REQUIRED for all of them. An empty list runs no batch and updates nothing.
     */
    public void updatePatchDeployedForColln(int type, List<Long> collections) throws Exception {
        // Collections are processed in batches of 100
        for (int i = 0; i < collections.size(); i = i + 100) {
            List<Long> subList = new ArrayList<>();
            Long[] collectionList;
            // With 250 collections the batches are 0-99, 100-199 and 200-249. With exactly 100,
            // the else branch takes the whole list.
            if (i + 100 < collections.size()) {
                subList = collections.subList(i, i + 100);
                collectionList = subList.toArray(new Long[0]);
            } else {
                subList = collections.subList(i, collections.size());
                collectionList = subList.toArray(new Long[0]);
            }
            ArrayList<Long> collectionPrint = new ArrayList<>();
            for (Long collectionId : collectionList) {
                collectionPrint.add(collectionId);
            }
            logger.log(Level.INFO, "Collections update initiated for the following collections ", collectionPrint);
            logger.log(Level.INFO, "POST TS Sync Update initiated for collections : {0} at {1}", new Object[]{collectionPrint, System.currentTimeMillis()});
            UpdateQuery updateQuery = new UpdateQueryImpl("PatchDeployedTimeForColln");
            DerivedTable selectTable = getSubQuery(type, collectionList);
            // A null table (unknown type) skips the batch silently, yet updateTSCollnTable still
            // marks these collections as no longer needing a post sync.
            if (selectTable != null) {
                // The derived table columns are addressed by their select aliases from
                // getSubQuery, dots included.
                Criteria joinCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), new Column(selectTable.getTableAlias(), "CollnToResources.COLLECTION_ID"), QueryConstants.EQUAL);
                joinCriteria = joinCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), new Column(selectTable.getTableAlias(), "CollnToResources.RESOURCE_ID"), QueryConstants.EQUAL));
                Join join = new Join(Table.getTable("PatchDeployedTimeForColln"), selectTable, joinCriteria, Join.INNER_JOIN);
                updateQuery.addJoin(join);
                // If the parameter is absent, the current time is the cut-off, so every earlier
                // row qualifies.
                String lastSuccessfullSyncTime = PatchUtil.getPatchDBParameter("LAST_SUCCESSFUL_DB_UPDATED_TIME", String.valueOf(System.currentTimeMillis()));
                // A row is rewritten only when its stored group differs from the computed one, is
                // not in POST_COLLECTION_CRITERIA, and was last updated before the last successful
                // sync time. Rows that already match keep their UPDATED_TIME.
                Criteria setCriteria = new Criteria(new Column("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), new Column(selectTable.getTableAlias(), "EPM.ERRORGROUP"), QueryConstants.NOT_EQUAL);
                setCriteria = setCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.POST_COLLECTION_CRITERIA, QueryConstants.NOT_IN));
                setCriteria = setCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "UPDATED_TIME"), lastSuccessfullSyncTime, QueryConstants.LESS_THAN));
                updateQuery.setCriteria(setCriteria);
                Long updateTime = System.currentTimeMillis();
                updateQuery.setUpdateColumn("UPDATED_TIME", updateTime);
                if (!CustomerInfoUtil.isSAS()) {
                    // Outside SAS the new value is given as a literal reference to the quoted
                    // "EPM.ERRORGROUP" column of the alias "DerivedTable", so it only matches
                    // while getSubQuery keeps that alias. In SAS the same value is given as a
                    // Column on the derived table alias.
                    updateQuery.setUpdateColumn("POST_ERROR_GROUP_ID", "DerivedTable.\"EPM.ERRORGROUP\"");
                } else {
                    updateQuery.setUpdateColumn("POST_ERROR_GROUP_ID", new Column(selectTable.getTableAlias(), "EPM.ERRORGROUP"));
                }
                try {
                    String query = RelationalAPI.getInstance().getUpdateSQL(updateQuery);
                    logger.log(Level.INFO, "Update Query for PostSync : {0}", query);
                    RelationalAPI.getInstance().executeUpdate(query, new Object[0]);
                    // These follow-on updates run only after the main update succeeded, and their
                    // failure is rethrown the same way.
                    updateCollnBasedErrorGroup(type, collectionList);
                    updatePostTSCollnCalculatedtime(collectionList);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Issue in updating PatchDeployedTimeForColln for Trouble shooting post", e);
                    logger.log(Level.SEVERE, "Update failed for Deployment TS Task for the following collections : {0}", collectionPrint);
                    // Rethrowing stops the loop. Earlier batches stay updated, and later batches
                    // and updateTSCollnTable are not run.
                    throw e;
                }
                logger.log(Level.INFO, "Update Successful for Deployment TS Task for the following collections list : {0}", collectionPrint);
            }
        }
        logger.log(Level.INFO, "POST TS Sync Update completed for collections : {0} at {1}", new Object[]{collections, System.currentTimeMillis()});

        // This runs over the full list, not per batch, and only if no batch threw.
        updateTSCollnTable(collections, false);
    }

    public DerivedTable getSubQuery(int type, Long[] collectionList) {
        DerivedTable subTable = getModifiedSubQuery(type, collectionList);
        if (subTable != null) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
            Criteria joinCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), new Column(subTable.getTableAlias(), "CollnToResources.COLLECTION_ID"), QueryConstants.EQUAL);
            // These column names are the select aliases produced by getModifiedSubQuery and must
            // stay in step with them.
            joinCriteria = joinCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column(subTable.getTableAlias(), "InstallPatchStatus.RESOURCE_ID"), QueryConstants.EQUAL));
            // The left join keeps every resource of the collections, including those with no
            // failed patch. Their error group comes out null and the CASE below maps it to 0.
            selectQuery.addJoin(new Join(Table.getTable("CollnToResources"), subTable, joinCriteria, Join.LEFT_JOIN));
            // Joining back on priority with deployment type 2 yields one row per resource only
            // while that priority identifies a single group for type 2.
            Criteria leftJoinCriteria = new Criteria(new Column(subTable.getTableAlias(), "EPMErrorGroupType.PRIORITY"), new Column("EPMErrorGroupType", "PRIORITY"), QueryConstants.EQUAL);
            leftJoinCriteria = leftJoinCriteria.and(new Criteria(new Column("EPMErrorGroupType", "DEPLOYMENT_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join(subTable, Table.getTable("EPMErrorGroupType"), leftJoinCriteria, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            selectQuery.addSelectColumn(new Column("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID"));
            // A resource with no error group gets 0, otherwise its group id. The value is aliased
            // for the update to read.
            CaseExpression caseExpression = new CaseExpression("EPM.ERRORGROUP");
            caseExpression.addWhen(new Criteria(new Column("EPMErrorGroupType", "ERROR_GROUP_ID"), null, QueryConstants.EQUAL), Integer.valueOf(0));
            Column caseColumn = new Column("EPMErrorGroupType", "ERROR_GROUP_ID");
            caseColumn.setType(Types.INTEGER);
            caseColumn.setDataType("INTEGER");
            caseExpression.elseVal(caseColumn);
            caseExpression.maximum().setColumnAlias("EPM.ERRORGROUP");
            selectQuery.addSelectColumn(caseExpression);
            Criteria collectionCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), collectionList, QueryConstants.IN);
            selectQuery.setCriteria(collectionCriteria);
            return new DerivedTable("DerivedTable", selectQuery);
        }
        logger.log(Level.WARNING, "Sub table for post sync update is null for collections :");
        return null;
    }

    /**
     * Only type 1 (manual configurations) and type 2 (APDUtil) produce a table. Any other type
     * returns null, and the caller then skips the update.
     */
    public DerivedTable getModifiedSubQuery(int type, Long[] collectionList) {
        DerivedTable dt = null;
        if (type == 1) {
            dt = getDerivedTableForManualCollections(collectionList);
        }
        if (type == 2) {
            dt = new APDUtil().getDerivedTableForAPDCollection(collectionList);
        }
        if (dt != null) {
            SelectQuery selectQuery = new SelectQueryImpl(dt);
            Criteria joinCriteria = new Criteria(new Column(dt.getTableAlias(), "COLLECTION_PATCH"), new Column("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL));
            // Only patches whose AffectedPatchStatus row has status 202 for the resource are kept.
            selectQuery.addJoin(new Join(dt, Table.getTable("AffectedPatchStatus"), joinCriteria, Join.INNER_JOIN));
            Criteria resourcesJoin = new Criteria(new Column("AffectedPatchStatus", "RESOURCE_ID"), new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);
            resourcesJoin = resourcesJoin.and(new Criteria(new Column(dt.getTableAlias(), "COLLECTION_ID"), new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("AffectedPatchStatus", "CollnToResources", resourcesJoin, Join.INNER_JOIN));
            Criteria installCriteria = new Criteria(new Column("AffectedPatchStatus", "RESOURCE_ID"), new Column("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            installCriteria = installCriteria.and(new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"), new Column("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", installCriteria, Join.INNER_JOIN));
            // This left join keeps a failed install whose error code has no EPMErrorCodes row. Its
            // priority is then null, and MIN skips it.
            selectQuery.addJoin(new Join("InstallPatchStatus", "EPMErrorCodes", new String[]{"ERROR_CODE"}, new String[]{"ERROR_ID"}, Join.LEFT_JOIN));

            Criteria epmErrorGroup = new Criteria(new Column("EPMErrorCodes", "ERROR_GROUP_ID"), new Column("EPMErrorGroupType", "ERROR_GROUP_ID"), QueryConstants.EQUAL);
            epmErrorGroup = epmErrorGroup.and(new Criteria(new Column("EPMErrorGroupType", "DEPLOYMENT_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("EPMErrorCodes", "EPMErrorGroupType", epmErrorGroup, Join.LEFT_JOIN));

            List<Column> selectColumns = new ArrayList<Column>();
            selectColumns.add(new Column("InstallPatchStatus", "RESOURCE_ID", "InstallPatchStatus.RESOURCE_ID"));
            selectColumns.add(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            GroupByClause groupByClause = new GroupByClause(selectColumns);
            // MIN priority picks one error group per resource and collection among the failed
            // patches. The grouping key is resource plus collection only, and the priority column
            // is the aggregate.
            Column priorityColumn = new Column("EPMErrorGroupType", "PRIORITY").minimum();
            priorityColumn.setColumnAlias("EPMErrorGroupType.PRIORITY");
            selectColumns.add(priorityColumn);
            selectQuery.addSelectColumns(selectColumns);
            selectQuery.setGroupByClause(groupByClause);
            return new DerivedTable("subTable", selectQuery);
        }
        return null;
    }

    /**
     * Gives one row per collection and configured patch. COLLECTION_PATCH is the name
     * getModifiedSubQuery joins on.
     */
    public DerivedTable getDerivedTableForManualCollections(Long[] collectionList) {
        PatchUtil.getInstance().SupportedPatchTypes();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        sql.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        SupersedeUtil.joinSupersedeExtension(sql, "InstallPatchConfig", "PATCH_ID", UnaryOperator.identity());
        Criteria criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), collectionList, QueryConstants.IN);
        sql.setCriteria(criteria);
        sql.addSelectColumn(new Column("CfgDataToCollection", "COLLECTION_ID", "COLLECTION_ID"));
        sql.addSelectColumn(new Column("InstallPatchConfig", "PATCH_ID", "COLLECTION_PATCH"));
        return new DerivedTable("SubTable", sql);
    }

    /**
     * The elements must be Long, otherwise toArray into Long[] throws ArrayStoreException.
     */
    public void updateTSCollnTable(List collections, boolean paramValue) {
        for (int i = 0; i < collections.size(); i = i + 100) {
            List<Long> subList = new ArrayList<>();
            Long[] collectionList;
            if (i + 100 < collections.size()) {
                subList = collections.subList(i, i + 100);
                collectionList = subList.toArray(new Long[0]);
            } else {
                subList = collections.subList(i, collections.size());
                collectionList = subList.toArray(new Long[0]);
            }
            if (paramValue) {
                logger.log(Level.INFO, "Post TS Recalculation required updated in TSCOLLNCALCULATEDTIME for collections list  : {0}", subList);
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("TSCOLLNCALCULATEDTIME");
            Long updateTime = System.currentTimeMillis();
            updateQuery.setUpdateColumn("POST_SYNC_REQUIRED", paramValue);
            updateQuery.setUpdateColumn("POST_SYNC_UPDATED_TIME", updateTime);
            Criteria updateCriteria = new Criteria(new Column("TSCOLLNCALCULATEDTIME", "COLLECTION_ID"), collectionList, QueryConstants.IN);
            // Rows that already hold the value are left alone, so their POST_SYNC_UPDATED_TIME is
            // not refreshed.
            updateCriteria = updateCriteria.and(new Criteria(new Column("TSCOLLNCALCULATEDTIME", "POST_SYNC_REQUIRED"), paramValue, QueryConstants.NOT_EQUAL));
            updateQuery.setCriteria(updateCriteria);
            try {
                SyMUtil.getPersistence().update(updateQuery);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Update TSCOLLNCalculatedTIme failed for the collections : {0}", collectionList);
                logger.log(Level.WARNING, "Update TSCOLLNCalculatedTIme failed for the collections : ", e);
            }

        }
    }

    /**
     * Writes the database first, then the cache. Boolean.valueOf treats anything other than
     * "true", in any case, as false.
     */
    public void addOrUpdateIsTroubleShootEnabled(String paramValue) {
        PatchSummaryUtil.addOrUpdatePatchDBDetails("isTroubleShootingEnabled", paramValue);
        CacheAccess.getBooleanImpl().OrgCache.key("isTroubleShootingEnabled").set(Boolean.valueOf(paramValue));
    }

    /**
     * The cache is read first. On a miss the database value is read once and cached, and an absent
     * value counts as false.
     */
    public boolean isTroubleShootEnabled() {
        Boolean isEnabled = CacheAccess.getBooleanImpl().OrgCache.key("isTroubleShootingEnabled").get();
        if (isEnabled == null) {
            String keyFromDB = PatchUtil.getInstance().getPatchDBParameter("isTroubleShootingEnabled");
            logger.log(Level.FINEST, "isTroubleShootEnabled Table  : PATCHDBDETAILS Key : {0} and Value : ", new Object[]{"isTroubleShootingEnabled", keyFromDB});
            if (keyFromDB == null) {
                keyFromDB = Boolean.FALSE.toString();
            }
            isEnabled = Boolean.valueOf(keyFromDB);
            CacheAccess.getBooleanImpl().OrgCache.key("isTroubleShootingEnabled").set(isEnabled);
        }
        return isEnabled;
    }

    /**
     * Returns -1 when the parameter is absent, and caches that too. A non-numeric stored value
     * throws NumberFormatException and nothing is cached.
     */
    public long tsInstalledTime() {
        Long tsInstalledTime = CacheAccess.getLongImpl().OrgCache.key("deploymentTroubleShootApplicableTime").get();
        if (tsInstalledTime == null) {
            String tsInstalledTimeDB = PatchUtil.getInstance().getPatchDBParameter("deploymentTroubleShootApplicableTime");
            if (tsInstalledTimeDB == null) {
                tsInstalledTime = -1L;
            } else {
                tsInstalledTime = Long.parseLong(tsInstalledTimeDB);
            }
            CacheAccess.getLongImpl().OrgCache.key("deploymentTroubleShootApplicableTime").set(tsInstalledTime);
            return tsInstalledTime;
        }
        return tsInstalledTime;
    }
}
