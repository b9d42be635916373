/*
 * Wraps one payload of type T; getData returns null when none was set.
 */
package com.dranolio.reading.model;

/**
 * Response envelope of the config and account APIs; only its data is read.
 */
public class ModeBase<T> {

    private T data;

    public T getData() {
        return data;
    }
}
