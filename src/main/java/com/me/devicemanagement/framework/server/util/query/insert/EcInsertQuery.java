/*
 * Insert query whose rows are persistence Row objects for one table; the rows collect in the base
 * class and are copied into a WritableDataObject once, when the build result first asks for it.
 */
package com.me.devicemanagement.framework.server.util.query.insert;

import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class EcInsertQuery extends EcInsertQueryBase<EcInsertQuery, Row,EcInsertDBOperation> {
    private DataObject dataObject;
    private EcInsertQuery(Table baseTable,Row  row) {
        super(baseTable,row);
    }

    public static EcInsertQuery into(String table) {
        return into(Table.getTable(table));
    }

    public static EcInsertQuery into(Table table) {
        return new EcInsertQuery(table, new Row());
    }


    @Override
    protected Row newRow() {
        // The row carries the query's table name and is registered at once, before any column is
        // set.
        final Row row= new Row(baseTable.getTableName());
        includeRow(row);
        return row;
    }

    @Override
    void set(Row row, String column, Object value) {
        row.set(column, value);
    }

    DataObject getDataObject() throws DataAccessException {
        // isBuild makes the conversion happen only once; later calls return the same DataObject
        // even if rows were added in the meantime.
        if (!isBuild) {
            isBuild=true;
            this.dataObject = new WritableDataObject();
            // Rows go into the DataObject in insertion order, as kept by the LinkedHashSet.
            for (Row row : rows) {
                this.dataObject.addRow(row);
            }
        }
        return this.dataObject;
    }

    @Override
    public EcInsertDBOperation build() {
        return new EcInsertDBOperation(this);
    }

}
