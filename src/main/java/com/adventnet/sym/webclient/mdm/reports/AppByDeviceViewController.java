/*
 * Extends an application report view by adding each app's installed-device count:
 * fetchAndCacheSelectQuery takes the framework's query and hands it to
 * addApplicationBySearchViewSubQuery. That method builds a grouped count over installed-app rows,
 * filtered by managed status, customer, view filter and role scoping, and inner-joins it to
 * MdAppDetails as a derived table. setCriteria separately narrows the outer query by an optional
 * platform request parameter before deferring to the parent class.
 */
package com.adventnet.sym.webclient.mdm.reports;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.apps.AppSettingsDataHandler;
import com.adventnet.sym.webclient.mdm.MDMEmberTableRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.role.RBDAUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Logger;

public class AppByDeviceViewController extends MDMEmberTableRetrieverAction {

    public final Logger logger = Logger.getLogger(AppByDeviceViewController.class.getName());

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        // The cached base query is changed in place, so the join and the count column are added
        // once, to the query the parent class already built.
        SelectQuery xmlQuery = super.fetchAndCacheSelectQuery(viewContext);
        // Passing true restricts device counts to the current customer's resources rather than to
        // every customer the login manages.
        addApplicationBySearchViewSubQuery(viewContext, xmlQuery, true);
        return xmlQuery;
    }

    /**
     * Builds one row per APP_ID with its count of matching installed-device rows, then joins that
     * result onto xmlQuery by MdAppDetails.APP_ID; xmlQuery must already contain MdAppDetails for
     * the join to attach.
     */
    public void addApplicationBySearchViewSubQuery(ViewContext viewContext, SelectQuery xmlQuery, boolean isCustomerSegOnlyForCurrentCustomer) throws Exception {
        SelectQuery deviceCountQuery = new SelectQueryImpl(new Table("MdInstalledAppResourceRel"));
        deviceCountQuery.addJoin(new Join("MdInstalledAppResourceRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        deviceCountQuery.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        deviceCountQuery.addJoin(new Join("MdInstalledAppResourceRel", "MdAppToGroupRel", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));

        Column mdAppCatToResResIdColumn = new Column("MdAppCatalogToResource", "RESOURCE_ID");
        Column mdInstalledAppToResRelResIdColumn = new Column("MdInstalledAppResourceRel", "RESOURCE_ID");
        Column mdAppCatToResAppGrpIdColumn = new Column("MdAppCatalogToResource", "APP_GROUP_ID");
        Column mdAppToGroupRelAppGrpIdColumn = new Column("MdAppToGroupRel", "APP_GROUP_ID");

        Criteria mdAppCatalogJoinCriteria = new Criteria(mdAppCatToResResIdColumn, mdInstalledAppToResRelResIdColumn, QueryConstants.EQUAL);
        mdAppCatalogJoinCriteria = mdAppCatalogJoinCriteria.and(new Criteria(mdAppCatToResAppGrpIdColumn, mdAppToGroupRelAppGrpIdColumn, QueryConstants.EQUAL));
        // Left join keeps installed-app rows that have no catalog entry; the match needs both the
        // resource and the app group to agree.
        deviceCountQuery.addJoin(new Join(new Table("MdInstalledAppResourceRel"), new Table("MdAppCatalogToResource"), mdAppCatalogJoinCriteria, Join.LEFT_JOIN));

        // Only devices whose MANAGED_STATUS equals 2 are counted.
        Criteria deviceCountQueryCriteria = new Criteria(new Column("ManagedDevice", "MANAGED_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
        CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
        Criteria customerSegCriteria;
        if (isCustomerSegOnlyForCurrentCustomer) {
            Long customerId = customerInfoUtil.getCustomerId();
            customerSegCriteria = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        } else {
            // The login's managed customer IDs become an IN list, so counts span all of those
            // customers at once.
            ArrayList<?> userManagedCustomers = customerInfoUtil.getCustomerIDsForLogIn(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
            customerSegCriteria = new Criteria(new Column("Resource", "CUSTOMER_ID"), userManagedCustomers.toArray(), QueryConstants.IN);
        }
        deviceCountQueryCriteria = deviceCountQueryCriteria.and(customerSegCriteria);
        // Criteria is set before the view filter and role scoping run, so those calls operate on a
        // query that already holds the status and customer filter.
        deviceCountQuery.setCriteria(deviceCountQueryCriteria);
        AppSettingsDataHandler.getInstance().setOnViewFilterCriteria(deviceCountQuery, viewContext.getRequest(), "ApplicationByDevice");
        RBDAUtil.getRBDAQuery(deviceCountQuery);

        // Grouping by APP_ID makes the RESOURCE_ID count below a per-app total, e.g. three
        // installed rows for one app give TOTAL_DEVICE_COUNT 3.
        GroupByClause appGroupBy = new GroupByClause(Collections.singletonList(new Column("MdInstalledAppResourceRel", "APP_ID")));
        deviceCountQuery.setGroupByClause(appGroupBy);

        Column derivedTableAppIdColumn = new Column("MdInstalledAppResourceRel", "APP_ID");
        Column deviceCountColumn = new Column("MdInstalledAppResourceRel", "RESOURCE_ID").count();
        deviceCountColumn.setColumnAlias("TOTAL_DEVICE_COUNT");

        deviceCountQuery.addSelectColumn(derivedTableAppIdColumn);
        deviceCountQuery.addSelectColumn(deviceCountColumn);

        // The derived table is aliased with the inner table's own name, which is why the join
        // criteria and the outer select column can refer to MdInstalledAppResourceRel.
        DerivedTable appToDeviceCountTable = new DerivedTable("MdInstalledAppResourceRel", deviceCountQuery);
        Column outerColumn = new Column("MdAppDetails", "APP_ID");
        Criteria subQueryJoinCriteria = new Criteria(outerColumn, derivedTableAppIdColumn, QueryConstants.EQUAL);

        // Inner join drops any app with no counted rows from the view, instead of showing it with
        // a zero count.
        xmlQuery.addJoin(new Join(new Table("MdAppDetails"), appToDeviceCountTable, subQueryJoinCriteria, Join.INNER_JOIN));

        // Exposes the derived TOTAL_DEVICE_COUNT to the view under the name INSTALLATION_COUNT.
        xmlQuery.addSelectColumn(Column.getColumn("MdInstalledAppResourceRel", "TOTAL_DEVICE_COUNT", "INSTALLATION_COUNT"));
    }

    //Criteria related to platform filter
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        String platformStr = viewCtx.getRequest().getParameter("platform");
        Criteria queryCriteria = selectQuery.getCriteria();
        // A missing parameter, "0" or "all" (any case) leaves the criteria untouched; any other
        // value must parse as an integer or parseInt throws NumberFormatException.
        if (platformStr != null && !platformStr.equalsIgnoreCase("0") && !platformStr.equalsIgnoreCase("all")) {
            Integer platformInt = Integer.parseInt(platformStr);
            Criteria platformCriteria = new Criteria(new Column("MdAppDetails", "PLATFORM_TYPE"), platformInt, QueryConstants.EQUAL);
            if (queryCriteria != null) {
                queryCriteria = queryCriteria.and(platformCriteria);
            } else {
                queryCriteria = platformCriteria;
            }
        }
        // The platform condition is ANDed onto existing criteria before the parent's setCriteria
        // runs, so the parent sees it.
        selectQuery.setCriteria(queryCriteria);
        super.setCriteria(selectQuery, viewCtx);
    }
}
