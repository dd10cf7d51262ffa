package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

/**
 * Stand-in for Facebook login, a sign-in service that can't be had here. It signs in the account
 * that a test or the start sets in {@link #account} (its Graph profile: id, email, picture.data.url)
 * and cancels when none is set. The callback runs on the main thread, as after the real dialog.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    /** The Facebook account that signs in; null cancels every sign-in. */
    public static JSONObject account;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The manager is ignored; the real result arrives through it.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Permissions are ignored; the real call asks for them in its dialog.
        final JSONObject signedIn = account;
        final FacebookCallback<LoginResult> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn == null) {
                    callback.onCancel();
                } else {
                    AccessToken.setCurrentAccessToken(new AccessToken(signedIn));
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }
}
