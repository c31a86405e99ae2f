// Stand-in for the maker's persistence framework (the data object implementation); no registry serves it.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/** Rows by table (in the order the tables came in) and the pending changes to them. */
public class WritableDataObject implements DataObject {
    private final Map<String, String> tableNames = new LinkedHashMap<>();
    private final Map<String, List<Row>> rows = new HashMap<>();
    private final List<ActionInfo> operations = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private boolean immutable;

    private static String key(String tableName) {
        return tableName.toLowerCase(Locale.ROOT);
    }

    private List<Row> list(String tableName) {
        return rows.getOrDefault(key(tableName), new ArrayList<>());
    }

    private List<Row> listFor(String tableName) {
        tableNames.putIfAbsent(key(tableName), tableName);
        return rows.computeIfAbsent(key(tableName), k -> new ArrayList<>());
    }

    private void checkWritable() throws DataAccessException {
        if (immutable) {
            throw new DataAccessException("The data object cannot be changed");
        }
    }

    private static boolean contains(List<Row> list, Row row) {
        for (Row r : list) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    private ActionInfo operationOf(Row row) {
        for (ActionInfo o : operations) {
            if (o.getValue() == row) {
                return o;
            }
        }
        return null;
    }

    /** A row read from the database, held under its table's name (or alias) with no pending change. */
    void addStoredRow(Row row, String group) {
        row.markStored();
        listFor(group).add(row);
    }

    // ---------------------------------------------------------------- changes

    @Override
    public void addRow(Row row) throws DataAccessException {
        checkWritable();
        List<Row> l = listFor(row.getTableName());
        if (!contains(l, row)) {
            l.add(row);
        }
        if (operationOf(row) == null) {
            operations.add(new ActionInfo(ActionInfo.INSERT, row));
        }
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        checkWritable();
        List<Row> l = list(row.getTableName());
        if (!contains(l, row)) {
            Row held = findRow(row);
            if (held == null) {
                throw new DataAccessException("Row to update is not in the data object: " + row);
            }
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                held.set(e.getKey(), e.getValue());
            }
            row = held;
        }
        if (operationOf(row) == null) {
            operations.add(new ActionInfo(row.isStored() ? ActionInfo.UPDATE : ActionInfo.INSERT, row));
        }
    }

    @Override
    public void updateBlindly(Row row) throws DataAccessException {
        checkWritable();
        List<Row> l = listFor(row.getTableName());
        if (!contains(l, row)) {
            Row held = findRow(row);
            if (held != null) {
                l.remove(held);
                ActionInfo o = operationOf(held);
                if (o != null) {
                    operations.remove(o);
                }
            }
            l.add(row);
        }
        if (operationOf(row) == null) {
            operations.add(new ActionInfo(ActionInfo.UPDATE, row));
        }
    }

