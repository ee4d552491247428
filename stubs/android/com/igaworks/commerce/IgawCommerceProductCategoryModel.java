/*
 * Stand-in for the IGAW ad tracker's IgawCommerceProductCategoryModel (com.igaworks.commerce),
 * which is not served here: the category of a purchased product.
 */
package com.igaworks.commerce;

public class IgawCommerceProductCategoryModel {
    private final String category;

    private IgawCommerceProductCategoryModel(String category) {
        this.category = category;
    }

    public static IgawCommerceProductCategoryModel create(String category) {
        return new IgawCommerceProductCategoryModel(category);
    }
}
