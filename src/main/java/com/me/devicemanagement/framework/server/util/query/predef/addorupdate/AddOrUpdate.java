/*
 * Starts an add-or-update chain for one table. The constructor creates an EcUpdateQuery for that
 * table and keeps the persistence it will run through. Both join and condition write into that one
 * shared query and pass this same object on to the next stage. The later stages read these
 * package-visible fields to run the update and, when needed, an insert into the same table.
 */
package com.me.devicemanagement.framework.server.util.query.predef.addorupdate;

import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaCreator;
import com.me.devicemanagement.framework.server.util.query.basics.join.JoinTableOnly;
import com.me.devicemanagement.framework.server.util.query.update.EcUpdateQuery;

import java.util.function.Consumer;

@SuppressWarnings({"rawtypes"})
public class AddOrUpdate {

    final String tableName;
    final EcUpdateQuery updateQuery;
    final Persistence persistence;

    public AddOrUpdate(final String tableName, final Persistence persistence) {
        this.tableName = tableName;
        this.updateQuery = EcUpdateQuery.into(tableName);
        this.persistence = persistence;
    }

    // The join stage it returns only offers condition, so a join is always followed by criteria
    // before any update can run.
    public AddOrUpdateAfterJoin join(final Consumer<JoinTableOnly<EcUpdateQuery>> join) {
        updateQuery.acceptJoinAdder(join);
        return new AddOrUpdateAfterJoin(this);
    }

    public AddOrUpdateAfterCriteria condition(final Consumer<CriteriaCreator<EcUpdateQuery>> criteria) {
        updateQuery.acceptCriteriaCreator(criteria);
        return new AddOrUpdateAfterCriteria(this);
    }

}