    @Override
    public void deleteRow(Row row) throws DataAccessException {
        checkWritable();
        List<Row> l = list(row.getTableName());
        Row held = contains(l, row) ? row : findRow(row);
        if (held == null) {
            return;
        }
        l.removeIf(r -> r == held);
        ActionInfo o = operationOf(held);
        if (o != null) {
            operations.remove(o);
            if (o.getOperation() == ActionInfo.INSERT) {
                return;
            }
        }
        operations.add(new ActionInfo(ActionInfo.DELETE, held));
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : matching(tableName, criteria)) {
            deleteRow(r);
        }
    }

    @Override
    public void deleteRows(String tableName, Row condition) throws DataAccessException {
        for (Row r : matching(tableName, condition)) {
            deleteRow(r);
        }
    }

    /** Forgets the pending changes (after they are written). */
    public void clearOperations() {
        operations.clear();
    }

    public void makeImmutable() {
        immutable = true;
    }

    @Override
    public List getOperations() {
        return new ArrayList<>(operations);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    // ---------------------------------------------------------------- reading

    /**
     * Rows of the table for which the criteria holds; a criterion on another table's column holds over the rows of
     * that table linked to the row, through the joins of the query that read them (else the schema's relation).
     */
    private List<Row> matching(String tableName, Criteria criteria) throws DataAccessException {
        Set<String> named = new LinkedHashSet<>();
        DataAccess.tablesOf(criteria, named);
        Set<String> others = new LinkedHashSet<>();
        for (String table : named) {
            others.add(key(table));
        }
        others.remove(key(tableName));
        List<Row> out = new ArrayList<>();
        for (Row r : list(tableName)) {
            if (criteria == null || (others.isEmpty() ? RowMatcher.matches(criteria, r, null)
                    : matchesLinked(new LinkedHashMap<>(Map.of(key(tableName), r)), others, criteria))) {
                out.add(r);
            }
        }
        return out;
    }

    /** Whether the criteria holds over the rows held and some rows of the other tables linked to them; with no link to a table (or none of its rows held), over the first row held, as its columns stand. */
    private boolean matchesLinked(Map<String, Row> byTable, Set<String> others, Criteria criteria) throws DataAccessException {
        for (String other : others) {
            if (byTable.containsKey(other)) {
                continue;
            }
            Join j = linkStep(byTable.keySet(), other);
            boolean heldIsBase = j != null && byTable.containsKey(key(j.getBaseTableAlias()));
            String next = j == null ? other : heldIsBase ? j.getReferencedTableAlias() : j.getBaseTableAlias();
            if (j == null || list(next).isEmpty()) {
                return RowMatcher.matches(criteria, byTable.values().iterator().next(), null);
            }
            Row held = byTable.get(key(heldIsBase ? j.getBaseTableAlias() : j.getReferencedTableAlias()));
            for (Row o : list(next)) {
                Map<String, Row> more = new LinkedHashMap<>(byTable);
                more.put(key(next), o);
                if (linked(j, heldIsBase, held, o, more) && matchesLinked(more, others, criteria)) {
                    return true;
                }
            }
            return false;
        }
        return RowMatcher.matches(criteria, null, byTable);
    }

    /** Whether the join links the row of its one side (the base when rowIsBase) to the other's row, the two among the rows by table. */
    private static boolean linked(Join join, boolean rowIsBase, Row row, Row other, Map<String, Row> byTable) throws DataAccessException {
        String[] mine = rowIsBase ? join.getBaseTableColumns() : join.getReferencedTableColumns();
        String[] theirs = rowIsBase ? join.getReferencedTableColumns() : join.getBaseTableColumns();
        boolean linked = true;
        for (int i = 0; mine != null && i < mine.length; i++) {
            linked &= Row.sameValue(row.get(mine[i]), other.get(theirs[i]));
        }
        return linked && (join.getCriteria() == null || RowMatcher.matches(join.getCriteria(), null, byTable));
    }

    /** The first join on the shortest way from the tables held to the other table (the data object's joins, else the schema's relation of one of them); null when there is no way. */
    private Join linkStep(Set<String> held, String other) {
        List<Join> all = new ArrayList<>(joins);
        if (all.isEmpty()) {
            for (String h : held) {
                try {
                    all.add(DataAccess.joinFor(tableNames.getOrDefault(h, h), tableNames.getOrDefault(other, other)));
                    break;
                } catch (DataAccessException e) {
                    // no relation between them
                }
            }
        }
        Map<String, Join> firstStep = new HashMap<>();
        List<String> reached = new ArrayList<>(held);
        for (int i = 0; i < reached.size(); i++) {
            String from = reached.get(i);
            for (Join j : all) {
                String base = key(j.getBaseTableAlias());
                String ref = key(j.getReferencedTableAlias());
                String to = base.equals(from) ? ref : ref.equals(from) ? base : null;
                if (to != null && !reached.contains(to)) {
                    firstStep.put(to, firstStep.getOrDefault(from, j));
                    reached.add(to);
                }
            }
        }
        return firstStep.get(other);
    }

    private List<Row> matching(String tableName, Row condition) {
        List<Row> out = new ArrayList<>();
        for (Row r : list(tableName)) {
            boolean otherTable = condition != null && condition.getTableName() != null && !condition.getTableName().equalsIgnoreCase(tableName);
            if (condition == null || (otherTable ? RowMatcher.matchesShared(condition, r) : RowMatcher.matches(condition, r))) {
                out.add(r);
            }
        }
        return out;
    }

    /** Rows of the table for which the criteria holds over the row joined (by the join) with another table's rows. */
    private List<Row> matching(String tableName, Criteria criteria, Join join) throws DataAccessException {
        if (join == null) {
            return matching(tableName, criteria);
        }
        boolean tableIsBase = join.getBaseTableName().equalsIgnoreCase(tableName);
        String other = tableIsBase ? join.getReferencedTableName() : join.getBaseTableName();
        List<Row> out = new ArrayList<>();
        for (Row r : list(tableName)) {
            for (Row o : list(other)) {
                Map<String, Row> byTable = new HashMap<>();
                byTable.put(key(tableName), r);
                byTable.put(key(other), o);
                if (linked(join, tableIsBase, r, o, byTable) && (criteria == null || RowMatcher.matches(criteria, null, byTable))) {
                    out.add(r);
                    break;
                }
            }
        }
        return out;
    }

    @Override
    public Row getRow(String tableName) throws DataAccessException {
        List<Row> l = list(tableName);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> l = matching(tableName, criteria);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public Row getRow(String tableName, Row condition) throws DataAccessException {
        List<Row> l = matching(tableName, condition);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException {
        List<Row> l = matching(tableName, criteria, join);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The first row of the table; null when the data object holds none. */
    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        return getRow(tableName);
    }

    @Override
    public Row getFirstRow(String tableName, Row condition) throws DataAccessException {
        return getRow(tableName, condition);
    }

    /** The column's value in the table's first row; null when the data object holds no row of the table. */
    @Override
    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Object getFirstValue(String tableName, int columnIndex) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnIndex);
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Row condition) throws DataAccessException {
        for (Row r : list(tableName)) {
            boolean any = false;
            boolean all = true;
            for (Map.Entry<String, Object> e : condition.values().entrySet()) {
                if (r.hasColumn(e.getKey())) {
                    any = true;
                    all &= RowMatcher.compare(r.get(e.getKey()), e.getValue(), true) == 0;
                }
            }
            if (any && all) {
                return r.get(columnName);
            }
        }
        return null;
    }

    @Override
    public Iterator get(String tableName, String columnName) throws DataAccessException {
        List<Object> vals = new ArrayList<>();
        for (Row r : list(tableName)) {
            vals.add(r.get(columnName));
        }
        return vals.iterator();
    }

    /** Sets the column on every row of the table, each then updated. */
    @Override
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        for (Row r : new ArrayList<>(list(tableName))) {
            r.set(columnName, value);
            updateRow(r);
        }
    }

    @Override
    public Iterator<Row> getRows(String tableName) throws DataAccessException {
        return new RowIterator(list(tableName));
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        return new RowIterator(matching(tableName, criteria));
    }

    @Override
    public Iterator<Row> getRows(String tableName, Row condition) throws DataAccessException {
        return new RowIterator(matching(tableName, condition));
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException {
        return new RowIterator(matching(tableName, criteria, join));
    }

    @Override
    public Stream<Row> getRowsAsStream(String tableName) throws DataAccessException {
        return new ArrayList<>(list(tableName)).stream();
    }

    /** The held row equal to the given one (same table and key). */
    @Override
    public Row findRow(Row row) throws DataAccessException {
        for (Row r : list(row.getTableName())) {
            if (r == row || r.equals(row)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public boolean containsTable(String tableName) {
        return tableName != null && !list(tableName).isEmpty();
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> l : rows.values()) {
            if (!l.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size(String tableName) {
        return rows.containsKey(key(tableName)) && !rows.get(key(tableName)).isEmpty() ? rows.get(key(tableName)).size() : -1;
    }

    @Override
    public List getTableNames() {
        List<String> l = new ArrayList<>();
        for (Map.Entry<String, String> e : tableNames.entrySet()) {
            if (!rows.getOrDefault(e.getKey(), new ArrayList<>()).isEmpty()) {
                l.add(e.getValue());
            }
        }
        return l;
    }

    /** Takes in the other's rows (a row equal to a held one replaces its values) and its pending changes. */
    @Override
    public void merge(DataObject other) throws DataAccessException {
        checkWritable();
        if (other == null) {
            return;
        }
        WritableDataObject o = (WritableDataObject) other;
        for (String t : o.tableNames.values()) {
            for (Row r : o.list(t)) {
                Row held = findRow(r);
                if (held == null) {
                    listFor(t).add(r);
                } else if (held != r) {
                    for (Map.Entry<String, Object> e : r.values().entrySet()) {
                        held.set(e.getKey(), e.getValue());
                    }
                }
            }
        }
        for (ActionInfo op : o.operations) {
            Row held = findRow(op.getValue());
            Row target = held != null ? held : op.getValue();
            if (op.getOperation() == ActionInfo.DELETE) {
                if (held != null) {
                    deleteRow(held);
                } else if (operationOf(op.getValue()) == null) {
                    operations.add(op);
                }
            } else if (operationOf(target) == null) {
                operations.add(new ActionInfo(op.getOperation(), target));
            }
        }
    }

    /** Adds the other's rows as they are, with its pending changes. */
    @Override
    public void append(DataObject other) throws DataAccessException {
        checkWritable();
        WritableDataObject o = (WritableDataObject) other;
        for (String t : o.tableNames.values()) {
            listFor(t).addAll(o.list(t));
        }
        operations.addAll(o.operations);
    }

    @Override
    public DataObject diff(DataObject other) throws DataAccessException {
        WritableDataObject o = (WritableDataObject) other;
        WritableDataObject d = new WritableDataObject();
        Set<String> tables = new LinkedHashSet<>(tableNames.values());
        tables.addAll(o.tableNames.values());
        for (String t : tables) {
            for (Row theirs : o.list(t)) {
                Row mine = findRow(theirs);
                if (mine == null) {
                    d.listFor(t).add(theirs);
                    d.operations.add(new ActionInfo(ActionInfo.INSERT, theirs));
                } else if (!RowMatcher.sameSetValues(theirs, mine)) {
                    Row upd = (Row) mine.clone();
                    for (Map.Entry<String, Object> e : theirs.values().entrySet()) {
                        upd.set(e.getKey(), e.getValue());
                    }
                    d.listFor(t).add(upd);
                    d.operations.add(new ActionInfo(ActionInfo.UPDATE, upd));
                }
            }
            for (Row mine : list(t)) {
                if (o.findRow(mine) == null) {
                    d.operations.add(new ActionInfo(ActionInfo.DELETE, mine));
                }
            }
        }
        return d;
    }

    /**
     * The row (as held here) with the rows of the named tables that are linked to it, directly or
     * through each other, by the foreign keys of the database's schema.
     */
    @Override
    public DataObject getDataObject(List tableNames, Row row) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        Row start = findRow(row);
        if (start == null) {
            return d;
        }
        d.listFor(start.getTableName()).add(start);
        List<Object[]> fks;
        try {
            fks = MetaDataUtil.getForeignKeys();
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        Set<String> wanted = new LinkedHashSet<>();
        for (Object t : tableNames) {
            wanted.add(key(String.valueOf(t)));
        }
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Object[] fk : fks) {
                for (int dir = 0; dir < 2; dir++) {
                    String from = (String) fk[dir];
                    String to = (String) fk[1 - dir];
                    String[] fromCols = (String[]) fk[2 + dir];
                    String[] toCols = (String[]) fk[3 - dir];
                    if (!wanted.contains(to) || d.list(from).isEmpty()) {
                        continue;
                    }
                    String toName = this.tableNames.get(to);
                    if (toName == null) {
                        continue;
                    }
                    for (Row f : new ArrayList<>(d.list(from))) {
                        for (Row t : list(toName)) {
                            boolean linked = true;
                            for (int i = 0; i < fromCols.length; i++) {
                                linked &= f.get(fromCols[i]) != null && Row.sameValue(f.get(fromCols[i]), t.get(toCols[i]));
                            }
                            if (linked && !contains(d.list(toName), t)) {
                                d.listFor(toName).add(t);
                                grown = true;
                            }
                        }
                    }
                }
            }
        }
        return d;
    }

    @Override
    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        for (Row r : matching(tableName, criteria)) {
            d.listFor(tableName).add(r);
            ActionInfo o = operationOf(r);
            if (o != null) {
                d.operations.add(new ActionInfo(o.getOperation(), r));
            }
        }
        return d;
    }

    @Override
    public void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException {
        Comparator<Row> cmp = (a, b) -> 0;
        for (SortColumn s : sortColumns) {
            Column c = s.getColumn();
            Comparator<Row> one = (a, b) -> RowMatcher.compare(a.get(c.getColumnName()), b.get(c.getColumnName()), s.isCaseSensitive());
            cmp = cmp.thenComparing(s.isAscending() ? one : one.reversed());
        }
        list(tableName).sort(cmp);
    }

    private Iterator<Row> rowsOf(String tableName, int type) {
        List<Row> l = new ArrayList<>();
        for (ActionInfo o : operations) {
            if (o.getOperation() == type && o.getValue().getTableName().equalsIgnoreCase(tableName)) {
                l.add(o.getValue());
            }
        }
        return new RowIterator(l);
    }

    @Override
    public Iterator<Row> getAddedRows(String tableName) {
        return rowsOf(tableName, ActionInfo.INSERT);
    }

    @Override
    public Iterator<Row> getUpdatedRows(String tableName) {
        return rowsOf(tableName, ActionInfo.UPDATE);
    }

    @Override
    public Iterator<Row> getDeletedRows(String tableName) {
        return rowsOf(tableName, ActionInfo.DELETE);
    }

    /** The pending changes of each kind, for DataAccess to write: rows in change order. */
    List<ActionInfo> operations() {
        return operations;
    }

    /** A data object holding the rows of the given changes and those changes (for the write's message). */
    static WritableDataObject of(List<ActionInfo> ops) {
        WritableDataObject d = new WritableDataObject();
        for (ActionInfo o : ops) {
            if (o.getOperation() != ActionInfo.DELETE) {
                d.listFor(o.getValue().getTableName()).add(o.getValue());
            }
            d.operations.add(o);
        }
        return d;
    }

    /** A copy with copies of the rows (and of the pending changes on them). */
    @Override
    public Object clone() {
        WritableDataObject d = new WritableDataObject();
        IdentityHashMap<Row, Row> copies = new IdentityHashMap<>();
        for (Map.Entry<String, String> e : tableNames.entrySet()) {
            for (Row r : list(e.getValue())) {
                Row c = (Row) r.clone();
                copies.put(r, c);
                d.listFor(e.getValue()).add(c);
            }
        }
        for (ActionInfo o : operations) {
            Row c = copies.get(o.getValue());
            d.operations.add(new ActionInfo(o.getOperation(), c != null ? c : (Row) o.getValue().clone()));
        }
        d.joins.addAll(joins);
        return d;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataObject[");
        for (String t : tableNames.values()) {
            sb.append("\n ").append(t).append(": ").append(list(t));
        }
        if (!operations.isEmpty()) {
            sb.append("\n operations: ").append(operations);
        }
        return sb.append("\n]").toString();
    }
}
