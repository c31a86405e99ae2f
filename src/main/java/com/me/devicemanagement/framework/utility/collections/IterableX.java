/*
 * Adds a forEach variant whose consumer may throw a checked exception of type X. The exception
 * leaves the loop at the failing element, so the remaining elements are skipped.
 */
package com.me.devicemanagement.framework.utility.collections;

import com.me.devicemanagement.framework.utility.function.ThrowableConsumer;

import java.util.Objects;

public interface IterableX<T> extends Iterable<T>{
    default <X extends Exception> void forEachX(ThrowableConsumer<? super T,X> consumer) throws X {
        Objects.requireNonNull(consumer);
        for (T t : this) {
            consumer.accept(t);
        }
    }
}
