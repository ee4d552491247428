package io.lorrerel.common;

/**
 * Answer of an SDK call that yields no value.
 */
public interface LorreRelCommonListener {
    void onSuccess();

    void onFailure(LorreRelError error);
}
