/*
 * Drives the main activity under Robolectric against users registered through the app's API.
 * openAs creates the users, stores one login, builds MainActivity and blocks until the toolbar
 * rank reads that user's place, so each test starts from a screen that has received its first
 * update. Tests then act on tabs, table rows and dialog buttons, or change data through the API
 * and call app().update(). Anything that arrives asynchronously is awaited with waitFor. The main
 * field is set by openAs and read by row and current, so those helpers only work after openAs has
 * run.
 */
package com.syririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syririo.app.API;
import com.syririo.models.BooleanPreference;
import com.syririo.models.DoublePreference;
import com.syririo.models.IntPreference;
import com.syririo.models.StringPreference;
import com.syririo.ui.Activities.MainActivity;
import com.syririo.ui.Dialogs.AccountDialog;
import com.syririo.ui.Dialogs.MoveUpDialog;
import com.syririo.ui.Fragments.FollowingFragment;
import com.syririo.ui.Fragments.HomeFragment;
import com.syririo.ui.Fragments.WelcomeMessageFragment;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestCase {
    private MainActivity main;

    /** Registers count users (user01, user02, ...; ranks in that order) and logs in the one of myRank. */
    private List<API.LoginResponse> openAs(int myRank, int count) throws Exception {
        List<API.LoginResponse> users = new ArrayList<>();
        for (int i = 1; i <= count; i++)
            users.add(newUser(String.format("user%02d", i)));
        // myRank is 1-based. For openAs(5, 12) this logs in users.get(4), the fifth registered
        // user, user05.
        storeLogin(users.get(myRank - 1));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The rank view reads, for example, "5." only after the first update has been applied, so
        // waiting on it keeps tests from reading empty tables.
        waitFor(() -> (myRank + ".").equals(text(main.findViewById(R.id.rankView))));
        return users;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private View row(int tableId, int row) {
        View table = main.findViewById(tableId);
        // Rows are looked up by resource name, so row 3 becomes the id user3View. The search runs
        // inside the given table so the same row id in the top and own tables is not confused;
        // getIdentifier gives 0 for a name with no matching id.
        return table.findViewById(main.getResources().getIdentifier("user" + row + "View", "id", main.getPackageName()));
    }

    private static String rankOf(View row) {
        return text(row.findViewById(R.id.rankView));
    }

    @Test
    public void updateFillsStoreAndToolbarOfFourTabScreen() throws Exception {
        openAs(2, 2);
        assertEquals(4, ((BottomNavigationView) main.findViewById(R.id.bottomView)).getMenu().size());
        assertEquals("user02", text(main.findViewById(R.id.nameView)));
        assertEquals("0.00€", text(main.findViewById(R.id.walletView)));
        assertEquals("0", text(main.findViewById(R.id.coinsView)));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertNotNull(realm.where(IntPreference.class).equalTo("name", "amount3").findFirst());
            assertNotNull(realm.where(DoublePreference.class).equalTo("name", "cost0").findFirst());
            assertNotNull(realm.where(BooleanPreference.class).equalTo("name", "collectedDailyBonus").findFirst());
            assertEquals("user02", realm.where(StringPreference.class).equalTo("name", "username").findFirst().getValue());
        }
    }

    @Test
    public void tabsSwitchAndBackGoesHomeClearingSearchFirst() throws Exception {
        openAs(1, 1);
        BottomNavigationView navigation = main.findViewById(R.id.bottomView);
        // From a tab other than home, back returns to the home tab instead of leaving.
        navigation.setSelectedItemId(R.id.navigation_welcome);
        waitFor(() -> current() instanceof WelcomeMessageFragment);
        main.onBackPressed();
        waitFor(() -> current() instanceof HomeFragment);

        navigation.setSelectedItemId(R.id.navigation_following);
        waitFor(() -> current() instanceof FollowingFragment);
        EditText search = main.findViewById(R.id.searchBar);
        search.setText("us");
        // With text in the search bar, the first back only clears it and keeps the following tab
        // shown. The second back goes home and moves the bottom selection to home.
        main.onBackPressed();
        assertEquals("", search.getText().toString());
        assertTrue(current() instanceof FollowingFragment);
        main.onBackPressed();
        waitFor(() -> current() instanceof HomeFragment);
        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tabsLeftBehindStopRedrawing() throws Exception {
        List<API.LoginResponse> users = openAs(1, 2);
        BottomNavigationView navigation = main.findViewById(R.id.bottomView);
        // These views are captured while their tab is attached. After switching away they remain
        // as detached references, used to check that they no longer change.
        TextView rankedName = row(R.id.topTableContainer, 2).findViewById(R.id.nameView);
        waitFor(() -> "user02".equals(rankedName.getText().toString()));
        navigation.setSelectedItemId(R.id.navigation_myaccount);
        // accountView is visible from its layout on; the name shows once the tab's update answered.
        waitFor(() -> main.findViewById(R.id.displayedNameView) != null && "user01".equals(text(main.findViewById(R.id.displayedNameView))));
        TextView myName = main.findViewById(R.id.displayedNameView);
        navigation.setSelectedItemId(R.id.navigation_welcome);
        waitFor(() -> current() instanceof WelcomeMessageFragment);
        View rewardButton = main.findViewById(R.id.rewardButton);
        navigation.setSelectedItemId(R.id.navigation_following);
        waitFor(() -> current() instanceof FollowingFragment);

        // Both names change and user01 collects the bonus on the server. One update then runs
        // while the following tab is shown.
        app().api.changeDisplayedName(users.get(0).apiKey, "Renamed One").execute();
        app().api.changeDisplayedName(users.get(1).apiKey, "Renamed Two").execute();
        app().api.collectBonus(users.get(0).apiKey).execute();
        app().update();
        // The toolbar stays on screen and picks up the new name. The captured views of the left
        // tabs keep their old texts, and the reward button stays untinted although the bonus is
        // now collected.
        waitFor(() -> "Renamed One".equals(text(main.findViewById(R.id.nameView))));
        assertEquals("user02", rankedName.getText().toString());
        assertEquals("user01", myName.getText().toString());
        assertNull(((android.widget.ImageButton) rewardButton).getColorFilter());
    }

    private Object current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void rankTablesShowTopTenAndMyPlaceWithLastPinned() throws Exception {
        // Logged in as rank 5 of 12, the top table lists ranks 1 to 10, and row 5, the user's own,
        // gets a background.
        openAs(5, 12);
        waitFor(() -> "10.".equals(rankOf(row(R.id.topTableContainer, 10))));
        assertEquals("1.", rankOf(row(R.id.topTableContainer, 1)));
        assertNotNull(row(R.id.topTableContainer, 5).findViewById(R.id.container).getBackground());
        assertNull(row(R.id.topTableContainer, 4).findViewById(R.id.container).getBackground());

        // The own table shows a window of five around rank 5, with rows 1 to 5 holding ranks 3 to
        // 7. Row 6 is hidden, and the last rank, 12, is pinned in row 7 after a visible separator.
        assertEquals("3.", rankOf(row(R.id.myTableContainer, 1)));
        assertEquals("7.", rankOf(row(R.id.myTableContainer, 5)));
        assertEquals(View.GONE, row(R.id.myTableContainer, 6).getVisibility());
        assertEquals("12.", rankOf(row(R.id.myTableContainer, 7)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.separator).getVisibility());

        row(R.id.topTableContainer, 2).findViewById(R.id.container).performClick();
        AccountDialog dialog = (AccountDialog) ShadowDialog.getLatestDialog();
        assertEquals("2. user02", text(dialog.findViewById(R.id.nameView)));
        assertEquals(main.getString(R.string.wallet_label, 0.0), text(dialog.findViewById(R.id.walletView)));
        assertEquals(main.getString(R.string.referred_users, 0), text(dialog.findViewById(R.id.refereesView)));
    }

    @Test
    public void nearTheBottomMyTableShowsTheLastSix() throws Exception {
        // At rank 11 of 12 the window moves up to end at the last rank: rows 1 to 6 hold ranks 7
        // to 12, the pinned row 7 is invisible and separator1 is shown.
        openAs(11, 12);
        waitFor(() -> "12.".equals(rankOf(row(R.id.myTableContainer, 6))));
        assertEquals("7.", rankOf(row(R.id.myTableContainer, 1)));
        assertEquals(View.INVISIBLE, row(R.id.myTableContainer, 7).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.separator1).getVisibility());
    }

    @Test
    public void moveUpChecksMaximumAndCoinsThenClimbs() throws Exception {
        // At rank 4 of 8, at most 3 positions can be bought, which reaches rank 1. Entering 4 sets
        // the Max error, and entering 3 shows a cost of 6.
        openAs(4, 8);
        main.findViewById(R.id.moveUpButton).performClick();
        MoveUpDialog dialog = (MoveUpDialog) ShadowDialog.getLatestDialog();
        EditText positions = dialog.findViewById(R.id.positionsType);
        positions.setText("4");
        assertEquals("Max: 3", String.valueOf(((TextInputLayout) dialog.findViewById(R.id.positionsTypeInput)).getError()));
        positions.setText("3");
        assertEquals("6", text(dialog.findViewById(R.id.cost)));
        dialog.findViewById(R.id.proceedButton).performClick();
        // A new user has 0 coins, so proceeding only shows the insufficient-coins toast.
        assertEquals(main.getString(R.string.insufficient_coins), ShadowToast.getTextOfLatestToast());

        // The bonus raises the coins to 50. Proceeding again with 3 positions moves the user to
        // rank 1 and leaves 50 - 6 = 44 coins, pushing user01 down to rank 2.
        app().api.collectBonus(app().apiKey).execute();
        app().update();
        waitFor(() -> "50".equals(text(main.findViewById(R.id.coinsView))));
        dialog.findViewById(R.id.proceedButton).performClick();
        waitFor(() -> "1.".equals(text(main.findViewById(R.id.rankView))));
        assertEquals("44", text(main.findViewById(R.id.coinsView)));
        assertEquals("2.", rankOf(row(R.id.topTableContainer, 2)));
        assertEquals("user01", text(row(R.id.topTableContainer, 2).findViewById(R.id.nameView)));
    }

    @Test
    public void followButtonFollowsUntilTheLimit() throws Exception {
        // Logged in as rank 1 of 3; the click below opens the dialog for user02.
        openAs(1, 3);
        waitFor(() -> "3.".equals(rankOf(row(R.id.topTableContainer, 3))));
        row(R.id.topTableContainer, 2).findViewById(R.id.container).performClick();
        AccountDialog dialog = (AccountDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.followButton).performClick();
        // Following is confirmed when the stored User with id 2 has following set. After that, the
        // dialog's button shows the minus icon.
        waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(com.syririo.models.User.class).equalTo("id", 2).findFirst().following;
            }
        });
        assertEquals(R.drawable.ic_follow_minus, shadowOf(((android.widget.ImageButton) dialog.findViewById(R.id.followButton)).getDrawable()).getCreatedFromResId());

        // With followLimit lowered to 1 and one user already followed, following user03 is refused
        // with the follow_limit toast.
        server.followLimit = 1;
        row(R.id.topTableContainer, 3).findViewById(R.id.container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.followButton).performClick();
        waitFor(() -> main.getString(R.string.follow_limit).equals(ShadowToast.getTextOfLatestToast()));
    }
}
