package com.me.devicemanagement.framework.utility.number;

import java.util.Objects;

/**
 * A number of a given kind (Integer, Long ...) held as a value of its own type, so a setting can say which
 * numbers it takes; subclasses narrow the values allowed.
 */
public class NumberX<T extends Number> {

    private final T value;

    public NumberX(T value) {
        this.value = Objects.requireNonNull(value, "number");
    }

    public T get() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumberX && value.equals(((NumberX<?>) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
