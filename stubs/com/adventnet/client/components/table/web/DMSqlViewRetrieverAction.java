// Stand-in for the maker's view framework: the controller of table views built on SQL text. The
// definition's "sql" holds ${NAME} variables; each is replaced by getVariableValue, which
// subclasses extend (SCRITERIA is the view's criteria).
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DMSqlViewRetrieverAction extends TableViewController {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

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

    /** SCRITERIA, the view's own criteria, holds for every row here; other variables have no value. */
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        if ("SCRITERIA".equals(variableName)) {
            return "(1 = 1)";
        }
        return null;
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
        String sql = initializeSQL(viewCtx);
        Range page = getNavigation(viewCtx);
        List<String> defined = viewCtx.getModel().getColumnAliases();
        List<String> aliases = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        long total;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM (" + sql + ") view_rows");
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                total = rs.getLong(1);
            }
            try (PreparedStatement ps = conn.prepareStatement(sql + " LIMIT ? OFFSET ?")) {
                if (page.getNumberOfObjects() > 0) {
                    ps.setInt(1, page.getNumberOfObjects());
                } else {
                    ps.setNull(1, java.sql.Types.INTEGER);
                }
                ps.setLong(2, Math.max(page.getStartIndex() - 1L, 0L));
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
