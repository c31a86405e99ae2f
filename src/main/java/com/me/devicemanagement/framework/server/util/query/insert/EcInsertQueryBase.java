/*
 * Shared base for insert builders, typed by the concrete query, its row form and its build result.
 * Rows are collected in insertion order; subclasses create and fill rows and turn the set into
 * their executable form once, guarded by isBuild. The public row methods delegate to an
 * EcInsertNewRowOnly that holds this query and return the concrete type for chaining.
 */
package com.me.devicemanagement.framework.server.util.query.insert;

import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.query.functional.ThrowableConsumer;

import java.util.LinkedHashSet;
import java.util.function.Consumer;

public abstract class EcInsertQueryBase<ACTUAL_TYPE extends EcInsertQueryBase<ACTUAL_TYPE,ROW_TYPE,BUILD_TYPE>,ROW_TYPE,BUILD_TYPE> {

    protected final Table baseTable;
    protected final LinkedHashSet<ROW_TYPE> rows;
    /**
     * Created from this during field initialization; EcInsertNewRowOnly only stores the reference,
     * so fields not yet assigned are never read.
     */
    private final EcInsertNewRowOnly<ACTUAL_TYPE,ROW_TYPE,BUILD_TYPE> insertNewRow = new EcInsertNewRowOnly<>(cast(this));
    protected boolean isBuild=false;
    final ROW_TYPE rowType;
    protected EcInsertQueryBase(Table baseTable,ROW_TYPE  rowType) {
        this.baseTable = baseTable;
        this.rows= new LinkedHashSet<>();
        this.rowType=rowType;

    }
    /**
     * Implementations must register the row they create through includeRow, because EcInsertAddRow
     * does not add the row itself.
     */
    abstract ROW_TYPE newRow();

    abstract void set(ROW_TYPE near, String column, Object value);

    void includeRow(ROW_TYPE row) {
        rows.add(row);
    }

    public ACTUAL_TYPE addRow(ROW_TYPE rowType){
        insertNewRow.addRow(rowType);
        return cast(this);
    }

    public ACTUAL_TYPE newRow(Consumer<EcInsertAddRow<ACTUAL_TYPE,ROW_TYPE,BUILD_TYPE>> consumer) {
        insertNewRow.newRow(consumer);
        return cast(this);

    }

    public <X extends Exception>ACTUAL_TYPE newRowx(ThrowableConsumer<EcInsertAddRow<ACTUAL_TYPE,ROW_TYPE,BUILD_TYPE>, X> updateValue) throws X {
        insertNewRow.newRowx(updateValue);
        return cast(this);
    }

    public abstract BUILD_TYPE build();
    private ACTUAL_TYPE cast(EcInsertQueryBase<ACTUAL_TYPE,ROW_TYPE,BUILD_TYPE> query) {
        return (ACTUAL_TYPE) query;
    }
}
