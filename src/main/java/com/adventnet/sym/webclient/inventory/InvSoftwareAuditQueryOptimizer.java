/*
 * Builds the SQL text for a paged list of managed computers, with hardware, OS, network, branch,
 * customer and last-logon columns. It uses two levels: an inner base query over ManagedComputer
 * that carries the keys and is filtered, sorted and ranged, and an outer main query that joins the
 * base query, as derived table "baseQuery", to lookup tables for the display columns. A third,
 * flat query built by getOrgQuery has its select columns in the same order as the main query. It
 * serves as the reference for turning a sort index into a column and for rebuilding the base query
 * when a filter or sort needs a table the base query lacks. getMetaQuery fixes the order of steps:
 * build both queries, pre-sort the base query, apply filters, sort the main query, apply search,
 * then set the range and render SQL. Request parameters and the view configuration drive every
 * choice, and no state is kept between calls.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.inventory.InventoryFilterUtil;
import com.adventnet.sym.webclient.common.DynamicViewQueryGeneratorUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-instance state; every query object is passed between the helper methods as
 * arguments and return values, and the only fields are the static class name and logger.
 */
public class InvSoftwareAuditQueryOptimizer {

    private static String className = InvSoftwareAuditQueryOptimizer.class.getName();
    private static Logger logger = Logger.getLogger(className);

