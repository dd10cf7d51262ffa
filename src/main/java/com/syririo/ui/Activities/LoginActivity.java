/*
 * Hosts the login and register screens and runs five actions from them: username and password
 * login, Google login, Facebook login, registration and a password reset dialog. Buttons route
 * through onClick, which validates input, enqueues a request on AppController's api and shows
 * progressDialog; each response callback dismisses that dialog. Google results return through
 * onActivityResult, which also forwards every result to the Facebook CallbackManager, and Facebook
 * successes arrive in onSuccess, which fetches the profile before logging in. A successful login
 * puts userId, apiKey and language into AppController and Realm and starts MainActivity on a
 * cleared task. The two screens share one layout and are swapped by visibility.
 */
package com.syririo.ui.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.syririo.R;
import com.syririo.Utils.Utils;
import com.syririo.app.API;
import com.syririo.app.AppController;
import com.syririo.models.IntPreference;
import com.syririo.models.StringPreference;

import io.realm.Realm;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementing FacebookCallback lets LoginManager report Facebook login results straight to
 * onSuccess, onCancel and onError here.
 */
public class LoginActivity extends AppCompatActivity implements FacebookCallback<LoginResult> {

    /**
     * These layouts carry the messages set by local validation and by server responses; the first
     * two belong to the login screen, the rest to the register screen.
     */
    TextInputLayout usernameInputLayout;
    TextInputLayout passwordInputLayout;
    TextInputLayout usernameRegisterInputLayout;
    TextInputLayout emailInputLayout;
    TextInputLayout registerPasswordInputLayout;
    TextInputLayout confirmPasswordInputLayout;
    TextInputLayout tocInputLayout;

    /**
     * Receives the results forwarded from onActivityResult so the Facebook SDK can call back into
     * this activity.
     */
    CallbackManager callbackManager;
    /**
     * Only one of mainScreen and registerScreen is visible at a time; onBackPressed reads
     * mainScreen's visibility to decide whether Back leaves the activity.
     */
    View mainScreen;
    View registerScreen;
    /**
     * Replaced by a new dialog on every onClick, so each callback dismisses the most recently
     * created one, whichever flow showed it.
     */
    ProgressDialog progressDialog;

    GoogleSignInClient mGoogleSignInClient;

    /**
     * Request code given to startActivityForResult for Google sign-in and matched in
     * onActivityResult to tell that result apart from others.
     */
    private int RC_SIGN_IN = 2378;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A sign-in result may reach an instance rebuilt since the click; it then dismisses this
        // unshown dialog.
        progressDialog = new ProgressDialog(this);


