/*
 * Sells coin packs through Google Play Billing and reports each purchase to the app's server.
 * show() first loads four pack amounts and prices from Realm and does not open if any of them is
 * missing. onCreate then fills the labels and buttons and connects a BillingClient. Once setup
 * succeeds, the store's SKU list is checked and owned purchases are replayed through
 * handlePurchase, as are new ones arriving in onPurchasesUpdated. handlePurchase sends the token
 * to the server, and only a success reply consumes the purchase and refreshes app data.
 */
package com.syririo.ui.Dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.syririo.R;
import com.syririo.Utils.Utils;
import com.syririo.app.API;
import com.syririo.app.AppController;
import com.syririo.models.DoublePreference;
import com.syririo.models.IntPreference;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BuyCoinsDialog extends AlertDialog implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, View.OnClickListener {
    /**
     * The order matters: a SKU's index matches its label and button position, the suffix of its
     * Realm preferences, and the offer id sent to the server.
     */
    private final List<String> skus = Arrays.asList("buy_first", "buy_second", "buy_third", "buy_fourth");
    /**
     * Static, so it is shared by every dialog instance. It holds tokens whose boughtCoins request
     * is still in flight, so the same token is not reported twice at once.
     */
    private static List<String> tokensRequested = new ArrayList<>();
    /**
     * Needed by launchBillingFlow, which must be given an Activity.
     */
    Activity activity;

    private TextView[] labels;
    List<Integer> amounts = new ArrayList<>();
    List<Double> costs = new ArrayList<>();
    private Button[] buttons;
    private BillingClient billingClient;

    /**
     * The only way to open the dialog, because the constructor is private.
     */
    static public void initialize(Activity activity) {
        new BuyCoinsDialog(activity).show();
    }

    private BuyCoinsDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void show() {
        try {
            // try-with-resources closes the Realm instance before the dialog is shown.
            try (Realm realm = Realm.getDefaultInstance()) {
                amounts = new ArrayList<>();
                // One pack for each SKU, as for the four label and button views.
                for (int i = 0; i < skus.size(); i++) {
                    // Reads preferences named amount0 to amount3 and cost0 to cost3. A missing row
                    // makes findFirst return null, and getValue then throws the
                    // NullPointerException caught below.
                    IntPreference amount = realm.where(IntPreference.class).equalTo("name", "amount" + i).findFirst();
                    DoublePreference cost = realm.where(DoublePreference.class).equalTo("name", "cost" + i).findFirst();
                    amounts.add(amount.getValue());
                    costs.add(cost.getValue());
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            try {
                Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
            } catch (Exception e1) {
            }
            // Returning without super.show means onCreate never runs, so no billing connection is
            // opened.
            return;
        }
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buy_coins);
        setCancelable(true);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);


        labels = new TextView[] { findViewById(R.id.firstAmountView), findViewById(R.id.secondAmountView), findViewById(R.id.thirdAmountView), findViewById(R.id.fourthAmountView) };
        buttons = new Button[] { findViewById(R.id.buyFirstButton), findViewById(R.id.buySecondButton), findViewById(R.id.buyThirdButton), findViewById(R.id.buyFourthButton) };

        // show() filled amounts and costs before onCreate runs, so both lists have one entry per
        // view here.
        for (int i = 0; i < labels.length; i++) {
            labels[i].setText( "" + amounts.get(i));
            // Uses two decimals in the default locale followed by a euro sign; for example, 1.5
            // becomes 1.50€ in an English locale.
            buttons[i].setText(String.format("%.2f\u20ac", costs.get(i)));
        }
        for (Button b : buttons)
            b.setOnClickListener(this);

        // Registers this dialog as the purchase listener, so results of launchBillingFlow arrive
        // in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(getContext()).setListener(this).build();
        billingClient.startConnection(this);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.d("PurchaseTesting", "onPurchasesUpdated " + responseCode);
        // Cancelled or failed flows, or a null list, change nothing.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase.getSku(), purchase.getPurchaseToken());
            }
        }
    }

    /**
     * Initialization is done, call querySkuDetails and queryPurchases.
     */
    @Override
    public void onBillingSetupFinished(int responseCode) {
        Log.d("PurchaseTesting", "onBillingSetupFinished " + responseCode);
        // A setup code other than OK is only logged.
        if (responseCode == BillingClient.BillingResponse.OK) {
            // The billing client is ready. You can query purchases here.

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skus).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(),
                    this);

            // Purchases the store still lists as owned are sent again here. Because a purchase is
            // only consumed after a server success, one whose earlier report failed stays owned
            // and is retried on the next setup.
            Purchase.PurchasesResult purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            for (Purchase purchase : purchases.getPurchasesList()) {
                handlePurchase(purchase.getSku(), purchase.getPurchaseToken());
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d("PurchaseTesting", "onBillingServiceDisconnected");
        // A lost billing connection closes the dialog after telling the user.
        Toast.makeText(getContext(), R.string.error_connect_google_billing, Toast.LENGTH_LONG).show();
        dismiss();
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        Log.d("PurchaseTesting", "onSkuDetailsResponse " + responseCode);
        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
            int skusCount = 0;
            // Counts how many of the four SKUs the store knows. If it returns only three, then 3 <
            // 4, and the dialog shows a toast and closes.
            for(SkuDetails details : skuDetailsList){
                String sku = details.getSku();
                Log.d("PurchaseTesting", "skuDetails " + sku + ", " + details.getPrice());
                if (skus.contains(sku)) {
                    skusCount++;
                }
            }

            if (skusCount < skus.size()) {
                Toast.makeText(getContext(), "Your client is old, please update the app.", Toast.LENGTH_LONG).show();
                dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (!Utils.isOnline(getContext())) {
            Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
            return;
        }

        BillingFlowParams.Builder purchaseParamsBuilder = BillingFlowParams.newBuilder().setType(BillingClient.SkuType.INAPP);

        // Each button launches the flow for the SKU at its own index in skus.
        switch (v.getId()) {
            case R.id.buyFirstButton:
                purchaseParamsBuilder.setSku(skus.get(0));
                billingClient.launchBillingFlow(activity, purchaseParamsBuilder.build());
                break;
            case R.id.buySecondButton:
                purchaseParamsBuilder.setSku(skus.get(1));
                billingClient.launchBillingFlow(activity, purchaseParamsBuilder.build());
                break;
            case R.id.buyThirdButton:
                purchaseParamsBuilder.setSku(skus.get(2));
                billingClient.launchBillingFlow(activity, purchaseParamsBuilder.build());
                break;
            case R.id.buyFourthButton:
                purchaseParamsBuilder.setSku(skus.get(3));
                billingClient.launchBillingFlow(activity, purchaseParamsBuilder.build());
                break;
        }
        // The billing client is not ended here, so onPurchasesUpdated still gets the result after
        // the dialog closes.
        this.dismiss();
    }


    /**
     * The offer id sent is the SKU's position in skus (0–3), not a coin count. Unknown SKUs are
     * skipped.
     */
    private void handlePurchase(String sku, String purchaseToken) {
        Log.d("PurchaseTesting", "handlePurchase " + sku + ", " + purchaseToken);
        int offerId = skus.indexOf(sku);
        if (offerId == -1) {
            return;
        }

        // Skips a token whose report is already in flight, which can happen when
        // onBillingSetupFinished and onPurchasesUpdated both deliver the same purchase.
        if (!tokensRequested.contains(purchaseToken)) {
            AppController.getInstance().api.boughtCoins(AppController.getInstance().apiKey, offerId, sku, purchaseToken)
                    .enqueue(new Callback<API.Response>() {
                        @Override
                        public void onResponse(Call<API.Response> call, Response<API.Response> response) {
                            Log.d("PurchaseTesting", "onResponse");
                            // Removing the token first lets a later replay of the same purchase be
                            // sent again.
                            tokensRequested.remove(purchaseToken);
                            API.Response body = response.body();
                            if (body != null) {
                                Log.d("PurchaseTesting", "onResponse " + body.code + (body.message == null ? "" : body.message));
                                switch (body.code) {
                                    // Any other code leaves the purchase unconsumed, so the next
                                    // billing setup replays it through queryPurchases.
                                    default:
                                        Toast.makeText(getContext(), R.string.couldnt_verify_purchase, Toast.LENGTH_LONG).show();
                                        return;
                                    // Codes 602 and 600 both consume the purchase, which lets the
                                    // same pack be bought again, and both refresh app data. The
                                    // consume result is only logged.
                                    case 602:
                                    case 600:
                                        //Consume the purchase
                                        billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                                            @Override
                                            public void onConsumeResponse(int responseCode, String purchaseToken) {
                                                Log.d("PurchaseTesting", "consumeAsync " + responseCode);
                                            }
                                        });
                                        AppController.getInstance().update();
                                        return;
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<API.Response> call, Throwable t) {
                            Log.d("PurchaseTesting", "onFailure");
                            tokensRequested.remove(purchaseToken);
                            try {
                                Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                            }
                            t.printStackTrace();
                        }
                    });
            // Added right after enqueue. Retrofit on Android posts callbacks to the main thread,
            // so the remove in either callback runs after this add.
            tokensRequested.add(purchaseToken);
        }
    }
}
