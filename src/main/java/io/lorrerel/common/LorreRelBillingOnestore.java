/*
 * Connects to the ONE store in-app billing service as soon as it is built, and with no further
 * calls checks billing support, loads product details for the item ids in the LorreRel initialize
 * data, and replays purchases that were never consumed. New payments start in purchase, which
 * first looks for an unconsumed purchase of the same product before opening the store's payment
 * screen. The host activity must pass its activity results to onActivityResult so the store's flow
 * listeners receive them. Each verified purchase, new or recovered, goes through doPurchase and
 * consumeItem, then reaches the listener through sendChargeInfo, which reads product details from
 * the shared inventory list. Errors go to the listener with code 5000 and cancellations go to
 * onCancel, while an outdated store app only opens the store's update or install flow.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import io.lorrerel.billing.onestore.Security;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter between the ONE store IAP client and the LorreRel purchase listener. After construction
 * the chain runs on its own: connect, billing check, product query, then recovery of unconsumed
 * purchases. Every purchase goes through signature check, then LorreRel server, then consume, then
 * the listener.
 */
public class LorreRelBillingOnestore implements LorreRelBillingInterface {
    /**
     * Request codes handed to the store's purchase and login screens; onActivityResult switches on
     * them, so they must differ from each other, and a result carrying any other code is ignored.
     */
    private static final int PURCHASE_REQUEST_CODE = 2001;
    private static final int LOGIN_REQUEST_CODE = 1001;

    /**
     * The single client for every store call; it is connected in the constructor and released by
     * onDestroy through terminate.
     */
    private final PurchaseClient mPurchaseClient;
    /**
     * Receives every outcome: onSuccess with a purchase info, onFailure, or onCancel. The
     * constructor requires it to be non-null, yet each callback below still checks for null before
     * using it.
     */
    private LorreRelPurchaseListener listener;
    /**
     * Used to build the client, launch the purchase and login screens, show dialogs on the UI
     * thread and start the update flow.
     */
    private Activity activity;
    /**
     * Created empty here and refilled in place by getDetails, so getDetails never returns null and
     * callers may keep the same instance.
     */
    private LorreRelPurchaseDetailList detailList;

    /**
     * Throws IllegalStateException before any field is set when either the verification helper or
     * the store client class is missing at runtime. Instance field initializers run before this
     * body, so the listener objects below already exist when connect is called last and its
     * callback arrives.
     */
    public LorreRelBillingOnestore(Activity activity, String base64PublicKey, @NonNull LorreRelPurchaseListener listener) {
        if (!LorreRelUtils.hasClass("io.lorrerel.billing.onestore.Security") || !LorreRelUtils.hasClass("com.onestore.iap.api.PurchaseClient")) {
            throw new IllegalStateException("Not found Onestore library. Did you import AAR?");
        }

        this.activity = activity;
        this.listener = listener;

        // The same key goes to Security, which checks every signature in this class, and to the
        // client.
        Security.setPublicKey(base64PublicKey);

        mPurchaseClient = new PurchaseClient(activity, base64PublicKey);
        detailList = new LorreRelPurchaseDetailList();

        mPurchaseClient.connect(mServiceConnectionListener);
    }

    /**
     * terminate closes the connection opened in the constructor; connect is called nowhere else,
     * so this object cannot reconnect after onDestroy.
     */
    @Override
    public void onDestroy() {
        LorreRelLog.d("onDestroy");

        if (mPurchaseClient == null) {
            LorreRelLog.d("PurchaseClient is not initialized");
            return;
        }

        mPurchaseClient.terminate();
    }

