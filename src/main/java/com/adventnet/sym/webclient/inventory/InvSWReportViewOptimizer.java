/*
 * Builds the SQL for the installed-software inventory list view as two nested queries: a grouped
 * base query over InvSW and its install joins, wrapped as the derived table "baseQuery" inside a
 * meta query that adds manufacturer and customer names. getSQLString drives a fixed order: it
 * builds both queries, sets the paging range on the base query, applies sorting at both levels,
 * then adds scope, search and filter criteria before rendering SQL. A wider reference query holds
 * the full join graph. When a sort, search or filter needs a table the base query lacks,
 * checkAndRearrangeQuery asks DynamicViewQueryGeneratorUtil to rebuild the queries with that
 * table. Column positions are shared across the three builders: _SB indexes the reference list,
 * the default sorts reach into fixed positions of the base and meta lists, and grouping drops the
 * count at base index 1.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.components.table.web.TableUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.adventnet.sym.webclient.common.metaqueryfw.DynamicViewQueryGeneratorUtil;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Class to modify and optimize the existing query of InventorySoftwareReport list view. 
 */

public class InvSWReportViewOptimizer extends DCMetaQueryVRAction {

    private static String className = InvSWReportViewOptimizer.class.getName();
    private static Logger logger = Logger.getLogger(className);

    /**
     * Runs every step on one freshly built meta query: range on the inner base query, sorting on
     * both levels, criteria last, and only then renders SQL. Any exception is logged and null is
     * returned instead of SQL, including the RuntimeException that setAllCriterias throws on a bad
     * filter value.
     */
    public String getSQLString(ViewContext viewCtx, HttpServletRequest request) {
        String sql = null;
        try {
            SelectQuery selectQuery = fetchAndCacheSelectQuery(viewCtx);
            this.setRange(this.getBaseQueryFromMetaQuery(selectQuery), viewCtx);
            this.setSortColumn(selectQuery, viewCtx);
            this.setAllCriterias(selectQuery, viewCtx);
            sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred when construction optimized query for {0} view : {1}", new Object[]{viewCtx.getUniqueId(), ex});
        }
        return sql;
    }

    /**
     * Sets paging only for interactive page loads: count-only, getCount, scheduled-report and
     * export requests return with no range. _FI gives a 1-based start and _PL a page length, and
     * _PN, when present, overrides _FI; for example _PN=3 with _PL=25 gives start (3-1)*25+1 = 51.
     */
    @Override
    public void setRange(SelectQuery baseQuery, ViewContext viewCtx) {

        HttpServletRequest request = viewCtx.getRequest();
        String isScheduledReport = request.getParameter("isScheduledReport") == null ? "" : request.getParameter("isScheduledReport").toLowerCase(Locale.ROOT);
        String isExport = request.getParameter("isExport") == null ? "" : request.getParameter("isExport").toLowerCase(Locale.ROOT);
        Object getCountViewCtxValue = viewCtx.getTransientState("getCount");
        String getCount = getCountViewCtxValue == null ? "" : getCountViewCtxValue.toString().toLowerCase(Locale.ROOT);
        if ((viewCtx.getTransientState("fetchCountOnly") != null && ((boolean) (Boolean) viewCtx.getTransientState("fetchCountOnly"))) || getCount.equals("true") || isScheduledReport.equals("true") || isExport.equals("true")) {
            return;
        }
        int startIndex = 0;
        if (isExport.equalsIgnoreCase("true")) {
            return;
        }
        int pageLength = 0;
        if (request.getParameter("_FI") != null && !request.getParameter("_FI").isEmpty()) {
            startIndex = Integer.parseInt(request.getParameter("_FI"));
        }
        if (request.getParameter("_PL") != null && !request.getParameter("_PL").isEmpty()) {
            pageLength = Integer.parseInt(request.getParameter("_PL"));
        }
        if (request.getParameter("_PN") != null && !request.getParameter("_PN").isEmpty()) {
            // If _PL is absent, pageLength is still 0 here, so any _PN gives start 1 and the
            // first-page branch below supplies the length.
            int pageNum = Integer.parseInt(request.getParameter("_PN"));
            startIndex = (pageNum - 1) * pageLength + 1;
        }
        // On the first page the length comes from fetchPageLength(viewCtx) rather than _PL, so
        // _FI=1 with _PL=10 still uses the length that call returns; _PN=1 also lands here because
        // it yields start 1.
        if (startIndex == 0 || startIndex == 1) {
            pageLength = fetchPageLength(viewCtx);
        }
        // Worked numbers: a first page with a configured length of 25 gives Range(start, 26). A
        // later page with _FI=26 and _PL=25 gives Range(26, 26).
        Range range = new Range(startIndex, pageLength + 1);
        // The range goes on the inner base query passed in, not on the meta query.
        baseQuery.setRange(range);

    }

