/*
 * Builds the query for a template list view that shows each collection with its highest-id config
 * data row and that row's configuration details, filtered by the login's roles and by request
 * parameters. fetchAndCacheSelectQuery adds a grouped derived table over CfgDataToCollection, then
 * joins ConfigData, Configuration and ConfigurationParams onto the parent's query; which derived
 * table is built depends on whether the login holds ConfigFeaturesCommon_Read. setCriteria then
 * ANDs role-based exclusions and parameter filters onto the query's existing criteria and
 * afterwards defers to the parent. Both methods log exceptions instead of throwing, so the view
 * still loads with whatever changes were made before the failure.
 */
package com.adventnet.sym.webclient.configurations.templates;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserDefTemplateViewController extends DCViewRetrieverAction {

    private Logger logger = Logger.getLogger(TemplateSqlViewController.class.getName());

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(final ViewContext viewCtx) throws Exception {
        final SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
        final HttpServletRequest request = viewCtx.getRequest();
        // Adding the derived-table join below gives the query a subquery, so if the parent hands
        // back a query already extended here, this check keeps the joins from being added a second
        // time.
        if (!selectQuery.containsSubQuery()) {
            try {
                SelectQuery subSQ;
                final Table dcuserCollectionMapping = Table.getTable("DCUsersCollectionMapping");
                final Long loginID = SYMClientUtil.getLoginId(request);
                // The role is looked up with the login from the request, and it chooses between
                // the two subqueries below.
                final boolean configFeatureRead = DMUserHandler.isUserInRole(loginID, "ConfigFeaturesCommon_Read");
                Column groupByCol;
                if (!configFeatureRead) {
                    // Without the feature role: one row per collection, holding the largest
                    // CONFIG_DATA_ID among that collection's rows that have a matching ConfigData
                    // row, because the join is inner.
                    subSQ = new SelectQueryImpl(new Table("CfgDataToCollection", "CfgDataToCollection"));
                    subSQ.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
                    Column column_config_data = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID");
                    column_config_data = column_config_data.maximum();
                    column_config_data.setColumnAlias("CONFIG_DATA_ID");
                    subSQ.addSelectColumn(column_config_data);
                    subSQ.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
                    final List list = new ArrayList();
                    groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
                    list.add(groupByCol);
                    final GroupByClause groupBy = new GroupByClause(list);
                    subSQ.setGroupByClause(groupBy);
                } else {
                    // With the feature role, ConfigData is left joined so that a collection's rows
                    // are kept for the feature check in the HAVING clause below.
                    subSQ = new SelectQueryImpl(new Table("CfgDataToCollection", "CfgDataToCollection"));
                    subSQ.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
                    Column column_config_data = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID");
                    column_config_data = column_config_data.maximum();
                    column_config_data.setColumnAlias("CONFIG_DATA_ID");
                    subSQ.addSelectColumn(column_config_data);
                    subSQ.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.LEFT_JOIN));

                    //Derived table query
                    SelectQuery featureJoinQuery = new SelectQueryImpl(new Table("ConfigData", "ConfigData"));
                    featureJoinQuery.addJoin(new Join("ConfigData", "FeatureCfgMapping", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
                    featureJoinQuery.addJoin(new Join("FeatureCfgMapping", "FeatureRoleMapping", new String[] { "FEATURE_ID" }, new String[] { "FEATURE_ID" }, Join.INNER_JOIN));
                    featureJoinQuery.addJoin(new Join("FeatureRoleMapping", "AaaAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
                    featureJoinQuery.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
                    featureJoinQuery.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
                    featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
                    featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
                    featureJoinQuery.setDistinct(Boolean.TRUE);

                    //Derived Table
                    DerivedTable featureTable = new DerivedTable("FeatureTable", featureJoinQuery);
                    // The left join leaves FeatureTable.CONFIG_ID null on any row whose
                    // configuration is not among the granted ones.
                    Join derivedTableJoin = new Join(Table.getTable("ConfigData"), featureTable, new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.LEFT_JOIN);
                    subSQ.addJoin(derivedTableJoin);
                    List groupByList = new ArrayList();
                    groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
                    groupByList.add(groupByCol);

                  //Having clause
                    Column featureConfigIdColumn = new Column(featureTable.getTableAlias(), "CONFIG_ID");
                    // SUM_IF counts 1 for each row where FeatureTable.CONFIG_ID is null, and the
                    // HAVING clause keeps a collection only when that count is 0. For example, a
                    // collection with three config data rows, one of them ungranted, sums to 1 and
                    // is dropped; if all three are granted it sums to 0 and stays.
                    Criteria configIdNullCrit = new Criteria(featureConfigIdColumn, null, QueryConstants.EQUAL);
                    Column configIdSumColumn = Column.createFunction("SUM_IF", new Object[] { configIdNullCrit, 1, 0 });
                    configIdSumColumn.setType(4);
                    Criteria havingCriteria = new Criteria(configIdSumColumn, 0, QueryConstants.EQUAL);
                    subSQ.setGroupByClause(new GroupByClause(groupByList, havingCriteria));
                }
                // The derived table takes the alias CfgDataToCollection, so the outer columns and
                // joins that use dtab.getTableAlias() read the grouped rows, one per collection.
                final DerivedTable dtab = new DerivedTable("CfgDataToCollection", subSQ);
                final SortColumn sortcolumn = new SortColumn(Column.getColumn("Collection", "MODIFIED_TIME"), false);
                selectQuery.addSortColumn(sortcolumn);
                logger.log(Level.FINE, "Main Query Before Join ---- :" + RelationalAPI.getInstance().getSelectSQL(selectQuery));
                // The column aliases keep the CfgDataToCollection.* names, so the selected values
                // are reported under the same names as those of the base table.
                selectQuery.addSelectColumn(Column.getColumn(dtab.getTableAlias(), "COLLECTION_ID", "CfgDataToCollection.COLLECTION_ID"));
                selectQuery.addSelectColumn(Column.getColumn(dtab.getTableAlias(), "CONFIG_DATA_ID", "CfgDataToCollection.CONFIG_DATA_ID"));
                // Because this is an inner join, any collection the subquery dropped, whether it
                // had no ConfigData row or failed the feature check, disappears from the view.
                selectQuery.addJoin(new Join(dcuserCollectionMapping, dtab, new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
                Table tableConfigData = Table.getTable("ConfigData");
                selectQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID", "ConfigData.CONFIG_DATA_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_TYPE", "ConfigData.CONFIG_TYPE"));
                // Joining on the maximum CONFIG_DATA_ID ties each collection to exactly one
                // ConfigData row, the one with the highest id.
                selectQuery.addJoin(new Join(dtab, tableConfigData, new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("Configuration", "CONFIG_ID", "Configuration.CONFIG_ID"));
                selectQuery.addJoin(new Join("ConfigData", "Configuration", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("ConfigurationParams", "CONFIG_ID", "ConfigurationParams.CONFIG_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ConfigurationParams", "SMALL_IMAGE_NAME", "ConfigurationParams.SMALL_IMAGE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ConfigurationParams", "LABEL", "ConfigurationParams.LABEL"));
                selectQuery.addJoin(new Join("ConfigData", "ConfigurationParams", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
                logger.log(Level.FINE, "Complete Main Query ---- :" + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            } catch (final Exception e) {
                logger.log(Level.WARNING, "Exception while dynamic join ---- :", e);
            }
        }
        return selectQuery;
    }

    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        final HttpServletRequest request = viewCtx.getRequest();
        try {
            viewCtx.getUniqueId();
            // This may be null. The first condition added below then becomes the whole criteria.
            Criteria criteria = selectQuery.getCriteria();

            // The login here comes from the auth API, not from the request as in
            // fetchAndCacheSelectQuery.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

            boolean patchRead = DMUserHandler.isUserInRole(loginId, "PatchMgmt_Read");
            boolean sdRead = DMUserHandler.isUserInRole(loginId, "SWDeploy_Read");
            boolean configRead = DMUserHandler.isUserInRole(loginId, "Configurations_Read");
            boolean configFeatureRead = DMUserHandler.isUserInRole(loginId, "ConfigFeaturesCommon_Read");

            Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");

            // Module exclusions apply only to logins without the feature role; those with it are
            // already limited by the HAVING check in the subquery. Each missing module role ANDs
            // one NOT_IN on Configuration.CONFIG_ID.
            if (!configFeatureRead) {
                if (!patchRead) {
                    Criteria excludePatchConfCrit = new Criteria(collectionColumn, new Integer[] { Integer.valueOf(151),Integer.valueOf(401), Integer.valueOf(153), Integer.valueOf(800) }, QueryConstants.NOT_IN);
                    criteria = DBUtil.andCriteria(criteria, excludePatchConfCrit);
                }
                if (!sdRead) {
                    Criteria excludeSDConfCrit = new Criteria(collectionColumn, CollectionUtil.SD_CONFIGS.toArray(), QueryConstants.NOT_IN);
                    criteria = DBUtil.andCriteria(criteria, excludeSDConfCrit);
                }
                if (!configRead) {
                    Criteria excludeConfCrit = new Criteria(collectionColumn, CollectionUtil.COLLECTION_CONFIGS.toArray(), QueryConstants.NOT_IN);
                    criteria = DBUtil.andCriteria(criteria, excludeConfCrit);
                }
            }

            // The role exclusions are set on the query now, so that they stay in place even if
            // parsing a request parameter below throws.
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }

            // category is a colon-separated list of integer ids: "12:34" becomes IN {12, 34}.
            // Empty or "All", in any case, adds nothing. A non-numeric part throws
            // NumberFormatException, which the catch below logs, so none of the later filters are
            // applied.
            final String configType = request.getParameter("category");
            if (configType != null && !configType.equals("") && !configType.equalsIgnoreCase("All")) {
                final String[] categArray = configType.split(":");
                final Integer[] configIDArray = new Integer[categArray.length];
                for (int i = 0; i < categArray.length; i++) {
                    configIDArray[i] = Integer.parseInt(categArray[i]);
                }
                final Criteria configTypeCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_ID"), configIDArray, QueryConstants.IN);
                criteria = DBUtil.andCriteria(criteria, configTypeCriteria);
            }
            final String configurationType = request.getParameter("configurationType");
            logger.log(Level.FINEST, "configurationType :" + configurationType);
            // Unlike category, "All" is compared case-sensitively here. Any other value must parse
            // as an Integer, and it is matched against ConfigData.CONFIG_TYPE.
            if (configurationType != null && !configurationType.equals("") && !configurationType.equals("All")) {
                final Criteria configTypeCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_TYPE"), Integer.valueOf(configurationType), QueryConstants.EQUAL);
                criteria = DBUtil.andCriteria(criteria, configTypeCriteria);
            }
            final String publishedTemplate = request.getParameter("sdpPublishFilter");
            // "1" keeps rows that have an SDPMappedDCTemplate TEMPLATE_ID and "2" keeps rows
            // without one. Any other value adds no filter.
            if (publishedTemplate != null) {
                if (publishedTemplate.equalsIgnoreCase("1")) {
                    final Criteria pubcriteria = new Criteria(Column.getColumn("SDPMappedDCTemplate", "TEMPLATE_ID"), null, QueryConstants.NOT_EQUAL);
                    criteria = DBUtil.andCriteria(criteria, pubcriteria);
                } else if (publishedTemplate.equalsIgnoreCase("2")) {
                    final Criteria criteria1 = new Criteria(Column.getColumn("SDPMappedDCTemplate", "TEMPLATE_ID"), null, QueryConstants.EQUAL);
                    criteria = DBUtil.andCriteria(criteria, criteria1);
                }
            }
            final String swTab = request.getParameter("SW_TAB");
            // Any non-empty SW_TAB value limits rows to three fixed CONFIG_ID values, joined with
            // OR, and that group is ANDed with the rest.
            if (swTab != null && !swTab.equals("")) {
                final Column swColumn = Column.getColumn("Configuration", "CONFIG_ID");
                final Criteria configCatCriteria = new Criteria(swColumn, Integer.valueOf(124), QueryConstants.EQUAL);
                final Criteria configCatCriteria2 = new Criteria(swColumn, Integer.valueOf(451), QueryConstants.EQUAL);
                final Criteria configCatCriteria3 = new Criteria(swColumn, Integer.valueOf(803), QueryConstants.EQUAL);

                final Criteria swCriteria = configCatCriteria.or(configCatCriteria2).or(configCatCriteria3);
                criteria = DBUtil.andCriteria(criteria, swCriteria);
            }
            
            final String scriptId = request.getParameter("scriptId");
            if(scriptId !=  null)
            {
            	// The id is parsed before the join is added, so a bad value throws without
            	// changing the query's joins. The inner join keeps only config data rows linked to
            	// a ScriptFileConfig row with this SCRIPT_ID.
            	final Long scriId = Long.parseLong(scriptId);
            	selectQuery.addJoin(new Join("ConfigData", "ScriptFileConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            	final Criteria scriptCrit = new Criteria(new Column("ScriptFileConfig","SCRIPT_ID"),scriId ,QueryConstants.EQUAL);
                criteria = DBUtil.andCriteria(criteria, scriptCrit);
            }
            
            // When no role is missing and no parameter applies, the criteria stays null and the
            // query's own criteria is left as it was.
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
           
        } catch (final Exception ex) {
            this.logger.log(Level.WARNING, "Exception Occured while setting criteria ", ex);
        }
        // The parent's setCriteria runs after this class's criteria are set, and it also runs when
        // an exception was caught above.
        super.setCriteria(selectQuery, viewCtx);
    }
}