    /**
     * Returns the same detailList each time and rebuilds it from inventory only when the two sizes
     * differ. Example: after a product query returns 3 products, the first call finds 0 entries,
     * clears the list and adds 3 items; later calls see 3 == 3 and return the cached list. Before
     * a product query succeeds, inventory is null and the empty list is returned.
     */
    @Override
    public LorreRelPurchaseDetailList getDetails() {
        // standby only affects this warning; the method runs the same way either way.
        if(!standby) {
            LorreRelLog.w("one store is not standby yet. return will null");
        }

        if(inventory != null) {
            LorreRelLog.i("inventory - " + inventory.toString());
            // Size is the only freshness test, so a new inventory with the same number of products
            // but different contents keeps the old items.
            if(inventory.size() == detailList.size()) {
                LorreRelLog.i("old detailList - " + detailList.toString());
                return detailList;
            } else {
                detailList.clear();
                for(ProductDetail detail : inventory) {
                    // The price stays the store's string here, while doPurchase parses it as a
                    // double.
                    LorreRelPurchaseDetailList.NChargeItem detailItem = new LorreRelPurchaseDetailList.NChargeItem(detail.getProductId(), detail.getType(), detail.getPrice(), detail.getTitle());
                    detailList.add(detailItem);
                }
                LorreRelLog.i("new detailList - " + detailList.toString());
            }
        }
        return detailList;
    }

    /**
     * Runs the same pending-purchase query as the startup chain, so each unconsumed in-app
     * purchase is verified, sent to the server, consumed and reported again; results come only
     * through the listener.
     */
    @Override
    public void queryPurchases() {
        loadPurchase(IapEnum.ProductType.IN_APP);
    }

    /**
     * Set to true once the store confirms billing support. It is never reset, and only getDetails
     * reads it, to log a warning.
     */
    private boolean standby;

