/*
 * Tests of the coin shop in MainActivity. BillingClient.setTestPurchase chooses what the next
 * purchase flow returns, and it is reset to none after each test. Each test starts from a new
 * logged-in user whose coins view shows 0. The tests cover a pack that is credited and consumed, a
 * second purchase with the same token that credits nothing, a flow with no purchase, a token the
 * server refuses staying owned, and opening the shop after every IntPreference row is deleted.
 */
package com.syririo;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.syririo.models.IntPreference;
import com.syririo.ui.Activities.MainActivity;
import com.syririo.ui.Dialogs.BuyCoinsDialog;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BuyCoinsTest extends AppTestCase {
    private MainActivity main;

    @Before
    public void openMainScreen() throws Exception {
        storeLogin(newUser("shopper"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "0".equals(coins()));
    }

    @After
    public void noPurchaseLeft() {
        BillingClient.setTestPurchase(null);
    }

    private String coins() {
        return ((TextView) main.findViewById(R.id.coinsView)).getText().toString();
    }

    private Dialog openShop() {
        main.findViewById(R.id.coinsView).performClick();
        Dialog shop = ShadowDialog.getLatestDialog();
        // A condition that is already true idles the main looper once, so work the dialog queued
        // runs before the dialog is used.
        waitFor(() -> true);
        return shop;
    }

    @Test
    public void boughtPackIsVerifiedCreditedAndConsumed() {
        Dialog shop = openShop();
        assertEquals("550", ((TextView) shop.findViewById(R.id.secondAmountView)).getText().toString());
        assertEquals("4.99€", ((TextView) shop.findViewById(R.id.buySecondButton)).getText().toString());
        BillingClient.setTestPurchase(new Purchase("buy_second", "token-1"));
        shop.findViewById(R.id.buySecondButton).performClick();
        waitFor(() -> "550".equals(coins()));

        // This is the same token as the credited purchase. After settle, the coins must still read
        // 550 and no purchase may remain owned.
        BillingClient.setTestPurchase(new Purchase("buy_first", "token-1"));
        openShop().findViewById(R.id.buyFirstButton).performClick();
        settle();
        assertEquals("550", coins());
        assertEquals(0, BillingClient.newBuilder(main).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size());
    }

    @Test
    public void unpaidFlowCreditsNothingAndRejectedTokenStaysOwned() {
        openShop().findViewById(R.id.buyThirdButton).performClick();
        settle();
        assertEquals("0", coins());

        // The server refuses the empty token. The error toast appears, and the purchase stays
        // owned, so the count is 1.
        BillingClient.setTestPurchase(new Purchase("buy_fourth", ""));
        openShop().findViewById(R.id.buyFourthButton).performClick();
        waitFor(() -> main.getString(R.string.couldnt_verify_purchase).equals(ShadowToast.getTextOfLatestToast()));
        BillingClient billing = BillingClient.newBuilder(main).build();
        assertEquals(1, billing.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size());
        billing.consumeAsync("", (code, token) -> { });
        assertEquals("0", coins());

        try (Realm realm = Realm.getDefaultInstance()) {
            // Deleting every IntPreference row, coins and amounts included, leaves the shop
            // without its values. initialize must then show no new dialog and toast the error
            // instead.
            realm.executeTransaction(r -> r.delete(IntPreference.class));
        }
        Dialog before = ShadowDialog.getLatestDialog();
        BuyCoinsDialog.initialize(main);
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.an_error_occurred), ShadowToast.getTextOfLatestToast());
    }
}
