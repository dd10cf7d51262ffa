/*
 * Handles taps on the three share buttons of a dialog. One posts a link with the user's rank
 * through Facebook's share dialog, one sends plain text through the system chooser, and one opens
 * a tweet composer. Facebook shares are credited through MainActivity.onShared with 0 and chooser
 * shares with 2. The dialog is dismissed once the share is handed off, finishes or fails.
 */
package com.syririo.ui.Activities;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.syririo.R;
import com.syririo.Utils.Utils;

import android.util.Log;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

public class ShareClickListener implements View.OnClickListener {
    final MainActivity activity;
    final AlertDialog dialog;

    public ShareClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exitUntilCollapsed:
                // The quote embeds Utils.getMyRank(). The other two branches build the same
                // sentence.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.miniclip.eightballpool"))
                        .setQuote("I am nr. " + Utils.getMyRank() + " on VIP Scanner. Join me!")
                        .build();

                ShareDialog shareDialog = new ShareDialog(activity);


                // Credit is given only in onSuccess. Cancel and error just log and dismiss the
                // dialog.
                shareDialog.registerCallback(activity.callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result o) {
                        Toast.makeText(activity, R.string.posted_to_facebook, Toast.LENGTH_LONG).show();
                        activity.onShared(0);
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        Log.d("Facebook share", "Canceled");
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e("Facebook share", "Error", error);
                        dialog.dismiss();
                    }

                });
                shareDialog.show(content);
                break;

            case R.id.search_go_btn:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "VIP Scanner");
                share.putExtra(Intent.EXTRA_TEXT, "I am nr. " + Utils.getMyRank() + " on VIP Scanner. Join me! \n https://play.google.com/store/apps/details?id=com.miniclip.eightballpool");
                // onShared(2) runs right after the chooser opens, before the user picks an app or
                // sends, so the credit does not wait for the share to finish.
                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.register_header)));
                activity.onShared(2);
                dialog.dismiss();
                break;

            case R.id.tw__composer_profile_divider:
                try {
                    final TweetComposer.Builder builder = new TweetComposer.Builder(activity)
                            .url(new URL("https://play.google.com/store/apps/details?id=com.miniclip.eightballpool"))
                            .text("I am nr. " + Utils.getMyRank() + " on VIP Scanner. Join me!");
                    // No onShared call here. The composer's result returns to
                    // MainActivity.onActivityResult under REQ_CODE_TWEET.
                    activity.startActivityForResult(builder.createIntent(), ActivityConstants.REQ_CODE_TWEET);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // The dialog is dismissed even when the URL fails to parse and no composer opens.
                dialog.dismiss();
                break;
        }
    }
}
