// Stand-in for the maker's view framework: the controller of table views built on SQL text. The
// definition's "sql" holds ${NAME} variables; each is replaced by getVariableValue, which
// subclasses extend (SCRITERIA is the view's criteria; a variable takes the request's view filter
// on the view's columns bound to it, CRColumnPlaceHolder).
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class DMSqlViewRetrieverAction extends TableViewController {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

    private static final Pattern PARAMETER = Pattern.compile("\\?/\\*(search|filter)(\\d+)\\*/");

    private static final String FILTER_VALUES = "FILTER_VALUES";

    /** The definition's SQL with every ${NAME} replaced by getVariableValue (null gives nothing). */
    public String getSQLString(ViewContext viewCtx) throws Exception {
        String sql = viewCtx.getModel().getProperty("sql");
        Matcher m = VARIABLE.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = getVariableValue(viewCtx, m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * SCRITERIA, the view's own criteria: the request's search (each SEARCH_COLUMN that is one of the definition's
     * Table.COLUMN columns contains its SEARCH_VALUE, case ignored, joined by AND) and view filter, else a criteria
     * every row meets (as SCRITERIA1, SCRITERIA2 ...); any variable has the request's view filter (criteriaJSON, else
     * the saved filter dcViewFilterID) on the view's columns bound to it (DCViewFilterUtil.getNativeDCViewFilterCriteria),
     * else no value. The search and filter values stay out of the SQL text: each stands as a marked parameter that
     * updateViewModel binds (LIKE's escape is the backslash).
     */
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String filter = getFilterCriteria(viewCtx, variableName);
        if (variableName.matches("SCRITERIA\\d*")) {
            String search = "SCRITERIA".equals(variableName) ? getSearchCriteria(viewCtx) : null;
            String criteria = search == null ? filter : filter == null ? search : search + " AND " + filter;
            return criteria == null ? "(1 = 1)" : criteria;
        }
        return filter;
    }

    /** The view filter of the request on the view's columns bound to the variable, as SQL with marked parameters; null without one. */
    private String getFilterCriteria(ViewContext viewCtx, String variableName) {
        HttpServletRequest request = viewCtx.getRequest();
        String viewID = viewCtx.getModel().getProperty("id");
        if (request == null || viewID == null) {
            return null;
        }
        try {
            List<DCViewFilterCriteria> filter = getViewFilter(request);
            if (filter == null) {
                return null;
            }
            List<Object> values = new ArrayList<>();
            List<Object> collector = Ansi92SQLGenerator.collectParameters(values);
            String criteria;
            try {
                criteria = DCViewFilterUtil.getInstance().getNativeDCViewFilterCriteria(viewID, variableName, filter);
            } finally {
                Ansi92SQLGenerator.collectParameters(collector);
            }
            List<Object> bound = (List<Object>) viewCtx.getTransientState(FILTER_VALUES);
            if (bound == null) {
                viewCtx.setTransientState(FILTER_VALUES, bound = new ArrayList<>());
            }
            StringBuilder marked = new StringBuilder();
            for (int i = 0; criteria != null && i < criteria.length(); i++) {
                if (criteria.charAt(i) == '?' && !values.isEmpty()) {
                    marked.append("?/*filter").append(bound.size()).append("*/");
                    bound.add(values.remove(0));
                } else {
                    marked.append(criteria.charAt(i));
                }
            }
            return criteria == null ? null : marked.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The search criteria of the request as SQL with marked parameters; null without a search. */
    private String getSearchCriteria(ViewContext viewCtx) {
        TableViewState state = getTableViewState(viewCtx);
        String[] columns = state.getSearchColumns();
        String[] values = state.getSearchValues();
        List<String> defined = viewCtx.getModel().getColumnAliases();
        StringBuilder criteria = new StringBuilder();
        for (int i = 0; i < columns.length && i < values.length; i++) {
            for (String alias : defined) {
                if (alias.equalsIgnoreCase(columns[i]) && alias.matches("\\w+\\.\\w+")) {
                    criteria.append(criteria.length() == 0 ? "(" : " AND ").append("LOWER(CAST(").append(alias).append(" AS TEXT)) LIKE ?/*search")
                            .append(i).append("*/");
                    break;
                }
            }
        }
        return criteria.length() == 0 ? null : criteria.append(")").toString();
    }

    /** The SQL with each marked search or filter parameter made a plain one (parameterAt); params receives their values in order. */
    private String bindParameters(ViewContext viewCtx, String sql, List<Object> params) {
        String[] values = getTableViewState(viewCtx).getSearchValues();
        List<Object> filterValues = (List<Object>) viewCtx.getTransientState(FILTER_VALUES);
        Matcher m = PARAMETER.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            if ("filter".equals(m.group(1))) {
                params.add(filterValues.get(Integer.parseInt(m.group(2))));
            } else {
                String value = values[Integer.parseInt(m.group(2))].toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                params.add("%" + value + "%");
            }
            m.appendReplacement(out, parameterAt(sql, m.start()));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * A plain parameter; one that stands within a string literal of the SQL (a query the SQL runs from a string, as
     * query_to_xml does) closes the literal around it and is joined to it quoted, so its value stays bound.
     */
    private static String parameterAt(String sql, int position) {
        boolean inString = false;
        boolean escapes = false;
        for (int i = 0; i < position; i++) {
            char c = sql.charAt(i);
            if (!inString) {
                inString = c == '\'';
                escapes = inString && i > 0 && Character.toUpperCase(sql.charAt(i - 1)) == 'E';
            } else if (escapes && c == '\\') {
                i++;
            } else if (c == '\'') {
                inString = sql.charAt(i + 1) == '\'';
                i += inString ? 1 : 0;
            }
        }
        return inString ? "' || quote_literal(CAST(? AS TEXT)) || " + (escapes ? "E'" : "'") : "?";
    }

    /** The SQL to run: getSQLString with the sort of the request appended. */
    protected String initializeSQL(ViewContext viewCtx) throws Exception {
        String sort = getSorting(viewCtx);
        String sql = getSQLString(viewCtx);
        return sort.isEmpty() ? sql : sql + " " + sort;
    }

    /** "ORDER BY" the request's SORT_COLUMN when it is one of the definition's columns, else "". */
    protected String getSorting(ViewContext viewCtx) {
        String column = viewCtx.getRequest() == null ? null : viewCtx.getRequest().getParameter("SORT_COLUMN");
        String order = viewCtx.getRequest() == null ? null : viewCtx.getRequest().getParameter("SORT_ORDER");
        if (column == null) {
            column = viewCtx.getModel().getProperty("sortColumn");
            order = viewCtx.getModel().getProperty("sortOrder");
        }
        List<String> columns = viewCtx.getModel().getColumnAliases();
        int index = -1;
        for (int i = 0; column != null && i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                index = i + 1;
            }
        }
        if (index < 0) {
            return "";
        }
        return "ORDER BY " + index + ("DESC".equalsIgnoreCase(order) ? " DESC" : " ASC");
    }

    /** The page of the view state: first row (from 1) and number of rows. */
    public Range getNavigation(ViewContext viewCtx) throws Exception {
        TableViewState state = getTableViewState(viewCtx);
        return new Range(state.getFromIndex(), state.getPageLength());
    }

    /** Runs the SQL for the page that getNavigation gives and sets the rows as the view model. */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        List<Object> params = new ArrayList<>();
        String sql = bindParameters(viewCtx, initializeSQL(viewCtx), params);
        Range page = getNavigation(viewCtx);
        List<String> defined = viewCtx.getModel().getColumnAliases();
        List<String> aliases = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        long total;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = RelationalAPI.prepare(conn, "SELECT COUNT(*) FROM (" + sql + ") view_rows", params);
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                total = rs.getLong(1);
            }
            List<Object> pageParams = new ArrayList<>(params);
            pageParams.add(page.getNumberOfObjects() > 0 ? page.getNumberOfObjects() : null);
            pageParams.add(Math.max(page.getStartIndex() - 1L, 0L));
            try (PreparedStatement ps = RelationalAPI.prepare(conn, sql + " LIMIT ? OFFSET ?", pageParams)) {
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        aliases.add(i <= defined.size() ? defined.get(i - 1) : meta.getColumnLabel(i));
                    }
                    while (rs.next()) {
                        Object[] row = new Object[aliases.size()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                }
            }
        }
        setTableViewModel(viewCtx, aliases, rows, page.getStartIndex(), page.getNumberOfObjects(), total);
    }
}
