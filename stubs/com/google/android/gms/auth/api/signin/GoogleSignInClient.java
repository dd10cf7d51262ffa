package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in for the Google sign-in client (see GoogleSignIn): its intent carries the account that
 * a test or the start set, which the sign-in screen hands back as its result.
 */
public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        GoogleSignInAccount account = GoogleSignIn.account;
        if (account != null) {
            intent.putExtra("id", account.getId());
            intent.putExtra("email", account.getEmail());
            intent.putExtra("photoUrl", account.getPhotoUrl());
        }
        return intent;
    }
}