    /**
     * Returns one of three SQL strings. When the view context carries transient state
     * fetchCountOnly=true it returns the filtered base query with no range, so it can be used for
     * counting. When isExport is set it returns the main query with no base-level pre-sort and no
     * range. Otherwise it returns the main query with the base query ranged to the requested page.
     * It throws when filter construction fails.
     */
    public String getMetaQuery(final ViewContext viewCtx, final HttpServletRequest request) throws Exception {
        String lastLogonUser = "LAST_LOGON_USER";
        final List<String> coalesceColumns = Arrays.asList(lastLogonUser);
        final String baseQueryName = "baseQuery";

        final SelectQuery orgQuery = this.getOrgQuery();
        // Export mode is on when either the view state parameter or the request parameter isExport
        // reads exactly "true"; any other value, or absence, leaves it off.
        Boolean isExport = (viewCtx.getStateParameter("isExport") != null && viewCtx.getStateParameter("isExport").toString().equals("true")) || (request.getParameter("isExport") != null && request.getParameter("isExport").equals("true"));

        // The same subquery object q1 is used twice: as a derived table joined into orgQuery
        // below, and as a scalar derived column in the main query at the COALESCE step.
        SelectQuery q1 = this.getLastLogonUserSubQuery();
        final DerivedTable lastLogonTable = new DerivedTable("LastLogonTable", q1);
        // A left join keeps computers that have no current logon record in orgQuery; for those
        // computers LAST_LOGON_USER comes back null.
        orgQuery.addJoin(new Join(new Table("Resource"), lastLogonTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addSelectColumn(new Column(lastLogonTable.getTableAlias(), lastLogonUser, lastLogonUser));

        // orgQuery gets the same MANAGED_STATUS equality as the base query and the last-logon
        // subquery, so all three select the same set of computers.
        Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        orgQuery.setCriteria(crit);

        // Adding the CustomerInfo columns after LAST_LOGON_USER keeps orgQuery's column positions
        // in step with mainQuery's. In both queries index 23 is last logon user, 24 is customer id
        // and 25 is customer name, and the sort lookup by index relies on that match.
        orgQuery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_ID", this.getColumnAlias("CustomerInfo", "CUSTOMER_ID")));
        orgQuery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_NAME", this.getColumnAlias("CustomerInfo", "CUSTOMER_NAME")));

        SelectQuery baseQuery = this.getBaseQuery();
        // The derived-table name "baseQuery" must match the alias the last-logon subquery
        // correlates on (baseQuery.RESOURCE_ID) and the table name used in every main-query column
        // below.
        final DerivedTable dtBaseQuery = new DerivedTable("baseQuery", baseQuery);
        SelectQuery mainQuery = new SelectQueryImpl(dtBaseQuery);
        // Left joins keep a base row even when the optional table has no match.
        // BranchMemberResourceRel, BranchOfficeDetails and CustomerInfo are inner joins, so a
        // computer without a branch membership or customer row is dropped from the main query.
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("AgentContact"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("InvManufacturer"), new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("BranchMemberResourceRel"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        mainQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("InvSWInstalledCDKey"), new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ResourceMACIP"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("CustomerInfo"), new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));

        // Main-query aliases follow the "Table.COLUMN" form from getColumnAlias, for example
        // "Resource.RESOURCE_ID". setSearchCriteria matches SEARCH_COLUMN values against exactly
        // these alias strings.
        mainQuery.addSelectColumn(new Column("baseQuery", "RESOURCE_ID", this.getColumnAlias("Resource", "RESOURCE_ID")));

        // Base-query columns are read by their plain names (CUSTOMER_ID, NAME, and so on) because
        // getBaseQuery aliases each selected column with its own column name.
        Column customerID = new Column("baseQuery", "CUSTOMER_ID", this.getColumnAlias("Resource", "CUSTOMER_ID"));
        mainQuery.addSelectColumn(customerID);
        Column resourceName = new Column("baseQuery", "NAME", this.getColumnAlias("Resource", "NAME"));
        mainQuery.addSelectColumn(resourceName);

        Column domainName = new Column("baseQuery", "DOMAIN_NETBIOS_NAME", this.getColumnAlias("Resource", "DOMAIN_NETBIOS_NAME"));
        mainQuery.addSelectColumn(domainName);

        Column fqdnName = new Column("baseQuery", "FQDN_NAME", this.getColumnAlias("ManagedComputer", "FQDN_NAME"));
        mainQuery.addSelectColumn(fqdnName);

        Column branchID = new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", this.getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
        mainQuery.addSelectColumn(branchID);
        Column branchName = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", this.getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
        mainQuery.addSelectColumn(branchName);

        Column model = new Column("baseQuery", "MODEL", this.getColumnAlias("InvComputer", "MODEL"));
        mainQuery.addSelectColumn(model);
        Column manufacturerName = new Column("InvManufacturer", "MANUFACTURER_NAME", this.getColumnAlias("InvManufacturer", "MANUFACTURER_NAME"));
        mainQuery.addSelectColumn(manufacturerName);
        Column noOfProcessors = new Column("baseQuery", "NO_OF_PROCESSORS", this.getColumnAlias("InvComputer", "NO_OF_PROCESSORS"));
        mainQuery.addSelectColumn(noOfProcessors);
        Column systemType = new Column("baseQuery", "SYSTEM_TYPE", this.getColumnAlias("InvComputer", "SYSTEM_TYPE"));
        mainQuery.addSelectColumn(systemType);
        Column serviceTag = new Column("baseQuery", "SERVICETAG", this.getColumnAlias("InvComputer", "SERVICETAG"));
        mainQuery.addSelectColumn(serviceTag);
        Column assetTag = new Column("baseQuery", "ASSET_TAG", this.getColumnAlias("InvComputer", "ASSET_TAG"));
        mainQuery.addSelectColumn(assetTag);
        Column totalRam = new Column("baseQuery", "TOTAL_RAM_MEMORY_MB", this.getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY_MB"));
        mainQuery.addSelectColumn(totalRam);
        Column osName = new Column("baseQuery", "OS_NAME", this.getColumnAlias("Computer", "OS_NAME"));
        mainQuery.addSelectColumn(osName);
        Column osVersion = new Column("baseQuery", "OS_VERSION", this.getColumnAlias("Computer", "OS_VERSION"));
        mainQuery.addSelectColumn(osVersion);
        Column servicePack = new Column("baseQuery", "SERVICE_PACK", this.getColumnAlias("Computer", "SERVICE_PACK"));
        mainQuery.addSelectColumn(servicePack);
        Column registeredUser = new Column("baseQuery", "REGISTERED_USER", this.getColumnAlias("InvComputerOSRel", "REGISTERED_USER"));
        mainQuery.addSelectColumn(registeredUser);
        Column osCDKey = new Column("InvSWInstalledCDKey", "CD_KEY", this.getColumnAlias("InvSWInstalledCDKey", "CD_KEY"));
        mainQuery.addSelectColumn(osCDKey);
        Column osProductID = new Column("InvSWInstalledCDKey", "PRODUCT_ID", this.getColumnAlias("InvSWInstalledCDKey", "PRODUCT_ID"));
        mainQuery.addSelectColumn(osProductID);
        // The database columns read here are IP_ADDRESS_ALL and MAC_ADDRESS_ALL, but the aliases
        // use IP_ADDRESS and MAC_ADDRESS. Searches must therefore name "ResourceMACIP.IP_ADDRESS"
        // or "ResourceMACIP.MAC_ADDRESS".
        Column ipAddress = new Column("ResourceMACIP", "IP_ADDRESS_ALL", this.getColumnAlias("ResourceMACIP", "IP_ADDRESS"));
        mainQuery.addSelectColumn(ipAddress);
        Column macAddress = new Column("ResourceMACIP", "MAC_ADDRESS_ALL", this.getColumnAlias("ResourceMACIP", "MAC_ADDRESS"));
        mainQuery.addSelectColumn(macAddress);
        Column loggedOnUsers = new Column("AgentContact", "LOGGED_ON_USERS", this.getColumnAlias("AgentContact", "LOGGED_ON_USERS"));
        mainQuery.addSelectColumn(loggedOnUsers);

        q1.getCriteria();
        // Wrapping q1 as a derived column makes it a per-row scalar subquery that is correlated on
        // baseQuery.RESOURCE_ID. addSelectColumnToQuery then wraps it in COALESCE so that rows
        // with no logon show "--".
        Column dc_lastLogonUser = new DerivedColumn(lastLogonUser, q1);
        this.addSelectColumnToQuery(mainQuery, dc_lastLogonUser, lastLogonUser);

        Column cxID = new Column("CustomerInfo", "CUSTOMER_ID", this.getColumnAlias("CustomerInfo", "CUSTOMER_ID"));
        mainQuery.addSelectColumn(cxID);
        Column cxName = new Column("CustomerInfo", "CUSTOMER_NAME", this.getColumnAlias("CustomerInfo", "CUSTOMER_NAME"));
        mainQuery.addSelectColumn(cxName);

        // sortBy is a 0-based index into orgQuery's select columns. The value 0 stands for
        // "default", which sorts by name ascending rather than by resource id.
        int sortBy = 0;
        DynamicViewQueryGeneratorUtil dynamicQueryUtil = new DynamicViewQueryGeneratorUtil();
        if (request.getParameter("_SB") != null) {
            // _SB is 1-based. For example, _SB=3 gives sortBy 2, which is Resource.NAME in
            // orgQuery; _SB=16 gives 15, which is Computer.OS_VERSION.
            sortBy = Integer.parseInt(request.getParameter("_SB")) - 1;

        } else {
            // With no _SB on the request, the sort column comes from position 13 of the view's
            // first ACTableViewConfig row. If that value is not numeric, sortBy stays 0 and the
            // default name sort is used.
            Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
            String columnName = (String) tableRow.get(13);
            try {
                sortBy = Integer.parseInt(columnName) - 1;
                logger.log(Level.INFO, "Sort by column  index : {0}", sortBy);
            } catch (NumberFormatException nfe) {
                logger.log(Level.INFO, "Sort by column: {0}", columnName);
            }
        }

        String sortOrder = request.getParameter("_SO");
        Row tableRow;
        // A missing or empty _SO falls back to position 14 of the view's ACTableViewConfig row.
        if(sortOrder == null || sortOrder.equals("")) {
            tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
            sortOrder = (String) tableRow.get(14);
        }
        boolean isAsc = false;
        // Only "A" or "ASC" give ascending order; any other value, such as "D", sorts descending.
        if (sortOrder.equals("A") || sortOrder.equals("ASC")) {
            isAsc = true;
        }
        // The sort column is resolved from orgQuery, not from the main query, so the index works
        // even when the column's table is absent from the base query.
        Column sortingColumn = (Column) orgQuery.getSelectColumns().get(sortBy);
        // Base-level sorting is done only for paged views. setRange later limits the base query,
        // so the base rows must already be in display order for the page window to pick the right
        // computers.
        if (!isExport) {
            if (sortBy == 0) {
                // In the default case, base-query select index 1 is Resource NAME (index 0 is
                // RESOURCE_ID), so pages are cut by computer name ascending.
                List selectColumnsList = baseQuery.getSelectColumns();
                if (selectColumnsList.size() > 0) {
                    SortColumn sort = new SortColumn((Column) selectColumnsList.get(1), true);
                    baseQuery.addSortColumn(sort);
                }
            } else {
                Column sortCol = new Column(sortingColumn.getTableAlias(), sortingColumn.getColumnName(), sortingColumn.getColumnAlias());
                // If the sort column's table already takes part in the base query, the sort is
                // added there directly. The alias is reset to the bare column name so that it
                // refers to the base query's own column rather than the "Table.COLUMN" alias.
                if (baseQuery.getTableList().contains(Table.getTable(sortCol.getTableAlias()))) {
                    sortCol.setColumnAlias(sortCol.getColumnName());
                    baseQuery.addSortColumn(new SortColumn(sortCol, isAsc));
                } else {
                    // Otherwise DynamicViewQueryGeneratorUtil rebuilds the pair so the base query
                    // includes the sort column's table. Element 0 of the returned list is the new
                    // base query and element 1 is the new main query. Both local references are
                    // replaced, because the old objects no longer match each other.
                    List<SelectQuery> sQs = dynamicQueryUtil.reconstructQuery(orgQuery, baseQuery, mainQuery,dtBaseQuery, sortCol.getTableAlias(), coalesceColumns, baseQueryName,false);
                    baseQuery = sQs.get(0);
                    mainQuery = sQs.get(1);
                    sortCol.setColumnAlias(sortCol.getColumnName());
                    baseQuery.addSortColumn(new SortColumn(sortCol, isAsc));
                }
            }
        }

        // An empty list means filter construction failed, and in that case no query is built.
        List<SelectQuery> sQs = this.setFilterCriteria(viewCtx ,orgQuery, baseQuery, mainQuery ,dtBaseQuery);
        if(sQs.isEmpty()) {
            throw new Exception("Unable to construct filter criteria for the computer inventory view");
        }
        // The filter step may return rebuilt queries (for example after a branch-office filter),
        // so both references are taken from its result.
        baseQuery = sQs.get(0);
        mainQuery = sQs.get(1);

        // The main query is sorted again because sorting a derived table does not fix the order of
        // the outer select. The column is chosen in this order: the joined table's own column if
        // that table is in the main query's table list, then baseQuery.<alias> if the main query
        // selects it, and otherwise baseQuery.<column name>.
        if (sortBy != 0) {
            Column sortCol;
            if (mainQuery.getTableList().contains(Table.getTable(sortingColumn.getTableAlias()))) {
                sortCol = new Column(sortingColumn.getTableAlias(), sortingColumn.getColumnName(), sortingColumn.getColumnName());
            } else if (mainQuery.getSelectColumns().contains(Column.getColumn(baseQueryName, sortingColumn.getColumnAlias()))) {
                sortCol = new Column(baseQueryName, sortingColumn.getColumnAlias(), sortingColumn.getColumnAlias());
            } else {
                sortCol = new Column(baseQueryName, sortingColumn.getColumnName(), sortingColumn.getColumnName());
            }

            SortColumn metaQuerySort = new SortColumn(sortCol, isAsc);
            mainQuery.addSortColumn(metaQuerySort);
        } else {
            // In the default case the request records "1" as the sort column. Main-query select
            // index 2 is baseQuery NAME in the order built above, so the outer rows match the base
            // query's name ordering.
            viewCtx.getRequest().setAttribute("_SB", "1");
            Column sortCol = (Column) mainQuery.getSelectColumns().get(2);
            SortColumn metaQuerySort = new SortColumn(sortCol, true);
            mainQuery.addSortColumn(metaQuerySort);
        }

        // Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty. It
        // changes the base query, so the search narrows rows before the page range is taken.
        if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
            this.setSearchCriteria(viewCtx, baseQuery, mainQuery);
        }
        // The base SQL is rendered before setRange runs, so the count-only result never carries a
        // range.
        String query1 = RelationalAPI.getInstance().getSelectSQL(baseQuery);
        if (viewCtx.getTransientState("fetchCountOnly") != null && (Boolean) viewCtx.getTransientState("fetchCountOnly")) {
            return query1;
        } else if (isExport) {
            String metaQuery_string = RelationalAPI.getInstance().getSelectSQL(mainQuery);
            logger.log(Level.INFO, "Export query is : {0}", metaQuery_string);
            return metaQuery_string;
        } else {
            // The range goes on the base query, not the main query, so paging picks computers and
            // the joins for display columns run only for those rows.
            this.setRange(viewCtx, baseQuery);
            String metaQuery_string = RelationalAPI.getInstance().getSelectSQL(mainQuery);
            logger.log(Level.INFO, "Optimized Query for InvComputerBySoftware view : {0}", metaQuery_string);
            return metaQuery_string;
        }
    }

    /**
     * Builds the flat reference query of 23 plain columns joined from ManagedComputer, whose order
     * matches the first 23 main-query columns. getMetaQuery appends three more columns. The query
     * is never rendered to SQL here; it is used to resolve sort indexes and as the reference
     * passed to reconstructQuery.
     */
    private SelectQuery getOrgQuery() throws Exception {
        SelectQuery orgQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        orgQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("Resource", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("InvComputer", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("InvComputer", "InvComputerOSRel", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // InvSWInstalledCDKey, ResourceMACIP, AgentContact and CustomGroupMemberRel are left
        // joins, so a missing CD key, address, agent contact or group membership does not drop a
        // computer from the reference query.
        orgQuery.addJoin(new Join("InvComputerOSRel", "InvSWInstalledCDKey", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("ManagedComputer", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        orgQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", this.getColumnAlias("Resource", "RESOURCE_ID")));
        orgQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID", this.getColumnAlias("Resource", "CUSTOMER_ID")));
        orgQuery.addSelectColumn(new Column("Resource", "NAME", this.getColumnAlias("Resource", "NAME")));
        orgQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", this.getColumnAlias("Resource", "DOMAIN_NETBIOS_NAME")));
        orgQuery.addSelectColumn(new Column("ManagedComputer", "FQDN_NAME", this.getColumnAlias("ManagedComputer", "FQDN_NAME")));
        orgQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", this.getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_ID")));
        orgQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", this.getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_NAME")));
        orgQuery.addSelectColumn(new Column("InvComputer", "MODEL", this.getColumnAlias("InvComputer", "MODEL")));
        orgQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", this.getColumnAlias("InvManufacturer", "MANUFACTURER_NAME")));
        orgQuery.addSelectColumn(new Column("InvComputer", "NO_OF_PROCESSORS", this.getColumnAlias("InvComputer", "NO_OF_PROCESSORS")));
        orgQuery.addSelectColumn(new Column("InvComputer", "SYSTEM_TYPE", this.getColumnAlias("InvComputer", "SYSTEM_TYPE")));
        orgQuery.addSelectColumn(new Column("InvComputer", "SERVICETAG", this.getColumnAlias("InvComputer", "SERVICETAG")));
        orgQuery.addSelectColumn(new Column("InvComputer", "ASSET_TAG", this.getColumnAlias("InvComputer", "ASSET_TAG")));
        orgQuery.addSelectColumn(new Column("InvComputer", "TOTAL_RAM_MEMORY_MB", this.getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY_MB")));
        orgQuery.addSelectColumn(new Column("Computer", "OS_NAME", this.getColumnAlias("Computer", "OS_NAME")));
        orgQuery.addSelectColumn(new Column("Computer", "OS_VERSION", this.getColumnAlias("Computer", "OS_VERSION")));
        orgQuery.addSelectColumn(new Column("Computer", "SERVICE_PACK", this.getColumnAlias("Computer", "SERVICE_PACK")));
        orgQuery.addSelectColumn(new Column("InvComputerOSRel", "REGISTERED_USER", this.getColumnAlias("InvComputerOSRel", "REGISTERED_USER")));
        orgQuery.addSelectColumn(new Column("InvSWInstalledCDKey", "CD_KEY", this.getColumnAlias("InvSWInstalledCDKey", "CD_KEY")));
        orgQuery.addSelectColumn(new Column("InvSWInstalledCDKey", "PRODUCT_ID", this.getColumnAlias("InvSWInstalledCDKey", "PRODUCT_ID")));
        orgQuery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS_ALL", this.getColumnAlias("ResourceMACIP", "IP_ADDRESS")));
        orgQuery.addSelectColumn(new Column("ResourceMACIP", "MAC_ADDRESS_ALL", this.getColumnAlias("ResourceMACIP", "MAC_ADDRESS")));
        orgQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", this.getColumnAlias("AgentContact", "LOGGED_ON_USERS")));
        return orgQuery;
    }

    /**
     * Builds the last-logon lookup. It goes from the computer, through its current logon record,
     * to the user's Resource row, which is joined under the alias LastLogonTable so that its NAME
     * can be told apart from the computer's own Resource NAME.
     */
    private SelectQuery getLastLogonUserSubQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "CurrentComputerLogon", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CurrentComputerLogon", "UserLogonInfo", new String[]{"RECORD_ID"}, new String[]{"RECORD_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("UserLogonInfo", "Resource", new String[]{"USER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "UserLogonInfo", "LastLogonTable", Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("LastLogonTable", "NAME", "LAST_LOGON_USER"));
        // The join criterion ties ManagedComputer.RESOURCE_ID to baseQuery.RESOURCE_ID, which
        // makes this a correlated subquery. It only resolves where an outer "baseQuery" table is
        // in scope.
        Criteria joinCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("baseQuery", "RESOURCE_ID"), QueryConstants.EQUAL);
        Criteria managedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        selectQuery.setCriteria(managedCriteria.and(joinCriteria));
        return selectQuery;
    }


    /**
     * Builds the inner query that carries keys and sortable fields. Each column is aliased by its
     * bare name, so the outer query can refer to baseQuery.NAME, baseQuery.COMPONENT_ID, and so
     * on. COMPONENT_ID and MANUFACTURER_ID are selected only so that the main query can join
     * InvSWInstalledCDKey and InvManufacturer.
     */
    private SelectQuery getBaseQuery() {
        SelectQuery baseQ = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        baseQ.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        baseQ.addJoin(new Join("Resource", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
        baseQ.addJoin(new Join("InvComputer", "InvComputerOSRel", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
        baseQ.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // RESOURCE_ID is taken without an explicit alias, yet it must stay at select index 0
        // because default sorting reads the base query's index 1 as NAME.
        Column resource_ID = Column.getColumn("Resource", "RESOURCE_ID");
        baseQ.addSelectColumn(resource_ID);


        Column resource_NAME = new Column("Resource", "NAME", "NAME");
        baseQ.addSelectColumn(resource_NAME);
        Column resource_CUSTOMER_ID = new Column("Resource", "CUSTOMER_ID", "CUSTOMER_ID");
        baseQ.addSelectColumn(resource_CUSTOMER_ID);
        Column resource_DOMAIN_NETBIOS_NAME = new Column("Resource", "DOMAIN_NETBIOS_NAME", "DOMAIN_NETBIOS_NAME");
        baseQ.addSelectColumn(resource_DOMAIN_NETBIOS_NAME);
        Column managedcomputer_FQDN_NAME = new Column("ManagedComputer", "FQDN_NAME", "FQDN_NAME");
        baseQ.addSelectColumn(managedcomputer_FQDN_NAME);
        Column invcomputer_MODEL = new Column("InvComputer", "MODEL", "MODEL");
        baseQ.addSelectColumn(invcomputer_MODEL);
        Column invcomputer_NO_OF_PROCESSORS = new Column("InvComputer", "NO_OF_PROCESSORS", "NO_OF_PROCESSORS");
        baseQ.addSelectColumn(invcomputer_NO_OF_PROCESSORS);
        Column invcomputer_SYSTEM_TYPE = new Column("InvComputer", "SYSTEM_TYPE", "SYSTEM_TYPE");
        baseQ.addSelectColumn(invcomputer_SYSTEM_TYPE);
        Column invcomputer_SERVICETAG = new Column("InvComputer", "SERVICETAG", "SERVICETAG");
        baseQ.addSelectColumn(invcomputer_SERVICETAG);
        Column invcomputer_ASSET_TAG = new Column("InvComputer", "ASSET_TAG", "ASSET_TAG");
        baseQ.addSelectColumn(invcomputer_ASSET_TAG);
        Column invcomputer_TOTAL_RAM_MEMORY_MB = new Column("InvComputer", "TOTAL_RAM_MEMORY_MB", "TOTAL_RAM_MEMORY_MB");
        baseQ.addSelectColumn(invcomputer_TOTAL_RAM_MEMORY_MB);
        Column computer_OS_VERSION = new Column("Computer", "OS_VERSION", "OS_VERSION");
        baseQ.addSelectColumn(computer_OS_VERSION);
        Column computer_SERVICE_PACK = new Column("Computer", "SERVICE_PACK", "SERVICE_PACK");
        baseQ.addSelectColumn(computer_SERVICE_PACK);
        Column invcomputerosrel_REGISTERED_USER = new Column("InvComputerOSRel", "REGISTERED_USER", "REGISTERED_USER");
        baseQ.addSelectColumn(invcomputerosrel_REGISTERED_USER);
        Column computer_OS_NAME = new Column("Computer", "OS_NAME", "OS_NAME");
        baseQ.addSelectColumn(computer_OS_NAME);
        // COMPONENT_ID and MANUFACTURER_ID have no counterpart in orgQuery; they exist only as
        // join keys for the outer query.
        Column invcomputerosrel_COMPONENT_ID = new Column("InvComputerOSRel", "COMPONENT_ID", "COMPONENT_ID");
        baseQ.addSelectColumn(invcomputerosrel_COMPONENT_ID);
        Column invcomputer_MANUFACTURER_ID = new Column("InvComputer", "MANUFACTURER_ID", "MANUFACTURER_ID");
        baseQ.addSelectColumn(invcomputer_MANUFACTURER_ID);

        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        baseQ.setCriteria(criteria);
        return baseQ;
    }

    /**
     * Wraps the given column as COALESCE(column, '--') with data type CHAR and the given alias,
     * and adds it to the query. A null value, such as a computer with no current logon, is shown
     * as "--" instead of an empty cell.
     */
    private Column addSelectColumnToQuery(final SelectQuery query, final Column column, final String columnAlias) {
        final Column exp_Column = Column.createFunction("COALESCE", new Object[]{column, "--"});
        exp_Column.setDataType("CHAR");
        exp_Column.setColumnAlias(columnAlias);
        query.addSelectColumn(exp_Column);
        return exp_Column;
    }

    /**
     * Applies the grid's search box to the base query. SEARCH_COLUMN and SEARCH_VALUE are comma
     * lists paired by position. For example, columns "Resource.NAME,AgentContact.LOGGED_ON_USERS"
     * with values "web, admin" add NAME contains "web" and LOGGED_ON_USERS contains "admin". The
     * conditions are ANDed onto the base criteria.
     */
    private void setSearchCriteria(final ViewContext viewCtx, final SelectQuery subQ, final SelectQuery subMQ) {
        try{
        List<Column> columnList = subMQ.getSelectColumns();
        final String searchColumn = viewCtx.getRequest().getParameter("SEARCH_COLUMN");
        final String searchValue = viewCtx.getRequest().getParameter("SEARCH_VALUE");
        // Splitting on commas means a search value cannot itself contain a comma; the value list
        // must have at least as many entries as the column list.
        final List<String> searchColumnList = Arrays.asList(searchColumn.split(","));
        final List<String> searchValueList = Arrays.asList(searchValue.split(","));
        final HashMap<String, ArrayList<String>> columnDataMapping = new HashMap<>();
        final HashMap<String, String> subQColumnMapping = new HashMap<>();
        final List<Column> subQColumnList = subQ.getSelectColumns();
        // Maps each base-query alias, such as "NAME", to the column's string form. That string is
        // later split on dots to recover the real table and column behind a baseQuery reference.
        subQColumnList.forEach(column -> subQColumnMapping.put(column.getColumnAlias(), String.valueOf(column)));

        // Maps each main-query alias to [table alias, column name]. LAST_LOGON_USER is left out
        // because it is a COALESCE over a subquery and has no plain table column to filter on.
        for (Column column: columnList) {
            ArrayList<String> columnData = new ArrayList<>();
            if (column.getColumnAlias().equalsIgnoreCase("LAST_LOGON_USER")) {
                continue;
            }
            columnData.add(column.getTableAlias());
            columnData.add(column.getColumnName());
            columnDataMapping.put(column.getColumnAlias(), columnData);
        }
        for (int i = 0; i < searchColumnList.size(); i++) {
            List<Join> joinList  = subQ.getJoins();
            ArrayList<String> columnData = columnDataMapping.get(searchColumnList.get(i));
            Join join =  null;
            Criteria criteria =  null;
            // Columns read from baseQuery are filtered on their source table, which is already in
            // the base query. Columns from tables that only the main query joins need the matching
            // join added to the base query first, so the criterion can refer to that table.
            switch (columnData.get(0)) {
                case "baseQuery":
                    String[] data = subQColumnMapping.get(columnData.get(1)).split("\\.");
                    criteria = new Criteria(new Column(data[0], data[1]), searchValueList.get(i).trim(), QueryConstants.CONTAINS, false);
                    break;
                case "AgentContact":
                    join = new Join("Resource", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
                    criteria = new Criteria(new Column("AgentContact", columnData.get(1)), searchValueList.get(i).trim(), QueryConstants.CONTAINS, false);
                    break;
                case "ResourceMACIP":
                    join = new Join("Resource", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
                    criteria = new Criteria(new Column("ResourceMACIP", columnData.get(1)), searchValueList.get(i).trim(), QueryConstants.CONTAINS, false);
                    break;
                case "InvSWInstalledCDKey":
                    join = new Join("InvComputerOSRel", "InvSWInstalledCDKey", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN);
                    criteria = new Criteria(new Column("InvSWInstalledCDKey", columnData.get(1)), searchValueList.get(i).trim(), QueryConstants.CONTAINS, false);
                    break;
                case "InvManufacturer":
                    join = new Join("InvComputer", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.LEFT_JOIN);
                    criteria = new Criteria(new Column("InvManufacturer", columnData.get(1)), searchValueList.get(i).trim(), QueryConstants.CONTAINS, false);
                    break;
            }
            // A join is added only if an equal join is not already in the list taken before this
            // term. Two search terms on the same table therefore share one join.
            if (join != null && !joinList.contains(join)) {
                subQ.addJoin(join);
            }
            subQ.setCriteria(subQ.getCriteria().and(criteria));
        }
        } catch (Exception e) {
         logger.log(Level.SEVERE, "Exception while applying criteria for search filter", e);
        }
    }

    /**
     * Sets the page window on the base query. _FI gives the start and _PL gives the end value.
     * With neither set and a start of 0 or 1, the stored page length for this user's personalised
     * view is used and incremented. For example, with no _FI or _PL and a stored length of 25,
     * this yields Range(0, 27).
     */
    private void setRange(final ViewContext viewContext, final SelectQuery selectQuery) {
        int startIndex = 0;
        int endIndex = 25;
        final HttpServletRequest request = viewContext.getRequest();
        long techID = SYMClientUtil.getLoginId(request);
        final String fromIndex = request.getParameter("_FI");
        final String pageLen = request.getParameter("_PL");
        if (fromIndex != null) {
            startIndex = Integer.parseInt(fromIndex);
        }
        if (pageLen != null) {
            endIndex = Integer.parseInt(pageLen);
        } else if (startIndex == 0 || startIndex == 1) {
            endIndex = fetchPageLength("InvComputersBySoftware", techID);
            ++endIndex;
        }
        // The Range receives startIndex and endIndex + 1, so one row beyond endIndex is requested
        // in every case.
        final Range range = new Range(startIndex, endIndex + 1);
        selectQuery.setRange(range);
    }

    /**
     * Returns [base query, main query] with the software, location and user-scope filters ANDed
     * into the base criteria. On any exception it returns an empty list, and getMetaQuery turns
     * that into a thrown exception. The base and main queries may be replaced by rebuilt ones, so
     * callers must use the returned pair.
     */
    private List<SelectQuery> setFilterCriteria(final ViewContext viewCtx ,final SelectQuery orgQuery ,SelectQuery subQ, SelectQuery subMQ ,final DerivedTable dtBaseQuery) {
        DynamicViewQueryGeneratorUtil dvqgu = new DynamicViewQueryGeneratorUtil();
        final HttpServletRequest request = viewCtx.getRequest();
        // String.valueOf turns a missing parameter into the text "null", so the scheduled-report
        // check below never sees a null.
        String isScheduleReport = String.valueOf(request.getParameter("isScheduledReport"));
        String scheduleId = String.valueOf(request.getParameter("scheduleID"));
        String branchOffice = request.getParameter("branchOffice");
        String domain = request.getParameter("domain");
        // The domain value is encoded for SQL before it is used as an equality value.
        domain = DMIAMEncoder.encodeSQLForNonPatternContext(domain);
        String customGroup = request.getParameter("customGroup");
        final List<String> coalesceColumns = Arrays.asList("LAST_LOGON_USER");
        final String baseQueryName = "baseQuery";
        Long techID = DMUserHandler.getLoginId();
        String criteriaList = request.getParameter("criteriaList");
        Criteria mSwCrit = null;
        Criteria baseCrit = null;
        final List<SelectQuery> sQs = new ArrayList<>();
        try {
        // For a scheduled report that is not a custom schedule, the request's criteriaList is
        // replaced by software criteria built from the saved criteriaJSON, and that JSON's
        // custom-group filters are applied as well.
        if (isScheduleReport.equalsIgnoreCase("true") && !ReportCriteriaUtil.getInstance().isCustomScheduleReport(scheduleId)) {
            String criteriaJSONString = (String) viewCtx.getStateParameter("criteriaJSON");
            String viewId = request.getParameter("viewId");
            String rowListJSONString = InvSWUtils.getComputerWithOrWithoutSoftwareCriteria(criteriaJSONString, viewId, "SWNAME");
            criteriaList =  rowListJSONString;
            this.addCustomGRPCri(criteriaJSONString, viewId, "CustomGRPCRI", subQ, subMQ);
            }
        if (criteriaList != null && !criteriaList.trim().isEmpty()) {
            mSwCrit = this.constructMultipleSWSubQuery(criteriaList, subQ);
        }
        // Only one location filter applies, checked in this order: domain (unless "all"), then
        // branch office (when non-empty), then custom group (unless "all").
        if (domain != null && !"all".equals(domain)) {
            baseCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
        } else if (branchOffice != null && !branchOffice.equals("")) {
            try {
               // reconstructQuery is used to bring the branch tables into the base query. A
               // failure here is logged as the branch table already being present, and the
               // original pair is kept.
               List<SelectQuery> qs = dvqgu.reconstructQuery(orgQuery, subQ, subMQ,dtBaseQuery, "BranchOfficeDetails", coalesceColumns, baseQueryName,false);
                subQ = qs.get(0);
                subMQ = qs.get(1);
            } catch (Exception e) {
                SyMLogger.info(InvSoftwareAuditQueryOptimizer.logger, "InvSoftwareAuditQueryOptimizer", "setFilterCriteria", "Branch office table is already present in base query");
            }
            // The branch filter is on BranchMemberResourceRel.BRANCH_OFFICE_ID. A non-numeric
            // branchOffice value throws, and the outer catch returns an empty list.
            final Long branchID = Long.parseLong(branchOffice);
            baseCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchID, QueryConstants.EQUAL);
        } else if (customGroup != null && !"all".equals(customGroup)) {
            final Long customGRPID = Long.parseLong(customGroup);
            subQ.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN));
            // The IN list comes from InvUtil.getAllMappedSubCustomGroupIDs for the chosen group,
            // so that members of the groups it maps to are included.
            baseCrit = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), InvUtil.getAllMappedSubCustomGroupIDs(customGRPID), QueryConstants.IN);
        }

        final Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, QueryConstants.EQUAL);
        final Join joinUser = new Join("InvComputer", "UserResourceMapping", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        // Users without the All_Managed_Computer role are limited to computers mapped to their
        // login id through UserResourceMapping. The inner join drops any computer that has no
        // mapping row for them.
        if (!DMUserHandler.isUserInRole(techID, "All_Managed_Computer")) {
            subQ.addJoin(joinUser);
            baseCrit = InvReportsUtil.addCriteria(baseCrit, userCriteria);
        }
        // The location/user criterion and the software criterion are ANDed onto the base query's
        // existing MANAGED_STATUS criterion. Either one may be null when that filter is not
        // requested.
        subQ.setCriteria(subQ.getCriteria().and(baseCrit).and(mSwCrit));
        sQs.add(subQ);
        sQs.add(subMQ);
        } catch (Exception e) {
            SyMLogger.error(InvSoftwareAuditQueryOptimizer.logger, "InvSoftwareAuditQueryOptimizer", "setFilterCriteria", "Exception occurred while constructing criteria for comptuer with/without specific software report .. ", e);
        }
        return sQs;
    }

    /**
     * Turns the saved view-filter JSON into criteria on the base query. Only filter entries whose
     * column id is registered under the given placeholder for this view are used. Each entry's
     * logical operator joins it to the criteria built so far; the first used entry starts the
     * chain, so its operator has no effect.
     */
    private void addCustomGRPCri(String criteriaJSONString, String viewID, String placeHolder,
                                 SelectQuery qs, SelectQuery subMQ) throws Exception {
        DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(criteriaJSONString);
        List<DCViewFilterCriteria> dcViewFilterCriteriaList = dcViewFilter.getDcViewFilterCriteriaList();
        Criteria criteria = null;
        ArrayList columnIdList = DCViewFilterUtil.getInstance().getColumnIdsForPlaceHolder(viewID, placeHolder, 1);

        for (DCViewFilterCriteria viewFilterCriteria : dcViewFilterCriteriaList) {
            DCViewFilterCriteria dcViewFilterCriteria =  viewFilterCriteria;
            String searchValue1 = null;
            String searchValue2 = null;
            Long columnID = dcViewFilterCriteria.getColumnID();
            String logicalOperator = dcViewFilterCriteria.getLogicalOperator();
            String comparator = dcViewFilterCriteria.getComparator();
            String customComparator = dcViewFilterCriteria.getCustomComparator();
            List value = dcViewFilterCriteria.getSearchValue();
            if (value != null && !value.isEmpty()) {
                searchValue1 = (String) value.get(0);
                /** Note: Handling logic for between operator **/
                if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
                    searchValue2 = (String) value.get(1);
                } else {
                    searchValue1 = (String) value.stream().collect(Collectors.joining("$@$"));
                }
            }
            if (columnIdList.contains(columnID)) {
                Column columnDetail = getColumnDetailsFromColumnID(String.valueOf(columnID));
                String tableAlias = columnDetail.getTableAlias();
                String columnName = columnDetail.getColumnName();
                String dataType = columnDetail.getDataType();
                Criteria filterCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableAlias, columnName, comparator, customComparator, searchValue1, searchValue2);
                if (criteria == null) {
                    criteria = filterCriteria;
                } else {
                    if (logicalOperator.equalsIgnoreCase("AND")) {
                        criteria = criteria.and(filterCriteria);
                    } else {
                        criteria = criteria.or(filterCriteria);
                    }
                }
                // When the filter column's table is not yet in the base query, the pair is rebuilt
                // around a fresh getOrgQuery reference so that the criterion can refer to that
                // table.
                if (!qs.getTableList().contains(Table.getTable(tableAlias))) {
                    SelectQuery referenceQuery = getOrgQuery();
                    DerivedTable derivedTable = new DerivedTable("baseQuery", qs);
                    List<Column> refQueryColumnList = referenceQuery.getSelectColumns();
                    List<String> derivedColumns = getDerivedColumnsList(refQueryColumnList);
                    com.adventnet.sym.webclient.common.metaqueryfw.DynamicViewQueryGeneratorUtil dvqg = new  com.adventnet.sym.webclient.common.metaqueryfw.DynamicViewQueryGeneratorUtil();
                    List<SelectQuery> sQs = dvqg.reconstructQuery(referenceQuery, qs, subMQ, derivedTable, tableAlias, derivedColumns, "baseQuery",false);
                    qs = sQs.get(0);
                    subMQ = sQs.get(1);
                }
            }
        }
        // All collected filter criteria are ANDed onto the base query's current criteria in one
        // step after the loop.
        qs.setCriteria(qs.getCriteria().and(criteria));
    }

    /**
     * Collects the aliases of select columns that are subqueries (DerivedColumn) or functions
     * (Function); these are passed to reconstructQuery. A failure is logged and the list built so
     * far is returned.
     */
    private List<String> getDerivedColumnsList(List<Column> orgQueryColumnList) {
        List<String> derivedColumnName = new ArrayList<>();
        try {
            for (Column column : orgQueryColumnList) {
                if (column instanceof DerivedColumn || column instanceof Function) {
                    derivedColumnName.add(column.getColumnAlias());
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while retrieving derived Column names: " + e);
        }
        return derivedColumnName;
    }

    /**
     * Looks up a filter column's table, column name and data type by id from InventoryFilterUtil.
     * It returns them as a Column without an alias. JSONObject.getString throws when any of the
     * three keys is missing.
     */
    private Column getColumnDetailsFromColumnID(String columnIDStr) {
        JSONObject columnDetails = InventoryFilterUtil.getInstance().getFilterColumnDetails(columnIDStr);
        String tableAlias = columnDetails.getString("tableName");
        String columnName = columnDetails.getString("columnName");
        String dataType = columnDetails.getString("dataType");
        Column column =  new Column(tableAlias,columnName);
        column.setDataType(dataType);
        return column;
    }

    /**
     * Parses {"VALUES":[{swName, swCriteria, logOperator}, ...]} into criteria on
     * Resource.RESOURCE_ID. Each entry becomes IN or NOT IN over a subquery of computers with
     * matching installed software. For example,
     * [{swName:"A",swCriteria:"equal"},{swName:"B$@$C",swCriteria:"notequal",logOperator:"and"}]
     * gives IN(computers with A) AND NOT IN(computers with B or C).
     */
    private Criteria constructMultipleSWSubQuery(String criteriaList, SelectQuery subQ) {
        Criteria crit = new Criteria(); // empty criteria
        try {
            RelationalAPI.getInstance().getSelectSQL(subQ);
            JSONObject criteriaObject = new JSONObject(criteriaList);
            String logicalOperator = "";
            String swCriteria = "";
            String swName = "";
            // A null or missing VALUES array leaves the empty starting criteria unchanged.
            if (!criteriaObject.isNull("VALUES")) {
                JSONArray criteriaArray = criteriaObject.getJSONArray("VALUES");
                logger.log(Level.INFO, "CriteriaList: " + criteriaArray);
                for (int i = 0; i < criteriaArray.length(); i++) {
                    JSONObject criteriaObj = criteriaArray.getJSONObject(i);
                    Criteria fSql = new Criteria();
                    Criteria swCrit = new Criteria();
                    swName = criteriaObj.optString("swName");
                    logicalOperator = criteriaObj.optString("logOperator");

                    swCriteria = criteriaObj.optString("swCriteria");
                    if (!swName.isEmpty()) {
                        if (!logicalOperator.trim().equalsIgnoreCase("")) {
                            logger.log(Level.INFO, "Logical operator" + logicalOperator + "SW Name " + swName + "  Criteria " + swCriteria);
                        } else {
                            logger.log(Level.INFO, "SW Name " + swName + "  Criteria " + swCriteria);
                        }
                        // Several names are passed as one string separated by "$@$". More than one
                        // name gives an IN list over software names, and a single name uses the
                        // comparator-specific form below.
                        String[] swNames = swName.split(Pattern.quote("$@$"));
                        if (swNames.length > 1) {
                            if (swCriteria.equals("equal")) {
                                swCrit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swNames, QueryConstants.IN, false);
                            } else if (swCriteria.equals("notequal")) {
                                swCrit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swNames, QueryConstants.IN, false);
                            }
                        } else {
                            if (swCriteria.equals("equal")|| swCriteria.equals("notequal")) {
                                // negation is applied by the NOT IN on the outer criteria
                                swCrit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName, QueryConstants.EQUAL, false);
                            } else if (swCriteria.equals("like") || swCriteria.equals("notlike")) {
                                // The name is wrapped in "*" on both sides, so "like" matches the
                                // name anywhere within SOFTWARE_NAME.
                                swCrit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*" + swName + "*", QueryConstants.LIKE, false);
                            } else if (swCriteria.equals("startswith")) {
                                swCrit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName, QueryConstants.STARTS_WITH);
                            } else if (swCriteria.equals("endswith")) {
                                swCrit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName, QueryConstants.ENDS_WITH);
                            }
                        }
                        // The subquery selects the ids of managed computers that have at least one
                        // installed software row matching swCrit; negative comparators reuse the
                        // same positive subquery.
                        SelectQuery swSubquery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                        swSubquery.addJoin(new Join("ManagedComputer", "InvSWInstalled", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
                        swSubquery.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
                        swSubquery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
                        swSubquery.setCriteria(swCrit);
                        RelationalAPI.getInstance().getSelectSQL(swSubquery);
                        Column derivedColumn = new DerivedColumn("RESOURCE_ID", swSubquery);
                        // Positive comparators keep computers found by the subquery, while
                        // notequal and notlike keep computers absent from it. That is how
                        // "computers without software X" is expressed.
                        if ("equal".equals(swCriteria) || "like".equals(swCriteria) || "startswith".equals(swCriteria) || "endswith".equals(swCriteria)) {
                            fSql = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), derivedColumn, QueryConstants.IN);
                        } else if ("notequal".equals(swCriteria) || "notlike".equals(swCriteria)) {
                            fSql = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), derivedColumn, QueryConstants.NOT_IN);
                        }
                    }
                    // An "and" or "or" operator combines this entry with the criteria built so
                    // far. An empty operator replaces the running criteria with this entry, so a
                    // list normally starts with an entry that has no operator.
                    if (!logicalOperator.trim().equalsIgnoreCase("")) {
                        if (logicalOperator.equalsIgnoreCase("and")) {
                            crit = crit.and(fSql);
                        } else if (logicalOperator.equalsIgnoreCase("or")) {
                            crit = crit.or(fSql);
                        }
                    } else {
                        crit = fSql;
                    }
                }
            }
        } catch (final Exception e) {
            SyMLogger.error(InvSoftwareAuditQueryOptimizer.logger, "InvSoftwareAuditQueryOptimizer", "constructMultipleSWSubQuery", "Exception occurred while constructing Multiple SW SubQuery ", e);
        }
        return crit;
    }

