package io.lorrerel.common;

import org.json.JSONObject;

/**
 * Reports a store purchase of the signed-in member. A purchase id that was already reported is
 * refused with code 405.
 */
public final class CreatePurchaseMutation {
    static final String OPERATION_DOCUMENT = "mutation createPurchase($project_id: String!, $product_id: String!,"
            + " $purchase_token: String, $developer_payload: String, $purchase_id: String!, $store: String!,"
            + " $signature: String, $payment_type: String!, $receipt: String, $price: Float, $currency: String) {"
            + " createPurchase(project_id: $project_id, product_id: $product_id, purchase_token: $purchase_token,"
            + " developer_payload: $developer_payload, purchase_id: $purchase_id, store: $store, signature: $signature,"
            + " payment_type: $payment_type, receipt: $receipt, price: $price, currency: $currency) }";

    private CreatePurchaseMutation() {
    }

    /**
     * The answer carries nothing that is read; a refusal comes as a failure instead.
     */
    public static class Data {
        Data(JSONObject data) {
        }
    }
}
