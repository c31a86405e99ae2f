/*
 * Stage reached after a join. It offers only a condition, which it adds to the shared update query
 * before moving on to the criteria stage, so a joined update always carries criteria.
 */
package com.me.devicemanagement.framework.server.util.query.predef.addorupdate;

import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaCreator;
import com.me.devicemanagement.framework.server.util.query.update.EcUpdateQuery;

import java.util.function.Consumer;

@SuppressWarnings({"rawtypes"})
public class AddOrUpdateAfterJoin {

    final AddOrUpdate addOrUpdate;

    public AddOrUpdateAfterJoin(final AddOrUpdate addOrUpdate) {
        this.addOrUpdate = addOrUpdate;
    }

    public AddOrUpdateAfterCriteria condition(final Consumer<CriteriaCreator<EcUpdateQuery>> criteriaModifier) {
        addOrUpdate.updateQuery.acceptCriteriaCreator(criteriaModifier);
        return new AddOrUpdateAfterCriteria(addOrUpdate);
    }

}
