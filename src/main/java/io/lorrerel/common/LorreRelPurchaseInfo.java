/*
 * Holds one completed purchase. The unique id, signature and raw receipt JSON are fixed when it is
 * built. Order id, product id, product name, price and currency are filled in afterwards through
 * setters and stay null until then. toString prints every field, including the signature and the
 * receipt.
 */
package io.lorrerel.common;

/**
 * A completed purchase handed to the purchase listener: the unique id given to purchase(), the
 * store's signature and receipt, and the order, product and price details.
 */
public class LorreRelPurchaseInfo {
    /**
     * Has no getter, so toString is the only place this value is read.
     */
    private final String uniqueId;
    private final String signature;
    private final String originalJSONData;
    /**
     * These five fields are mutable and start as null. Nothing here checks that all of them were
     * set before the object is handed on.
     */
    private String orderId;
    private String productId;
    private String productName;
    private String price;
    private String currency;

    /**
     * No argument is checked, so a null signature or receipt is stored as given.
     */
    public LorreRelPurchaseInfo(String uniqueId, String signature, String originalJSONData) {
        this.uniqueId = uniqueId;
        this.signature = signature;
        this.originalJSONData = originalJSONData;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJSONData() {
        return originalJSONData;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public String toString() {
        // Unset fields print as the text null.
        return "LorreRelPurchaseInfo{uniqueId='" + uniqueId + "', orderId='" + orderId + "', productId='" + productId
                + "', productName='" + productName + "', price='" + price + "', currency='" + currency
                + "', signature='" + signature + "', originalJSONData='" + originalJSONData + "'}";
    }
}
