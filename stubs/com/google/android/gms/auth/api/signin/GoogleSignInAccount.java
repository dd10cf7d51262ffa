/*
 * Keeps the id, email and photo URL it was built with.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stand-in for a signed-in Google account (see GoogleSignIn).
 */
public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final Uri photoUrl;

    public GoogleSignInAccount(String id, String email, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
