// Stand-in for the maker's persistence framework (PostgreSQL dialect of the SQL generator); no registry serves it.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.Table;

import java.util.List;
import java.util.Locale;

/**
 * PostgreSQL's SQL: LIMIT / OFFSET, ILIKE, ctid as the row id, and the portable function names the
 * code uses written in PostgreSQL's own terms.
 */
public class PostgresSQLGenerator extends Ansi92SQLGenerator {

    @Override
    protected void appendRange(Range range, StringBuilder sb) {
        if (range == null) {
            return;
        }
        if (range.getNumberOfObjects() > 0) {
            sb.append(" LIMIT ").append(range.getNumberOfObjects());
        }
        int offset = Math.max(range.getStartIndex() - 1, 0);
        if (offset > 0) {
            sb.append(" OFFSET ").append(offset);
        }
    }

    @Override
    protected String likeOperator(boolean caseInsensitive) {
        return caseInsensitive ? "ILIKE" : "LIKE";
    }

    @Override
    protected String rowIdColumn() {
        return "ctid";
    }

    @Override
    protected void appendFunction(Function f, StringBuilder sb, List<Table> tables) throws QueryConstructionException {
        Object[] a = f.getFunctionArguments();
        String name = f.getFunctionName() == null ? "" : f.getFunctionName().toUpperCase(Locale.ROOT);
        switch (name) {
            case "DUMMY_COL":
                appendOperand(a[0], sb, tables);
                return;
            case "SUM_IF":
                sb.append("SUM(CASE WHEN ");
                appendOperand(a[0], sb, tables);
                sb.append(" THEN ");
                appendOperand(a[1], sb, tables);
                sb.append(" ELSE ");
                appendOperand(a[2], sb, tables);
                sb.append(" END)");
                return;
            case "DISTINCT":
                if (a[0] instanceof Column && ((Column) a[0]).getFunction() == Column.COUNT) {
                    // DISTINCT of a count: the count of the distinct values
                    appendOperand(((Column) a[0]).getColumn().distinct().count(), sb, tables);
                    return;
                }
                sb.append("DISTINCT ");
                appendOperand(a[0], sb, tables);
                return;
            case "SUM":
                if (a.length < 2) {
                    super.appendFunction(f, sb, tables);
                    return;
                }
                // SUM of several values in one row (the patch totals of a computer): their sum
                sb.append('(');
                for (int i = 0; i < a.length; i++) {
                    if (i > 0) {
                        sb.append(" + ");
                    }
                    appendOperand(a[i], sb, tables);
                }
                sb.append(')');
                return;
            case "ADDITION":
                sb.append('(');
                appendOperand(a[0], sb, tables);
                sb.append(" + ");
                appendOperand(a[1], sb, tables);
                sb.append(')');
                return;
            case "SURROUND_WITH_QUOTES": {
                // the argument names a column of the result (an alias): written as a quoted identifier
                Column c = (Column) a[0];
                if (c.getTableAlias() != null) {
                    sb.append(ident(c.getTableAlias())).append('.');
                }
                sb.append('"').append(c.getColumnName().toLowerCase(Locale.ROOT).replace("\"", "\"\"")).append('"');
                return;
            }
            case "CAST_AS_VARCHAR":
                sb.append("CAST(");
                appendOperand(a[0], sb, tables);
                sb.append(" AS VARCHAR)");
                return;
            case "CAST_AS_INT":
                sb.append("CAST(");
                appendOperand(a[0], sb, tables);
                sb.append(" AS INTEGER)");
                return;
            case "EXTRACT_YEAR_FROM_DATE":
            case "EXTRACT_MONTH_FROM_DATE": {
                // (column of epoch milliseconds, offset in milliseconds), optionally after a leading argument
                int n = a.length;
                sb.append("EXTRACT(").append(name.startsWith("EXTRACT_YEAR") ? "YEAR" : "MONTH").append(" FROM TO_TIMESTAMP((");
                appendOperand(a[n - 2], sb, tables);
                sb.append(" + ");
                appendOperand(a[n - 1], sb, tables);
                sb.append(") / 1000.0))");
                return;
            }
            case "MONTH_FROM_INT":
                sb.append("TO_CHAR(TO_DATE(CAST(");
                appendOperand(a[0], sb, tables);
                sb.append(" AS TEXT), 'MM'), 'Mon')");
                return;
            case "RN":
                sb.append("ROW_NUMBER() OVER (PARTITION BY ");
                appendOperand(a[0], sb, tables);
                sb.append(')');
                return;
            case "STRING_CONCAT":
            case "STRING_CONCAT_BEFORE_MSSQL_2012":
                sb.append("CONCAT(");
                for (int i = 0; i < a.length; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    appendOperand(a[i], sb, tables);
                }
                sb.append(')');
                return;
            case "ARRAY_STRING_ARRAY_ARG":
                sb.append("STRING_AGG(CAST(");
                appendOperand(a[0], sb, tables);
                sb.append(" AS TEXT), ',')");
                return;
            default:
                super.appendFunction(f, sb, tables);
        }
    }
}
