/*
 * Stand-in for the Play Billing Library 1.x consume answer listener (com.android.billingclient.api.ConsumeResponseListener).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
