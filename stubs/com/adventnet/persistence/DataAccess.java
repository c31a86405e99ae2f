// Stand-in for the maker's persistence framework (reads and writes data objects); no registry serves it.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.ThreadTransactionManager;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.transaction.TransactionManager;

/**
 * Reads rows into data objects and writes data objects' pending changes back, over JDBC through
 * RelationalAPI (SQL made by the program's generator, values as parameters). A data object is
 * written in one database transaction (or in the thread's transaction, when one is active).
 */
public class DataAccess {
    private DataAccess() {
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static TransactionManager getTransactionManager() {
        return ThreadTransactionManager.getInstance();
    }

    // ---------------------------------------------------------------- reading

    /**
     * The rows the select gives, as rows of each table (or table alias) of the query, which keeps the
     * query's joins to link them. A "*" column
     * stands for every column of the query's tables (or of its table). Rows of a table that a join
     * brought in empty (all values null) are left out; a row that comes more than once is held once.
     */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        SelectQuery q = (SelectQuery) query.clone();
        Map<String, Table> tablesByAlias = new LinkedHashMap<>();
        for (Table t : q.getTableList()) {
            tablesByAlias.put(t.getTableAlias().toLowerCase(Locale.ROOT), t);
        }
        List<Column> cols = new ArrayList<>();
        List<Column> given = new ArrayList<>(q.getSelectColumns());
        if (given.isEmpty()) {
            given.add(new Column(null, "*"));
        }
        for (Column c : given) {
            if ("*".equals(c.getColumnName()) && c.getClass() == Column.class && c.getFunction() == Column.NONE) {
                for (Table t : tablesByAlias.values()) {
                    if (c.getTableAlias() == null || c.getTableAlias().equalsIgnoreCase(t.getTableAlias())) {
                        cols.addAll(allColumns(t));
                    }
                }
            } else {
                cols.add(c);
            }
        }
        while (!q.getSelectColumns().isEmpty()) {
            q.removeSelectColumn(0);
        }
        q.addSelectColumns(cols);

        WritableDataObject d = new WritableDataObject();
        for (Join j : q.getJoins()) {
            d.addJoin(j);
        }
        Map<String, List<Integer>> positions = new LinkedHashMap<>();
        for (int i = 0; i < cols.size(); i++) {
            Column c = cols.get(i);
            if (c.getClass() == Column.class && c.getFunction() == Column.NONE && c.getTableAlias() != null
                    && tablesByAlias.containsKey(c.getTableAlias().toLowerCase(Locale.ROOT))) {
                positions.computeIfAbsent(c.getTableAlias().toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(i);
            }
        }
        Map<String, Set<List<Object>>> seen = new HashMap<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             com.adventnet.ds.query.DataSet ds = RelationalAPI.getInstance().executeQuery(q, conn)) {
            while (ds.next()) {
                for (Map.Entry<String, List<Integer>> e : positions.entrySet()) {
                    Table t = tablesByAlias.get(e.getKey());
                    String group = t.getTableAlias();
                    Row r = new Row(t instanceof DerivedTable ? t.getTableAlias() : t.getTableName());
                    boolean any = false;
                    for (int i : e.getValue()) {
                        Object v = ds.getValue(i + 1);
                        any |= v != null;
                        r.set(cols.get(i).getColumnName(), v);
                    }
                    if (!any) {
                        continue;
                    }
                    List<Object> key = r.pkValues();
                    if (key == null) {
                        key = new ArrayList<>(r.values().values());
                    }
                    if (seen.computeIfAbsent(e.getKey(), k -> new java.util.HashSet<>()).add(key)) {
                        r.markStored();
                        d.addStoredRow(r, group);
                    }
                }
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return d;
    }

    private static List<Column> allColumns(Table t) throws DataAccessException {
        List<Column> l = new ArrayList<>();
        if (t instanceof DerivedTable) {
            if (((DerivedTable) t).getSubQuery() instanceof SelectQuery) {
                for (Column c : ((SelectQuery) ((DerivedTable) t).getSubQuery()).getSelectColumns()) {
                    l.add(new Column(t.getTableAlias(), c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName()));
                }
            }
            return l;
        }
        TableDefinition td = definition(t.getTableName());
        if (td == null) {
            throw new DataAccessException("No table " + t.getTableName() + " in the database");
        }
        for (Object o : td.getColumnList()) {
            l.add(new Column(t.getTableAlias(), ((ColumnDefinition) o).getColumnName()));
        }
        return l;
    }

    private static TableDefinition definition(String tableName) throws DataAccessException {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /**
     * The table's rows that meet the criteria. A criteria on another table's columns joins that table
     * to this one (inner) by the schema's foreign key between them, or else by the other table's
     * primary-key columns that this table holds under the same names.
     */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(new Table(tableName));
        q.addSelectColumn(new Column(tableName, "*"));
        Set<String> others = new LinkedHashSet<>();
        tablesOf(criteria, others);
        for (String other : others) {
            if (!other.equalsIgnoreCase(tableName)) {
                q.addJoin(joinFor(tableName, other));
            }
        }
        q.setCriteria(criteria);
        return get(q);
    }

    static void tablesOf(Criteria c, Set<String> tables) {
        if (c == null || c.isEmpty()) {
            return;
        }
        if (c.isComposite()) {
            tablesOf(c.getLeftCriteria(), tables);
            tablesOf(c.getRightCriteria(), tables);
            return;
        }
        for (Object o : new Object[] {c.getColumn(), c.getValue()}) {
            if (o instanceof Column && o.getClass() == Column.class && ((Column) o).getTableAlias() != null) {
                tables.add(((Column) o).getTableAlias());
            }
        }
    }

    static Join joinFor(String tableName, String other) throws DataAccessException {
        try {
            for (Object[] fk : MetaDataUtil.getForeignKeys()) {
                for (int dir = 0; dir < 2; dir++) {
                    if (tableName.equalsIgnoreCase((String) fk[dir]) && other.equalsIgnoreCase((String) fk[1 - dir])) {
                        return new Join(tableName, other, (String[]) fk[2 + dir], (String[]) fk[3 - dir], Join.INNER_JOIN);
                    }
                }
            }
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        TableDefinition self = definition(tableName);
        TableDefinition td = definition(other);
        List<String> cols = new ArrayList<>();
        if (self != null && td != null && td.getPrimaryKey() != null) {
            for (Object pk : td.getPrimaryKey().getColumnList()) {
                if (self.getColumnDefinitionByName((String) pk) != null) {
                    cols.add((String) pk);
                }
            }
        }
        if (cols.isEmpty() || cols.size() != td.getPrimaryKey().getColumnList().size()) {
            throw new DataAccessException("No relation between " + tableName + " and " + other + " to join them by");
        }
        String[] names = cols.toArray(new String[0]);
        return new Join(tableName, other, names, names, Join.INNER_JOIN);
    }

    /**
     * The stored row of the condition row's key, when every key column of the table is set on it; else the rows
     * of the table whose values equal every value set on the condition row.
     */
    public static DataObject get(String tableName, Row condition) throws DataAccessException {
        Map<String, Object> key = new LinkedHashMap<>();
        for (Object c : new Row(tableName).getPKColumns()) {
            Object v = condition.values().get(((String) c).toUpperCase(Locale.ROOT));
            v = v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
            if (v == null) {
                key = null;
                break;
            }
            key.put((String) c, v);
        }
        return get(tableName, criteriaOf(tableName, key == null || key.isEmpty() ? condition.values() : key));
    }

    private static Criteria criteriaOf(String tableName, Map<String, Object> values) {
        Criteria c = null;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof UniqueValueHolder) {
                v = ((UniqueValueHolder) v).getValue();
                if (v == null) {
                    continue;
                }
            }
            Criteria one = new Criteria(Column.getColumn(tableName, e.getKey()), v, QueryConstants.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return c;
    }

    /**
     * The row's table rows equal to the row, with the rows of the other named tables linked to them
     * (directly or through each other) by the schema's foreign keys.
     */
    public static DataObject getForPersonalities(List<String> personalities, List<String> tables, Row condition)
            throws DataAccessException {
        DataObject d = get(condition.getTableName(), condition);
        Set<String> wanted = new LinkedHashSet<>();
        for (String t : personalities) {
            wanted.add(t);
        }
        for (String t : tables) {
            wanted.add(t);
        }
        if (d.isEmpty()) {
            return d;
        }
        List<Object[]> fks;
        try {
            fks = MetaDataUtil.getForeignKeys();
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        Set<String> done = new LinkedHashSet<>();
        done.add(condition.getTableName().toLowerCase(Locale.ROOT));
        boolean grown = true;
        while (grown) {
            grown = false;
            for (String w : wanted) {
                String wl = w.toLowerCase(Locale.ROOT);
                if (done.contains(wl)) {
                    continue;
                }
                for (Object[] fk : fks) {
                    for (int dir = 0; dir < 2 && !done.contains(wl); dir++) {
                        String from = (String) fk[dir];
                        String to = (String) fk[1 - dir];
                        if (!to.equals(wl) || !done.contains(from)) {
                            continue;
                        }
                        String[] fromCols = (String[]) fk[2 + dir];
                        String[] toCols = (String[]) fk[3 - dir];
                        Criteria c = null;
                        for (Object tn : d.getTableNames()) {
                            if (!((String) tn).equalsIgnoreCase(from)) {
                                continue;
                            }
                            java.util.Iterator<Row> it = d.getRows((String) tn);
                            while (it.hasNext()) {
                                Row r = it.next();
                                Criteria one = null;
                                for (int i = 0; i < fromCols.length; i++) {
                                    Criteria x = new Criteria(Column.getColumn(w, toCols[i]), r.get(fromCols[i]), QueryConstants.EQUAL);
                                    one = one == null ? x : one.and(x);
                                }
                                c = c == null ? one : c.or(one);
                            }
                        }
                        if (c != null) {
                            d.merge(get(w, c));
                        }
                        done.add(wl);
                        grown = true;
                    }
                }
            }
        }
        return d;
    }

    // ---------------------------------------------------------------- writing data objects

    /** Writes the data object's pending changes (rows added, updated, deleted); returns it. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject);
        return dataObject;
    }

    /** Writes the data object's pending changes (rows added, updated, deleted); returns it. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject);
        return dataObject;
    }

    private interface Work<T> {
        T run(Connection conn) throws SQLException, DataAccessException, QueryConstructionException;
    }

    /** Runs the work in one transaction: the thread's, or one of its own. */
    private static <T> T inTransaction(Work<T> work) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            boolean own = RelationalAPI.getTransactionConnection() == null;
            if (own) {
                conn.setAutoCommit(false);
            }
            try {
                T t = work.run(conn);
                if (own) {
                    conn.commit();
                }
                return t;
            } catch (SQLException | DataAccessException | QueryConstructionException | RuntimeException e) {
                if (own) {
                    conn.rollback();
                }
                throw e;
            } finally {
                if (own) {
                    conn.setAutoCommit(true);
                }
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static void write(WritableDataObject d) throws DataAccessException {
        List<ActionInfo> ops = new ArrayList<>(d.operations());
        if (ops.isEmpty()) {
            return;
        }
        List<String> order;
        Set<String> tables = new LinkedHashSet<>();
        for (ActionInfo o : ops) {
            tables.add(o.getValue().getTableName());
        }
        try {
            order = MetaDataUtil.sortParentsFirst(new ArrayList<>(tables));
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        List<String> lowerOrder = new ArrayList<>();
        for (String t : order) {
            lowerOrder.add(t.toLowerCase(Locale.ROOT));
        }
        inTransaction(conn -> {
            List<String> childFirst = new ArrayList<>(lowerOrder);
            Collections.reverse(childFirst);
            for (String t : childFirst) {
                for (ActionInfo o : ops) {
                    if (o.getOperation() == ActionInfo.DELETE && o.getValue().getTableName().equalsIgnoreCase(t)) {
                        deleteRow(conn, o.getValue());
                    }
                }
            }
            for (String t : lowerOrder) {
                for (ActionInfo o : ops) {
                    if (o.getOperation() == ActionInfo.INSERT && o.getValue().getTableName().equalsIgnoreCase(t)) {
                        insertRow(conn, o.getValue());
                    }
                }
            }
            for (ActionInfo o : ops) {
                if (o.getOperation() == ActionInfo.UPDATE) {
                    updateRow(conn, o.getValue());
                }
            }
            return null;
        });
        changed(tables.toArray(new String[0]));
        publish(ops, ActionInfo.INSERT, OperationInfo.ADD);
        publish(ops, ActionInfo.UPDATE, OperationInfo.UPDATE);
        publish(ops, ActionInfo.DELETE, OperationInfo.DELETE);
        IdentityHashMap<Row, Boolean> written = new IdentityHashMap<>();
        for (ActionInfo o : ops) {
            written.put(o.getValue(), Boolean.TRUE);
        }
        for (Object t : d.getTableNames()) {
            java.util.Iterator<Row> it = d.getRows((String) t);
            while (it.hasNext()) {
                Row r = it.next();
                resolveHolders(r);
                if (written.containsKey(r)) {
                    r.markStored();
                }
            }
        }
        d.clearOperations();
    }

    private static void resolveHolders(Row r) {
        for (Map.Entry<String, Object> e : r.values().entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() != null) {
                e.setValue(((UniqueValueHolder) e.getValue()).getValue());
            }
        }
    }

    private static void insertRow(Connection conn, Row row) throws SQLException, DataAccessException {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof UniqueValueHolder) {
                UniqueValueHolder h = (UniqueValueHolder) v;
                if (h.getValue() == null) {
                    if (h.getTableName().equalsIgnoreCase(row.getTableName()) && h.getColumnName().equalsIgnoreCase(e.getKey())) {
                        continue;
                    }
                    throw new DataAccessException("The value of " + row.getTableName() + "." + e.getKey() + " comes from a row of "
                            + h.getTableName() + " that is not written");
                }
                v = h.getValue();
            }
            if (v == null) {
                continue;
            }
            cols.add(e.getKey());
            vals.add(v);
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(com.adventnet.db.adapter.Ansi92SQLGenerator.ident(row.getTableName()));
        if (cols.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(com.adventnet.db.adapter.Ansi92SQLGenerator.ident(cols.get(i)));
            }
            sql.append(") VALUES (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            sql.append(')');
        }
        sql.append(" RETURNING *");
        try (PreparedStatement ps = RelationalAPI.prepare(conn, sql.toString(), vals); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String col = md.getColumnLabel(i).toUpperCase(Locale.ROOT);
                    Object v = rs.getObject(i);
                    Object old = row.values().get(col);
                    if (old instanceof UniqueValueHolder) {
                        ((UniqueValueHolder) old).setValue(v);
                    }
                    row.set(col, v);
                }
            }
        }
    }

    /** The WHERE part naming the stored row: by primary key, or by all its stored values. */
    private static Criteria identify(Row row) throws DataAccessException {
        Map<String, Object> base = row.originalValues() != null ? row.originalValues() : row.values();
        List pk = row.getPKColumns();
        Map<String, Object> key = new LinkedHashMap<>();
        if (!pk.isEmpty()) {
            for (Object c : pk) {
                String k = ((String) c).toUpperCase(Locale.ROOT);
                Object v = base.containsKey(k) ? base.get(k) : row.values().get(k);
                if (v instanceof UniqueValueHolder) {
                    v = ((UniqueValueHolder) v).getValue();
                }
                if (v == null) {
                    throw new DataAccessException("No value of the key column " + k + " of " + row.getTableName());
                }
                key.put(k, v);
            }
        } else {
            key.putAll(base);
        }
        Criteria c = criteriaOfAll(row.getTableName(), key);
        if (c == null) {
            throw new DataAccessException("Nothing identifies the row of " + row.getTableName());
        }
        return c;
    }

    private static Criteria criteriaOfAll(String tableName, Map<String, Object> values) {
        Criteria c = null;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Criteria one = new Criteria(Column.getColumn(tableName, e.getKey()), e.getValue(), QueryConstants.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return c;
    }

    private static void updateRow(Connection conn, Row row) throws SQLException, DataAccessException, QueryConstructionException {
        com.adventnet.ds.query.UpdateQueryImpl uq = new com.adventnet.ds.query.UpdateQueryImpl(row.getTableName());
        Map<String, Object> orig = row.originalValues();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof UniqueValueHolder) {
                v = ((UniqueValueHolder) v).getValue();
                if (v == null) {
                    continue;
                }
            }
            // a text that reads as the same number ("0", "00") is still another text
            if (orig == null || !orig.containsKey(e.getKey()) || RowMatcher.compare(orig.get(e.getKey()), v, true) != 0
                    || (orig.get(e.getKey()) == null) != (v == null) || (v instanceof String && !v.equals(orig.get(e.getKey())))) {
                uq.setUpdateColumn(e.getKey(), v);
            }
        }
        if (uq.getUpdateColumnsMap().isEmpty()) {
            return;
        }
        uq.setCriteria(identify(row));
        runUpdate(conn, uq);
    }

    private static int deleteRow(Connection conn, Row row) throws SQLException, DataAccessException, QueryConstructionException {
        DeleteQuery dq = new DeleteQueryImpl(row.getTableName());
        dq.setCriteria(identify(row));
        return runDelete(conn, dq);
    }

    private static int runUpdate(Connection conn, UpdateQuery uq) throws SQLException, QueryConstructionException {
        List<Object> params = new ArrayList<>();
        String sql = RelationalAPI.makeWithParameters(() -> RelationalAPI.getInstance().getSQLGenerator().getSQLForUpdate(uq), params);
        try (PreparedStatement ps = RelationalAPI.prepare(conn, sql, params)) {
            return ps.executeUpdate();
        }
    }

    private static int runDelete(Connection conn, DeleteQuery dq) throws SQLException, QueryConstructionException {
        List<Object> params = new ArrayList<>();
        String sql = RelationalAPI.makeWithParameters(() -> RelationalAPI.getInstance().getSQLGenerator().getSQLForDelete(dq), params);
        try (PreparedStatement ps = RelationalAPI.prepare(conn, sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** The topic on which each write is told (an OperationInfo), for the listeners subscribed to it. */
    public static final String PERSISTENCE_TOPIC = "PersistenceTopic";

    private static void publish(List<ActionInfo> ops, int type, int operation) {
        List<ActionInfo> some = new ArrayList<>();
        List<String> tables = new ArrayList<>();
        for (ActionInfo o : ops) {
            if (o.getOperation() == type) {
                some.add(o);
                if (!tables.contains(o.getValue().getTableName())) {
                    tables.add(o.getValue().getTableName());
                }
            }
        }
        if (!some.isEmpty()) {
            com.adventnet.mfw.message.Messenger.publish(PERSISTENCE_TOPIC,
                    new OperationInfo(operation, tables, WritableDataObject.of(some)));
        }
    }

    /** Tells the listeners of a write by query: the table, and a select naming the rows (its joins and criteria). */
    private static void publishBulk(int operation, String table, List<Join> joins, Criteria criteria) {
        SelectQuery q = new SelectQueryImpl(new Table(table));
        q.addSelectColumn(new Column(table, "*"));
        for (Join j : joins) {
            q.addJoin(j);
        }
        q.setCriteria(criteria);
        List<String> tables = new ArrayList<>();
        tables.add(table);
        List<SelectQuery> queries = new ArrayList<>();
        queries.add(q);
        com.adventnet.mfw.message.Messenger.publish(PERSISTENCE_TOPIC,
                new OperationInfo(operation, tables, null, true, new ArrayList<>(tables), queries));
    }

    /** Drops the cached values that came from the tables written. */
    private static void changed(String... tables) {
        com.adventnet.persistence.cache.CacheManager.getCacheRepository().tablesChanged(java.util.Arrays.asList(tables));
    }

    // ---------------------------------------------------------------- statements

    /** Runs the INSERT (of rows, or of a select); the number of rows inserted. */
    public static int add(InsertQueryImpl query) throws DataAccessException {
        changed(query.getTableName());
        int n = inTransaction(conn -> {
            List<Object> params = new ArrayList<>();
            String sql = RelationalAPI.makeWithParameters(() -> RelationalAPI.getInstance().getSQLGenerator().getSQLForInsert(query), params);
            try (PreparedStatement ps = RelationalAPI.prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
        publishBulk(OperationInfo.ADD, query.getTableName(), new ArrayList<>(), null);
        return n;
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        changed(query.getTableName());
        int n = inTransaction(conn -> runUpdate(conn, query));
        publishBulk(OperationInfo.UPDATE, query.getTableName(), query.getJoins(), query.getCriteria());
        return n;
    }

    /** Runs the updates in one transaction. */
    public static void update(List<UpdateQuery> queries) throws DataAccessException {
        inTransaction(conn -> {
            for (UpdateQuery q : queries) {
                changed(q.getTableName());
                runUpdate(conn, q);
            }
            return null;
        });
        for (UpdateQuery q : queries) {
            publishBulk(OperationInfo.UPDATE, q.getTableName(), q.getJoins(), q.getCriteria());
        }
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        changed(query.getTableName());
        int n = inTransaction(conn -> runDelete(conn, query));
        publishBulk(OperationInfo.DELETE, query.getTableName(), query.getJoins(), query.getCriteria());
        return n;
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        DeleteQuery dq = new DeleteQueryImpl(tableName);
        dq.setCriteria(criteria);
        return delete(dq);
    }

    /** Deletes from the table of the criteria's (first) column. */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria c = criteria;
        while (c.isComposite()) {
            c = c.getLeftCriteria();
        }
        return delete(c.getColumn().getTableAlias(), criteria);
    }

    /** Deletes the stored row (by its primary key, or by all its values). */
    public static int delete(Row row) throws DataAccessException {
        changed(row.getTableName());
        int n = inTransaction(conn -> deleteRow(conn, row));
        List<ActionInfo> ops = new ArrayList<>();
        ops.add(new ActionInfo(ActionInfo.DELETE, row));
        publish(ops, ActionInfo.DELETE, OperationInfo.DELETE);
        return n;
    }

    /** Deletes the rows of the table whose values equal every value set on the condition row. */
    public static int delete(String tableName, Row condition) throws DataAccessException {
        return delete(tableName, criteriaOf(tableName, condition.values()));
    }

    /**
     * Takes the database's next value for each generated column of the row that has none yet, and for each
     * column holding the placeholder of a key not yet generated: from the sequence of the placeholder's table
     * and column (another table's, for a foreign key), so that the row of that table is written with it too.
     */
    public static void generateValues(Row row) throws DataAccessException {
        TableDefinition td = definition(row.getTableName());
        if (td == null) {
            throw new DataAccessException("No table " + row.getTableName() + " in the database");
        }
        for (Object o : td.getColumnList()) {
            ColumnDefinition cd = (ColumnDefinition) o;
            Object v = row.values().get(cd.getColumnName());
            UniqueValueHolder holder = v instanceof UniqueValueHolder ? (UniqueValueHolder) v : null;
            if (holder != null && holder.getValue() != null) {
                row.set(cd.getColumnName(), holder.getValue());
                continue;
            }
            if (holder == null && (v != null || !cd.isAutoGenerated())) {
                continue;
            }
            String table = holder != null ? holder.getTableName() : row.getTableName();
            String column = holder != null ? holder.getColumnName() : cd.getColumnName();
            Object next = inTransaction(conn -> {
                try (PreparedStatement ps = conn.prepareStatement("SELECT nextval(pg_get_serial_sequence(?, ?))")) {
                    ps.setString(1, table.toLowerCase(Locale.ROOT));
                    ps.setString(2, column.toLowerCase(Locale.ROOT));
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        return rs.getObject(1);
                    }
                }
            });
            if ("INTEGER".equals(cd.getDataType()) && next instanceof Long) {
                next = ((Long) next).intValue();
            }
            if (v instanceof UniqueValueHolder) {
                ((UniqueValueHolder) v).setValue(next);
            }
            row.set(cd.getColumnName(), next);
        }
    }
}
