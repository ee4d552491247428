/*
 * Stand-in for the ONE store in-app purchase client, API v5 (com.onestore.iap.api.PurchaseClient),
 * which is not served here. The store is the ONE store service app: its purchase and login
 * screens are another app, started for a result, and its answer comes back through
 * handlePurchaseData / handleLoginData; the purchases it keeps are the device's, so they outlive a
 * client. It answers UNPAID: a purchase flow ends in IapResult.RESULT_ERROR and nothing is bought.
 * Only test code may switch it to paid with setPaidForTesting; each purchase is then a new JSON
 * signed (SHA512withRSA) with the key the test gives. Products are the ids asked, at a plain
 * price. Answers come on the main thread.
 */
package com.onestore.iap.api;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PurchaseClient {
    private static final String TAG = "PurchaseClient";
    /** The store app's purchase and login screens. */
    public static final String ACTION_PURCHASE_SCREEN = "com.onestore.iap.PURCHASE";
    public static final String ACTION_LOGIN_SCREEN = "com.onestore.iap.LOGIN";
    private static final String ACTION_UPDATE_OR_INSTALL = "com.onestore.iap.UPDATE_OR_INSTALL";
    private static final String EXTRA_PURCHASE_DATA = "purchaseData";
    private static final String EXTRA_SIGNATURE = "purchaseSignature";
    private static final String EXTRA_RESPONSE = "responseCode";

    /** Owned, unconsumed purchases of the device's account, by product id. */
    private static final Map<String, PurchaseData> owned = new LinkedHashMap<>();
    private static PrivateKey paidSigner;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ServiceConnectionListener connection;
    private PurchaseFlowListener pendingPurchase;
    private LoginFlowListener pendingLogin;

    public interface ErrorListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryProductsListener extends ErrorListener {
        void onSuccess(List<ProductDetail> productDetails);
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface LoginFlowListener extends ErrorListener {
        void onSuccess();
    }

    /**
     * The public key is ignored, so no purchase signature is ever verified, unlike ONE store's
     * client, which checks each purchase against this key.
     */
    public PurchaseClient(Context context, String base64PublicKey) {
        this.context = context;
    }

    /** Test code only: purchases are paid and signed with signer; null makes the store unpaid again. */
    public static synchronized void setPaidForTesting(PrivateKey signer) {
        paidSigner = signer;
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
        try {
            activity.startActivity(new Intent(ACTION_UPDATE_OR_INSTALL));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no store app to update or install");
        }
    }

    /**
     * Unlike ONE store's client, which binds to the store service and can answer
     * onErrorNeedUpdateException when the store app is not installed or too old, this stub binds
     * nothing and always posts onConnected.
     */
    public void connect(final ServiceConnectionListener listener) {
        connection = listener;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void terminate() {
        connection = null;
    }

    /**
     * Always succeeds once connected and ignores apiVersion, as every call here does; ONE store's
     * client asks the store whether billing is supported.
     */
    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        answer(listener, new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    public void queryProductsAsync(int apiVersion, ArrayList<String> productIdList, String productType,
                                   final QueryProductsListener listener) {
        final List<ProductDetail> details = new ArrayList<>();
        for (String productId : productIdList) {
            // Unlike the store, which looks its products up, each id asked becomes a product,
            // unknown ids included, priced "1100" and titled with its own id.
            details.add(new ProductDetail(productId, productType, "1100", productId));
        }
        answer(listener, new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(details);
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        final List<PurchaseData> purchases;
        synchronized (PurchaseClient.class) {
            purchases = new ArrayList<>(owned.values());
        }
        answer(listener, new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(purchases, productType);
            }
        });
    }

    /** Opens the store's purchase screen; its answer is read by handlePurchaseData. */
    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String developerPayload,
                                        String gameUserId, boolean promotionApplicable, PurchaseFlowListener listener) {
        if (connection == null) {
            answer(listener, null);
            return;
        }
        pendingPurchase = listener;
        startScreen(activity, new Intent(ACTION_PURCHASE_SCREEN).putExtra("productId", productId), requestCode);
        // The answer is made here and posted straight to handlePurchaseData, whether or not the
        // screen opened, where ONE store answers only once the user finishes its screen.
        final Intent result = new Intent();
        IapResult code = IapResult.RESULT_OK;
        synchronized (PurchaseClient.class) {
            PurchaseData bought = null;
            if (owned.containsKey(productId)) {
                code = IapResult.RESULT_ITEM_ALREADY_OWNED;
            } else if (paidSigner == null || (bought = sign(productId, developerPayload)) == null) {
                code = IapResult.RESULT_ERROR;
            } else {
                owned.put(productId, bought);
                result.putExtra(EXTRA_PURCHASE_DATA, bought.getPurchaseData())
                        .putExtra(EXTRA_SIGNATURE, bought.getSignature());
            }
        }
        result.putExtra(EXTRA_RESPONSE, code.name());
        main.post(new Runnable() {
            @Override
            public void run() {
                handlePurchaseData(result);
            }
        });
    }

    /** Reads the purchase screen's answer and gives it to the waiting purchase flow. */
    public boolean handlePurchaseData(Intent data) {
        PurchaseFlowListener listener = pendingPurchase;
        if (data == null || listener == null) {
            return false;
        }
        pendingPurchase = null;
        IapResult code = IapResult.valueOf(data.getStringExtra(EXTRA_RESPONSE));
        if (code != IapResult.RESULT_OK) {
            listener.onError(code);
            return true;
        }
        try {
            listener.onSuccess(new PurchaseData(data.getStringExtra(EXTRA_PURCHASE_DATA), data.getStringExtra(EXTRA_SIGNATURE)));
        } catch (Exception e) {
            listener.onError(IapResult.RESULT_ERROR);
        }
        return true;
    }

    /** Opens the store's login screen; its answer is read by handleLoginData. */
    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        if (connection == null) {
            answer(listener, null);
            return;
        }
        pendingLogin = listener;
        startScreen(activity, new Intent(ACTION_LOGIN_SCREEN), requestCode);
        // Login succeeds at once, without waiting for the store's login screen.
        main.post(new Runnable() {
            @Override
            public void run() {
                handleLoginData(new Intent());
            }
        });
    }

    public boolean handleLoginData(Intent data) {
        LoginFlowListener listener = pendingLogin;
        if (data == null || listener == null) {
            return false;
        }
        pendingLogin = null;
        listener.onSuccess();
        return true;
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        final boolean consumed;
        synchronized (PurchaseClient.class) {
            PurchaseData own = owned.get(purchaseData.getProductId());
            consumed = own != null && own.getPurchaseId().equals(purchaseData.getPurchaseId());
            if (consumed) {
                owned.remove(purchaseData.getProductId());
            }
        }
        answer(listener, new Runnable() {
            @Override
            public void run() {
                if (consumed) {
                    listener.onSuccess(purchaseData);
                } else {
                    listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
                }
            }
        });
    }

    /** Posts the answer, or onErrorRemoteException when the client is not connected to the store. */
    private void answer(final ErrorListener listener, final Runnable success) {
        final boolean connected = connection != null;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (connected && success != null) {
                    success.run();
                } else {
                    listener.onErrorRemoteException();
                }
            }
        });
    }

    private void startScreen(Activity activity, Intent screen, int requestCode) {
        try {
            activity.startActivityForResult(screen, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no store app shows " + screen.getAction());
        }
    }

    private PurchaseData sign(String productId, String developerPayload) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "ONE-" + UUID.randomUUID());
            json.put("packageName", context.getPackageName());
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseId", UUID.randomUUID().toString());
            json.put("developerPayload", developerPayload);
            json.put("purchaseState", 0);
            json.put("recurringState", 0);
            String data = json.toString();
            Signature signer = Signature.getInstance("SHA512withRSA");
            signer.initSign(paidSigner);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return new PurchaseData(data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            Log.e(TAG, "could not sign the purchase", e);
            return null;
        }
    }
}
