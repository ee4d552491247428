package io.lorrerel.common;

import java.util.ArrayList;

/**
 * The store's products for sale, as loaded by the billing classes.
 */
public class LorreRelPurchaseDetailList extends ArrayList<LorreRelPurchaseDetailList.NChargeItem> {

    /**
     * One product. Google gives the price in micros with its currency and a description; ONE
     * store gives only the price string and the title.
     */
    public static class NChargeItem {
        private final String productId;
        private final String type;
        private final String price;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String title;
        private final String description;

        public NChargeItem(String productId, String type, String price, long priceAmountMicros, String priceCurrencyCode, String title, String description) {
            this.productId = productId;
            this.type = type;
            this.price = price;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.title = title;
            this.description = description;
        }

        public NChargeItem(String productId, String type, String price, String title) {
            this(productId, type, price, 0, "", title, "");
        }

        @Override
        public String toString() {
            return "NChargeItem{productId='" + productId + "', type='" + type + "', price='" + price
                    + "', priceAmountMicros=" + priceAmountMicros + ", priceCurrencyCode='" + priceCurrencyCode
                    + "', title='" + title + "', description='" + description + "'}";
        }
    }
}
