package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

import java.net.URL;

/**
 * Replacement for Twitter's tweet composer, which isn't served: the Builder makes the intent that
 * hands the tweet's text and link to an app that can send it.
 */
public class TweetComposer {

    public static class Builder {
        private String text = "";
        private URL url;

        public Builder(Context context) {
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Intent createIntent() {
            // Any text-sharing app may answer; the real one targets Twitter's app or web intent.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + " " + url);
            return intent;
        }
    }
}
