/*
 * Exercises the account tab of the main activity. openMyAccount stores a login, builds
 * MainActivity, switches to the account tab and waits until that tab's update has filled the
 * displayed name. Edits go through edit, which fills the two inputs of the latest AlertDialog and
 * presses its change button; spinner choices go through pick. Local checks show their toast at
 * once, while server answers are awaited with waitFor and confirmed through direct API calls such
 * as login and getMatchingUsers. The default locale is restored after each test because the
 * language test switches the app to French.
 */
package com.syririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syririo.app.API;
import com.syririo.models.Avatar;
import com.syririo.models.IntPreference;
import com.syririo.models.User;
import com.syririo.ui.Activities.LoginActivity;
import com.syririo.ui.Activities.MainActivity;
import com.syririo.ui.Fragments.MyAccountFragment;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MyAccountTabTest extends AppTestCase {
    /**
     * JUnit 4 creates a new instance for each test, so this holds the locale in force before that
     * test ran.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private MainActivity main;

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    private void openMyAccount(API.LoginResponse login) {
        storeLogin(login);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomView)).setSelectedItemId(R.id.navigation_myaccount);
        // The null check comes first because accountView exists only after the fragment has
        // inflated its layout. A non-empty displayed name shows that the tab's update has
        // answered.
        waitFor(() -> main.findViewById(R.id.accountView) != null && main.findViewById(R.id.accountView).getVisibility() == View.VISIBLE
                && !text(R.id.displayedNameView).isEmpty());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The second input is the confirmation for passwords; it is left empty for single-value edits.
     */
    private void edit(int buttonId, String first, String second) {
        main.findViewById(buttonId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.inputFirst)).setText(first);
        ((TextView) dialog.findViewById(R.id.inputSecond)).setText(second);
        dialog.findViewById(R.id.changeButton).performClick();
    }

    private void pick(int spinnerId, int position) {
        Spinner spinner = main.findViewById(spinnerId);
        // Selection is made by clicking the dropdown row view the adapter builds for that
        // position, rather than by setSelection, so whatever click handling the adapter puts on
        // those rows runs.
        spinner.getAdapter().getDropDownView(position, null, spinner).performClick();
    }

    @Test
    public void accountViewShowsUsernameRowsOnlyForUsernameAccountsAndAsksToReloadWithoutUser() throws Exception {
        openMyAccount(newUser("viewer1"));
        assertEquals("viewer1", text(R.id.userNameView));
        assertEquals("viewer1@mail.test", text(R.id.emailView));
        assertEquals("0", text(R.id.coinsView));
        assertEquals(View.VISIBLE, main.findViewById(R.id.passwordLabel).getVisibility());
        assertEquals(main.getString(R.string.referee_not_set), text(R.id.refereeView));

        MyAccountFragment fragment = (MyAccountFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Deleting every stored User and reloading leaves the fragment nothing to show, so it
        // swaps the account view for the please-reload view.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.delete(User.class));
        }
        fragment.updateData();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pleaseReloadView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.accountView).getVisibility());

        // An account created through googleLogin has no username or password, so those rows are
        // hidden.
        openMyAccount(app().api.googleLogin("gus@mail.test", "g-5", null, null).execute().body());
        assertEquals(View.GONE, main.findViewById(R.id.passwordLabel).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.userNameView).getVisibility());
    }

    @Test
    public void editsCheckTheirValuesThenChangeTheAccount() throws Exception {
        newUser("taken1");
        openMyAccount(newUser("editor1"));
        // A four-character name is rejected locally, with the toast at once. A valid name then
        // shows in both the account view and the toolbar.
        edit(R.id.editDisplayedNameButton, "abcd", "");
        assertEquals(main.getString(R.string.enter_displayed_name_between_5to20), ShadowToast.getTextOfLatestToast());
        edit(R.id.editDisplayedNameButton, "New Name", "");
        waitFor(() -> "New Name".equals(text(R.id.displayedNameView)) && "New Name".equals(text(R.id.nameView)));

        edit(R.id.editEmailButton, "editor@", "");
        assertEquals(main.getString(R.string.not_valid_mail), ShadowToast.getTextOfLatestToast());
        // A well-formed but used address passes the local check and is refused by the server,
        // hence the wait for the toast.
        edit(R.id.editEmailButton, "taken1@mail.test", "");
        waitFor(() -> main.getString(R.string.email_already_taken).equals(ShadowToast.getTextOfLatestToast()));
        edit(R.id.editEmailButton, "new@mail.test", "");
        waitFor(() -> "new@mail.test".equals(text(R.id.emailView)));

        edit(R.id.editPasswordButton, "better1", "better2");
        assertEquals(main.getString(R.string.passwords_not_same), ShadowToast.getTextOfLatestToast());
        edit(R.id.editPasswordButton, "better1", "better1");
        waitFor(() -> main.getString(R.string.password_changed_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // Logging in with the new password returns code 600, which shows the change reached the
        // server.
        assertEquals(600, app().api.login("editor1", "better1").execute().body().code);
    }

    @Test
    public void answersArrivingAfterTheTabIsLeftAreTakenQuietly() throws Exception {
        newUser("taken2");
        openMyAccount(newUser("walker1"));
        BottomNavigationView navigation = main.findViewById(R.id.bottomView);
        // The change request is sent and the tab is left at once. executePendingTransactions makes
        // the fragment swap happen before the answer comes back.
        edit(R.id.editPasswordButton, "better1", "better1");
        navigation.setSelectedItemId(R.id.navigation_home);
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> {
            try {
                return app().api.login("walker1", "better1").execute().body().code == 600;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        // No assertions follow: the test fails only if handling an answer for the detached tab
        // throws. This is checked first for a successful password change and then for a
        // taken-email error.
        settle();

        navigation.setSelectedItemId(R.id.navigation_myaccount);
        waitFor(() -> main.findViewById(R.id.editEmailButton) != null);
        edit(R.id.editEmailButton, "taken2@mail.test", "");
        navigation.setSelectedItemId(R.id.navigation_home);
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
    }

    @Test
    public void pickedAvatarIsUploadedAndAvatarsShowOnTheNextRefresh() throws Exception {
        API.LoginResponse other = newUser("pictured");
        // The path is relative to the working directory, so the test must run from the project
        // root.
        byte[] png = java.nio.file.Files.readAllBytes(new File("src/main/res/drawable/user.png").toPath());
        // The other user's avatar is uploaded first, so it is stored with id 1 and the one picked
        // later gets id 2.
        app().api.uploadAvatar(other.apiKey, java.util.Base64.getEncoder().encodeToString(png)).execute();
        openMyAccount(newUser("uploader"));

        // With the storage permission granted, the avatar click starts the picker for a result.
        // The picked URI is backed by the same PNG and is returned as RESULT_OK.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.avatarView).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new FileInputStream(new File("src/main/res/drawable/user.png")));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(User.class).equalTo("id", app().userId).findFirst().avatarId == 2;
            }
        });

        // The home table asks for the other user's avatar; once stored, the app refreshes itself.
        ((BottomNavigationView) main.findViewById(R.id.bottomView)).setSelectedItemId(R.id.navigation_home);
        waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(Avatar.class).equalTo("id", 1).findFirst() != null;
            }
        });
        // The other user registered first and so ranks first. Top row 1 shows their avatar once it
        // is fetched, and its drawable is then no longer the default user resource.
        waitFor(() -> {
            ImageView avatar = main.findViewById(R.id.topTableContainer).findViewById(R.id.user1View).findViewById(R.id.avatarView);
            return avatar.getDrawable() != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.user;
        });
    }

    @Test
    public void referralCodeCopiesAndRefereeIsSetOnce() throws Exception {
        API.LoginResponse referrer = newUser("referrer");
        openMyAccount(newUser("referred"));
        // Copying puts exactly the shown code on the clipboard.
        String ownCode = text(R.id.referralCodeView);
        main.findViewById(R.id.copyReferralCodeButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ownCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Entering one's own code is refused locally; an unknown code is refused by the server.
        edit(R.id.editRefereeButton, ownCode, "");
        assertEquals(main.getString(R.string.refer_yourself), ShadowToast.getTextOfLatestToast());
        edit(R.id.editRefereeButton, "NOPE", "");
        waitFor(() -> main.getString(R.string.referral_code_not_found).equals(ShadowToast.getTextOfLatestToast()));
        String code = null;
        // The referrer's code is read from the account preferences of their update, in the entry
        // named referralCode.
        for (com.syririo.models.StringPreference p : app().api.getUpdate(referrer.apiKey).execute().body().account)
            if (p.name.equals("referralCode"))
                code = p.value;
        edit(R.id.editRefereeButton, code, "");
        // Once set, the referee shows by username and its edit button is hidden, so it can only be
        // set once. The referrer's referredUsers count becomes 1.
        waitFor(() -> "referrer".equals(text(R.id.refereeView)));
        assertEquals(View.GONE, main.findViewById(R.id.editRefereeButton).getVisibility());
        assertEquals(1, app().api.getMatchingUsers(referrer.apiKey, "referrer").execute().body().users.get(0).referredUsers);

        main.findViewById(R.id.refereesLabel).performClick();
        assertEquals(main.getString(R.string.referees_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageSpinnerRestartsTheScreenInTheChosenLanguage() throws Exception {
        openMyAccount(newUser("polyglot"));
        // Choosing position 1 finishes the activity and restarts MainActivity, and the new
        // instance reads French strings.
        pick(R.id.languageSpinner, 1);
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("Se déconnecter", again.getString(R.string.logout));
        // The choice is also sent to the server, which is polled through login until it reports
        // language fr.
        waitFor(() -> {
            try {
                return "fr".equals(app().api.login("polyglot", "secret").execute().body().language);
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    public void logOutForgetsTheLoginAndDeleteClosesTheRanks() throws Exception {
        openMyAccount(newUser("leaver"));
        // Menu position 0 with confirmation logs out. The app resets userId to -1, drops the
        // apiKey, removes the stored userId preference and opens LoginActivity.
        pick(R.id.menuSpinner, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> app().userId == -1);
        assertNull(app().apiKey);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertNull(realm.where(IntPreference.class).equalTo("name", "userId").findFirst());
        }

        // Registered after leaver, these two rank 2 and 3. Deleting the rank-2 account makes its
        // login fail and moves lastone up from 3 to 2.
        API.LoginResponse deleted = newUser("deleted");
        API.LoginResponse last = newUser("lastone");
        openMyAccount(deleted);
        pick(R.id.menuSpinner, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> app().userId == -1);
        assertNotEquals(600, app().api.login("deleted", "secret").execute().body().code);
        assertEquals(2, app().api.getMatchingUsers(last.apiKey, "lastone").execute().body().users.get(0).rank);
    }
}