    /**
     * Adds ORDER BY to both the inner base query and the outer meta query. It takes the 1-based
     * _SB index into getReferenceQuery's select list and the _SO order, and falls back to the
     * ACTableViewConfig row when either is missing. Index 0, the software id, counts as no
     * explicit choice and sorts by software name ascending at both levels. Export and getCount
     * requests skip the inner sort but still get the outer one.
     */
    public void setSortColumn(SelectQuery metaQuery, ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
        SelectQuery baseQuery = getBaseQueryFromMetaQuery(metaQuery);
        SelectQuery orgQuery = this.getReferenceQuery();

        // Export is recognised from either the view state or the request parameter; either one
        // suppresses the inner-query sort below.
        Boolean isExport = (viewCtx.getStateParameter("isExport") != null && viewCtx.getStateParameter("isExport").toString().equals("true"))
                || (request.getParameter("isExport") != null && request.getParameter("isExport").equals("true"));
        String isGetCount = (String) viewCtx.getTransientState("getCount");
        boolean getCount = isGetCount != null && !isGetCount.isEmpty() ? Boolean.parseBoolean(isGetCount) : Boolean.FALSE;

        int sortBy = 0;
        //Fall back to the view's configured sort column when _SB is not passed
        if (request.getParameter("_SB") != null && !request.getParameter("_SB").isEmpty()) {
            // _SB=5, for example, selects reference index 4, SOFTWARE_VERSION.
            sortBy = Integer.parseInt(request.getParameter("_SB")) - 1;
        } else {
            Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
            // The configured value at index 13 may be a position or non-numeric text. Non-numeric
            // text is only logged and leaves sortBy at 0, which later selects the default name
            // sort.
            String columnName = (String) tableRow.get(13);
            try {
                sortBy = Integer.parseInt(columnName) - 1;
                logger.log(Level.INFO, "Sort by column  index : {0}", sortBy);
            } catch (NumberFormatException nfe) {
                logger.log(Level.INFO, "Sort by column: {0}", columnName);
            }
        }

        String sortOrder = request.getParameter("_SO");        
        if (sortOrder == null || sortOrder.equals("")) {
            Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
            sortOrder = (String) tableRow.get(14);            
        }
        
        boolean isAsc = false;

        // Only "A" or "ASC" sort ascending; any other value, such as "D", sorts descending.
        if (sortOrder.equals("A") || sortOrder.equals("ASC")) {
            isAsc = true;
        }

        // The chosen column comes from the reference query, so sortBy must fall within its ten
        // columns. A column with no table alias is replaced by its inner column, so later checks
        // read that column's table and alias; for index 2 the inner column carries the SW_COUNT
        // alias.
        Column sortingColumn = (Column) orgQuery.getSelectColumns().get(sortBy);
        if (sortingColumn.getTableAlias() == null) {
            sortingColumn = sortingColumn.getColumn();
        }

        if (!isExport && !getCount) {
            if (sortBy == 0) {
                List selectColumnsList = baseQuery.getSelectColumns();
                if (selectColumnsList.size() > 0) {
                    // Index 2 of the base select list is SOFTWARE_NAME, as built by getBaseQuery,
                    // so the default inner sort is by software name ascending.
                    SortColumn sort = new SortColumn((Column) selectColumnsList.get(2), true);
                    baseQuery.addSortColumn(sort);
                }
            } else {
                Column sortCol = sortingColumn;
                // There are three cases for the inner sort. A column of a table already in the
                // base query, other than the count, sorts there directly. SW_COUNT, or a column
                // aliased to the derived table, is replaced by a fresh count of InvSW.SOFTWARE_ID
                // aliased SW_COUNT. Any other table, such as InvManufacturer, is first passed to
                // checkAndRearrangeQuery.
                if (baseQuery.getTableList().contains(Table.getTable(sortCol.getTableAlias())) && !"SW_COUNT".equals(sortCol.getColumnAlias())) {
                    baseQuery.addSortColumn(new SortColumn(sortCol, isAsc));
                } else if ("SW_COUNT".equals(sortCol.getColumnAlias()) || sortCol.getTableAlias().equals("baseQuery")) {
                    Column countCol = Column.getColumn("InvSW", "SOFTWARE_ID").count();
                    countCol.setColumnAlias("SW_COUNT");
                    baseQuery.addSortColumn(new SortColumn(countCol, isAsc));
                } else {
                    //Joins
                    HashSet<String> rearrangeReqList = new HashSet<>();
                    rearrangeReqList.add(sortCol.getTableAlias());
                    checkAndRearrangeQuery(baseQuery, metaQuery, orgQuery, rearrangeReqList);                    
                    baseQuery.addSortColumn(new SortColumn(sortCol, isAsc));                   
                }
            }
        }

        if (sortBy != 0) {
            Column sortCol;
            // The outer sort has to name columns the meta query can see. Columns of tables the
            // meta query itself joins, such as CustomerInfo, keep their table. Columns the derived
            // table exposes are addressed as baseQuery plus their alias, for example
            // baseQuery."InvSW.SOFTWARE_VERSION". Anything else falls back to its own table and
            // column name.
            if (metaQuery.getTableList().contains(Table.getTable(sortingColumn.getTableAlias()))) {
                sortCol = new Column(sortingColumn.getTableAlias(), sortingColumn.getColumnName(), sortingColumn.getColumnName());
            } else if (metaQuery.getSelectColumns().contains(Column.getColumn("baseQuery", sortingColumn.getColumnAlias()))) { //No I18N
                sortCol = new Column("baseQuery", sortingColumn.getColumnAlias(), sortingColumn.getColumnAlias()); //No I18N
            } else {
                sortCol = new Column(sortingColumn.getTableAlias(), sortingColumn.getColumnName(), sortingColumn.getColumnName());
            }
            SortColumn metaQuerySort = new SortColumn(sortCol, isAsc);              
            metaQuery.addSortColumn(metaQuerySort);
           
        } else {
            // When no other column is chosen, the software name column is recorded in the request
            // as the sorted one.
            viewCtx.getRequest().setAttribute("_SB", "2");
            // Index 1 of the meta select list is SOFTWARE_NAME, as built by getMetaQuery.
            Column sortCol = (Column) metaQuery.getSelectColumns().get(1);
            SortColumn metaQuerySort = new SortColumn(sortCol, true);
            metaQuery.addSortColumn(metaQuerySort);
        }
    }

