/*
 * Stand-in for the Play Billing Library 1.x client (com.android.billingclient.api.BillingClient),
 * which is not served here. The store is the Play Store app on the device: its purchase screen is
 * another app, opened by an intent, and the purchases it keeps are the device's, so they outlive
 * a client. It answers UNPAID: a purchase flow ends in BillingResponse.ERROR and nothing is
 * bought. Only test code may switch it to paid with setPaidForTesting; each purchase is then a
 * new JSON signed (SHA1withRSA) with the key the test gives. Products are the ids asked, at a
 * plain price. Answers come on the main thread, as the library gives them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    private static final String TAG = "BillingClient";
    /** The store app's purchase screen. */
    public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** Owned, unconsumed purchases of the device's account, by sku. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static PrivateKey paidSigner;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Test code only: purchases are paid and signed with signer; null makes the store unpaid again. */
    public static synchronized void setPaidForTesting(PrivateKey signer) {
        paidSigner = signer;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Unlike the library, which binds to the Play Store's billing service and reports OK only
        // once that service answers, this marks the client ready at once and always reports OK;
        // onBillingServiceDisconnected is never called.
        ready = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener answer) {
        final int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        final List<SkuDetails> details = ready ? new ArrayList<SkuDetails>() : null;
        if (ready) {
            for (String sku : params.getSkusList()) {
                // Every asked id comes back as a product at the same fixed price, where the
                // library returns only products the store has for the app.
                details.add(new SkuDetails(sku, params.getSkuType(), "₩1,100", 1100000000L, "KRW", sku, ""));
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                answer.onSkuDetailsResponse(code, details);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(owned.values()));
        }
    }

    /** Opens the store's purchase screen; its outcome reaches the PurchasesUpdatedListener. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        String sku = params.getSku();
        int code;
        Purchase bought = null;
        synchronized (BillingClient.class) {
            if (owned.containsKey(sku)) {
                code = BillingResponse.ITEM_ALREADY_OWNED;
            } else if (paidSigner == null) {
                code = BillingResponse.ERROR;
            } else {
                bought = sign(sku);
                code = bought == null ? BillingResponse.ERROR : BillingResponse.OK;
                if (bought != null) {
                    owned.put(sku, bought);
                }
            }
        }
        if (code != BillingResponse.ITEM_ALREADY_OWNED) {
            try {
                activity.startActivity(new Intent(ACTION_PURCHASE_SCREEN).putExtra("sku", sku)
                        .putExtra("type", params.getSkuType()));
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no store app shows the purchase screen");
            }
        }
        final int answerCode = code;
        final List<Purchase> answer = bought == null ? null : Collections.singletonList(bought);
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(answerCode, answer);
            }
        });
        return code == BillingResponse.ITEM_ALREADY_OWNED ? code : BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener answer) {
        int code = ready ? BillingResponse.ITEM_NOT_OWNED : BillingResponse.SERVICE_DISCONNECTED;
        synchronized (BillingClient.class) {
            for (Purchase p : owned.values()) {
                if (ready && p.getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(p.getSku());
                    code = BillingResponse.OK;
                    break;
                }
            }
        }
        final int answerCode = code;
        main.post(new Runnable() {
            @Override
            public void run() {
                answer.onConsumeResponse(answerCode, purchaseToken);
            }
        });
    }

    private Purchase sign(String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", "");
            json.put("purchaseToken", UUID.randomUUID().toString());
            String data = json.toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(paidSigner);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return new Purchase(data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            Log.e(TAG, "could not sign the purchase", e);
            return null;
        }
    }
}
