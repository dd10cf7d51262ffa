package com.android.billingclient.api;

/**
 * Stand-in for Play Billing 1.x's SkuDetails (see BillingClient). The stand-in store knows no
 * prices, so getPrice is null.
 */
public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return null;
    }
}
