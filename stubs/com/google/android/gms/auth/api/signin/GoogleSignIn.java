package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in, a service that can't be had here. The sign-in intent carries the
 * account that a test or the start sets in {@link #account}; a result without one is a cancelled
 * sign-in (status 12501, as Google's SIGN_IN_CANCELLED).
 */
public final class GoogleSignIn {
    /** The Google account that signs in; null cancels every sign-in. */
    public static GoogleSignInAccount account;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null)
            return new Task<>(null, new ApiException(12501));
        return new Task<>(new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"),
                (Uri) data.getParcelableExtra("photoUrl")), null);
    }
}
