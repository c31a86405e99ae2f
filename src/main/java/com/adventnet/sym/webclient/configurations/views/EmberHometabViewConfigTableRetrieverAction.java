/*
 * Extends a configuration view's base query so it lists configuration collections, and restricts
 * which of them a user may see. fetchAndCacheSelectQuery wraps CfgDataToCollection in a
 * per-collection derived table that keeps each collection's highest CONFIG_DATA_ID. It joins that
 * table between DCUsersCollectionMapping and ConfigData/Configuration, and sorts by
 * Collection.MODIFIED_TIME. setCriteria then ANDs filters onto the query's criteria based on the
 * request's roles, scope mappings and assigned-only setting, and defers to the base class. Both
 * methods log and swallow exceptions, so a failure leaves the query partly built or unfiltered by
 * this class.
 */
package com.adventnet.sym.webclient.configurations.views;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EmberHometabViewConfigTableRetrieverAction extends DCViewRetrieverAction {
    /**
     * Log records go under the logger name of ViewConfigTableRetrieverAction, not this class.
     */
    private Logger logger = Logger.getLogger(ViewConfigTableRetrieverAction.class.getName());
    
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewContext);
        // A base query that already contains a subquery is returned untouched, so the
        // derived-table joins are added only to a query without one.
        if (!selectQuery.containsSubQuery()) {
            try {
                HttpServletRequest request = viewContext.getRequest();
                Table dcuserCollectionMapping = Table.getTable("DCUsersCollectionMapping");
                Long loginID = SYMClientUtil.getLoginId(request);
                SelectQuery subSQ;
                // Without ConfigFeaturesCommon_Read the subquery only groups by collection; with
                // it, the else branch also drops collections holding configurations outside the
                // user's features.
                if (!DMUserHandler.isUserInRole(loginID, "ConfigFeaturesCommon_Read")) {
                    subSQ = new SelectQueryImpl(new Table("CfgDataToCollection", "CfgDataToCollection"));
                    subSQ.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));                    
                    // MAX reduces each collection to one CONFIG_DATA_ID, for example rows (5,10)
                    // and (5,12) become (5,12); the alias keeps the name CONFIG_DATA_ID so the
                    // outer join can match it.
                    Column column_config_data = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
                    column_config_data.setColumnAlias("CONFIG_DATA_ID");
                    subSQ.addSelectColumn(column_config_data);
                   List list = new ArrayList();
                   Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
                   list.add(groupByCol);
                   GroupByClause groupBy = new GroupByClause(list);
                   subSQ.setGroupByClause(groupBy);
                } else {
                    subSQ = new SelectQueryImpl(new Table("CfgDataToCollection", "CfgDataToCollection"));
                    subSQ.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));                    
                    Column column_config_data = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
                    column_config_data.setColumnAlias("CONFIG_DATA_ID");
                    subSQ.addSelectColumn(column_config_data);
                    // ConfigData is left-joined so each row gains its CONFIG_ID for matching
                    // against the feature table below.
                    subSQ.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" },new String[]{ "CONFIG_DATA_ID" }, Join.LEFT_JOIN));
                    // Builds distinct (CONFIG_DATA_ID, CONFIG_ID) pairs whose configuration is
                    // reachable from the login's account through feature, feature-role and
                    // authorized-role mappings.
                    SelectQuery featureJoinQuery = new SelectQueryImpl(new Table("ConfigData", "ConfigData"));
                   featureJoinQuery.addJoin(new Join("ConfigData", "FeatureCfgMapping",new String[]  { "CONFIG_ID" },new String[]{ "CONFIG_ID" }, Join.INNER_JOIN));
                   featureJoinQuery.addJoin(new Join("FeatureCfgMapping", "FeatureRoleMapping",new String[]  { "FEATURE_ID" },new String[]{ "FEATURE_ID" }, Join.INNER_JOIN));
                 featureJoinQuery.addJoin(new Join("FeatureRoleMapping", "AaaAuthorizedRole", new String[] { "ROLE_ID" }, new String[]{ "ROLE_ID" }, Join.INNER_JOIN));
                 featureJoinQuery.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[]{ "ACCOUNT_ID" }, Join.INNER_JOIN));
                 featureJoinQuery.setCriteria(new Criteria (Column.getColumn("AaaAccount","LOGIN_ID"), loginID, QueryConstants.EQUAL));
                 featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
                 featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
                 featureJoinQuery.setDistinct(Boolean.TRUE);
                 DerivedTable featureTable = new DerivedTable("FeatureTable", featureJoinQuery);
                 // A left join keeps configurations with no feature mapping for this login,
                 // leaving FeatureTable.CONFIG_ID null on those rows.
                 Join derivedTableJoin = new Join(Table.getTable("ConfigData"), featureTable, new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, Join.LEFT_JOIN);
                 subSQ.addJoin(derivedTableJoin);
                 List groupByList = new ArrayList();
                 Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
                 groupByList.add(groupByCol);
                 // keep only collections whose configurations are all mapped to the user's features
                 Column featureConfigIdColumn = new Column(featureTable.getTableAlias(), "CONFIG_ID");
                 Criteria configIdNullCrit = new Criteria(featureConfigIdColumn, null, QueryConstants.EQUAL);
                 // SUM_IF counts grouped rows with a null feature CONFIG_ID; a collection with
                 // three config rows, one unmapped, sums to 1 and fails the HAVING = 0 test.
                 Column configIdSumColumn = Column.createFunction("SUM_IF", new Object[] {configIdNullCrit, 1, 0});
                 // The function result is typed as INTEGER for its comparison with the literal 0
                 // in the HAVING clause.
                 configIdSumColumn.setType(Types.INTEGER);
                 Criteria havingCriteria = new Criteria(configIdSumColumn, 0, QueryConstants.EQUAL);
                 subSQ.setGroupByClause(new GroupByClause(groupByList, havingCriteria));
                }
           // The derived table is aliased CfgDataToCollection; its two columns, COLLECTION_ID and
           // CONFIG_DATA_ID, feed the two joins below.
           DerivedTable dtab = new DerivedTable("CfgDataToCollection",subSQ);
           // Passing false sorts descending, so the most recently modified collections come first.
           SortColumn sortcolumn = new SortColumn(Column.getColumn("Collection", "MODIFIED_TIME"),false);
           selectQuery.addSortColumn(sortcolumn);
           // An inner join removes user-collection mappings with no row in the derived table,
           // including collections rejected by the HAVING clause.
           selectQuery.addJoin(new Join( dcuserCollectionMapping,dtab,new String[]  { "COLLECTION_ID" },new String[]{ "COLLECTION_ID" }, Join.INNER_JOIN)); 
           Table tableConfigData = Table.getTable("ConfigData");
           selectQuery.addSelectColumn(Column.getColumn("ConfigData","CONFIG_TYPE","ConfigData.CONFIG_TYPE"));           
               // Joining on the per-collection maximum CONFIG_DATA_ID yields one ConfigData row
               // per collection, whose CONFIG_TYPE is selected above.
               selectQuery.addJoin(new Join(dtab,tableConfigData,new String[]  { "CONFIG_DATA_ID" },new String[]{ "CONFIG_DATA_ID" }, Join.INNER_JOIN));    
               selectQuery.addSelectColumn(Column.getColumn("Configuration", "CONFIG_ID", "Configuration.CONFIG_ID"));
               // This join provides Configuration.CONFIG_ID, the column setCriteria uses for its
               // configuration-ID exclusions.
               selectQuery.addJoin(new Join("ConfigData", "Configuration",new String[]  { "CONFIG_ID" },new String[]{ "CONFIG_ID" }, Join.INNER_JOIN));
            } 
            catch (Exception e) {
                // Joins added before the failure stay on the returned query.
                logger.log(Level.WARNING, "Exception while dynamic join ---- :", e);
            }
        }        
        return selectQuery;
    }
    
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        this.logger.log(Level.FINEST," --------------------------------- Comes inside setCriteria method --------------------------------------------------------------");

        try {
            HttpServletRequest request = viewCtx.getRequest();
            Criteria criteria = selectQuery.getCriteria();
            // Only configuration collections in state 0 pass; every later filter is ANDed onto
            // this base criteria.
            criteria = criteria.and(new Criteria (Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), true, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria (Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL));
            // The instance is used only for its collection and user lookup helpers.
            ViewConfigTableRetrieverAction confTRAction = new ViewConfigTableRetrieverAction();
            Long  userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            Long  loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            //filter configuration for All_Managed_Computer users
            ArrayList adminLoginList = DCCoreUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
            ArrayList adminUserList = confTRAction.getUserIDforLogin(adminLoginList);
            // Excludes collections mapped to DC users whose logins hold All_Managed_Computer; it
            // is applied only inside the custom group and remote office branches below.
            Criteria adminAllMCCriteria = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), adminUserList.toArray(), QueryConstants.NOT_IN);
            ArrayList adminCollIDList = new ArrayList();
            // For users who do not manage all computers, the admin collection IDs are excluded;
            // otherwise the list stays empty.
            boolean isAllManagedCompUser = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            if(!isAllManagedCompUser) {
                adminCollIDList = confTRAction.getAdminCollID();
            }
            Criteria adminCollIDCCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), adminCollIDList.toArray(), QueryConstants.NOT_IN);
            //filter configuration for Tech. acc mapped with customgroup .
            boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
            // For a custom-group-scoped login, the code excludes collections outside its scope,
            // collections of deleted custom groups, and collections of users mapped to remote
            // offices.
            if(isTechMapWithCG) {
                ArrayList collectionIDList = confTRAction.getExcludeCollectionIDForCGScopeView(loginID, false);
                confTRAction.getCollectionIDForDeletedUser("FilterToRemoteOfficeMap", collectionIDList);
                ArrayList colllist = confTRAction.getCollectionIDsforDeletedCG(userID);
                ArrayList roCollectionList = confTRAction.getScopeMappedUserIDs("UserRemoteOfficeMapping");
                Criteria excludeRemoteOfficeCfg = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), roCollectionList.toArray(), QueryConstants.NOT_IN);    
                Criteria delCG = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), colllist.toArray(), QueryConstants.NOT_IN);
                Criteria excludeOutOfScopCollectionlist = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIDList.toArray(), QueryConstants.NOT_IN);
                criteria = criteria.and(adminAllMCCriteria).and(adminCollIDCCriteria).and(excludeRemoteOfficeCfg).and(delCG).and(excludeOutOfScopCollectionlist);
            }
            //filter configuration for Tech. acc mapped with remote office .
            boolean isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
            // Mirrors the custom group branch for remote-office-scoped logins: it excludes deleted
            // remote office collections and collections of users mapped to custom groups.
            if(isTechMapWithRO) {
                ArrayList collectionIDList = confTRAction.getCollectionIDForROScopeView(loginID, false);
                confTRAction.getCollectionIDForDeletedUser("FilterToCustomGroupMap", collectionIDList);
                ArrayList roCollectionList = confTRAction.getScopeMappedUserIDs("UserCustomGroupMapping");
                ArrayList colllist = confTRAction.getCollectionIDsforDeletedRO(userID);
                Criteria excludeRemoteOfficeCfg = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), roCollectionList.toArray(), QueryConstants.NOT_IN);
                Criteria excludeOutOfScopCollectionlist = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIDList.toArray(), QueryConstants.NOT_IN);
                Criteria delCG = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), colllist.toArray(), QueryConstants.NOT_IN);      
                criteria = criteria.and(adminAllMCCriteria).and(adminCollIDCCriteria).and(excludeRemoteOfficeCfg).and(delCG).and(excludeOutOfScopCollectionlist);
            }
            // These flags hold read-role membership despite their names; they decide which
            // configuration IDs are hidden below.
            boolean patchWrite = request.isUserInRole("PatchMgmt_Read");
            boolean sdWrite = request.isUserInRole("SWDeploy_Read");
            boolean configFeatureRead = request.isUserInRole("ConfigFeaturesCommon_Read");
            Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");
            // Without ConfigFeaturesCommon_Read, each listed configuration-ID set is excluded
            // unless the matching read role is held.
            if (!configFeatureRead) {
                if (!patchWrite) {
                    Criteria excludePatchConfCrit = new Criteria(collectionColumn, new Integer[] { new Integer(151), new Integer(401), new Integer(153), new Integer(800) }, QueryConstants.NOT_IN);
                    criteria = criteria.and(excludePatchConfCrit);
                }
                if (!sdWrite) {
                    Criteria excludeSDConfCrit = new Criteria(collectionColumn, new Integer[] { new Integer(124) }, QueryConstants.NOT_IN);
                    criteria = criteria.and(excludeSDConfCrit);
                }
            }
            // A login with no custom group, remote office or all-computers scope has every filter
            // so far replaced by COLLECTION_ID = -1; later filters are ANDed onto that single
            // condition.
            if(!isTechMapWithCG && !isTechMapWithRO && !isAllManagedCompUser) {
                criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), -1, QueryConstants.EQUAL);
            }
            // Without Common_Write but with RESTRICT_USER_TASKS, only collections mapped to the
            // user's own DC user ID remain; this is skipped when userID is null.
            if (!request.isUserInRole("Common_Write")) {
                if (request.isUserInRole("RESTRICT_USER_TASKS")) { //---Check for assigned only setting---
                    if (userID != null) {
                        criteria = criteria.and(new Criteria (Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL));
                    }
                }
            }
            // These configuration IDs are excluded for every user, and the exclusion is added
            // after the -1 reset so it always holds.
            Criteria excludeMCCriteria = new Criteria(collectionColumn, new Integer[] {new Integer(1000), new Integer(3001)}, QueryConstants.NOT_IN);
            criteria = criteria.and(excludeMCCriteria);
            // An exception before this line leaves the query's criteria as they were.
            selectQuery.setCriteria(criteria);
            this.logger.log(Level.FINEST, "##INSIDE setCriteria method.., Unique id :" + viewCtx.getUniqueId() + " \n selectQuery : " + selectQuery);
        } 
        catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception occured while setting criteria for group report  ", ex);
        }
        // The base class runs whether or not the filters above were applied.
        super.setCriteria(selectQuery, viewCtx);
    }
}