    /**
     * Before charging, asks the store for unconsumed in-app purchases; if one for the same
     * productId passes signature verification, that one goes to doPurchase instead of a new
     * payment. Only when none matches does it open the store's payment screen, whose result
     * returns through onActivityResult and mPurchaseFlowListener. uniqueId is forwarded unchanged
     * to that purchase flow.
     */
    @Override
    public void purchase(@NonNull final String productId, @Nullable final String uniqueId) {
        LorreRelLog.d("purchase - " + productId + ", " + uniqueId);

        // Reported as a failure so the caller still gets exactly one outcome for this call.
        if (mPurchaseClient == null) {
            LorreRelLog.d("PurchaseClient is not initialized");
            if(listener != null) {
                listener.onFailure(new LorreRelError(5000, "PurchaseClient is not initialized"));
            }
            return;
        }

        /**
         * Consume 처리가 되지 않은 같은 상품의 결재건이 있는지 먼저 조회
         */
        mPurchaseClient.queryPurchasesAsync(
                5, IapEnum.ProductType.IN_APP.getType(),
                new PurchaseClient.QueryPurchaseListener() {
                    // Only the first matching purchase that verifies is replayed, and a matching
                    // purchase with a bad signature is skipped while the loop keeps looking.
                    // Example: with pending purchases for a and b, purchase("b") replays b and
                    // returns without opening the payment screen, leaving a for the next
                    // loadPurchase.
                    @Override
                    public void onSuccess(List<PurchaseData> purchaseList, String productType) {
                        LorreRelLog.d("queryPurchasesAsync onSuccess, " + purchaseList.toString());
                        boolean purchaseSuccess = false;

                        if (purchaseList != null) {
                            // A result for any type other than in-app counts as having no pending
                            // purchase, so a new payment flow starts.
                            if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                                for (PurchaseData purchaseData : purchaseList) {
                                    if(productId.equals(purchaseData.getProductId())) {
                                        if (Security.verifyPurchase(purchaseData.getPurchaseData(), purchaseData.getSignature())) {
                                            doPurchase(purchaseData);
                                            purchaseSuccess = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if(purchaseSuccess) {
                            //퍼체이스 성공 했다면 처리 끝
                            return;
                        }

                        // Reached when the list is null or empty, and also when no entry both
                        // matched productId and verified.
                        LorreRelLog.d("don't have remain purchase. try new flow.");
                        //남아있는 구매가 없다면 새로운 결재 플로우 진행
                        mPurchaseClient.launchPurchaseFlowAsync(5, activity, PURCHASE_REQUEST_CODE,
                                productId, "", IapEnum.ProductType.IN_APP.getType(), uniqueId, "", false, mPurchaseFlowListener);
                    }
                    @Override
                    public void onError(IapResult result) {
                        LorreRelLog.d("queryPurchasesAsync onError, " + result.toString());
                        // A login-required error leads to a yes/no dialog. Answering yes starts
                        // the store login, whose result goes to mLoginFlowListener; this purchase
                        // is not resumed automatically.
                        if (IapResult.RESULT_NEED_LOGIN == result) {
                            loadLoginFlow();
                        } else if (IapResult.RESULT_USER_CANCELED == result) {
                            if(listener != null) {
                                listener.onCancel();
                            }
                        } else {
                            if(listener != null) {
                                listener.onFailure(new LorreRelError(5000, result.getDescription()));
                            }
                        }
                    }
                    @Override
                    public void onErrorRemoteException() {
                        LorreRelLog.d("queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                        if(listener != null) {
                            listener.onFailure(new LorreRelError(5000, "원스토어 서비스와 연결을 할 수 없습니다"));
                        }
                    }
                    @Override
                    public void onErrorSecurityException() {
                        LorreRelLog.d("queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                        if(listener != null) {
                            listener.onFailure(new LorreRelError(5000, "비정상 앱에서 결제가 요청되었습니다"));
                        }
                    }
                    // No listener callback is made here; the caller only sees the store's update
                    // screen, and the same holds for every NeedUpdate callback in this class.
                    @Override
                    public void onErrorNeedUpdateException() {
                        LorreRelLog.d("queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                        updateOrInstallOneStoreService();
                    }
                });
    }

    /**
     * Product details from the last successful product query. While it is null, doPurchase sends
     * price 0 with an empty currency, and sendChargeInfo returns without calling the listener.
     */
    private List<ProductDetail> inventory;

    /**
     * Start of the startup chain: a successful connection leads to the billing check.
     * onDisconnected only logs, and nothing in this class reconnects afterwards.
     */
    PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
        @Override
        public void onConnected() {
            // 원스토어 서비스와 연결 성공, 인앱결제 가능 확인
            LorreRelLog.d("Service connected");
            checkBillingSupportedAndLoadPurchases();
        }

        @Override
        public void onDisconnected() {
            LorreRelLog.d("Service disconnected");
        }

        @Override
        public void onErrorNeedUpdateException() {
            LorreRelLog.d("connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            updateOrInstallOneStoreService();
        }
    };

    /**
     * 결재 가능 한지에 대한 체크 이후, 가능하다면 결재 이력을 조회 한다
     * 조회시에는 단건 결재에 대한 결과만 요청 한다
     */
    PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {
        // Marks standby, then asks the store about the product ids taken from the initialize data.
        // Every outcome of that product query ends in loadPurchase, so recovered purchases see
        // inventory already filled whenever the query succeeded, and pending purchases are still
        // recovered when it failed.
        @Override
        public void onSuccess() {
            // 원스토어에서 결제 가능 확인 성공
            // 결제가능한 아이템 리스트 조회
            LorreRelLog.d("isBillingSupportedAsync onSuccess");
            standby = true;
            try {
                final ArrayList<String> skuList = new ArrayList<>();

                // Product ids come from the LorreRel initialize data. If reading it throws, the
                // catch below only logs, and neither products nor pending purchases are loaded on
                // this connection.
                for (InitializeQuery.One one : LorreRel.getInstance().initializeData.initialize().itemlist().one()) {
                    skuList.add(one.store_item_id());
                }
                LorreRelLog.d("skuList - " + skuList.toString());

                // Only the in-app type is requested, the same type every purchase query in this
                // class uses.
                mPurchaseClient.queryProductsAsync(5, skuList, IapEnum.ProductType.IN_APP.getType(), new PurchaseClient.QueryProductsListener() {
                    @Override
                    public void onSuccess(List<ProductDetail> productDetails) {
                        if(productDetails != null) {
                            // A fresh list replaces any earlier inventory; when productDetails is
                            // null, the previous inventory, if any, is kept.
                            inventory = new ArrayList<>(productDetails);
                            LorreRelLog.d(inventory.toString());
                        }
                        loadPurchase(IapEnum.ProductType.IN_APP);
                    }
                    @Override
                    public void onError(IapResult result) {
                        LorreRelLog.e(result.toString());
                        //디바이스의 네트워크 문제등으로 에러가 발생되어도 복구를 위해서는 loadPurchase를 호출 해야한다
                        loadPurchase(IapEnum.ProductType.IN_APP);
                    }
                    @Override
                    public void onErrorRemoteException() {
                        //디바이스의 네트워크 문제등으로 에러가 발생되어도 복구를 위해서는 loadPurchase를 호출 해야한다
                        loadPurchase(IapEnum.ProductType.IN_APP);
                    }
                    @Override
                    public void onErrorSecurityException() {
                        //디바이스의 비정상 앱의 문제일 경우로 에러가 발생되어도 복구를 위해서는 loadPurchase를 호출 해야한다
                        loadPurchase(IapEnum.ProductType.IN_APP);
                    }
                    @Override
                    public void onErrorNeedUpdateException() {
                        //디바이스의 업데이트의 문제로 에러가 발생되어도 복구를 위해서는 loadPurchase를 호출 해야한다
                        loadPurchase(IapEnum.ProductType.IN_APP);
                    }
                });
            } catch (Exception e) {
                LorreRelLog.e("query sku error!", e);
            }
        }

        // A failed billing check ends the chain here: standby is not set, and neither the product
        // query nor purchase recovery runs on this connection.
        @Override
        public void onError(IapResult result) {
            LorreRelLog.d("isBillingSupportedAsync onError, " +result.toString());
            if(listener != null) {
                if(IapResult.RESULT_USER_CANCELED == result) {
                    listener.onCancel();
                } else {
                    listener.onFailure(new LorreRelError(5000, result.getDescription()));
                }
            }
        }

        @Override
        public void onErrorRemoteException() {
            LorreRelLog.d("launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            if(listener != null) {
                listener.onFailure(new LorreRelError(5000, "원스토어 서비스와 연결을 할 수 없습니다"));
            }
        }

        @Override
        public void onErrorSecurityException() {
            LorreRelLog.d("launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            if(listener != null) {
                listener.onFailure(new LorreRelError(5000, "비정상 앱에서 결제가 요청되었습니다"));
            }
        }

        @Override
        public void onErrorNeedUpdateException() {
            LorreRelLog.d("launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            updateOrInstallOneStoreService();
        }
    };


    /**
     * Its only caller is onConnected. The answer arrives in mBillingSupportedListener, which
     * continues the chain.
     */
    private void checkBillingSupportedAndLoadPurchases() {
        LorreRelLog.d("checkBillingSupportedAndLoadPurchases()");

        if (mPurchaseClient == null) {
            LorreRelLog.d("PurchaseClient is not initialized");
            return;
        }
        mPurchaseClient.isBillingSupportedAsync(5, mBillingSupportedListener);
    }

    /**
     * Static store call; it opens the flow that updates or installs the ONE store service app.
     */
    private void updateOrInstallOneStoreService() {
        PurchaseClient.launchUpdateOrInstallFlow(activity);
    }

    /**
     * The purchase list arrives in mQueryPurchaseListener. This runs at startup after the product
     * query answers, and again whenever queryPurchases is called.
     */
    private void loadPurchase(IapEnum.ProductType productType) {
        LorreRelLog.d("loadPurchase() :: productType - " + productType.getType());

        if (mPurchaseClient == null) {
            LorreRelLog.d("PurchaseClient is not initialized");
            return;
        }
        // Consume 혹은 Acknowledge 처리가 되지 않은 구매 거래 내역 조회
        mPurchaseClient.queryPurchasesAsync(5, productType.getType(), mQueryPurchaseListener);
    }

    /**
     * Each verified entry starts its own doPurchase. Entries that fail verification are only
     * logged, stay unconsumed and produce no listener callback.
     */
    private void onLoadPurchaseInApp(List<PurchaseData> purchaseDataList)
    {
        LorreRelLog.d("onLoadPurchaseInApp() :: purchaseDataList - " + purchaseDataList.toString());
        for (PurchaseData purchaseData : purchaseDataList) {
            // 서명 검증 필수 수행
            if (Security.verifyPurchase(purchaseData.getPurchaseData(), purchaseData.getSignature()) ) {
                doPurchase(purchaseData);
            } else {
                LorreRelLog.e("verification fail! - " + purchaseData.toString());
            }
        }
    }

    /**
     * Called only after the LorreRel server accepts the purchase or answers 405 in doPurchase.
     * Consuming removes the purchase from later unconsumed-purchase queries, which is what ends
     * its recovery.
     */
    private void consumeItem(PurchaseData purchaseData) {
        LorreRelLog.d("consumeItem() :: getProductId - " + purchaseData.getProductId()
                + " getPurchaseId -" + purchaseData.getPurchaseId());

        if (mPurchaseClient == null) {
            LorreRelLog.d("PurchaseClient is not initialized");
            return;
        }
        mPurchaseClient.consumeAsync(5, purchaseData, mConsumeListener);
    }


    /**
     * Handles results from loadPurchase. Unlike the query in purchase, a login-required error here
     * is not turned into the login dialog but reported as a failure, and lists of other product
     * types are ignored.
     */
    PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
        @Override
        public void onSuccess(List<PurchaseData> purchaseList, String productType) {
            LorreRelLog.d("queryPurchasesAsync onSuccess, " + purchaseList.toString());

            if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                onLoadPurchaseInApp(purchaseList);
            }
        }

        @Override
        public void onError(IapResult result) {
            LorreRelLog.d("queryPurchasesAsync onError, " + result.toString());
            if(listener != null) {
                if(IapResult.RESULT_USER_CANCELED == result) {
                    listener.onCancel();
                } else {
                    listener.onFailure(new LorreRelError(5000, result.getDescription()));
                }
            }
        }

        @Override
        public void onErrorRemoteException() {
            LorreRelLog.d("queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            if(listener != null) {
                listener.onFailure(new LorreRelError(5000, "원스토어 서비스와 연결을 할 수 없습니다"));
            }
        }

        @Override
        public void onErrorSecurityException() {
            LorreRelLog.d("queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            if(listener != null) {
                listener.onFailure(new LorreRelError(5000, "비정상 앱에서 결제가 요청되었습니다"));
            }
        }

        @Override
        public void onErrorNeedUpdateException() {
            LorreRelLog.d("queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            updateOrInstallOneStoreService();
        }
    };

    /**
     * 결재 완료 처리
     */
    PurchaseClient.ConsumeListener mConsumeListener = new PurchaseClient.ConsumeListener() {
        // The listener's onSuccess comes through sendChargeInfo only after both the server and the
        // store have finished. runOnUiThread keeps the dialog on the UI thread whichever thread
        // delivers this callback.
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            LorreRelLog.d("consumeAsync onSuccess, " + purchaseData.toString());

            //재지급 건에 대한 경우 리스너가 아닌 alert 처리가 필요
            if(listener == null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Any exception while building or showing the dialog is logged and does
                        // not escape the UI-thread task.
                        try {
                            new AlertDialog.Builder(activity)
                                    .setMessage("정상처리 되지 않은 결제 건이 있어 재지급 요청했습니다.")
                                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create().show();
                        } catch (Exception e) {
                            LorreRelLog.e("", e);
                        }
                    }
                });
            }

            // With a null listener sendChargeInfo returns at once, so in that case the dialog is
            // the only notice.
            sendChargeInfo(purchaseData);
        }

        // A failed consume leaves the purchase pending even though the server has recorded it. The
        // next loadPurchase, or a purchase of the same product, sends it again, and a 405 answer
        // from the server then leads straight to consumeItem.
        @Override
        public void onError(IapResult result) {
            LorreRelLog.d("consumeAsync onError, " + result.toString());
            if(listener != null) {
                if(IapResult.RESULT_USER_CANCELED == result) {
                    listener.onCancel();
                } else {
                    listener.onFailure(new LorreRelError(5000, result.getDescription()));
                }
            }
        }

        @Override
        public void onErrorRemoteException() {
            LorreRelLog.d("consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            if(listener != null) {
                listener.onFailure(new LorreRelError(5000, "원스토어 서비스와 연결을 할 수 없습니다"));
            }
        }

        @Override
        public void onErrorSecurityException() {
            LorreRelLog.d("consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            if(listener != null) {
                listener.onFailure(new LorreRelError(5000, "비정상 앱에서 결제가 요청되었습니다"));
            }
        }

        @Override
        public void onErrorNeedUpdateException() {
            LorreRelLog.d("consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            updateOrInstallOneStoreService();
        }
    };

    /**
     * A successful login is reported through onFailure with a message asking the user to retry,
     * because the purchase that needed the login was not resumed; the caller must call purchase
     * again.
     */
    PurchaseClient.LoginFlowListener mLoginFlowListener = new PurchaseClient.LoginFlowListener() {
        @Override
        public void onSuccess() {
            LorreRelLog.d("launchLoginFlowAsync onSuccess");
            if(listener != null) {
                listener.onFailure(new LorreRelError(5000, "로그인에 성공했습니다. 결제를 다시 시도해 주세요."));
            }
        }

        @Override
        public void onError(IapResult result) {
            LorreRelLog.d("launchLoginFlowAsync onError, " + result.toString());
            if(listener != null) {
                if(IapResult.RESULT_USER_CANCELED == result) {
                    listener.onCancel();
                } else {
                    listener.onFailure(new LorreRelError(5000, result.getDescription()));
                }
            }
        }

        @Override
        public void onErrorRemoteException() {
            LorreRelLog.d("launchLoginFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            if(listener != null) {
                listener.onFailure(new LorreRelError(5000, "원스토어 서비스와 연결을 할 수 없습니다"));
            }
        }

        @Override
        public void onErrorSecurityException() {
            LorreRelLog.d("launchLoginFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            if(listener != null) {
                listener.onFailure(new LorreRelError(5000, "비정상 앱에서 결제가 요청되었습니다"));
            }
        }

        @Override
        public void onErrorNeedUpdateException() {
            LorreRelLog.d("launchLoginFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            updateOrInstallOneStoreService();
        }
    };

    /**
     * Only reached from the pending-purchase query in purchase. Declining the dialog closes it
     * without any listener callback.
     */
    private void loadLoginFlow() {
        LorreRelLog.d("loadLoginFlow()");
        if (mPurchaseClient == null) {
            LorreRelLog.d("PurchaseClient is not initialized");
            return;
        }

        alertDecision("원스토어 계정 정보를 확인 할 수 없습니다. 로그인 하시겠습니까?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mPurchaseClient.launchLoginFlowAsync(5, activity, LOGIN_REQUEST_CODE, mLoginFlowListener);
            }
        });
    }

    /**
     * The positive button runs posListener, and the negative button has no handler, so it only
     * closes the dialog.
     */
    public void alertDecision(final String message, final DialogInterface.OnClickListener posListener) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton("네", posListener)
                        .setNegativeButton("아니오", null)
                        .create().show();
            }
        });
    }


    /**
     * Handles the result of a new payment started in purchase, after onActivityResult hands the
     * returned Intent to handlePurchaseData. A purchase whose signature fails is reported as a
     * failure and not consumed; later pending-purchase queries list it again and fail it again.
     */
    PurchaseClient.PurchaseFlowListener mPurchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            LorreRelLog.d("launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
            // 거래가 정상적으로 이루어졌다면 서명 검증 후 결제 완료 처리 수행
            boolean verifyResult = Security.verifyPurchase(purchaseData.getPurchaseData(), purchaseData.getSignature());

            LorreRelLog.d("onSuccess() :: verifyPurchase " + verifyResult);
            if(verifyResult) {
                doPurchase(purchaseData);
            } else if (listener != null) {
                listener.onFailure(new LorreRelError(5000, "Signature 정보가 유효하지 않습니다."));
            }
        }

        @Override
        public void onError(IapResult result) {
            LorreRelLog.d("launchPurchaseFlowAsync onError, " + result.toString());
            if(listener != null) {
                if(IapResult.RESULT_USER_CANCELED == result) {
                    listener.onCancel();
                } else {
                    listener.onFailure(new LorreRelError(5000, result.getDescription()));
                }
            }
        }

        @Override
        public void onErrorRemoteException() {
           LorreRelLog.d("launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            if(listener != null) {
                listener.onFailure(new LorreRelError(5000, "원스토어 서비스와 연결을 할 수 없습니다"));
            }
        }

        @Override
        public void onErrorSecurityException() {
            LorreRelLog.d("launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            if(listener != null) {
                listener.onFailure(new LorreRelError(5000, "비정상 앱에서 결제가 요청되었습니다"));
            }
        }

        @Override
        public void onErrorNeedUpdateException() {
            LorreRelLog.d("launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            updateOrInstallOneStoreService();
        }
    };

    /**
     * LoginFlow를 사용했거나, PurchaseFlow에서 결제가 완료된 후 설정된 task의 PendingIntent를 호출한다<br/>
     * PurchaseFlow에서 전달 받은 결과는 mPurchaseFlowListener에서 처리한다
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must call this with its own onActivityResult arguments, because in
        // this class the store's login and purchase results reach the store client only through
        // handleLoginData and handlePurchaseData.
        LorreRelLog.d("onActivityResult resultCode "+ resultCode);

        // Any other request code matches no case and is ignored.
        switch (requestCode) {
            case LOGIN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // 호출한 task의 PendingIntent를 호출한다
                    if (!mPurchaseClient.handleLoginData(data)) {
                        LorreRelLog.d("onActivityResult handleLoginData false ");
                    }
                } else {
                    LorreRelLog.d("onActivityResult user canceled");
                }
                break;
            case PURCHASE_REQUEST_CODE:
                // 호출한 task의 PendingIntent를 호출한다
                if (resultCode == Activity.RESULT_OK) {
                    // Any exception from handlePurchaseData goes to the listener as a public-key
                    // failure, while a false return is only logged.
                    try {
                        if (!mPurchaseClient.handlePurchaseData(data)) {
                            LorreRelLog.d("onActivityResult handlePurchaseData false ");
                        }
                    } catch (Exception e) {
                        LorreRelLog.e("public key incorrect", e);
                        if(listener != null) {
                            listener.onFailure(new LorreRelError(5000, "public key incorrect"));
                        }
                    }
                } else {
                    // A non-OK result is only logged here.
                    LorreRelLog.d("onActivityResult user canceled");
                }
                break;
        }
    }

    /**
     * Sends the purchase to the LorreRel server first and consumes it only after the server
     * responds. On any other failure the purchase stays unconsumed and is picked up again by
     * loadPurchase or by the check in purchase.
     */
    private void doPurchase(final PurchaseData purchase) {
        // price and currency come only from inventory; with no matching product they stay 0 and
        // empty. Example: a product listed with price "1100" gives price 1100.0 and currency KRW.
        LorreRelLog.d("uniqueId : " + purchase.getDeveloperPayload());

        final String productId = purchase.getProductId();
        double price = 0;
        String currencyCode = "";

        // getDetails never returns null, so inventory being set is the test that decides whether
        // price and currency are looked up.
        LorreRelPurchaseDetailList tdetails = getDetails();
        if(tdetails != null && inventory != null) {
            for(ProductDetail detail : inventory) {
                if(detail.getProductId().equals(productId)){
                    //이부분은 원스토어에서 획득할 수 없다.
                    currencyCode = "KRW";
                    price = Double.parseDouble(detail.getPrice());
                    break;
                }
            }
        }

        // A JSONException stops adding fields, but the call still goes ahead with whatever fields
        // were added before it.
        JSONObject originInAppReceipt = new JSONObject();
        try {
            originInAppReceipt.put("signature", purchase.getSignature());
            originInAppReceipt.put("originPurchaseData", purchase.getPurchaseData());
            originInAppReceipt.put("recurringState", purchase.getRecurringState());
            originInAppReceipt.put("purchaseState", purchase.getPurchaseState());
        } catch (JSONException e) {}

        // The receipt JSON, the developer payload, the purchase id and the signature go to the
        // server together. The answer decides whether the store purchase is consumed or left
        // pending.
        LorreRel.getInstance().doPurchase(
                LorreRelPaymentType.ONE,
                purchase.getProductId(),
                purchase.getDeveloperPayload(),
                purchase.getPurchaseId(),
                purchase.getPurchaseId(),
                purchase.getSignature(),
                originInAppReceipt.toString(),
                price,
                currencyCode,
                new LorreRelListener<String>() {
                    @Override
                    public void onSuccess(String data) {
                        // 서버 결재처리가 완료되었으므로 클라이언트 아이템 소비처리 진행
                        consumeItem(purchase);
                    }
                    // Any code other than 405 goes to the listener and leaves the purchase
                    // unconsumed, so the next recovery query sends it again.
                    @Override
                    public void onFailure(LorreRelError error) {
                        // 405는 서버에서 이미 처리된 건이므로 클라이언트에서 소비처리만 진행
                        if(error.getCode() == 405) {
                            LorreRelLog.i("provide item was failed in server. Consume the purchase in client because of processing it in server.");
                            consumeItem(purchase);
                            return;
                        }

                        if(listener != null) {
                            listener.onFailure(error);
                        }
                    }
                });
    }

    /**
     * Last step of every successful purchase. When inventory is null it returns without calling
     * the listener, so a consumed purchase then produces no onSuccess. When inventory has no
     * matching product, onSuccess still runs, with empty currency, title and price.
     */
    private void sendChargeInfo(PurchaseData purchaseData) {
        if(purchaseData == null || listener == null) {
            return;
        }

        String currency = "";
        String title = "";
        String price = "";

        LorreRelPurchaseDetailList tdetails = getDetails();
        if(tdetails != null && inventory != null) {
            for(ProductDetail detail : inventory) {
                if(detail.getProductId().equals(purchaseData.getProductId())){
                    currency = "KRW";
                    title = detail.getTitle();
                    price = detail.getPrice();
                    break;
                }
            }
        } else {
            LorreRelLog.w("getDetails is null. Can't send a purchaseInfoListener");
            return;
        }

        LorreRelPurchaseInfo purchaseInfo = new LorreRelPurchaseInfo(purchaseData.getDeveloperPayload(), purchaseData.getSignature(), purchaseData.getPurchaseData());
        purchaseInfo.setOrderId(purchaseData.getOrderId());
        purchaseInfo.setCurrency(currency);
        purchaseInfo.setProductName(title);
        purchaseInfo.setPrice(price);
        purchaseInfo.setProductId(purchaseData.getProductId());

        // This is the only place listener.onSuccess is called in this class.
        listener.onSuccess(purchaseInfo);
    }
}
