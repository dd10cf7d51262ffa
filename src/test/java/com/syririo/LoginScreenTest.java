package com.syririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.syririo.ui.Activities.LoginActivity;
import com.syririo.ui.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginScreenTest extends AppTestCase {

    @Test
    public void startShowsLoginScreenOrGoesOnWithStoredLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.mainScreen).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());

        storeLogin(newUser("stored1"));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