    /**
     * Joins table and column with a dot, for example ("Resource", "NAME") gives "Resource.NAME".
     * The result is used as the select alias in orgQuery and mainQuery.
     */
    private String getColumnAlias(final String table, final String column) {
        return table + "." + column;
    }

    /**
     * Reads the saved page length for the personalised view named cvName + "_PERSVIEW_" + techID,
     * for example "InvComputersBySoftware_PERSVIEW_5". It returns 25 when no row is found, when
     * every row's PAGELENGTH is null or -1, or when the lookup throws.
     */
    static Integer fetchPageLength(final String cvName, final long techID) {
        Integer endIndex = 25;
        final String view = cvName + "_PERSVIEW_" + techID;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACTableViewConfig"));
            selectQuery.addJoin(new Join("ACTableViewConfig", "ViewConfiguration", new String[]{"NAME"}, new String[]{"VIEWNAME_NO"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(new Column("ACTableViewConfig", "NAME"));
            selectQuery.addSelectColumn(new Column("ACTableViewConfig", "PAGELENGTH"));
            selectQuery.setCriteria(new Criteria(new Column("ViewConfiguration", "VIEWNAME"), view, QueryConstants.EQUAL));
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Iterator itr = dataObject.getRows("ACTableViewConfig");
                // The first row with a usable PAGELENGTH wins; rows holding null or -1 are
                // skipped.
                while (itr.hasNext()) {
                    final Row row = (Row) itr.next();
                    final Integer pageLength = (Integer) row.get("PAGELENGTH");
                    if (pageLength != null && pageLength != -1) {
                        endIndex = pageLength;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            InvSoftwareAuditQueryOptimizer.logger.log(Level.SEVERE, "Exception while getting the range from persistense: " + e);
        }
        return endIndex;
    }

}
