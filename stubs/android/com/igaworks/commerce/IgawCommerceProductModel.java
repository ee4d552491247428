/*
 * Stand-in for the IGAW ad tracker's IgawCommerceProductModel (com.igaworks.commerce), which is
 * not served here: a purchased product, as IgawAdbrix.purchase reports it.
 */
package com.igaworks.commerce;

import java.util.Map;

/**
 * Stores every value given to create as is, but only the product id, price and currency can be
 * read back, and IgawAdbrix.purchase logs just those three.
 */
public class IgawCommerceProductModel {
    private final String productId;
    private final String productName;
    private final double price;
    private final double discount;
    private final int quantity;
    private final String currency;
    private final IgawCommerceProductCategoryModel category;
    private final Map<String, String> extraAttrs;

    private IgawCommerceProductModel(String productId, String productName, double price, double discount,
                                     int quantity, String currency, IgawCommerceProductCategoryModel category,
                                     Map<String, String> extraAttrs) {
        this.productId = productId;
        this.productName = productName;
        this.price = price;
        this.discount = discount;
        this.quantity = quantity;
        this.currency = currency;
        this.category = category;
        this.extraAttrs = extraAttrs;
    }

    public static IgawCommerceProductModel create(String productId, String productName, double price,
                                                  double discount, int quantity, String currency,
                                                  IgawCommerceProductCategoryModel category,
                                                  Map<String, String> extraAttrs) {
        return new IgawCommerceProductModel(productId, productName, price, discount, quantity, currency,
                category, extraAttrs);
    }

    public String getProductId() {
        return productId;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
