/*
 * Stage reached once criteria are set. try_update adds the column updates to the shared query and
 * runs the update at once through the chosen persistence. It passes the row count reported by that
 * update on to the next stage.
 */
package com.me.devicemanagement.framework.server.util.query.predef.addorupdate;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.util.query.basics.update.UpdateColumnOnly;
import com.me.devicemanagement.framework.server.util.query.update.EcUpdateQuery;

import java.util.function.Consumer;

@SuppressWarnings({"rawtypes"})
public class AddOrUpdateAfterCriteria {

    final AddOrUpdate addOrUpdate;

    public AddOrUpdateAfterCriteria(final AddOrUpdate addOrUpdate) {
        this.addOrUpdate = addOrUpdate;
    }

    // Builds the accumulated update query and runs it, returning the number of rows the
    // persistence reports as updated.
    private int executeUpdate() throws DataAccessException {
        return addOrUpdate.updateQuery.build().updateThroughPersistence(addOrUpdate.persistence);
    }

    /**
     * Everything works on DB operation. So, we will execute the update operation, eagerly
     * @param columnUpdater -
     * @throws DataAccessException DataAccessException
     */
    public AddOrUpdateAfterUpdate try_update(final Consumer<UpdateColumnOnly<EcUpdateQuery>> columnUpdater) throws DataAccessException {
        addOrUpdate.updateQuery.acceptColumnUpdater(columnUpdater);

        // The update runs here, before the caller decides what comes next, so the count is fixed
        // by the time a later stage decides whether to insert.
        final int updateCount = executeUpdate();
        return new AddOrUpdateAfterUpdate(addOrUpdate, updateCount);
    }

}
