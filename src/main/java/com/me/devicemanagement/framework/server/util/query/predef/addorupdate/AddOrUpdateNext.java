/*
 * Runs an action or an insert only when a condition based on the update result holds. The
 * condition is a Supplier, so it is evaluated on each do_ or do_insert call rather than when this
 * object is created. Inserts go into the same table, through the same persistence as the update,
 * and each call uses a fresh EcInsertQuery.
 */
package com.me.devicemanagement.framework.server.util.query.predef.addorupdate;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.query.insert.EcInsertDBOperation;
import com.me.devicemanagement.framework.server.util.query.insert.EcInsertNewRowOnly;
import com.me.devicemanagement.framework.server.util.query.insert.EcInsertQuery;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

@SuppressWarnings({"rawtypes"})
public class AddOrUpdateNext {

    private final AddOrUpdate addOrUpdate;
    private final Supplier<Boolean> condition;

    public AddOrUpdateNext(AddOrUpdate addOrUpdate, Supplier<Boolean> condition) {
        this.addOrUpdate = addOrUpdate;
        this.condition = condition;
    }

    public void do_(Runnable runnable) {
        if (condition.get()) {
            runnable.run();
        }
    }

    // Returns empty when the condition is false, so callers can tell a skipped insert from one
    // that ran. With no rows passed and the condition true, the query is still built and run.
    public Optional<DataObject> do_insert(Row... rows) throws DataAccessException {
        if (condition.get()) {
            final EcInsertQuery insertQuery = EcInsertQuery.into(addOrUpdate.tableName);
            for (Row row : rows) {
                insertQuery.addRow(row);
            }
            return Optional.of(insertQuery.build().insertThroughPersistence(addOrUpdate.persistence));
        }
        return Optional.empty();
    }

    // The consumer is called only when the condition holds, and it adds rows through an
    // EcInsertNewRowOnly wrapping a fresh insert query for this table.
    public Optional<DataObject> do_insert(Consumer<EcInsertNewRowOnly<EcInsertQuery, Row, EcInsertDBOperation>> insertRow) throws DataAccessException {
        if (condition.get()) {
            final EcInsertQuery insertQuery = EcInsertQuery.into(addOrUpdate.tableName);
            insertRow.accept(new EcInsertNewRowOnly<>(insertQuery));
            return Optional.of(insertQuery.build().insertThroughPersistence(addOrUpdate.persistence));
        }
        return Optional.empty();
    }

}
