/*
 * Builds and filters the database query behind configuration collection list views in two steps
 * that the view framework calls in turn. fetchAndCacheSelectQuery adds joins, a per-collection
 * derived table and a sort to the superclass query, and setCriteria then stacks request-driven
 * filters onto that same query. The derived table is aliased CfgDataToCollection, and setCriteria
 * finds it again by that alias to push category and script filters into its subquery. Scope
 * filtering for users mapped to custom groups or remote offices uses the public helper methods
 * further down, each of which runs its own query and returns a list of collection or user IDs. Any
 * failure inside setCriteria restricts the query to COLLECTION_ID -1 before the superclass call.
 */
package com.adventnet.sym.webclient.configurations.views;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.configuration.core.ConfigCoreUtil;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.core.DCCoreUserUtil;
import com.me.dc.vulnerability.core.utils.MCUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ViewConfigTableRetrieverAction extends DCRestrictTaskTRAction {

    /**
     * Per-instance logger named after this class. The helper methods log their failures here and
     * return what they had collected instead of throwing.
     */
    private Logger logger = Logger.getLogger(ViewConfigTableRetrieverAction.class.getName());

    /**
     * Adds joins and selected columns to the superclass query. When the isVMPProfessional flag is
     * set, every view except MisconfigDeploymentView and TrashView is rejected with a
     * RuntimeException, before the superclass query is built. A query that already contains a
     * subquery is returned with only the plugin join added. Errors while adding the remaining
     * parts are logged, and the partly built query is returned.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		if (PatchFeatureFlags.getInstance().isVMPProfessional() && !viewCtx.getUniqueId().equalsIgnoreCase("MisconfigDeploymentView") && !viewCtx.getUniqueId().equalsIgnoreCase("TrashView")) {
			throw new RuntimeException("You are not authorized to access the specified View.");
		}
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
        HttpServletRequest request = viewCtx.getRequest();
        String isFromSpiceworks = request.getParameter("isSpicePlugin");
        // The ticket mapping join and its three columns are added only for plugin requests, and
        // only if the table is not already in the query, so the same query is never joined to it
        // twice. setCriteria filters on IntegrationTicketCollnMapping.TICKET_ID under the same
        // isSpicePlugin test, so both places must keep the same condition.
        if (isFromSpiceworks != null && isFromSpiceworks.equalsIgnoreCase("true") && !DBUtil.isTablePresentInQuery(selectQuery, "IntegrationTicketCollnMapping")) {
            selectQuery.addJoin(new Join("Collection", "IntegrationTicketCollnMapping", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("IntegrationTicketCollnMapping", "COLLECTION_ID", "COLLECTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("IntegrationTicketCollnMapping", "TICKET_COLLN_REL_ID", "TICKET_COLLN_REL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("IntegrationTicketCollnMapping", "TICKET_ID", "TICKET_ID"));
        }
        // A query returned here gets no CfgDataToCollection derived table, no MODIFIED_TIME sort
        // and no config joins. For such a query, setCriteria's derived-table loop finds nothing,
        // and category and script filters have no effect.
        if (selectQuery.containsSubQuery()) {
            return selectQuery;
        }
        try {
            // Used as the left side of the derived-table join below, so the query must already
            // contain DCUsersCollectionMapping.
            Table dcuserCollectionMapping = Table.getTable("DCUsersCollectionMapping");
            SelectQuery subSQ;
            // The login ID from the request decides which of the two subquery forms is built and
            // is the value the feature table is matched against.
            Long loginID = SYMClientUtil.getLoginId(request);
            // Both branches build a subquery that yields one row per COLLECTION_ID, carrying the
            // largest CONFIG_DATA_ID of that collection. They differ in how ConfigData is joined
            // and in whether configs are checked against this login's features. A login without
            // ConfigFeaturesCommon_Read gets the plain grouped form, and a login holding that role
            // gets the feature check.
            if (!DMUserHandler.isUserInRole(loginID, "ConfigFeaturesCommon_Read")) {
                subSQ = new SelectQueryImpl(new Table("CfgDataToCollection", "CfgDataToCollection"));
                subSQ.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
                // The maximum is re-aliased to CONFIG_DATA_ID so the outer join on CONFIG_DATA_ID
                // still finds a column of that name. Example: a collection holding config data 101
                // and 105 yields the row (collection, 105), so the type, label and image shown for
                // it come from config data 105.
                Column column_config_data = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
                column_config_data.setColumnAlias("CONFIG_DATA_ID");
                subSQ.addSelectColumn(column_config_data);
                // This branch joins ConfigData with join type 2, where the other branch uses type
                // 1 and then tests the feature table for nulls.
                subSQ.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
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
                subSQ.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 1));

                // Lists distinct (CONFIG_DATA_ID, CONFIG_ID) pairs for configs reachable from this
                // login through FeatureCfgMapping, FeatureRoleMapping, AaaAuthorizedRole and
                // AaaAccount. Without distinct, an account whose several roles map the same
                // feature would repeat the same pair.
                SelectQuery featureJoinQuery = new SelectQueryImpl(new Table("ConfigData", "ConfigData"));
                featureJoinQuery.addJoin(new Join("ConfigData", "FeatureCfgMapping", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 2));
                featureJoinQuery.addJoin(new Join("FeatureCfgMapping", "FeatureRoleMapping", new String[]{"FEATURE_ID"}, new String[]{"FEATURE_ID"}, 2));
                featureJoinQuery.addJoin(new Join("FeatureRoleMapping", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
                featureJoinQuery.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
                featureJoinQuery.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0));

                featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
                featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));

                featureJoinQuery.setDistinct(Boolean.TRUE);

                // The feature table is joined to ConfigData on CONFIG_ID with join type 1. A
                // config outside the login's features therefore keeps its row, with a null
                // FeatureTable.CONFIG_ID, and the HAVING test below counts those rows.
                DerivedTable featureTable = new DerivedTable("FeatureTable", featureJoinQuery);
                Join derivedTableJoin = new Join(Table.getTable("ConfigData"), featureTable, new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1);

                subSQ.addJoin(derivedTableJoin);

                List groupByList = new ArrayList();
                Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
                groupByList.add(groupByCol);
                // Keep only collections whose configs are all mapped to a feature of the user's roles
                Column featureConfigIdColumn = new Column(featureTable.getTableAlias(), "CONFIG_ID");
                // SUM_IF adds 1 for every grouped row whose feature CONFIG_ID is null and 0
                // otherwise, and the HAVING criteria keep only groups where the sum equals 0.
                // Example: a collection with one mapped and one unmapped config sums to 1 and is
                // dropped, while a collection with two mapped configs sums to 0 and stays.
                Criteria configIdNullCrit = new Criteria(featureConfigIdColumn, null, 0);
                Column configIdSumColumn = Column.createFunction("SUM_IF", new Object[]{configIdNullCrit, 1, 0});
                configIdSumColumn.setType(4);
                Criteria havingCriteria = new Criteria(configIdSumColumn, 0, 0);
                GroupByClause groupBy = new GroupByClause(groupByList, havingCriteria);

                subSQ.setGroupByClause(groupBy);
            }
            // Aliasing the derived table as CfgDataToCollection lets the outer columns keep their
            // CfgDataToCollection names. setCriteria looks this subquery up by the same alias, so
            // renaming it here disconnects the category and script filters.
            DerivedTable dtab = new DerivedTable("CfgDataToCollection", subSQ);
            
            // Sorts on Collection.MODIFIED_TIME with the ascending flag set to false. The sort is
            // added only on this path, so a query returned early keeps the superclass ordering.
            SortColumn sortcolumn = new SortColumn(Column.getColumn("Collection", "MODIFIED_TIME"), false);
            selectQuery.addSortColumn(sortcolumn);
            logger.log(Level.FINE, "Main Query Before Join ---- :" + selectQuery);
            selectQuery.addSelectColumn(Column.getColumn(dtab.getTableAlias(), "COLLECTION_ID", "CfgDataToCollection.COLLECTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn(dtab.getTableAlias(), "CONFIG_DATA_ID", "CfgDataToCollection.CONFIG_DATA_ID"));
            // Ties each collection mapping to its grouped row through COLLECTION_ID. Under the
            // feature check, a collection removed by the HAVING clause has no derived row to join
            // to.
            selectQuery.addJoin(new Join(dcuserCollectionMapping, dtab, new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));

            Table tableConfigData = Table.getTable("ConfigData");
            selectQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID", "CONFIG_DATA_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_TYPE", "CONFIG_TYPE"));
            // ConfigData is reached through the grouped maximum CONFIG_DATA_ID, so each collection
            // joins to a single config data row. Configuration and ConfigurationParams then hang
            // off that row's CONFIG_ID.
            selectQuery.addJoin(new Join(dtab, tableConfigData, new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));

            selectQuery.addSelectColumn(Column.getColumn("Configuration", "CONFIG_ID", "Configuration.CONFIG_ID"));
            selectQuery.addJoin(new Join("ConfigData", "Configuration", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 2));

            selectQuery.addSelectColumn(Column.getColumn("ConfigurationParams", "CONFIG_ID", "CONFIG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ConfigurationParams", "SMALL_IMAGE_NAME", "SMALL_IMAGE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ConfigurationParams", "LABEL", "LABEL"));
            selectQuery.addJoin(new Join("ConfigData", "ConfigurationParams", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 2));
            // The complete query is logged at INFO on every call that gets this far. A clone is
            // also logged at FINE.
            logger.log(Level.INFO, "Complete Main Query ---- :" + selectQuery);
            logger.log(Level.FINE, "Complete Main Query clone ---- :" + selectQuery.clone());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while dynamic join ---- :", e);
        }                
        return selectQuery;
    }

    /**
     * Combines request parameters, the view name, session state, the current user's roles and the
     * user's scope into one Criteria, and sets it on a query expected to come from
     * fetchAndCacheSelectQuery. Filters are and-ed onto the running criteria one after another,
     * except one scope rule that replaces the criteria. Parse errors in numeric parameters, a
     * malformed domainName and failures from the called helpers all land in the catch block. The
     * superclass setCriteria runs in every case.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        logger.log(Level.FINEST, " --------------------------------- Comes inside setCriteria method ------------------------------------------------------");
        ArrayList collectionIDList = null;
        ArrayList roCollectionList = null;
        boolean isTrashView = false;
        boolean isMCDeploymentView = false;
        try {
            HttpServletRequest request = viewCtx.getRequest();
            collectionIDList = new ArrayList();
            roCollectionList = new ArrayList();
            String configStatus = request.getParameter("configurationStatus");
            String resourceId = request.getParameter("resourceId");
            // A non-numeric customGroupId throws NumberFormatException here, which sends the whole
            // method to the catch block.
            Long customGroupID = request.getParameter("customGroupId") != null ? Long.parseLong(request.getParameter("customGroupId")) : null;
            String scriptId = request.getParameter("scriptId");
            String isFromSpiceworks = request.getParameter("isSpicePlugin");
            Long loginID = SYMClientUtil.getLoginId(request);
            // The login ID from the request drives the role and scope checks. The user ID from the
            // auth API is matched against DCUsersCollectionMapping.DC_USER_ID further down and can
            // be cleared for the global view.
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(); 
            String viewType = request.getParameter("viewType");
            String trashStatus = request.getParameter("trashStatus");
            boolean isAllManagedCompUser = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            logger.log(Level.FINEST, "configurationStatus :" + configStatus);

            Criteria criteria = selectQuery.getCriteria();
            // Every view served here is limited to collections flagged IS_CONFIG_COLLECTION,
            // and-ed onto any criteria the query already had. Starting from this test keeps
            // criteria non-null for the rest of the method.
            Criteria crit1 = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);

            if (criteria != null) {
                criteria = criteria.and(crit1);
            } else {
                criteria = crit1;
            }
            // The view's unique ID is compared case-insensitively, as in fetchAndCacheSelectQuery.
            // It selects the trash and MC deployment behaviour used throughout the method.
            String viewName = viewCtx.getUniqueId();
            if (viewName.equalsIgnoreCase("TrashView")) {
                isTrashView = true;
            } else if (viewName.equalsIgnoreCase("MisconfigDeploymentView")) {
                isMCDeploymentView = true;
            }
            
            // A missing trashStatus defaults to "all". The trash view, or trashStatus "1", selects
            // state 3. CGUsageInConfigView with "all" selects states 3 and 0 through the array
            // form. Every other combination, including "all" in other views, selects state 0.
            if (trashStatus == null) {
                trashStatus = "all";
            }
            if (isTrashView || trashStatus.equalsIgnoreCase("1")) {
                criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 3, 0));
            } else if (viewName.equalsIgnoreCase("CGUsageInConfigView") && trashStatus.equalsIgnoreCase("all")) {
        		criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), new int[] {3, 0}, 8));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, 0));
            }

            // Category "AllColln" limits the list to collections that are not single-config. The
            // same parameter is parsed again below as a colon-separated config ID list for the
            // derived subquery.
            String category = request.getParameter("category");
            if (category != null && category.equals("AllColln")) {
                criteria = criteria.and(new Criteria(Column.getColumn("Collection", "IS_SINGLE_CONFIG"), Boolean.FALSE, 0));
            }

            Criteria statusCriteria = null;
            Column statusColumn = Column.getColumn("CollectionStatus", "STATUS");
            // Each status name maps to a fixed set of CollectionStatus.STATUS codes that are or-ed
            // together; for example, "Executed" matches 4 or 11. An absent or empty
            // configurationStatus adds no filter. An unknown name only logs a warning and also
            // leaves the status unfiltered.
            if (configStatus != null && !configStatus.equals("")) {
                if (configStatus.equals("InProgress")) {
                    statusCriteria = new Criteria(statusColumn, 3, 0);
                    statusCriteria = statusCriteria.or(new Criteria(statusColumn, 10, 0));
                } else if (configStatus.equals("Draft")) {
                    statusCriteria = new Criteria(statusColumn, 1, 0);
                    statusCriteria = statusCriteria.or(new Criteria(statusColumn, 9, 0));
                    statusCriteria = statusCriteria.or(new Criteria(statusColumn, 25, 0));
                    statusCriteria = statusCriteria.or(new Criteria(statusColumn, 15, 0));
                    statusCriteria = statusCriteria.or(new Criteria(statusColumn, 13, 0));
                    statusCriteria = statusCriteria.or(new Criteria(statusColumn, 14, 0));
                } else if (configStatus.equals("Executed")) {
                    statusCriteria = new Criteria(statusColumn, 4, 0);
                    statusCriteria = statusCriteria.or(new Criteria(statusColumn, 11, 0));
                } else if (configStatus.equals("Deployed")) {
                    statusCriteria = new Criteria(statusColumn, 2, 0);
                } else if (configStatus.equals("Suspended")) {
                    statusCriteria = new Criteria(statusColumn, 5, 0);
                } else if (configStatus.equals("RetryInProgress")) {
                    statusCriteria = new Criteria(statusColumn, 16, 0);
            	} else if (configStatus.equals("Expired")) {
                    statusCriteria = new Criteria(statusColumn, 75, 0);
                } else {
                    logger.log(Level.WARNING, "Invalid installation status!!!");
                }
            }
            if (statusCriteria != null) {
                criteria = criteria.and(statusCriteria);
            }
            Criteria resCriteria = null;
            Column resColumn = Column.getColumn("CollnToResources", "RESOURCE_ID");
            // A resourceId adds the CollnToResources join and an equality test on RESOURCE_ID.
            // This is the only place that join is added, so without a resourceId the table is not
            // joined here.
            if (resourceId != null && !resourceId.equals("")) {
                resCriteria = new Criteria(resColumn, resourceId, 0);
            }
            if (resCriteria != null && criteria != null) {
                selectQuery.addJoin(new Join("Collection", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
                criteria = criteria.and(resCriteria);
                // For users who do not manage all computers, outside the scope view, the resource
                // is checked against the user's mapped resources. If the filter returns an empty
                // list, COLLECTION_ID -1 is and-ed on, the same restriction the catch block uses.
                // A non-numeric resourceId fails in parseLong and goes to the catch.
                if (!isAllManagedCompUser && (viewType == null || !viewType.equals("scopetype"))) {
	                Long resID = Long.parseLong(resourceId);
	                List<Long> resList = new ArrayList<Long>();
	                resList.add(resID);
	                List<Long> resListResult = DCCoreUserUtil.filterUserMappedResources(resList, loginID);
	                if (resListResult.isEmpty()) {
	                    criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), -1, 0));
	                }
                }
            }
            // The custom group filter applies only to CGUsageInConfigView and needs
            // FilterComponentValue to be part of the query.
            if (viewName.equalsIgnoreCase("CGUsageInConfigView") && customGroupID != null) {
            	Criteria cgCriteria = new Criteria(Column.getColumn("FilterComponentValue", "ID"), customGroupID, 0);
            	criteria = criteria.and(cgCriteria);
			}
				
            HttpSession session = request.getSession();
            String domainName = request.getParameter("domainName");
            logger.log(Level.FINEST, "domain name :" + domainName);

            // domainName has the form type:DC:name. Example: "DN:DC:CORP" gives type "DN" and
            // filters Filter.DOMAIN_NETBIOS_NAME on "CORP". A value without ":DC:" splits into one
            // element, env[1] throws, and the catch takes over.
            if (domainName != null && (!domainName.equals("")) && (!domainName.equals("All"))) {
                String[] env = domainName.split(":DC:");
                String type = env[0];
                String name = env[1];
                if (type.equals("DN")) {
                    Criteria domainCriteria = new Criteria(Column.getColumn("Filter", "DOMAIN_NETBIOS_NAME"), name, 0);
                    criteria = criteria.and(domainCriteria);
                } else {

                    // Any type other than DN is read as a remote office, optionally written as
                    // name::id. Example: "Branch1::42" tests FILTER_TYPE_VALUE against "Branch1"
                    // for filter types 3 or 4, or against "42" for types 5 or 6, and a match on
                    // either side passes. Without "::" the ID part stays empty.
                    String remoteOffName = name;
                    String remoteOffId = "";
                    if (name.contains("::")) {
                        String[] roName = name.split("::");
                        remoteOffName = roName[0];
                        remoteOffId = roName[1];
                    }
                    Criteria branchCriteria = new Criteria(Column.getColumn("Filter", "FILTER_TYPE_VALUE"), remoteOffName, 2, false);
                    Criteria envCriteria = new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 3, 0);
                    envCriteria = envCriteria.or(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 4, 0));

                    Criteria branchIdCriteria = new Criteria(Column.getColumn("Filter", "FILTER_TYPE_VALUE"), remoteOffId.toString(), 2, false);
                    Criteria envIdCriteria = new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 5, 0);
                    envIdCriteria = envIdCriteria.or(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 6, 0));

                    branchCriteria = branchCriteria.and(envCriteria);
                    branchIdCriteria = branchIdCriteria.and(envIdCriteria);
                    criteria = criteria.and(branchCriteria.or(branchIdCriteria));
                }
            }
            String configurationType = request.getParameter("configurationType");
            logger.log(Level.FINEST, "configurationType :" + configurationType);
            // configurationType must parse as an integer. Any other value except empty or "All"
            // throws in Integer.valueOf and reaches the catch.
            if (configurationType != null && (!configurationType.equals("")) && (!configurationType.equals("All"))) {
                Criteria configTypeCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_TYPE"), Integer.valueOf(configurationType), 0);
                criteria = criteria.and(configTypeCriteria);
            }
            // configAge picks an interval array from ConfigCoreUtil. "less_eq_30" and "gt_90"
            // compare CREATION_TIME with interval[0] using comparators 4 and 7. "30_to_60" and
            // "60_to_90" pass {interval[1], interval[0]} as a pair with comparator 14, so the
            // element order of the array matters. A key missing from the map, or present but not
            // one of these four, adds no filter.
            String configAge = request.getParameter("configAge");
            if (configAge != null && (!configAge.equals(""))) {
            	ConfigCoreUtil util = new ConfigCoreUtil();
            	Map<String, long[]> intervals = util.getTimeIntervalSplitMap();
                long[] interval = intervals.get(configAge);
                if (interval != null) {
                    Criteria releaseCrit = null;
                    if (configAge.equals("less_eq_30")) {
                        releaseCrit = new Criteria(new Column("Collection", "CREATION_TIME"), interval[0], 4);
                    } else if (configAge.equals("30_to_60") || configAge.equals("60_to_90")) {
                        releaseCrit = new Criteria(new Column("Collection", "CREATION_TIME"), new Long[]{interval[1], interval[0]}, 14);
                    } else if (configAge.equals("gt_90")) {
                        releaseCrit = new Criteria(new Column("Collection", "CREATION_TIME"), interval[0], 7);
                    }
                    if (releaseCrit != null) {
                        criteria = criteria.and(releaseCrit);
                    }

                }

            }

            String platFormID = request.getParameter("platFormID");
            if (platFormID != null && (!platFormID.equals("")) && (!platFormID.equals("-1"))) {
                Criteria crit = new Criteria(Column.getColumn("Collection", "PLATFORM_ID"), platFormID, 0);
                criteria = criteria.and(crit);
            }

            // The view choice comes from configurationViewByUser. The trash view and
            // CGUsageInConfigView force globalview and globaltype, so they can list every user's
            // collections when the global rule below allows it.
            String viewname = request.getParameter("configurationViewByUser");
            if (isTrashView || viewName.equalsIgnoreCase("CGUsageInConfigView")) {
                viewname = "globalview";
                viewType = "globaltype";
            }

            String selectcfgview = null;
            if (session != null) {
                selectcfgview = (String) session.getAttribute("selectcfgview");
            }
            // Outside plugin requests, the request value and the session attribute selectcfgview
            // are reconciled. A missing request value falls back to the session, a missing session
            // value is filled from the request, and if both are missing both become myview without
            // touching the session. If they differ, the request value is stored in the session and
            // saved as the CONFIGURATION_VIEW setting, except in the trash view, whose forced
            // globalview therefore leaves the stored choice alone. Plugin requests skip all of
            // this, so viewname can stay null.
            if (isFromSpiceworks == null || (!isFromSpiceworks.equalsIgnoreCase("true"))) {
                if (viewname == null && selectcfgview != null) {
                    viewname = selectcfgview;
                } else if (selectcfgview == null && viewname != null) {
                    selectcfgview = viewname;
                    session.setAttribute("selectcfgview", selectcfgview);
                } else if (selectcfgview == null && viewname == null) {
                    selectcfgview = "myview";
                    viewname = "myview";
                }

                if (!isTrashView && !selectcfgview.equals(viewname)) {
                    session.setAttribute("selectcfgview", viewname);
                    DCCoreUserHandler.updateUserSettings(userID, "CONFIGURATION_VIEW", viewname);
                }
            }
            
            // Publishes adminUserList, excludecollID and excludeROCGUserID as request attributes.
            // The scope criteria below repeat the same lookups rather than reading these
            // attributes back.
            setscopeDetails(loginID,userID,request);
            boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
            boolean isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
            
            String userName = "";
            // Only the scope view applies these filters. userName must match AaaUser.FIRST_NAME
            // exactly, so the query needs that table.
            if(viewType!=null && viewType.equals("scopetype")){
            	
            	if(request.getParameter("userName")!=null)
            	{
            		userName = request.getParameter("userName");
            		Criteria userNameCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, 0); 
            		criteria = criteria.and(userNameCrit);
            	}
            	
    	        // The user IDs of All_Managed_Computer logins feed a comparator 9 test on
    	        // DC_USER_ID. That is the comparator this method uses to exclude MC configs, so
    	        // collections owned by those users are left out.
    	        ArrayList adminLoginList = DCCoreUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
    	        ArrayList adminUserList = getUserIDforLogin(adminLoginList);
    	        Criteria adminAllMCCriteria = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), adminUserList.toArray(), 9);
    	        // A custom-group user adds the FilterToCustomGroupMap join and excludes several
    	        // sets: collections of custom groups not mapped to this login, remote-office
    	        // collections whose owner has no login, owners mapped to remote offices, and this
    	        // user's collections whose filters have no custom group mapping. A user with both
    	        // mappings passes through both blocks, so both joins and both sets of exclusions
    	        // apply.
    	        if(isTechMapWithCG){
    	        	
                    selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
    	        	collectionIDList = getExcludeCollectionIDForCGScopeView(loginID,false);
    	        	// Appends to collectionIDList in place, so one exclusion list carries both
    	        	// lookups.
    	        	getCollectionIDForDeletedUser("FilterToRemoteOfficeMap",collectionIDList);
    	        	ArrayList colllist = getCollectionIDsforDeletedCG(userID);
    	        	roCollectionList = getScopeMappedUserIDs("UserRemoteOfficeMapping");
	            	
    	        	Criteria excludeRemoteOfficeCfg = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), roCollectionList.toArray(), 9);
    	        	Criteria delCG = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), colllist.toArray(), 9);
    	        	Criteria excludeOutOfScopCollectionlist = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIDList.toArray(), 9);
    
    	        	criteria = criteria.and(adminAllMCCriteria).and(excludeRemoteOfficeCfg).and(delCG).and(excludeOutOfScopCollectionlist);
    		         
    	        }
    	        if(isTechMapWithRO){
    	        	
                    // Mirrors the custom-group block, with the roles of the two mapping tables
                    // swapped.
                    selectQuery.addJoin(new Join("FilterToCollection", "FilterToRemoteOfficeMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
                    collectionIDList = getCollectionIDForROScopeView(loginID,false);
	            	getCollectionIDForDeletedUser("FilterToCustomGroupMap",collectionIDList);
	            	roCollectionList = getScopeMappedUserIDs("UserCustomGroupMapping");
	            	ArrayList colllist = getCollectionIDsforDeletedRO(userID);
	            	
	            	Criteria excludeRemoteOfficeCfg = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), roCollectionList.toArray(), 9);
	            	Criteria excludeOutOfScopCollectionlist = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIDList.toArray(), 9);
	            	Criteria delCG = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), colllist.toArray(), 9);

    	        	criteria = criteria.and(adminAllMCCriteria).and(excludeRemoteOfficeCfg).and(delCG).and(excludeOutOfScopCollectionlist);

    	        }

            }
            
            // A login with no custom group mapping, no remote office mapping and no all-computers
            // role has its criteria replaced, not and-ed, by COLLECTION_ID -1. Every earlier
            // filter is dropped, and the filters below are and-ed onto this one.
            if(!isTechMapWithCG && !isTechMapWithRO && !isAllManagedCompUser) {
            	criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), -1, 0);
            }
            // With globalview, either the Common_Write role or the task sharing setting removes
            // the per-user filter. Otherwise DC_USER_ID must equal the current user ID, as it
            // always must for plugin requests that left viewname null.
            List roles = DCApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
            boolean isAdmin = roles.contains("Common_Write");
            if (viewname != null && viewname.equals("globalview") && (SYMClientUtil.getTaskSharingSetting() || isAdmin)) {
                userID = null;
            }
            if (userID != null) {
                Column userColumn = Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID");
                Criteria userViewCrit = new Criteria(userColumn, userID, 0);
                criteria = criteria.and(userViewCrit);
            }
			// Any non-empty SW_TAB limits the list to config IDs 124, 451 or 803.
			String swTab = request.getParameter("SW_TAB");
            if(swTab!=null && !swTab.equals("")) {
                Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");
                Criteria configCatCriteria = new Criteria(collectionColumn, 124, 0);
                Criteria configCatCriteria1 = new Criteria(collectionColumn, 451, 0);
                Criteria configCatCriteria2 = new Criteria(collectionColumn, 803, 0);
                criteria = criteria.and(configCatCriteria.or(configCatCriteria1).or(configCatCriteria2));
            }
			
			// The Configurations filter needs both the patch and the vulnerability read roles, and
			// its criteria come from MCUtil. A Configurations value turns off the PATCH_TAB filter
			// and the default MC-config exclusion below even when those roles are missing.
			boolean patchRead = roles.contains("PatchMgmt_Read");
			boolean vmpRead = roles.contains("VulnerabilityMgmt_Read");
			String configurationFilter = request.getParameter("Configurations");
			if(configurationFilter!=null && !configurationFilter.equals("") && patchRead && vmpRead){
				Criteria filterCriteria = MCUtil.getInstance().getConfigurationFilterCriteria(configurationFilter);
                criteria = criteria.and(filterCriteria);
			} 

            String patchTab = request.getParameter("PATCH_TAB");
            String vulTab = request.getParameter("VUL_TAB");
            // Built once and reused by the trash patch-tab branch and by the MC-only branch below.
            Criteria misConfigCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_ID"), CollectionUtil.MC_CONFIGS.toArray(), 8);
            // PATCH_TAB, with PatchMgmt_Read and no Configurations parameter, limits the list to
            // config IDs 151, 401, 153 and 800, plus 110 when isPMP is true. In the trash view
            // with VUL_TAB and the vulnerability read role, MC configs are or-ed in as well.
            if(patchTab!=null && !patchTab.equals("") && patchRead && configurationFilter == null) {
                Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");
                Criteria configCatCriteria = new Criteria(collectionColumn, 151, 0);
                Criteria configCatCriteria2 = new Criteria(collectionColumn, 401, 0);
				Criteria configCatCriteria3 = new Criteria(collectionColumn, 153, 0);
				Criteria configCatCriteria4 = new Criteria(collectionColumn, 800, 0);
                if (CustomerInfoUtil.isPMP()) {
                    configCatCriteria4 = configCatCriteria4.or(new Criteria(collectionColumn, 110, 0));
                } 
                if (isTrashView && vulTab != null && !vulTab.equals("") && vmpRead) {
                    criteria = criteria.and(configCatCriteria.or(configCatCriteria2).or(configCatCriteria3).or(configCatCriteria4).or(misConfigCriteria));
                } else {
                	criteria = criteria.and(configCatCriteria.or(configCatCriteria2).or(configCatCriteria3).or(configCatCriteria4));
                }
            }
            
            // There are three outcomes. The MC deployment view, or VUL_TAB without PATCH_TAB for a
            // vulnerability reader, keeps only MC configs. A request with none of VUL_TAB,
            // PATCH_TAB, SW_TAB or Configurations drops MC configs. Any other mix, such as VUL_TAB
            // for a user without the vulnerability read role, applies neither test here.
            if(isMCDeploymentView || (vulTab != null && patchTab == null && vmpRead)) {
            	criteria = criteria.and(misConfigCriteria);
            } else if(vulTab == null && patchTab == null && swTab == null && configurationFilter == null) {
            	//Exculding MC configs while fetching other created configs
			   	Criteria excludeMCConfigCriteria= new Criteria(Column.getColumn("Configuration", "CONFIG_ID"), CollectionUtil.MC_CONFIGS.toArray(), 9);
				    criteria = criteria.and(excludeMCConfigCriteria);
            }
            
            // Any VUL_TAB, whatever the roles, excludes collection configs and software deployment
            // configs. For isPMP with patch read, 110 is taken out of the exclusion list, so those
            // configs stay visible.
            if (vulTab != null) {
                Criteria excludeConfigCriteria = null;
                if (CustomerInfoUtil.isPMP() && patchRead) {
                    // The list is copied so that removing 110 does not change
                    // CollectionUtil.COLLECTION_CONFIGS itself. The Object cast selects
                    // remove(Object); without it, remove(int) would try to delete the element at
                    // index 110.
                    ArrayList pmpUser = new ArrayList(CollectionUtil.COLLECTION_CONFIGS);
                    pmpUser.remove((Object) 110);
                    excludeConfigCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_ID"), pmpUser.toArray(), 9);
                }
                if (excludeConfigCriteria == null) {
                    excludeConfigCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_ID"), CollectionUtil.COLLECTION_CONFIGS.toArray(), 9);
                }
                Criteria excludeSDCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_ID"), CollectionUtil.SD_CONFIGS.toArray(), 9);
                criteria = criteria.and(excludeConfigCriteria.and(excludeSDCriteria));
            }
            
            Criteria categCrit = null;
            // A category other than All or AllColln is read as colon-separated config IDs.
            // Example: "12:45:7" becomes {12, 45, 7}, which is matched against
            // ConfigData.CONFIG_ID inside the derived subquery, not in the outer query. A
            // non-numeric piece throws and reaches the catch.
            if (category != null && !category.equalsIgnoreCase("All") && !category.equals("AllColln")) {
                String[] categArray = category.split(":");
                Integer[] configIDArray = new Integer[categArray.length];
                for (int i = 0; i < categArray.length; i++) {
                    configIDArray[i] = Integer.parseInt(categArray[i]);
                }
                categCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configIDArray, 8);
            }

            Criteria scriptCrit = null;
            // scriptId restricts the subquery to the config data IDs ConfigCoreUtil returns for
            // that script. A non-numeric value throws in parseLong.
            if (scriptId != null) {
                Long scriId = Long.parseLong(scriptId);
                scriptCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), ConfigCoreUtil.getScriptConfigDataIds(scriId).toArray(), 8);
            }

            List derivedTables = selectQuery.getDerivedTables();
            for (Object objTable : derivedTables) {
                if (objTable instanceof DerivedTable) {
                    DerivedTable dtable = (DerivedTable) objTable;
                    // Only the derived table aliased in fetchAndCacheSelectQuery is touched. The
                    // script criteria is and-ed with the category criteria. For "All" and
                    // "AllColln", categCrit is null and is still passed in.
                    if (dtable.getTableAlias().equals("CfgDataToCollection")) {
                        // setCriteria on the subquery replaces its criteria rather than adding to
                        // them. The subquery built in fetchAndCacheSelectQuery sets none, so
                        // nothing of its own is lost.
                        SelectQuery subQuery = (SelectQuery) dtable.getSubQuery();
                        if (categCrit != null || (category != null && (category.equalsIgnoreCase("All") || category.equals("AllColln")))) {
                            subQuery.setCriteria(categCrit);
                        }
                        if (scriptCrit != null) {
                            subQuery.setCriteria(DBUtil.andCriteria(categCrit, scriptCrit));
                        }
                    }
                }
            }
            boolean sdRead = roles.contains("SWDeploy_Read");
            boolean configRead = roles.contains("Configurations_Read");
            boolean configFeatureRead = roles.contains("ConfigFeaturesCommon_Read");
            Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");
            String reportModule = request.getParameter("reportModule");
            boolean reportRead = roles.contains("Report_Read");

            // These role exclusions apply only to logins without ConfigFeaturesCommon_Read.
            // Without patch read, config IDs 151, 401, 153 and 800 are hidden; 110 is not in that
            // list. Without software deployment read, SD configs are hidden. Without
            // Configurations_Read, collection configs are hidden, and 110 is kept for isPMP patch
            // readers as in the VUL_TAB block.
            if (!configFeatureRead) {
                if (!patchRead) {
                    Criteria excludePatchConfCrit = new Criteria(collectionColumn, new Integer[]{151, 401, 153, 800}, 9);
                    criteria = criteria.and(excludePatchConfCrit);
                }
                if (!sdRead) {
                    Criteria excludeSDConfCrit = new Criteria(collectionColumn, CollectionUtil.SD_CONFIGS.toArray(), 9);
                    criteria = criteria.and(excludeSDConfCrit);
                }
                Criteria excludeConfCrit = null;
                if (!configRead) {
                    if (CustomerInfoUtil.isPMP() && patchRead) {
                        ArrayList pmpUser = new ArrayList(CollectionUtil.COLLECTION_CONFIGS);
                        pmpUser.remove((Object) 110);
                        excludeConfCrit = new Criteria(Column.getColumn("Configuration", "CONFIG_ID"), pmpUser.toArray(), 9);
                    }
                    if (excludeConfCrit == null) {
                        excludeConfCrit = new Criteria(collectionColumn, CollectionUtil.COLLECTION_CONFIGS.toArray(), 9);
                    }
                    criteria = criteria.and(excludeConfCrit);
                }

            }
            // Plugin requests are limited to the TICKET_ID given in ticketID, which needs the join
            // added under the same flag in fetchAndCacheSelectQuery. A missing ticketID still
            // builds the criterion, with a null value.
            if (isFromSpiceworks != null && isFromSpiceworks.equalsIgnoreCase("true")) {
                String ticketId = request.getParameter("ticketID");
                Criteria spwTicketCriteria = new Criteria(Column.getColumn("IntegrationTicketCollnMapping", "TICKET_ID"), ticketId, 0);
                criteria = criteria.and(spwTicketCriteria);
            }
            logger.log(Level.FINEST, "final criteria in ViewConfigTableRetrieverAction :" + criteria);
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            selectQuery.setDistinct(true);
            // The SQL text is produced through RelationalAPI on every call, because the message is
            // concatenated before the logger checks the FINE level.
            logger.log(Level.FINE, "##INSIDE setCriteria method.., Unique id :" + viewCtx.getUniqueId() + " \n selectQuery : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while setting criteria for group report  ", ex);
            // Any failure replaces the criteria with COLLECTION_ID -1, discarding whatever was set
            // before, and the superclass setCriteria still runs afterwards.
            selectQuery.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), -1, 0));
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    
    /**
     * Computes three scope lists and stores them as request attributes: user IDs of
     * All_Managed_Computer logins, collection IDs to exclude, and user IDs mapped through the
     * other scope table. When the login has a custom group or remote office mapping, collections
     * whose filters have neither mapping are merged into the exclusion list without duplicates. A
     * login with neither mapping gets empty exclusion lists, but adminUserList is still filled.
     */
    @Deprecated
	public void setscopeDetails(Long loginID,Long userID, HttpServletRequest request) {
		
        ArrayList adminLoginList = DCCoreUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
        ArrayList adminUserList = getUserIDforLogin(adminLoginList);
        boolean isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
        boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
        ArrayList collectionIDList =  new ArrayList();
        ArrayList colllist =  new ArrayList();
        ArrayList roCGCollectionList = new ArrayList();
        if(isTechMapWithCG){
        	
        	collectionIDList = getExcludeCollectionIDForCGScopeView(loginID,false);
        	getCollectionIDForDeletedUser("FilterToRemoteOfficeMap",collectionIDList);
        	colllist = getCollectionIDsforDeletedCG(userID);
        	roCGCollectionList = getScopeMappedUserIDs("UserRemoteOfficeMapping");
        	
        }
        if(isTechMapWithRO){
        	collectionIDList = getCollectionIDForROScopeView(loginID,false);
        	getCollectionIDForDeletedUser("FilterToCustomGroupMap",collectionIDList);
        	roCGCollectionList = getScopeMappedUserIDs("UserCustomGroupMapping");
        	colllist =  getCollectionIDsforDeletedRO(userID);
        	
        }
        if(isTechMapWithCG || isTechMapWithRO){
        	ArrayList adminCollIDList = getAdminCollID();
	        for(Object collnID:adminCollIDList){
	        	if(!colllist.contains((Long)collnID)){
	        		colllist.add((Long)collnID);
	        	}
	        }
        }
        collectionIDList.addAll(colllist);
		request.setAttribute("adminUserList", adminUserList);
		request.setAttribute("excludecollID", collectionIDList);
		request.setAttribute("excludeROCGUserID", roCGCollectionList);
	}
    /**
     * Runs the same lookups as the request variant and writes them into scopeDetails under the
     * same three keys. Here the admin-created collections are merged whenever the login does not
     * manage all computers, not when it has a mapping. A login with no mapping and no
     * all-computers role therefore still gets them in excludecollID.
     */
    public void setscopeDetails(Long loginID,Long userID, HashMap scopeDetails) {
		
        ArrayList adminLoginList = DCCoreUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
        ArrayList adminUserList = getUserIDforLogin(adminLoginList);
        boolean isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
        boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
        ArrayList collectionIDList =  new ArrayList();
        ArrayList colllist =  new ArrayList();
        ArrayList roCGCollectionList = new ArrayList();
        if(isTechMapWithCG){
        	
        	collectionIDList = getExcludeCollectionIDForCGScopeView(loginID,false);
        	getCollectionIDForDeletedUser("FilterToRemoteOfficeMap",collectionIDList);
        	colllist = getCollectionIDsforDeletedCG(userID);
        	roCGCollectionList = getScopeMappedUserIDs("UserRemoteOfficeMapping");
        	
        }
        if(isTechMapWithRO){
        	collectionIDList = getCollectionIDForROScopeView(loginID,false);
        	getCollectionIDForDeletedUser("FilterToCustomGroupMap",collectionIDList);
        	roCGCollectionList = getScopeMappedUserIDs("UserCustomGroupMapping");
        	colllist =  getCollectionIDsforDeletedRO(userID);
        	
        }
        if(!DCCoreUserHandler.isUserManagingAllComputers(loginID)){
        	ArrayList adminCollIDList = getAdminCollID();
	        for(Object collnID:adminCollIDList){
	        	if(!colllist.contains((Long)collnID)){
	        		colllist.add((Long)collnID);
	        	}
	        }
        }
        collectionIDList.addAll(colllist);
        scopeDetails.put("adminUserList", adminUserList);
        scopeDetails.put("excludecollID", collectionIDList);
        scopeDetails.put("excludeROCGUserID", roCGCollectionList);
	}
    /**
     * Collects, without duplicates, the collections mapped to the given DC user whose filters have
     * no FilterToCustomGroupMap row, found by requiring that table's FILTER_ID to be null. Each
     * COLLECTION_ID is read as a Long. Failures are logged, and whatever was collected before the
     * failure is returned.
     */
    public ArrayList getCollectionIDsforDeletedCG(Long dcuserID) {
		ArrayList alist = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("DCUsersCollectionMapping"));
	        query.addJoin(new Join("DCUsersCollectionMapping","FilterToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},2));
	        query.addJoin(new Join("FilterToCollection","FilterToCustomGroupMap",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},1));
	       
	        Column selCol = new Column("DCUsersCollectionMapping", "COLLECTION_ID");
	 		query.addSelectColumn(selCol);
	 		
            Criteria criteria = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), dcuserID, 0);
            Criteria filterCrit = new Criteria(Column.getColumn("FilterToCustomGroupMap", "FILTER_ID"), null, 0);
            
            criteria = criteria.and(filterCrit);
            query.setCriteria(criteria);
          
            DataObject dobj = SyMUtil.getPersistence().get(query);
	 		
	 		if(!dobj.isEmpty()){
	 			Iterator iter = dobj.getRows("DCUsersCollectionMapping");
	 			while(iter.hasNext()){
	 				 Row row = (Row)iter.next();
	 				 Long collectionID   = (Long)row.get("COLLECTION_ID");
	 				 if(!alist.contains(collectionID)){
	 					 alist.add(collectionID);
	 				 }
	 			}
	 			
	 		}
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while getting collectionId for deleted CG...  ",e);
		}
		return alist;
	}

	/**
	 * Works like the custom-group variant, with FilterToRemoteOfficeMap as the table whose missing
	 * row marks a collection.
	 */
	public ArrayList getCollectionIDsforDeletedRO(Long dcuserID) {
		ArrayList alist = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("DCUsersCollectionMapping"));
	        query.addJoin(new Join("DCUsersCollectionMapping","FilterToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},2));
	        query.addJoin(new Join("FilterToCollection","FilterToRemoteOfficeMap",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},1));
	       
	        Column selCol = new Column("DCUsersCollectionMapping", "COLLECTION_ID");
	 		query.addSelectColumn(selCol);
	 		
            Criteria criteria = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), dcuserID, 0);
            Criteria filterCrit = new Criteria(Column.getColumn("FilterToRemoteOfficeMap", "FILTER_ID"), null, 0);
            
            criteria = criteria.and(filterCrit);
            query.setCriteria(criteria);
          
            DataObject dobj = SyMUtil.getPersistence().get(query);
	 		
	 		if(!dobj.isEmpty()){
	 			Iterator iter = dobj.getRows("DCUsersCollectionMapping");
	 			while(iter.hasNext()){
	 				 Row row = (Row)iter.next();
	 				 Long collectionID   = (Long)row.get("COLLECTION_ID");
	 				if(!alist.contains(collectionID)){
	 					 alist.add(collectionID);
	 				 }
	 			}
	 			
	 		}
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while getting collectionId for deleted CG...  ",e);
		}
		return alist;
	}
	
	/**
	 * Collects collections whose filters have neither a remote office nor a custom group mapping,
	 * found by requiring both BRANCH_OFFICE_ID and GROUP_RESOURCE_ID to be null. FILTER_ID is
	 * selected as well, so distinct rows can repeat a collection, and the contains check drops the
	 * repeats.
	 */
	public ArrayList getAdminCollID() {
		
		ArrayList collList = new ArrayList();
		ArrayList list = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("FilterToCollection"));
	        query.addJoin(new Join("FilterToCollection","FilterToRemoteOfficeMap",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},1));
	        query.addJoin(new Join("FilterToCollection","FilterToCustomGroupMap",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},1));
	        
	 	
	 		Column selColumn1 = new Column("FilterToCollection", "COLLECTION_ID");
	 		Column selColumn2 = new Column("FilterToCollection", "FILTER_ID");
	 		query.addSelectColumn(selColumn1);
	 		query.addSelectColumn(selColumn2);
	 		
            Criteria roCriteria =new Criteria(Column.getColumn("FilterToRemoteOfficeMap", "BRANCH_OFFICE_ID"), null, 0);
            Criteria cgCriteria =new Criteria(Column.getColumn("FilterToCustomGroupMap", "GROUP_RESOURCE_ID"), null, 0);
            query.setCriteria(roCriteria.and(cgCriteria));
            query.setDistinct(true);
            
	 		DataObject collIDDO = SyMUtil.getPersistence().get(query);
	 		
	 		if(!collIDDO.isEmpty()){
	 			Iterator iter = collIDDO.getRows("FilterToCollection");
	 			while(iter.hasNext()){
	 				 Row row = (Row)iter.next();
	 				 Long collectionID   = (Long)row.get("COLLECTION_ID");
	 				 if(!collList.contains(collectionID)){
	 					 collList.add(collectionID);
	 				 }
	 			}
	 			
	 		}
	 		// The list is passed as a log parameter; the message text itself has no placeholder
	 		// for it.
	 		logger.log(Level.INFO, "Admin created colection ID list", collList);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while getting collectionId for deleted CG...  ",e);
		}
		return collList;
		
	}
	/**
	 * Returns the USER_ID of each login present in the given mapping table, without duplicates.
	 * For UserCustomGroupMapping only groups of GROUP_TYPE 1 or 2 count. Any other table name is
	 * used as given, with only the AaaLogin join. The local named collectionID holds user IDs.
	 * Failures are logged with the message only.
	 */
	public ArrayList getScopeMappedUserIDs(String mappingTableName) {
		ArrayList arrList = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(new Table(mappingTableName));
	        query.addJoin(new Join(mappingTableName,"AaaLogin",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},2));
	        if(mappingTableName.equals("UserCustomGroupMapping")){
	        	query.addJoin(new Join("UserCustomGroupMapping","CustomGroup",new String[]{"GROUP_RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
			 	Criteria crit=new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"),new Integer[]{1,2},8);
			 	query.setCriteria(crit);
	        }
	 		query.addSelectColumn(new Column("AaaLogin", "*"));
	 		DataObject dobj = SyMUtil.getPersistence().get(query);
	 		if(!dobj.isEmpty()){
	 			Iterator iter = dobj.getRows("AaaLogin");
	 			while(iter.hasNext()){
	 				 Row row = (Row)iter.next();
	 				 Long collectionID   = (Long)row.get("USER_ID");
	 				 if(!arrList.contains(collectionID)){
	 					arrList.add(collectionID);
	 				 }
	 			}
	 			
	 		}
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while getting collectionId for scope view ...  ", e.getMessage());
		}
		return arrList;
	}
	/**
	 * The userID parameter is compared with UserCustomGroupMapping.LOGIN_ID, and the callers here
	 * pass a login ID. The login's group resource IDs form a derived table joined with type 1, and
	 * the null test on its GROUP_RESOURCE_ID keeps collections of custom groups this login is not
	 * mapped to. With isApd, a TaskToCollection join on COLLECTION_ID is added.
	 */
	public ArrayList getExcludeCollectionIDForCGScopeView(Long userID, boolean isApd) {
		
		ArrayList arrList = new ArrayList();
		try {
	 		SelectQuery subSQ  = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
	        subSQ.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"));
	        Criteria userCrit = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), userID, 0);
	        subSQ.setCriteria(userCrit);
	        DerivedTable dtab = new DerivedTable("UserCustomGroupMapping", subSQ);
		
			SelectQuery query = new SelectQueryImpl(new Table("FilterToCustomGroupMap"));
	        query.addJoin(new Join(Table.getTable("FilterToCustomGroupMap"), dtab, new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 1));
	        query.addJoin(new Join("FilterToCustomGroupMap","FilterToCollection",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},2));
	        query.addJoin(new Join("FilterToCollection","Collection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},2));
	        Criteria taskCriteria = null;
	        if(isApd ){
				query.addJoin(new Join("Collection","TaskToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},2));
			}
	        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID","COLLECTION_ID"));
	        Criteria criteria = new Criteria(Column.getColumn(dtab.getTableAlias(), "GROUP_RESOURCE_ID","GROUP_RESOURCE_ID"), null, 0);
            query.setCriteria(criteria);
	        
	 		DataObject dobj = SyMUtil.getPersistence().get(query);
	 		if(!dobj.isEmpty()){
	 			Iterator iter = dobj.getRows("Collection");
	 			while(iter.hasNext()){
	 				 Row row = (Row)iter.next();
	 				 Long collectionID   = (Long)row.get("COLLECTION_ID");
	 				 if(!arrList.contains(collectionID)){
	 					arrList.add(collectionID);
	 				 }
	 			}
	 		}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while getting collectionId for scope view ...  ", e);
		}
		return arrList;
	}
	
	/**
	 * Counterpart of the exclude lookup. The derived table is joined with type 2 and no null test
	 * is applied, giving the collections of custom groups mapped to the login.
	 */
	public ArrayList getIncludeCollectionIDForCGScopeView(Long userID, boolean isApd) {
		
		ArrayList arrList = new ArrayList();
		try {
	 		SelectQuery subSQ  = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
	        subSQ.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"));
	        Criteria userCrit = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), userID, 0);
	        subSQ.setCriteria(userCrit);
	        DerivedTable dtab = new DerivedTable("UserCustomGroupMapping", subSQ);
		
			SelectQuery query = new SelectQueryImpl(new Table("FilterToCustomGroupMap"));
	        query.addJoin(new Join(Table.getTable("FilterToCustomGroupMap"), dtab, new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
	        query.addJoin(new Join("FilterToCustomGroupMap","FilterToCollection",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},2));
	        query.addJoin(new Join("FilterToCollection","Collection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},2));
	        if(isApd){
				query.addJoin(new Join("Collection","TaskToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},2));
			}
	        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID","COLLECTION_ID"));
			
	 		DataObject dobj = SyMUtil.getPersistence().get(query);
	 		if(!dobj.isEmpty()){
	 			Iterator iter = dobj.getRows("Collection");
	 			while(iter.hasNext()){
	 				 Row row = (Row)iter.next();
	 				 Long collectionID   = (Long)row.get("COLLECTION_ID");
	 				 if(!arrList.contains(collectionID)){
	 					arrList.add(collectionID);
	 				 }
	 			}
	 		}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while getting collectionId for scope view ...  ", e);
		}
		return arrList;
	}
	
	/**
	 * Remote-office form of the custom-group exclude lookup. It takes BRANCH_OFFICE_ID from
	 * UserRemoteOfficeMapping for the login, and the null test keeps collections of branch offices
	 * not mapped to it.
	 */
	public ArrayList getCollectionIDForROScopeView(Long userID, boolean isApd) {
		
		ArrayList arrList = new ArrayList();
		try {
	 		SelectQuery subSQ  = new SelectQueryImpl(Table.getTable("UserRemoteOfficeMapping"));
	        subSQ.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
	        Criteria userCrit = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), userID, 0);
	        subSQ.setCriteria(userCrit);
	        DerivedTable dtab = new DerivedTable("UserRemoteOfficeMapping", subSQ);
		
			SelectQuery query = new SelectQueryImpl(new Table("FilterToRemoteOfficeMap"));
	        query.addJoin(new Join(Table.getTable("FilterToRemoteOfficeMap"), dtab, new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 1));
	        query.addJoin(new Join("FilterToRemoteOfficeMap","FilterToCollection",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},2));
	        query.addJoin(new Join("FilterToCollection","Collection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},2));
	        Criteria taskCriteria = null;
	        if(isApd ){
				query.addJoin(new Join("Collection","TaskToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},2));
			}
	        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID","COLLECTION_ID"));
	        Criteria criteria = new Criteria(Column.getColumn(dtab.getTableAlias(), "BRANCH_OFFICE_ID","BRANCH_OFFICE_ID"), null, 0);
            query.setCriteria(criteria);
	        
	 		DataObject dobj = SyMUtil.getPersistence().get(query);
	 		if(!dobj.isEmpty()){
	 			Iterator iter = dobj.getRows("Collection");
	 			while(iter.hasNext()){
	 				 Row row = (Row)iter.next();
	 				 Long collectionID   = (Long)row.get("COLLECTION_ID");
	 				 if(!arrList.contains(collectionID)){
	 					arrList.add(collectionID);
	 				 }
	 			}
	 		}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while getting collectionId for scope view ...  ", e);
		}
		return arrList;
	}
	
	/**
	 * Remote-office counterpart of the include lookup, returning collections of branch offices
	 * mapped to the login.
	 */
	public ArrayList getIncludeCollectionIDForROScopeView(Long userID, boolean isApd) {
		
		ArrayList arrList = new ArrayList();
		try {
	 		SelectQuery subSQ  = new SelectQueryImpl(Table.getTable("UserRemoteOfficeMapping"));
	        subSQ.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
	        Criteria userCrit = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), userID, 0);
	        subSQ.setCriteria(userCrit);
	        DerivedTable dtab = new DerivedTable("UserRemoteOfficeMapping", subSQ);
		
			SelectQuery query = new SelectQueryImpl(new Table("FilterToRemoteOfficeMap"));
	        query.addJoin(new Join(Table.getTable("FilterToRemoteOfficeMap"), dtab, new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2));
	        query.addJoin(new Join("FilterToRemoteOfficeMap","FilterToCollection",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},2));
	        query.addJoin(new Join("FilterToCollection","Collection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},2));
	        if(isApd){
				query.addJoin(new Join("Collection","TaskToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},2));
			}
	        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID","COLLECTION_ID"));
			
	 		DataObject dobj = SyMUtil.getPersistence().get(query);
	 		if(!dobj.isEmpty()){
	 			Iterator iter = dobj.getRows("Collection");
	 			while(iter.hasNext()){
	 				 Row row = (Row)iter.next();
	 				 Long collectionID   = (Long)row.get("COLLECTION_ID");
	 				 if(!arrList.contains(collectionID)){
	 					arrList.add(collectionID);
	 				 }
	 			}
	 		}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while getting collectionId for scope view ...  ", e);
		}
		return arrList;
	}
	
	/**
	 * Maps login IDs to user IDs by loading every AaaLogin row and filtering them in memory with a
	 * LOGIN_ID criterion built from the list. Its cost therefore grows with the whole login table,
	 * not with the list size. Results follow the DataObject row order.
	 */
	public ArrayList getUserIDforLogin(ArrayList loginIDList) {
		ArrayList arrList = new ArrayList();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
	        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject dob = SyMUtil.getPersistence().get(selectQuery);
	        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIDList.toArray(), 8);
	        Iterator iter = dob.getRows("AaaLogin",criteria);
	        while(iter.hasNext()){
	        	Row r = (Row)iter.next();
	        	Long userID = (Long)r.get("USER_ID");
	        	arrList.add(userID);
	        	
	        }
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while getting collectionId for scope view ...  ",e);
		}
		return arrList;
	}
	
	/**
	 * Appends to the caller's list, in place and without duplicates, the collections reached
	 * through the given filter mapping table whose DCUsersCollectionMapping owner has no AaaLogin
	 * row, found by a null LOGIN_ID. Nothing is returned. On failure the list keeps its earlier
	 * contents plus any IDs added before the error.
	 */
	public void getCollectionIDForDeletedUser(String mappingTableName, ArrayList colectionIDList) {
		
		try {
			SelectQuery query1 = new SelectQueryImpl(new Table(mappingTableName));
			query1.addJoin(new Join(mappingTableName,"FilterToCollection",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},2));
			query1.addJoin(new Join("FilterToCollection","DCUsersCollectionMapping",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},2));
			query1.addJoin(new Join("DCUsersCollectionMapping","AaaLogin",new String[]{"DC_USER_ID"},new String[]{"USER_ID"},1));
	 	
			query1.addSelectColumn(new Column("DCUsersCollectionMapping", "*"));
			Criteria deleUserCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), null, 0);
			query1.setCriteria(deleUserCrit);
	 		DataObject dobj1 = SyMUtil.getPersistence().get(query1);
	 		
	 		if(!dobj1.isEmpty()){
	 			Iterator iter = dobj1.getRows("DCUsersCollectionMapping");
	 			while(iter.hasNext()){
	 				 Row row = (Row)iter.next();
	 				 Long collectionID   = (Long)row.get("COLLECTION_ID");
	 				 if(!colectionIDList.contains(collectionID)){
	 					colectionIDList.add(collectionID);
	 				 }
	 			}
	 		}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occured while getting collectionId for deleted Users ...  ", ex);
		}
	}
	
}
