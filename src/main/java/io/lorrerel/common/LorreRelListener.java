package io.lorrerel.common;

/**
 * Answer of an SDK call that yields a value.
 */
public interface LorreRelListener<T> {
    void onSuccess(T result);

    void onFailure(LorreRelError error);
}
