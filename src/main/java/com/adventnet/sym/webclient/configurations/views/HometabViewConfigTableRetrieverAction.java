/*
 * Narrows the home tab's configuration list to one row per collection, showing only what the
 * logged-in user may see. fetchAndCacheSelectQuery takes the base retriever's query and adds a
 * grouped subquery over CfgDataToCollection that picks each collection's highest CONFIG_DATA_ID.
 * That subquery is joined to ConfigData and Configuration, and the result is ordered on the
 * collection's modified time. setCriteria then ANDs filters built from the user's roles,
 * custom-group or remote-office scope and task restrictions, before handing the query to the
 * superclass. The Configuration.CONFIG_ID column added in the first method is what the patch and
 * software-deployment exclusions in the second filter on.
 */
package com.adventnet.sym.webclient.configurations.views;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.common.DCTableRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HometabViewConfigTableRetrieverAction extends DCTableRetrieverAction {

    private Logger logger = Logger.getLogger(ViewConfigTableRetrieverAction.class.getName());
    /**
     * Adds the joins only when the base query has no subquery yet, so a query that already carries
     * a derived table is returned as it is. Any failure while building the joins is logged, and
     * the base query is returned without them.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
        if (!selectQuery.containsSubQuery()) {
            try {
                final HttpServletRequest request = viewCtx.getRequest();
                final Table dcuserCollectionMapping = Table.getTable("DCUsersCollectionMapping");
                SelectQuery subSQ;
                // The login ID selects the role branch below and, for role holders, fixes the
                // account whose feature roles limit the visible configurations.
                final Long loginID = SYMClientUtil.getLoginId(request);
                if (!DMUserHandler.isUserInRole(loginID, "ConfigFeaturesCommon_Read")) {
                    // For users without ConfigFeaturesCommon_Read, the subquery keeps one row per
                    // collection with its largest CONFIG_DATA_ID. For example, a collection
                    // holding config data 7 and 9 yields that collection paired with 9.
                    subSQ = new SelectQueryImpl((Table)Table.getTable("CfgDataToCollection"));
                    subSQ.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
                    final Column column_config_data = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
                    // The MAX column is aliased back to CONFIG_DATA_ID so the derived table
                    // exposes that name for the ConfigData join further down.
                    column_config_data.setColumnAlias("CONFIG_DATA_ID");
                    subSQ.addSelectColumn(column_config_data);
                    final List list = new ArrayList();
                    final Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
                    list.add(groupByCol);
                    final GroupByClause groupBy = new GroupByClause(list);
                    subSQ.setGroupByClause(groupBy);
                }
                else {
                    // For role holders, the subquery computes the same per-collection maximum but
                    // first left-joins each config data row to ConfigData and to the set of
                    // configs reachable from the user's feature roles.
                    subSQ = new SelectQueryImpl(new Table("CfgDataToCollection", "CfgDataToCollection"));
                    subSQ.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
                    final Column column_config_data = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
                    column_config_data.setColumnAlias("CONFIG_DATA_ID");
                    subSQ.addSelectColumn(column_config_data);
                    subSQ.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.LEFT_JOIN));
                    // The derived query follows ConfigData to FeatureCfgMapping,
                    // FeatureRoleMapping, AaaAuthorizedRole and AaaAccount, restricted to this
                    // login. DISTINCT collapses a config reached through several roles into one
                    // row, so the outer left join does not repeat rows.
                    final SelectQuery featureJoinQuery = new SelectQueryImpl(new Table("ConfigData", "ConfigData"));
                    featureJoinQuery.addJoin(new Join("ConfigData", "FeatureCfgMapping", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
                    featureJoinQuery.addJoin(new Join("FeatureCfgMapping", "FeatureRoleMapping", new String[] { "FEATURE_ID" }, new String[] { "FEATURE_ID" }, Join.INNER_JOIN));
                    featureJoinQuery.addJoin(new Join("FeatureRoleMapping", "AaaAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
                    featureJoinQuery.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
                    featureJoinQuery.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), (Object)loginID, QueryConstants.EQUAL));
                    featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
                    featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
                    featureJoinQuery.setDistinct(Boolean.valueOf(true));
                    final DerivedTable featureTable = new DerivedTable("FeatureTable", featureJoinQuery);
                    // Because this is a left join, a config outside the user's roles still
                    // appears, but with a null FeatureTable.CONFIG_ID. That null is what the
                    // HAVING clause counts.
                    final Join derivedTableJoin = new Join((Table)Table.getTable("ConfigData"), (Table)featureTable, new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.LEFT_JOIN);
                    subSQ.addJoin(derivedTableJoin);
                    final List groupByList = new ArrayList();
                    final Column groupByCol2 = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
                    groupByList.add(groupByCol2);
                    // Keep only collections in which no config falls outside the user's feature roles
                    final Column featureConfigIdColumn = new Column(featureTable.getTableAlias(), "CONFIG_ID");
                    final Criteria configIdNullCrit = new Criteria(featureConfigIdColumn, (Object)null, QueryConstants.EQUAL);
                    // SUM_IF adds 1 for each row of the collection whose feature-table CONFIG_ID
                    // is null. For example, configs A (mapped to the user) and B (unmapped) sum to
                    // 1 and the collection is dropped, while A alone sums to 0 and the collection
                    // is kept.
                    final Column configIdSumColumn = Column.createFunction("SUM_IF", new Object[] { configIdNullCrit, 1, 0 });
                    configIdSumColumn.setType(4);
                    final Criteria havingCriteria = new Criteria(configIdSumColumn, (Object)0, QueryConstants.EQUAL);
                    subSQ.setGroupByClause(new GroupByClause(groupByList, havingCriteria));
                }
                // The grouped subquery is wrapped as a derived table under the CfgDataToCollection
                // name, and the joins below connect it to the main query.
                final DerivedTable dtab = new DerivedTable("CfgDataToCollection", subSQ);
                final SortColumn sortcolumn = new SortColumn(Column.getColumn("Collection", "MODIFIED_TIME"), false);
                selectQuery.addSortColumn(sortcolumn);
                // The inner join drops every collection that the subquery did not return,
                // including those removed by the HAVING filter.
                selectQuery.addJoin(new Join(dcuserCollectionMapping, (Table)dtab, new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
                final Table tableConfigData = Table.getTable("ConfigData");
                selectQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_TYPE", "ConfigData.CONFIG_TYPE"));
                // Joining on the aliased maximum attaches exactly one ConfigData row to each
                // collection. That row supplies the CONFIG_TYPE column selected just above.
                selectQuery.addJoin(new Join((Table)dtab, tableConfigData, new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("Configuration", "CONFIG_ID", "Configuration.CONFIG_ID"));
                // Configuration supplies CONFIG_ID, which the exclusion lists in setCriteria
                // compare against.
                selectQuery.addJoin(new Join("ConfigData", "Configuration", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
            }
            catch (Exception e) {
                this.logger.log(Level.WARNING, "Exception while dynamic join ---- :", e);
            }
        }
        return selectQuery;
    }
    
    /**
     * Extends the criteria already on the query, so the query must arrive with criteria set. If
     * any step throws, the warning is logged and the query keeps whatever criteria it had. The
     * superclass is called in either case.
     */
    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        this.logger.log(Level.FINEST, " --------------------------------- Comes inside setCriteria method --------------------------------------------------------------");
        try {
            final HttpServletRequest request = viewCtx.getRequest();
            Criteria criteria = selectQuery.getCriteria();
            // Only configuration collections whose COLLECTION_STATE is 0 are listed.
            criteria = criteria.and(new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), (Object)true, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), (Object)0, QueryConstants.EQUAL));
            final ViewConfigTableRetrieverAction confTRAction = new ViewConfigTableRetrieverAction();
            final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // These two NOT IN filters hide collections owned by users holding
            // All_Managed_Computer, and the collections getAdminCollID returns. They are applied
            // only inside the scoped-technician branches below.
            final ArrayList adminLoginList = DCCoreUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
            final ArrayList adminUserList = confTRAction.getUserIDforLogin(adminLoginList);
            final Criteria adminAllMCCriteria = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), adminUserList.toArray(), QueryConstants.NOT_IN);
            final ArrayList adminCollIDList = confTRAction.getAdminCollID();
            final Criteria adminCollIDCCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), adminCollIDList.toArray(), QueryConstants.NOT_IN);
            final boolean isAllManagedCompUser = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            final boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
            // A technician scoped to custom groups loses admin-owned collections, collections of
            // users mapped to remote offices, collections of deleted custom groups, and
            // collections outside the technician's group scope.
            if (isTechMapWithCG) {
                final ArrayList collectionIDList = confTRAction.getExcludeCollectionIDForCGScopeView(loginID, false);
                confTRAction.getCollectionIDForDeletedUser("FilterToRemoteOfficeMap", collectionIDList);
                final ArrayList colllist = confTRAction.getCollectionIDsforDeletedCG(userID);
                final ArrayList roCollectionList = confTRAction.getScopeMappedUserIDs("UserRemoteOfficeMapping");
                final Criteria excludeRemoteOfficeCfg = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), roCollectionList.toArray(), QueryConstants.NOT_IN);
                final Criteria delCG = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), colllist.toArray(), QueryConstants.NOT_IN);
                final Criteria excludeOutOfScopCollectionlist = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIDList.toArray(), QueryConstants.NOT_IN);
                criteria = criteria.and(adminAllMCCriteria).and(adminCollIDCCriteria).and(excludeRemoteOfficeCfg).and(delCG).and(excludeOutOfScopCollectionlist);
            }
            final boolean isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
            // This mirrors the custom-group branch for remote-office scope, with the two mapping
            // tables swapped. A user mapped to both scopes gets both sets of filters ANDed.
            if (isTechMapWithRO) {
                final ArrayList collectionIDList = confTRAction.getCollectionIDForROScopeView(loginID, false);
                confTRAction.getCollectionIDForDeletedUser("FilterToCustomGroupMap", collectionIDList);
                final ArrayList roCollectionList = confTRAction.getScopeMappedUserIDs("UserCustomGroupMapping");
                final ArrayList colllist = confTRAction.getCollectionIDsforDeletedRO(userID);
                final Criteria excludeRemoteOfficeCfg = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), roCollectionList.toArray(), QueryConstants.NOT_IN);
                final Criteria excludeOutOfScopCollectionlist = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIDList.toArray(), QueryConstants.NOT_IN);
                final Criteria delCG = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), colllist.toArray(), QueryConstants.NOT_IN);
                criteria = criteria.and(adminAllMCCriteria).and(adminCollIDCCriteria).and(excludeRemoteOfficeCfg).and(delCG).and(excludeOutOfScopCollectionlist);
            }
            // Both flags test read roles. Each one decides whether its group of Configuration IDs
            // is hidden in the block below.
            final boolean patchWrite = request.isUserInRole("PatchMgmt_Read");
            final boolean sdWrite = request.isUserInRole("SWDeploy_Read");
            final boolean configFeatureRead = request.isUserInRole("ConfigFeaturesCommon_Read");
            final Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");
            // Users without ConfigFeaturesCommon_Read lose the first fixed ID list unless they
            // hold PatchMgmt_Read, and lose the second unless they hold SWDeploy_Read.
            if (!configFeatureRead) {
                if (!patchWrite) {
                    final Criteria excludePatchConfCrit = new Criteria(collectionColumn, (Object)new Integer[] { 151, 401, 153, 800 }, QueryConstants.NOT_IN);
                    criteria = criteria.and(excludePatchConfCrit);
                }
                if (!sdWrite) {
                    final Criteria excludeSDConfCrit = new Criteria(collectionColumn, (Object)new Integer[] { 124 }, QueryConstants.NOT_IN);
                    criteria = criteria.and(excludeSDConfCrit);
                }
            }
            // A user with no scope mapping who also does not manage all computers has the whole
            // criteria replaced, not extended. Every earlier filter is discarded and only
            // collection ID -1 can match.
            if (!isTechMapWithCG && !isTechMapWithRO && !isAllManagedCompUser) {
                criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), (Object)(-1), QueryConstants.EQUAL);
            }
            // This check runs after the replacement above, so it also narrows that criteria. Users
            // with RESTRICT_USER_TASKS but without Common_Write see only the collections mapped to
            // their own DC user ID.
            if (!request.isUserInRole("Common_Write") && request.isUserInRole("RESTRICT_USER_TASKS") && userID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), (Object)userID, QueryConstants.EQUAL));
            }
            selectQuery.setCriteria(criteria);
            this.logger.log(Level.FINEST, "##INSIDE setCriteria method.., Unique id :" + viewCtx.getUniqueId() + " \n selectQuery : " + selectQuery);
        }
        catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception occured while setting criteria for group report  ", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
}
