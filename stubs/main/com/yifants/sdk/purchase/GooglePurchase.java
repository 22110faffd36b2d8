/*
 * Stand-in for the billing wrapper's verified purchase: the members that PayManager reads.
 */
package com.yifants.sdk.purchase;

public class GooglePurchase {
    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;
    private final String price;

    public GooglePurchase(String productId, String orderId, String purchaseToken, int purchaseState, String price) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPrice() {
        return price;
    }
}
