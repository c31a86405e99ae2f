/*
 * Runs DataAccess against two scratch tables: a parent with a generated key and a defaulted
 * ENABLED column, and a child that references it and is deleted along with it. Each test writes
 * its own rows by NAME value and removes them or leaves them for the cascade, and createTables
 * first drops leftovers of an earlier run so the suite starts empty. The tests cover placeholder
 * keys shared between rows, in-memory and SQL criteria, the delete message on the persistence
 * topic, the all-or-nothing write and the Java types of aggregate results.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import com.adventnet.mfw.message.Messenger;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Write, read, update and delete through DataAccess on the PostgreSQL of home/conf/database_params.conf. */
class DataAccessTest {
    @BeforeAll
    static void createTables() throws Exception {
        // Dropping first means a run that died before @AfterAll leaves no table behind to make
        // CREATE fail.
        dropTables();
        RelationalAPI.getInstance().execute("CREATE TABLE DATest_Parent (PARENT_ID BIGSERIAL PRIMARY KEY, NAME VARCHAR(100) NOT NULL,"
                + " CNT INTEGER, ENABLED BOOLEAN DEFAULT true)");
        RelationalAPI.getInstance().execute("CREATE TABLE DATest_Child (CHILD_ID BIGSERIAL PRIMARY KEY,"
                + " PARENT_ID BIGINT NOT NULL REFERENCES DATest_Parent (PARENT_ID) ON DELETE CASCADE, VAL VARCHAR(50))");
    }

    @AfterAll
    static void dropTables() throws Exception {
        RelationalAPI.getInstance().execute("DROP TABLE IF EXISTS DATest_Child");
        RelationalAPI.getInstance().execute("DROP TABLE IF EXISTS DATest_Parent");
    }

    private static Criteria nameIs(String name) {
        return new Criteria(Column.getColumn("DATest_Parent", "NAME"), name, QueryConstants.EQUAL);
    }

    @Test
    void rowsRoundTripWithGeneratedKeys() throws Exception {
        DataObject d = DataAccess.constructDataObject();
        Row parent = new Row("DATest_Parent");
        parent.set("NAME", "alpha");
        parent.set("CNT", 3);
        Row child = new Row("DATest_Child");
        // The parent's PARENT_ID is only a placeholder before the write; copying it ties the child
        // to whatever key the write generates.
        child.set("PARENT_ID", parent.get("PARENT_ID"));
        child.set("VAL", "c1");
        // the child comes first: the write puts the referenced table first
        d.addRow(child);
        d.addRow(parent);
        DataAccess.add(d);
        // After add the rows carry the generated key and the column default, ENABLED true, read
        // back from the database.
        Long id = (Long) parent.get("PARENT_ID");
        assertEquals(id, child.get("PARENT_ID"));
        assertEquals(Boolean.TRUE, parent.get("ENABLED"));

        // false as the last argument makes the match ignore case, so "ALPHA" finds "alpha".
        DataObject read = DataAccess.get("DATest_Parent", new Criteria(Column.getColumn("DATest_Parent", "NAME"), "ALPHA",
                QueryConstants.EQUAL, false));
        Row row = read.getFirstRow("DATest_Parent");
        assertEquals(id, row.get("PARENT_ID"));
        assertEquals(Integer.valueOf(3), row.get("CNT"));
        row.set("CNT", 4);
        // The row is only marked changed in the data object; update then writes the new CNT.
        read.updateRow(row);
        DataAccess.update(read);

        SelectQuery q = new SelectQueryImpl(Table.getTable("DATest_Parent"));
        q.addJoin(new Join("DATest_Parent", "DATest_Child", new String[] {"PARENT_ID"}, new String[] {"PARENT_ID"}, Join.INNER_JOIN));
        q.addSelectColumn(Column.getColumn(null, "*"));
        q.setCriteria(nameIs("alpha"));
        DataObject joined = DataAccess.get(q);
        assertEquals(1, joined.size("DATest_Parent"));
        assertEquals(Integer.valueOf(4), joined.getFirstValue("DATest_Parent", "CNT"));
        assertEquals("c1", joined.getFirstValue("DATest_Child", "VAL"));

        // Deleting the parent also removes its child through ON DELETE CASCADE, which the last
        // assertion checks on the whole child table.
        joined.deleteRow(joined.getFirstRow("DATest_Parent"));
        DataAccess.update(joined);
        assertTrue(DataAccess.get("DATest_Parent", nameIs("alpha")).isEmpty());
        assertTrue(DataAccess.get("DATest_Child", (Criteria) null).isEmpty());
    }

