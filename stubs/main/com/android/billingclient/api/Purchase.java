/*
 * Stand-in for Google Play billing's Purchase: the members that PayManager reads.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Holds the given fields as they are; Play billing builds a Purchase from the purchase JSON and
 * its signature.
 */
public class Purchase {
    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;

    public Purchase(String productId, String orderId, String purchaseToken, int purchaseState) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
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
}
