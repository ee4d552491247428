/*
 * Stand-in for the ONE store in-app purchase API v5 result codes (com.onestore.iap.api.IapResult).
 */
package com.onestore.iap.api;

/**
 * Unlike ONE store's IapResult, this stub holds only six of its result codes.
 */
public enum IapResult {
    RESULT_OK(0, "Success"),
    RESULT_USER_CANCELED(1, "The user canceled the payment"),
    RESULT_ERROR(6, "The payment was not made"),
    RESULT_ITEM_ALREADY_OWNED(7, "The item is already owned"),
    RESULT_ITEM_NOT_OWNED(8, "The item is not owned"),
    RESULT_NEED_LOGIN(10, "The store needs the user to log in");

    private final int code;
    private final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name() + "(" + code + "): " + description;
    }
}