    @Test
    void queriesUpdateAndDeleteMatchingRows() throws Exception {
        DataObject d = DataAccess.constructDataObject();
        for (String n : new String[] {"q1", "q2", "other"}) {
            Row r = new Row("DATest_Parent");
            r.set("NAME", n);
            r.set("CNT", 1);
            d.addRow(r);
        }
        DataAccess.add(d);
        UpdateQuery uq = new UpdateQueryImpl("DATest_Parent");
        uq.setUpdateColumn("CNT", Column.createOperation(com.adventnet.ds.query.Operation.operationType.ADD,
                Column.getColumn("DATest_Parent", "CNT"), 10));
        // STARTS_WITH "q" matches q1 and q2 but not other, so two rows go from CNT 1 to 11.
        uq.setCriteria(new Criteria(Column.getColumn("DATest_Parent", "NAME"), "q", QueryConstants.STARTS_WITH));
        assertEquals(2, DataAccess.update(uq));
        DataObject all = DataAccess.get("DATest_Parent", (Criteria) null);
        assertEquals(Integer.valueOf(11), all.getRow("DATest_Parent", nameIs("q2")).get("CNT"));
        assertEquals(Integer.valueOf(1), all.getRow("DATest_Parent", nameIs("other")).get("CNT"));
        // This criteria filters the rows already loaded in the data object, not the database.
        Iterator<Row> big = all.getRows("DATest_Parent", new Criteria(Column.getColumn("DATest_Parent", "CNT"), 10,
                QueryConstants.GREATER_THAN));
        assertTrue(big.hasNext());
        // The table comes from the criteria's column, so this delete needs no table name.
        assertEquals(2, DataAccess.delete(new Criteria(Column.getColumn("DATest_Parent", "NAME"), new String[] {"q1", "q2"},
                QueryConstants.IN)));
        assertEquals(1, DataAccess.delete("DATest_Parent", nameIs("other")));
        // With the table empty, getRow gives null.
        assertNull(DataAccess.get("DATest_Parent", (Criteria) null).getRow("DATest_Parent"));
    }

    @Test
    void aDeleteIsToldOnThePersistenceTopicWithTheRowKey() throws Exception {
        // A CopyOnWriteArrayList lets the listener append while the test reads.
        List<OperationInfo> told = new CopyOnWriteArrayList<>();
        // The filter passes only DELETE operations, so the add below is not recorded.
        Messenger.subscribe(DataAccess.PERSISTENCE_TOPIC, msg -> told.add((OperationInfo) msg), true,
                msg -> ((OperationInfo) msg).getOperation() == OperationInfo.DELETE);
        DataObject d = DataAccess.constructDataObject();
        Row r = new Row("DATest_Parent");
        r.set("NAME", "told");
        d.addRow(r);
        DataAccess.add(d);
        d.deleteRow(r);
        DataAccess.update(d);
        // The most recent delete message is the one made just above.
        OperationInfo oi = told.get(told.size() - 1);
        assertEquals("DATest_Parent", oi.getTableNames().get(0));
        assertFalse(oi.isBulk());
        // The operation's text carries the primary key of the deleted row with its generated id.
        assertTrue(oi.getDataObject().getOperations().get(0).toString()
                .contains("<DATest_Parent_PK PARENT_ID=\"" + r.get("PARENT_ID") + "\"/>"));
    }

