package io.lorrerel.channel;

import io.lorrerel.common.LorreRelError;

/**
 * Answer of a channel call, which the user may also cancel.
 */
public interface LorreRelChannelListener<T> {
    void onSuccess(T result);

    void onFailure(LorreRelError error);

    void onCancel();
}
