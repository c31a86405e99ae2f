// Stand-in for the maker's persistence framework (makes SQL from the query objects); no registry serves it.
package com.adventnet.db.adapter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Makes SQL text from the query objects. Identifiers are written unquoted as the code spells them
 * (reserved words quoted in lower case). Values are written as JDBC parameters ("?", collected in
 * the list given to {@link #collectParameters}) when a collector is active on the thread, and
 * otherwise as quoted literals; numbers and booleans are always written as literals.
 */
public class Ansi92SQLGenerator {
    /** The clause a column is written in. */
    public enum Clause {
        SELECT, FROM, JOIN, WHERE, GROUPBY, HAVING, ORDERBY, UPDATE
    }

    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("all", "analyse", "analyze", "and", "any", "array", "as",
            "asc", "asymmetric", "both", "case", "cast", "check", "collate", "column", "constraint", "create", "current_catalog",
            "current_date", "current_role", "current_time", "current_timestamp", "current_user", "default", "deferrable", "desc",
            "distinct", "do", "else", "end", "except", "false", "fetch", "for", "foreign", "from", "grant", "group", "having", "in",
            "initially", "intersect", "into", "lateral", "leading", "limit", "localtime", "localtimestamp", "not", "null", "offset",
            "on", "only", "or", "order", "placing", "primary", "references", "returning", "select", "session_user", "some",
            "symmetric", "table", "then", "to", "trailing", "true", "union", "unique", "user", "using", "variadic", "when", "where",
            "window", "with", "authorization", "binary", "collation", "concurrently", "cross", "current_schema", "freeze", "full",
            "ilike", "inner", "is", "isnull", "join", "left", "like", "natural", "notnull", "outer", "overlaps", "right", "similar",
            "tablesample", "verbose"));

    private static final ThreadLocal<List<Object>> PARAMS = new ThreadLocal<>();

    /** The generator the program uses (the one RelationalAPI holds). */
    public static Ansi92SQLGenerator getDefault() {
        return RelationalAPI.getInstance().getSQLGenerator();
    }

    /**
     * Values written while the collector is set become parameters added to it; pass null to go back
     * to literals. Returns the collector that was set before.
     */
    public static List<Object> collectParameters(List<Object> collector) {
        List<Object> old = PARAMS.get();
        if (collector == null) {
            PARAMS.remove();
        } else {
            PARAMS.set(collector);
        }
        return old;
    }

    // ---------------------------------------------------------------- SELECT

    public String getSQLForSelect(Query query) throws QueryConstructionException {
        if (query instanceof UnionQuery) {
            return getSQLForUnion((UnionQuery) query);
        }
        if (!(query instanceof SelectQuery)) {
            throw new QueryConstructionException("Cannot make SQL for " + query);
        }
        SelectQuery sq = (SelectQuery) query;
        List<Table> tables = sq.getTableList();
        StringBuilder sb = new StringBuilder("SELECT ");
        if (sq.isDistinct()) {
            sb.append("DISTINCT ");
        }
        List<Column> cols = sq.getSelectColumns();
        if (cols.isEmpty()) {
            sb.append('*');
        }
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            processColumn(cols.get(i), sb, true, tables, Clause.SELECT);
        }
        List<Join> extraJoins = new ArrayList<>();
        sb.append(" FROM ");
        appendFrom(sq, sb, extraJoins);
        Criteria where = sq.getCriteria();
        if (where != null || !extraJoins.isEmpty()) {
            sb.append(" WHERE ");
            String sep = "";
            for (Join j : extraJoins) {
                sb.append(sep).append(joinCondition(j, tables));
                sep = " AND ";
            }
            if (where != null) {
                sb.append(sep).append(formCriteria(where, tables));
            }
        }
        GroupByClause gbc = sq.getGroupByClause();
        if (gbc != null) {
            validateGroupByColumns(sq, gbc.getGroupByColumns());
        }
        String groupBy = getGroupByClause(gbc, tables, new ArrayList<>());
        if (groupBy != null && !groupBy.trim().isEmpty()) {
            sb.append(' ').append(groupBy.trim());
        }
        if (gbc != null && gbc.getCriteriaForHavingClause() != null) {
            sb.append(" HAVING ").append(formCriteria(gbc.getCriteriaForHavingClause(), tables));
        }
        appendOrderBy(sq.getSortColumns(), tables, sb, false, cols);
        appendRange(sq.getRange(), sb);
        return sb.toString();
    }

    protected String getSQLForUnion(UnionQuery uq) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder();
        sb.append('(').append(getSQLForSelect(uq.getLeftQuery())).append(')');
        sb.append(uq.isRetainDuplicateRows() ? " UNION ALL " : " UNION ");
        sb.append('(').append(getSQLForSelect(uq.getRightQuery())).append(')');
        appendOrderBy(uq.getSortColumns(), new ArrayList<>(), sb, true, null);
        appendRange(uq.getRange(), sb);
        return sb.toString();
    }

    private void appendFrom(SelectQuery sq, StringBuilder sb, List<Join> extraJoins) throws QueryConstructionException {
        List<Table> tables = sq.getTableList();
        Set<String> placed = new HashSet<>();
        Table base = tables.get(0);
        appendTableRef(base, sb);
        placed.add(key(base));
        List<Join> pending = new ArrayList<>(sq.getJoins());
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (int i = 0; i < pending.size(); i++) {
                Join j = pending.get(i);
                boolean hasBase = placed.contains(key(j.getBaseTable()));
                boolean hasRef = placed.contains(key(j.getReferencedTable()));
                if (hasBase && hasRef) {
                    extraJoins.add(j);
                } else if (hasBase || hasRef) {
                    Table add = hasBase ? j.getReferencedTable() : j.getBaseTable();
                    sb.append(j.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ");
                    appendTableRef(add, sb);
                    sb.append(" ON ").append(joinCondition(j, tables));
                    placed.add(key(add));
                } else {
                    continue;
                }
                pending.remove(i);
                i--;
                progress = true;
            }
        }
        if (!pending.isEmpty()) {
            throw new QueryConstructionException("Join not connected to the query's tables: " + pending.get(0));
        }
        for (Table t : tables) {
            if (!placed.contains(key(t))) {
                sb.append(", ");
                appendTableRef(t, sb);
                placed.add(key(t));
            }
        }
    }

    private static String key(Table t) {
        return t.getTableAlias().toLowerCase(Locale.ROOT);
    }

    protected void appendTableRef(Table t, StringBuilder sb) throws QueryConstructionException {
        if (t instanceof DerivedTable) {
            sb.append('(').append(getSQLForSelect(((DerivedTable) t).getSubQuery())).append(") ").append(ident(t.getTableAlias()));
            return;
        }
        sb.append(ident(t.getTableName()));
        if (!t.getTableAlias().equalsIgnoreCase(t.getTableName())) {
            sb.append(' ').append(ident(t.getTableAlias()));
        }
    }

    private String joinCondition(Join j, List<Table> tables) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        String[] bc = j.getBaseTableColumns();
        String[] rc = j.getReferencedTableColumns();
        if (bc != null) {
            for (int i = 0; i < bc.length; i++) {
                sb.append(sep).append(ident(j.getBaseTableAlias())).append('.').append(ident(bc[i])).append(" = ")
                        .append(ident(j.getReferencedTableAlias())).append('.').append(ident(rc[i]));
                sep = " AND ";
            }
        }
        if (j.getCriteria() != null) {
            sb.append(sep).append(formCriteria(j.getCriteria(), tables));
        }
        if (sb.length() == 0) {
            throw new QueryConstructionException("Join without columns or criteria: " + j);
        }
        return sb.toString();
    }

    private void appendOrderBy(List<SortColumn> sorts, List<Table> tables, StringBuilder sb, boolean namesOnly, List<Column> selected)
            throws QueryConstructionException {
        if (sorts == null || sorts.isEmpty()) {
            return;
        }
        sb.append(" ORDER BY ");
        for (int i = 0; i < sorts.size(); i++) {
            SortColumn s = sorts.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            Column c = s.getColumn();
            if (namesOnly || (c.getClass() == Column.class && c.getFunction() == Column.NONE && c.getTableAlias() == null)) {
                String name = c.getTableAlias() == null || !namesOnly ? c.getColumnName() : c.getColumnAlias();
                sb.append(ident(name == null ? c.getColumnName() : name));
            } else if (selected != null && (c.getClass() != Column.class || c.getFunction() != Column.NONE) && c.getColumnAlias() != null
                    && selected.stream().anyMatch(x -> x == c)) {
                // A selected expression is sorted by its alias, which SELECT DISTINCT requires.
                sb.append(ident(c.getColumnAlias()));
            } else {
                processColumn(c, sb, s.isCaseSensitive(), tables, Clause.ORDERBY);
            }
            sb.append(s.isAscending() ? " ASC" : " DESC");
        }
    }

    /** ANSI form of the range; PostgreSQL's generator writes LIMIT / OFFSET. */
    protected void appendRange(Range range, StringBuilder sb) {
        if (range == null) {
            return;
        }
        int offset = Math.max(range.getStartIndex() - 1, 0);
        if (offset > 0) {
            sb.append(" OFFSET ").append(offset).append(" ROWS");
        }
        if (range.getNumberOfObjects() > 0) {
            sb.append(" FETCH FIRST ").append(range.getNumberOfObjects()).append(" ROWS ONLY");
        }
    }

    /** Every selected column that is not an aggregate must be grouped. */
    protected void validateGroupByColumns(SelectQuery sq, List grpByCols) throws QueryConstructionException {
        List<Column> grouped = new ArrayList<>();
        for (Object o : grpByCols) {
            grouped.add(o instanceof GroupByColumn ? ((GroupByColumn) o).getGroupByColumn() : (Column) o);
        }
        for (Column c : sq.getSelectColumns()) {
            if (c.getClass() == Column.class && c.getFunction() == Column.NONE && !grouped.contains(c)) {
                boolean found = false;
                for (Column g : grouped) {
                    found |= g.getColumnName() != null && g.getColumnName().equalsIgnoreCase(c.getColumnName())
                            && String.valueOf(g.getTableAlias()).equalsIgnoreCase(String.valueOf(c.getTableAlias()));
                }
                if (!found) {
                    throw new QueryConstructionException("Column " + c + " is selected but not grouped");
                }
            }
        }
    }

    /**
     * "GROUP BY a, b" for the clause, or null when there is none. Each column grouped is added to
     * groupbyColumns.
     */
    protected String getGroupByClause(GroupByClause gpByClause, List<Table> tableList, List groupbyColumns)
            throws QueryConstructionException {
        if (gpByClause == null || gpByClause.getGroupByColumns().isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("GROUP BY ");
        List cols = gpByClause.getGroupByColumns();
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object o = cols.get(i);
            if (o instanceof GroupByColumn) {
                GroupByColumn g = (GroupByColumn) o;
                Column grouped = g.getGroupByColumn();
                // Only text is folded to lower case: a number, or an expression such as a CASE, is grouped as it is.
                processColumn(grouped, sb, g.isCaseSensitive() || grouped.getClass() != Column.class || isNonTextColumn(grouped, tableList),
                        tableList, Clause.GROUPBY);
                groupbyColumns.add(g.getGroupByColumn());
            } else {
                processColumn((Column) o, sb, true, tableList, Clause.GROUPBY);
                groupbyColumns.add(o);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- columns

    /**
     * Writes the column; not case sensitive, it is written as its lower-case value. In the SELECT
     * clause the column's alias is added where it differs from the column's own name.
     */
    protected void processColumn(Column column, StringBuilder buff, boolean caseSensitive, List<Table> tableList, Clause clause)
            throws QueryConstructionException {
        if (!caseSensitive) {
            buff.append("LOWER(");
        }
        appendExpression(column, buff, tableList);
        if (!caseSensitive) {
            buff.append(')');
        }
        if (clause == Clause.SELECT) {
            String alias = column.getColumnAlias();
            boolean plain = column.getClass() == Column.class && column.getFunction() == Column.NONE;
            if (alias != null && !"*".equals(column.getColumnName()) && (!plain || !alias.equalsIgnoreCase(column.getColumnName()))) {
                buff.append(" AS ").append(ident(alias));
            }
        }
    }

    protected void appendExpression(Column c, StringBuilder sb, List<Table> tables) throws QueryConstructionException {
        switch (c.getFunction()) {
            case Column.NONE:
                break;
            case Column.DISTINCT:
                sb.append("DISTINCT ");
                appendExpression(c.getColumn(), sb, tables);
                return;
            default:
                String fn = c.getFunction() == Column.COUNT ? "COUNT" : c.getFunction() == Column.MAX ? "MAX"
                        : c.getFunction() == Column.MIN ? "MIN" : c.getFunction() == Column.SUM ? "SUM" : "AVG";
                // A count comes back as an Integer (a Long where the column is typed BIGINT), and the sum of a whole-number
                // column in the column's own type (Long for BIGINT, Integer for INTEGER), as the product's callers cast
                // them; MIN and MAX keep the type anyway.
                String cast = c.getFunction() != Column.COUNT ? null : c.getType() == java.sql.Types.BIGINT ? "BIGINT" : "INTEGER";
                if (c.getFunction() == Column.SUM) {
                    String type = declaredType(c.getColumn(), tables);
                    cast = "BIGINT".equals(type) || "INTEGER".equals(type) ? type : null;
                }
                sb.append(cast != null ? "CAST(" : "").append(fn).append('(');
                appendExpression(c.getColumn(), sb, tables);
                sb.append(cast != null ? ") AS " + cast + ")" : ")");
                return;
        }
        if (c instanceof CaseExpression) {
            CaseExpression ce = (CaseExpression) c;
            // The SQL text of a CASE declared CHAR holds each result inside quotes ('Missing' as ''Missing''): the
            // form PatchDBUtil's ScopeAffPatchStatus upsert takes, which doubles the quotes of the query and turns
            // Missing back into 'Missing'. A statement run here (values as parameters) has them plain.
            String quote = "CHAR".equals(ce.getDataType()) && PARAMS.get() == null ? "'" : "";
            sb.append("CASE");
            for (Object[] w : ce.getWhenClauses()) {
                sb.append(" WHEN ").append(formCriteria((Criteria) w[0], tables)).append(" THEN ").append(quote);
                appendOperand(w[1], sb, tables);
                sb.append(quote);
            }
            if (ce.getElseVal() != null) {
                sb.append(" ELSE ").append(quote);
                appendOperand(ce.getElseVal(), sb, tables);
                sb.append(quote);
            }
            sb.append(" END");
        } else if (c instanceof Function) {
            appendFunction((Function) c, sb, tables);
        } else if (c instanceof Operation) {
            Operation op = (Operation) c;
            sb.append('(');
            appendOperand(op.getLeftOperand(), sb, tables);
            sb.append(' ').append(op.getOperation().getSign()).append(' ');
            appendOperand(op.getRightOperand(), sb, tables);
            sb.append(')');
        } else if (c instanceof DerivedColumn) {
            sb.append('(').append(getSQLForSelect(((DerivedColumn) c).getSubQuery())).append(')');
        } else {
            if (c.getTableAlias() != null) {
                sb.append(ident(c.getTableAlias())).append('.');
            }
            sb.append("*".equals(c.getColumnName()) ? "*" : ident(c.getColumnName()));
        }
    }

    /** An operand: a Column, a Criteria (its truth value) or a value. */
    protected void appendOperand(Object o, StringBuilder sb, List<Table> tables) throws QueryConstructionException {
        if (o instanceof Column) {
            appendExpression((Column) o, sb, tables);
        } else if (o instanceof Criteria) {
            sb.append('(').append(formCriteria((Criteria) o, tables)).append(')');
        } else {
            appendValue(o, sb);
        }
    }

    /** A function call: the portable names the code uses are mapped, any other name is called as it is. */
    protected void appendFunction(Function f, StringBuilder sb, List<Table> tables) throws QueryConstructionException {
        String name = f.getFunctionName();
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new QueryConstructionException("Not a function name: " + name);
        }
        Object[] args = f.getFunctionArguments();
        if ("SUM".equalsIgnoreCase(name) && args.length > 1) {
            // SUM of several columns adds them within the row (a resource's patch counts of each kind).
            sb.append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(" + ");
                }
                appendOperand(args[i], sb, tables);
            }
            sb.append(')');
            return;
        }
        sb.append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            appendOperand(args[i], sb, tables);
        }
        sb.append(')');
    }

    // ---------------------------------------------------------------- criteria

    /** The condition as SQL. */
    public String formCriteria(Criteria c, List<Table> tables) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder();
        appendCriteria(c, sb, tables);
        return sb.toString();
    }

    private void appendCriteria(Criteria c, StringBuilder sb, List<Table> tables) throws QueryConstructionException {
        if (c.isEmpty()) {
            sb.append(c.isNegated() ? "1 = 0" : "1 = 1");
            return;
        }
        if (c.isNegated()) {
            sb.append("NOT (");
        }
        if (c.isComposite()) {
            sb.append('(');
            appendCriteria(c.getLeftCriteria(), sb, tables);
            sb.append(c.getOperator());
            appendCriteria(c.getRightCriteria(), sb, tables);
            sb.append(')');
        } else {
            appendComparison(c, sb, tables);
        }
        if (c.isNegated()) {
            sb.append(')');
        }
    }

    private void appendComparison(Criteria c, StringBuilder sb, List<Table> tables) throws QueryConstructionException {
        int op = c.getComparator();
        Object value = c.getValue();
        boolean ci = !c.isCaseSensitive() && !isNonTextColumn(c.getColumn(), tables);
        if (value instanceof Character) {
            value = value.toString();
        }
        if (value instanceof Number && isTextColumn(c.getColumn(), tables)) {
            value = String.valueOf(value);
        }
        switch (op) {
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
                appendLike(c, sb, tables);
                return;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                appendIn(c, sb, tables);
                return;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                List<Object> bounds = toList(value);
                if (bounds == null || bounds.size() != 2) {
                    throw new QueryConstructionException("BETWEEN needs two values: " + c.getColumn());
                }
                appendLhs(c, sb, tables, ci && bounds.get(0) instanceof String);
                sb.append(op == QueryConstants.BETWEEN ? " BETWEEN SYMMETRIC " : " NOT BETWEEN SYMMETRIC ");
                appendRhs(bounds.get(0), ci, sb, tables);
                sb.append(" AND ");
                appendRhs(bounds.get(1), ci, sb, tables);
                return;
            }
            default:
                break;
        }
        String sign;
        switch (op) {
            case QueryConstants.EQUAL: sign = " = "; break;
            case QueryConstants.NOT_EQUAL: sign = " <> "; break;
            case QueryConstants.GREATER_EQUAL: sign = " >= "; break;
            case QueryConstants.GREATER_THAN: sign = " > "; break;
            case QueryConstants.LESS_EQUAL: sign = " <= "; break;
            case QueryConstants.LESS_THAN: sign = " < "; break;
            default: throw new QueryConstructionException("Unknown comparator " + op + " for " + c.getColumn());
        }
        if (value == null) {
            appendLhs(c, sb, tables, false);
            if (op == QueryConstants.EQUAL || op == QueryConstants.NOT_EQUAL) {
                sb.append(op == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
            } else {
                sb.append(sign).append("NULL");
            }
            return;
        }
        if ((op == QueryConstants.EQUAL || op == QueryConstants.NOT_EQUAL) && !(value instanceof Column) && toList(value) != null) {
            appendIn(new Criteria(c.getColumn(), value, op == QueryConstants.EQUAL ? QueryConstants.IN : QueryConstants.NOT_IN,
                    c.isCaseSensitive()), sb, tables);
            return;
        }
        boolean lower = ci && (value instanceof String || value instanceof Column);
        appendLhs(c, sb, tables, lower);
        sb.append(sign);
        appendRhs(value, lower, sb, tables);
    }

    private void appendLhs(Criteria c, StringBuilder sb, List<Table> tables, boolean lower) throws QueryConstructionException {
        if (c.getColumn() == null) {
            throw new QueryConstructionException("Criteria without a column");
        }
        if (lower) {
            sb.append("LOWER(");
        }
        appendExpression(c.getColumn(), sb, tables);
        if (lower) {
            sb.append(')');
        }
    }

    private void appendRhs(Object v, boolean lower, StringBuilder sb, List<Table> tables) throws QueryConstructionException {
        if (v instanceof Column) {
            if (lower) {
                sb.append("LOWER(");
            }
            appendExpression((Column) v, sb, tables);
            if (lower) {
                sb.append(')');
            }
        } else {
            appendValue(lower && v instanceof String ? ((String) v).toLowerCase(Locale.ROOT) : v, sb);
        }
    }

    private void appendIn(Criteria c, StringBuilder sb, List<Table> tables) throws QueryConstructionException {
        boolean in = c.getComparator() == QueryConstants.IN || c.getComparator() == QueryConstants.EQUAL;
        Object value = c.getValue();
        if (value instanceof DerivedColumn || value instanceof Query) {
            Query sub = value instanceof Query ? (Query) value : ((DerivedColumn) value).getSubQuery();
            appendLhs(c, sb, tables, false);
            sb.append(in ? " IN (" : " NOT IN (").append(getSQLForSelect(sub)).append(')');
            return;
        }
        if (value == null) {
            // no list at all: as for = and <>, a test of the column against NULL
            appendLhs(c, sb, tables, false);
            sb.append(in ? " IS NULL" : " IS NOT NULL");
            return;
        }
        List<Object> values = toList(value);
        if (values == null) {
            values = new ArrayList<>();
            values.add(value);
        }
        if (values.contains(null)) {
            // a null in the list stands for the column's NULL: IN matches it, NOT IN leaves it out
            values = new ArrayList<>(values);
            values.removeIf(java.util.Objects::isNull);
            sb.append('(');
            if (!values.isEmpty()) {
                appendIn(new Criteria(c.getColumn(), values.toArray(), c.getComparator(), c.isCaseSensitive()), sb, tables);
                sb.append(in ? " OR " : " AND ");
            }
            appendLhs(c, sb, tables, false);
            sb.append(in ? " IS NULL)" : " IS NOT NULL)");
            return;
        }
        if (values.isEmpty()) {
            sb.append(in ? "1 = 0" : "1 = 1");
            return;
        }
        boolean lower = !c.isCaseSensitive() && values.get(0) instanceof String && !isNonTextColumn(c.getColumn(), tables);
        boolean text = values.get(0) instanceof Number && isTextColumn(c.getColumn(), tables);
        appendLhs(c, sb, tables, lower);
        sb.append(in ? " IN (" : " NOT IN (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object v = values.get(i);
            appendRhs(text && v instanceof Number ? String.valueOf(v) : v, lower, sb, tables);
        }
        sb.append(')');
    }

    private void appendLike(Criteria c, StringBuilder sb, List<Table> tables) throws QueryConstructionException {
        int op = c.getComparator();
        Object value = c.getValue();
        if (value == null) {
            appendLhs(c, sb, tables, false);
            sb.append(op == QueryConstants.NOT_LIKE || op == QueryConstants.NOT_CONTAINS ? " IS NOT NULL" : " IS NULL");
            return;
        }
        boolean negative = op == QueryConstants.NOT_LIKE || op == QueryConstants.NOT_CONTAINS;
        sb.append("CAST(");
        appendExpression(c.getColumn(), sb, tables);
        sb.append(" AS TEXT)");
        sb.append(negative ? " NOT" : "").append(' ').append(likeOperator(!c.isCaseSensitive())).append(' ');
        if (value instanceof Column) {
            appendExpression((Column) value, sb, tables);
            return;
        }
        String p = likePattern(String.valueOf(value));
        switch (op) {
            case QueryConstants.STARTS_WITH: p = p + "%"; break;
            case QueryConstants.ENDS_WITH: p = "%" + p; break;
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS: p = "%" + p + "%"; break;
            default: break;
        }
        appendValue(p, sb);
    }

    /**
     * The type the database declares for a plain column of a table (MetaDataUtil's data type, "CHAR" for text); null
     * when it is not known: an expression, a table the database does not hold, or no database to ask.
     */
    private static String declaredType(Column column, List<Table> tables) {
        if (column == null || column.getColumn() != null || column.getColumnName() == null || "*".equals(column.getColumnName())) {
            return null;
        }
        String tableName = column.getTableAlias();
        if (tables != null && tableName != null) {
            for (Table t : tables) {
                if (tableName.equalsIgnoreCase(t.getTableAlias()) || (t.getTableAlias() == null && tableName.equalsIgnoreCase(t.getTableName()))) {
                    tableName = t.getTableName();
                    break;
                }
            }
        }
        if (tableName == null) {
            return null;
        }
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column.getColumnName());
            return cd == null ? null : cd.getDataType();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** Whether the column is known to hold no text (case folds and text values do not apply to it). */
    private static boolean isNonTextColumn(Column column, List<Table> tables) {
        String type = declaredType(column, tables);
        return type != null && !"CHAR".equals(type);
    }

    /** Whether the column is known to hold text (a number compared with it is compared as text). */
    private static boolean isTextColumn(Column column, List<Table> tables) {
        return "CHAR".equals(declaredType(column, tables));
    }

    /** ANSI has no case-insensitive LIKE; PostgreSQL's generator writes ILIKE. */
    protected String likeOperator(boolean caseInsensitive) {
        return "LIKE";
    }

    /** The value as a LIKE pattern: '%', '_' and '\' match themselves, '*' matches any run of characters. */
    public static String likePattern(String v) {
        StringBuilder sb = new StringBuilder();
        for (char ch : v.toCharArray()) {
            if (ch == '%' || ch == '_' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch == '*') {
                sb.append('%');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** The elements of an array or collection; null for any other value. */
    protected static List<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                l.add(Array.get(value, i));
            }
            return l;
        }
        return null;
    }

    // ---------------------------------------------------------------- values and names

    /** A value: a parameter when a collector is active, else a literal. */
    protected void appendValue(Object v, StringBuilder sb) {
        if (v == null) {
            sb.append("NULL");
        } else if (v instanceof Number && !(v instanceof java.math.BigDecimal) && isFinite((Number) v)) {
            sb.append(v);
        } else if (v instanceof Boolean) {
            sb.append(((Boolean) v) ? "true" : "false");
        } else if (PARAMS.get() != null) {
            sb.append('?');
            PARAMS.get().add(v);
        } else {
            sb.append(literal(v));
        }
    }

    private static boolean isFinite(Number n) {
        return !(n instanceof Double || n instanceof Float) || Double.isFinite(n.doubleValue());
    }

    /** The value as a quoted SQL literal. */
    public static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).toPlainString();
        }
        if (v instanceof Number && isFinite((Number) v) || v instanceof Boolean) {
            return String.valueOf(v);
        }
        String s = String.valueOf(v);
        if (s.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("NUL character in SQL value");
        }
        return "'" + s.replace("'", "''") + "'";
    }

    /** An identifier as written in SQL: unquoted, unless it is a reserved word. */
    public static String ident(String name) {
        if (name == null) {
            return null;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (RESERVED.contains(lower) || !name.matches("[A-Za-z_][A-Za-z0-9_$]*")) {
            return "\"" + lower.replace("\"", "\"\"") + "\"";
        }
        return name;
    }

    // ---------------------------------------------------------------- UPDATE, DELETE, INSERT

    public String getSQLForUpdate(UpdateQuery uq) throws QueryConstructionException {
        String table = uq.getTableName();
        List<Table> tables = new ArrayList<>();
        tables.add(new Table(table));
        StringBuilder sb = new StringBuilder("UPDATE ").append(ident(table)).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> e : uq.getUpdateColumnsMap().entrySet()) {
            sb.append(i++ == 0 ? "" : ", ").append(ident(e.getKey())).append(" = ");
            appendOperand(e.getValue(), sb, tables);
        }
        boolean allInner = true;
        for (Join j : uq.getJoins()) {
            allInner &= j.getJoinType() == Join.INNER_JOIN;
        }
        if (uq.getJoins().isEmpty()) {
            if (uq.getCriteria() != null) {
                sb.append(" WHERE ").append(formCriteria(uq.getCriteria(), tables));
            }
        } else if (allInner) {
            SelectQuery sq = new SelectQueryImpl(new Table(table));
            for (Join j : uq.getJoins()) {
                sq.addJoin(j);
            }
            List<Table> others = new ArrayList<>(sq.getTableList());
            Table self = others.remove(0);
            sb.append(" FROM ");
            for (int k = 0; k < others.size(); k++) {
                sb.append(k == 0 ? "" : ", ");
                appendTableRef(others.get(k), sb);
            }
            sb.append(" WHERE ");
            String sep = "";
            for (Join j : uq.getJoins()) {
                sb.append(sep).append(joinCondition(j, sq.getTableList()));
                sep = " AND ";
            }
            if (uq.getCriteria() != null) {
                sb.append(sep).append(formCriteria(uq.getCriteria(), sq.getTableList()));
            }
            if (self == null) {
                throw new QueryConstructionException("No table to update");
            }
        } else {
            sb.append(" WHERE ").append(rowIdColumn()).append(" IN (")
                    .append(rowIdSelect(table, uq.getJoins(), uq.getCriteria(), null, -1)).append(')');
        }
        return sb.toString();
    }

    public String getSQLForDelete(DeleteQuery dq) throws QueryConstructionException {
        String table = dq.getTableName();
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(ident(table));
        if (dq.getJoins().isEmpty() && dq.getLimit() < 0) {
            if (dq.getCriteria() != null) {
                List<Table> tables = new ArrayList<>();
                tables.add(new Table(table));
                sb.append(" WHERE ").append(formCriteria(dq.getCriteria(), tables));
            }
            return sb.toString();
        }
        sb.append(" WHERE ").append(rowIdColumn()).append(" IN (")
                .append(rowIdSelect(table, dq.getJoins(), dq.getCriteria(), dq.getSortColumns(), dq.getLimit())).append(')');
        return sb.toString();
    }

    /** The column that names a row physically; ANSI has none, PostgreSQL's generator uses ctid. */
    protected String rowIdColumn() throws QueryConstructionException {
        throw new QueryConstructionException("Joins and limits in UPDATE / DELETE need a database-specific generator");
    }

    private String rowIdSelect(String table, List<Join> joins, Criteria criteria, List<SortColumn> sorts, int limit)
            throws QueryConstructionException {
        SelectQuery sq = new SelectQueryImpl(new Table(table));
        sq.addSelectColumn(new Column(table, rowIdColumn()));
        for (Join j : joins) {
            sq.addJoin(j);
        }
        sq.setCriteria(criteria);
        if (sorts != null) {
            sq.addSortColumns(sorts);
        }
        if (limit >= 0) {
            sq.setRange(new Range(1, limit));
        }
        return getSQLForSelect(sq);
    }

    /** INSERT of the query's rows (one statement, parameters in row order) or of its select. */
    public String getSQLForInsert(InsertQueryImpl iq) throws QueryConstructionException {
        String table = iq.getTableName();
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(ident(table));
        List<String> cols = new ArrayList<>();
        if (iq.getSelectQuery() != null) {
            if (iq.getColumnNames() != null) {
                cols.addAll(Arrays.asList(iq.getColumnNames()));
                appendColumnList(cols, sb);
            }
            sb.append(' ').append(getSQLForSelect(iq.getSelectQuery()));
        } else {
            if (iq.getRows().isEmpty()) {
                throw new QueryConstructionException("No rows to insert into " + table);
            }
            for (com.adventnet.persistence.Row r : iq.getRows()) {
                for (String col : r.getSetColumns()) {
                    if (!cols.contains(col) && insertValue(r, col) != null) {
                        cols.add(col);
                    }
                }
            }
            appendColumnList(cols, sb);
            sb.append(" VALUES ");
            for (int r = 0; r < iq.getRows().size(); r++) {
                sb.append(r == 0 ? "(" : ", (");
                for (int k = 0; k < cols.size(); k++) {
                    sb.append(k == 0 ? "" : ", ");
                    com.adventnet.persistence.Row row = iq.getRows().get(r);
                    Object v = insertValue(row, cols.get(k));
                    boolean set = row.hasColumn(cols.get(k)) && !(row.get(cols.get(k)) instanceof com.adventnet.persistence.internal.UniqueValueHolder);
                    if (v == null && !set) {
                        sb.append("DEFAULT");
                    } else {
                        appendValue(v, sb);
                    }
                }
                sb.append(')');
            }
        }
        if (iq.getCondition() == InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE) {
            appendUpsert(table, cols, sb);
        } else if (iq.getCondition() == InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE) {
            sb.append(" ON CONFLICT DO NOTHING");
        }
        return sb.toString();
    }

    /** The row's value to insert: a generated value not yet known counts as none (the database makes it). */
    private static Object insertValue(com.adventnet.persistence.Row r, String col) {
        Object v = r.hasColumn(col) ? r.get(col) : null;
        if (v instanceof com.adventnet.persistence.internal.UniqueValueHolder) {
            v = ((com.adventnet.persistence.internal.UniqueValueHolder) v).getValue();
        }
        return v;
    }

    private static void appendColumnList(List<String> cols, StringBuilder sb) {
        sb.append(" (");
        for (int k = 0; k < cols.size(); k++) {
            sb.append(k == 0 ? "" : ", ").append(ident(cols.get(k)));
        }
        sb.append(')');
    }

    /** ON CONFLICT on the primary key: the other columns inserted (all columns if none named) are updated. */
    protected void appendUpsert(String table, List<String> cols, StringBuilder sb) throws QueryConstructionException {
        TableDefinition td;
        try {
            td = MetaDataUtil.getTableDefinitionByName(table);
        } catch (MetaDataException e) {
            throw new QueryConstructionException(e.getMessage(), e);
        }
        PrimaryKeyDefinition pk = td == null ? null : td.getPrimaryKey();
        if (pk == null) {
            throw new QueryConstructionException("No primary key on " + table);
        }
        List<String> pkCols = pk.getColumnList();
        List<String> set = new ArrayList<>();
        for (Object o : cols.isEmpty() ? td.getColumnList() : cols) {
            String name = o instanceof ColumnDefinition ? ((ColumnDefinition) o).getColumnName() : (String) o;
            boolean isPk = false;
            for (String p : pkCols) {
                isPk |= p.equalsIgnoreCase(name);
            }
            if (!isPk) {
                set.add(name);
            }
        }
        sb.append(" ON CONFLICT (");
        for (int k = 0; k < pkCols.size(); k++) {
            sb.append(k == 0 ? "" : ", ").append(ident(pkCols.get(k)));
        }
        sb.append(")");
        if (set.isEmpty()) {
            sb.append(" DO NOTHING");
            return;
        }
        sb.append(" DO UPDATE SET ");
        for (int k = 0; k < set.size(); k++) {
            sb.append(k == 0 ? "" : ", ").append(ident(set.get(k))).append(" = EXCLUDED.").append(ident(set.get(k)));
        }
    }
}
