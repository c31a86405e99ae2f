/*
 * Builds query objects (criteria, joins, grouping, sorting, ranges and derived tables) and
 * compares the SQL text RelationalAPI makes from them with exact strings, so spacing and
 * parentheses count. Most checks go through where, which wraps a criteria in a one-column select
 * on Resource and keeps only the condition. Only the grouping-set test also runs its query on the
 * database and counts the rows.
 */
package com.adventnet.db.adapter.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByGroupingSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The SQL RelationalAPI makes (through DCPostgresSQLGenerator) for the query objects the code builds. */
class DCPostgresSQLGeneratorTest {
    /**
     * getSelectSQL needs no connection; only rows opens one.
     */
    private static final RelationalAPI API = RelationalAPI.getInstance();

    private static String where(Criteria c) throws Exception {
        SelectQuery q = new SelectQueryImpl(Table.getTable("Resource"));
        q.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        q.setCriteria(c);
        String sql = API.getSelectSQL(q);
        // Adding 7 skips " WHERE " itself (space, five letters, space). A query without a WHERE
        // gives indexOf -1 and so text from offset 6 instead of an error.
        return sql.substring(sql.indexOf(" WHERE ") + 7);
    }

    private static Column name() {
        return Column.getColumn("Resource", "NAME");
    }

