package com.syririo;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.BottomNavigationView;

import com.syririo.ui.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestCase {

    @Test
    public void opensWithFourTabsAndToolbarFromUpdate() throws Exception {
        newUser("first1");
        storeLogin(newUser("second2"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = main.findViewById(R.id.bottomView);
        assertEquals(4, navigation.getMenu().size());
        android.widget.TextView rank = main.findViewById(R.id.rankView);
        waitFor(() -> "2.".equals(rank.getText().toString()));
        assertEquals("second2", ((android.widget.TextView) main.findViewById(R.id.nameView)).getText().toString());
        assertEquals("0.00€", ((android.widget.TextView) main.findViewById(R.id.walletView)).getText().toString());
        assertEquals("0", ((android.widget.TextView) main.findViewById(R.id.coinsView)).getText().toString());
    }
}
