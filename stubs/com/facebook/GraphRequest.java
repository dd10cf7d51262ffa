package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph API request: "me" answers, on the main thread, the profile
 * of the account that the stand-in login signed in (id, email, picture.data.url), or null without
 * a token. The fields parameter is not applied.
 */
public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
    }

    /**
     * Returns nothing, where the real executeAsync returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final JSONObject profile = token == null ? null : token.profile;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(profile, new GraphResponse(profile));
            }
        });
    }
}
