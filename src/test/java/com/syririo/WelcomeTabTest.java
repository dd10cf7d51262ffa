/*
 * Tests the welcome tab of the main activity. Before each test a fresh user is logged in, the tab
 * is opened, and setup waits for the welcome text. The tests switch between text sections, collect
 * the daily bonus and share to three targets, reading the toolbar coin count as the result. The
 * static LoginManager.account set by the share test is cleared afterwards so it does not reach
 * other tests.
 */
package com.syririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.syririo.ui.Activities.ActivityConstants;
import com.syririo.ui.Activities.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class WelcomeTabTest extends AppTestCase {
    private MainActivity main;

    @Before
    public void openWelcomeTab() throws Exception {
        storeLogin(newUser("welcomed"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomView)).setSelectedItemId(R.id.navigation_welcome);
        waitFor(() -> main.findViewById(R.id.contentView) != null && content().startsWith("Welcome!"));
    }

    @After
    public void signOut() {
        LoginManager.account = null;
    }

    private String content() {
        return ((TextView) main.findViewById(R.id.contentView)).getText().toString();
    }

    private ImageButton button(int id) {
        return main.findViewById(id);
    }

    private String coins() {
        return ((TextView) main.findViewById(R.id.coinsView)).getText().toString();
    }

    @Test
    public void infoTipsAndPromoShowTheirTextsWithTheSelectedOneTinted() {
        // The selected section button is tinted with a color filter and the others have none; info
        // is selected at start.
        assertNotNull(button(R.id.infoButton).getColorFilter());
        button(R.id.tipsButton).performClick();
        assertTrue(content().startsWith("Collect the daily bonus"));
        assertNull(button(R.id.infoButton).getColorFilter());
        assertNotNull(button(R.id.tipsButton).getColorFilter());
        button(R.id.promoButton).performClick();
        assertTrue(content().startsWith("Coin packs"));
        assertNotNull(button(R.id.promoButton).getColorFilter());
    }

    @Test
    public void dailyBonusIsCollectedOncePerDay() {
        assertNull(button(R.id.rewardButton).getColorFilter());
        // The first collection adds 50 coins and tints the button. The second is answered with the
        // already-collected toast and leaves the coins at 50.
        button(R.id.rewardButton).performClick();
        waitFor(() -> "50".equals(coins()));
        assertEquals(main.getString(R.string.bonus_collected), ShadowToast.getTextOfLatestToast());
        assertNotNull(button(R.id.rewardButton).getColorFilter());
        button(R.id.rewardButton).performClick();
        waitFor(() -> main.getString(R.string.bonus_already_collected).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("50", coins());
    }

    @Test
    public void eachShareIsCreditedForItsNetwork() throws Exception {
        // With an account set, the first share option credits 30 coins, taking the count from 0 to
        // 30.
        LoginManager.account = new JSONObject().put("id", "fb-1");
        button(R.id.shareButton).performClick();
        main.shareDialog.findViewById(R.id.exitUntilCollapsed).performClick();
        waitFor(() -> "30".equals(coins()));
        assertEquals(main.getString(R.string.posted_to_facebook), ShadowToast.getTextOfLatestToast());

        // The second option starts an activity for REQ_CODE_TWEET. A result with another request
        // code, or a cancelled result, credits nothing; only RESULT_OK raises the coins from 30 to
        // 60.
        button(R.id.shareButton).performClick();
        main.shareDialog.findViewById(R.id.tw__composer_profile_divider).performClick();
        ShadowActivity.IntentForResult tweet = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityConstants.REQ_CODE_TWEET, tweet.requestCode);
        main.shareDialog.onActivityResult(ActivityConstants.REQ_CODE_TWEET + 1, Activity.RESULT_OK, null);
        shadowOf(main).receiveResult(tweet.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals("30", coins());
        shadowOf(main).receiveResult(tweet.intent, Activity.RESULT_OK, null);
        waitFor(() -> "60".equals(coins()));

        // The third option opens a system chooser and credits 10 coins, taking the count from 60
        // to 70.
        button(R.id.shareButton).performClick();
        main.shareDialog.findViewById(R.id.search_go_btn).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        waitFor(() -> "70".equals(coins()));
    }
}
