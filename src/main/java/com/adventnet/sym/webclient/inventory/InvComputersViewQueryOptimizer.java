/*
 * Builds the queries behind two computer inventory summary views and narrows them per request. For
 * each view, an inner query rooted at ManagedComputer picks a few core columns and is wrapped as a
 * derived table named "baseQuery". An outer query then left-joins many lookup tables to that
 * derived table, and a flat reference query carries the same columns with every join written out.
 * getSelectQuery chooses the set of builders by view id, and setCriteria later puts scope,
 * role-mapping, search and filter conditions into the inner query. The two levels are tied
 * together only by the "baseQuery" alias and by inner column aliases of the form "Table.COLUMN",
 * which the outer query uses as column names.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InventoryFilterUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.adventnet.sym.webclient.common.metaqueryfw.DynamicViewQueryGeneratorUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * View action for the computer summary views that plugs its own query builders into
 * DCMetaQueryVRAction. The helpers it calls but does not define come from that superclass:
 * getBaseQueryFromMetaQuery, getBaseQueryDerivedTable, addComputerCustomColumn, rearrangeJoins,
 * setSearchCriteria and getDerivedColumnsList. They locate or rework the inner derived query
 * inside an outer one.
 */
public class InvComputersViewQueryOptimizer extends DCMetaQueryVRAction {

    /**
     * Fully qualified class name, kept as a constant so the logger below is named after this
     * class.
     */
    private static final String className = InvComputersViewQueryOptimizer.class.getName();
    /**
     * Shared static logger; every failure path in this class logs here instead of throwing.
     */
    private static final Logger logger = Logger.getLogger(className);

    /**
     * Builds the SelectQuery for the view configured in the view context
     *
     * @param viewCtx view context
     * @return the select query for the view
     * @throws Exception if the query construction failed
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        // The view model's configuration DataObject holds the ACTableViewConfig row of the view
        // being rendered.
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        // Takes the value at column index 2 of the first ACTableViewConfig row and passes it on as
        // the custom view id. The query shape itself is chosen from the view context's unique id,
        // not from this value.
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        // The query is built anew through getSelectQuery on each call.
        return getSelectQuery(customViewId, viewCtx);
    }

    /**
     * Returns the SelectQuery for the InvAllComputersSummary and InvComputersSummary views
     *
     * @return the SelectQuery for the corresponding view
     */
    public SelectQuery getSelectQuery(Object cvid, ViewContext viewContext) throws DataAccessException {
        String METAUSER_ID_STR = "last_logon_user_name";
        // Both queries stay null unless the view id matches one of the two names below, and in
        // that case null is what gets passed to the custom-column and join-rearranging steps.
        SelectQuery orgQuery = null;
        SelectQuery selectQuery = null;
        // The all-computers view uses the LEFT-joined builders, so managed computers without
        // inventory rows still appear. The match ignores case, so "invallcomputerssummary" selects
        // this branch too.
        if (viewContext.getUniqueId().equalsIgnoreCase("InvAllComputersSummary")) {
            // The flat reference query lists every table and select column the view can show. It
            // is handed to addComputerCustomColumn and rearrangeJoins together with the layered
            // query.
            orgQuery = getReferenceQuery();
            final SelectQuery baseQuery = getBaseQuery(viewContext);
            // The alias "baseQuery" must match the table name used in the outer query's column
            // references and in getLastLogonUserSubQuery's correlation criterion. Renaming it in
            // one place only breaks those references.
            DerivedTable dtBaseQuery = new DerivedTable("baseQuery", baseQuery);
            // The outer query selects from the derived table and left-joins the lookup tables onto
            // it.
            selectQuery = getMetaQuery(dtBaseQuery);
        } else if (viewContext.getUniqueId().equalsIgnoreCase("InvComputersSummary")) {
            // The scanned-computers view uses the builders whose joins are INNER on the inventory
            // and license tables. As a result, only computers with inventory data, and in the
            // outer query a matching OS license status, survive.
            orgQuery = getReferenceQueryScanned();
            final SelectQuery baseQuery = getBaseQueryScanned(viewContext);
            DerivedTable dtBaseQuery = new DerivedTable("baseQuery", baseQuery);
            selectQuery = getMetaQueryScanned(dtBaseQuery);
        }
        // Custom columns go into both the outer query and the reference query so that the two keep
        // matching column sets. Both calls share one try block, so if the first throws, the second
        // never runs. The failure is only logged at WARNING, and the view is still built without
        // custom columns.
        try {
            addComputerCustomColumn(selectQuery, viewContext);
            addComputerCustomColumn(orgQuery, viewContext);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception when adding custom column to query : {0}", e);
        }

        // rearrangeJoins gets the final outer query, the reference query and the view context. A
        // non-null result replaces the outer query, and a null result leaves the query exactly as
        // built above.
        SelectQuery interChangedQuery = rearrangeJoins(selectQuery, orgQuery, viewContext);
        if (interChangedQuery != null) {
            selectQuery = interChangedQuery;
        }
        return selectQuery;
    }

    /**
     * Adds a column wrapped as COALESCE(column, '--'), typed CHAR and given the alias. Nulls
     * therefore display as two dashes instead of an empty cell. It works like createCoalesceColumn
     * but takes a ready Column.
     */
    private void addSelectColumnToQuery(SelectQuery query, Column column, String columnAlias) {
        Column exp_Column = Column.createFunction("COALESCE", new Object[]{column, "--"});
        exp_Column.setDataType("CHAR");
        exp_Column.setColumnAlias(columnAlias);
        query.addSelectColumn(exp_Column);
    }

