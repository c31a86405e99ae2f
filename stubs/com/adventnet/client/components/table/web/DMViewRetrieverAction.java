// Stand-in for the maker's view framework: the controller of table views built on a select query. The query comes
// from the view's definition: table; columns; join.N / leftjoin.N as "T1.C1=T2.C2" (more column pairs separated by
// ","), where a name that alias.NAME=TABLE gives is that table under the alias NAME, and join.N.criteria (leftjoin.N.criteria),
// "T.C=value" or "T.C!=value" conditions joined by ";", adds fixed values to the join's condition; sortColumn, sortOrder; a column
// whose column.ALIAS.column=T.C names another column selects that one under the alias; a column named without a table,
// such as ACTION, or whose column is "-", is fetched by none and rendered by its transformer; criteria, "T.C=value"
// or "T.C!=value" conditions joined by ";" that every row of the view meets (the value null is IS NULL / IS NOT NULL; a
// value ${NAME} is the request's parameter NAME, where the request gives it). Subclasses add their criteria in setCriteria;
// the view filter of the request (criteriaJSON, else the saved filter dcViewFilterID) is added to the query each
// setCriteria hands on, its tables joined as the filter's report columns say (DCViewFilterUtil).
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.view.web.ViewConfigModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DMViewRetrieverAction extends TableViewController {

    private static final String QUERY_KEY = "VIEW_SELECT_QUERY";

    private static final String DEFINED_KEY = "VIEW_DEFINED_QUERY";

    /** Set while a controller's setCriteria handed on no query for the view being fetched on this thread. */
    private static final ThreadLocal<Boolean> NO_QUERY = new ThreadLocal<>();

    /** The view's query as getSelectQuery gives it, built once a request and kept on the context. */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery query = (SelectQuery) viewCtx.getTransientState(QUERY_KEY);
        if (query == null) {
            query = getSelectQuery(null, viewCtx);
            viewCtx.setTransientState(QUERY_KEY, query);
        }
        return query;
    }

    public static SelectQuery buildQuery(ViewConfigModel config) {
        return buildQuery(config, null);
    }

    /** The definition's query, its criteria read with the request's parameters (none without a request). */
    private static SelectQuery buildQuery(ViewConfigModel config, HttpServletRequest request) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(config.getProperty("table")));
        for (int i = 1; config.getProperty("join." + i) != null || config.getProperty("leftjoin." + i) != null; i++) {
            String inner = config.getProperty("join." + i);
            String spec = inner != null ? inner : config.getProperty("leftjoin." + i);
            String[] pairs = spec.split(",");
            String[] leftColumns = new String[pairs.length];
            String[] rightColumns = new String[pairs.length];
            String[] left = null;
            String[] right = null;
            for (int p = 0; p < pairs.length; p++) {
                String[] sides = pairs[p].split("=");
                left = sides[0].trim().split("\\.");
                right = sides[1].trim().split("\\.");
                leftColumns[p] = left[1];
                rightColumns[p] = right[1];
            }
            Join join = new Join(table(config, left[0]), table(config, right[0]), leftColumns, rightColumns, inner != null ? Join.INNER_JOIN : Join.LEFT_JOIN);
            String conditions = config.getProperty((inner != null ? "join." : "leftjoin.") + i + ".criteria");
            if (conditions != null) {
                // the join's criteria take the place of its column pairs, so they hold the pairs too
                Criteria on = null;
                for (int p = 0; p < pairs.length; p++) {
                    Criteria equal = new Criteria(Column.getColumn(left[0], leftColumns[p]), Column.getColumn(right[0], rightColumns[p]), QueryConstants.EQUAL);
                    on = on == null ? equal : on.and(equal);
                }
                for (String condition : conditions.split(";")) {
                    String[] sides = condition.split("!?=", 2);
                    on = and(on, sides[0], sides[1].trim(), condition.contains("!="));
                }
                join.setCriteria(on);
            }
            query.addJoin(join);
        }
        query.setCriteria(definedCriteria(config, request));
        for (String alias : config.getColumnAliases()) {
            String source = config.getProperty("column." + alias + ".column");
            String[] parts = (source == null ? alias : source).split("\\.");
            if (parts.length == 2 && !"-".equals(source)) {
                query.addSelectColumn(Column.getColumn(parts[0], parts[1], alias));
            }
        }
        return query;
    }

    /**
     * The definition's criteria: "T.C=value" or "T.C!=value" conditions joined by ";" (the value null makes it IS NULL /
     * IS NOT NULL); a value ${NAME} is the request's parameter NAME, and its condition is left out where the request
     * (or no request) gives none. Null without conditions.
     */
    private static Criteria definedCriteria(ViewConfigModel config, HttpServletRequest request) {
        Criteria criteria = null;
        String fixed = config.getProperty("criteria");
        for (String condition : fixed == null ? new String[0] : fixed.split(";")) {
            String[] sides = condition.split("!?=", 2);
            String text = sides[1].trim();
            if (text.startsWith("${")) {
                text = request == null ? null : request.getParameter(text.substring(2, text.length() - 1));
            }
            if (text != null) {
                criteria = and(criteria, sides[0], text, condition.contains("!="));
            }
        }
        return criteria;
    }

    /** The criteria and the column T.C equal (or not equal) to the value (null, a boolean, a whole number or a text as the text reads). */
    private static Criteria and(Criteria criteria, String tableColumn, String text, boolean notEqual) {
        String[] column = tableColumn.trim().split("\\.");
        Object value = text.equals("null") ? null : text.matches("true|false") ? (Object) Boolean.valueOf(text) : text.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(text)
                : text.matches("-?\\d{10,18}") ? (Object) Long.valueOf(text) : text;
        Criteria criterion = new Criteria(Column.getColumn(column[0], column[1]), value, notEqual ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL);
        return criteria == null ? criterion : criteria.and(criterion);
    }

    /** The table of a join: the table that the definition's alias.NAME names, under that alias, else the table NAME. */
    private static Table table(ViewConfigModel config, String name) {
        String aliased = config.getProperty("alias." + name);
        return aliased == null ? Table.getTable(name) : new Table(aliased, name);
    }

    /** The query of the view as its definition gives it; the custom view id is not used, the definition is the view's name's. */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery query = buildQuery(viewCtx.getModel(), viewCtx.getRequest());
        viewCtx.setTransientState(DEFINED_KEY, query);
        return query;
    }

    /**
     * Adds the search of the request (SEARCH_COLUMN contains SEARCH_VALUE, case ignored) and its view filter to the
     * query's criteria, and the definition's criteria to a query that the controller built itself. A controller that hands on no query (one
     * that refuses the request) leaves the view empty.
     */
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        if (selectQuery == null) {
            NO_QUERY.set(Boolean.TRUE);
            return;
        }
        try {
            Criteria fixed = selectQuery == viewCtx.getTransientState(DEFINED_KEY) ? null : definedCriteria(viewCtx.getModel(), null);
            if (fixed != null) {
                selectQuery.setCriteria(selectQuery.getCriteria() == null ? fixed : selectQuery.getCriteria().and(fixed));
            }
            Criteria spot = getSpotCriteria(viewCtx, selectQuery.getSelectColumns());
            if (spot != null) {
                Criteria criteria = selectQuery.getCriteria();
                selectQuery.setCriteria(criteria == null ? spot : criteria.and(spot));
            }
            List<DCViewFilterCriteria> filter = getViewFilter(viewCtx.getRequest());
            if (filter != null) {
                DCViewFilterUtil.getInstance().getDCViewFilterCriteria(selectQuery, filter);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One criterion a search column that the query selects, joined by AND; null without a search. */
    public Criteria getSpotCriteria(ViewContext viewCtx, List<Column> columns) throws Exception {
        TableViewState state = getTableViewState(viewCtx);
        String[] searchColumns = state.getSearchColumns();
        String[] searchValues = state.getSearchValues();
        Criteria result = null;
        for (int i = 0; i < searchColumns.length && i < searchValues.length; i++) {
            for (Column column : columns) {
                if (searchColumns[i].equalsIgnoreCase(aliasOf(column))) {
                    Criteria criteria = new Criteria(Column.getColumn(column.getTableAlias(), column.getColumnName()), searchValues[i], QueryConstants.CONTAINS, false);
                    result = result == null ? criteria : result.and(criteria);
                    break;
                }
            }
        }
        return result;
    }

    /** Sorts by the request's SORT_COLUMN/SORT_ORDER, else by the definition's sortColumn/sortOrder. */
    public void setSortColumn(SelectQuery selectQuery, ViewContext viewCtx) throws Exception {
        String column = viewCtx.getRequest() == null ? null : viewCtx.getRequest().getParameter("SORT_COLUMN");
        String order = viewCtx.getRequest() == null ? null : viewCtx.getRequest().getParameter("SORT_ORDER");
        if (column == null) {
            column = viewCtx.getModel().getProperty("sortColumn");
            order = viewCtx.getModel().getProperty("sortOrder");
        }
        if (column == null) {
            return;
        }
        for (Object selected : selectQuery.getSelectColumns()) {
            Column c = (Column) selected;
            if (column.equalsIgnoreCase(aliasOf(c))) {
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(c.getTableAlias(), c.getColumnName()), !"DESC".equalsIgnoreCase(order)));
                return;
            }
        }
    }

    /** Limits the query to the page of the view state (_FI first row from 1, _PL rows). */
    public void setRange(SelectQuery selectQuery, ViewContext viewCtx) throws DataAccessException {
        TableViewState state = getTableViewState(viewCtx);
        selectQuery.setRange(new Range(state.getFromIndex(), state.getPageLength()));
    }

    /**
     * Runs the query with the controller's criteria, sort and page, and sets the rows as the view model; a controller
     * that hands on no query leaves the view empty.
     */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        SelectQuery query = fetchAndCacheSelectQuery(viewCtx);
        NO_QUERY.remove();
        if (query != null) {
            setCriteria(query, viewCtx);
        }
        boolean noQuery = query == null || Boolean.TRUE.equals(NO_QUERY.get());
        NO_QUERY.remove();
        List<String> aliases = new ArrayList<>();
        for (Object selected : query == null ? new ArrayList<>() : query.getSelectColumns()) {
            Column c = (Column) selected;
            if (!"*".equals(c.getColumnName())) {
                aliases.add(aliasOf(c));
            }
        }
        if (noQuery) {
            TableViewState state = getTableViewState(viewCtx);
            setTableViewModel(viewCtx, aliases, new ArrayList<>(), state.getFromIndex(), state.getPageLength(), 0);
            return;
        }
        setSortColumn(query, viewCtx);
        long total = execute(query, aliases).size();
        setRange(query, viewCtx);
        List<Object[]> rows = execute(query, aliases);
        TableViewState state = getTableViewState(viewCtx);
        setTableViewModel(viewCtx, aliases, rows, state.getFromIndex(), state.getPageLength(), total);
        postModelFetch(viewCtx);
    }

    /** Runs after the rows are fetched; nothing here. */
    public void postModelFetch(ViewContext viewCtx) throws Exception {
    }

    static String aliasOf(Column column) {
        return column.getColumnAlias() != null ? column.getColumnAlias() : column.getTableAlias() + "." + column.getColumnName();
    }

    /** The rows of the query's columns; a query that selects only "*" answers every column of its result, named as its derived table names them. */
    static List<Object[]> execute(SelectQuery query, List<String> aliases) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            if (aliases.isEmpty()) {
                List<String> spelled = new ArrayList<>();
                for (Object table : query.getTableList()) {
                    if (table instanceof DerivedTable && ((DerivedTable) table).getSubQuery() instanceof SelectQuery) {
                        for (Object selected : ((SelectQuery) ((DerivedTable) table).getSubQuery()).getSelectColumns()) {
                            spelled.add(aliasOf((Column) selected));
                        }
                    }
                }
                for (int i = 1; i <= ds.getColumnCount(); i++) {
                    String label = ds.getColumnName(i);
                    aliases.add(spelled.stream().filter(label::equalsIgnoreCase).findFirst().orElse(label));
                }
            }
            while (ds.next()) {
                Object[] row = new Object[aliases.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = ds.getValue(aliases.get(i));
                }
                rows.add(row);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return rows;
    }
}
