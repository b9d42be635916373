/*
 * Wraps one possibly-null value in an object that is itself never null; get returns the value
 * unchanged.
 */
package com.dranolio.reading.utils;

/**
 * A non-null box, so an Rx stream can carry a value that may be null.
 */
public class ValueHolder<T> {

    private final T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
