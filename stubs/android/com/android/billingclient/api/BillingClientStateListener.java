/*
 * Stand-in for the Play Billing Library 1.x connection state listener (com.android.billingclient.api.BillingClientStateListener).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
