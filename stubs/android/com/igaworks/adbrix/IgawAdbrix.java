/*
 * Stand-in for the IGAW ad tracker's IgawAdbrix (com.igaworks.adbrix), which is not served here.
 * There is no tracking server here: each call logs one line under the tag "IGAW", such as
 * "firstTimeExperience level_12", "retention level_12" or
 * "purchase <orderId> <productId> <price> <currency>", so a run or a test reads what the platform
 * received.
 */
package com.igaworks.adbrix;

import android.content.Context;
import android.util.Log;

import com.igaworks.IgawCommon;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductModel;

public final class IgawAdbrix {
    private IgawAdbrix() {
    }

    public static void firstTimeExperience(String activityName) {
        Log.i(IgawCommon.TAG, "firstTimeExperience " + activityName);
    }

    public static void retention(String activityName) {
        Log.i(IgawCommon.TAG, "retention " + activityName);
    }

    public static void purchase(Context context, String orderId, IgawCommerceProductModel product,
                                IgawCommerce.IgawPaymentMethod paymentMethod) {
        Log.i(IgawCommon.TAG, "purchase " + orderId + " " + product.getProductId() + " "
                + product.getPrice() + " " + product.getCurrency() + " " + paymentMethod);
    }
}
