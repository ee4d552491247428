/*
 * Stand-in for the IGAW ad tracker's IgawCommerce (com.igaworks.commerce), which is not served
 * here: only its payment methods are used.
 */
package com.igaworks.commerce;

public final class IgawCommerce {
    private IgawCommerce() {
    }

    public enum IgawPaymentMethod {
        MobilePayment
    }
}
