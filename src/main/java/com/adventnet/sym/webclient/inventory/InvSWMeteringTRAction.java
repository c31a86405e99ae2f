/*
 * Builds and filters the database queries behind the software-metering table views, choosing
 * behaviour by the numeric "toolID" request parameter. fetchAndCacheSelectQuery decides the
 * query's shape. For view 2482 with both dates given, it wraps a usage aggregation as a derived
 * table and lays the configured view's columns, sort, criteria and grouping over it. For views
 * 2480 and 1200 it can swap in a summary scoped to one technician. setCriteria then adds
 * view-specific filters and picks the empty-table message, saving that view configuration. The
 * helpers share no state apart from the resourceID field that constructDetailedUsageQuery writes.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvSWMeteringUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Overrides two DCViewRetrieverAction hooks. Every path through fetchAndCacheSelectQuery calls the
 * superclass version, and setCriteria always finishes by calling it, so the view's configured
 * query and criteria handling remain the base.
 */
public class InvSWMeteringTRAction extends DCViewRetrieverAction {

    private static String className = InvSWMeteringTRAction.class.getName();
    private static Logger logger = Logger.getLogger(className);
    /**
     * constructDetailedUsageQuery writes this field, and it lives on the instance. setCriteria
     * (view 2482) uses its own local value and does not read this field.
     */
    public Long resourceID = null;