    /**
     * Sets the base-query criteria to the scope criteria from SoMUtil. It then ANDs search
     * criteria onto it when both SEARCH_COLUMN and SEARCH_VALUE are non-empty, and finally ANDs
     * the filter criteria. The scope criteria must come first, because both later steps build on
     * baseQuery.getCriteria().
     */
    private void setAllCriterias(SelectQuery metaQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
        SelectQuery baseQuery = null;
        try {
            baseQuery = this.getBaseQueryFromMetaQuery(metaQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting baseQuery from MetaQuery : {0}", e);
        }
        baseQuery.setCriteria(scopeCriteria);
        //search
        if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
            this.setSearchCriteria(metaQuery, viewCtx);
        }
        
        // A failure in any filter, such as a non-numeric customGroup, branchOffice or type value,
        // is logged and rethrown here, so no query is built without the filter criteria.
        try {
            this.setFilterCriteria(metaQuery, viewCtx);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while setting filter criteria : {0}", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds one AND-combined criterion from the table view state's search columns and values,
     * adds it to the inner base query, then joins in the tables of the searched columns. Search
     * columns are matched case-insensitively against the reference query's column aliases, such as
     * "invsw.software_name".
     */
    @Override
    public void setSearchCriteria(SelectQuery metaQuery, ViewContext viewCtx) {

        TableViewState tableViewState = (TableViewState) viewCtx.getViewState();
        String[] searchColumns = tableViewState.getSearchColumns();

        if (searchColumns.length != 0) {
            int[] comparators = tableViewState.getSearchComparators();
            String[] searchValues = tableViewState.getSearchValues();

            // When there are fewer values than columns, the values are padded with empty strings
            // so every column index has a value.
            if (searchValues.length < searchColumns.length) {
                int valueCount = searchValues.length;
                searchValues = Arrays.copyOf(searchValues, searchColumns.length);
                Arrays.fill(searchValues, valueCount, searchColumns.length, "");
            }

            DataObject viewDataObject = viewCtx.getModel().getViewConfiguration();
            boolean isAdvancedSearch = false;
            try {
                // The flag at index 20 of the view configuration decides whether the per-column
                // comparators from the view state are used; if reading it fails, it stays false.
                isAdvancedSearch = (Boolean) viewDataObject.getFirstValue("ACTableViewConfig", 20);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred when fetching AdvancedSearch value from viewCtx : {0}", ex);
            }

            //Map the reference query columns by their lower-cased alias
            Map<String, Column> colsMap = new LinkedHashMap<>();
            for (Column column : (List<Column>) this.getReferenceQuery().getSelectColumns()) {
                // Function columns such as the SW_COUNT count are unwrapped, through as many
                // levels as needed, until a plain column remains, and that column's alias becomes
                // the map key.
                while (column.getFunction() != 0) {
                    column = column.getColumn();
                }
                colsMap.put(column.getColumnAlias().toLowerCase(), column);
            }

            int idx = 0;
            Criteria searchCriteria = null;
            HashSet<String> rearrangeReqList = new HashSet<>();
            for (String searchColumn : searchColumns) {
                Column column = colsMap.get(searchColumn.toLowerCase());
                rearrangeReqList.add(column.getTableAlias());
                try {
                    // Without advanced search, a column of type 12 gets comparator 12 and any
                    // other type gets 0. With advanced search, the comparator at the same position
                    // as the column is used.
                    int comparator = isAdvancedSearch ? comparators[idx] : ((column.getType() == 12) ? 12 : 0);
                    String value = ((column.getType() == 12) && comparator != 0) ? TableUtil.escapeSpecialCharacters(searchValues[idx]) : searchValues[idx];

                    // For type-12 columns with a nonzero comparator, the escaped value is wrapped
                    // in % on both sides, as in '%Chrome%', and both sides pass through LOWER, so
                    // letter case does not affect the comparison.
                    if ((column.getType() == 12) && comparator != 0) {
                        Column searchCol = Function.createFunction("LOWER", new Object[]{column});
                        searchCol.setDataType("CHAR");
                        Column searchVal = Function.createFunction("LOWER", new Object[]{"%" + value + "%"});
                        searchVal.setDataType("CHAR");
                        Criteria crit = formCriteria(searchCol, searchVal,comparator,column.getType());
                        searchCriteria = searchCriteria == null ? crit : searchCriteria.and(crit);
                    } else {
                        Criteria crit = formCriteria(column, value, comparator, column.getType());
                        searchCriteria = searchCriteria == null ? crit : searchCriteria.and(crit);

                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception occurred when forming criteria for the query : {0}", ex);
                }
                ++idx;
            }
            try {
                // The search criterion is ANDed onto the scope criteria set by setAllCriterias; a
                // failure here is logged and the query goes on without search.
                SelectQuery baseQuery = getBaseQueryFromMetaQuery(metaQuery);
                //setting the modified criteria 
                baseQuery.setCriteria(baseQuery.getCriteria().and(searchCriteria));
                //setting the joins
                this.checkAndRearrangeQuery(baseQuery, metaQuery, this.getReferenceQuery(), rearrangeReqList);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred when setting criteria to query : {0}", ex);
            }
        } else {
            logger.log(Level.INFO, "There must be atleast {0} column to apply search criteria", searchColumns.length);
        }

    }
    
    /**
     * ANDs the technician, domain/branch, custom group and software filters onto the current base
     * criteria, each helper recording the table it needs in rearrangeReqList. It then passes those
     * tables to checkAndRearrangeQuery and groups the base query. Parse errors from the helpers
     * propagate to setAllCriterias.
     */
    private void setFilterCriteria(SelectQuery metaQuery, ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
        SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(metaQuery);
        HashSet<String> rearrangeReqList = new HashSet<>();
        
        Criteria criteria = baseQuery.getCriteria();

        Criteria techCrit = getTechAcessCriteria(request, rearrangeReqList);
        if (techCrit != null) {
            criteria = criteria.and(techCrit);
        }
        Criteria domainBranchCrit = getDomainBranchCriteria(request, rearrangeReqList);
        if (domainBranchCrit != null) {
            criteria = criteria.and(domainBranchCrit);
        }
        Criteria customGrpCrit = getCustomGroupCriteria(request, rearrangeReqList);
        if (customGrpCrit != null) {
            criteria = criteria.and(customGrpCrit);
        }
        Criteria swCrit = getSWCriteria(request, rearrangeReqList);
        if (swCrit != null) {
            criteria = criteria.and(swCrit);
        }
        // The tables are passed for joining before the criteria are set, since criteria such as
        // CustomGroupMemberRel or UserResourceMapping refer to tables getBaseQuery does not join.
        this.checkAndRearrangeQuery(baseQuery, metaQuery, this.getReferenceQuery(), rearrangeReqList);
        baseQuery.setCriteria(criteria);
        
        //Group by clause 
        List<Column> columns = baseQuery.getSelectColumns();
        // Index 1 of the base select list is the SW_COUNT aggregate, built second in getBaseQuery;
        // the group-by clause lists the remaining columns, so the count is taken per group of
        // them.
        columns.remove(1);
        GroupByClause gp = new GroupByClause(columns); 
        baseQuery.setGroupByClause(gp);
    }

    /**
     * For each requested alias missing from the base query,
     * DynamicViewQueryGeneratorUtil.reconstructQuery rebuilds the base and meta queries using the
     * reference query, returning the new base at index 0 and the new meta at index 1. The set
     * collapses duplicates, so a table requested twice in one call is handled once, and aliases
     * already present are skipped.
     */
    private void checkAndRearrangeQuery(SelectQuery baseQuery, SelectQuery metaQuery, SelectQuery orgQuery, Set<String> rearrangeReqList) {
        DerivedTable dtBaseTable = new DerivedTable("baseQuery", baseQuery);
        DynamicViewQueryGeneratorUtil dvqg = new DynamicViewQueryGeneratorUtil();

        List<Column> refQueryColumnList = orgQuery.getSelectColumns();
        List<String> derivedColumns = getDerivedColumnsList(refQueryColumnList);
        logger.log(Level.INFO, "Rearrange columns and joins requested for tables : {0}", rearrangeReqList);

        //Joins
        for (String tableAlias : rearrangeReqList) {

            // Later iterations test membership against the base query returned by the previous
            // rebuild.
            if (!baseQuery.getTableList().contains(Table.getTable(tableAlias))) {
                List<SelectQuery> sQs = dvqg.reconstructQuery(orgQuery, baseQuery, metaQuery, dtBaseTable, tableAlias, derivedColumns, "baseQuery", false); //No I18N
                baseQuery = sQs.get(0);
                metaQuery = sQs.get(1);
            }
        }
    }
        
    /**
     * Users in the All_Managed_Computer role get no restriction and null is returned. Any other
     * user is limited to rows whose UserResourceMapping LOGIN_ID equals their login id; the
     * reference query reaches that table by a left join from Resource.
     */
    private Criteria getTechAcessCriteria(HttpServletRequest request,HashSet<String> rearrangeReqList) {
        boolean isUserManagedAllComputers = TransformerUtils.isUserInRole(request, "All_Managed_Computer");
        Criteria techCriteria = null;
        if (isUserManagedAllComputers) {
            return techCriteria;
        }
        long techID = SYMClientUtil.getLoginId(request);
        techCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), (Long) techID, QueryConstants.EQUAL);
        rearrangeReqList.add("UserResourceMapping"); 
        return techCriteria;
    }

    /**
     * The value passes through DMIAMEncoder.encodeSQL before the checks. "all" or empty means no
     * filter; otherwise it must parse as a long, and a NumberFormatException goes up to
     * setAllCriterias.
     */
    private Criteria getCustomGroupCriteria(HttpServletRequest request,HashSet<String> rearrangeReqList) {
        //Custom group filtering
        String customGroup = request.getParameter("customGroup");
        customGroup = DMIAMEncoder.encodeSQL(customGroup);       
        Criteria criteria = null;
        if (customGroup != null && !"all".equals(customGroup) && !customGroup.isEmpty()) {
            Long customGroupID = Long.parseLong(customGroup);
            criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL);
            rearrangeReqList.add( "CustomGroupMemberRel"); 
        }
        return criteria;
    }