        // A userId other than -1 means a user is already signed in, so MainActivity is opened on a
        // cleared task; the setup below still runs because the method does not return.
        if(AppController.getInstance().userId != -1){
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainActivityIntent);
        }

        // login screen
        mainScreen = findViewById(R.id.mainScreen);

        // register screen
        registerScreen = findViewById(R.id.registerScreen);

        // input views of main screen
        usernameInputLayout = findViewById(R.id.usernameView);
        passwordInputLayout = findViewById(R.id.passwordView);

        // input views of register screen
        usernameRegisterInputLayout = findViewById(R.id.registerUsernameView);
        emailInputLayout = findViewById(R.id.registerEmailView);
        registerPasswordInputLayout = findViewById(R.id.registerPasswordView);
        confirmPasswordInputLayout = findViewById(R.id.registerConfirmPasswordView);
        tocInputLayout = findViewById(R.id.tocView);

        // The callback has to be registered here, before onClick can start a Facebook login, or
        // that login's result would reach no listener.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);

        // Email and id are requested because googleLogin sends both to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the Facebook CallbackManager first; the Google request code is then
        // checked on its own.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // The task is built before the cancel check but is only read when the user did not
            // cancel.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            // A canceled Google screen only closes the progress dialog shown when the button was
            // pressed.
            if (resultCode != RESULT_CANCELED) {
                try {
                    // getResult throws ApiException when sign-in failed, which goes to the catch
                    // below with an error toast.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    // The picture conversion and the googleLogin call run on a new thread; account
                    // is effectively final, so the thread can read it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String pictureBase64 = null;
                            try {
                                // An account without a photo makes getPhotoUrl() null; that
                                // NullPointerException is ignored and the request goes out with a
                                // null picture.
                                pictureBase64 = Utils.getBitmapBase64(account.getPhotoUrl().toString());
                            } catch (NullPointerException ignored) {}
                            AppController.getInstance().api
                                    .googleLogin(account.getEmail(), account.getId(), pictureBase64, Utils.getDeviceId(LoginActivity.this))
                                    .enqueue(new Callback<API.LoginResponse>() {
                                        @Override
                                        public void onResponse(@NonNull Call<API.LoginResponse> call, @NonNull Response<API.LoginResponse> response) {
                                            // Dismissed before the body is checked, so the dialog
                                            // closes even when the body is null and nothing else
                                            // is shown.
                                            progressDialog.dismiss();
                                            final API.LoginResponse registerResponse = response.body();
                                            if (registerResponse != null) {
                                                switch (registerResponse.code){
                                                    // Both 600 and 602 sign the user in; a code not
                                                    // listed only closes the dialog.
                                                    case 600:
                                                    case 602:{
                                                        AppController appController = AppController.getInstance();
                                                        Realm realm = Realm.getDefaultInstance();

                                                        // Memory first, so the running process has the
                                                        // values at once; Realm keeps them for the next
                                                        // launch, where onCreate's userId check skips this
                                                        // screen.
                                                        appController.userId = registerResponse.userId;
                                                        appController.apiKey = registerResponse.apiKey;
                                                        appController.language = registerResponse.language;

                                                        // The three preferences are written in one
                                                        // transaction, so a failure leaves none of them
                                                        // partly saved.
                                                        realm.executeTransaction(new Realm.Transaction() {
                                                            @Override
                                                            public void execute(@NonNull Realm realm) {
                                                                realm.insertOrUpdate(new IntPreference("userId",registerResponse.userId));
                                                                realm.insertOrUpdate(new StringPreference("apiKey",registerResponse.apiKey));
                                                                realm.insertOrUpdate(new StringPreference("language",registerResponse.language));
                                                            }
                                                        });

                                                        // The instance was opened for this callback alone
                                                        // and is closed before leaving it.
                                                        realm.close();

                                                        Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                        // Clearing the task removes this activity, so Back
                                                        // from MainActivity does not return here.
                                                        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(mainActivityIntent);
                                                        break;
                                                    }
                                                    // 604 shows the already-registered alert and leaves
                                                    // the user on this screen.
                                                    case 604:
                                                        new AlertDialog.Builder(LoginActivity.this)
                                                                .setMessage(R.string.already_registered)
                                                                .setPositiveButton("OK", null).show();
                                                        break;
                                                    case 601:
                                                        Toast.makeText(LoginActivity.this, registerResponse.message, Toast.LENGTH_LONG).show();
                                                        break;
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(@NonNull Call<API.LoginResponse> call, @NonNull Throwable t) {
                                            progressDialog.dismiss();
                                            try {
                                                // The toast uses the application context, and any
                                                // exception while showing it is ignored so the stack
                                                // trace is still printed.
                                                Toast.makeText(LoginActivity.this.getApplicationContext(),
                                                        R.string.an_error_occurred,
                                                        Toast.LENGTH_LONG).show();
                                            } catch (Exception ignored) {}
                                            t.printStackTrace();
                                        }
                                    });
                        }
                    }).start();
                } catch (ApiException e) {
                    // The ApiException status code indicates the detailed failure reason.
                    // Please refer to the GoogleSignInStatusCodes class reference for more information.
                    progressDialog.dismiss();
                    try {
                        Toast.makeText(LoginActivity.this, R.string.error_google_login, Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {}
                    e.printStackTrace();
                }
            } else {
                progressDialog.dismiss();
            }

        }
    }

    /**
     * Shared click handler for the buttons of both screens and the reset dialog trigger,
     * dispatched on the view id. Each call first replaces progressDialog with one that Back and
     * outside touches cannot cancel, so it stays until a callback dismisses it; branches that
     * start no request just leave it unshown.
     */
    public void onClick(View button){
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        switch (button.getId()){
            case R.id.loginButton:{
                // Offline input stops here before any validation, and the dialog created above is
                // never shown.
                if(!Utils.isOnline(this)){
                    Toast.makeText(LoginActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                    break;
                }
                final String username = ((TextView)findViewById(R.id.inputUsername)).getText().toString();
                final String password = ((TextView)findViewById(R.id.inputPassword)).getText().toString();

                // Both fields are checked before deciding, so every empty field gets its message
                // at once, and a field that now passes has its earlier error cleared.
                boolean hasErrors = false;

                // check for username
                if(username.isEmpty()){
                    hasErrors = true;
                    usernameInputLayout.setErrorEnabled(true);
                    usernameInputLayout.setError(getString(R.string.enter_your_username));
                }
                else{
                    usernameInputLayout.setErrorEnabled(false);
                }

                // check for password
                if(password.isEmpty()){
                    hasErrors = true;
                    passwordInputLayout.setErrorEnabled(true);
                    passwordInputLayout.setError(getString(R.string.enter_your_password));
                }
                else{
                    passwordInputLayout.setErrorEnabled(false);
                }

                if(!hasErrors){
                    AppController.getInstance().api
                            .login(username, password)
                            .enqueue(new Callback<API.LoginResponse>() {
                                @Override
                                public void onResponse(Call<API.LoginResponse> call, Response<API.LoginResponse> response) {
                                    progressDialog.dismiss();
                                    final API.LoginResponse loginResponse = response.body();
                                    if(loginResponse != null){
                                        // Password login treats only 600 as success; 603 asks the
                                        // user to activate the account by mail, 602 marks the
                                        // password field with incorrect credentials, and any other
                                        // code shows the server's message.
                                        switch (loginResponse.code) {
                                            case 600: {
                                                AppController appController = AppController.getInstance();
                                                Realm realm = Realm.getDefaultInstance();

                                                // The same values are saved here as in the Google
                                                // and Facebook flows, memory first and then Realm.
                                                appController.userId = loginResponse.userId;
                                                appController.apiKey = loginResponse.apiKey;
                                                appController.language = loginResponse.language;

                                                realm.executeTransaction(new Realm.Transaction() {
                                                    @Override
                                                    public void execute(@NonNull Realm realm) {
                                                        realm.insertOrUpdate(new IntPreference("userId",loginResponse.userId));
                                                        realm.insertOrUpdate(new StringPreference("apiKey",loginResponse.apiKey));
                                                        realm.insertOrUpdate(new StringPreference("language",loginResponse.language));
                                                    }
                                                });

                                                realm.close();

                                                Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(mainActivityIntent);
                                            }
                                            break;
                                            case 603:
                                                new AlertDialog.Builder(LoginActivity.this)
                                                        .setMessage(R.string.activate_account_mail)
                                                        .setPositiveButton("OK", null).show();
                                                break;
                                            case 602:
                                                passwordInputLayout.setErrorEnabled(true);
                                                passwordInputLayout.setError(getString(R.string.incorrect_credentials));
                                                break;
                                            default:
                                                Toast.makeText(LoginActivity.this, loginResponse.message, Toast.LENGTH_LONG).show();
                                                break;
                                        }
                                    }

                                }

                                @Override
                                public void onFailure(Call<API.LoginResponse> call, Throwable t) {
                                    progressDialog.dismiss();
                                    try {
                                        Toast.makeText(LoginActivity.this.getApplicationContext(),
                                                R.string.an_error_occurred,
                                                Toast.LENGTH_LONG).show();
                                    } catch (Exception ignored) {}
                                    t.printStackTrace();
                                }
                            });
                    // Shown after the request is queued; its callback runs after this click
                    // handler has returned, so the dialog is up before any callback dismisses it.
                    progressDialog.show();
                }
                break;
            }
            case R.id.loginWithGoogleButton:{
                if(!Utils.isOnline(this)){
                    Toast.makeText(LoginActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                    break;
                }
                // The result comes back in onActivityResult under RC_SIGN_IN, which either closes
                // this dialog or leaves it up for the googleLogin response.
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
                progressDialog.show();
                break;
            }
            case R.id.loginWithFacebookButton:{
                if(!Utils.isOnline(this)){
                    Toast.makeText(LoginActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                    break;
                }
                // Asks for public_profile and email; the outcome reaches onSuccess, onCancel or
                // onError through callbackManager, and each of them dismisses this dialog.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                progressDialog.show();
                break;
            }
            case R.id.registerButton:
                // Switches to the register form in place; onBackPressed switches back.
                mainScreen.setVisibility(View.GONE);
                registerScreen.setVisibility(View.VISIBLE);
                break;
            case R.id.forgotPasswordButton:{
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                // The dialog uses its own layout, so its views are looked up after show() and its
                // own buttons carry the actions.
                builder.setView(R.layout.dialog_forgot_password);

                final AlertDialog builtAlertDialog = builder.create();
                builtAlertDialog.show();

                ((ImageView)builtAlertDialog.findViewById(R.id.iconView)).setImageResource(R.drawable.ic_security_bw);

                final EditText input = builtAlertDialog.findViewById(R.id.inputFirst);

                // Cancel only closes the dialog; nothing is sent.
                builtAlertDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builtAlertDialog.dismiss();
                    }
                });

                builtAlertDialog.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String email = input.getText().toString();
                        // Empty input leaves the dialog open and sends nothing; an invalid address
                        // gets a toast, and the dialog still closes below.
                        if(!email.isEmpty()){
                            if(Utils.isValidEmail(email)){
                                // The reset request carries whatever apiKey AppController holds at
                                // this moment, together with the typed address.
                                AppController.getInstance().api
                                        .resetPassword(
                                                AppController.getInstance().apiKey,
                                                email
                                        ).enqueue(new Callback<API.Response>() {
                                    @Override
                                    public void onResponse(Call<API.Response> call, Response<API.Response> response) {
                                        API.Response apiResponse = response.body();
                                        // Only code 600 confirms the password was sent; any other
                                        // code or a null body shows nothing.
                                        if(apiResponse != null && apiResponse.code == 600){
                                            new AlertDialog.Builder(LoginActivity.this)
                                                    .setMessage(R.string.password_sent)
                                                    .setPositiveButton("OK", null).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<API.Response> call, Throwable t) {
                                        try {
                                            Toast.makeText(LoginActivity.this.getApplicationContext(),
                                                    R.string.an_error_occurred,
                                                    Toast.LENGTH_LONG).show();
                                        } catch (Exception ignored) {}
                                        t.printStackTrace();
                                    }
                                });
                            }
                            else{
                                Toast.makeText(LoginActivity.this, R.string.not_valid_mail, Toast.LENGTH_LONG).show();
                            }

                            // Closed as soon as the request is queued, not when its answer
                            // arrives.
                            builtAlertDialog.dismiss();
                        }
                        // Runs on every confirm press, including one with empty input that sent
                        // nothing.
                        AppController.getInstance().update();
                    }
                });

                input.setHint("Enter your email");
                break;
            }
            case R.id.register2Button:{
                if(!Utils.isOnline(this)){
                    Toast.makeText(LoginActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                    break;
                }


                final String username = ((TextView)findViewById(R.id.inputRegisterUsername)).getText().toString();
                final String email = ((TextView)findViewById(R.id.inputRegisterEmail)).getText().toString();
                final String password = ((TextView)findViewById(R.id.inputRegisterPassword)).getText().toString();
                final String repassword = ((TextView)findViewById(R.id.inputRegisterPasswordConfirm)).getText().toString();
                // toc holds whether the terms checkbox is ticked; its error goes on
                // tocInputLayout.
                final boolean toc = ((CheckBox)findViewById(R.id.termsAndConditions2View)).isChecked();

                // Every check runs so all fields show their errors together, and a field that
                // passes has its earlier error cleared.
                boolean hasErrors = false;

                // check username
                if(username.isEmpty()){
                    hasErrors = true;
                    usernameRegisterInputLayout.setErrorEnabled(true);
                    usernameRegisterInputLayout.setError(getString(R.string.enter_username));
                }
                else if(username.length() >= 5 && username.length() <= 20){
                    // Letters and digits in groups joined by a single '.', '_' or '-': "john.doe"
                    // and "a_b-c1" pass, while "john..doe", "_john" and "john-" fail.
                    if(username.matches("^[A-Za-z0-9]+(?:[._-][A-Za-z0-9]+)*$")){
                        usernameRegisterInputLayout.setErrorEnabled(false);
                    }
                    else{
                        hasErrors = true;
                        usernameRegisterInputLayout.setErrorEnabled(true);
                        usernameRegisterInputLayout.setError(getString(R.string.enter_username_invalid));
                    }
                }
                else{
                    hasErrors = true;
                    usernameRegisterInputLayout.setErrorEnabled(true);
                    usernameRegisterInputLayout.setError(getString(R.string.enter_username_between_5to20));
                }

                // check email
                if(email.isEmpty()){
                    hasErrors = true;
                    emailInputLayout.setErrorEnabled(true);
                    emailInputLayout.setError(getString(R.string.enter_an_email));
                }
                else if(Utils.isValidEmail(email)){
                    emailInputLayout.setErrorEnabled(false);
                }
                else {
                    hasErrors = true;
                    emailInputLayout.setErrorEnabled(true);
                    emailInputLayout.setError(getString(R.string.enter_valid_mail));
                }

                // check password
                if(password.isEmpty()){
                    hasErrors = true;
                    registerPasswordInputLayout.setErrorEnabled(true);
                    registerPasswordInputLayout.setError(getString(R.string.enter_password));
                }
                else{
                    registerPasswordInputLayout.setErrorEnabled(false);
                }

                // check confirm password
                if(!password.equals(repassword)){
                    // Reached when the two entries differ; an empty password with an empty
                    // confirmation does not come here but is already flagged above.
                    hasErrors = true;
                    confirmPasswordInputLayout.setErrorEnabled(true);
                    confirmPasswordInputLayout.setError(getString(R.string.passwords_not_same));
                }
                else{
                    confirmPasswordInputLayout.setErrorEnabled(false);
                }

                // check toc
                if(!toc){
                    hasErrors = true;
                    tocInputLayout.setErrorEnabled(true);
                    tocInputLayout.setError(getString(R.string.accept_terms_conditions));
                }
                else{
                    tocInputLayout.setErrorEnabled(false);
                }

                if(!hasErrors){
                    // The device id is sent with the new account, as in the Google and Facebook
                    // logins.
                    AppController.getInstance().api
                            .addUser(username, email, password, Utils.getDeviceId(this))
                            .enqueue(new Callback<API.LoginResponse>() {
                                @Override
                                public void onResponse(@NonNull Call<API.LoginResponse> call, @NonNull Response<API.LoginResponse> response) {
                                    progressDialog.dismiss();
                                    final API.LoginResponse registerResponse = response.body();
                                    if(registerResponse != null){
                                        switch (registerResponse.code){
                                            // Success does not sign the user in: the activation
                                            // mail alert is shown, the user returns to the login
                                            // screen and the form is emptied.
                                            case 600:
                                                // With the register screen showing, onBackPressed
                                                // switches to the login screen rather than leaving
                                                // the activity.
                                                onBackPressed();
                                                new AlertDialog.Builder(LoginActivity.this)
                                                        .setMessage(R.string.activate_account_mail)
                                                        .setPositiveButton("OK", null).show();
                                                ((TextView)findViewById(R.id.inputRegisterUsername)).setText("");
                                                ((TextView)findViewById(R.id.inputRegisterEmail)).setText("");
                                                ((TextView)findViewById(R.id.inputRegisterPassword)).setText("");
                                                ((TextView)findViewById(R.id.inputRegisterPasswordConfirm)).setText("");
                                                ((CheckBox)findViewById(R.id.termsAndConditions2View)).setChecked(false);
                                                break;
                                            // 604 takes the same path with the already-registered
                                            // message and also empties the form.
                                            case 604:
                                                onBackPressed();
                                                new AlertDialog.Builder(LoginActivity.this)
                                                        .setMessage(R.string.already_registered)
                                                        .setPositiveButton("OK", null).show();
                                                ((TextView)findViewById(R.id.inputRegisterUsername)).setText("");
                                                ((TextView)findViewById(R.id.inputRegisterEmail)).setText("");
                                                ((TextView)findViewById(R.id.inputRegisterPassword)).setText("");
                                                ((TextView)findViewById(R.id.inputRegisterPasswordConfirm)).setText("");
                                                ((CheckBox)findViewById(R.id.termsAndConditions2View)).setChecked(false);
                                                break;
                                            // 602 and 603 keep the entered values and mark the
                                            // username or email field as taken, so the user can
                                            // edit and resubmit.
                                            case 602:
                                                usernameRegisterInputLayout.setErrorEnabled(true);
                                                usernameRegisterInputLayout.setError(getString(R.string.username_already_taken));
                                                break;
                                            case 603:
                                                emailInputLayout.setErrorEnabled(true);
                                                emailInputLayout.setError(getString(R.string.email_already_taken));
                                                break;
                                            default:
                                                Toast.makeText(LoginActivity.this, registerResponse.message, Toast.LENGTH_LONG).show();
                                                break;
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<API.LoginResponse> call, @NonNull Throwable t) {
                                    progressDialog.dismiss();
                                    try {
                                        Toast.makeText(LoginActivity.this.getApplicationContext(),
                                                R.string.an_error_occurred,
                                                Toast.LENGTH_LONG).show();
                                    } catch (Exception ignored) {}
                                    t.printStackTrace();
                                }
                            });

                    progressDialog.show();
                }
                break;
            }
            case R.id.termsAndConditions2Label:{
                // The address comes from a string resource and opens in whatever app handles
                // ACTION_VIEW for it.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_and_conditions_link)));
                startActivity(webIntent);
                break;
            }
        }
    }

    /**
     * Back leaves the activity only from the login screen; from the register screen it swaps the
     * layouts back. The register success and already-registered branches call it to return to the
     * login screen.
     */
    @Override
    public void onBackPressed() {
        if(mainScreen.getVisibility() == View.VISIBLE){
            super.onBackPressed();
        }
        else{
            registerScreen.setVisibility(View.GONE);
            mainScreen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after Facebook login succeeds. It fetches the user's id, email and picture with a
     * Graph me-request, then sends facebookLogin from a new thread as the Google flow does. The
     * dialog shown in onClick stays up until the login response or a JSON failure closes it.
     */
    @Override
    public void onSuccess(final LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // The JSON is taken from the GraphResponse; if it is null, the
                        // NullPointerException catch below handles it.
                        final JSONObject json = response.getJSONObject();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A profile without an email or picture key makes a getter
                                    // throw, and no request is sent.
                                    String pictureBase64 = Utils.getBitmapBase64(json.getJSONObject("picture").getJSONObject("data").getString("url"));
                                    AppController.getInstance().api
                                            .facebookLogin(json.getString("email"), json.getString("id"), pictureBase64, Utils.getDeviceId(LoginActivity.this))
                                            .enqueue(new Callback<API.LoginResponse>() {
                                                @Override
                                                public void onResponse(@NonNull Call<API.LoginResponse> call, @NonNull Response<API.LoginResponse> response) {
                                                    progressDialog.dismiss();
                                                    final API.LoginResponse registerResponse = response.body();
                                                    if (registerResponse != null) {
                                                        // 600 and 602 sign in and save all three values, 604
                                                        // shows the already-registered alert, 601 shows the
                                                        // server's message, and other codes only close the
                                                        // dialog.
                                                        switch (registerResponse.code){
                                                            case 600:
                                                            case 602:{
                                                                AppController appController = AppController.getInstance();
                                                                Realm realm = Realm.getDefaultInstance();

                                                                appController.userId = registerResponse.userId;
                                                                appController.apiKey = registerResponse.apiKey;
                                                                appController.language = registerResponse.language;

                                                                realm.executeTransaction(new Realm.Transaction() {
                                                                    @Override
                                                                    public void execute(@NonNull Realm realm) {
                                                                        realm.insertOrUpdate(new IntPreference("userId",registerResponse.userId));
                                                                        realm.insertOrUpdate(new StringPreference("apiKey",registerResponse.apiKey));
                                                                        realm.insertOrUpdate(new StringPreference("language",registerResponse.language));
                                                                    }
                                                                });

                                                                realm.close();

                                                                Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                startActivity(mainActivityIntent);
                                                                break;
                                                            }
                                                            case 604:
                                                                new AlertDialog.Builder(LoginActivity.this)
                                                                        .setMessage(R.string.already_registered)
                                                                        .setPositiveButton("OK", null).show();
                                                                break;
                                                            case 601:
                                                                Toast.makeText(LoginActivity.this, registerResponse.message, Toast.LENGTH_LONG).show();
                                                                break;
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure(@NonNull Call<API.LoginResponse> call, @NonNull Throwable t) {
                                                    progressDialog.dismiss();
                                                    try {
                                                        Toast.makeText(LoginActivity.this.getApplicationContext(),
                                                                R.string.an_error_occurred,
                                                                Toast.LENGTH_LONG).show();
                                                    } catch (Exception ignored) {}
                                                    t.printStackTrace();
                                                }
                                            });
                                } catch (JSONException | NullPointerException e) {
                                    // Json cannot read from facebook
                                    e.printStackTrace();
                                    // Any JSON or null failure closes the dialog and shows a
                                    // generic error; no login request has gone out.
                                    progressDialog.dismiss();
                                    try {
                                        Toast.makeText(LoginActivity.this.getApplicationContext(),
                                                R.string.an_error_occurred,
                                                Toast.LENGTH_LONG).show();
                                    } catch (Exception ignored) {}
                                }
                            }
                        }).start();
                    }
                });
        Bundle parameters = new Bundle();
        // id and email feed facebookLogin, and picture.type(normal) is what provides the
        // picture.data.url read above.
        parameters.putString("fields", "id,email,picture.type(normal)");
        request.setParameters(parameters);
        // Returns at once; onCompleted runs when the Graph response arrives.
        request.executeAsync();
    }

    @Override
    public void onCancel() {
        // A canceled Facebook login closes the dialog with no message.
        progressDialog.dismiss();
    }

    @Override
    public void onError(FacebookException error) {
        // Unlike onCancel, an error also tells the user with a toast.
        progressDialog.dismiss();
        Toast.makeText(LoginActivity.this, R.string.error_login_with_facebook, Toast.LENGTH_LONG).show();
        error.printStackTrace();
    }
}
