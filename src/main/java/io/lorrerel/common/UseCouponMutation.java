package io.lorrerel.common;

import org.json.JSONObject;

/**
 * Redeems a coupon code for the signed-in member.
 */
public final class UseCouponMutation {
    static final String OPERATION_DOCUMENT = "mutation useCoupon($project_id: String!, $code: String!) { useCoupon(project_id: $project_id, code: $code) }";

    private UseCouponMutation() {
    }

    /**
     * The answer carries nothing that is read; a refusal comes as a failure instead.
     */
    public static class Data {
        Data(JSONObject data) {
        }
    }
}
