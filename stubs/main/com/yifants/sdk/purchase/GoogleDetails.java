/*
 * Stand-in for the billing wrapper's product details: the members that PayManager reads.
 */
package com.yifants.sdk.purchase;

public class GoogleDetails {
    private final String productId;
    private final String type;
    private final String formattedPrice;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    public GoogleDetails(String productId, String type, String formattedPrice, String priceCurrencyCode, long priceAmountMicros) {
        this.productId = productId;
        this.type = type;
        this.formattedPrice = formattedPrice;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    /**
     * Gives the product id as the title; Play billing's product details carry their own Play
     * Console title.
     */
    public String getTitle() {
        return productId;
    }
}