    /**
     * This is a sub Query which is used to fetch the Last Logon User Details.
     * @return Sub Query
     */
    private SelectQuery getLastLogonUserSubQuery() {
        // Rooted at ManagedComputer and made to correlate with an enclosing query through the
        // "baseQuery" alias. It can therefore only be used nested inside a query that exposes that
        // derived table.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));

        // Every join here is INNER, so a computer with no CurrentComputerLogon record, or no
        // matching UserLogonInfo or user Resource, yields no row at all instead of a null name.
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "CurrentComputerLogon", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CurrentComputerLogon", "UserLogonInfo", new String[]{"RECORD_ID"}, new String[]{"RECORD_ID"}, Join.INNER_JOIN));
        // Resource is joined a second time under the alias LastLogonTable via USER_RESOURCE_ID.
        // This keeps the user's Resource row apart from the computer's Resource row joined above.
        selectQuery.addJoin(new Join("UserLogonInfo", "Resource", new String[]{"USER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "UserLogonInfo", "LastLogonTable", Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("LastLogonTable", "NAME", "last_logon_user_name"));

        // Correlates on the outer derived table's column "Resource.RESOURCE_ID", which is the
        // alias getColumnAlias gives the inner query's resource id. The subquery thus returns the
        // last logon user of the row being evaluated in the enclosing query.
        Criteria joinCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("baseQuery", "Resource.RESOURCE_ID"), QueryConstants.EQUAL);
        // Rows are kept only when ManagedComputer.MANAGED_STATUS equals the literal 61.
        Criteria managedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);

        // Both conditions must hold; the status filter and the correlation are combined with AND.
        selectQuery.setCriteria(managedCriteria.and(joinCriteria));

        return selectQuery;
    }

    /**
     * Builds COALESCE(table.column, '--') under the given alias. The alias is set on the inner
     * column and again on the function so the result is addressed by that name. The builders use
     * it for "last_logon_user_name", whose source LastLogonTable.NAME is null whenever the
     * LEFT-joined logon chain finds nothing.
     */
    private Column createCoalesceColumn(String tableName, String columnName, String columnAlias) {
        Column column = new Column(tableName, columnName, columnAlias);
        // Example: a computer with no CurrentComputerLogon row gets NAME = null through the LEFT
        // joins, so COALESCE returns "--". A computer whose user resolves to "jsmith" returns
        // "jsmith" unchanged.
        final Column coalesceColumn = Column.createFunction("COALESCE", new Object[]{column, "--"});
        // The type is declared CHAR because the placeholder "--" is text, whatever the source
        // column's type.
        coalesceColumn.setDataType("CHAR");
        coalesceColumn.setColumnAlias(columnAlias);
        return coalesceColumn;
    }


/**
 * Puts every per-request restriction into the inner base query in a fixed order: scope first, then
 * role mapping, then optional search, then optional filter. For MSP setups it finally makes sure
 * the outer query has a Resource join. Putting conditions on the inner query means the many outer
 * LEFT joins attach only to rows that already passed them.
 */
@Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewContext) {
        HttpServletRequest request = viewContext.getRequest();
        // MSP mode is read once per call and decides only the extra Resource join at the end.
        boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
        Criteria customerCri = null;
        // The scope criteria come from SoMUtil and become the starting criteria of the base query.
        customerCri = SoMUtil.getInstance().getScopeCriteria();

        SelectQuery baseQuery = null;
        try {
            // The inner query is found inside the outer one; a failure here is logged at SEVERE
            // and baseQuery stays null.
            baseQuery = getBaseQueryFromMetaQuery(selectQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while getting baseQuery from MetaQuery : {0}", e);
        }
        // This replaces whatever criteria the base query held with the scope criteria. It must
        // therefore come before setRBCACriteria and setFilterCriteria, which both AND onto the
        // criteria already present; moving it later would wipe out their conditions.
        baseQuery.setCriteria(customerCri);
        // The role-based restriction is ANDed onto the scope criteria just set, and it acts on the
        // same inner query.
        setRBCACriteria(selectQuery, viewContext);

        // Search applies only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty;
        // a column without a value, or the reverse, is ignored.
        if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0
                && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
            setSearchCriteria(selectQuery, viewContext);
        }
        // A filter applies when either a saved filter id (dcViewFilterID) or an ad-hoc
        // criteriaJSON parameter is present and non-empty. When both are given, setFilterCriteria
        // prefers the saved id.
        if ((request.getParameter("dcViewFilterID") != null && !request.getParameter("dcViewFilterID").equals(""))
                || (request.getParameter("criteriaJSON") != null && !request.getParameter("criteriaJSON").equals(""))) {
                // Any filter failure, such as a non-numeric filter id, malformed JSON or a between
                // with a single value, is logged at SEVERE. The view is then served with the
                // criteria added so far and without the filter.
                try {
                    setFilterCriteria(selectQuery, viewContext);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception when setting filter criteria to query : {0}", e);
                }
        }
        // In MSP mode the outer query needs Resource as a table of its own, joined to the derived
        // table.
        if (isMsp) {
            DerivedTable dt = null;
            try {
                // Finds the derived table inside the outer query; on failure dt stays null and the
                // error is logged.
                dt = getBaseQueryDerivedTable(selectQuery);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception when getting baseQuery from MetaQuery : {0}", e);
            }
            // The Resource join is added only when the outer query's table list lacks Resource,
            // which avoids a duplicate join. It is an INNER join from the derived table's
            // "Resource.RESOURCE_ID" column to Resource.RESOURCE_ID.
            if(!selectQuery.getTableList().contains(Table.getTable("Resource"))) {
                selectQuery.addJoin(new Join(dt, Table.getTable("Resource"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            }
        }

    }
    /**
     * Limits the inner query to resources mapped to the logged-in user, unless the user holds the
     * "All_Managed_Computer" role. Any failure is logged and leaves the query without that
     * restriction.
     */
    private void setRBCACriteria(SelectQuery selectQuery, ViewContext viewContext) {
        // The login id is taken from the current request and is used both for the role check and
        // as the mapping key.
        final long loginID = SYMClientUtil.getLoginId(viewContext.getRequest());
        // Users in the "All_Managed_Computer" role skip the mapping join and see every row the
        // scope criteria allow.
        boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");

        try {
            SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);
            // For a restricted user, both the join and the criterion below go into the inner
            // query, so the outer joins never see unmapped computers.
            if (!isAdmin) {
                // The INNER join to UserResourceMapping keeps only resources that have a mapping
                // row. A resource mapped to several logins would repeat here, but the LOGIN_ID
                // criterion keeps just this user's row.
                baseQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

                // Equality on LOGIN_ID ties each kept resource to the requesting user.
                final Criteria rbcaCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);

                // The new condition is ANDed onto existing base criteria, normally the scope
                // criteria set by setCriteria, or used alone when there are none.
                Criteria criteria = baseQuery.getCriteria();
                if (rbcaCriteria != null) {
                    if (criteria != null) {
                        criteria = criteria.and(rbcaCriteria);
                    } else {
                        criteria = rbcaCriteria;
                    }
                }
                baseQuery.setCriteria(criteria);
            }
        } catch (Exception e) {
            // Failure to locate the base query is logged at SEVERE, and the view then renders
            // without the role restriction.
            logger.log(Level.SEVERE, "Unable to get BaseQuery from MetaQuery inside setRBCACriteria() : {0}", e);
        }
    }

    /**
     * Turns a saved or ad-hoc advanced filter into criteria on the inner query. Each entry's
     * column id is resolved to a table, column and data type. A criterion is then built by a
     * configured handler class or by the generic builder, and the criteria are folded together
     * left to right. When a filter column's table is missing from the inner query, the inner and
     * outer queries are rebuilt to include it before the next entry is processed.
     */
    private void setFilterCriteria(SelectQuery selectQuery, ViewContext viewContext) throws Exception {
        HttpServletRequest request = viewContext.getRequest();
        JSONObject criteriaJSON;
        Criteria criteria=null;

        // A saved filter id wins over criteriaJSON. It is parsed with Long.parseLong, so a
        // non-numeric id throws NumberFormatException, which setCriteria logs.
        if ((request.getParameter("dcViewFilterID") != null) && !request.getParameter("dcViewFilterID").isEmpty()) {
            long filterID = Long.parseLong(request.getParameter("dcViewFilterID"));
            criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(filterID).dcViewFilterMapper();
        }
        else {
            // Without a saved id, the criteriaJSON request parameter is parsed directly as a JSON
            // object.
            criteriaJSON = new JSONObject(request.getParameter("criteriaJSON"));
        }
        // The inner query receives all filter criteria and any extra joins the filter columns
        // need.
        SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);
        // Both sources are brought to one DCViewFilter shape by round-tripping the JSON through
        // its string form.
        DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(criteriaJSON.toString());
        List<DCViewFilterCriteria> dcViewFilterCriteriaList = dcViewFilter.getDcViewFilterCriteriaList();
        ArrayList<Long> columnIDsList = new ArrayList<>();

        // Column ids are gathered first so that their details can be fetched in a single lookup
        // instead of one per criterion.
        for (DCViewFilterCriteria viewFilterCriteria : dcViewFilterCriteriaList) {
            DCViewFilterCriteria dcViewFilterCriteria = viewFilterCriteria;
            long columnID = dcViewFilterCriteria.getColumnID();
            columnIDsList.add(columnID);
        }

        // The map from column id to Column supplies table alias, column name and data type for
        // each criterion below.
        HashMap<Long, Column> columnDetails = getColumnDetailsFromColumnIds(columnIDsList);
        // Entries are handled in list order, and that order decides how the AND/OR operators
        // group, as shown where the criteria are combined.
        for (DCViewFilterCriteria viewFilterCriteria : dcViewFilterCriteriaList) {
            DCViewFilterCriteria dcViewFilterCriteria = viewFilterCriteria;
            String searchValue1=null, searchValue2=null;
            Long columnID = dcViewFilterCriteria.getColumnID();
            // The CRColumns row for the column id provides its display name and, for custom group
            // columns, the table and column used for the data type lookup.
            Row crColumnRow = DBUtil.getRowFromDB("CRColumns", "COLUMN_ID", dcViewFilterCriteria.getColumnID());

            // Columns whose DISPLAY_NAME is the custom group key get special handling. Their
            // criterion is rewritten, and the set comparators are turned into single-value ones.
            if(crColumnRow.get("DISPLAY_NAME").equals("dc.admin.cg.CG")){ //for custom groups
                // The data type comes from the table metadata of the CRColumns row's TABLE_NAME
                // and COLUMN_NAME, not from the column details map.
                String columnDataType = MetaDataUtil.getTableDefinitionByName((String) crColumnRow.get("TABLE_NAME")).getColumnDefinitionByName((String) crColumnRow.get("COLUMN_NAME")).getDataType();
                // CustomGroupCoreUtil may return a different criterion object, and the rest of the
                // loop works on the returned one.
                dcViewFilterCriteria= CustomGroupCoreUtil.changeDCViewFilterCriteria(dcViewFilterCriteria,columnDataType);
                // After the rewrite, "in" becomes "equal" and "not in" becomes "not equal",
                // matched without regard to case. Any other comparator is left as is.
                if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("in"))
                    dcViewFilterCriteria.setComparator("equal");
                else if(dcViewFilterCriteria.getComparator().equalsIgnoreCase("not in"))
                    dcViewFilterCriteria.setComparator("not equal");
            }
            // The operator links this entry to the criteria built from the entries before it; the
            // first entry's operator is never consulted.
            String logicalOperator = dcViewFilterCriteria.getLogicalOperator();
            String comparator = dcViewFilterCriteria.getComparator();
            String customComparator = dcViewFilterCriteria.getCustomComparator();
            List value = dcViewFilterCriteria.getSearchValue();

            // With a null or empty value list, both search values stay null and are passed to the
            // builders as such.
            if (value != null && !value.isEmpty()) {
                searchValue1 = (String) value.get(0);
                // For "between", value 0 is the lower bound and value 1 the upper. A list holding
                // only one value throws IndexOutOfBoundsException here.
                if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {    //For Fetching searchValue2
                    searchValue2 = (String) value.get(1);
                } else {
                    // For every other comparator, all values are joined into one string with
                    // "$@$". For example, ["a","b","c"] gives "a$@$b$@$c", and a single ["a"]
                    // stays "a".
                    searchValue1 = (String) value.stream().collect(Collectors.joining("$@$"));
                }
            }

            // Every column id in the filter must be present in the details map; a missing id
            // leaves columnDetail null, and the next line then fails.
            Column columnDetail = columnDetails.get(columnID);                    //Column object for a columnID
            String tableAlias = columnDetail.getTableAlias();  //tableName
            String columnName = columnDetail.getColumnName();   //columnName
            String dataType = columnDetail.getDataType();      //dataType
            Criteria filterCriteria;

            // A handler class registered for the column id takes priority over the generic
            // data-type-based builder.
            String handlerClass = DCViewFilterUtil.getInstance().getDCViewFilterHandler(columnID);    //for filter handler classes
            if(handlerClass != null) {
                // The handler is loaded by class name and created through its no-argument
                // constructor on each filter entry. It receives the whole criterion, after any
                // custom group rewrite.
                DCViewFilterHandler dcViewFilterHandler = (DCViewFilterHandler) Class.forName(handlerClass).newInstance();
                filterCriteria = dcViewFilterHandler.getDCViewFilterCriteria(dcViewFilterCriteria);
            }
            else
            {
                // The generic builder works from data type, table alias, column name, both
                // comparators and the one or two search values.
                filterCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableAlias, columnName, comparator, customComparator, searchValue1, searchValue2);
            }
            // The first criterion seeds the result, and each later one is joined by its own
            // operator: "AND" (any case) means and, anything else means or. Grouping runs strictly
            // left to right, so entries A, B with OR, and C with AND produce (A OR B) AND C, not A
            // OR (B AND C).
            if (criteria == null) {
                criteria = filterCriteria;
            } else if (logicalOperator.equalsIgnoreCase("AND")) {
                criteria = criteria.and(filterCriteria);
            } else {
                criteria = criteria.or(filterCriteria);
            }

