// Stand-in for the maker's persistence framework (criteria evaluated over rows in memory); no registry serves it.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Evaluates criteria over the rows a data object holds, with the meanings the SQL generator gives them. */
final class RowMatcher {
    private RowMatcher() {
    }

    /** Criteria over one row (byTable null) or over rows of several tables keyed by lower-case table name. */
    static boolean matches(Criteria c, Row row, Map<String, Row> byTable) throws DataAccessException {
        boolean result;
        if (c.isEmpty()) {
            result = true;
        } else if (c.isComposite()) {
            boolean left = matches(c.getLeftCriteria(), row, byTable);
            boolean and = c.getOperator().trim().equalsIgnoreCase("AND");
            if (and && !left) {
                result = false;
            } else if (!and && left) {
                result = true;
            } else {
                result = matches(c.getRightCriteria(), row, byTable);
            }
        } else {
            result = compare(c, value(c.getColumn(), row, byTable), row, byTable);
        }
        return c.isNegated() != result;
    }

    private static Object value(Column col, Row row, Map<String, Row> byTable) throws DataAccessException {
        if (col.getClass() != Column.class || col.getFunction() != Column.NONE) {
            throw new DataAccessException("Only plain columns can be evaluated over rows in memory: " + col);
        }
        Row r = row;
        if (byTable != null) {
            r = col.getTableAlias() == null ? null : byTable.get(col.getTableAlias().toLowerCase(Locale.ROOT));
            if (r == null) {
                for (Row x : byTable.values()) {
                    if (x.hasColumn(col.getColumnName()) || x.getColumns().contains(col.getColumnName().toUpperCase(Locale.ROOT))) {
                        r = x;
                        break;
                    }
                }
            }
        }
        if (r == null) {
            return null;
        }
        Object v = r.get(col.getColumnName());
        if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null) {
            v = ((UniqueValueHolder) v).getValue();
        }
        return v;
    }

    private static boolean compare(Criteria c, Object v, Row row, Map<String, Row> byTable) throws DataAccessException {
        Object want = c.getValue();
        if (want instanceof Column) {
            want = value((Column) want, row, byTable);
        }
        boolean cs = c.isCaseSensitive();
        if (v instanceof UniqueValueHolder && c.getComparator() != QueryConstants.EQUAL && c.getComparator() != QueryConstants.IN
                && c.getComparator() != QueryConstants.NOT_EQUAL && c.getComparator() != QueryConstants.NOT_IN) {
            v = null;
        }
        switch (c.getComparator()) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN: {
                List<Object> l = toList(want);
                if (l == null) {
                    return want == null ? v == null : v != null && equal(v, want, cs);
                }
                for (Object o : l) {
                    if (v != null ? o != null && equal(v, o, cs) : o == null) {
                        return true;
                    }
                }
                return false;
            }
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN: {
                List<Object> l = toList(want);
                if (l == null) {
                    return want == null ? v != null : v != null && !equal(v, want, cs);
                }
                if (v == null) {
                    return false;
                }
                for (Object o : l) {
                    if (equal(v, o, cs)) {
                        return false;
                    }
                }
                return true;
            }
            case QueryConstants.GREATER_EQUAL:
                return v != null && want != null && compare(v, want, cs) >= 0;
            case QueryConstants.GREATER_THAN:
                return v != null && want != null && compare(v, want, cs) > 0;
            case QueryConstants.LESS_EQUAL:
                return v != null && want != null && compare(v, want, cs) <= 0;
            case QueryConstants.LESS_THAN:
                return v != null && want != null && compare(v, want, cs) < 0;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                List<Object> l = toList(want);
                if (v == null || l == null || l.size() != 2) {
                    return false;
                }
                Object lo = compare(l.get(0), l.get(1), cs) <= 0 ? l.get(0) : l.get(1);
                Object hi = lo == l.get(0) ? l.get(1) : l.get(0);
                boolean in = compare(v, lo, cs) >= 0 && compare(v, hi, cs) <= 0;
                return c.getComparator() == QueryConstants.BETWEEN ? in : !in;
            }
            default:
                break;
        }
        if (v == null || want == null) {
            return false;
        }
        String p = Pattern.quote(String.valueOf(want)).replace("*", "\\E.*\\Q");
        switch (c.getComparator()) {
            case QueryConstants.STARTS_WITH: p = p + ".*"; break;
            case QueryConstants.ENDS_WITH: p = ".*" + p; break;
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS: p = ".*" + p + ".*"; break;
            default: break;
        }
        Pattern pat = Pattern.compile(p, Pattern.DOTALL | (cs ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        boolean m = pat.matcher(String.valueOf(v)).matches();
        return c.getComparator() == QueryConstants.NOT_LIKE || c.getComparator() == QueryConstants.NOT_CONTAINS ? !m : m;
    }

    /** A key not written yet (its placeholder) equals only itself; other values as compare has them. */
    private static boolean equal(Object a, Object b, boolean cs) {
        Object x = a instanceof UniqueValueHolder && ((UniqueValueHolder) a).getValue() != null ? ((UniqueValueHolder) a).getValue() : a;
        Object y = b instanceof UniqueValueHolder && ((UniqueValueHolder) b).getValue() != null ? ((UniqueValueHolder) b).getValue() : b;
        if (x instanceof UniqueValueHolder || y instanceof UniqueValueHolder) {
            return x == y;
        }
        return compare(x, y, cs) == 0;
    }

    /** Numbers by value, booleans and strings as such; a number and a numeric string by value. */
    static int compare(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return String.valueOf(a).equalsIgnoreCase(String.valueOf(b)) ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String)) {
            return ((Comparable) a).compareTo(b);
        }
        String s = String.valueOf(a);
        String t = String.valueOf(b);
        return caseSensitive ? s.compareTo(t) : s.compareToIgnoreCase(t);
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            try {
                return new BigDecimal(o.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(s);
            }
        }
        return null;
    }

    private static List<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                l.add(Array.get(value, i));
            }
            return l;
        }
        return null;
    }

    /** Every value set on the condition row equals the row's value of that column. */
    static boolean matches(Row condition, Row r) {
        return matches(condition.values().entrySet(), r);
    }

    private static boolean matches(Iterable<Map.Entry<String, Object>> condition, Row r) {
        for (Map.Entry<String, Object> e : condition) {
            Object want = e.getValue();
            if (want instanceof UniqueValueHolder && ((UniqueValueHolder) want).getValue() == null) {
                // The key of a row not written yet: the rows holding another such key are another row's.
                Object held = r.get(e.getKey());
                if (held instanceof UniqueValueHolder && held != want && ((UniqueValueHolder) held).getValue() == null) {
                    return false;
                }
                continue;
            }
            if (want instanceof UniqueValueHolder) {
                want = ((UniqueValueHolder) want).getValue();
            }
            Object v = r.get(e.getKey());
            if (v instanceof UniqueValueHolder) {
                v = ((UniqueValueHolder) v).getValue();
            }
            if (want == null ? v != null : v == null || compare(v, want, true) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * For a condition row of another table: the values set on the condition for the columns the row's table also
     * has (the columns that join the two) equal the row's; false when the tables share no column.
     */
    static boolean matchesShared(Row condition, Row r) {
        java.util.Set<String> columns = new java.util.HashSet<>();
        for (Object column : r.getColumns()) {
            columns.add(String.valueOf(column).toUpperCase(java.util.Locale.ROOT));
        }
        java.util.List<Map.Entry<String, Object>> shared = new java.util.ArrayList<>();
        for (Map.Entry<String, Object> e : condition.values().entrySet()) {
            if (columns.contains(e.getKey().toUpperCase(java.util.Locale.ROOT))) {
                shared.add(e);
            }
        }
        return !shared.isEmpty() && matches(shared, r);
    }

    /** Every value set on a equals b's value of that column. */
    static boolean sameSetValues(Row a, Row b) {
        return matches(a, b);
    }
}
