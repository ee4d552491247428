/*
 * Connects the app's purchase interface to Google Play billing through BillingManager. When
 * billing setup finishes, UpdateListener loads SKU details into inventory for the store item ids
 * listed in the app's initialize data, and only then queries owned purchases. Every purchase, new
 * or left unconsumed, passes through doPurchase. doPurchase reports it to the server via
 * LorreRel.doPurchase and consumes it only after the server accepts it or answers 405. A
 * successful consume sends purchase info to the listener and then deletes the unique id that
 * purchase() saved in shared preferences under the product id.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.lorrerel.billing.BillingManager;

import java.util.ArrayList;
import java.util.List;

public class LorreRelBillingGoogle implements LorreRelBillingInterface {

    /**
     * Prefix of the shared-preference key that holds a purchase's unique id; "iap_" + "gem100"
     * gives "iap_gem100".
     */
    private final String SHARED_PREFIX = "iap_";

    private Activity activity;
    private BillingManager billingManager;
    /**
     * SKU details from the store. Null until the first successful query in
     * onBillingClientSetupFinished, then replaced by a fresh copy on each success.
     */
    private List<SkuDetails> inventory;
    /**
     * Cached conversion of inventory, handed out by getDetails.
     */
    private LorreRelPurchaseDetailList detailList;
    private final UpdateListener updateListener;
    /**
     * Set once billing setup finishes; it is only consulted for a warning in getDetails.
     */
    private boolean standby = false;
    /**
     * Receives purchase results and is checked for null before each use. With no listener, a
     * consumed purchase is announced by a dialog instead.
     */
    private LorreRelPurchaseListener listener;

    public LorreRelBillingGoogle(final Activity activity, String base64key, @NonNull LorreRelPurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;

        updateListener = new UpdateListener();
        // The manager reports setup, purchase updates, consumption and errors back through
        // updateListener.
        billingManager = new BillingManager(activity, base64key, updateListener);

        detailList = new LorreRelPurchaseDetailList();
    }

    public void onDestroy() {
        LorreRelLog.d("onDestroy");

        billingManager.destroy();
    }

    @Nullable
    @Override
    public LorreRelPurchaseDetailList getDetails() {
        // The warning does not stop the call; the current list is still returned.
        if (!standby) {
            LorreRelLog.w("google store is not standby yet. return will null");
        }

        // With no inventory yet, the current list is returned unchanged, empty on the first call
        // rather than null.
        if (inventory != null) {
            LorreRelLog.i("inventory - " + inventory.toString());

            //이전과 개수가 같다면 이전것 반환.
            if (inventory.size() == detailList.size()) {
                LorreRelLog.i("old detailList - " + detailList.toString());
                return detailList;
            }

            // Reached only when the counts differ, for example 0 cached and 3 loaded. The list is
            // then cleared and rebuilt from every SKU in inventory order.
            detailList.clear();
            for (SkuDetails skuDetails : inventory) {
                detailList.add(new LorreRelPurchaseDetailList.NChargeItem(
                        skuDetails.getSku(), skuDetails.getType(), skuDetails.getPrice(), skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode(),
                        skuDetails.getTitle(), skuDetails.getDescription()
                ));
            }

            LorreRelLog.i("new detailList - " + detailList.toString());
        }

        return detailList;
    }

    @Override
    public void purchase(@NonNull String productId, @Nullable String uniqueId) {
        LorreRelLog.d("purchase - " + productId + ", " + uniqueId);
        try {
            boolean isDuplicatedPurchase = false;
            // An earlier purchase of this product that still awaits consumption is finished first,
            // instead of starting a second purchase flow. Only the first matching purchase is
            // handled.
            Purchase.PurchasesResult res = billingManager.queryPurchasesOnCharge();
            if (res != null) {
                for (Purchase p : res.getPurchasesList()) {
                    LorreRelLog.d("remain purchase - " + p);
                    if (productId.equals(p.getSku())) {
                        isDuplicatedPurchase = true;
                        LorreRelLog.d("found remained purchase! try to consume");

                        // Resumes the server report and consume for that purchase. The uniqueId
                        // passed to this call is not stored on this path, so the one saved earlier
                        // for the product is used.
                        doPurchase(p);

                        break;
                    }
                }
            }

            if (!isDuplicatedPurchase) {
                LorreRelLog.d("don't have remain purchase. try new flow.");

                // Stored before the flow starts so that doPurchase and sendChargeInfo can read it
                // back by product id after the store replies. It is removed only after a
                // successful consume.
                LorreRelSharedPref.set(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", SHARED_PREFIX + productId, uniqueId);
                billingManager.initiatePurchaseFlow(productId, BillingClient.SkuType.INAPP);
            }
        } catch (Exception e) {
            LorreRelLog.e("purchase error", e);
            if (listener != null) {
                listener.onFailure(new LorreRelError(5000, "일시적인 오류가 발생했습니다. 현상이 지속할 경우 앱을 재실행해 주세요."));
            }
        }
    }

    @Override
    public void queryPurchases() {
        if(this.billingManager != null){
            this.billingManager.queryPurchases();
        }
    }

    /**
     * Reports a purchase to the server and consumes it only once the server answers. A consume in
     * turn leads to onConsumeFinished.
     */
    private void doPurchase(final Purchase purchase) {
        LorreRelLog.d("purchase - " + purchase.getOriginalJson());
        LorreRelLog.d("signature - " + purchase.getSignature());

        // Empty when no id is stored, for instance for an owned purchase found at setup that was
        // not started through purchase().
        String sharedUniqId = LorreRelSharedPref.get(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", SHARED_PREFIX + purchase.getSku(), "");
        LorreRelLog.d("sharedUniqueId : " + sharedUniqId);


        String currency = "";
        double price = 0;

        // getDetails also refreshes detailList as a side effect. The price is the raw micros
        // amount (1200000000 for a price of 1200). It stays 0, with an empty currency, when the
        // SKU is not in inventory.
        if (getDetails() != null && inventory != null) {
            for (SkuDetails d : inventory) {
                if (d.getSku().equals(purchase.getSku())) {
                    currency = d.getPriceCurrencyCode();
                    price = d.getPriceAmountMicros();
                    break;
                }
            }
        }

        LorreRel.getInstance().doPurchase(LorreRelPaymentType.GOOGLE, purchase.getSku(), sharedUniqId, purchase.getOrderId(), purchase.getPurchaseToken(),
                purchase.getSignature(), purchase.getOriginalJson(), price, currency, new LorreRelListener<String>() {
                    @Override
                    public void onSuccess(String url) {
                        // Consumption starts only after the server accepts the purchase. A
                        // purchase the server rejected therefore stays unconsumed, and the next
                        // purchase() of the same product picks it up again.
                        billingManager.consumeAsync(purchase);
                    }

                    @Override
                    public void onFailure(LorreRelError err) {
                        // Code 405 from the server is handled like success and the purchase is
                        // consumed. Any other error leaves it unconsumed and goes to the listener.
                        if (err.getCode() == 405) {
                            LorreRelLog.i("provide item was failed in server. Consume the purchase in client because of processing it in server.");
                            billingManager.consumeAsync(purchase);
                            return;
                        }

                        if (listener != null)
                            listener.onFailure(err);
                    }
                });
    }

    /**
     * Builds the purchase info for the listener after a successful consume; with no listener
     * nothing is built.
     */
    private void sendChargeInfo(Purchase purchase) {
        if (listener != null) {
            String pCurrency = "";
            long pPrice = 0;
            String pName = "";

            // Needs loaded inventory. Without it only a warning is logged, and the listener hears
            // nothing for this purchase.
            if (getDetails() != null && inventory != null) {
                for (SkuDetails d : inventory) {
                    if (d.getSku().equals(purchase.getSku())) {
                        pCurrency = d.getPriceCurrencyCode();
                        pName = d.getTitle();
                        pPrice = d.getPriceAmountMicros();
                        break;
                    }
                }
                // Read here before onConsumeFinished removes the key, which is why that removal
                // comes after this call.
                String sharedUniqId = LorreRelSharedPref.get(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", SHARED_PREFIX + purchase.getSku(), "");
                LorreRelPurchaseInfo lorreRelPurchaseInfo = new LorreRelPurchaseInfo(sharedUniqId, purchase.getSignature(), purchase.getOriginalJson());
                lorreRelPurchaseInfo.setOrderId(purchase.getOrderId());
                lorreRelPurchaseInfo.setCurrency(pCurrency);
                lorreRelPurchaseInfo.setProductName(pName);
                // Micros are divided in long arithmetic, which drops the fraction: 1200000000
                // gives "1200" and 1500000 gives "1". A zero price leaves the field unset.
                if (pPrice != 0) {
                    lorreRelPurchaseInfo.setPrice(pPrice / 1000000 + "");
                }
                lorreRelPurchaseInfo.setProductId(purchase.getSku());
                listener.onSuccess(lorreRelPurchaseInfo);
            } else {
                LorreRelLog.w("getDetails is null. Can't send a purchaseInfoListener");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Receives BillingManager callbacks and drives the sequence of setup, SKU query, purchase
     * query and consume.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            LorreRelLog.d("onBillingClientSetupFinished");
            // Set before the SKU query, so standby is true even while inventory is still null.
            standby = true;

            try {
                List<String> skuList = new ArrayList<>();
                // Any failure reading the item list from the initialize data lands in the catch
                // below and leaves inventory null.
                for (InitializeQuery.Google item : LorreRel.getInstance().initializeData.initialize().itemlist().google()) {
                    skuList.add(item.store_item_id());
                }

                LorreRelLog.d("skuList - " + skuList.toString());

                billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                                    // A non-OK response or a null list leaves inventory untouched
                                    // and skips the purchase query.
                                    inventory = new ArrayList<>(skuDetailsList);

                                    LorreRelLog.d(inventory.toString());
                                    // Owned purchases are queried only after inventory is set, so
                                    // doPurchase can attach price and currency to each one.
                                    billingManager.queryPurchases();
                                }
                            }
                        });
            } catch (Exception e) {
                LorreRelLog.e("query sku error!", e);
            }
        }

        @Override
        public void onConsumeFinished(Purchase purchase, int result) {
            LorreRelLog.d("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result == BillingClient.BillingResponse.OK) {
                LorreRelLog.d("Consumption successful. Provisioning.");

                // With no listener, the user still learns of a recovered purchase through a
                // dialog. runOnUiThread shows it on the UI thread whichever thread delivers this
                // callback.
                if (listener == null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                new AlertDialog.Builder(activity)
                                        .setMessage("정상처리 되지 않은 결제 건이 있어 재지급 요청했습니다.")
                                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                            } catch (Exception e) {
                                LorreRelLog.e("", e);
                            }
                        }
                    });
                }
                // Info is sent before the stored unique id is removed, because sendChargeInfo
                // reads that id.
                sendChargeInfo(purchase);
                LorreRelSharedPref.remove(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", SHARED_PREFIX + purchase.getSku());
            } else if (listener != null) {
                // A failed consume keeps the stored id, so a later retry of the same purchase
                // still finds it.
                listener.onFailure(new LorreRelError(5003, "comsume error. code(" + result + ")"));
            }
            LorreRelLog.d("End consumption flow.");
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            LorreRelLog.d("onPurchasesUpdated");

            // Each purchase goes to doPurchase, which reports it to the server before any consume.
            for (Purchase p : purchaseList) {
                LorreRelLog.d("try consume");
                doPurchase(p);
            }
        }

        @Override
        public void onBillingError(int errorcode) {
            LorreRelLog.d("onBillingError - " + errorcode);

            if (listener != null) {
                String errorMessage;
                // Known response codes get specific user-facing texts; any other code gets a
                // generic text with the numeric code appended.
                switch (errorcode) {
                    case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                        errorMessage = "해당 아이템이 존재 하지 않습니다.";
                        break;
                    case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                        errorMessage = "정상처리 되지 않은 구매 내역이 존재합니다. 앱을 재 실행 해주세요.";
                        break;
                    case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                        errorMessage = "해당 아이템을 소유하고 있지 않습니다.";
                        break;
                    case BillingClient.BillingResponse.USER_CANCELED:
                        errorMessage = "결제를 취소 했습니다.";
                        break;
                    default:
                        errorMessage = "결제 오류가 발생했습니다. code(" + errorcode + ")";
                        break;
                }

                // A user cancel goes to onCancel and its message is not used; every other code
                // becomes error 5000.
                if (errorcode == BillingClient.BillingResponse.USER_CANCELED) {
                    listener.onCancel();
                } else {
                    listener.onFailure(new LorreRelError(5000, errorMessage));
                }
            }
        }
    }
}
