package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play Billing 1.x, a billing service that can't be had here. It answers unpaid: the
 * store knows every SKU it is asked about, but a launched purchase flow ends without a purchase
 * (USER_CANCELED) and nothing is owned. Only a test's own call to {@link #setTestPurchase} sets a
 * purchase: the next flow launched for its SKU delivers it to onPurchasesUpdated, and it stays
 * owned (queryPurchases) until it is consumed. Listeners run on the main thread.
 */
public class BillingClient {
    public static class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    private static Purchase testPurchase;
    private static final List<Purchase> owned = new ArrayList<>();
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: the purchase that the next flow for its SKU makes.
     */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // A null listener is accepted here; the real builder throws IllegalArgumentException
            // when none is set.
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Setup always reports OK here, and onBillingServiceDisconnected is never called;
                // the real client can report errors, such as an unavailable billing service.
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus)
            details.add(new SkuDetails(sku));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (owned) {
            // The skuType is ignored and every owned purchase is listed; the real call lists only
            // purchases of that type.
            return new Purchase.PurchasesResult(new ArrayList<>(owned));
        }
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase bought = testPurchase != null && testPurchase.getSku().equals(params.sku) ? testPurchase : null;
        if (bought != null) {
            testPurchase = null;
            synchronized (owned) {
                owned.add(bought);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bought == null)
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                else
                    listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(bought));
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        synchronized (owned) {
            for (int i = owned.size() - 1; i >= 0; i--)
                if (owned.get(i).getPurchaseToken().equals(purchaseToken))
                    owned.remove(i);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
            }
        });
    }
}
