package io.lorrerel.common;

/**
 * Exactly one outcome of checkAppStatus: maintenance, update, success or failure.
 */
public interface LorreRelAppStatusResultListener extends LorreRelAppStatusListener {
    void onSuccess();

    void onFailure(LorreRelError error);
}