            // Filters on ResourceIPRel are served through ResourceMACIP. The presence check and
            // any rebuild below therefore use ResourceMACIP as the table alias.
            tableAlias = tableAlias.equals("ResourceIPRel") ? "ResourceMACIP" : tableAlias;   //join replaced with ResourceMACIP

            // The inner query needs every table a filter column lives in. When that table is
            // missing, both query levels are rebuilt so that the criterion's column can be
            // resolved.
            if (!baseQuery.getTableList().contains(Table.getTable(tableAlias))) {             //check table is present in query or not to add table join
                // The reference query here always comes from getReferenceQuery, whichever of the
                // two views is being built, and serves as the full list of tables and columns for
                // the rebuild.
                SelectQuery referenceQuery = getReferenceQuery();
                // The current inner query is wrapped again under the "baseQuery" alias, matching
                // the name used by the outer query.
                DerivedTable derivedTable = new DerivedTable("baseQuery", baseQuery);
                List<Column> refQueryColumnList = referenceQuery.getSelectColumns();
                // The reference query's select columns are turned into the list of column names
                // the rebuilt derived table should expose.
                List<String> derivedColumns = getDerivedColumnsList(refQueryColumnList);

                DynamicViewQueryGeneratorUtil dvqg = new DynamicViewQueryGeneratorUtil();
                // reconstructQuery receives the reference, current inner and outer queries, the
                // new derived table, the missing table alias, the derived column list and the
                // "baseQuery" alias. It returns the rebuilt queries in a list.
                List<SelectQuery> sQs = dvqg.reconstructQuery(referenceQuery, baseQuery, selectQuery, derivedTable, tableAlias
                        , derivedColumns, "baseQuery",false);
                // Index 0 is the new inner query and index 1 the new outer query. Reassigning
                // baseQuery means later entries check the enlarged table list and do not add the
                // same table twice.
                baseQuery = sQs.get(0);
                selectQuery = sQs.get(1);
            }
        }

        // All combined filter criteria are ANDed as one group onto the inner query's existing
        // criteria, which setCriteria has already filled with scope and role conditions. With
        // entries A OR B, the result is existing AND (A OR B), so the filter can never widen the
        // scope.
        baseQuery.setCriteria(baseQuery.getCriteria().and(criteria));              //update baseQuery with the filter criteria
        // The final inner criteria are logged at FINE for tracing what a user's filter produced.
        logger.log(Level.FINE,"Advanced filter criteria requested by user is : {0}", baseQuery.getCriteria());  //Logging Criteria for debug purpose

    }

    /**
     * InventoryFilterUtil resolves all ids in one call, giving a map from column id to a Column
     * carrying table alias, column name and data type.
     */
    private HashMap<Long, Column> getColumnDetailsFromColumnIds(ArrayList<Long> ids) {
        HashMap<Long,Column> columnDetails;

        InventoryFilterUtil invFilterUtil=InventoryFilterUtil.getInstance();
        columnDetails=invFilterUtil.getFilterColumnDetails(ids);

        return columnDetails;
    }

    /**
     * Produces the "Table.COLUMN" alias used for every inner column and for the outer query's
     * references into "baseQuery". For example, ("Resource", "RESOURCE_ID") gives
     * "Resource.RESOURCE_ID". Both levels must build aliases the same way, or the outer columns
     * and join keys will not resolve.
     */
    private String getColumnAlias(String tableAlias, String columnName) {
        return tableAlias + '.' + columnName;
    }

    /**
     * Builds the inner query for the all-computers view: ManagedComputer LEFT-joined to Resource,
     * InvComputer and the current-logon chain. Only the columns the outer level shows directly or
     * needs as join keys are selected. setCriteria attaches all row restrictions here, so the
     * heavier lookups in getMetaQuery apply only to rows that pass them.
     */
    protected SelectQuery getBaseQuery(ViewContext viewContext) {
        final SelectQuery baseQ = new SelectQueryImpl(Table.getTable("ManagedComputer"));

        // Resource.RESOURCE_ID is the join key for most outer lookups. Resource.CUSTOMER_ID is the
        // key for LiveStatusSettings, and MSP mode also joins Resource on the resource id.
        baseQ.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", getColumnAlias("Resource", "RESOURCE_ID")));
        baseQ.addSelectColumn(Column.getColumn("Resource", "NAME", getColumnAlias("Resource", "NAME")));
        baseQ.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", getColumnAlias("Resource", "DOMAIN_NETBIOS_NAME")));
        baseQ.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID", getColumnAlias("Resource", "CUSTOMER_ID")));
        baseQ.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID", getColumnAlias("ManagedComputer", "RESOURCE_ID")));
        baseQ.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME", getColumnAlias("ManagedComputer", "FULL_NAME")));
        baseQ.addSelectColumn(Column.getColumn("ManagedComputer", "FQDN_NAME", getColumnAlias("ManagedComputer", "FQDN_NAME")));
        baseQ.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME", getColumnAlias("ManagedComputer", "FRIENDLY_NAME")));
        // COMPUTER_ID is selected here even though getMetaQuery does not show it.
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID", getColumnAlias("InvComputer", "COMPUTER_ID")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "BOOT_UP_STATE", getColumnAlias("InvComputer", "BOOT_UP_STATE")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "DESCRIPTION", getColumnAlias("InvComputer", "DESCRIPTION")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "ASSET_TAG", getColumnAlias("InvComputer", "ASSET_TAG")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "PRIMARY_OWNER_NAME", getColumnAlias("InvComputer", "PRIMARY_OWNER_NAME")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "SERVICETAG", getColumnAlias("InvComputer", "SERVICETAG")));
        // COMPUTER_TYPE is not displayed by the outer query but is its join key to
        // ComputerType.COMPUTER_TYPE_ID.
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_TYPE", getColumnAlias("InvComputer", "COMPUTER_TYPE")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "MODEL", getColumnAlias("InvComputer", "MODEL")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "NO_OF_PROCESSORS", getColumnAlias("InvComputer", "NO_OF_PROCESSORS")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "STATUS", getColumnAlias("InvComputer", "STATUS")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "TOTAL_RAM_MEMORY_GB", getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY_GB")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "TOTAL_RAM_MEMORY", getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY")));
        // MANUFACTURER_ID is kept only as the outer join key to InvManufacturer, whose name is
        // shown instead.
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "MANUFACTURER_ID", getColumnAlias("InvComputer", "MANUFACTURER_ID")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "YEAR_OF_INSTALLATION", getColumnAlias("InvComputer", "YEAR_OF_INSTALLATION")));
        // These LEFT joins from ManagedComputer keep a managed computer even when it lacks
        // Resource or InvComputer rows, in which case those columns come back null.
        baseQ.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        baseQ.addJoin(new Join("ManagedComputer", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        // The logon chain runs ManagedComputer, then CurrentComputerLogon, then UserLogonInfo,
        // then the user's Resource. Each link is LEFT, so a missing step yields a null name
        // instead of dropping the computer.
        baseQ.addJoin(new Join("ManagedComputer", "CurrentComputerLogon", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_RESOURCE_ID"}, Join.LEFT_JOIN));
        baseQ.addJoin(new Join("CurrentComputerLogon", "UserLogonInfo", new String[]{"RECORD_ID"}, new String[]{"RECORD_ID"}, Join.LEFT_JOIN));
        // The user's Resource row is joined under the alias LastLogonTable so it does not collide
        // with the computer's Resource row.
        baseQ.addJoin(new Join("UserLogonInfo", "Resource", new String[]{"USER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "UserLogonInfo", "LastLogonTable", Join.LEFT_JOIN));
        // Its alias "last_logon_user_name" carries no table prefix, and getMetaQuery reads it from
        // "baseQuery" under exactly that name.
        baseQ.addSelectColumn(createCoalesceColumn("LastLogonTable", "NAME", "last_logon_user_name"));

        return baseQ;
    }

    /**
     * Builds the outer query for the all-computers view on top of the derived base table. It
     * re-exposes the inner columns under their own aliases and LEFT-joins every lookup table,
     * keyed on derived columns such as "Resource.RESOURCE_ID". Tables reached through another
     * lookup (branch office, CD key, license status, OS family, processor architecture,
     * organizational unit) are joined after their parent table. Column aliases match those of
     * getReferenceQuery, so both produce the same column names.
     */
    protected SelectQuery getMetaQuery(DerivedTable dtBaseQuery) {
        // The derived table is the FROM source, so every outer row corresponds to one inner row
        // before any lookup joins fan it out.
        final SelectQuery mainQuery = new SelectQueryImpl(dtBaseQuery);

        // Each inner column is selected from "baseQuery" by its "Table.COLUMN" alias and
        // re-aliased to the same string, so the view sees names such as
        // "ManagedComputer.FULL_NAME" at both levels.
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("ManagedComputer", "FULL_NAME"), getColumnAlias("ManagedComputer", "FULL_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("ManagedComputer", "FQDN_NAME"), getColumnAlias("ManagedComputer", "FQDN_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("ManagedComputer", "FRIENDLY_NAME"), getColumnAlias("ManagedComputer", "FRIENDLY_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("Resource", "RESOURCE_ID"), getColumnAlias("Resource", "RESOURCE_ID")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("Resource", "NAME"), getColumnAlias("Resource", "NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("Resource", "DOMAIN_NETBIOS_NAME"), getColumnAlias("Resource", "DOMAIN_NETBIOS_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("Resource", "CUSTOMER_ID"), getColumnAlias("Resource", "CUSTOMER_ID")));
        // Branch office columns come from a two-step join below: derived table to
        // BranchMemberResourceRel, then to BranchOfficeDetails.
        mainQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "BOOT_UP_STATE"), getColumnAlias("InvComputer", "BOOT_UP_STATE")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "DESCRIPTION"), getColumnAlias("InvComputer", "DESCRIPTION")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "MODEL"), getColumnAlias("InvComputer", "MODEL")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "NO_OF_PROCESSORS"), getColumnAlias("InvComputer", "NO_OF_PROCESSORS")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "SERVICETAG"), getColumnAlias("InvComputer", "SERVICETAG")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "ASSET_TAG"), getColumnAlias("InvComputer", "ASSET_TAG")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "STATUS"), getColumnAlias("InvComputer", "STATUS")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY"), getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY_GB"), getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY_GB")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "PRIMARY_OWNER_NAME"), getColumnAlias("InvComputer", "PRIMARY_OWNER_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "YEAR_OF_INSTALLATION"), getColumnAlias("InvComputer", "YEAR_OF_INSTALLATION")));
        // The manufacturer name is looked up through the MANUFACTURER_ID key carried by the inner
        // query.
        mainQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME", getColumnAlias("InvManufacturer", "MANUFACTURER_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("Computer", "OS_VERSION", getColumnAlias("Computer", "OS_VERSION")));
        mainQuery.addSelectColumn(Column.getColumn("Computer", "SERVICE_PACK", getColumnAlias("Computer", "SERVICE_PACK")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "REGISTERED_USER", getColumnAlias("InvComputerOSRel", "REGISTERED_USER")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "VIRTUAL_MEMORY", getColumnAlias("InvComputerOSRel", "VIRTUAL_MEMORY")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "FREE_VIRTUAL_MEMORY", getColumnAlias("InvComputerOSRel", "FREE_VIRTUAL_MEMORY")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "VISIBLE_MEMORY", getColumnAlias("InvComputerOSRel", "VISIBLE_MEMORY")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "FREE_VISIBLE_MEMORY", getColumnAlias("InvComputerOSRel", "FREE_VISIBLE_MEMORY")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "BUILD_NUMBER", getColumnAlias("InvComputerOSRel", "BUILD_NUMBER")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "SERVICE_PACK_MAJOR_VERSION", getColumnAlias("InvComputerOSRel", "SERVICE_PACK_MAJOR_VERSION")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "SERVICE_PACK_MINOR_VERSION", getColumnAlias("InvComputerOSRel", "SERVICE_PACK_MINOR_VERSION")));
        mainQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME", getColumnAlias("Computer", "OS_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("InvSWInstalledCDKey", "CD_KEY", getColumnAlias("InvSWInstalledCDKey", "CD_KEY")));
        mainQuery.addSelectColumn(Column.getColumn("InvSWInstalledCDKey", "PRODUCT_ID", getColumnAlias("InvSWInstalledCDKey", "PRODUCT_ID")));
        // The source columns are IP_ADDRESS_ALL and MAC_ADDRESS_ALL, but the aliases are
        // "ResourceMACIP.IP_ADDRESS" and "ResourceMACIP.MAC_ADDRESS". Consumers must use the alias
        // names.
        mainQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "IP_ADDRESS_ALL", getColumnAlias("ResourceMACIP", "IP_ADDRESS")));
        mainQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "MAC_ADDRESS_ALL", getColumnAlias("ResourceMACIP", "MAC_ADDRESS")));
        mainQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "OWNER", getColumnAlias("ManagedComputerExtn", "OWNER")));
        mainQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "LOCATION", getColumnAlias("ManagedComputerExtn", "LOCATION")));
        mainQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "SEARCH_TAG", getColumnAlias("ManagedComputerExtn", "SEARCH_TAG")));
        mainQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "DESCRIPTION", getColumnAlias("ManagedComputerExtn", "DESCRIPTION")));
        mainQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "OWNER_EMAIL_ID", getColumnAlias("ManagedComputerExtn", "OWNER_EMAIL_ID")));
        mainQuery.addSelectColumn(Column.getColumn("AgentContact", "LOGGED_ON_USERS", getColumnAlias("AgentContact", "LOGGED_ON_USERS")));
        mainQuery.addSelectColumn(Column.getColumn("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN", getColumnAlias("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "PRODUCT_NUMBER", getColumnAlias("InvComputerExtn", "PRODUCT_NUMBER")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "SHIPPING_DATE", getColumnAlias("InvComputerExtn", "SHIPPING_DATE")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE", getColumnAlias("InvComputerExtn", "WARRANTY_EXPIRY_DATE")));
        mainQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM", getColumnAlias("Computer", "OS_PLATFORM")));
        mainQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS", getColumnAlias("ResourceLiveStatus", "STATUS")));
        mainQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME", getColumnAlias("ResourceLiveStatus", "STATUS_UPDATE_TIME")));
        mainQuery.addSelectColumn(Column.getColumn("LiveStatusSettings", "LAST_SYNC_TIME", getColumnAlias("LiveStatusSettings", "LAST_SYNC_TIME")));
        mainQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_BOOTUP_TIME", getColumnAlias("AgentContact", "LAST_BOOTUP_TIME")));
        mainQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_CONTACT_TIME", getColumnAlias("AgentContact", "LAST_CONTACT_TIME")));
        mainQuery.addSelectColumn(Column.getColumn("OSFamily", "OSFLAVOR_ID", getColumnAlias("OSFamily", "OSFLAVOR_ID")));
        mainQuery.addSelectColumn(Column.getColumn("ADResource", "DESCRIPTION", getColumnAlias("ADResource", "DESCRIPTION")));
        mainQuery.addSelectColumn(Column.getColumn("Computer", "TIMEZONE_OFFSET", getColumnAlias("Computer", "TIMEZONE_OFFSET")));
        mainQuery.addSelectColumn(Column.getColumn("InvOSLicenseStatus", "LICENSE_STATUS", getColumnAlias("InvOSLicenseStatus", "LICENSE_STATUS")));
        // The organizational unit name is exposed as plain "OU_NAME", which breaks the
        // Table.COLUMN pattern. The same alias appears in the reference queries.
        mainQuery.addSelectColumn(Column.getColumn("OUResource", "NAME", "OU_NAME"));//Hard coded alias
        mainQuery.addSelectColumn(Column.getColumn("ComputerType", "COMPUTER_TYPE_ID", getColumnAlias("ComputerType", "COMPUTER_TYPE_ID")));
        mainQuery.addSelectColumn(Column.getColumn("ComputerType", "DISPLAY_LABEL", getColumnAlias("ComputerType", "DISPLAY_LABEL")));
        mainQuery.addSelectColumn(Column.getColumn("ProcessorArchType", "PROCESSOR_ARCH_NAME", getColumnAlias("ProcessorArchType", "PROCESSOR_ARCH_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE", getColumnAlias("Computer", "PROCESSOR_ARCHITECTURE")));

        // Most lookups join on the derived table's "Resource.RESOURCE_ID". Because they are LEFT
        // joins, a computer with no branch membership still appears with a null branch name.
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("BranchMemberResourceRel"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // This join starts from BranchMemberResourceRel rather than the derived table, so it must
        // stay after the join that brings that table in.
        mainQuery.addJoin(new Join(Table.getTable("BranchMemberResourceRel"), Table.getTable("BranchOfficeDetails"), new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
        // Keyed on the inner "InvComputer.MANUFACTURER_ID", which is null for computers without
        // inventory, so those rows get a null manufacturer name.
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("InvManufacturer"), new String[]{getColumnAlias("InvComputer", "MANUFACTURER_ID")}, new String[]{"MANUFACTURER_ID"}, Join.LEFT_JOIN));
        // The OS relation joins on the resource id against COMPUTER_ID; InvComputerOSRel's own
        // columns then feed the CD key and license joins.
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("InvComputerOSRel"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        // Chained from InvComputerOSRel on COMPONENT_ID, so it depends on the join just above.
        mainQuery.addJoin(new Join("InvComputerOSRel", "InvSWInstalledCDKey", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ResourceMACIP"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ManagedComputerExtn"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("AgentContact"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("InvClientScanStatus"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("InvComputerExtn"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("Computer"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ResourceLiveStatus"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // Live status settings are matched per customer, not per computer, through the inner
        // "Resource.CUSTOMER_ID" column.
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("LiveStatusSettings"), new String[]{getColumnAlias("Resource", "CUSTOMER_ID")}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
        // OS family hangs off Computer, so this join must follow the Computer join.
        mainQuery.addJoin(new Join(Table.getTable("Computer"), Table.getTable("OSFamily"), new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ADResource"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // LEFT here, unlike the scanned variant, so a computer without a license status row keeps
        // a null LICENSE_STATUS instead of being dropped.
        mainQuery.addJoin(new Join("InvComputerOSRel", "InvOSLicenseStatus", new String[]{"LICENSE_STATUS_ID"}, new String[]{"LICENSE_STATUS_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ADContainerRel"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // Resource is joined again under the alias OUResource through
        // ADContainerRel.PARENT_RESOURCE_ID, giving the name of the container that holds the
        // computer.
        mainQuery.addJoin(new Join("ADContainerRel", "Resource", new String[]{"PARENT_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "ADContainerRel", "OUResource", Join.LEFT_JOIN));
        // Keyed on the inner "InvComputer.COMPUTER_TYPE" column, which the base query selects for
        // this purpose only.
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ComputerType"), new String[]{getColumnAlias("InvComputer", "COMPUTER_TYPE")}, new String[]{"COMPUTER_TYPE_ID"}, Join.LEFT_JOIN));
        // Processor architecture hangs off Computer, so this join, like OSFamily, relies on the
        // earlier Computer join.
        mainQuery.addJoin(new Join("Computer", "ProcessorArchType", new String[]{"PROCESSOR_ARCH_TYPE_ID"}, new String[]{"PROCESSOR_ARCH_TYPE_ID"}, Join.LEFT_JOIN));

        // Last logon user name is taken from the derived base query
        mainQuery.addSelectColumn(new Column("baseQuery", "last_logon_user_name"));

        return mainQuery;
    }

    /**
     * Builds the flat, single-level query with the same output aliases as getMetaQuery. Every
     * lookup is joined directly from ManagedComputer, Resource or InvComputer, with no derived
     * table. getSelectQuery passes it to addComputerCustomColumn and rearrangeJoins, and
     * setFilterCriteria uses it as the full table and column list when a filter needs a table the
     * inner query lacks.
     */
    protected SelectQuery getReferenceQuery() {
        SelectQuery orgQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));

        orgQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", getColumnAlias("Resource", "RESOURCE_ID")));
        orgQuery.addSelectColumn(Column.getColumn("Resource", "NAME", getColumnAlias("Resource", "NAME")));
        orgQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", getColumnAlias("Resource", "DOMAIN_NETBIOS_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID", getColumnAlias("Resource", "CUSTOMER_ID")));
        // BRANCH_OFFICE_ID is selected only in the reference queries; the outer meta queries show
        // just the branch name.
        orgQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID", getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_ID")));
        orgQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "BOOT_UP_STATE", getColumnAlias("InvComputer", "BOOT_UP_STATE")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "DESCRIPTION", getColumnAlias("InvComputer", "DESCRIPTION")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "MODEL", getColumnAlias("InvComputer", "MODEL")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "NO_OF_PROCESSORS", getColumnAlias("InvComputer", "NO_OF_PROCESSORS")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "SERVICETAG", getColumnAlias("InvComputer", "SERVICETAG")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "STATUS", getColumnAlias("InvComputer", "STATUS")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "TOTAL_RAM_MEMORY", getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY")));
        orgQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME", getColumnAlias("InvManufacturer", "MANUFACTURER_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME", getColumnAlias("Computer", "OS_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("Computer", "OS_VERSION", getColumnAlias("Computer", "OS_VERSION")));
        orgQuery.addSelectColumn(Column.getColumn("Computer", "SERVICE_PACK", getColumnAlias("Computer", "SERVICE_PACK")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "REGISTERED_USER", getColumnAlias("InvComputerOSRel", "REGISTERED_USER")));
        orgQuery.addSelectColumn(Column.getColumn("InvSWInstalledCDKey", "CD_KEY", getColumnAlias("InvSWInstalledCDKey", "CD_KEY")));
        orgQuery.addSelectColumn(Column.getColumn("InvSWInstalledCDKey", "PRODUCT_ID", getColumnAlias("InvSWInstalledCDKey", "PRODUCT_ID")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "VIRTUAL_MEMORY", getColumnAlias("InvComputerOSRel", "VIRTUAL_MEMORY")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "FREE_VIRTUAL_MEMORY", getColumnAlias("InvComputerOSRel", "FREE_VIRTUAL_MEMORY")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "VISIBLE_MEMORY", getColumnAlias("InvComputerOSRel", "VISIBLE_MEMORY")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "FREE_VISIBLE_MEMORY", getColumnAlias("InvComputerOSRel", "FREE_VISIBLE_MEMORY")));
        orgQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "IP_ADDRESS_ALL", getColumnAlias("ResourceMACIP", "IP_ADDRESS")));
        orgQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "MAC_ADDRESS_ALL", getColumnAlias("ResourceMACIP", "MAC_ADDRESS")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "OWNER", getColumnAlias("ManagedComputerExtn", "OWNER")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "LOCATION", getColumnAlias("ManagedComputerExtn", "LOCATION")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "SEARCH_TAG", getColumnAlias("ManagedComputerExtn", "SEARCH_TAG")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "DESCRIPTION", getColumnAlias("ManagedComputerExtn", "DESCRIPTION")));
        orgQuery.addSelectColumn(Column.getColumn("AgentContact", "LOGGED_ON_USERS", getColumnAlias("AgentContact", "LOGGED_ON_USERS")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "BUILD_NUMBER", getColumnAlias("InvComputerOSRel", "BUILD_NUMBER")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "SERVICE_PACK_MAJOR_VERSION", getColumnAlias("InvComputerOSRel", "SERVICE_PACK_MAJOR_VERSION")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "SERVICE_PACK_MINOR_VERSION", getColumnAlias("InvComputerOSRel", "SERVICE_PACK_MINOR_VERSION")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "OWNER_EMAIL_ID", getColumnAlias("ManagedComputerExtn", "OWNER_EMAIL_ID")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "PRIMARY_OWNER_NAME", getColumnAlias("InvComputer", "PRIMARY_OWNER_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME", getColumnAlias("ManagedComputer", "FULL_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN", getColumnAlias("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "PRODUCT_NUMBER", getColumnAlias("InvComputerExtn", "PRODUCT_NUMBER")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "SHIPPING_DATE", getColumnAlias("InvComputerExtn", "SHIPPING_DATE")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE", getColumnAlias("InvComputerExtn", "WARRANTY_EXPIRY_DATE")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "ASSET_TAG", getColumnAlias("InvComputer", "ASSET_TAG")));
        orgQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM", getColumnAlias("Computer", "OS_PLATFORM")));
        orgQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS", getColumnAlias("ResourceLiveStatus", "STATUS")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "YEAR_OF_INSTALLATION", getColumnAlias("InvComputer", "YEAR_OF_INSTALLATION")));
        orgQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME", getColumnAlias("ResourceLiveStatus", "STATUS_UPDATE_TIME")));
        orgQuery.addSelectColumn(Column.getColumn("LiveStatusSettings", "LAST_SYNC_TIME", getColumnAlias("LiveStatusSettings", "LAST_SYNC_TIME")));
        orgQuery.addSelectColumn(Column.getColumn("OSFamily", "OSFLAVOR_ID", getColumnAlias("OSFamily", "OSFLAVOR_ID")));
        orgQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_BOOTUP_TIME", getColumnAlias("AgentContact", "LAST_BOOTUP_TIME")));
        orgQuery.addSelectColumn(Column.getColumn("ADResource", "DESCRIPTION", getColumnAlias("ADResource", "DESCRIPTION")));
        orgQuery.addSelectColumn(Column.getColumn("Computer", "TIMEZONE_OFFSET", getColumnAlias("Computer", "TIMEZONE_OFFSET")));
        orgQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_CONTACT_TIME", getColumnAlias("AgentContact", "LAST_CONTACT_TIME")));
        orgQuery.addSelectColumn(Column.getColumn("InvOSLicenseStatus", "LICENSE_STATUS", getColumnAlias("InvOSLicenseStatus", "LICENSE_STATUS")));
        // The hard-coded "OU_NAME" alias matches the outer queries, so the two produce the same
        // column name.
        orgQuery.addSelectColumn(Column.getColumn("OUResource", "Name", "OU_NAME")); // Hard coded alias
        orgQuery.addSelectColumn(Column.getColumn("ComputerType", "COMPUTER_TYPE_ID", getColumnAlias("ComputerType", "COMPUTER_TYPE_ID")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FQDN_NAME", getColumnAlias("ManagedComputer", "FQDN_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("ComputerType", "DISPLAY_LABEL", getColumnAlias("ComputerType", "DISPLAY_LABEL")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME", getColumnAlias("ManagedComputer", "FRIENDLY_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("ProcessorArchType", "PROCESSOR_ARCH_NAME", getColumnAlias("ProcessorArchType", "PROCESSOR_ARCH_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE", getColumnAlias("Computer", "PROCESSOR_ARCHITECTURE")));

        // Every lookup is joined in one flat tree rooted at ManagedComputer. A child join such as
        // InvManufacturer must come after InvComputer, the table it starts from.
        orgQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvComputer", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvComputer", "InvComputerOSRel", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvComputerOSRel", "InvSWInstalledCDKey", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvComputerOSRel", "InvOSLicenseStatus", new String[]{"LICENSE_STATUS_ID"}, new String[]{"LICENSE_STATUS_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvComputer", "InvComputerExtn", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvComputer", "ComputerType", new String[]{"COMPUTER_TYPE"}, new String[]{"COMPUTER_TYPE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "ADContainerRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("ADContainerRel", "Resource", new String[]{"PARENT_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "ADContainerRel", "OUResource", Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("ManagedComputer", "ManagedComputerExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("ManagedComputer", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("ManagedComputer", "InvClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // An INNER join to CustomGroupMemberRel keeps only resources with at least one custom
        // group membership row. A resource that belongs to several groups yields one row per
        // membership. The layered meta query has no such join.
        orgQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("Computer", "ProcessorArchType", new String[]{"PROCESSOR_ARCH_TYPE_ID"}, new String[]{"PROCESSOR_ARCH_TYPE_ID"}, Join.LEFT_JOIN));
        // The INNER join to CustomerInfo drops resources whose CUSTOMER_ID has no CustomerInfo
        // row. The meta queries do not have this join either.
        orgQuery.addJoin(new Join("Resource", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));

        // Joins to fetch the last logon user name
        orgQuery.addJoin(new Join("ManagedComputer", "CurrentComputerLogon", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_RESOURCE_ID"}, Join.LEFT_JOIN));
        // The same LEFT-joined logon chain as in the base query, so that the reference query also
        // exposes "last_logon_user_name".
        orgQuery.addJoin(new Join("CurrentComputerLogon", "UserLogonInfo", new String[]{"RECORD_ID"}, new String[]{"RECORD_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("UserLogonInfo", "Resource", new String[]{"USER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "UserLogonInfo", "LastLogonTable", Join.LEFT_JOIN));
        // The alias matches the inner base query's, keeping the reference and layered queries
        // aligned on this column.
        orgQuery.addSelectColumn(createCoalesceColumn("LastLogonTable","NAME","last_logon_user_name"));

        return orgQuery;
    }

    /**
     * Inner query for the scanned-computers view. It selects the same columns and logon chain as
     * getBaseQuery, but joins Resource and InvComputer with INNER joins. Any managed computer
     * lacking either row is dropped here, before any criteria or outer lookups apply.
     */
    private SelectQuery getBaseQueryScanned(ViewContext viewContext) {
        final SelectQuery baseQ = new SelectQueryImpl(Table.getTable("ManagedComputer"));

        baseQ.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", getColumnAlias("Resource", "RESOURCE_ID")));
        baseQ.addSelectColumn(Column.getColumn("Resource", "NAME", getColumnAlias("Resource", "NAME")));
        baseQ.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", getColumnAlias("Resource", "DOMAIN_NETBIOS_NAME")));
        baseQ.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID", getColumnAlias("Resource", "CUSTOMER_ID")));
        baseQ.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID", getColumnAlias("ManagedComputer", "RESOURCE_ID")));
        baseQ.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME", getColumnAlias("ManagedComputer", "FULL_NAME")));
        baseQ.addSelectColumn(Column.getColumn("ManagedComputer", "FQDN_NAME", getColumnAlias("ManagedComputer", "FQDN_NAME")));
        baseQ.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME", getColumnAlias("ManagedComputer", "FRIENDLY_NAME")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID", getColumnAlias("InvComputer", "COMPUTER_ID")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "BOOT_UP_STATE", getColumnAlias("InvComputer", "BOOT_UP_STATE")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "DESCRIPTION", getColumnAlias("InvComputer", "DESCRIPTION")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "ASSET_TAG", getColumnAlias("InvComputer", "ASSET_TAG")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "PRIMARY_OWNER_NAME", getColumnAlias("InvComputer", "PRIMARY_OWNER_NAME")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "SERVICETAG", getColumnAlias("InvComputer", "SERVICETAG")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_TYPE", getColumnAlias("InvComputer", "COMPUTER_TYPE")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "MODEL", getColumnAlias("InvComputer", "MODEL")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "NO_OF_PROCESSORS", getColumnAlias("InvComputer", "NO_OF_PROCESSORS")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "STATUS", getColumnAlias("InvComputer", "STATUS")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "TOTAL_RAM_MEMORY_GB", getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY_GB")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "TOTAL_RAM_MEMORY", getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "MANUFACTURER_ID", getColumnAlias("InvComputer", "MANUFACTURER_ID")));
        baseQ.addSelectColumn(Column.getColumn("InvComputer", "YEAR_OF_INSTALLATION", getColumnAlias("InvComputer", "YEAR_OF_INSTALLATION")));
        // These INNER joins are the only difference from getBaseQuery. For example, a managed
        // computer with no InvComputer row appears in the all-computers view but not in this one.
        baseQ.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        baseQ.addJoin(new Join("ManagedComputer", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
        // The logon chain stays LEFT, so scanned computers without a current logon still appear,
        // with the name shown as "--".
        baseQ.addJoin(new Join("ManagedComputer", "CurrentComputerLogon", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_RESOURCE_ID"}, Join.LEFT_JOIN));
        baseQ.addJoin(new Join("CurrentComputerLogon", "UserLogonInfo", new String[]{"RECORD_ID"}, new String[]{"RECORD_ID"}, Join.LEFT_JOIN));
        baseQ.addJoin(new Join("UserLogonInfo", "Resource", new String[]{"USER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "UserLogonInfo", "LastLogonTable", Join.LEFT_JOIN));
        // The same un-prefixed alias that getMetaQueryScanned reads from "baseQuery".
        baseQ.addSelectColumn(createCoalesceColumn("LastLogonTable", "NAME", "last_logon_user_name"));

        return baseQ;
    }

    /**
     * Outer query for the scanned view. Its select list and joins match getMetaQuery except for
     * one join: InvComputerOSRel to InvOSLicenseStatus is INNER. Rows whose OS relation has no
     * matching license status are removed after the derived table is formed.
     */
    private SelectQuery getMetaQueryScanned(DerivedTable dtBaseQuery) {
        final SelectQuery mainQuery = new SelectQueryImpl(dtBaseQuery);

        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("ManagedComputer", "FULL_NAME"), getColumnAlias("ManagedComputer", "FULL_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("ManagedComputer", "FQDN_NAME"), getColumnAlias("ManagedComputer", "FQDN_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("ManagedComputer", "FRIENDLY_NAME"), getColumnAlias("ManagedComputer", "FRIENDLY_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("Resource", "RESOURCE_ID"), getColumnAlias("Resource", "RESOURCE_ID")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("Resource", "NAME"), getColumnAlias("Resource", "NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("Resource", "DOMAIN_NETBIOS_NAME"), getColumnAlias("Resource", "DOMAIN_NETBIOS_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("Resource", "CUSTOMER_ID"), getColumnAlias("Resource", "CUSTOMER_ID")));
        mainQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "BOOT_UP_STATE"), getColumnAlias("InvComputer", "BOOT_UP_STATE")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "DESCRIPTION"), getColumnAlias("InvComputer", "DESCRIPTION")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "MODEL"), getColumnAlias("InvComputer", "MODEL")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "NO_OF_PROCESSORS"), getColumnAlias("InvComputer", "NO_OF_PROCESSORS")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "SERVICETAG"), getColumnAlias("InvComputer", "SERVICETAG")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "ASSET_TAG"), getColumnAlias("InvComputer", "ASSET_TAG")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "STATUS"), getColumnAlias("InvComputer", "STATUS")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY"), getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY_GB"), getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY_GB")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "PRIMARY_OWNER_NAME"), getColumnAlias("InvComputer", "PRIMARY_OWNER_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvComputer", "YEAR_OF_INSTALLATION"), getColumnAlias("InvComputer", "YEAR_OF_INSTALLATION")));
        mainQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME", getColumnAlias("InvManufacturer", "MANUFACTURER_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("Computer", "OS_VERSION", getColumnAlias("Computer", "OS_VERSION")));
        mainQuery.addSelectColumn(Column.getColumn("Computer", "SERVICE_PACK", getColumnAlias("Computer", "SERVICE_PACK")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "REGISTERED_USER", getColumnAlias("InvComputerOSRel", "REGISTERED_USER")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "VIRTUAL_MEMORY", getColumnAlias("InvComputerOSRel", "VIRTUAL_MEMORY")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "FREE_VIRTUAL_MEMORY", getColumnAlias("InvComputerOSRel", "FREE_VIRTUAL_MEMORY")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "VISIBLE_MEMORY", getColumnAlias("InvComputerOSRel", "VISIBLE_MEMORY")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "FREE_VISIBLE_MEMORY", getColumnAlias("InvComputerOSRel", "FREE_VISIBLE_MEMORY")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "BUILD_NUMBER", getColumnAlias("InvComputerOSRel", "BUILD_NUMBER")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "SERVICE_PACK_MAJOR_VERSION", getColumnAlias("InvComputerOSRel", "SERVICE_PACK_MAJOR_VERSION")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "SERVICE_PACK_MINOR_VERSION", getColumnAlias("InvComputerOSRel", "SERVICE_PACK_MINOR_VERSION")));
        mainQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME", getColumnAlias("Computer", "OS_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("InvSWInstalledCDKey", "CD_KEY", getColumnAlias("InvSWInstalledCDKey", "CD_KEY")));
        mainQuery.addSelectColumn(Column.getColumn("InvSWInstalledCDKey", "PRODUCT_ID", getColumnAlias("InvSWInstalledCDKey", "PRODUCT_ID")));
        mainQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "IP_ADDRESS_ALL", getColumnAlias("ResourceMACIP", "IP_ADDRESS")));
        mainQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "MAC_ADDRESS_ALL", getColumnAlias("ResourceMACIP", "MAC_ADDRESS")));
        mainQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "OWNER", getColumnAlias("ManagedComputerExtn", "OWNER")));
        mainQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "LOCATION", getColumnAlias("ManagedComputerExtn", "LOCATION")));
        mainQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "SEARCH_TAG", getColumnAlias("ManagedComputerExtn", "SEARCH_TAG")));
        mainQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "DESCRIPTION", getColumnAlias("ManagedComputerExtn", "DESCRIPTION")));
        mainQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "OWNER_EMAIL_ID", getColumnAlias("ManagedComputerExtn", "OWNER_EMAIL_ID")));
        mainQuery.addSelectColumn(Column.getColumn("AgentContact", "LOGGED_ON_USERS", getColumnAlias("AgentContact", "LOGGED_ON_USERS")));
        mainQuery.addSelectColumn(Column.getColumn("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN", getColumnAlias("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "PRODUCT_NUMBER", getColumnAlias("InvComputerExtn", "PRODUCT_NUMBER")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "SHIPPING_DATE", getColumnAlias("InvComputerExtn", "SHIPPING_DATE")));
        mainQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE", getColumnAlias("InvComputerExtn", "WARRANTY_EXPIRY_DATE")));
        mainQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM", getColumnAlias("Computer", "OS_PLATFORM")));
        mainQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS", getColumnAlias("ResourceLiveStatus", "STATUS")));
        mainQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME", getColumnAlias("ResourceLiveStatus", "STATUS_UPDATE_TIME")));
        mainQuery.addSelectColumn(Column.getColumn("LiveStatusSettings", "LAST_SYNC_TIME", getColumnAlias("LiveStatusSettings", "LAST_SYNC_TIME")));
        mainQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_BOOTUP_TIME", getColumnAlias("AgentContact", "LAST_BOOTUP_TIME")));
        mainQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_CONTACT_TIME", getColumnAlias("AgentContact", "LAST_CONTACT_TIME")));
        mainQuery.addSelectColumn(Column.getColumn("OSFamily", "OSFLAVOR_ID", getColumnAlias("OSFamily", "OSFLAVOR_ID")));
        mainQuery.addSelectColumn(Column.getColumn("ADResource", "DESCRIPTION", getColumnAlias("ADResource", "DESCRIPTION")));
        mainQuery.addSelectColumn(Column.getColumn("Computer", "TIMEZONE_OFFSET", getColumnAlias("Computer", "TIMEZONE_OFFSET")));
        mainQuery.addSelectColumn(Column.getColumn("InvOSLicenseStatus", "LICENSE_STATUS", getColumnAlias("InvOSLicenseStatus", "LICENSE_STATUS")));
        mainQuery.addSelectColumn(Column.getColumn("OUResource", "NAME", "OU_NAME")); //Hard coded alias
        mainQuery.addSelectColumn(Column.getColumn("ComputerType", "COMPUTER_TYPE_ID", getColumnAlias("ComputerType", "COMPUTER_TYPE_ID")));
        mainQuery.addSelectColumn(Column.getColumn("ComputerType", "DISPLAY_LABEL", getColumnAlias("ComputerType", "DISPLAY_LABEL")));
        mainQuery.addSelectColumn(Column.getColumn("ProcessorArchType", "PROCESSOR_ARCH_NAME", getColumnAlias("ProcessorArchType", "PROCESSOR_ARCH_NAME")));
        mainQuery.addSelectColumn(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE", getColumnAlias("Computer", "PROCESSOR_ARCHITECTURE")));

        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("BranchMemberResourceRel"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(Table.getTable("BranchMemberResourceRel"), Table.getTable("BranchOfficeDetails"), new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("InvManufacturer"), new String[]{getColumnAlias("InvComputer", "MANUFACTURER_ID")}, new String[]{"MANUFACTURER_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("InvComputerOSRel"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join("InvComputerOSRel", "InvSWInstalledCDKey", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ResourceMACIP"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ManagedComputerExtn"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("AgentContact"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("InvClientScanStatus"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("InvComputerExtn"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("Computer"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ResourceLiveStatus"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("LiveStatusSettings"), new String[]{getColumnAlias("Resource", "CUSTOMER_ID")}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(Table.getTable("Computer"), Table.getTable("OSFamily"), new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ADResource"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // INNER, whereas getMetaQuery uses LEFT. Because InvComputerOSRel is LEFT-joined, a
        // computer with no OS relation row has a null LICENSE_STATUS_ID, fails this join and is
        // dropped from the scanned view.
        mainQuery.addJoin(new Join("InvComputerOSRel", "InvOSLicenseStatus", new String[]{"LICENSE_STATUS_ID"}, new String[]{"LICENSE_STATUS_ID"}, Join.INNER_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ADContainerRel"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join("ADContainerRel", "Resource", new String[]{"PARENT_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "ADContainerRel", "OUResource", Join.LEFT_JOIN));
        mainQuery.addJoin(new Join(dtBaseQuery, Table.getTable("ComputerType"), new String[]{getColumnAlias("InvComputer", "COMPUTER_TYPE")}, new String[]{"COMPUTER_TYPE_ID"}, Join.LEFT_JOIN));
        mainQuery.addJoin(new Join("Computer", "ProcessorArchType", new String[]{"PROCESSOR_ARCH_TYPE_ID"}, new String[]{"PROCESSOR_ARCH_TYPE_ID"}, Join.LEFT_JOIN));

        // Last logon user name is taken from the derived base query
        mainQuery.addSelectColumn(new Column("baseQuery", "last_logon_user_name"));

        return mainQuery;
    }

    /**
     * Flat reference query for the scanned view. It has the same columns and joins as
     * getReferenceQuery, except that ManagedComputer to Resource and InvComputerOSRel to
     * InvOSLicenseStatus are INNER joins. Its row set therefore follows the narrower rules of the
     * scanned inner and outer queries.
     */
    private SelectQuery getReferenceQueryScanned() {
        SelectQuery orgQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));

        orgQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", getColumnAlias("Resource", "RESOURCE_ID")));
        orgQuery.addSelectColumn(Column.getColumn("Resource", "NAME", getColumnAlias("Resource", "NAME")));
        orgQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", getColumnAlias("Resource", "DOMAIN_NETBIOS_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID", getColumnAlias("Resource", "CUSTOMER_ID")));
        orgQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID", getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_ID")));
        orgQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "BOOT_UP_STATE", getColumnAlias("InvComputer", "BOOT_UP_STATE")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "DESCRIPTION", getColumnAlias("InvComputer", "DESCRIPTION")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "MODEL", getColumnAlias("InvComputer", "MODEL")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "NO_OF_PROCESSORS", getColumnAlias("InvComputer", "NO_OF_PROCESSORS")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "SERVICETAG", getColumnAlias("InvComputer", "SERVICETAG")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "STATUS", getColumnAlias("InvComputer", "STATUS")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "TOTAL_RAM_MEMORY", getColumnAlias("InvComputer", "TOTAL_RAM_MEMORY")));
        orgQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME", getColumnAlias("InvManufacturer", "MANUFACTURER_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME", getColumnAlias("Computer", "OS_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("Computer", "OS_VERSION", getColumnAlias("Computer", "OS_VERSION")));
        orgQuery.addSelectColumn(Column.getColumn("Computer", "SERVICE_PACK", getColumnAlias("Computer", "SERVICE_PACK")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "REGISTERED_USER", getColumnAlias("InvComputerOSRel", "REGISTERED_USER")));
        orgQuery.addSelectColumn(Column.getColumn("InvSWInstalledCDKey", "CD_KEY", getColumnAlias("InvSWInstalledCDKey", "CD_KEY")));
        orgQuery.addSelectColumn(Column.getColumn("InvSWInstalledCDKey", "PRODUCT_ID", getColumnAlias("InvSWInstalledCDKey", "PRODUCT_ID")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "VIRTUAL_MEMORY", getColumnAlias("InvComputerOSRel", "VIRTUAL_MEMORY")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "FREE_VIRTUAL_MEMORY", getColumnAlias("InvComputerOSRel", "FREE_VIRTUAL_MEMORY")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "VISIBLE_MEMORY", getColumnAlias("InvComputerOSRel", "VISIBLE_MEMORY")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "FREE_VISIBLE_MEMORY", getColumnAlias("InvComputerOSRel", "FREE_VISIBLE_MEMORY")));
        orgQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "IP_ADDRESS_ALL", getColumnAlias("ResourceMACIP", "IP_ADDRESS")));
        orgQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "MAC_ADDRESS_ALL", getColumnAlias("ResourceMACIP", "MAC_ADDRESS")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "OWNER", getColumnAlias("ManagedComputerExtn", "OWNER")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "LOCATION", getColumnAlias("ManagedComputerExtn", "LOCATION")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "SEARCH_TAG", getColumnAlias("ManagedComputerExtn", "SEARCH_TAG")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "DESCRIPTION", getColumnAlias("ManagedComputerExtn", "DESCRIPTION")));
        orgQuery.addSelectColumn(Column.getColumn("AgentContact", "LOGGED_ON_USERS", getColumnAlias("AgentContact", "LOGGED_ON_USERS")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "BUILD_NUMBER", getColumnAlias("InvComputerOSRel", "BUILD_NUMBER")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "SERVICE_PACK_MAJOR_VERSION", getColumnAlias("InvComputerOSRel", "SERVICE_PACK_MAJOR_VERSION")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "SERVICE_PACK_MINOR_VERSION", getColumnAlias("InvComputerOSRel", "SERVICE_PACK_MINOR_VERSION")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputerExtn", "OWNER_EMAIL_ID", getColumnAlias("ManagedComputerExtn", "OWNER_EMAIL_ID")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "PRIMARY_OWNER_NAME", getColumnAlias("InvComputer", "PRIMARY_OWNER_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME", getColumnAlias("ManagedComputer", "FULL_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN", getColumnAlias("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "PRODUCT_NUMBER", getColumnAlias("InvComputerExtn", "PRODUCT_NUMBER")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "SHIPPING_DATE", getColumnAlias("InvComputerExtn", "SHIPPING_DATE")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE", getColumnAlias("InvComputerExtn", "WARRANTY_EXPIRY_DATE")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "ASSET_TAG", getColumnAlias("InvComputer", "ASSET_TAG")));
        orgQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM", getColumnAlias("Computer", "OS_PLATFORM")));
        orgQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS", getColumnAlias("ResourceLiveStatus", "STATUS")));
        orgQuery.addSelectColumn(Column.getColumn("InvComputer", "YEAR_OF_INSTALLATION", getColumnAlias("InvComputer", "YEAR_OF_INSTALLATION")));
        orgQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME", getColumnAlias("ResourceLiveStatus", "STATUS_UPDATE_TIME")));
        orgQuery.addSelectColumn(Column.getColumn("LiveStatusSettings", "LAST_SYNC_TIME", getColumnAlias("LiveStatusSettings", "LAST_SYNC_TIME")));
        orgQuery.addSelectColumn(Column.getColumn("OSFamily", "OSFLAVOR_ID", getColumnAlias("OSFamily", "OSFLAVOR_ID")));
        orgQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_BOOTUP_TIME", getColumnAlias("AgentContact", "LAST_BOOTUP_TIME")));
        orgQuery.addSelectColumn(Column.getColumn("ADResource", "DESCRIPTION", getColumnAlias("ADResource", "DESCRIPTION")));
        orgQuery.addSelectColumn(Column.getColumn("Computer", "TIMEZONE_OFFSET", getColumnAlias("Computer", "TIMEZONE_OFFSET")));
        orgQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_CONTACT_TIME", getColumnAlias("AgentContact", "LAST_CONTACT_TIME")));
        orgQuery.addSelectColumn(Column.getColumn("InvOSLicenseStatus", "LICENSE_STATUS", getColumnAlias("InvOSLicenseStatus", "LICENSE_STATUS")));
        orgQuery.addSelectColumn(Column.getColumn("OUResource", "Name", "OU_NAME")); //Hard coded alias
        orgQuery.addSelectColumn(Column.getColumn("ComputerType", "COMPUTER_TYPE_ID", getColumnAlias("ComputerType", "COMPUTER_TYPE_ID")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FQDN_NAME", getColumnAlias("ManagedComputer", "FQDN_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("ComputerType", "DISPLAY_LABEL", getColumnAlias("ComputerType", "DISPLAY_LABEL")));
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME", getColumnAlias("ManagedComputer", "FRIENDLY_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("ProcessorArchType", "PROCESSOR_ARCH_NAME", getColumnAlias("ProcessorArchType", "PROCESSOR_ARCH_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE", getColumnAlias("Computer", "PROCESSOR_ARCHITECTURE")));

        // INNER here, while getReferenceQuery uses LEFT, so managed computers without a Resource
        // row are excluded.
        orgQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("Resource", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvComputer", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvComputer", "InvComputerOSRel", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvComputerOSRel", "InvSWInstalledCDKey", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
        // This INNER license join also drops computers whose InvComputer or InvComputerOSRel row
        // is missing: the LEFT joins before it leave LICENSE_STATUS_ID null, and a null key cannot
        // match.
        orgQuery.addJoin(new Join("InvComputerOSRel", "InvOSLicenseStatus", new String[]{"LICENSE_STATUS_ID"}, new String[]{"LICENSE_STATUS_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("InvComputer", "InvComputerExtn", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvComputer", "ComputerType", new String[]{"COMPUTER_TYPE"}, new String[]{"COMPUTER_TYPE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "ADContainerRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("ADContainerRel", "Resource", new String[]{"PARENT_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "ADContainerRel", "OUResource", Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("ManagedComputer", "ManagedComputerExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("ManagedComputer", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("ManagedComputer", "InvClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // As in getReferenceQuery, the INNER join to CustomGroupMemberRel limits rows to group
        // members and repeats a resource once per membership.
        orgQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("Computer", "ProcessorArchType", new String[]{"PROCESSOR_ARCH_TYPE_ID"}, new String[]{"PROCESSOR_ARCH_TYPE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));

        // Joins to fetch the last logon user name
        orgQuery.addJoin(new Join("ManagedComputer", "CurrentComputerLogon", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_RESOURCE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("CurrentComputerLogon", "UserLogonInfo", new String[]{"RECORD_ID"}, new String[]{"RECORD_ID"}, Join.LEFT_JOIN));
        // The user's Resource row is joined under the alias LastLogonTable, as in every other
        // builder, so the COALESCE column below resolves.
        orgQuery.addJoin(new Join("UserLogonInfo", "Resource", new String[]{"USER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "UserLogonInfo", "LastLogonTable", Join.LEFT_JOIN));
        // Unmatched logon chains again yield "--" under "last_logon_user_name", matching the
        // scanned base and outer queries.
        orgQuery.addSelectColumn(createCoalesceColumn("LastLogonTable", "NAME", "last_logon_user_name"));

        return orgQuery;
    }

}