    /**
     * Returns the query for the requested view. A missing or empty toolID, an unmatched view id,
     * or view 2482 with a null date all fall through to the superclass query at the end. A
     * non-numeric toolID throws NumberFormatException out of this method. Example: toolID=2482,
     * startDate and endDate present gives a query over the derived table "UserUsageSummary".
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
        String toolID = request.getParameter("toolID");
        if ((toolID != null && !"".equals(toolID))) {
            int viewID = Integer.parseInt(toolID);
            if (viewID == 2482) {
                String startDate = request.getParameter("startDate");
                String endDate = request.getParameter("endDate");
                // Only null is tested here. Empty date strings still take this path, and
                // constructDetailedUsageQuery then leaves out the date filter.
                if ((startDate != null && endDate != null)) {
                    // The superclass query is fetched only so its select columns, sort, criteria
                    // and grouping can be copied. Its base table is dropped in favour of the
                    // derived table.
                    SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
                    SelectQuery subQuery = constructDetailedUsageQuery(request);
                    // The joins below name RESOURCE_ID, USER_COMPONENT_ID and APP_DEFINITION_ID on
                    // this derived table. These are the aliases given in
                    // constructDetailedUsageQuery, so changing them there breaks these joins.
                    DerivedTable dtab = new DerivedTable("UserUsageSummary", subQuery);
                    SelectQuery newSelectQuery = new SelectQueryImpl(dtab);
                    newSelectQuery.addSelectColumns(selectQuery.getSelectColumns());
                    newSelectQuery.addSortColumns(selectQuery.getSortColumns());
                    newSelectQuery.setCriteria(selectQuery.getCriteria());
                    // Both the group-by column list and the GroupByClause are carried over, so
                    // whichever form the configured view uses is kept.
                    newSelectQuery.addGroupByColumns(selectQuery.getGroupByColumns());
                    newSelectQuery.setGroupByClause(selectQuery.getGroupByClause());
                    // Inner joins restore the Resource, user and app-definition rows that the
                    // copied columns and criteria can reference. Aggregated rows with no matching
                    // row in any of these tables are dropped.
                    newSelectQuery.addJoin(new Join(dtab, Table.getTable("Resource"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    newSelectQuery.addJoin(new Join(dtab, Table.getTable("InvSoftwareMeteringUsers"), new String[]{"USER_COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
                    newSelectQuery.addJoin(new Join(dtab, Table.getTable("AppDefinitionDetails"), new String[]{"APP_DEFINITION_ID"}, new String[]{"APP_DEFINITION_ID"}, Join.INNER_JOIN));
                    return newSelectQuery;
                }
            } else if ((viewID == 2480) || (viewID == 1200)) {
                // The superclass query is fetched first and kept only when the technician manages
                // all computers. Otherwise it is replaced by the technician-scoped summary.
                SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
                // In Managed technician view it should display only the apps he managed.
                Long technicianID = SYMClientUtil.getLoginId(request);
                boolean isUserManagingAllComputers = DMUserHandler.isUserManagingAllComputers(technicianID);
                if (!isUserManagingAllComputers) {
                    selectQuery = getRuleSummaryTechnicianQuery(technicianID);
                }
                // DISTINCT is applied to whichever of the two queries is returned.
                selectQuery.setDistinct(true);
                return selectQuery;
            }
        }
        return super.fetchAndCacheSelectQuery(viewCtx);
    }
    
    /**
     * First sets the empty-table message from the metering counts. Then, if toolID is present and
     * isDisabled is absent, it builds an AND chain of criteria for the view and passes it to the
     * query. Any exception is logged and swallowed. In that case the view configuration is not
     * saved, but super.setCriteria still runs afterwards.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            logger.log(Level.FINE, "Inventory Manangement : setCriteria in InvSWMeteringTRAction");
            HttpServletRequest request = viewCtx.getRequest();
            String toolID = request.getParameter("toolID");
            String customGpStr = request.getParameter("customGroup");
            String isDisabled = request.getParameter("isDisabled");
            // Each branch below merges its conditions with and() when a criterion already exists,
            // and otherwise adopts its own. The order of the filters therefore only sets their
            // order inside the AND chain.
            Criteria criteria = null;
            // Empty table message depends on whether rules and usage summary exist
            DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
            Row ACTableViewConfig = tableViewDO.getFirstRow("ACTableViewConfig");
            // With "Rules" equal to -1 the no-rules message is used, and with "Summary" above 0
            // the metering message. In any other case the configured message stays as it is.
            // Unboxing a missing count throws NullPointerException, which the catch below absorbs.
            HashMap count = InvSWMeteringUtil.getInstance().getSWMSummaryCount();
            if (((Integer) count.get("Rules")) == -1) {
                ACTableViewConfig.set("EMPTY_TABLE_MESSAGE", I18N.getMsg("dc.inv.views.common.No_Software_Metering_Rules_added_yet", new Object[0]));
            } else if (((Integer) count.get("Summary")) > 0) {
                ACTableViewConfig.set("EMPTY_TABLE_MESSAGE", I18N.getMsg("dc.swm.rep.SWM_EMPTY_TABLE_MSG", new Object[0]));
            }
            // If isDisabled is present with any value, no filters are added at all. The message
            // chosen above is still saved.
            if ((toolID != null && !"".equals(toolID) && isDisabled == null)) {
                // A non-numeric toolID throws NumberFormatException here. It is caught below, so
                // no criteria are set and the view configuration is not saved.
                int viewID = Integer.parseInt(toolID);
                logger.log(Level.INFO, "viewID in software metering view is : " + viewID);
                if (viewID == 2481) {
                    // appDefID is required for this view. If it is missing, Long.valueOf throws
                    // NumberFormatException and the whole criteria step is skipped.
                    Long appDefID = Long.valueOf(request.getParameter("appDefID"));
                    // The app definition column is added to the select list and is also the column
                    // the filter is applied to.
                    Column col1 = new Column("InvSoftwareMeteringUsageSummary", "APP_DEFINITION_ID");
                    selectQuery.addSelectColumn(col1);
                    Criteria swCriteria = new Criteria(Column.getColumn("InvSoftwareMeteringUsageSummary", "APP_DEFINITION_ID"), appDefID, QueryConstants.EQUAL);
                    if (criteria != null) {
                        criteria = criteria.and(swCriteria);
                    } else {
                        criteria = swCriteria;
                    }

                    // An absent group or "all" means no group filter. Otherwise Resource is joined
                    // to group membership, and the members are limited to the IDs that
                    // InvUtil.getAllMappedSubCustomGroupIDs returns for the chosen group.
                    if (customGpStr != null && !"all".equals(customGpStr)) {
                        Long customGroupID = new Long(customGpStr);
                        selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
                        Criteria customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),
                                InvUtil.getAllMappedSubCustomGroupIDs(customGroupID), QueryConstants.IN);
                        if (criteria == null) {
                            criteria = customGpCriteria;
                        } else {
                            criteria = criteria.and(customGpCriteria);
                        }
                    }
                    // Domain and branch filters are appended last. getDomainAndBranchCriteria
                    // returns null when neither parameter narrows the result, and then nothing is
                    // added.
                    Criteria crit = getDomainAndBranchCriteria(request);
                    if (crit != null) {
                        if (criteria != null) {
                            criteria = criteria.and(crit);
                        } else {
                            criteria = crit;
                        }
                    }
                } else if (viewID == 2482) {
                    // This is a local variable, separate from the field. A missing RESOURCE_ID
                    // leaves it null, and the criterion is built with that value.
                    String resID = request.getParameter("RESOURCE_ID");
                    Long resourceID = null;
                    if (resID != null) {
                        resourceID = Long.valueOf(request.getParameter("RESOURCE_ID"));
                        logger.log(Level.INFO, "Resource ID Static : " + resourceID);
                    }
                    Criteria resCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                    if (criteria != null) {
                        criteria = criteria.and(resCriteria);
                    } else {
                        criteria = resCriteria;
                    }
                    //To set empty table message if no software is metered on the computer
                    ACTableViewConfig.set("EMPTY_TABLE_MESSAGE", I18N.getMsg("dc.inv.swmViews.NO_SW_METERED", new Object[0]));

                } else if (viewID == 2480) {
                    // Restricts rows to the current customer through the InvSWMeteringRulesSummary
                    // table.
                    Criteria rulesSummaryCustomerIDCriteria = getRulesSummaryCriteria();
                    if (criteria != null) {
                        criteria = criteria.and(rulesSummaryCustomerIDCriteria);
                    } else {
                        criteria = rulesSummaryCustomerIDCriteria;
                    }
                } else {
                    // Every other view id, including 1200, takes this branch. It adds a customer
                    // filter on AppDefDetailsToCustomerRel only when getCustomerCriteria yields
                    // one.
                    Criteria custCrit = getCustomerCriteria("AppDefDetailsToCustomerRel");
                    if (custCrit != null) {
                        if (criteria != null) {
                            criteria = criteria.and(custCrit);
                        } else {
                            criteria = custCrit;
                        }
                    }
                }
                selectQuery.setCriteria(criteria);
                // Renders and logs the full SQL at INFO level on every call that reaches this
                // point.
                logger.log(Level.INFO, "=================> selectQuery <=================== : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));

            }
            // The configuration row is written back and saved on each call that gets this far,
            // even when the message did not change.
            tableViewDO.updateRow(ACTableViewConfig);
            DataAccess.update(tableViewDO);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured at setCriteria in InvSWMeteringTRAction", ex);
        }
        // Placed outside the try block so that the superclass criteria handling runs even after an
        // exception.
        super.setCriteria(selectQuery, viewCtx);
    }

    /**
     * Builds an optional domain filter and an optional branch filter and ANDs them. Example:
     * domain=CORP and branchOffice=5 give DOMAIN_NETBIOS_NAME = CORP AND BRANCH_OFFICE_ID = 5.
     * With domain "all" and an empty branchOffice the result is null. A non-numeric branchOffice
     * throws NumberFormatException to the caller.
     */
    private Criteria getDomainAndBranchCriteria(HttpServletRequest request) throws Exception {
        Criteria criteria = null;
        String domain = request.getParameter("domain");
        if (domain != null && !"all".equals(domain)) {
            Column critCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria domainCrit = new Criteria(critCol, domain, QueryConstants.EQUAL, false);
            if (criteria == null) {
                criteria = domainCrit;
            } else {
                criteria = criteria.and(domainCrit);
            }
        }
        String branchIdStr = request.getParameter("branchOffice");
        if (branchIdStr != null && !branchIdStr.equals("")) {
            Long branchId = new Long(branchIdStr);
            Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), new Long(branchId), QueryConstants.EQUAL);
            if (criteria == null) {
                criteria = branchCrit;
            } else {
                criteria = criteria.and(branchCrit);
            }
        }
        return criteria;
    }

    /**
     * Returns a CUSTOMER_ID equality on the given table only when the thread-local client-call
     * marker is set and exactly one customer other than -1 is found. Examples: customers {7} gives
     * CUSTOMER_ID = 7, while {7, 9}, {-1}, an empty array or null give null. An exception also
     * yields null.
     */
    private Criteria getCustomerCriteria(String tableName) {
        String isClientCall = CustomerInfoThreadLocal.getIsClientCall();
        Criteria customQueryCri = null;
        if (isClientCall != null) {
            String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
            boolean flagSet = false;
            try {
                // While the customers are fetched, the thread-local skip flag is switched from
                // "false" to "true". The finally block restores "false" only if this method made
                // the change, so any other value the thread held is left untouched.
                if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                    CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                    flagSet = true;
                }
                Long[] customers = CustomerInfoUtil.getInstance().getCustomers();
                if ((customers != null) && (customers.length > 0)) {
                    if ((customers.length == 1) && (customers[0] != -1)) {
                        customQueryCri = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customers[0], QueryConstants.EQUAL);
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception occured while settinig customer criteria...", ex);
                return null;
            } finally {
                if (flagSet) {
                    CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                }
            }
        }
        return customQueryCri;
    }

    /**
     * Uses the current customer ID from CustomerInfoUtil. The table name matches the derived-table
     * alias in getRuleSummaryTechnicianQuery, whose subquery also outputs a CUSTOMER_ID column.
     */
    private Criteria getRulesSummaryCriteria() {
        Criteria rulesSummaryCriteria = null;
        long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        rulesSummaryCriteria = new Criteria(new Column("InvSWMeteringRulesSummary", "CUSTOMER_ID"), Long.valueOf(customerID), QueryConstants.EQUAL);
        return rulesSummaryCriteria;
    }

    /**
     * Aggregates raw usage into one row per app definition, computer and user component. Run
     * counts and run times are summed. Timestamps, product name, product version and file version
     * take their maximum, which picks one value per group. As a side effect, the resourceID field
     * is set when RESOURCE_ID is present.
     */
    private SelectQuery constructDetailedUsageQuery(HttpServletRequest request) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSoftwareMeteringUsage"));
        // The three grouping columns carry aliases equal to their own names. The outer query in
        // fetchAndCacheSelectQuery joins on these names.
        Column appDefinitionIDCol = new Column("InvSoftwareMeteringUsage", "APP_DEFINITION_ID", "APP_DEFINITION_ID");
        Column resourceIDCol = new Column("InvSoftwareMeteringUsage", "RESOURCE_ID", "RESOURCE_ID");
        Column totalRunCountCol = new Column("InvSoftwareMeteringUsage", "TOTAL_RUN_COUNT").summation();
        Column totalRunTimeCol = new Column("InvSoftwareMeteringUsage", "TOTAL_RUN_TIME").summation();
        Column lastUsedCol = new Column("InvSoftwareMeteringUsage", "LAST_USED").maximum();
        Column updatedTimeCol = new Column("InvSoftwareMeteringUsage", "UPDATED_TIME").maximum();
        Column productNameCol = new Column("InvSoftwareMeteringUsage", "PRODUCT_NAME").maximum();
        Column productVersionCol = new Column("InvSoftwareMeteringUsage", "PRODUCT_VERSION").maximum();
        Column fileVersionCol = new Column("InvSoftwareMeteringUsage", "FILE_VERSION").maximum();
        Column userCompCol = new Column("InvSoftwareMeteringUsage", "USER_COMPONENT_ID", "USER_COMPONENT_ID");

        // Aggregates get aliases equal to the raw column names, so the copied view columns can
        // read them from the derived table as if they were plain columns.
        totalRunCountCol.setColumnAlias("TOTAL_RUN_COUNT");
        totalRunTimeCol.setColumnAlias("TOTAL_RUN_TIME");
        lastUsedCol.setColumnAlias("LAST_USED");
        updatedTimeCol.setColumnAlias("UPDATED_TIME");
        productNameCol.setColumnAlias("PRODUCT_NAME");
        productVersionCol.setColumnAlias("PRODUCT_VERSION");
        fileVersionCol.setColumnAlias("FILE_VERSION");

        selectQuery.addSelectColumn(appDefinitionIDCol);
        selectQuery.addSelectColumn(resourceIDCol);
        selectQuery.addSelectColumn(userCompCol);
        selectQuery.addSelectColumn(totalRunCountCol);
        selectQuery.addSelectColumn(totalRunTimeCol);
        selectQuery.addSelectColumn(updatedTimeCol);
        selectQuery.addSelectColumn(lastUsedCol);
        selectQuery.addSelectColumn(productNameCol);
        selectQuery.addSelectColumn(productVersionCol);
        selectQuery.addSelectColumn(fileVersionCol);

        List groupByColumns = new ArrayList();
        groupByColumns.add(appDefinitionIDCol);
        groupByColumns.add(resourceIDCol);
        groupByColumns.add(userCompCol);
        selectQuery.addGroupByColumns(groupByColumns);

        // An absent RESOURCE_ID leaves the usage unfiltered by computer. A non-numeric value
        // throws NumberFormatException to fetchAndCacheSelectQuery's caller.
        String resID = request.getParameter("RESOURCE_ID");
        Criteria criteria = null;
        if (resID != null) {
            resourceID = Long.valueOf(request.getParameter("RESOURCE_ID"));
            criteria = new Criteria(Column.getColumn("InvSoftwareMeteringUsage", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        }

        String startDate = request.getParameter("startDate");
        String endDate = request.getParameter("endDate");
        // The date filter is added only when both dates are non-null and non-empty. One blank date
        // drops the filter entirely rather than leaving one side open.
        if ((!"".equalsIgnoreCase(startDate) && !"".equalsIgnoreCase(endDate)) && (startDate != null && endDate != null)) {
            InvReportsUtil invReportsUtil = new InvReportsUtil();
            // Both bounds are strict. 86399000 ms is 86399 s, which is 23 h 59 m 59 s, so a
            // LAST_USED value exactly at the start instant or at the end-of-day instant is
            // excluded.
            Criteria criteria1 = new Criteria(Column.getColumn("InvSoftwareMeteringUsage", "LAST_USED"),
                    invReportsUtil.getLongValueOfDate(startDate), QueryConstants.GREATER_THAN);
            // end date bound extends to the last second of that day
            criteria1 = criteria1.and(new Criteria(Column.getColumn("InvSoftwareMeteringUsage", "LAST_USED"),
                    Long.valueOf(invReportsUtil.getLongValueOfDate(endDate) + 86399000L), QueryConstants.LESS_THAN));
            // Merges the date range with the resource criterion, which may still be null at this
            // point.
            criteria = InvReportsUtil.addCriteria(criteria, criteria1);
        }
        // The criteria may be null when neither a resource nor a date range was given, which
        // leaves the aggregation unfiltered.
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * The inner query limits usage summary rows to computers mapped to the technician's login with
     * MANAGED_STATUS 61. It groups them by app definition and customer, counts the summary rows as
     * SWM_DISCOVERED_COUNT, sums run totals and takes the latest timestamps. The outer query wraps
     * this as derived table "InvSWMeteringRulesSummary" and adds app and customer detail columns.
     */
    private SelectQuery getRuleSummaryTechnicianQuery(Long technicianID) {
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("InvSoftwareMeteringUsageSummary"));
        subQuery.addJoin(new Join("InvSoftwareMeteringUsageSummary", "AppDefinitionDetails", new String[]{"APP_DEFINITION_ID"}, new String[]{"APP_DEFINITION_ID"}, Join.INNER_JOIN));
        subQuery.addJoin(new Join("InvSoftwareMeteringUsageSummary", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // ManagedComputer and UserResourceMapping are joined only so the status and login filters
        // below can apply. Each is an inner join, so unmapped computers drop out.
        subQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        subQuery.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        Column appDefID = Column.getColumn("InvSoftwareMeteringUsageSummary", "APP_DEFINITION_ID");
        // This count is taken over joined summary rows per group, not over distinct computers.
        Column resourceID = Column.getColumn("InvSoftwareMeteringUsageSummary", "RESOURCE_ID").count();
        Column runCount = Column.getColumn("InvSoftwareMeteringUsageSummary", "TOTAL_RUN_COUNT").summation();
        Column runTime = Column.getColumn("InvSoftwareMeteringUsageSummary", "TOTAL_RUN_TIME").summation();
        Column lastUsed = Column.getColumn("InvSoftwareMeteringUsageSummary", "LAST_USED").maximum();
        Column lastUpdated = Column.getColumn("InvSoftwareMeteringUsageSummary", "UPDATED_TIME").maximum();
        Column customerID = Column.getColumn("Resource", "CUSTOMER_ID");

        resourceID.setColumnAlias("SWM_DISCOVERED_COUNT");
        runCount.setColumnAlias("TOTAL_RUN_COUNT");
        runTime.setColumnAlias("TOTAL_RUN_TIME");
        lastUsed.setColumnAlias("LAST_USED");
        lastUpdated.setColumnAlias("UPDATED_TIME");

        subQuery.addSelectColumn(appDefID);
        subQuery.addSelectColumn(resourceID);
        subQuery.addSelectColumn(runCount);
        subQuery.addSelectColumn(runTime);
        subQuery.addSelectColumn(lastUsed);
        subQuery.addSelectColumn(lastUpdated);
        subQuery.addSelectColumn(customerID);

        // An anonymous ArrayList subclass fills the group list in an instance initializer. It
        // captures appDefID and customerID, so those locals must not be reassigned.
        subQuery.setGroupByClause(new GroupByClause(new ArrayList<Column>() {
            {
                add(appDefID);
                add(customerID);
            }
        }));

        Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
        subQuery.setCriteria(criteria);

        DerivedTable derivedTable = new DerivedTable("InvSWMeteringRulesSummary", subQuery);
        SelectQuery selectQuery = new SelectQueryImpl(derivedTable);
        // An explicit join criterion is used because the left side is the derived-table alias
        // rather than a schema table.
        Criteria joinCriteria = new Criteria(Column.getColumn(derivedTable.getTableAlias(), "APP_DEFINITION_ID"), Column.getColumn("AppDefinitionDetails", "APP_DEFINITION_ID"), QueryConstants.EQUAL);
        selectQuery.addJoin(new Join(derivedTable, Table.getTable("AppDefinitionDetails"), joinCriteria, Join.INNER_JOIN));

        // Each customer mapping of an app in AppDefDetailsToCustomerRel adds a separate outer row.
        // CustomerInfo is joined through that mapping, not through the derived table's
        // CUSTOMER_ID.
        selectQuery.addJoin(new Join("AppDefinitionDetails", "AppDefDetailsToCustomerRel", new String[]{"APP_DEFINITION_ID"}, new String[]{"APP_DEFINITION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("AppDefDetailsToCustomerRel", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));

        Column ruleAppDefID = new Column(derivedTable.getTableAlias(), "APP_DEFINITION_ID");
        Column ruleResourceID = new Column(derivedTable.getTableAlias(), "SWM_DISCOVERED_COUNT");
        Column ruleRunCount = new Column(derivedTable.getTableAlias(), "TOTAL_RUN_COUNT");
        Column ruleRunTime = new Column(derivedTable.getTableAlias(), "TOTAL_RUN_TIME");
        Column ruleLastUsed = new Column(derivedTable.getTableAlias(), "LAST_USED");
        Column ruleLastUpdated = new Column(derivedTable.getTableAlias(), "UPDATED_TIME");
        Column ruleCustomerID = new Column(derivedTable.getTableAlias(), "CUSTOMER_ID");
        Column appDefName = new Column("AppDefinitionDetails", "DEFINITION_NAME");
        Column appOrigFileName = new Column("AppDefinitionDetails", "ORIGINAL_FILE_NAME");
        Column appAddedBy = new Column("AppDefinitionDetails", "ADDED_BY");
        Column appFileName = new Column("AppDefinitionDetails", "FILE_NAME");
        Column appProductName = new Column("AppDefinitionDetails", "PRODUCT_NAME");
        //for customer
        Column appCustomerId = new Column("AppDefDetailsToCustomerRel", "CUSTOMER_ID");
        Column appDefStatus = new Column("AppDefDetailsToCustomerRel", "APP_DEFINITION_STATUS");
        Column appCustomerInfo = new Column("CustomerInfo", "CUSTOMER_ID");
        Column appCustomerName = new Column("CustomerInfo", "CUSTOMER_NAME");

        // Aliases spell out qualified "Table.COLUMN" names, with the derived-table columns under
        // InvSWMeteringRulesSummary. Changing an alias changes the result column name that any
        // reader of these rows sees.
        ruleAppDefID.setColumnAlias("InvSWMeteringRulesSummary.APP_DEFINITION_ID");
        ruleResourceID.setColumnAlias("InvSWMeteringRulesSummary.SWM_DISCOVERED_COUNT");
        ruleRunCount.setColumnAlias("InvSWMeteringRulesSummary.TOTAL_RUN_COUNT");
        ruleRunTime.setColumnAlias("InvSWMeteringRulesSummary.TOTAL_RUN_TIME");
        ruleLastUsed.setColumnAlias("InvSWMeteringRulesSummary.LAST_USED");
        ruleLastUpdated.setColumnAlias("InvSWMeteringRulesSummary.UPDATED_TIME");
        ruleCustomerID.setColumnAlias("InvSWMeteringRulesSummary.CUSTOMER_ID");
        appDefName.setColumnAlias("AppDefinitionDetails.DEFINITION_NAME");
        appOrigFileName.setColumnAlias("AppDefinitionDetails.ORIGINAL_FILE_NAME");
        appAddedBy.setColumnAlias("AppDefinitionDetails.ADDED_BY");
        appFileName.setColumnAlias("AppDefinitionDetails.FILE_NAME");
        appProductName.setColumnAlias("AppDefinitionDetails.PRODUCT_NAME");
        //for customer
        appCustomerId.setColumnAlias("AppDefDetailsToCustomerRel.CUSTOMER_ID");
        appDefStatus.setColumnAlias("AppDefDetailsToCustomerRel.APP_DEFINITION_STATUS");
        appCustomerInfo.setColumnAlias("CustomerInfo.CUSTOMER_ID");
        appCustomerName.setColumnAlias("CustomerInfo.CUSTOMER_NAME");

        selectQuery.addSelectColumn(ruleAppDefID);
        selectQuery.addSelectColumn(ruleResourceID);
        selectQuery.addSelectColumn(ruleRunCount);
        selectQuery.addSelectColumn(ruleRunTime);
        selectQuery.addSelectColumn(ruleLastUsed);
        selectQuery.addSelectColumn(ruleLastUpdated);
        selectQuery.addSelectColumn(ruleCustomerID);
        selectQuery.addSelectColumn(appDefName);
        selectQuery.addSelectColumn(appOrigFileName);
        selectQuery.addSelectColumn(appAddedBy);
        selectQuery.addSelectColumn(appFileName);
        selectQuery.addSelectColumn(appProductName);
        //for customer
        selectQuery.addSelectColumn(appCustomerId);
        selectQuery.addSelectColumn(appDefStatus);
        selectQuery.addSelectColumn(appCustomerInfo);
        selectQuery.addSelectColumn(appCustomerName);

        return selectQuery;
    }
}