    @Test
    void aFailedWriteLeavesNothingWritten() throws Exception {
        DataObject d = DataAccess.constructDataObject();
        Row ok = new Row("DATest_Parent");
        ok.set("NAME", "kept-out");
        Row bad = new Row("DATest_Parent");
        // bad has no NAME, which is NOT NULL, so the add fails in the database.
        bad.set("CNT", 1);
        d.addRow(ok);
        d.addRow(bad);
        assertThrows(DataAccessException.class, () -> DataAccess.add(d));
        // The valid row was not kept either: the write is all or nothing.
        assertTrue(DataAccess.get("DATest_Parent", nameIs("kept-out")).isEmpty());
        // The failed add leaves the data object's pending operations in place.
        assertFalse(d.getOperations().isEmpty());
    }

    @Test
    void aPlaceholderKeyOfAnotherTableIsGeneratedFromThatTableAndBothRowsAreWrittenWithIt() throws Exception {
        Row parent = new Row("DATest_Parent");
        parent.set("NAME", "uvh");
        Row child = new Row("DATest_Child");
        child.set("PARENT_ID", parent.get("PARENT_ID"));
        child.set("VAL", "uvh-child");
        // as the inventory's history does: a row of the child's table holding the parent's placeholder
        Row probe = new Row("DATest_Child");
        // probe is a child-table row given the child's placeholder; generateValues turns it into a
        // real key taken for DATest_Parent, and the assertions show the parent and child are then
        // written with that same key.
        probe.set("PARENT_ID", child.get("PARENT_ID"));
        DataAccess.generateValues(probe);
        Long id = (Long) probe.get("PARENT_ID");
        DataObject d = DataAccess.constructDataObject();
        d.addRow(parent);
        d.addRow(child);
        DataAccess.add(d);
        try {
            assertEquals(id, parent.get("PARENT_ID"));
            assertEquals(id, DataAccess.get("DATest_Child", new Criteria(Column.getColumn("DATest_Child", "VAL"), "uvh-child",
                    QueryConstants.EQUAL)).getFirstValue("DATest_Child", "PARENT_ID"));
        } finally {
            // Deleting the parent by name also removes the child through the cascade.
            DataAccess.delete("DATest_Parent", nameIs("uvh"));
        }
    }

    @Test
    void aggregatesComeBackInTheTypesTheCallersCastThemTo() throws Exception {
        DataObject d = DataAccess.constructDataObject();
        for (int cnt : new int[] {2, 3}) {
            Row r = new Row("DATest_Parent");
            r.set("NAME", "agg");
            r.set("CNT", cnt);
            d.addRow(r);
        }
        DataAccess.add(d);
        SelectQuery q = new SelectQueryImpl(Table.getTable("DATest_Parent"));
        // Each aggregate is a select column, read back by position 1 to 4.
        q.addSelectColumn(Column.getColumn("DATest_Parent", "CNT").summation());
        q.addSelectColumn(Column.getColumn("DATest_Parent", "PARENT_ID").summation());
        q.addSelectColumn(Column.getColumn("DATest_Parent", "PARENT_ID").count());
        q.addSelectColumn(Column.getColumn("DATest_Parent", "CNT").maximum());
        q.setCriteria(nameIs("agg"));
        long ids = 0;
        // The add filled the generated keys into d's rows, so their sum is the expected PARENT_ID
        // total.
        Iterator<Row> rows = d.getRows("DATest_Parent");
        while (rows.hasNext()) {
            ids += (Long) rows.next().get("PARENT_ID");
        }
        // Both the connection and the data set close when the block ends.
        try (Connection c = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(q, c)) {
            assertTrue(ds.next());
            // CNT values 2 and 3 sum to 5.
            assertEquals(Integer.valueOf(5), ds.getValue(1), "the sum of an INTEGER column is an Integer");
            assertEquals(Long.valueOf(ids), ds.getValue(2), "the sum of a BIGINT column is a Long");
            // Two rows are counted, and the largest CNT is 3.
            assertEquals(Integer.valueOf(2), ds.getValue(3));
            assertEquals(Integer.valueOf(3), ds.getValue(4));
        } finally {
            DataAccess.delete("DATest_Parent", nameIs("agg"));
        }
    }
}
