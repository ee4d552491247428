package io.lorrerel.common;

/**
 * Answer of one call to the game's server, given on the main thread.
 */
public interface LorreRelNetworkListener<T> {
    void onSuccess(T data);

    void onFailure(LorreRelError error);
}