    /**
     * Only one software filter is applied. A non-empty type sets SW_TYPE equality and returns at
     * once, so accessType, which filters IS_USAGE_PROHIBITED, is read only when type is absent or
     * empty. For example, type=1 with accessType=0 filters on SW_TYPE = 1 alone.
     */
    private Criteria getSWCriteria(HttpServletRequest request,HashSet<String> rearrangeReqList) {

        String swFilterType = request.getParameter("type");
        swFilterType = DMIAMEncoder.encodeSQL(swFilterType);
        Criteria swCriteria = null;
        if (swFilterType != null && !swFilterType.isEmpty()) {
            int type = Integer.parseInt(swFilterType);
            swCriteria = new Criteria(Column.getColumn("InvSW", "SW_TYPE"), type, QueryConstants.EQUAL);
            rearrangeReqList.add("InvSW");
            return swCriteria;
        }
        swFilterType = request.getParameter("accessType");
        swFilterType = DMIAMEncoder.encodeSQL(swFilterType);
        if (swFilterType != null && !swFilterType.isEmpty()) {
            int accessType = Integer.parseInt(swFilterType);
            swCriteria = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), accessType, QueryConstants.EQUAL);
            rearrangeReqList.add("InvSW");
            return swCriteria;
        }
        return swCriteria;
    }

    /**
     * Domain filters Resource.DOMAIN_NETBIOS_NAME by string equality, and branchOffice filters
     * BranchOfficeDetails by a long id. When both are given, InvReportsUtil.addCriteria combines
     * them; when neither is, null is returned. A non-numeric branchOffice throws
     * NumberFormatException.
     */
    private Criteria getDomainBranchCriteria(HttpServletRequest request,HashSet<String> rearrangeReqList) {
        String domain = request.getParameter("domain");
        domain = DMIAMEncoder.encodeSQL(domain);
        String branchOffice = request.getParameter("branchOffice");
        branchOffice = DMIAMEncoder.encodeSQL(branchOffice);
        Criteria criteria = null;
        if (domain != null && !domain.isEmpty()) {
            criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
            rearrangeReqList.add(criteria.getColumn().getTableAlias()); 
        }
        if (branchOffice != null && !branchOffice.isEmpty()) {
            Long branchID = Long.parseLong(branchOffice);
            Criteria branchCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchID, QueryConstants.EQUAL);
            criteria = InvReportsUtil.addCriteria(criteria, branchCriteria);
            rearrangeReqList.add("BranchOfficeDetails"); 
        }
        return criteria;
    }

    /**
     * Builds the inner base query and wraps it as the derived table named "baseQuery", the name
     * used by the meta query's columns and by checkAndRearrangeQuery.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery baseQuery = this.getBaseQuery(viewCtx);
        DerivedTable dtBaseTable = new DerivedTable("baseQuery", baseQuery);
        return getMetaQuery(dtBaseTable);
    }

    /**
     * Selects InvSW columns plus a count of SOFTWARE_ID aliased SW_COUNT. Inner joins through
     * InvSWInstalled to InvSWInstalledToUserRel and ManagedComputer keep only software with
     * matching rows in each. Aliases take the "InvSW.COLUMN" form, and positions 0 (id), 1 (count)
     * and 2 (name) are relied on by setSortColumn and setFilterCriteria.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
        SelectQuery baseQuery = new SelectQueryImpl(Table.getTable("InvSW"));
        baseQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID", getColumnAlias("InvSW", "SOFTWARE_ID")));
        Column countColumn = Column.getColumn("InvSW", "SOFTWARE_ID").count();
        countColumn.setColumnAlias("SW_COUNT");
        baseQuery.addSelectColumn(countColumn);
        baseQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME", getColumnAlias("InvSW", "SOFTWARE_NAME")));
        baseQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION", getColumnAlias("InvSW", "SOFTWARE_VERSION")));
        baseQuery.addSelectColumn(Column.getColumn("InvSW", "SW_TYPE", getColumnAlias("InvSW", "SW_TYPE")));
        baseQuery.addSelectColumn(Column.getColumn("InvSW", "DETECTED_TIME", getColumnAlias("InvSW", "DETECTED_TIME")));
        baseQuery.addSelectColumn(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED", getColumnAlias("InvSW", "IS_USAGE_PROHIBITED")));
        baseQuery.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID", getColumnAlias("InvSW", "MANUFACTURER_ID")));
        baseQuery.addSelectColumn(Column.getColumn("InvSW", "CUSTOMER_ID", getColumnAlias("InvSW", "CUSTOMER_ID")));

        baseQuery.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
        baseQuery.addJoin(new Join("InvSWInstalled", "InvSWInstalledToUserRel", new String[]{"COMPONENT_ID"}, new String[]{"SW_INSTALLED_ID"}, Join.INNER_JOIN));
        baseQuery.addJoin(new Join("InvSWInstalled", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        return baseQuery;
    }

    /**
     * Selects from the derived base query and inner-joins InvManufacturer and CustomerInfo on its
     * "InvSW.MANUFACTURER_ID" and "InvSW.CUSTOMER_ID" columns, so names are looked up outside the
     * grouped, paged query.
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
        SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
        // Derived-table columns are referenced by their aliases, such as "InvSW.SOFTWARE_ID". The
        // column order matches getReferenceQuery, because _SB indexes that list and the default
        // sort uses index 1 here.
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvSW", "SOFTWARE_ID"), getColumnAlias("InvSW", "SOFTWARE_ID")));
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvSW", "SOFTWARE_NAME"), getColumnAlias("InvSW", "SOFTWARE_NAME")));
        metaQuery.addSelectColumn(Column.getColumn("baseQuery","SW_COUNT","SW_COUNT"));
        metaQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME", getColumnAlias("InvManufacturer", "MANUFACTURER_NAME")));
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvSW", "SOFTWARE_VERSION"), getColumnAlias("InvSW", "SOFTWARE_VERSION")));
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvSW", "SW_TYPE"), getColumnAlias("InvSW", "SW_TYPE")));
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvSW", "DETECTED_TIME"), getColumnAlias("InvSW", "DETECTED_TIME")));
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvSW", "IS_USAGE_PROHIBITED"), getColumnAlias("InvSW", "IS_USAGE_PROHIBITED")));
        metaQuery.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID", getColumnAlias("CustomerInfo", "CUSTOMER_ID")));
        metaQuery.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME", getColumnAlias("CustomerInfo", "CUSTOMER_NAME")));
        //Joins
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("InvManufacturer"), new String[]{getColumnAlias("InvSW", "MANUFACTURER_ID")}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("CustomerInfo"), new String[]{getColumnAlias("InvSW", "CUSTOMER_ID")}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        
        return metaQuery;
    }

    /**
     * Mirrors the meta query's ten columns and order over plain tables and holds the full join
     * graph, from InvSW through installs and computers to Resource, branch, custom group and user
     * mapping tables. setSortColumn indexes its columns, setSearchCriteria maps aliases to it, and
     * checkAndRearrangeQuery passes it to reconstructQuery. A new instance is built on each call.
     */
    protected SelectQuery getReferenceQuery() {
        SelectQuery orgQuery = new SelectQueryImpl(Table.getTable("InvSW"));
        orgQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID", getColumnAlias("InvSW", "SOFTWARE_ID")));
        orgQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME", getColumnAlias("InvSW", "SOFTWARE_NAME")));
        // The SW_COUNT alias sits on the inner column, so unwrapping in setSortColumn and
        // setSearchCriteria finds that alias.
        orgQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID", "SW_COUNT").count());
        orgQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME", getColumnAlias("InvManufacturer", "MANUFACTURER_NAME")));
        orgQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION", getColumnAlias("InvSW", "SOFTWARE_VERSION")));
        orgQuery.addSelectColumn(Column.getColumn("InvSW", "SW_TYPE", getColumnAlias("InvSW", "SW_TYPE")));
        orgQuery.addSelectColumn(Column.getColumn("InvSW", "DETECTED_TIME", getColumnAlias("InvSW", "DETECTED_TIME")));
        orgQuery.addSelectColumn(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED", getColumnAlias("InvSW", "IS_USAGE_PROHIBITED")));
        orgQuery.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID", getColumnAlias("CustomerInfo", "CUSTOMER_ID")));
        orgQuery.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME", getColumnAlias("CustomerInfo", "CUSTOMER_NAME")));

        orgQuery.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("InvSWInstalled", "InvSWInstalledToUserRel", new String[]{"COMPONENT_ID"}, new String[]{"SW_INSTALLED_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("InvSWInstalled", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("InvSW","InvManufacturer",new String[] {"MANUFACTURER_ID"},new String[] {"MANUFACTURER_ID"},Join.INNER_JOIN));
        orgQuery.addJoin(new Join("InvSW","CustomerInfo",new String[] {"CUSTOMER_ID"},new String[] {"CUSTOMER_ID"},Join.INNER_JOIN));
        orgQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        // Custom group membership and user mapping are left joins, unlike the inner joins above.
        orgQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN)); //NO I18N
        orgQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN)); //NO I18N

        return orgQuery;
    }

    /**
     * Reads the value at index 2 of the ACTableViewConfig row as customViewId and builds a new
     * query through getSelectQuery on each call.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        return getSelectQuery(customViewId, viewCtx);
    }

    /**
     * Forms "table.column" aliases such as "InvSW.SOFTWARE_ID", which link base-query columns to
     * their references in the meta query.
     */
    private String getColumnAlias(String tableAlias, String columnAlias) {
        return tableAlias + "." + columnAlias;
    }
}
