/*
 * Robolectric tests of LoginActivity against the test server. They cover starting with and without
 * a stored login, the field checks and each server answer for login and registration, the
 * forgotten-password mail, Google and Facebook sign-in, and the terms link. Google and Facebook
 * sign-in use the account set on the static GoogleSignIn.account and LoginManager.account fields,
 * which the After method clears so one test's account cannot reach the next. Checks after a
 * request wait with waitFor. Local validation is asserted at once, because it sends nothing.
 */
package com.syririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.syririo.models.IntPreference;
import com.syririo.models.StringPreference;
import com.syririo.ui.Activities.LoginActivity;
import com.syririo.ui.Activities.MainActivity;

import io.realm.Realm;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginScreenTest extends AppTestCase {
    private LoginActivity login;

    @Before
    public void openLoginScreen() {
        // setup() runs create, start and resume, so the screen is showing before each test.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void signOutOfStandIns() {
        GoogleSignIn.account = null;
        LoginManager.account = null;
    }

    private void type(int id, String text) {
        ((TextView) login.findViewById(id)).setText(text);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
    }

    private CharSequence error(int inputLayoutId) {
        return ((TextInputLayout) login.findViewById(inputLayoutId)).getError();
    }

    private void waitForMainActivity() {
        waitFor(() -> {
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // checked once until MainActivity appears.
            Intent next = shadowOf(login).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }

    private static CharSequence alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no alert has been shown, so waitFor keeps polling instead of failing.
        return alert == null ? null : shadowOf(alert).getMessage();
    }

    @Test
    public void startShowsLoginScreenOrGoesOnWithStoredLogin() throws Exception {
        assertEquals(View.VISIBLE, login.findViewById(R.id.mainScreen).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A second screen built after storeLogin finds the saved login and starts MainActivity
        // during setup, with no click.
        storeLogin(newUser("stored1"));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logInChecksFieldsThenAnswersEachServerCode() throws Exception {
        // With both fields empty, both errors are set by the same click, and no request is sent.
        click(R.id.loginButton);
        assertEquals(login.getString(R.string.enter_your_username), error(R.id.usernameView));
        assertEquals(login.getString(R.string.enter_your_password), error(R.id.passwordView));

        // The account exists but is not yet activated, so login answers with the activation-mail
        // alert.
        app().api.addUser("newbie1", "newbie1@mail.test", "secret", null).execute();
        type(R.id.inputUsername, "newbie1");
        type(R.id.inputPassword, "secret");
        click(R.id.loginButton);
        waitFor(() -> login.getString(R.string.activate_account_mail).equals(alertMessage()));

        // Once the account is activated, a wrong password gets the incorrect-credentials error
        // instead.
        openMailedLink();
        type(R.id.inputPassword, "wrong");
        click(R.id.loginButton);
        waitFor(() -> login.getString(R.string.incorrect_credentials).equals(String.valueOf(error(R.id.passwordView))));

        type(R.id.inputPassword, "secret");
        click(R.id.loginButton);
        waitForMainActivity();
        // The login is saved to Realm with the same userId and apiKey that AppController holds,
        // plus language en for this account.
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(app().userId, realm.where(IntPreference.class).equalTo("name", "userId").findFirst().value);
            assertEquals(app().apiKey, realm.where(StringPreference.class).equalTo("name", "apiKey").findFirst().value);
            assertEquals("en", realm.where(StringPreference.class).equalTo("name", "language").findFirst().value);
        }
    }

    @Test
    public void registerChecksEachFieldThenMakesAnAccountToActivate() throws Exception {
        click(R.id.registerButton);
        assertEquals(View.VISIBLE, login.findViewById(R.id.registerScreen).getVisibility());
        // With nothing filled in and terms unchecked, all four errors appear at once.
        click(R.id.register2Button);
        assertEquals(login.getString(R.string.enter_username), error(R.id.registerUsernameView));
        assertEquals(login.getString(R.string.enter_an_email), error(R.id.registerEmailView));
        assertEquals(login.getString(R.string.enter_password), error(R.id.registerPasswordView));
        assertEquals(login.getString(R.string.accept_terms_conditions), error(R.id.tocView));

        // abcd has 4 characters, below the range of 5 to 20. not-a-mail fails the email check, and
        // secret differs from secret2.
        type(R.id.inputRegisterUsername, "abcd");
        type(R.id.inputRegisterEmail, "not-a-mail");
        type(R.id.inputRegisterPassword, "secret");
        type(R.id.inputRegisterPasswordConfirm, "secret2");
        click(R.id.register2Button);
        assertEquals(login.getString(R.string.enter_username_between_5to20), error(R.id.registerUsernameView));
        assertEquals(login.getString(R.string.enter_valid_mail), error(R.id.registerEmailView));
        assertEquals(login.getString(R.string.passwords_not_same), error(R.id.registerConfirmPasswordView));

        // The length is valid, but two dots in a row are refused.
        type(R.id.inputRegisterUsername, "two..dots");
        click(R.id.register2Button);
        assertEquals(login.getString(R.string.enter_username_invalid), error(R.id.registerUsernameView));

        // Success returns to the main screen and clears the register form, including the terms
        // box.
        type(R.id.inputRegisterUsername, "player.one");
        type(R.id.inputRegisterEmail, "one@mail.test");
        type(R.id.inputRegisterPasswordConfirm, "secret");
        ((CheckBox) login.findViewById(R.id.termsAndConditions2View)).setChecked(true);
        click(R.id.register2Button);
        waitFor(() -> login.getString(R.string.activate_account_mail).equals(alertMessage()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.mainScreen).getVisibility());
        assertEquals("", ((TextView) login.findViewById(R.id.inputRegisterUsername)).getText().toString());
        assertFalse(((CheckBox) login.findViewById(R.id.termsAndConditions2View)).isChecked());

        // The server refuses the name player.one a second time with a username error. A new name
        // with the first email then gets the email error.
        click(R.id.registerButton);
        type(R.id.inputRegisterUsername, "player.one");
        type(R.id.inputRegisterEmail, "other@mail.test");
        type(R.id.inputRegisterPassword, "secret");
        type(R.id.inputRegisterPasswordConfirm, "secret");
        ((CheckBox) login.findViewById(R.id.termsAndConditions2View)).setChecked(true);
        click(R.id.register2Button);
        waitFor(() -> login.getString(R.string.username_already_taken).equals(String.valueOf(error(R.id.registerUsernameView))));
        type(R.id.inputRegisterUsername, "player.two");
        type(R.id.inputRegisterEmail, "one@mail.test");
        click(R.id.register2Button);
        waitFor(() -> login.getString(R.string.email_already_taken).equals(String.valueOf(error(R.id.registerEmailView))));

        // Opening the last mailed link lets player.one log in with code 600.
        openMailedLink();
        assertEquals(600, app().api.login("player.one", "secret").execute().body().code);
    }

    @Test
    public void forgotPasswordMailsANewOne() throws Exception {
        newUser("forgetful");
        click(R.id.forgotPasswordButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView input = dialog.findViewById(R.id.inputFirst);
        // forgetful@ has no domain, so the dialog refuses it with a toast before any request.
        input.setText("forgetful@");
        dialog.findViewById(R.id.confirmButton).performClick();
        assertEquals(login.getString(R.string.not_valid_mail), ShadowToast.getTextOfLatestToast());

        click(R.id.forgotPasswordButton);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.inputFirst)).setText("forgetful@mail.test");
        dialog.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> login.getString(R.string.password_sent).equals(alertMessage()));
        String mail = server.outbox.get(server.outbox.size() - 1);
        // The new password is the mail's last word, after its last space, so a mail ending "is
        // abc123" gives abc123.
        String password = mail.substring(mail.lastIndexOf(' ') + 1);
        assertEquals(600, app().api.login("forgetful", password).execute().body().code);
    }

    @Test
    public void googleSignInMakesThenFindsTheAccount() {
        GoogleSignIn.account = new GoogleSignInAccount("g-123", "gina@mail.test", null);
        // The first round creates the account and the second finds it. apiKey is reset so that
        // each round has to set it again.
        for (int time = 0; time < 2; time++) {
            app().apiKey = null;
            click(R.id.loginWithGoogleButton);
            Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
            // receiveResult hands the result to the activity's onActivityResult, as the returning
            // sign-in screen would.
            shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
            waitForMainActivity();
            assertNotNull(app().apiKey);
        }
    }

    @Test
    public void googleSignInGoesOnInTheScreenRebuiltMeanwhile() {
        GoogleSignIn.account = new GoogleSignInAccount("g-7", "turner@mail.test", null);
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        login = screen.get();
        click(R.id.loginWithGoogleButton);
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // recreate() destroys and rebuilds the activity between the request and its result. The
        // result goes to the new instance, which must still reach MainActivity.
        login = screen.recreate().get();
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
        waitForMainActivity();
    }

    @Test
    public void socialSignInRefusesAnEmailRegisteredAnotherWay() throws Exception {
        newUser("already");
        // This is the email of the password account made by newUser, so sign-in is refused and no
        // API key is stored.
        GoogleSignIn.account = new GoogleSignInAccount("g-9", "already@mail.test", null);
        click(R.id.loginWithGoogleButton);
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
        waitFor(() -> login.getString(R.string.already_registered).equals(alertMessage()));
        assertNull(app().apiKey);
    }

    @Test
    public void facebookSignInOpensMainScreenWithItsPicture() throws Exception {
        // A file URI to a drawable in the source tree is given as the Facebook picture URL, so
        // fetching the picture needs no network.
        String picture = new File("src/main/res/drawable/user.png").toURI().toString();
        LoginManager.account = new JSONObject().put("id", "fb-77").put("email", "fay@mail.test")
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
        click(R.id.loginWithFacebookButton);
        waitForMainActivity();
        assertNotNull(app().apiKey);
    }

    @Test
    public void termsLinkOpensBrowserAndBackLeavesRegisterScreen() {
        click(R.id.registerButton);
        click(R.id.termsAndConditions2Label);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(login.getString(R.string.terms_and_conditions_link), browser.getDataString());
        // Back on the register screen returns to the main screen instead of leaving the activity.
        login.onBackPressed();
        assertEquals(View.VISIBLE, login.findViewById(R.id.mainScreen).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.registerScreen).getVisibility());
    }
}
