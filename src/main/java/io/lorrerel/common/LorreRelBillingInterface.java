package io.lorrerel.common;

import android.content.Intent;

/**
 * A store's billing as LorreRel drives it.
 */
public interface LorreRelBillingInterface {
    void onDestroy();

    LorreRelPurchaseDetailList getDetails();

    void purchase(String productId, String uniqueId);

    void queryPurchases();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