    @Test
    void criteriaOperatorsGiveTheirSqlWithQuotedLiterals() throws Exception {
        // A single quote inside a literal is doubled.
        assertEquals("Resource.NAME = 'it''s'", where(new Criteria(name(), "it's", QueryConstants.EQUAL)));
        // The false argument makes the match case-insensitive: the column is wrapped in LOWER and
        // the literal lowered, so PC1 becomes pc1.
        assertEquals("LOWER(Resource.NAME) = 'pc1'", where(new Criteria(name(), "PC1", QueryConstants.EQUAL, false)));
        // A null value turns EQUAL into IS NULL and NOT_EQUAL into IS NOT NULL, not a comparison
        // with NULL.
        assertEquals("Resource.NAME IS NULL", where(new Criteria(name(), null, QueryConstants.EQUAL)));
        assertEquals("Resource.NAME IS NOT NULL", where(new Criteria(name(), null, QueryConstants.NOT_EQUAL)));
        assertEquals("Resource.NAME <> 'a'", where(new Criteria(name(), "a", QueryConstants.NOT_EQUAL)));
        // IN accepts a Long[] here and a primitive long[] below.
        assertEquals("Resource.RESOURCE_ID IN (1, 2)",
                where(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), new Long[] {1L, 2L}, QueryConstants.IN)));
        assertEquals("Resource.RESOURCE_ID NOT IN (3)",
                where(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), new long[] {3L}, QueryConstants.NOT_IN)));
        // An empty IN list becomes 1 = 0, a condition that is always false, in place of the
        // invalid IN ().
        assertEquals("1 = 0", where(new Criteria(name(), new String[0], QueryConstants.IN)));
        // For LIKE, * becomes %, an underscore is escaped as \_ so it matches only itself, and the
        // column is cast to TEXT.
        assertEquals("CAST(Resource.NAME AS TEXT) LIKE '%xp\\_1%'", where(new Criteria(name(), "*xp_1*", QueryConstants.LIKE)));
        // With case-insensitivity the operator becomes ILIKE; here a* becomes a%.
        assertEquals("CAST(Resource.NAME AS TEXT) NOT ILIKE 'a%'", where(new Criteria(name(), "a*", QueryConstants.NOT_LIKE, false)));
        // CONTAINS wraps the value in % and escapes a literal %: 50% becomes %50\%%.
        assertEquals("CAST(Resource.NAME AS TEXT) ILIKE '%50\\%%'", where(new Criteria(name(), "50%", QueryConstants.CONTAINS, false)));
        assertEquals("CAST(Resource.NAME AS TEXT) NOT LIKE '%x%'", where(new Criteria(name(), "x", QueryConstants.NOT_CONTAINS)));
        // STARTS_WITH adds % after the value and ENDS_WITH adds it before.
        assertEquals("CAST(Resource.NAME AS TEXT) LIKE 'win%'", where(new Criteria(name(), "win", QueryConstants.STARTS_WITH)));
        assertEquals("CAST(Resource.NAME AS TEXT) LIKE '%.msi'", where(new Criteria(name(), ".msi", QueryConstants.ENDS_WITH)));
        Column t = Column.getColumn("Resource", "ADDED_TIME");
        // Long and Integer values alike are written bare, without quotes.
        assertEquals("Resource.ADDED_TIME > 5", where(new Criteria(t, 5L, QueryConstants.GREATER_THAN)));
        assertEquals("Resource.ADDED_TIME >= 5", where(new Criteria(t, 5, QueryConstants.GREATER_EQUAL)));
        assertEquals("Resource.ADDED_TIME < 5", where(new Criteria(t, 5, QueryConstants.LESS_THAN)));
        assertEquals("Resource.ADDED_TIME <= 5", where(new Criteria(t, 5, QueryConstants.LESS_EQUAL)));
        // The bounds stay in the order given, 9 then 2. SYMMETRIC makes Postgres accept them in
        // either order.
        assertEquals("Resource.ADDED_TIME BETWEEN SYMMETRIC 9 AND 2", where(new Criteria(t, new Long[] {9L, 2L}, QueryConstants.BETWEEN)));
        // A Column as the value gives a column reference, not a quoted literal.
        assertEquals("Resource.ADDED_TIME = Resource.MODIFIED_TIME",
                where(new Criteria(t, Column.getColumn("Resource", "MODIFIED_TIME"), QueryConstants.EQUAL)));
    }

    @Test
    void criteriaCombineWithAndOrAndNegation() throws Exception {
        Criteria a = new Criteria(name(), "a", QueryConstants.EQUAL);
        Criteria b = new Criteria(name(), "b", QueryConstants.EQUAL);
        Criteria c = new Criteria(name(), "c", QueryConstants.EQUAL);
        // or then and nests the parentheses, and negate wraps its criteria in NOT (...).
        assertEquals("((Resource.NAME = 'a' OR Resource.NAME = 'b') AND NOT (Resource.NAME = 'c'))", where(a.or(b).and(c.negate())));
        // An empty Criteria combined with and adds nothing, leaving only a.
        assertEquals("Resource.NAME = 'a'", where(new Criteria().and(a)));
    }

    @Test
    void joinsSortsGroupingAndRange() throws Exception {
        SelectQuery q = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        q.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        // A self-join: the seven-argument form names the table joined from (Resource) and the
        // alias of the new copy (ResourceDomain).
        q.addJoin(new Join("Resource", "Resource", new String[] {"DOMAIN_NETBIOS_NAME"}, new String[] {"NAME"}, "Resource", "ResourceDomain",
                Join.LEFT_JOIN));
        q.addSelectColumn(Column.getColumn("ResourceDomain", "NAME", "DOMAIN"));
        // COUNT is cast to INTEGER in the SQL, and the alias is set on the column after it is
        // made.
        Column count = Column.getColumn("ManagedComputer", "RESOURCE_ID").count();
        count.setColumnAlias("TOTAL");
        q.addSelectColumn(count);
        q.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn("ResourceDomain", "NAME"))));
        q.addSortColumn(new SortColumn("ResourceDomain", "NAME", false));
        // Range(21, 10) has a one-based start, so it gives LIMIT 10 OFFSET 20.
        q.setRange(new Range(21, 10));
        assertEquals("SELECT ResourceDomain.NAME AS DOMAIN, CAST(COUNT(ManagedComputer.RESOURCE_ID) AS INTEGER) AS TOTAL FROM ManagedComputer"
                + " INNER JOIN Resource ON ManagedComputer.RESOURCE_ID = Resource.RESOURCE_ID"
                + " LEFT JOIN Resource ResourceDomain ON Resource.DOMAIN_NETBIOS_NAME = ResourceDomain.NAME"
                + " GROUP BY ResourceDomain.NAME ORDER BY ResourceDomain.NAME DESC LIMIT 10 OFFSET 20", API.getSelectSQL(q));

        // A start of 0 gives no OFFSET at all, only LIMIT 1.
        q.setRange(new Range(0, 1));
        assertTrue(API.getSelectSQL(q).endsWith(" LIMIT 1"));

        // The inner query is written in parentheses and named sub. The outer count takes the
        // counted column's name, TOTAL, as its alias.
        SelectQuery outer = new SelectQueryImpl(new DerivedTable("sub", q));
        outer.addSelectColumn(Column.getColumn("sub", "TOTAL").count());
        assertTrue(API.getSelectSQL(outer).startsWith("SELECT CAST(COUNT(sub.TOTAL) AS INTEGER) AS TOTAL FROM (SELECT ResourceDomain.NAME AS DOMAIN,"));
    }

    @Test
    void groupingSetsRunOnPostgres() throws Exception {
        List<Column> cols = new ArrayList<>(Arrays.asList(Column.getColumn("t", "A"), Column.getColumn("t", "B")));
        SelectQuery q = new SelectQueryImpl(new DerivedTable("t", twoRows()));
        q.addSelectColumn(Column.getColumn("t", "A"));
        q.addSelectColumn(Column.getColumn("t", "B").count());
        // ROLLUP over A, B on rows (1, 6) and (1, 10) gives (1, 6), (1, 10), the subtotal for A =
        // 1 and the grand total: 4 rows.
        q.setGroupByClause(new GroupByGroupingSet(cols, GroupByGroupingSet.Operation.ROLLUP));
        assertTrue(API.getSelectSQL(q).contains("GROUP BY ROLLUP ( t.A,t.B )"), API.getSelectSQL(q));
        assertEquals(4, rows(q));
        // Grouping by A alone gives 1 row and by B alone gives 2 (6 and 10), so 3 rows.
        q.setGroupByClause(new GroupByGroupingSet(cols, GroupByGroupingSet.Operation.GROUPING_SETS));
        assertEquals(3, rows(q));
        q.setGroupByClause(new GroupByGroupingSet(new ArrayList<>(), GroupByGroupingSet.Operation.CUBE));
        // CUBE over no columns gives a single grand-total row. A is removed because it is no
        // longer grouped and could not stay in the select.
        q.removeSelectColumn(0);
        assertEquals(1, rows(q));
    }

    /** Two rows (A, B): (1, 6) and (1, 10), from the catalog's schemas public and pg_catalog. */
    private static SelectQuery twoRows() {
        SelectQuery q = new SelectQueryImpl(new Table("pg_namespace", "n"));
        Column a = Column.createFunction("DUMMY_COL", new Object[] {1});
        a.setColumnAlias("A");
        Column b = Column.createFunction("LENGTH", new Object[] {Column.getColumn("n", "nspname")});
        b.setColumnAlias("B");
        q.addSelectColumn(a);
        q.addSelectColumn(b);
        q.setCriteria(new Criteria(Column.getColumn("n", "nspname"), new String[] {"public", "pg_catalog"}, QueryConstants.IN));
        return q;
    }

    /**
     * The connection and the data set are both closed by try-with-resources; the result counts how
     * many times next succeeds.
     */
    private static int rows(SelectQuery q) throws Exception {
        int n = 0;
        try (Connection c = API.getConnection(); DataSet ds = API.executeQuery(q, c)) {
            while (ds.next()) {
                n++;
            }
        }
        return n;
    }
}
