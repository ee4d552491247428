package io.lorrerel.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.lorrerel.common.LorreRelLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper over the Play billing client. It connects at once and reports the setup to the
 * BillingUpdatesListener. Purchases reach the listener only when their signature (SHA1withRSA)
 * checks against the app's public key; store errors reach onBillingError. A request made while the
 * connection is down reconnects first.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * What the owner of the billing hears: the setup, verified purchases, store errors and the
     * end of each consumption.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(Purchase purchase, int result);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onBillingError(int errorCode);
    }

    private final Activity activity;
    private final String base64PublicKey;
    private final BillingUpdatesListener listener;
    private BillingClient billingClient;
    private boolean serviceConnected;

    public BillingManager(Activity activity, String base64PublicKey, BillingUpdatesListener listener) {
        this.activity = activity;
        this.base64PublicKey = base64PublicKey;
        this.listener = listener;

        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                listener.onBillingClientSetupFinished();
            }
        });
    }

    public void querySkuDetailsAsync(final String skuType, final List<String> skuList, final SkuDetailsResponseListener answer) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
                billingClient.querySkuDetailsAsync(params, answer);
            }
        });
    }

    /**
     * Reports the owned purchases through onPurchasesUpdated.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result.getResponseCode() != BillingClient.BillingResponse.OK) {
                    LorreRelLog.w("queryPurchases failed - " + result.getResponseCode());
                    return;
                }
                onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
            }
        });
    }

    /**
     * The owned purchases whose signature checks, answered at once; null while not connected.
     */
    public Purchase.PurchasesResult queryPurchasesOnCharge() {
        if (billingClient == null || !serviceConnected) {
            return null;
        }
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() != BillingClient.BillingResponse.OK) {
            return null;
        }
        return new Purchase.PurchasesResult(result.getResponseCode(), verified(result.getPurchasesList()));
    }

    /**
     * Starts the store's purchase screen; the outcome comes back through onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(final String skuId, final String skuType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build();
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    public void consumeAsync(final Purchase purchase) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String purchaseToken) {
                        listener.onConsumeFinished(purchase, responseCode);
                    }
                });
            }
        });
    }

    public void destroy() {
        LorreRelLog.d("Destroying the billing manager.");
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        billingClient = null;
        serviceConnected = false;
    }

    /**
     * The store's answer to a purchase flow or a purchase query. Purchases with a signature that
     * does not check are dropped and stay owned.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            listener.onPurchasesUpdated(verified(purchases));
        } else {
            LorreRelLog.w("onPurchasesUpdated - resultCode: " + responseCode);
            listener.onBillingError(responseCode);
        }
    }

    private List<Purchase> verified(List<Purchase> purchases) {
        List<Purchase> verified = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (RsaVerifier.verify(SIGNATURE_ALGORITHM, base64PublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                verified.add(purchase);
            } else {
                LorreRelLog.w("Got a purchase with an invalid signature - " + purchase);
            }
        }
        return verified;
    }

    private void startServiceConnection(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                LorreRelLog.d("Setup finished. Response code: " + responseCode);
                if (responseCode == BillingClient.BillingResponse.OK && billingClient != null) {
                    serviceConnected = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                serviceConnected = false;
            }
        });
    }

    /**
     * Runs the request now, or after a reconnection when the connection is down. Nothing runs
     * after destroy.
     */
    private void executeServiceRequest(Runnable request) {
        if (billingClient == null) {
            LorreRelLog.w("billing client was destroyed");
            return;
        }
        if (serviceConnected) {
            request.run();
        } else {
            startServiceConnection(request);
        }
    }
}
