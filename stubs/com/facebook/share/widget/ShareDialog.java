package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for Facebook's share dialog, a service that can't be had here: the post succeeds for
 * the account that a test or the start set in LoginManager.account, and is cancelled when none is
 * set. The callback runs on the main thread, as after the real dialog.
 */
public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        // The manager is ignored; the real dialog's result arrives through it.
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        final boolean signedIn = LoginManager.account != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn)
                    callback.onSuccess(new Sharer.Result());
                else
                    callback.onCancel();
            }
        });
    }
}
