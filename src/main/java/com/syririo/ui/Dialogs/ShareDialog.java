/*
 * Dialog that connects three of its views to one ShareClickListener, which holds both the activity
 * and this dialog, and that afterwards receives the activity's results. Every result MainActivity
 * gets must be passed to onActivityResult, because Facebook's callback manager needs it as well as
 * the tweet check does.
 */
package com.syririo.ui.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.syririo.R;
import com.syririo.ui.Activities.ActivityConstants;
import com.syririo.ui.Activities.MainActivity;
import com.syririo.ui.Activities.ShareClickListener;

/**
 * Offers sharing the app on Facebook, on Twitter or through another app; each share is credited
 * through MainActivity.onShared.
 */
public class ShareDialog extends AlertDialog {
    private final MainActivity activity;

    public ShareDialog(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        setCancelable(true);

        ShareClickListener listener = new ShareClickListener(activity, this);
        findViewById(R.id.exitUntilCollapsed).setOnClickListener(listener);
        findViewById(R.id.tw__composer_profile_divider).setOnClickListener(listener);
        findViewById(R.id.search_go_btn).setOnClickListener(listener);
    }

    /**
     * Gets every result of MainActivity: Facebook's go to its callback manager, and only the
     * composer's OK under REQ_CODE_TWEET credits a tweet.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callback manager sees every result first, whatever the request code. A tweet result
        // with any other result code, such as a cancel, credits nothing.
        activity.callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActivityConstants.REQ_CODE_TWEET && resultCode == Activity.RESULT_OK)
            activity.onShared(1);
    }
}
