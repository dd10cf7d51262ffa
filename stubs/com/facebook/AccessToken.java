package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's access token (see LoginManager): the profile of the account the
 * stand-in login signed in.
 */
public class AccessToken {
    private static AccessToken current;
    final JSONObject profile;

    /**
     * The real constructor takes a token string and ids.
     */
    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
