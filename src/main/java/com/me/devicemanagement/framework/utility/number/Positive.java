package com.me.devicemanagement.framework.utility.number;

/**
 * A number greater than zero; IllegalArgumentException for zero or less.
 */
public class Positive<T extends Number> extends NumberX<T> {

    public Positive(T value) {
        super(value);
        if (value.doubleValue() <= 0) {
            throw new IllegalArgumentException("Not a positive number: " + value);
        }
    }
}
