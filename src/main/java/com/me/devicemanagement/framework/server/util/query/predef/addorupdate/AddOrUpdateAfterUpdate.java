package com.me.devicemanagement.framework.server.util.query.predef.addorupdate;

import java.util.function.Consumer;

/**
 * Holds the fixed count of one executed update. Every check below reads that same value.
 */
@SuppressWarnings({"rawtypes"})
public class AddOrUpdateAfterUpdate {

    private final AddOrUpdate addOrUpdate;
    private final int updateCount;

    public AddOrUpdateAfterUpdate(final AddOrUpdate addOrUpdate, final int updateCount) {
        this.addOrUpdate = addOrUpdate;
        this.updateCount = updateCount;
    }

    public boolean isAnyUpdated() {
        return updateCount > 0;
    }

    // A negative count makes both isAnyUpdated and isNothingUpdated false.
    public boolean isNothingUpdated() {
        return updateCount == 0;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    /**
     * Runs the code which must obey the other conditions. No actions can be applied with this
     * except run.
     * @param run -
     * @return AddOrUpdateAfterUpdate
     */
    public AddOrUpdateAfterUpdate do_(Runnable run) {
        run.run();
        return this;
    }

    /**
     * Runs the code which must obey the other conditions, with the update count as parameter
     * @param run -
     * @return AddOrUpdateAfterUpdate
     */
    public AddOrUpdateAfterUpdate do_(Consumer<Integer> run) {
        run.accept(updateCount);
        return this;
    }

    // The returned stage inserts into the same table through the same persistence, and only when
    // this check holds.
    public AddOrUpdateNext if_update_count_equals(final int count) {
        return new AddOrUpdateNext(addOrUpdate, () -> count == AddOrUpdateAfterUpdate.this.getUpdateCount());
    }

    public AddOrUpdateNext if_nothing_updated() {
        return new AddOrUpdateNext(addOrUpdate, AddOrUpdateAfterUpdate.this::isNothingUpdated);
    }

    // Ends the chain: it returns nothing, so no insert can follow this branch.
    public void if_updated(Consumer<Integer> updateCount) {
        if(isAnyUpdated()) {
            updateCount.accept(this.updateCount);
        }
    }

}
