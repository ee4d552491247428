package io.lorrerel.common;

/**
 * Outcome of a purchase: done, failed or cancelled by the user.
 */
public interface LorreRelPurchaseListener<T> {
    void onSuccess(T result);

    void onFailure(LorreRelError error);

    void onCancel();
}
