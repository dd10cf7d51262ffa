package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK, a sign-in service that can't run here (see LoginManager): nothing
 * to set up.
 */
public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
