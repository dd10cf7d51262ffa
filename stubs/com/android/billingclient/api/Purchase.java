package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing 1.x's Purchase (see BillingClient).
 */
public class Purchase {
    private final String sku;
    private final String purchaseToken;

    /**
     * Sku and token here; the real one parses purchase JSON and signature.
     */
    public Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
