package com.me.devicemanagement.framework.utility.datatype.auto;

import java.util.function.Predicate;

/**
 * A count that starts at a number and goes up by one for each item, of the items it is given, that meets the
 * condition: AutoIncrement.from(0).over(items).on(condition).get().
 */
public class AutoIncrement<E> {

    private final int start;
    private final E[] items;
    private Predicate<? super E> condition = item -> true;

    private AutoIncrement(int start, E[] items) {
        this.start = start;
        this.items = items;
    }

    /** A count starting at the number, over no items yet. */
    public static AutoIncrement<Object> from(int start) {
        return new AutoIncrement<>(start, new Object[0]);
    }

    /** The same start, counting over these items (every one, until a condition is given). */
    public <X> AutoIncrement<X> over(X[] items) {
        return new AutoIncrement<>(start, items == null ? null : items.clone());
    }

    /** Counts only the items that meet the condition. */
    public AutoIncrement<E> on(Predicate<? super E> condition) {
        this.condition = condition;
        return this;
    }

    /** The start plus the number of items meeting the condition. */
    public Integer get() {
        int count = start;
        if (items != null) {
            for (E item : items) {
                if (condition.test(item)) {
                    count++;
                }
            }
        }
        return count;
    }
}
