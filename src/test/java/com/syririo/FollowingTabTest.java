/*
 * Tests the following tab end to end. With nothing followed the list is empty. A search shows the
 * matching users, and following one through its AccountDialog keeps it listed. Back clears the
 * search, so the list falls back to followed users only.
 */
package com.syririo;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.BottomNavigationView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syririo.ui.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FollowingTabTest extends AppTestCase {

    @Test
    public void searchFindsUsersAndAFollowedOneStaysListed() throws Exception {
        newUser("mark.one");
        newUser("other1");
        newUser("Mark.two");
        storeLogin(newUser("seeker"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomView)).setSelectedItemId(R.id.navigation_following);
        waitFor(() -> main.findViewById(R.id.searchBar) != null);
        EditText search = main.findViewById(R.id.searchBar);
        ViewGroup list = main.findViewById(R.id.usersList);
        assertEquals(0, list.getChildCount());

        // MARK matches mark.one and Mark.two but not other1, so matching ignores case. mark.one is
        // listed first.
        search.setText("MARK");
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("mark.one", ((TextView) list.getChildAt(0).findViewById(R.id.nameView)).getText().toString());
        list.getChildAt(0).findViewById(R.id.container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.followButton).performClick();

        main.onBackPressed();
        assertEquals("", search.getText().toString());
        // After Back, only the followed user remains, now read from Realm.
        waitFor(() -> list.getChildCount() == 1
                && "mark.one".equals(((TextView) list.getChildAt(0).findViewById(R.id.nameView)).getText().toString()));
    }
}
